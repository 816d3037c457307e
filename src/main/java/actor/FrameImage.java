/*
 * Wraps a single LCDUI Image so Animation can keep it in palette slots. The static methods load it
 * plainly, by palette or with a mask through GameUtil, and clear drops the reference.
 */
package actor;

import javax.microedition.lcdui.Image;

import util.GameUtil;

public final class FrameImage {
    private Image image;

    /**
     * A null image leaves the field null, so getImage then returns null.
     */
    public FrameImage(Image image) {
        clear();
        if(image != null) {
            this.image = image;
        }

    }

    public final Image getImage() {
        return this.image;
    }

    public static final FrameImage load(String imgName, boolean forcePng) {
        return new FrameImage(GameUtil.loadImage(imgName, forcePng));
    }

    /**
     * A null mask, or one equal to "/", selects palette loading without a mask. Returns null
     * rather than an empty wrapper when loading fails.
     */
    public static final FrameImage loadMasked(String imgName, String maskName, boolean forcePng, int paletteID) {
        Image image = null;
        if(maskName != null && !maskName.equals("/"))
            image = GameUtil.loadAlphaImage(imgName, maskName, forcePng, paletteID);
        else
            image = GameUtil.loadPaletteImage(imgName, forcePng, paletteID);
        if(image != null)
            return new FrameImage(image);
        else
            return null;
    }

    public final void clear() {
        image = null;
    }
}
