/*
 * Static helpers for a MIDP game. They cover screen and view sizes, key-to-bit mapping, resource
 * and record-store I/O, image loading, MIDI playback, text splitting and drawing, table-based sine
 * and cosine, and full-screen transitions. Every piece of state lives in static fields, so all
 * callers share it; the one private instance serves as the PlayerListener attached to each started
 * player. Sound runs in two steps: requestSound records a pending name, then refreshSound or
 * startSound builds and starts a Player. Transitions begin with startTransition, which sets
 * transitionType, and drawTransition is then called each frame until a drawer resets
 * transitionType to -1 and the fadeOutFrames countdown ends.
 */
package util;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

public final class GameUtil implements PlayerListener, GameData {

	public static final Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	/**
	 * Width in pixels of one sample glyph in smallFont; some devices report 0 here.
	 */
	private static final int sampleCharWidth = GameUtil.smallFont.charWidth('测');
    /**
     * Falls back to 13 pixels when the font reports a zero width, so width-based layout never
     * divides by or multiplies with zero.
     */
    public static final int defaultCharWidth = (sampleCharWidth == 0 ? 13 : sampleCharWidth);
    /**
     * Keeps the raw reported width, which may be 0, unlike defaultCharWidth.
     */
    public static final int charWidth = sampleCharWidth;
	/**
	 * Upper bounds that updateViewSize clamps screenWidth and screenHeight to.
	 */
	public static int maxScreenWidth = 240;
	public static int maxScreenHeight = 320;
	public static int screenWidth = 240;
	public static int screenHeight = 320;
	public static int scrollX = 0;
	/**
	 * Height reserved below the play view; viewHeight is screenHeight minus this, so 320 - 70
	 * gives 250.
	 */
	public static int bottomBarHeight = 70;
	public static int viewWidth = 240;
	public static int viewHeight;
    public static Image[] gameImages;
    public static Image[] menuImages;

    /**
     * Name of the sound the current player was built for; null when nothing is playing or a
     * restart is wanted.
     */
    private static String playingSound = null;
    /**
     * Name waiting to be played; refreshSound compares it with playingSound to decide whether to
     * start a new player.
     */
    private static String pendingSound = null;
    /**
     * Remaining play count: 0 blocks playback in refreshSound, startSound and setVolume, and a
     * negative value loops without end.
     */
    private static int soundLoops = 0;
    /**
     * Volume in steps; setVolume multiplies by 20 for the VolumeControl, and 0 suppresses
     * playback.
     */
    public static int volumeLevel = 3;
    public static boolean soundEnabled = true;
    private static boolean soundPaused = false;
    public static Player player = null;
    /**
     * When true, repeats are driven by playerUpdate on each end-of-media event; when false, the
     * count is handed to setLoopCount once.
     */
    public static boolean listenOnEnd = true;
    /**
     * Scratch list reused by every splitText call, so two calls must not overlap.
     */
    static Vector textWords = null;
    private static GameUtil instance = null;
	/**
	 * Stream most recently handed to Manager.createPlayer.
	 */
	static InputStream resourceStream = null;
    private static Random random = new Random();
    /**
     * Reader shared by openResource callers loadDatImage and loadInfoHeader; closeResource closes
     * whatever is left here.
     */
    public static DataInputStream resourceReader = null;
    public static boolean fadeIn;
    public static int fadeColor;
    /**
     * Active transition: -1 none, 0 wipe, 1 fade, 2 to 5 strip variants, as dispatched in
     * drawTransition.
     */
    public static int transitionType;
    /**
     * Frames of solid black drawn after a fade-out finishes; isTransitionDone waits for it to
     * reach 0.
     */
    public static int fadeOutFrames;
    /**
     * drawFade adds 2 to fadeProgress per frame, so 60 steps make the fade last 30 frames.
     */
    public static int fadeSteps;
    public static int fadeProgress;
    /**
     * Corner coordinates of the view rectangle used by drawFade, built from viewWidth and
     * viewHeight at class load.
     */
    static final int[] fadePolygonX;
    static final int[] fadePolygonY;
    /**
     * Current radius of the wipe mask; drawWipe adds wipeStep to it each frame.
     */
    public static int wipeOffset;
    public static int wipeStep;
    public static int wipeAngleStep;
    /**
     * Radius at which the wipe counts as fully open, set in the static block.
     */
    public static final int wipeMaxOffset;
    /**
     * Screen centre used by drawWipe; 120 and 160 for the default 240x320 screen.
     */
    public static final int centerX;
    public static final int centerY;
    /**
     * When false, drawStrips draws nothing and stripsFinished reports true.
     */
    public static boolean stripActive;
    /**
     * Highest strip index allowed to change this frame; it grows by stripSpeed per frame, so
     * strips start one after another.
     */
    public static int stripTick;
    public static int stripSpeed;
    /**
     * Current width of each strip, clamped to 0..stripMaxHeight; drawStrips judges completion by
     * the last entry.
     */
    public static byte[] stripHeights;
    /**
     * Centre x of strip 0, and for the two-sided types the centre of strip 0 on the second side.
     */
    public static int stripStartX;
    public static int stripSecondX;
    public static int stripDelta;
    /**
     * Distance between strip centres; its sign sets which way the strips march.
     */
    public static int stripSpacing;
    /**
     * 20 strips across the screen; the two-sided types use half that on each side.
     */
    public static int stripCount;
    public static int stripHalfCount;
    public static int stripMaxHeight;
    public static int stripHalfHeight;
    /**
     * Volume control of the current player, or null when none was obtained.
     */
    static VolumeControl volumeControl;
    /**
     * Fields parsed from the save record by loadSavedParts; both default to "0".
     */
    public static String[] savedParts;
    /**
     * Record store name used by loadSavedParts.
     */
    public static String saveKey;
    /**
     * Lookup table of 91 entries that sinDegrees and cosDegrees index from 0 to 90; values rise to
     * 1024.
     */
    public static short[] sinTable;
    /**
     * 28 bytes from /info.dat; loadDatImage loads it on first use and copies 16 bytes to the front
     * and 12 to the end of every image.
     */
    public static byte[] infoHeader = null;
    static 
    {
        // viewHeight must be set first because fadePolygonY and wipeMaxOffset read it; with the
        // defaults it is 320 - 70 = 250.
        viewHeight = screenHeight - bottomBarHeight;
        transitionType = -1;
        fadeSteps = 60;
        fadePolygonX = (new int[] {
            0, viewWidth, viewWidth, 0
        });
        fadePolygonY = (new int[] {
            0, 0, viewHeight, viewHeight
        });
        // With view 240x250: max is 250, /2 gives 125, times 3 gives 375, /2 gives 187.
        wipeMaxOffset = (3 * (Math.max(viewWidth, viewHeight) / 2)) / 2;
        centerX = screenWidth / 2;
        centerY = screenHeight / 2;
        stripCount = 20;
        stripHalfCount = stripCount / 2;
        // 240 / 20 + 1 = 13 pixels per strip, which covers the full width without gaps; half of
        // it, 6, centres each strip on its slot.
        stripMaxHeight = (screenWidth / stripCount) + 1;
        stripHalfHeight = stripMaxHeight / 2;
        volumeControl = null;
        savedParts = (new String[] {
            "0", "0"
        });
        saveKey = "db_sh_info";
        // This instance is what startSound registers as the player listener.
        instance = new GameUtil();
        sinTable = (new short[] {
            0, 18, 36, 54, 71, 89, 107, 125, 143, 160, 
            178, 195, 213, 230, 248, 265, 282, 299, 316, 333, 
            350, 367, 384, 400, 416, 433, 449, 465, 481, 496, 
            512, 527, 543, 558, 573, 587, 602, 616, 630, 644, 
            658, 672, 685, 698, 711, 724, 737, 749, 761, 773, 
            784, 796, 807, 818, 828, 839, 849, 859, 868, 878, 
            887, 896, 904, 912, 920, 928, 935, 943, 949, 956, 
            962, 968, 974, 979, 984, 989, 994, 998, 1002, 1005, 
            1008, 1011, 1014, 1016, 1018, 1020, 1022, 1023, 1023, 1024, 
            1024
        });
    }

