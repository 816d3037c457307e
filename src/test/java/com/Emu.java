package com;

import java.io.File;
import java.io.FileInputStream;
import java.util.Arrays;
import java.util.Vector;

import javax.microedition.lcdui.Display;

import org.junit.runners.BlockJUnit4ClassRunner;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.Common;
import org.microemu.app.classloader.MIDletClassLoader;
import org.microemu.app.classloader.MIDletClassLoaderConfig;
import org.microemu.app.ui.DisplayRepaintListener;
import org.microemu.app.util.DeviceEntry;
import org.microemu.app.util.MIDletResourceLoader;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.MutableImage;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Runs a test class the way MicroEmulator runs a MIDlet, headless: the runner loads the test class
 * and the game's classes through MicroEmulator's MIDletClassLoader (which rewrites resource
 * loading, threads and timers as the emulator does) over a 240x320 resizable device, with
 * src/main/jad/game.jad as the application properties.
 *
 * Use @RunWith(Emu.class); then start() builds com.MainMidlet as the emulator does and calls its
 * startApp; press(code) sends a key through GameCanvas.keyPressed/keyReleased across game frames;
 * frames(n) waits n game frames; waitState(s) waits for a canvas state. The game runs on its own
 * thread at its own frame rate. requests holds the URLs given to platformRequest, destroyed tells
 * whether the MIDlet called notifyDestroyed, and screen holds the last painted frame.
 */
public class Emu extends BlockJUnit4ClassRunner
{
    /**
     * Negative codes are the navigation and soft keys. Digit keys are sent as their character
     * codes, 48 for 0.
     */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, OK = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    /**
     * requests, destroyed and screen accumulate across a whole test class; nothing clears them
     * between tests.
     */
    public static Vector requests = new Vector();
    public static boolean destroyed;
    public static J2SEMutableImage screen = new J2SEMutableImage(240, 320);
    public static MainMidlet midlet;
    public static GameCanvas canvas;

    public Emu(Class test) throws Exception
    {
        // JUnit runs the copy of the test class from the MIDlet loader. Its references to game
        // classes therefore resolve there too.
        super(load(test));
    }

    /** The test class as loaded by a fresh MIDlet class loader in which boot() has run. */
    private static Class load(Class test) throws Exception
    {
        MIDletClassLoaderConfig config = new MIDletClassLoaderConfig();
        // Both roots are added: the game's classes and the test classes.
        config.setDelegationType("delegating");
        config.addAppClassPath(dir(Emu.class.getClassLoader().getResource("com/MainMidlet.class"), "com/MainMidlet.class"));
        config.addAppClassPath(dir(test.getResource(test.getSimpleName() + ".class"), test.getName().replace('.', '/') + ".class"));
        MIDletClassLoader loader = new MIDletClassLoader(Emu.class.getClassLoader())
        {
            public boolean classLoadByParent(String name)
            {
                // org.* comes from the parent so the emulator and JUnit classes are shared with
                // the runner. All other classes are loaded fresh by this loader.
                return name.startsWith("org.") || super.classLoadByParent(name);   // emulator, JUnit
            }
        };
        loader.configure(config, true);
        // The game's resource lookups go through this loader.
        MIDletResourceLoader.classLoader = loader;
        // boot is invoked reflectively on the loader's copy of Emu, so the emulator is set up in
        // the class space the test runs in.
        loader.loadClass(Emu.class.getName()).getMethod("boot", new Class[0]).invoke(null, new Object[0]);
        return loader.loadClass(test.getName());
    }

    private static String dir(java.net.URL classFile, String name) throws Exception
    {
        String path = new File(classFile.toURI()).getPath();
        // Strips the class's relative path to get its root. /p/classes/com/MainMidlet.class minus
        // com/MainMidlet.class gives /p/classes/.
        return path.substring(0, path.length() - name.length());
    }

