/*
 * Shows a message's attachments as a list of link items and opens the one the user selects.
 * loadAttachments must run first: it adds links in part order, so a link's position in links is
 * the attachment index passed to openAttachment. Taps are routed into handleKeyEvent, so pointer
 * and select key share one path, and Back releases the screen.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

public final class AttachmentScreen extends BaseScreen implements CommandListener {

    /**
     * Parallel to the message parts: entry i is the link for part i.
     */
    private LabelWidget[] links;
    private MessageRow messageRow;

    public final void commandAction(Command cmd, Displayable source) {
        super.commandAction(cmd, source);
        if (Labels.commandBack.equals(cmd.getLabel())) {
            super.canvas.releaseScreen(10);
        }
    }

    public final boolean handleKeyEvent(int key, int modifiers) {
        if (Config.get().matches(super.canvas, key)) {
            LabelWidget focused = getFocusedWidget();
            boolean found = false;
            if (focused != null) {
                int i = 0;
                // Identity search for the focused widget; if nothing matches or nothing is
                // focused, the key falls through to the base handler.
                while (i < links.length) {
                    if (links[i] != focused) {
                        i++;
                        continue;
                    }
                    messageRow.openAttachment(i);
                    found = true;
                    break;
                }
            }
            if (found) {
                return true;
            }
        }
        return super.handleKeyEvent(key, modifiers);
    }

    public AttachmentScreen() {
        super("");
        color = 16777215;
        setPadding(4);
        topMargin = 4;
        scrollOnKeys = true;
        leftCommand = AppCanvas.getCommand(1);
        commandListener = this;
    }

    public final void onItemClicked(LabelWidget focused, int x, int y) {
        // A tap is turned into a select-key press with FIRE, so it reaches the same lookup as the
        // keyboard.
        handleKeyEvent(Config.KEY_SELECT, Canvas.FIRE);
    }

    public final void loadAttachments(MessageRow row) {
        // Old items are cleared so reloading for another message does not append to the previous
        // list.
        clearItems();
        messageRow = row;
        int partCount = row.message.getPartCount();
        links = new LabelWidget[partCount];
        for (int i = 0; i < partCount; i++) {
            LabelWidget[] items = links;
            HyperLinkItem link = new HyperLinkItem(row.message.attachmentNames[i], Palette.getBodyFont(), 3, GmailMidlet.getAttachmentIcons(), row.message.getMimeCode(i));
            // Wrap width is the canvas width minus the scroll bar width and 8 pixels; e.g. a
            // 240-pixel canvas with a 6-pixel bar wraps at 226.
            link.wrapToWidth(super.canvas.getWidth() - scrollBar.getScrollWidth() - 8);
            addItem(link);
            items[i] = link;
        }
        // The NUM_ATT placeholder in the title string is replaced by the part count, e.g. "3".
        super.title = UiUtils.replacePlaceholder(
                Config.getString(22),
                new StringBuffer().append("").append(partCount).toString(), "NUM_ATT");
    }
}
