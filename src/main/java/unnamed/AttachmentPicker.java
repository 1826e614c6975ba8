package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

/** Recipient list (screen 15): the addresses of a composer field, checked to keep, added, changed or removed. */
public final class AttachmentPicker extends BaseScreen implements CommandListener, ItemCommandListener {
    private static final String ADD_LABEL = Config.getText(237);
    private static final String CHANGE_LABEL = Config.getText(238);
    /**
     * prepareMenu rebuilds this menu. Change and Remove appear only while a contact row is
     * focused.
     */
    private final MenuScreen menu;
    /**
     * The row being changed. It is null when adding.
     */
    private ContactItem editing;

    public AttachmentPicker() {
        super(Config.getText(241));
        color = 0xFFFFFF;
        leftCommand = AppCanvas.getCommand(4);
        commandListener = this;
        menu = new MenuScreen(Labels.labelMenu, new Vector(), canvas.getCanvasWidth(), canvas.getCanvasHeight(), this, canvas);
        setSubMenu(menu);
    }

    /** Shows the given addresses, all checked, named from the contacts where known. */
    public void showAddresses(Vector addresses) {
        clearItems();
        resetViewportY();
        GmailMidlet.syncContactRows(this, addresses, (LabelSource) canvas.getScreen(2), true, true, null, false);
        canvas.showScreen(15);
    }

    public Vector getCheckedAddresses() {
        return GmailMidlet.getCheckedAddresses(this);
    }

    public void prepareMenu() {
        Vector items = new Vector();
        items.addElement(new MenuItem(ADD_LABEL));
        if (getFocusedWidget() instanceof ContactItem) {
            items.addElement(new MenuItem(CHANGE_LABEL));
            items.addElement(new MenuItem(Labels.labelRemove));
        }
        items.addElement(new MenuItem(Labels.labelCancel));
        menu.resize(items, canvas.getCanvasWidth(), canvas.getCanvasHeight());
    }

    public void onItemCommand(MenuScreen sc, MenuItem item) {
        // Cleared on every choice, so a later editor result adds a row unless Change set it again.
        editing = null;
        if (Labels.labelRemove.equals(item.text)) {
            removeItem(focusIndex);
            markDirty();
        } else if (Labels.labelCancel.equals(item.text)) {
            leave(false);
        } else {
            AddressEditor editor = new AddressEditor(this);
            if (CHANGE_LABEL.equals(item.text)) {
                editing = (ContactItem) getFocusedWidget();
                editor.setFieldText(editing.contact.key);
            }
            editor.edit();
        }
        canvas.repaint();
    }

    /** An address entered in the editor: it replaces the row being changed, or is added. */
    public void handleResult(int code, AddressEditor src) {
        // The row being changed is found by identity and removed before the editor's addresses are
        // merged in. If the row is already gone, nothing is removed.
        if (editing != null) {
            for (int i = 0; i < size(); i++) {
                if (getItem(i) == editing) {
                    removeItem(i);
                    break;
                }
            }
            editing = null;
        }
        GmailMidlet.syncContactRows(this, src.addresses, (LabelSource) canvas.getScreen(2), true, true,
                (String) src.addresses.lastElement(), false);
        markDirty();
        canvas.repaint();
    }

    public void commandAction(Command c, Displayable d) {
        if (c == AppCanvas.getCommand(4)) {
            leave(true);
        } else {
            super.commandAction(c, d);
        }
    }

    private void leave(boolean selected) {
        // The picker leaves the stack before the composer gets the result. selected is true only
        // for the OK command.
        canvas.goBack();
        MessageComposer.forScreen(canvas).onPickerReturn(15, selected);
        canvas.repaint();
    }
}
