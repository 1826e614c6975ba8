/*
 * Scrollable screen that lists a midlet's details as text rows, each with a label above its value.
 * showInfo rebuilds the rows, and the back command closes the screen.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

public final class InfoForm extends BaseScreen implements CommandListener {
    private static final String TITLE = Config.getText(185);

    public InfoForm() {
        super(TITLE);
        this.color = 16777215;
        setPadding(4);
        this.topMargin = 4;
        this.scrollOnKeys = true;
        this.smoothScroll = true;
        this.leftCommand = AppCanvas.getCommand(1);
        this.commandListener = this;
    }

    private void addInfoRow(String label, String value) {
        // A blank value adds no row at all.
        if (!UiUtils.isBlank(value)) {
            // Row width is the canvas width less 8 pixels and the scroll bar, so the wrapped text
            // clears both.
            int width = super.canvas.getWidth() - 8 - this.scrollBar.getScrollWidth();
            TextBlock row = new TextBlock(new StringBuffer().append(label).append("\n").append(value).toString(), 0);
            row.textColor = 7829367;
            row.wrapLines(width);
            addItem(row);
        }
    }

    public final void commandAction(Command command, Displayable next) {
        // Base handling runs first; only the back label then closes the canvas.
        super.commandAction(command, next);
        if (Labels.commandBack.equals(command.getLabel())) {
            super.canvas.close(8);
        }
    }

    public final void showInfo(GmailMidlet midlet) {
        // Existing rows are cleared first, so repeated calls don't stack duplicates.
        clearItems();
        addInfoRow(Config.getText(182), midlet.from);
        addInfoRow(Config.getText(183), midlet.icon);
        addInfoRow(Config.getText(186), midlet.to);
        addInfoRow(Config.getText(180), midlet.version);
        addInfoRow(Config.getText(179), midlet.token);
        addInfoRow(Config.getText(181), midlet.header);
        addInfoRow(Config.getText(184), midlet.subject);
    }
}
