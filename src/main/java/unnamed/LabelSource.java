package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

/** Contacts list (screen 2): browse mode 0 opens details, pick mode 1 returns addresses, mode 2 lists one contact's addresses. */
public final class LabelSource extends BaseScreen implements CommandListener, ItemCommandListener {
    /**
     * Parallel arrays: a code's text id sits at the same index, so both must keep the same length.
     */
    private static final String[] TYPE_CODES = { "a", "e", "f", "hf", "i", "m", "n", "b", "p", "wf" };
    private static final int[] TYPE_TEXTS = { 78, 79, 80, 81, 82, 83, 84, 85, 86, 87 };
    /**
     * Parallel to LABEL_TEXTS, index for index.
     */
    private static final String[] LABEL_KEYS = { "_p", "_o", "_w" };
    private static final int[] LABEL_TEXTS = { 64, 65, 68 };

    public WaitThread waitThread;
    private int mode;
    private Vector contacts;
    private Vector preselected;
    private String progress;
    private int ticks;
    private final MenuScreen menu;

    public LabelSource() {
        super(Labels.labelContacts);
        color = 0xFFFFFF;
        commandListener = this;
        menu = new MenuScreen(Labels.labelMenu, new Vector(), canvas.getCanvasWidth(), canvas.getCanvasHeight(), this, canvas);
    }

    /** Opens the contact list in browse (0) or pick (1) mode, loading it from the server the first time. */
    public void showContacts(int mode, Vector preselected) {
        this.mode = mode;
        this.preselected = preselected;
        title = Labels.labelContacts;
        // Pick mode puts command 2 on the left and 4 on the right; commandAction treats both as
        // leaving the picker.
        leftCommand = AppCanvas.getCommand(mode == 1 ? 2 : 1);
        rightCommand = mode == 1 ? AppCanvas.getCommand(4) : null;
        setSubMenu(mode == 0 ? menu : null);
        // contacts is null when the list was never loaded or the last load failed. A non-null
        // progress means a load is still running, so only the wait animation is restarted if its
        // thread has ended.
        if (contacts == null) {
            load();
        } else if (progress == null) {
            rebuild(contacts, preselected);
        } else if (!waitThread.isAlive()) {
            waitThread = new WaitThread(this, this);
            waitThread.start();
        }
        canvas.showScreen(2);
    }

    /** Lists the given e-mail addresses of one contact; choosing one writes to it. */
    public void show(String title, Vector addresses) {
        mode = 2;
        this.title = title;
        leftCommand = AppCanvas.getCommand(1);
        rightCommand = null;
        setSubMenu(null);
        Vector list = new Vector();
        for (int i = 0; i < addresses.size(); i++) {
            list.addElement(new WordBreaker("", title, (String) addresses.elementAt(i), null));
        }
        rebuild(list, null);
        canvas.showScreen(2);
    }

    public Vector getSelectedAddresses() {
        return GmailMidlet.getCheckedAddresses(this);
    }

    /** The loaded contact row holding the given address, or null. */
    public WordBreaker find(String address) {
        for (int i = 0; contacts != null && i < contacts.size(); i++) {
            WordBreaker c = (WordBreaker) contacts.elementAt(i);
            if (c.key.equalsIgnoreCase(address)) {
                return c;
            }
        }
        return null;
    }

    /** Name of an entry kind (also "hf"/"wf", home and work fax). */
    public String nameFor(String typeCode) {
        for (int i = 0; i < TYPE_CODES.length; i++) {
            if (TYPE_CODES[i].equals(typeCode)) {
                return Config.getText(TYPE_TEXTS[i]);
            }
        }
        return "";
    }

    /** Text of a label key (_p home, _o other, _w work); a custom label as it is. */
    public String textFor(String labelKey) {
        for (int i = 0; i < LABEL_KEYS.length; i++) {
            if (LABEL_KEYS[i].equals(labelKey)) {
                return Config.getText(LABEL_TEXTS[i]);
            }
        }
        return labelKey == null ? "" : labelKey;
    }

    public String getHeaderTitle() {
        return getTitle();
    }

    public void updateProgress() {
        if (progress != null) {
            // Cycles through zero to three dots: ticks 1 gives ".", 2 gives "..", 3 gives "..."
            // and 4 gives "".
            progress = Config.getText(262) + "...".substring(0, ++ticks % 4);
        }
    }

    /** Paints the title and, while the list loads, the progress band under it. */
    public void drawTitle(DrawSurface g, int x, int y, int w, int h) {
        super.drawTitle(g, x, y, w, h);
        if (extraHeight > 0 && progress != null) {
            TextMetrics f = Palette.getBodyFont();
            g.setColor(0xFFFFFF);
            g.fillRect(x, y + h, w, extraHeight);
            g.setColor(0x666666);
            g.setRenderer(f);
            Widget.drawString(g, progress, x + 4, y + h + (extraHeight - f.getFontHeight()) / 2);
        }
    }

    private void load() {
        // Set to an empty list before the request, so a repeat showContacts during loading does
        // not send a second request.
        contacts = new Vector();
        clearItems();
        progress = Config.getText(262);
        // Reserves the band that drawTitle paints while progress is set.
        extraHeight = Widget.getRowHeight();
        HttpClient.send("v=cl", this, null);
        waitThread = new WaitThread(this, this);
        waitThread.start();
    }

