/*
 * Lets the user type recipient addresses in a text box, checks them by splitting the text into a
 * list, and reports a valid entry to the owning screen through handleResult(1, this).
 * commandAction serves both the text box and the error alert. When parsing fails, an alert
 * appears, and dismissing it reopens the text box so the user can correct the entry.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

public final class AddressEditor extends TextInputField {

    /**
     * Screen that receives the result; its canvas is shown again when editing ends.
     */
    private final BaseScreen parent;
    public String address;
    /**
     * Parsed list for the current address. It is set to null before each parse, so a failed parse
     * leaves no stale list.
     */
    public Vector addresses;

    public AddressEditor(BaseScreen parent) {
        super(1, 1, Config.getString(71), parent.canvas, DrawSurface.getHost().getDisplay());
        this.parent = parent;
        super.cancelCommand = AppCanvas.getCommand(2);
    }

    public final void edit() {
        super.openTextBox(this);
    }

    public final void commandAction(Command cmd, Displayable displayable) {
        String label = cmd.getLabel();
        // A text box on screen means the command came from the editor; otherwise it came from the
        // error alert.
        if (DrawSurface.getHost().getDisplay().getCurrent() instanceof TextBox) {
            boolean isClear = Labels.commandCancel.equals(label);
            if (isClear) {
                // The cancel-labelled command only empties the field and then returns to the
                // parent canvas below.
                setFieldText("");
            } else {
                super.commandAction(cmd, displayable);
                address = getText();
                // Blank input skips parsing and the callback but still returns to the parent
                // canvas.
                if (!UiUtils.isBlank(address)) {
                    address = address.trim();
                    addresses = null;
                    try {
                        addresses = GmailMidlet.splitAddresses(address, true);
                    } catch (IllegalArgumentException e) {
                        UiUtils.showAlertWithListener(DrawSurface.getHost(),
                                Config.getString(70),
                                UiUtils.replacePlaceholder(Config.getString(69), address, "EM_ADDR"),
                                this);
                        // Returning here keeps the alert visible instead of replacing it with the
                        // parent canvas.
                        return;
                    }
                    parent.handleResult(1, this);
                }
            }
            DrawSurface.getHost().getDisplay().setCurrent(parent.canvas);
        } else {
            // Dismissing the alert or pressing OK reopens the text box with the rejected text
            // still in it.
            if (cmd == Alert.DISMISS_COMMAND) {
                openTextBox(this);
            } else {
                if (Labels.commandOk.equals(label)) {
                    openTextBox(this);
                } else {
                    super.commandAction(cmd, displayable);
                }
            }
        }
    }
}