    /**
     * Private so that the static block's instance is the only one.
     */
    private GameUtil()
    {
    }

    /**
     * Callers set screenWidth and screenHeight first; a 360x640 screen becomes 240x320 here,
     * giving a 240x250 view.
     */
    public static final void updateViewSize(Canvas canvas)
    {
        if(screenWidth > maxScreenWidth)
        {
            screenWidth = maxScreenWidth;
        }
        if(screenHeight > maxScreenHeight)
        {
            screenHeight = maxScreenHeight;
        }
        viewWidth = screenWidth;
        viewHeight = screenHeight - bottomBarHeight;
    }

    /**
     * Sorts a code into bands: below 0x1909 gives 0, 0x1909 through 0x1a09 gives 3, exactly 0x1a0a
     * gives 1, and 0x1a0b or more gives 2; for example 0x1a00 gives 3.
     */
    public static final short toCodeCategory(int code)
    {
        short category = 0;
        if (code < 0x1909)
        {
        	
            category = 0;
        } else if (code <= 0x1a09)
        {

            category = 3;
        } else if (code == 0x1a0a)
		{

            category = 1;
		} else if (code >= 0x1a0b)
		{

            category = 2;
		} else 
		{
			
			category = -1;
		}
        return category;
    }

    /**
     * This maps a key code to one bit. The sign of the code is ignored, so 5 and -5 both give
     * 16. Codes not listed return -1, which has all bits set, so callers must check for it before
     * OR-ing the result into a mask.
     */
    public static final int keyCodeToBitmask(int keyCode)
    {
        int j = 0;
        int absCode = keyCode >= 0 ? keyCode : -keyCode;
        switch(absCode)
        {
            // Codes 1 to 7 and 11 take bits 0 to 7 in order, and pound, star and digits 0 to 9
            // take bits 8 to 19, so every listed key has its own bit.
            case 1: // '\001'
                j = 1;
                break;

            case 2: // '\002'
                j = 2;
                break;

            case 3: // '\003'
                j = 4;
                break;

            case 4: // '\004'
                j = 8;
                break;

            case 5: // '\005'
                j = 16;
                break;

            case 6: // '\006'
                j = 32;
                break;

            case 7: // '\007'
                j = 64;
                break;

            case 11: // '\013'
                j = 128;
                break;

            case Canvas.KEY_POUND: // '#'
                j = 256;
                break;

            case Canvas.KEY_STAR: // '*'
                j = 512;
                break;

            case Canvas.KEY_NUM0: // '0'
                j = 1024;
                break;

            case Canvas.KEY_NUM1: // '1'
                j = 2048;
                break;

            case Canvas.KEY_NUM2: // '2'
                j = 4096;
                break;

            case Canvas.KEY_NUM3: // '3'
                j = 8192;
                break;

            case Canvas.KEY_NUM4: // '4'
                j = 16384;
                break;

            case Canvas.KEY_NUM5: // '5'
                j = 32768;
                break;

            case Canvas.KEY_NUM6: // '6'
                j = 65536;
                break;

            case Canvas.KEY_NUM7: // '7'
                j = 131072;
                break;

            case Canvas.KEY_NUM8: // '8'
                j = 262144;
                break;

            case Canvas.KEY_NUM9: // '9'
                j = 524288;
                break;

            default:
                j = -1;
                break;
        }
        return j;
    }
    
    /**
     * Loads the named resource through the class of the Runtime object, so the path is resolved
     * from the root of the JAR. Exceptions are printed and give null.
     */
    public static final DataInputStream openResource(String filename)
    {
        DataInputStream stream = null;
        try
        {
            stream = new DataInputStream(Runtime.getRuntime().getClass().getResourceAsStream(filename));
        }
        catch(Exception _ex)
        {
            _ex.printStackTrace();
        }
        return stream;
    }

	/**
	 * Returns length bytes starting at offset, or everything the stream says is available when
	 * length is 0 or less; any exception is swallowed, and the stream is closed in the finally
	 * block on every path.
	 */
	public static final byte[] readResourceBytes(String filename, int offset, int length)
    {
        byte bytes[] = null;
        DataInputStream dis = null;
        try
        {
            if((dis = openResource(filename)) == null)
            {
                bytes = null;
            }
            else
            {
                // The skip happens before available() so that a whole-file read counts only the
                // bytes after the offset.
                dis.skip(offset);
                if(length <= 0)
                {
                    length = dis.available();
                }
                bytes = new byte[length];
                dis.read(bytes, 0, length);
            }
        }
        catch(Exception ex) { }
        finally
        {
            try
            {
                if(dis != null)
                {
                	dis.close();
                }
            }
			catch(Exception _ex) { }
        }
        return bytes;
    }

	public static final byte readByteValue(byte def, DataInputStream is) throws Exception
	{
		return is.readByte();
	}
    
    public static final short readShortValue(short def, DataInputStream is) throws Exception
    {
        final short val = is.readShort();
        return val;
    }
    
    public static final int readIntValue(int def, DataInputStream is) throws Exception
    {
        final int val = is.readInt();
        return val;
    }

    public static final boolean readBooleanValue(boolean def, DataInputStream is) throws Exception
    {
        // Any nonzero byte counts as true.
        if(is.readByte() != 0)
        {
			return true;
        } else
        {
           return false;
        }
    }

    /**
     * A failed read is printed and gives null instead of throwing, unlike the other read helpers.
     */
    public static final String readStringValue(String def, DataInputStream is)
    {
        String str = null;
        try
        {
            str = is.readUTF();
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
            ex.getMessage();
        }
        return str;
    }

    /**
     * The flag is ignored. Images always come from the ".dat" format
     * through loadDatImage.
     */
    public static final Image loadImage(String filename, boolean forcePng)
    {
        Image image = null;
        try
        {
            // The name is appended to "/res/imgs" directly, so it must begin with a slash; "/bg"
            // becomes "/res/imgs/bg", and loadDatImage adds ".dat".
            image = loadDatImage(new StringBuffer().append("/res/imgs").append(filename).toString());
        }
        catch(Exception ex) { }
        return image;
    }

	/**
	 * Index 0 without forcePng goes through the .dat loader. Otherwise the PNG at "/res/imgs" +
	 * name + ".png" is read, and for index above 0 its palette is overwritten from name + "_" +
	 * index + ".pal"; "/hero" with index 2 uses "/res/imgs/hero_2.pal". A missing palette file
	 * gives null.
	 */
	public static final Image loadPaletteImage(String filename, boolean forcePng, int index)
    {
        Image image = null;
        if(index == 0 && !forcePng)
        {
            return loadImage(filename, false);
        }
        try
        {
        	StringBuffer pngPath = new StringBuffer().append("/res/imgs").append(filename).append(".png");
            byte[] imageBytes = readResourceBytes(pngPath.toString(), 0, -1);
            if(index > 0)
            {   
            	StringBuffer palettePath = new StringBuffer().append("/res/imgs").append(filename).append("_").append(index).append(".pal");
                byte[] paletteBytes = readResourceBytes(palettePath.toString(), 0, -1);  
                if(paletteBytes == null)
                {
                	return null;
                }
                applyPalette(imageBytes, paletteBytes);
            }
            image = Image.createImage(imageBytes, 0, imageBytes.length);
        }
        catch(Exception e)
        {
        	e.printStackTrace();
        }
        return image;
    }