    /** Reads the contact list: count, then count x (contact id, name, e-mail address), one row per address. */
    public synchronized void onResponse(HttpClient r) {
        // On failure contacts becomes null, so the next showContacts retries the load.
        waitThread = null;
        progress = null;
        extraHeight = 0;
        if (HttpClient.hasFailed(r)) {
            contacts = null;
            clearItems();
            canvas.repaint();
            return;
        }
        try {
            // A count that is not a number reads as zero rows.
            int count = UiUtils.parseIntOrZero(UiUtils.readString(r));
            for (int i = 0; i < count; i++) {
                String id = UiUtils.readString(r);
                String name = UiUtils.readString(r);
                insertSorted(new WordBreaker(id, name, UiUtils.readString(r), null));
            }
        } catch (Exception e) {
            // On a read error the rows parsed so far are still shown.
            UiUtils.showError(DrawSurface.getHost(), UiUtils.title, e);
        }
        rebuild(contacts, preselected);
    }

    /**
     * Insertion sort by type ignoring case, then by id. A new row goes after equal ones, so ties
     * keep arrival order. Each insert scans the list, so a full load is quadratic.
     */
    private void insertSorted(WordBreaker c) {
        int pos = contacts.size();
        for (int i = 0; i < contacts.size(); i++) {
            WordBreaker o = (WordBreaker) contacts.elementAt(i);
            int sign = c.type.toLowerCase().compareTo(o.type.toLowerCase());
            if (sign < 0 || (sign == 0 && c.id.compareTo(o.id) < 0)) {
                pos = i;
                break;
            }
        }
        contacts.insertElementAt(c, pos);
    }

    /** Shows one row per entry; browse mode hides the further addresses of a contact, the other modes show every address. */
    private void rebuild(Vector list, Vector checked) {
        clearItems();
        resetViewportY();
        // Modes 1 and 2 show every row.
        boolean all = mode != 0;
        ContactItem above = null;
        for (int i = 0; i < list.size(); i++) {
            ContactItem row = new ContactItem((WordBreaker) list.elementAt(i), getContentWidth());
            // above is the last visible row and decides how the next row is treated.
            row.visible = GmailMidlet.shouldShow(above, row, "", all);
            if (row.visible) {
                GmailMidlet.setChecked(above, row, all);
                above = row;
            }
            row.showIcon = mode == 1;
            // A row starts checked when its address is in the preselected list.
            row.checked = checked != null && checked.contains(row.contact.key);
            addItem(row);
        }
        // With no visible row, a placeholder text replaces the empty list.
        if (above == null) {
            addItem(new TextBlock(Config.getText(273)));
        }
        markDirty();
        canvas.repaint();
    }

    /** Rebuilds the menu for the focused contact before it opens: view it, or write to one of its addresses. */
    public void prepareMenu() {
        Vector items = new Vector();
        LabelWidget focused = getFocusedWidget();
        if (mode == 0 && focused instanceof ContactItem) {
            WordBreaker c = ((ContactItem) focused).contact;
            items.addElement(new MenuItem(Labels.labelView));
            Vector mails = new Vector();
            // Gathers every non-empty address that shares the focused row's id.
            for (int i = 0; i < contacts.size(); i++) {
                WordBreaker o = (WordBreaker) contacts.elementAt(i);
                if (o.id.equals(c.id) && o.key.length() > 0) {
                    mails.addElement(new WordBreaker("e", o.key, ""));
                }
            }
            MenuItem mail = GmailMidlet.buildContactMenuItem(c.type, mails, new String[] { "e" }, 0, Config.getText(76), true, this, canvas);
            if (mail != null) {
                items.addElement(mail);
            }
        }
        menu.resize(items, canvas.getCanvasWidth(), canvas.getCanvasHeight());
    }

    public void onItemCommand(MenuScreen sc, MenuItem item) {
        LabelWidget focused = getFocusedWidget();
        if (item.contactEntry != null) {
            GmailMidlet.composeTo(UiUtils.extractLinkText(item.contactEntry.title), canvas);
        } else if (focused instanceof ContactItem) {
            ((DetailsScreen) canvas.getScreen(13)).showContact(((ContactItem) focused).contact);
        }
        canvas.repaint();
    }

    public boolean handleKeyEvent(int key, int type) {
        LabelWidget focused = getFocusedWidget();
        // Pick mode handles selection through its commands. The other modes act on the select key:
        // mode 0 opens details screen 13 and mode 2 writes to the address.
        if (mode != 1 && !isSubMenuOpen() && focused instanceof ContactItem && Config.get().matches(canvas, key)) {
            WordBreaker c = ((ContactItem) focused).contact;
            if (mode == 0) {
                ((DetailsScreen) canvas.getScreen(13)).showContact(c);
            } else {
                GmailMidlet.composeTo(c.key, canvas);
            }
            return true;
        }
        return super.handleKeyEvent(key, type);
    }

    public void onItemClicked(LabelWidget item, int x, int y) {
        // A tap on a row acts like the select key.
        handleKeyEvent(Config.KEY_SELECT, 8);
    }

    public void commandAction(Command c, Displayable d) {
        if (mode == 1 && (c == AppCanvas.getCommand(4) || c == AppCanvas.getCommand(2))) {
            canvas.goBack();
            // Command 4 passes true and command 2 passes false; both go back first.
            MessageComposer.forScreen(canvas).onPickerReturn(2, c == AppCanvas.getCommand(4));
            canvas.repaint();
        } else {
            super.commandAction(c, d);
        }
    }
}