    /** Runs in the MIDlet class loader: sets up the emulator, device and properties. */
    public static void boot() throws Exception
    {
        Emulator emulator = new Emulator();
        // The 240x320 device matches the screen image and the sizes FrontEndTest computes. The
        // in-memory RMS starts each run with no saves.
        emulator.initParams(new Vector(Arrays.asList(new String[] {"--quiet", "--rms", "memory", "--resizableDevice", "240", "320"})),
            new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        // The path is relative, so tests must run from the project root.
        FileInputStream jad = new FileInputStream("src/main/jad/game.jad");
        emulator.readJad(jad);
        jad.close();
    }

    /** Builds com.MainMidlet as MicroEmulator does, starts it and returns its canvas. */
    public static GameCanvas start() throws Exception
    {
        MIDletContext context = new MIDletContext();
        // The MainMidlet built next registers with the context set on this thread. The context is
        // cleared once the MIDlet exists.
        MIDletBridge.setThreadMIDletContext(context);
        MIDletBridge.getRecordStoreManager().init(MIDletBridge.getMicroEmulator());
        midlet = new MainMidlet();
        // startApp is protected, so it is called through MIDletAccess as the emulator does.
        context.getMIDletAccess().startApp();
        MIDletBridge.setThreadMIDletContext(null);
        // setCurrent takes effect asynchronously. This polls for up to about 2 s and returns null
        // if no canvas became current.
        for (int i = 0; i < 200 && canvas == null; i++)
        {
            canvas = (GameCanvas) Display.getDisplay(midlet).getCurrent();
            Thread.sleep(10);
        }
        return canvas;
    }

    /**
     * Starts the game and plays through 新游戏: the title (music off), the opening story (skipped
     * with 0 once it has scrolled past its box) and the partner's dialogue, to free play.
     */
    public static GameScene newGame() throws Exception
    {
        start();
        waitState(2, 200);
        press(SOFT_RIGHT);
        press(OK);
        waitState(20, 200);
        // Key 0 skips the story only once it has scrolled past its box, so 0 is not pressed before
        // then.
        for (int i = 0; i < 600 && canvas.state == 20; i++)
        {
            if (canvas.scrollOffset > canvas.viewBounds[3])
            {
                press(48);
            }
            else
            {
                frames(1);
            }
        }
        // The partner's dialogue comes up as a blocking alert. It is waited for, then paged
        // through with OK.
        for (int i = 0; i < 100 && !GameCanvas.blockingAlert; i++)
        {
            frames(1);
        }
        for (int i = 0; i < 20 && GameCanvas.blockingAlert; i++)
        {
            press(OK);
        }
        // Mode -10 is free play.
        for (int i = 0; i < 100 && GameCanvas.gameSession.mode != -10; i++)
        {
            frames(1);
        }
        return GameCanvas.gameSession;
    }

    /** Waits until the game has run n more frames. */
    public static void frames(int n) throws InterruptedException
    {
        int target = GameCanvas.frameCounter + n;
        // Polls every 5 ms for at most 1000 rounds, about 5 s. It fails rather than hangs once the
        // game loop has stopped.
        for (int i = 0; i < 1000 && GameCanvas.frameCounter < target; i++)
        {
            Thread.sleep(5);
        }
        if (GameCanvas.frameCounter < target)
        {
            throw new AssertionError("the game stopped running frames");
        }
    }

    /** Presses and releases a key; the frame after the press has been handled when this returns. */
    public static void press(int keyCode) throws InterruptedException
    {
        // A press that lands while a frame is being updated can be cleared by that frame's
        // resetInput before it is read, so it is sent between frames: 25 ms after one starts.
        frames(1);
        Thread.sleep(25);
        canvas.keyPressed(keyCode);
        // Holding through three frames lets at least one full update read the key.
        frames(3);
        canvas.keyReleased(keyCode);
        frames(1);
    }

    public static void press(int keyCode, int times) throws InterruptedException
    {
        for (int i = 0; i < times; i++)
        {
            press(keyCode);
        }
    }

    public static void waitState(int state, int maxFrames) throws InterruptedException
    {
        for (int i = 0; i < maxFrames && canvas.state != state; i++)
        {
            frames(1);
        }
        if (canvas.state != state)
        {
            throw new AssertionError("state " + canvas.state + ", expected " + state);
        }
    }

    /** The emulator: its device and RMS come from Common; URLs and the MIDlet's end are recorded. */
    static class Emulator extends Common
    {
        Emulator()
        {
            super(new Context());
        }

        void readJad(FileInputStream in) throws Exception
        {
            jad.read(in);
        }

        public boolean platformRequest(String url)
        {
            requests.addElement(url);
            // Returning false tells the MIDlet it need not exit for the request to be handled.
            return false;
        }

        public void notifyDestroyed(MIDletContext context)
        {
            // Only recorded, so a test can still inspect the MIDlet and canvas afterwards.
            destroyed = true;
        }
    }

    /** Headless context as in org.microemu.app.Headless, painting each repaint into screen. */
    static class Context implements EmulatorContext, DisplayComponent
    {
        private DeviceDisplay display = new J2SEDeviceDisplay(this);
        private FontManager fonts = new J2SEFontManager();
        private InputMethod input = new J2SEInputMethod();

        public DisplayComponent getDisplayComponent()
        {
            return this;
        }

        public InputMethod getDeviceInputMethod()
        {
            return input;
        }

        public DeviceDisplay getDeviceDisplay()
        {
            return display;
        }

        public FontManager getDeviceFontManager()
        {
            return fonts;
        }

        public java.io.InputStream getResourceAsStream(String name)
        {
            // Resources come through the current MIDlet's class, so the MIDlet loader finds them.
            return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
        }

        public boolean platformRequest(String url)
        {
            return false;
        }

        public void addDisplayRepaintListener(DisplayRepaintListener l)
        {
        }

        public void removeDisplayRepaintListener(DisplayRepaintListener l)
        {
        }

        public MutableImage getDisplayImage()
        {
            return screen;
        }

        public void repaintRequest(int x, int y, int w, int h)
        {
            // A test that reads screen should lock it too, so it never sees a half-drawn frame.
            synchronized (screen)
            {
                java.awt.Graphics g = screen.getImage().getGraphics();
                ((J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay()).paintDisplayable(g, x, y, w, h);
                g.dispose();
            }
        }
    }
}