	/**
	 * Builds an image whose colour comes from the palette image and whose alpha comes from a
	 * second image of the same size. A missing image or a size mismatch gives null.
	 */
	public static final Image loadAlphaImage(String pngName, String alphaName, boolean forcePng, int index)
	{
		//剪影
		Image imgSrc = GameUtil.loadPaletteImage(pngName, forcePng, index);
		//透明度
		Image imgAlpha = null;
		if(imgSrc == null)
		{
			return null;
		}
		final int width = imgSrc.getWidth();
		final int height = imgSrc.getHeight();
		int[] rgbSrcData = new int[width*height];
		//剪影图像 RGB 数组
		imgSrc.getRGB(rgbSrcData, 0, width, 0, 0, width, height);
		int[] rgbAlphaData = null;
		if((imgAlpha = GameUtil.loadImage(alphaName, forcePng)) == null)
		{
			return null;
		}
		// Pixels are paired by array index, so both images must share width and height exactly.
		if(imgAlpha.getWidth() == width && imgAlpha.getHeight() == height)
		{
			rgbAlphaData = new int[width*height];
			imgAlpha.getRGB(rgbAlphaData, 0, width, 0, 0, width, height);
			for(int i = 0; i < rgbSrcData.length; i++)
			{
				// The low byte of the alpha image, its blue channel, becomes the alpha; a pixel
				// 0xFF808080 gives alpha 0x80.
				int alpha = (rgbAlphaData[i] & 0xFF)<<24;
				int rgb = rgbSrcData[i] & 0x00FFFFFF;
				rgbSrcData[i]  = alpha | rgb;
			}
			return Image.createRGBImage(rgbSrcData, width, height, true);
		}
		return null;
	}

	// Replaces the PLTE chunk data and CRC of a PNG with bytes from the palette file.
	private static void applyPalette(byte[] inputPalette, byte[] rgb)
    {
        // readPoint stays 0 when the tag is not found, and the check below treats that as no
        // palette to replace.
        int readPoint = 0;
        int paletteLen = inputPalette.length;
        for(int i = 0; i < paletteLen; i++)
        {
            if(inputPalette[i] != 80 || inputPalette[i + 1] != 76 || inputPalette[i + 2] != 84 || inputPalette[i + 3] != 69)
            {
                continue;
            }
            readPoint = i;
            break;
        }
        if(readPoint == 0)
        {
            return;
        }
        // The four bytes before the tag hold the chunk length, big-endian; 4 is added so the CRC
        // after the data is copied too. A length of 48 copies 52 bytes, and the palette file must
        // hold at least that many.
        int imagePaletteLength = ((inputPalette[readPoint - 4] & 0xff) << 24 | (inputPalette[readPoint - 3] & 0xff) << 16 | (inputPalette[readPoint - 2] & 0xff) << 8 | inputPalette[readPoint - 1] & 0xff) + 4;
        for(int i = 0; i < imagePaletteLength; i++)
        {
            inputPalette[readPoint + 4 + i] = rgb[i];
        }

    }

    /**
     * A null name is ignored.
     */
    public static final void requestSound(String soundName, int loops)
    {
        if(soundName != null)
        {
            pendingSound = soundName;
            // Clearing playingSound makes the next refresh start a fresh player even when the same
            // name is requested again, so the sound restarts from the top.
            playingSound = null;
            soundLoops = loops;
        }
    }

    /**
     * Starts the pending sound when it differs from playingSound, or restarts the current one when
     * its player is gone or is not in the STARTED state.
     */
    public static final void refreshSound()
    {
        if(!soundEnabled || soundLoops == 0 || volumeLevel == 0 || soundPaused)
        {
            return;
        }
        if(pendingSound != null && !pendingSound.equals(playingSound))
        {
            startSound();
        } else
        if(playingSound != null && (player == null || player != null && player.getState() != Player.STARTED))
        {
            // This branch also retries a start that threw inside startSound, because playingSound
            // was set before the failure.
            startSound();
        }
    }
    
    /**
     * Closes the player but keeps the current name as pending, so once resumeSound clears the flag
     * the next refreshSound rebuilds the player and plays from the start.
     */
    public static final void pauseSound()
    {
        if(!soundPaused)
        {
            soundPaused = true;
            if(playingSound != null)
            {
                pendingSound = playingSound;
            }
            playingSound = null;
            releasePlayer(false);
        }
    }
    
    /**
     * Only clears the flag; playback begins again at the next refreshSound.
     */
    public static final void resumeSound()
    {
        if(soundPaused)
        {
            soundPaused = false;
        }
    }

    /**
     * Builds a player for pendingSound under "/sounds" unless the existing one already matches,
     * then moves it through realize and prefetch before start, since each state must be reached in
     * order.
     */
    private static void startSound()
    {
        if(!soundEnabled || pendingSound == null || soundLoops == 0 || volumeLevel == 0 || soundPaused)
        {
            return;
        }
        // A different name, or no player, closes the old player first so only one exists at a
        // time.
        if(player == null || !pendingSound.equals(playingSound))
        {
            releasePlayer(false);
            player = createPlayer("/sounds" + pendingSound);
        }
        if(player == null)
        {
            return;
        }
        // Set before the try, so a failure below leaves the name recorded and refreshSound keeps
        // retrying.
        playingSound = pendingSound;
        try
        {
            if(player.getState() < Player.REALIZED)
            {
                player.realize();
            }
            if(player.getState() < Player.PREFETCHED)
            {
                player.prefetch();
            }
            if(listenOnEnd)
            {
                player.addPlayerListener(instance);
            } else
            {
                // Any negative count becomes -1, the MMAPI value for looping forever; 3 stays 3
                // and -5 becomes -1.
                player.setLoopCount(Math.max(-1, soundLoops));
                soundLoops--;
            }
            // The control is looked up again for each new player; setVolume skips the device call
            // while it is null.
            volumeControl = (VolumeControl)player.getControl("VolumeControl");
            // Runs after playingSound is set, because setVolume returns early while playingSound
            // is null.
            setVolume(volumeLevel);
            player.start();
        }
        catch(Exception ex)
        {
            // Exceptions are dropped; the player stays unstarted for refreshSound to retry.
            return;
        }
    }
    
    public static final void stopSound()
    {
        releasePlayer(true);
    }

    /**
     * With resetTracks false the names survive, so refreshSound can rebuild the player later; with
     * true nothing is left to restart.
     */
    public static final void releasePlayer(boolean resetTracks)
    {
        if(resetTracks)
        {
            playingSound = null;
            pendingSound = null;
        }
        // Only players that are still open get closed.
        if(player != null && player.getState() != Player.CLOSED)
        {
            try
            {
                player.close();
            }
            catch(Exception _ex)
            {
            	_ex.printStackTrace();
            }
        }
        // Cleared even when close threw, so the next startSound creates a new player.
        player = null;
    }

