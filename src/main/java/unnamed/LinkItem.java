/*
 * Link list drawn 8 pixels lower with 16 pixels of extra height. Activating it opens the selected
 * attachment of the message row focused on screen 6, and does nothing when no row has focus.
 */
package unnamed;

public final class LinkItem extends LinkList {
    public final int getLinkOffset() {
        return 0;
    }

    public final int getHeight() {
        return getContentHeight() + 16;
    }

    public final void performAction() {
        ConversationScreen screen = (ConversationScreen) DrawSurface.getHost().mainView.getScreen(6);
        MessageRow row = (MessageRow) screen.getFocusedWidget();
        if (row != null) {
            row.openSelectedAttachment(true);
        }
    }

    public final void paint(DrawSurface ctx, int x, int y, int width, int height, LabelWidget selected) {
        super.paint(ctx, x, y + 8, width, height, selected);
    }

    public LinkItem(BaseScreen canvas, String text, int width) {
        super(canvas, width);
        this.width = width;
        setContent(text);
    }
}
