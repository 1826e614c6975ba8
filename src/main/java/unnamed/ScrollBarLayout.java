/*
 * A scroll bar that takes no width of its own. When its model is scrollable, it adds room at edges
 * 16 and 32 for arrow buttons, fills its background before the base frame, and draws those buttons
 * in place of a thumb: up only when up is positive, down only while down is under 100.
 */
package unnamed;

public final class ScrollBarLayout extends ScrollBar {

    public final int getScrollWidth() {
        return 0;
    }

    public final int getViewportHeight() {
        return model.getViewportHeight();
    }

    public final int getInset(int edge) {
        int baseInset = super.getInset(edge);
        if (model.isScrollable() && (edge == 16 || edge == 32)) {
            // Each arrow edge gains SCROLL_WIDTH plus 1, the same as buttonHeight in paintThumb;
            // e.g. 8 gives 9 pixels.
            return baseInset + (ScrollBar.SCROLL_WIDTH + 1);
        }
        return baseInset;
    }

    public ScrollBarLayout(Widget signal) {
        super(signal);
    }

    public final void paintFrame(DrawSurface g, Rect rect) {
        g.setColor(16777215);
        // With style bit 1 set, the fill stops one pixel short of the right and bottom edges.
        int borderInset = (style & 1) != 0 ? 1 : 0;
        g.fillRect(rect.x, rect.y, rect.width - borderInset, rect.height - borderInset);
        super.paintFrame(g, rect);
    }

    public final void paintThumb(DrawSurface g, int up, int down) {
        int arrowSize = ScrollBar.SCROLL_WIDTH;
        // The button width is the content width less the base insets at edges 4 and 8.
        int indicatorHeight = getContentWidth() - super.getInset(4) - super.getInset(8);
        int buttonHeight = arrowSize + 1;

        if (up > 0) {
            g.setColor(15133941);
            // A negative offset equal to the extra top inset puts the up button in the space added
            // above the content.
            int topY = 0 - (getInset(16) - super.getInset(16));
            g.fillRect(0, topY, indicatorHeight, buttonHeight);
            Widget.drawArrow(g, indicatorHeight / 2, topY + arrowSize / 2, arrowSize, 0, 1);
        }

        if (down < 100) {
            g.setColor(15133941);
            g.fillRect(0, getViewportHeight(), indicatorHeight, buttonHeight);
            Widget.drawArrow(g, indicatorHeight / 2,
                    getViewportHeight() + arrowSize / 2 + 1, arrowSize, 0, 6);
        }
    }
}