    /**
     * Every player is created with the MIDI content type; a missing resource or unsupported format
     * gives null.
     */
    public static final Player createPlayer(String resPath)
    {
        Player newPlayer = null;
        try
        {
            resourceStream = Runtime.getRuntime().getClass().getResourceAsStream(resPath);
            // The stream is kept in resourceStream and not closed here, since the player reads
            // from it.
            newPlayer = Manager.createPlayer(resourceStream, "audio/midi");
        }
        catch(Exception _ex) { }
        return newPlayer;
    }

    /**
     * Only END_OF_MEDIA acts; STARTED and STOPPED fall through with no effect.
     */
    public final void playerUpdate(Player p, String event, Object eventData)
    {
        if(event.equals(PlayerListener.END_OF_MEDIA))
        {
            try
            {
                // With the listener, each endOfMedia event rewinds and replays while the remaining
                // count is above 1, or forever when the count is negative; the last play leaves 0.
                if(soundLoops > 1)
                {
                    p.setMediaTime(0L);
                    p.start();
                    soundLoops--;
                } else
                if(soundLoops < 0)
                {
                    p.setMediaTime(0L);
                    p.start();
                } else
                {
                    soundLoops = 0;
                }
            }
            catch(Exception _ex) { }
            return;
        }
        if(event.equals(PlayerListener.STARTED))
        {
            return;
        }
        if(event.equals(PlayerListener.STOPPED));
    }
    
    /**
     * Splits str at each splitOn character, which is dropped, and also wherever the running pixel
     * width in smallFont passes maxWidth. The last piece is always added, so "a|" gives {"a", ""}
     * and an empty string gives {""}.
     */
    public static final String[] splitText(String str, char splitOn, int maxWidth)
    {
        int startIndex = 0;
        int sentenceWidth = 0;
        int currentWordWidth = 0;
        final int strLen = str.length();
        if(textWords == null)
        {
            textWords = new Vector(0);
        } else
        {
            textWords.removeAllElements();
        }
        for(int i = 0; i < strLen; i++)
        {
            char ch = str.charAt(i);
            currentWordWidth = smallFont.charWidth(ch);
            sentenceWidth += currentWordWidth;
            // The separator resets the width to 0 because it starts a fresh line.
            if(ch == splitOn)
            {
                textWords.addElement(str.substring(startIndex, i));
                sentenceWidth = 0;
                startIndex = i + 1;
            } else
            if(sentenceWidth > maxWidth)
            {
                // The overflowing character is not consumed; it begins the next piece, so the
                // width restarts at that character's width.
                textWords.addElement(str.substring(startIndex, i));
                sentenceWidth = smallFont.charWidth(ch);
                startIndex = i;
            }
        }
        // The tail after the last split goes in even when empty.
        textWords.addElement(str.substring(startIndex, strLen));
        int wordCount = textWords.size();
        String array[] = new String[wordCount];
        for(int j = 0; j < wordCount; j++)
        {
            array[j] = (String)textWords.elementAt(j);
        }
        return array;
    }

    /**
     * Both transforms must be in 0..7. Anything else returns -1 instead of throwing.
     */
    public static final byte combineTransforms(byte first, byte second)
    {
        if(first < 0 || first > 7 || second < 0 || second > 7)
        {
            return -1;
        } else
        {
            return TRANSFORM_COMBINATIONS[first][second];
        }
    }

    /**
     * The clip is left set to the rectangle, so callers must reset it before drawing elsewhere.
     */
    public static final void fillRectColor(Graphics g, int x, int y, int w, int h, int color)
    {
        g.setClip(x, y, w, h);
        g.setColor(color);
        g.fillRect(x, y, w, h);
    }

    public static final void drawRectColor(Graphics g, int x, int y, int w, int h, int color)
    {
        if(w < 1 || h < 1)
        {
            return;
        } else
        {
            g.setClip(x, y, w, h);
            g.setColor(color);
            // drawRect covers w+1 by h+1 pixels, so drawing w-1 by h-1 keeps the outline inside
            // the w by h clip.
            g.drawRect(x, y, w - 1, h - 1);
            return;
        }
    }

    public static final void drawImageRegion(Graphics g, Image source, int x, int y, int w, int h, int sourceX, int sourceY, int transform, int anchor)
    {
        if(source == null)
        {
            return;
        }
        int clipW = 0;
        int clipH = 0;
        // In MIDP's Sprite transform numbering, the values with bit 4 set (4 to 7) turn the region
        // a quarter turn, so the drawn box is h wide and w tall.
        if((transform & 4) != 0)
        {
            clipW = h;
            clipH = w;
        } else
        {
            clipW = w;
            clipH = h;
        }
        g.setClip(x, y, clipW, clipH);
        if(transform == 0)
        {
            // With no transform, the whole image is drawn offset by the source origin, and the
            // clip shows just the region.
            g.drawImage(source, x - sourceX, y - sourceY, Graphics.TOP | Graphics.LEFT);
        } else
        {
            g.drawRegion(source, sourceX, sourceY, w, h, transform, x, y, anchor);
        }
    }

	/**
	 * Works with the bounds in either order; clampValue(15, 10, 0) gives 10.
	 */
	public static final int clampValue(int val, int min, int max)
    {
        if(val < Math.min(min, max))
        {
            val = Math.min(min, max);
        }
        if(val > Math.max(min, max))
        {
            val = Math.max(min, max);
        }
        return val;
    }

	/**
	 * Reduces nextInt modulo max to get a value in 0..max-1; max of zero or less returns 0 instead
	 * of dividing by zero.
	 */
	public static final int randomBelow(int max)
	{
		if(max <= 0)
		{
			return 0;
		}
		return Math.abs(random.nextInt()) % max;
	}
	
	/**
	 * Half-open range: (3, 7) yields 3 to 6. When min is not below max, max is returned.
	 */
	public static final int randomRange(int min, int max)
    {
        if(min >= max)
        {
            return max;
        } else
        {
            return min + Math.abs(random.nextInt()) % (max - min);
        }
	}

	/**
	 * Draws the text at all eight one-pixel neighbours in the outline colour, then once on top in
	 * the main colour.
	 */
	public static final void drawOutlinedText(Graphics g, String text, int x, int y, int color, int outlineColor, int anchor)
	{
		drawAlignedText(g, text, x - 1, y - 1, outlineColor, anchor);
		drawAlignedText(g, text, x, y - 1, outlineColor, anchor);
		drawAlignedText(g, text, x + 1, y - 1, outlineColor, anchor);
		drawAlignedText(g, text, x - 1, y, outlineColor, anchor);
		drawAlignedText(g, text, x + 1, y, outlineColor, anchor);
		drawAlignedText(g, text, x - 1, y + 1, outlineColor, anchor);
		drawAlignedText(g, text, x, y + 1, outlineColor, anchor);
		drawAlignedText(g, text, x + 1, y + 1, outlineColor, anchor);
		drawAlignedText(g, text, x, y, color, anchor);
	}
	
