/*
 * Non-focusable widget that ignores key input and draws one image at its paint position. The
 * image's own size sets the widget's size, unless fixedWidth overrides the reported width.
 */
package unnamed;

public final class IconItem extends LabelWidget {

    public int align = 4;
    public DrawSurface image;
    public int fixedWidth = -1;

    public final boolean isFocusable() {
        return false;
    }

    public final boolean handleEvent(int key, int modifiers) {
        return false;
    }

    public final void paint(
            DrawSurface g,
            int x,
            int y,
            int width,
            int height,
            LabelWidget focused) {
        int drawX = x;
        // Align 8 right-aligns and 1 centres: a width of 100 with an image 20 wide draws at x+40.
        // Any other value, including the default 4, draws at x.
        if (align != 8) {
            if (align == 1) {
                drawX = x + width / 2 - image.getImageWidth() / 2;
            }
        } else {
            drawX = x + width - image.getImageWidth();
        }
        Widget.drawImage(g, image, drawX, y);
    }

    public final int getWidth() {
        // A fixedWidth of -1 or any other negative value falls back to the width taken from the
        // image.
        return fixedWidth > -1 ? fixedWidth : width;
    }

    public IconItem(DrawSurface image) {
        this.image = image;
        width = this.image.getImageWidth();
        height = this.image.getImageHeight();
    }
}