	/**
	 * Works out the anchor offset itself and draws with anchor 0, which lets VCENTER work even
	 * though drawString itself does not accept it. LEFT and TOP take priority over the other bits.
	 */
	public static final void drawAlignedText(Graphics g, String text, int x, int y, int color, int anchor)
	{
		g.setFont(GameUtil.smallFont);
		g.setColor(color);
		int width = 0;
        int height = 0;
        int offX = 0;
        int offY = 0;
        width = smallFont.stringWidth(text);
        height = smallFont.getHeight();
        // Example: text 50 wide and 14 tall with HCENTER|VCENTER gives offsets -25 and -7.
        if((Graphics.LEFT & anchor) != 0)
        {
            ;
        } else
        if((Graphics.HCENTER & anchor) != 0)
        {
            offX = -width / 2;
        } else
        if((Graphics.RIGHT & anchor) != 0)
        {
            offX = -width;
        }
        if((Graphics.TOP & anchor) != 0)
        {
            ;
        } else
        if((Graphics.VCENTER & anchor) != 0)
        {
            offY = -height / 2;
        } else
        if((Graphics.BOTTOM & anchor) != 0)
        {
            offY = -height;
        }
		// The clip is left set to the text box.
		g.setClip(x + offX, y + offY, width, height);
		g.drawString(text, x + offX, y + offY, 0);
	}

	/**
	 * Reads record 1 of the store as big-endian 4-byte ints; leftover bytes beyond a multiple of 4
	 * are ignored.
	 */
	public static final int[] loadIntArray(String file)
	{
		byte[] buf = GameUtil.loadRecord(file);
		int[] output = new int[buf.length / 4];
		for(int i = 0; i < output.length; i++)
		{
			// The masks strip the sign extension of each byte; bytes 00 00 01 FF give 256 + 255 =
			// 511.
			output[i] = (~0 & (buf[i * 4 + 0] << 24)) + 
								(0xffffff & (buf[i * 4 + 1] << 16)) + 
								(0xffff & (buf[i * 4 + 2] << 8)) + 
								(0xff & buf[i * 4 + 3]);
		}
		return output;	
	}

	/**
	 * Inverse of loadIntArray: each int becomes four big-endian bytes, so {511} is stored as 00 00
	 * 01 FF.
	 */
	public static final void saveIntArray(String file, int[] input)
	{
		byte[] buf = new byte[input.length * 4];
		for(int i = 0; i < buf.length; i+=4)
		{
			buf[i] = (byte)(input[i/4] >> 24);
			buf[i+1] = (byte)(input[i/4] >> 16);
			buf[i+2] = (byte)(input[i/4] >> 8);
			buf[i+3] = (byte)input[i/4];
		}
		GameUtil.saveRecord(file, buf);
	}

	/**
	 * Only record id 1 is read. A missing store or record gives null.
	 */
	public static final byte[] loadRecord(String file)
	{
		RecordStore rs = null;
		try
		{
			rs = RecordStore.openRecordStore(file, false);
			byte[] record = rs.getRecord(1);
			rs.closeRecordStore();
			return record;
		}
		catch(Exception ex)
		{
			// rs is null when the open itself failed; the resulting exception is swallowed by the
			// inner catch.
			try { rs.closeRecordStore(); } catch(Exception e) { }
			return null;
		}
	}

	/**
	 * Keeps one record per store: the first save adds it, later saves overwrite id 1. Null or
	 * empty data writes nothing.
	 */
	public static final void saveRecord(String file, byte[] record)
	{
		if(record == null || record.length == 0)
		{
			return;
		}
		try
		{
			// Checked before opening with create set, since recordExists counts records rather
			// than testing whether the store exists.
			boolean exists = recordExists(file);
			RecordStore rs = null;
			rs = RecordStore.openRecordStore(file, true);
			
			if(!exists)
			{
				rs.addRecord(record, 0, record.length);
			} else
			{
				rs.setRecord(1, record, 0, record.length);
			}
			rs.closeRecordStore();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * True only when the store opens and holds at least one record; a missing store throws inside
	 * and counts as 0.
	 */
	public static final boolean recordExists(String file)
	{
		int numRecords = 0;
		try
		{
			RecordStore rs = null;
			rs = RecordStore.openRecordStore(file, false);
			numRecords = rs.getNumRecords();
			rs.closeRecordStore();
		}
		catch(Exception ex) { }
      if(numRecords == 0)
      {
        return false;
      } else
      {
        return true;
      }
	}

	/**
	 * Reads a row count, a column count and then rows*cols shorts in row order; 2, 3 and six
	 * values make a 2x3 matrix. A row count of zero or less gives null, and the column count is
	 * then not read.
	 */
	public static final short[][] readShortMatrix(DataInputStream is)
            throws IOException
	{
		short rows = is.readShort();
		if(rows <= 0)
		{
			return null;
		}
		// Every row gets the same length, the second short in the stream.
		short[][] S = new short[rows][is.readShort()];
		for(int i = 0; i < S.length; i++)
		{
			for(int j = 0; j < S[0].length; j++)
			{
				S[i][j] = is.readShort();
			}
		}
		return S;
	}

	/**
	 * A positive i is taken as the known length and no count is read; otherwise a short count is
	 * read first. A final length of zero or less gives null.
	 */
	public static final short[] readShortArray(DataInputStream is, int i)
			throws IOException
	{
		if(i <= 0)
		{
			i = is.readShort();
		}
		if(i <= 0)
		{
			return null;
		}
		short[] S = new short[i];
		for(int j = 0; j < S.length; j++)
		{
			S[j] = is.readShort();
		}
		return S;
	}

	/**
	 * Same length rule as readShortArray, but each element is a 2-byte char.
	 */
	public static final char[] readCharArray(DataInputStream is, int i)
			throws IOException
	{
		if(i <= 0)
		{
			i = is.readShort();
		}
		if(i <= 0)
		{
			return null;
		}
		char[] c = new char[i];
		for(int j = 0; j < c.length; j++)
		{
			c[j] = is.readChar();
		}
		return c;
	}

	/**
	 * A short outer count, then for each row its own short count and data. A row count of zero or
	 * less leaves that row null and reads no data for it.
	 */
	public static final short[][] readJaggedShortArray(DataInputStream is)
			throws IOException
	{
		short count = is.readShort();
		if(count <= 0)
		{
			return null;
		}
		short[][] S = new short[count][];
		for(int i = 0; i < S.length; i++)
		{
			// The outer count variable is reused for each row's count; the loop bound already came
			// from S.length.
			count = is.readShort();
			if(count <= 0)
			{
				S[i] = null;
			} else
			{
				S[i] = new short[count];
				for(int j = 0; j < S[i].length; j++)
				{
					S[i][j] = is.readShort();
				}
			}
		}
		return S;
	}

	/**
	 * Same layout as readJaggedShortArray, but counts and values are 4-byte ints.
	 */
	public static final int[][] readJaggedIntArray(DataInputStream dis)
			throws IOException
	{
		int i = dis.readInt();
		if(i <= 0)
		{
			return null;
		}
		int[][] ret = new int[i][];
		for(int j = 0; j < ret.length; j++)
		{
			i = dis.readInt();
			if(i <= 0)
			{
				ret[j] = null;
			} else
			{
				ret[j] = new int[i];
				for(int k = 0; k < ret[j].length; k++)
				{
					ret[j][k] = dis.readInt();
				}
			}
		}
		return ret;
	}

	/**
	 * Same layout as readJaggedShortArray with short counts and 2-byte char values.
	 */
	public static final char[][] readJaggedCharArray(DataInputStream dis)
			throws IOException
	{
		short i = dis.readShort();
		if(i <= 0)
		{
			return null;
		}
		char[][] ret = new char[i][];
		for(int j = 0; j < ret.length; j++)
		{
			i = dis.readShort();
			if(i <= 0)
			{
				ret[j] = null;
			} else
			{
				ret[j] = new char[i];
				for(int k = 0; k < ret[j].length; k++)
				{
					ret[j][k] = dis.readChar();
				}
			}
		}
		return ret;
	}

	/**
	 * Both edges are inclusive, so the rectangle covers rw+1 by rh+1 points; (rx+rw, ry) counts as
	 * inside.
	 */
	public static final boolean isInsideRect(int px, int py, int rx, int ry, int rw, int rh)
    {
        if(px >= rx && px <= rx + rw && py >= ry && py <= ry + rh)
        {
            return true;
        } else
        {
            return false;
        }
    }

    /**
     * Each array is {x, y, w, h}. Edges are inclusive, so rectangles that only touch count:
     * {0,0,10,10} and {10,0,5,5} intersect.
     */
    public static final boolean rectsIntersect(int r1[], int r2[])
    {
        if(r1[0] <= r2[0] + r2[2] && r1[0] + r1[2] >= r2[0] && r1[1] <= r2[1] + r2[3] && r1[1] + r1[3] >= r2[1])
        {
            return true;
        } else
        {
            return false;
        }
    }

    /**
     * Brings the angle into 0..359, then mirrors it into the first quarter of the table; the
     * result is scaled like the table, with 90 degrees giving 1024.
     */
    public static final int sinDegrees(int degrees)
    {
        int angle = degrees % 360;
        if(angle < 0)
        {
            angle += 360;
        }
        // Example: -30 becomes 330 and gives -sinTable[30], which is -512.
        if(angle < 90)
        {
            return sinTable[angle];
        }
        if(angle < 180)
        {
            return sinTable[180 - angle];
        }
        // Example: 200 gives -sinTable[20], which is -350.
        if(angle < 270)
        {
            return -sinTable[angle - 180];
        } else
        {
            return -sinTable[360 - angle];
        }
    }

    /**
     * Uses the sine table shifted by 90 degrees: 0 gives sinTable[90] = 1024, and 120 gives
     * -sinTable[30] = -512.
     */
    public static final int cosDegrees(int degrees)
    {
        int angle = degrees % 360;
        if(angle < 0)
        {
            angle += 360;
        }
        if(angle < 90)
        {
            return sinTable[90 - angle];
        }
        if(angle < 180)
        {
            return -sinTable[90 - (180 - angle)];
        }
        if(angle < 270)
        {
            return -sinTable[90 - (angle - 180)];
        } else
        {
            return sinTable[90 - (360 - angle)];
        }
    }

    /**
     * Draws the shadow at the four diagonal one-pixel offsets before the main text, in the
     * Graphics object's current font; null text draws nothing.
     */
    public static final void drawShadowText(String text, int x, int y, int foreColor, int shadowColor, Graphics g, int anchor)
    {
        if(text != null)
        {
            g.setColor(shadowColor);
            g.drawString(text, x - 1, y - 1, anchor);
            g.drawString(text, x - 1, y + 1, anchor);
            g.drawString(text, x + 1, y - 1, anchor);
            g.drawString(text, x + 1, y + 1, anchor);
            g.setColor(foreColor);
            g.drawString(text, x, y, anchor);
        }
    }
    
    public static final void fillRoundedRect(Graphics g, int x, int y, int w, int h, int arcW, int arcH, int color)
    {
        g.setColor(color);
        g.fillRoundRect(x, y, w, h, arcW, arcH);
    }

    /**
     * The image is a strip of glyphs each w wide: digit d sits at d*w and the minus sign at 10*w.
     * Digits are drawn left to right from x with pad pixels between them, and the minus goes one
     * cell to the left of x.
     */
    public static final void drawNumber(Graphics g, Image image, int num, int x, int y, int w, int h, int pad)
    {
    	int numAbs = 0;
        numAbs = Math.abs(num);
        int amountOfDigits = String.valueOf(numAbs).length();
        int value = numAbs;
        
        for(int i = 0; i < amountOfDigits; i++)
        {
            // placeValue is 10 raised to the number of digits still to the right; for 305 the
            // passes use 100, 10 and 1, giving 3, 0 and 5.
            int placeValue=1;
            for(int c = i; c < amountOfDigits - 1; c++)
			{
				placeValue *= 10;
			}
            
            g.setClip(x + i * (w + pad), y, w, h);
            // Shifting the whole strip left by digit*w puts that digit's glyph under the one-cell
            // clip.
            g.drawImage(image, x + i * (w + pad) - (value / placeValue) * w, y, Graphics.TOP | Graphics.LEFT);
            value %= placeValue;
        }

        if(num < 0)
        {
            g.setClip(x - (w + pad), y, w, h);
            g.drawImage(image, x - (w + pad) - 10 * w, y, Graphics.TOP | Graphics.LEFT);
        }
        // Restores a full-screen clip for later drawing.
        g.setClip(0, 0, GameUtil.maxScreenWidth, GameUtil.maxScreenHeight);
    }
    
    /**
     * Rebuilds an image from path + ".dat" and the shared info header; any failure gives null.
     */
    public static final Image loadDatImage(String path)
	{
        byte[] bytes;
        if(infoHeader == null)
        {
            loadInfoHeader();
        }
        // The reader goes in the shared field, which loadInfoHeader also uses; the header is
        // loaded before this line so the two do not collide.
        resourceReader = openResource(new StringBuffer().append(path).append(".dat").toString());
        int length = 0;
        try
        {
            length = resourceReader.readInt();
            bytes = new byte[length];
            // The decoded buffer is assembled from three parts: 16 bytes of the shared header go
            // at the start, 12 header bytes go at the end, and the file body fills the middle. The
            // length, read as the first int of the .dat file, is the total size of the rebuilt
            // buffer, so it must be at least 44.
            System.arraycopy(infoHeader, 0, bytes, 0, 16);
            System.arraycopy(infoHeader, 16, bytes, length - 12, 12);
            // The body is read before the 16 bytes for offsets 16 to 31, so in the file those 16
            // bytes follow the body. With length 1000: the body fills 32 to 987, the next 16 file
            // bytes fill 16 to 31, and the header's tail fills 988 to 999.
            resourceReader.read(bytes, 32, length - 32 - 12);
            resourceReader.read(bytes, 16, 16);
            resourceReader.close();
            resourceReader = null;
            return Image.createImage(bytes, 0, bytes.length);
        }
        catch(Exception ex)
        {
            return null;
        }
    }
    
    /**
     * Reads the 28 header bytes loadDatImage needs: 16 for the front and 12 for the end.
     */
    public static final void loadInfoHeader()
    {
        resourceReader = openResource("/info.dat");
        try
        {
            infoHeader = new byte[28];
            resourceReader.read(infoHeader);
            resourceReader.close();
        }
        catch(IOException _ex)
        {
        	return;
        }
    }

    /**
     * Loads the three menu images mg0 to mg2 through the .dat loader.
     */
    public static final void loadMenuImages()
    {
        menuImages = new Image[3];
        for(int i = 0; i < menuImages.length; i++)
        {
            menuImages[i] = loadDatImage(new StringBuffer().append("/res/gimgs/mg").append(i).toString());
        }
    }
    
    public static final void releaseMenuImages()
    {
        if(menuImages != null)
        {
            for(int i = 0; i < menuImages.length; i++)
            {
                menuImages[i] = null;
            }
            menuImages = null;
        }
    }
    
    /**
     * Must run before loadGameImages, which does nothing while the array is null.
     */
    public static final void allocGameImages()
    {
        gameImages = new Image[19];
    }
    
    /**
     * Fills each slot from "/res/gimgs/g" + index, so g0 to g18 for 19 slots.
     */
    public static final void loadGameImages()
    {
        if(gameImages == null)
        {
            return;
        }
        for(int i = 0; i < gameImages.length; i++)
        {
            gameImages[i] = loadDatImage(new StringBuffer().append("/res/gimgs/g").append(i).toString());
        }
    }
    
    /**
     * Out-of-range indexes and an unallocated array give null.
     */
    public static final Image getGameImage(int idx)
    {
        if(gameImages == null || idx < 0 || idx >= gameImages.length)
        {
            return null;
        } else
        {
            return gameImages[idx];
        }
    }
    
    /**
     * Drops the images but keeps the array, so loadGameImages can refill it without another
     * allocGameImages.
     */
    public static final void releaseGameImages()
    {
        if(gameImages == null)
        {
            return;
        }
        for(int i = 0; i< gameImages.length; i++)
        {
            gameImages[i] = null;
        }
    }
    
	public static final void closeResource()
	{
		try
		{
			if(resourceReader != null)
			{
				resourceReader.close();
			}
			resourceReader = null;
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
    
    /**
     * Only prepares state; startTransition sets transitionType so that drawTransition calls
     * drawFade.
     */
    public static final void startFade(boolean fadeIn, int color)
    {
        fadeColor = color;
        GameUtil.fadeIn = fadeIn;
        fadeProgress = 0;
    }
    
    /**
     * Fills the view with fadeColor at an alpha that changes with fadeProgress, using the Nokia
     * DirectGraphics ARGB fill.
     */
    public static final void drawFade(Graphics g)
    {
        DirectGraphics dg = DirectUtils.getDirectGraphics(g);
        g.setClip(0, 0, viewWidth, viewHeight);
        int polygonX = 0;
        int polygonY = 0;
        int sign;
        if(fadeIn)
        {
            sign = -1;
        } else
        {
            sign = 1;
        }
        // Because + binds before <<, the alpha is (base alpha + sign*progress*255/60) shifted into
        // the top byte, with RGB kept. Fading out from 0 at progress 30 gives alpha 127; fading in
        // from 0xFF000000 gives -1 - 127 = -128, which lands as alpha 0x80, so the cover thins as
        // progress grows.
        int modColor = ((0xff000000 & fadeColor) >> 24) + sign * ((fadeProgress * 255) / fadeSteps) << 24 | (0x00ff0000 & fadeColor) >> 16 << 16 | (0xff00 & fadeColor) >> 8 << 8 | 0xff & fadeColor;
        dg.fillPolygon(fadePolygonX, polygonX, fadePolygonY, polygonY, fadePolygonX.length, modColor);
        // 60 steps at 2 per frame end the fade on the 30th call.
        fadeProgress += 2;
        if(fadeProgress >= fadeSteps)
        {
            transitionType = -1;
        }
    }
    
    /**
     * Fading in opens the mask from radius 0 by 6 per frame; fading out closes it from
     * wipeMaxOffset by 6 per frame.
     */
    public static final void startWipe(boolean fadeIn, int color)
    {
        GameUtil.fadeIn = fadeIn;
        if(fadeIn)
        {
            wipeOffset = 0;
            wipeStep = 6;
            wipeAngleStep = 2;
        } else
        {
            wipeOffset = wipeMaxOffset;
            wipeStep = -6;
            wipeAngleStep = 2;
        }
        fadeColor = color;
    }
    
    /**
     * Paints fadeColor everywhere outside a circle of radius wipeOffset around the centre, one
     * angle step at a time, so the visible disc grows or shrinks each frame.
     */
    public static final void drawWipe(Graphics g)
    {
        int offset = 0;
        int startX = 0;
        int startY = 0;
        g.setColor(fadeColor);
        // Advancing before drawing means the first frame already shows the first step; from 0, the
        // radius reaches 192 and passes 187 on the 32nd call.
        wipeOffset += wipeStep;
        for(int step = 0; step <= 90 / wipeAngleStep; step++)
        {
            // Angles go 0, 2, ..., 90, taking points on the circle's edge from the cosine and sine
            // tables, scaled down by 1000.
            int angle = step * wipeAngleStep;
            offset = startX;
            startX = wipeOffset * (angle == 0 ? 1 : cosDegrees(angle)) / 1000;
            startY = wipeOffset * sinDegrees(angle) / 1000;
            int vStripWidth = offset - startX;
            if(angle > 0)
            {
                // Each strip spans from the previous x to the current x; it is filled above and
                // below the circle point, on both sides of the centre.
                g.fillRect(centerX + startX, 0, vStripWidth, centerY - startY);
                g.fillRect(centerX + startX, centerY + startY, vStripWidth, viewHeight - (centerY + startY));
                g.fillRect(centerX - startX - vStripWidth, 0, vStripWidth, centerY - startY);
                g.fillRect(centerX - startX - vStripWidth, centerY + startY, vStripWidth, viewHeight - (centerY + startY));
            }
        }
        // Columns farther than wipeOffset from the centre are filled whole, covering what the
        // strips do not reach.
        g.fillRect(0, 0, viewWidth / 2 - wipeOffset, viewHeight);
        g.fillRect(viewWidth / 2 + wipeOffset, 0, viewWidth / 2 - wipeOffset, viewHeight);
        // Ends at either limit, so the same test covers both directions.
        if(wipeOffset >= wipeMaxOffset || wipeOffset <= 0)
        {
            transitionType = -1;
        }
    }

    /**
     * Sets up the strip layout by type: 0 marches from the left edge, 1 from the right, 2 outward
     * from the centre on two sides, and 3 inward from both edges. Strip 0 is where the sweep
     * starts.
     */
    public static final void startStrips(int type, boolean fadeIn, int speed, int color)
    {
        stripActive = true;
        stripTick = 0;
        stripSpeed = speed;
        GameUtil.fadeIn = fadeIn;
        // Two-sided types use 10 strips per side; stripSecondX above 0 is what tells drawStrips to
        // draw the mirrored set.
        switch(type)
        {
        case 0: // '\0'
            stripHeights = new byte[stripCount];
            stripStartX = stripHalfHeight;
            stripSecondX = -1;
            stripSpacing = stripMaxHeight;
            break;

        case 1: // '\001'
            stripHeights = new byte[stripCount];
            stripStartX = screenWidth - stripHalfHeight;
            stripSecondX = -1;
            stripSpacing = -stripMaxHeight;
            break;

        case 2: // '\002'
            stripHeights = new byte[stripHalfCount];
            stripStartX = screenWidth / 2 - stripHalfHeight;
            stripSecondX = screenWidth / 2 + stripHalfHeight;
            stripSpacing = stripMaxHeight;
            break;

        case 3: // '\003'
            stripHeights = new byte[stripHalfCount];
            stripStartX = stripHalfHeight;
            stripSecondX = screenWidth - stripHalfHeight;
            stripSpacing = -stripMaxHeight;
            break;
        }
        // Fading in starts fully covered at 13 pixels and shrinks by 2; fading out starts open and
        // grows by 2.
        if(fadeIn)
        {
            for(int i = 0; i < stripHeights.length; i++)
            {
                stripHeights[i] = (byte)stripMaxHeight;
            }
            stripDelta = -2;
        } else
        {
            for(int i = 0; i < stripHeights.length; i++)
            {
                stripHeights[i] = 0;
            }
            stripDelta = 2;
        }
    }
    
    /**
     * Each frame, strips 0 to stripTick change by stripDelta, then every strip is drawn as a
     * full-height black bar. With 20 strips, speed 1 and growth by 2, the last strip starts on the
     * 20th call and reaches 13 on the 26th, so the 27th call ends the transition.
     */
    public static final void drawStrips(Graphics g)
    {
        if(!stripActive)
        {
            return;
        }
        boolean areFinished = stripsFinished();
        if(!areFinished)
        {
            // Indexes past the array end are skipped, since stripTick keeps growing after every
            // strip has started.
            for(int i = stripTick; i >= 0; i--)
            {
                if(i > stripHeights.length - 1)
                {
                    continue;
                }
                // Clamped to 0..stripMaxHeight so each strip stops at its limit while later strips
                // catch up.
                stripHeights[i] = (byte)Math.max(0, Math.min(stripMaxHeight, stripHeights[i] + stripDelta));
            }

            g.setColor(0);
            for(int i = 0; i < stripHeights.length; i++)
            {
                if(stripSecondX > 0)
                {
                    // Subtracting half the width keeps each strip centred on its slot as it grows.
                    g.fillRect(stripStartX - stripSpacing * i - (stripHeights[i] >> 1), 0, stripHeights[i], screenHeight);
                    g.fillRect(stripSecondX + stripSpacing * i - (stripHeights[i] >> 1), 0, stripHeights[i], screenHeight);
                } else
                {
                    g.fillRect(stripStartX + stripSpacing * i - (stripHeights[i] >> 1), 0, stripHeights[i], screenHeight);
                }
            }

            // Raising the tick after drawing lets one more strip join in the next frame.
            stripTick += stripSpeed;
            g.setClip(0, 0, screenWidth, screenHeight);
        } else
        if(!fadeIn)
        {
            // A finished fade-out keeps the screen solid black rather than showing the scene.
            g.setClip(0, 0, screenWidth, screenHeight);
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, screenHeight);
        }
        if(areFinished)
        {
            transitionType = -1;
        }
    }
    
    /**
     * Only the last strip is checked because it starts last; an inactive strip effect counts as
     * finished.
     */
    public static final boolean stripsFinished()
    {
        if(stripActive)
        {
            if(stripDelta < 0 && stripHeights[stripHeights.length - 1] <= 0 || stripDelta > 0 && stripHeights[stripHeights.length - 1] >= stripMaxHeight)
            {
                return true;
            } else
            {
                return false;
            }
        } else
        {
            return true;
        }
    }
    
    /**
     * Call each frame: it dispatches on transitionType, and after a fade-out ends it draws black
     * for fadeOutFrames more frames.
     */
    public static final void drawTransition(Graphics g)
    {
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0);
        switch(transitionType)
        {
        case 0: // '\0'
            drawWipe(g);
            break;

        case 1: // '\001'
            drawFade(g);
            break;

        case 2: // '\002'
        case 3: // '\003'
        case 4: // '\004'
        case 5: // '\005'
            drawStrips(g);
            break;
        }
        // The countdown runs only for fade-outs, so isTransitionDone turns true four frames after
        // the effect ends.
        if(transitionType == -1 && !fadeIn)
        {
            if(fadeOutFrames > 0)
            {
                g.setColor(fadeColor);
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                fadeOutFrames--;
            }
        }
    }
    
    /**
     * True once fadeOutFrames reaches 0, which drawTransition counts down only after a fade-out.
     */
    public static final boolean isTransitionDone()
    {
        if(fadeOutFrames <= 0)
        {
            return true;
        } else
        {
            return false;
        }
    }
    
    /**
     * Sets transitionType and resets the 4-frame black tail before starting the chosen effect;
     * types 2 to 5 map to strip types 0 to 3 at speed 1.
     */
    public static final void startTransition(int type, boolean fadeIn)
    {
        transitionType = type;
        fadeOutFrames = 4;
        switch(type)
        {
        case 0: // '\0'
            startWipe(fadeIn, 0);
            break;

        case 1: // '\001'
            // Fading in starts from opaque black, fading out from black with zero alpha.
            startFade(fadeIn, fadeIn ? 0xff000000 : 0);
            break;

        case 2: // '\002'
            startStrips(0, fadeIn, 1, 0);
            break;

        case 3: // '\003'
            startStrips(1, fadeIn, 1, 0);
            break;

        case 4: // '\004'
            startStrips(2, fadeIn, 1, 0);
            break;

        case 5: // '\005'
            startStrips(3, fadeIn, 1, 0);
            break;
        }
    }
    
    /**
     * Stores the level even when it cannot be applied, so the next startSound uses it.
     */
    public static final void setVolume(int level)
    {
        volumeLevel = level;
        if(!soundEnabled || playingSound == null || soundLoops == 0 || volumeLevel == 0 || soundPaused || volumeControl == null)
        {
            return;
        } else
        {
            // MMAPI volume runs from 0 to 100, so level 5 gives 100 and level 3 gives 60.
            volumeControl.setLevel(volumeLevel * 20);
            return;
        }
    }
    
    /**
     * Stores value with writeUTF, a 2-byte length followed by modified UTF-8, as record 1 of the
     * named store; any failure is printed and nothing is returned.
     */
    public static final void saveString(String recordName, String value)
    {
        try
        {
        	boolean exists = recordExists(recordName);
        	RecordStore rs = null;
        	rs = RecordStore.openRecordStore(recordName, true);
        	ByteArrayOutputStream bs = new ByteArrayOutputStream();
        	DataOutputStream os = new DataOutputStream(bs);
        	os.writeUTF(value);
        	byte[] b = bs.toByteArray();
        	// A store with no records gets the record added; otherwise id 1 is overwritten.
        	if(!exists)
        	{
        		rs.addRecord(b, 0, b.length);
        	} else
        	{
        		rs.setRecord(1, b, 0, b.length);
        	}
        	bs.close();
        	os.close();
        	rs.closeRecordStore();
        }
        catch(Exception e)
        {
        	e.printStackTrace();
        }
    }

    /**
     * Returns the writeUTF string held in record 1, or null when the store has no records or
     * reading fails.
     */
    public static final String loadString(String recName)
    {
        String value = null;
    	try
    	{
    		boolean exists = recordExists(recName);
    		RecordStore rs = null;
    		// Opening with create set makes an empty store when none exists; value then stays
    		// null.
    		rs = RecordStore.openRecordStore(recName, true);
    		if(exists)
    		{
    			ByteArrayInputStream bs = null;
    			DataInputStream is = null;
    			byte[] b = null;
    			b = rs.getRecord(1);
    			bs = new ByteArrayInputStream(b);
    			is = new DataInputStream(bs);
    			value = is.readUTF();
    			bs.close();
    			is.close();
    		}
    		rs.closeRecordStore();
    	}
    	catch(Exception e)
    	{
    		e.printStackTrace();
    	}
    	return value;
    }
    
    /**
     * Loads the save string and splits it into savedParts; returns false when no record exists or
     * parsing throws.
     */
    public static final boolean loadSavedParts()
    {
        boolean success = false;
        try
        {
            if(!recordExists(saveKey))
            {
                success = false;
            } else
            {
                String partsString = loadString(saveKey);
                // Fields are separated by '|', so "3|7" gives {"3", "7"}; a field is cut by width
                // only once its glyphs pass 1000 pixels.
                savedParts = splitText(partsString, '|', 1000);
                success = true;
            }
        }
        catch(Exception ex)
        {
            // A null string from loadString makes splitText throw, and this path then leaves
            // savedParts null and returns false.
            savedParts = null;
            success = false;
        }
        return success;
    }
}
