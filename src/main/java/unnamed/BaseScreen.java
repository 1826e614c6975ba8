/*
 * Abstract base for full-canvas screens: it sizes itself to the host canvas minus the soft-key row
 * and title bar, draws the title and soft-key labels, builds the shared menu items, and maps
 * shortcut keys and menu picks to screen switches and actions. Subclasses override the empty hooks
 * (performAction, composeResponse, onToggleRead, onToggleStar, openFocused) that handleKey and
 * onConfirm call. createMenuItem and handleKey use the same index into the shortcut string, so the
 * key shown on a menu item is the one handleKey runs. The static keyImages set is loaded once by
 * the constructor and passed to every MenuItem built here.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

public abstract class BaseScreen extends Widget implements CommandListener, ResponseListener {
    /**
     * Computed once at class load; onItemCommand matches menu labels against these two exact
     * strings, so the Exit item from buildMenu must be built from exitLabel.
     */
    private static final String upgradeLabel = Config.decode(177);
    private static final String exitLabel   = UiUtils.replacePlaceholder(Config.decode(170), DrawSurface.getHost().getAppName(), "APP_NAME_SHORT");
    /**
     * Stays null until the first BaseScreen is constructed, so menu items created before that get
     * a null image set.
     */
    private static Config keyImages;
    /**
     * onItemCommand compares against this by identity to tell main-menu picks from picks in any
     * other menu.
     */
    public static MenuScreen mainMenu;

    public String title;
    public AppCanvas appCanvas;
    /**
     * These four colors feed drawSoftLabels: a gradient from fillColor to highlightColor, a
     * borderColor top line, then a lineColor line under it.
     */
    public int highlightColor = 0xB2CFFF;
    public int fillColor = 0xDCE9FF;
    public int lineColor = 0xEDF2FA;
    public int borderColor = 0x99BEFF;
    /**
     * Set only in the constructor from the canvas size; later resizes do not update these.
     */
    public int halfWidth;
    public int halfHeight;

    /**
     * Extra height taken off the body by resizeToCanvas, such as an open menu, and kept for later
     * reads.
     */
    public int extraHeight = 0;

    public void drawTitleBackground(DrawSurface g, int x, int y, int w, int h) { }

    public void performAction(String label, char keyName) { }

    public void onConfirm(String label, char keyName) {
        // Confirmations go through performAction, so a subclass overriding performAction handles
        // both shortcut and confirm paths.
        performAction(label, keyName);
    }

    public void onKeyPressed(int keyCode) {
        handleKeyEvent(keyCode, Config.getPlatform().translateKey(appCanvas, keyCode));
    }

    public void handleResult(int code, AddressEditor source) { }

    public void refreshList() {
        // Marking dirty before the repaint makes the next paint redraw the list contents instead
        // of reusing the previous drawing.
        markDirty();
        appCanvas.repaint();
    }

    public void onStateChanged(int itemIndex, boolean isSelected) { }

    public synchronized void onResponse(HttpClient source) { }

    public void refreshMenus() {
    }
    public void openFocused() { }

    public String getTitle() {
        return title;
    }

    public static MenuItem createItem(String label) {
        return BaseScreen.createMenuItem(label, false);
    }

    public final void setFocusIndex(int index) {
        super.setFocusIndex(index);
    }

    public void loadMessage(String folder) {
        MessageComposer.forScreen(appCanvas).loadMessage(folder);
    }

    private void composeNew() {
        MessageComposer.forScreen(appCanvas).setMessage(GmailMidlet.createEmpty());
    }

    /** Closes the menu and reloads the current screen. */
    private void refresh() {
        // Order matters: the submenu is closed and the old content repainted before the screen
        // reloads its data.
        dismiss();
        appCanvas.repaint();
        appCanvas.reloadCurrentScreen();
    }

    public String getTruncatedTitle(int width) {
        // Newlines become spaces so a multi-line title draws on one row; a null title draws as an
        // empty string.
        String titleStr = (getTitle() != null ? getTitle().replace('\n', ' ') : "");

        return Widget.truncateKeepSuffix(titleStr, Palette.getHeadingFont(), width);
    }

    /** Returns a subset of characters that can be used for keyboard shortcuts. */
    private static String getShortcutKeys() {
        // With shortcuts off the string is empty, so keyIndex returns -1 for every key and
        // createMenuItem assigns no shortcut because the length is 0.
        if (Config.noShortcutKeys) {
            return "";
        }
        // The position in this string is the command index: 0 to 9 are digits, 10 is '*', 11 is
        // '#', 18 is 'm', 22 is 'd' and 23 is backspace, 25 characters in all.
        return "0123456789*#kjnpoumetbd\b\u001b";
    }

    public final void dismiss() {
        MenuScreen m = super.overlay;
        // Only an open submenu is closed; with none open this does nothing.
        if (super.subMenu != null) {
            super.subMenu.close();
        }
    }

    public final void resizeToHeight(int newHeight) {
        final int w = appCanvas.getWidth();

        // The width leaves room for the scroll bar, so list rows never draw under it.
        setSize(w - getScrollBarWidth(), newHeight);
    }

    public synchronized boolean onKey(int keyCode) {
        return false;
    }

    public boolean composeResponse(String label) {
        return false;
    }

    public boolean onToggleStar() {
        return false;
    }
    public boolean onToggleRead() {
        return false;
    }

    public String getDefaultTitle() {
        return Config.decode(167);
    }

    public final int getScrollStep() {
      // Within one second of a key repeat the step becomes a quarter of the body; for a 320 high
      // canvas with a 20 row and a 20 title it is (320-20-20)/4 = 70 pixels.
      if (System.currentTimeMillis() - appCanvas.keyRepeatedAt < 1000) {
        return ((appCanvas.getHeight() - Widget.getSafeRowHeight()) - BaseScreen.titleHeight(title)) / 4;
      }
      return super.getScrollStep();
    }

    public final void resizeToCanvas(int menuHeight) {
        extraHeight = menuHeight;
        // The body height takes off the soft-key row, the title bar and the stored extra height.
        super.initialize(appCanvas, appCanvas.getWidth(), appCanvas.getHeight() - Widget.getSafeRowHeight() - titleHeight(title) - extraHeight);
    }

    public BaseScreen(String title) {
        // appCanvas is not yet set when super runs, so the size is read from the host's main view
        // directly; titleHeight is static and safe to call here.
        super(DrawSurface.getHost().mainView, DrawSurface.getHost().mainView.getWidth(), DrawSurface.getHost().mainView.getHeight() - Widget.getSafeRowHeight() - titleHeight(title));
        // Loading the key images here ensures menu items built later by this screen receive a
        // non-null image set.
        initKeyImages();
        appCanvas = DrawSurface.getHost().mainView;
        super.color = 0xE0ECFF;
        this.title = title;
        halfWidth = (appCanvas.getWidth() / 2);
        halfHeight = (appCanvas.getHeight() / 2);
    }

    public final void setColors(int main, int fill, int line, int border) {
        this.highlightColor = main;
        this.fillColor = fill;
        this.lineColor = line;
        this.borderColor = border;
    }

    public void drawTitle(DrawSurface g, int x, int y, int w, int h) {
        // The title is centred: for x 0, width 240 and a text 100 wide it starts at 120 - 50 = 70;
        // truncating to w - 6 keeps a margin.
        int xx = x + w / 2;

        String s = getTruncatedTitle(w - 6);
        xx -= Palette.getHeadingFont().stringWidth(s) / 2;
        Widget.drawString(g, s, xx, y + Widget.getSeparatorWidth() + 1);
    }

    /** Menu bar. */
    public final void drawSoftLabels(DrawSurface g, int x, int y, int w, int h, String labelLeft, String labelRight) {

        // The gradient starts two pixels down, leaving rows y and y+1 for the border and light
        // separator lines drawn next.
        UiUtils.drawGradientLine(g, fillColor, highlightColor, x, y + 2, w, h - 2);
        g.setColor(borderColor);
        g.drawLine(x, y, w, y);
        g.setColor(lineColor);
        g.drawLine(x, y + 1, w, y + 1);

        TextMetrics font = Palette.getHeadingFont();
        g.setRenderer(font);
        g.setColor(0x000000);

        int yy = y + Widget.getSeparatorWidth() + 1;
        // Each label is cut to half the width minus 2 so both fit; with width 240 a 50 wide right
        // label starts at 240 - 50 - 2 = 188.
        if (null != labelLeft) {
            labelLeft = Widget.truncateEllipsis(labelLeft, font, (w / 2) - 2);
            int px;
            // In right-to-left layout the left label is right-aligned and the right label moves to
            // x 2, swapping the sides.
            if (Config.rtlLayout) {
                px = w - Widget.measureText(font, labelLeft) - 2;
            } else {
                px = 2;
            }
            Widget.drawString(g, labelLeft, px, yy);
        }
        if (null != labelRight) {
            labelRight = Widget.truncateEllipsis(labelRight, font, (w / 2) - 2);
            int px;
            if (!Config.rtlLayout) {
                px = w - Widget.measureText(font, labelRight) - 2;
            } else {
                px = 2;
            }
            Widget.drawString(g, labelRight, px, yy);
        }
    }

    public static TextMetrics getFont() {
        return Palette.getHeadingFont();
    }

    public static Config getKeyImages() {
        return keyImages;
    }

    public final void setSize(int width, int height) {
        // Resizing re-runs initialize against the canvas rather than only storing the new size.
        initialize(appCanvas, width, height);
    }

    public final void onSizeChanged(int width, int height) {
        // The title bar height is subtracted so the widget body never overlaps the title.
        super.onSizeChanged(width, height - BaseScreen.titleHeight(getTitle()));
    }

    public static String timestampSuffix(boolean isRefresh) {
        String result = "";
        // Only a refresh with the fetch-new-only setting adds a parameter, for example "&mts=1234"
        // when the latest timestamp is 1234; otherwise the suffix is empty.
        if (isRefresh && SettingsScreen.isFetchNewOnly()) {
            result += "&";
            result += "mts=";
            result += GmailMidlet.maxTimestamp();
        }
        return result;
    }

    /** Sends the Inbox's request, optionally resets the list, then switches to screen 0. */
    public final void openInbox(boolean refresh) {
        // Screen 0 must be a MessageListScreen or the cast throws.
        final MessageListScreen sc = (MessageListScreen) appCanvas.getScreen(0);
        // The list is reset and shown only when the request is sent; focus -1 clears the selection
        // before redrawing.
        if (HttpClient.send(sc.savedState + timestampSuffix(true), sc, Config.decode(264))) {
            if (refresh) {
                sc.setFocusIndex(-1);
                sc.refreshList();
            }
            appCanvas.switchTo(0);
        }
    }

    // Builds the list of menu items
    public final Vector buildMenu(MenuScreen labelMenu, MenuScreen history, boolean isDetachEnabled) {
        final Vector result = new Vector();

        // Order in the vector is the menu order: the label submenu, history, refresh and compose
        // come first and Exit always last.
        result.addElement(new MenuItem(getDefaultTitle(), labelMenu, keyImages, isDetachEnabled));
        result.addElement(new MenuItem(Config.decode(171), history, keyImages, false));
        result.addElement(BaseScreen.createMenuItem(Labels.labelRefresh, false));
        result.addElement(BaseScreen.createMenuItem(Labels.labelCompose, false));

        // show section about saved message if exists
        MessageComposer e = MessageComposer.forScreen(appCanvas);
        // The draft item is added only when a stored "draft" record exists; a blank subject gets a
        // fixed fallback text.
        Record draftEntry = e.getDraft("draft");
        if (draftEntry != null) {
            String draftTitle = draftEntry.getString("subj", "");
            if (UiUtils.isBlank(draftTitle)) {
                draftTitle = Config.decode(232);
            } else {
                draftTitle =  GmailMidlet.stripReplyPrefix(draftTitle);
            }
            // SUBJ in the template is replaced by the subject and RESUME by the resume text, so
            // containsResumeTag later recognizes this item.
            final MenuItem send = BaseScreen.createMenuItem(UiUtils.replacePlaceholder(UiUtils.replacePlaceholder(Labels.labelResumeSubjectTemplate, draftTitle, "SUBJ"), Config.decode(173), "RESUME"), false);
            // The red separator marks the draft item apart from the other entries.
            send.separatorColor = 0xFF0000;
            result.addElement(send);
        }

        if (UpgradeForm.isUpgradeAvailable()) {
            final MenuItem equal = BaseScreen.createMenuItem(upgradeLabel, false);
            final DrawSurface labelImage = UiUtils.getIcon(7);
            // Without the icon the upgrade item is still added, just without an image.
            if (labelImage != null) {
                equal.icon = labelImage;
            }
            result.addElement(equal);
        }

        // the Exit item; selecting it quits
        result.addElement(new MenuItem(BaseScreen.exitLabel));

        return result;
    }

    public void commandAction(Command c, Displayable d) {
        // OutOfMemoryError only stops the busy indicator; any other throwable is shown as an
        // error, so nothing escapes to the caller.
        try {
        String label = c.getLabel();
        if (Labels.commandBack.equals(label)) {
            // Back closes an open submenu first and only otherwise leaves the screen.
            if (isSubMenuOpen()) {
                dismiss();
            } else {
                appCanvas.goBack();
            }
            appCanvas.repaint();
        } else if (Labels.commandOk.equals(label)) {
            // OK is handled as a press of the close key.
            dispatchKey(Config.closeKey);
            appCanvas.repaint();
        }
        } catch (OutOfMemoryError e) {
            UiUtils.stopBusy(DrawSurface.getHost());
        } catch (Throwable t) {
            UiUtils.showError(DrawSurface.getHost(), UiUtils.commandErrorTitle, t);
        }
    }

   public void onItemCommand(MenuScreen sc, MenuItem item) {
    String label = item.text;
    if (sc == BaseScreen.mainMenu) {
        final int type;
        if (label.equals(Labels.labelInbox)) {

            openInbox(true);

        } else if (Labels.labelContacts.equals(label)) {
            // open the contacts to browse
            LabelSource ls = (LabelSource) appCanvas.getScreen(2);
            ls.showContacts(0, null);
        } else if (label.equals(Labels.labelSettingsScreen) && 0x000000==item.separatorColor) {
            appCanvas.switchTo(4);
        } else if (label.equals(Labels.labelLabels) && 0x000000==item.separatorColor) {
            appCanvas.switchTo(7);
        } else if (label.equals(Labels.labelAbout) && 0x000000==item.separatorColor ) {
            appCanvas.switchTo(12);
        } else if (label.equals(Labels.labelSearchMail) && 0x000000==item.separatorColor) {
            appCanvas.openSearch();
        } else {
            // Spam and trash open as type 2, standard folders as 0 and any other label as 1.
            type = MailboxScreen.isSpamFolder(label) ? 2
                    : (MailboxScreen.isTrashFolder(label) ? 2
                    : (MailboxScreen.isStandardFolder(label) ? 0
                    : 1));
            appCanvas.openScreen(label, type);
        }
    } else {
        // Picks outside the main menu are matched by label: compose, a resume-tagged draft,
        // refresh or cancel, upgrade to screen 11, and exit quits the host.
        if (Labels.labelCompose.equals(label)) {
            composeNew();
        } else if (containsResumeTag(label)) {
            loadMessage("draft");
        } else if (Labels.labelRefresh.equals(label) || Labels.labelCancel.equals(label)) {
            refresh();
        } else {
            if (BaseScreen.upgradeLabel.equals(label)) {
                appCanvas.switchTo(11);
            } else if ("Calendar".equals(label)) {
            } else {
                if (BaseScreen.exitLabel.equals(label)) {
                    DrawSurface.getHost().quit();
                }
            }
        }
    }
}

    /** Lazily loads the key shortcut images. */
    public static synchronized void initKeyImages() {
        // Synchronized with a null check so the image set is built once even with several screens
        // constructed from different threads.
        if (keyImages == null) {
            keyImages = new Config("/keys.png", "0123456789#*acdfimrsy!/");
        }
    }

    /** Index of the key in the shortcut keys (the action it stands for), or -1. */
    public static int keyIndex(int keyCode) {
        // Zero or an out-of-range code gives -1, as does any character not in the shortcut string.
        if (keyCode == 0 || !UiUtils.isCharInRange(keyCode)) {
            return -1;
        }
        return getShortcutKeys().indexOf((char) keyCode);
    }

    public static boolean containsResumeTag(String label) {
        // Null-safe: a null label is never treated as the draft item.
        return null != label && label.indexOf(Config.decode(173)) > -1;
    }

    /** Height of the title bar for the given title; 0 when there is no title. */
    public static int titleHeight(String title) {
        // A null title takes no space; otherwise one row, grown for the inbox title in one host
        // mode to fit icon 9 plus two separators, e.g. max(20, 24 + 2) = 26.
        if (title != null) {
            int height = Widget.getRowHeight();
            if (title.equals(Labels.labelInbox) && DrawSurface.getHost().isGmail()) {
                DrawSurface labelImg = UiUtils.getIcon(9);
                if (labelImg != null) {
                    height = Math.max(height, labelImg.getImageHeight() + 2 * Widget.getSeparatorWidth());
                }
            }
            return height;
        }
        return 0;
    }

    /** Returns true if menu shortcut is recognized/known. */
    public final boolean handleKey(int keyCode) {
        // keyboard-agnostic mapping
        char ch = 0;
        // Codes 35 and 42 are the ASCII '#' and '*' keys; other codes become characters only when
        // in range, else ch stays 0.
        switch (keyCode) {
            case 35:
                ch = '#';
                break;
            case 42:
                ch = '*';
                break;
            default:
                if (UiUtils.isCharInRange(keyCode)) {
                    ch = (char) keyCode;
                }
        }

        DrawSurface prompt = AppCanvas.current();
        // A labelled prompt is dismissed and the key consumed unless the key is a soft key or
        // matches the prompt's mnemonic.
        if (prompt != null && prompt.label != null && keyCode != Config.softLeft && keyCode != Config.softRight
                && (ch == 0 || prompt.mnemonic != ch)) {
            AppCanvas.dismissPrompt(true);
            return true;
        }
        // A prompt still showing whose mnemonic differs from the key leaves the key unhandled.
        if (AppCanvas.current() != null && AppCanvas.current().mnemonic != ch) {
            return false;
        }
        // '/' is not in the shortcut string, so search is handled before the index lookup.
        if (ch == '/') {
            dismiss();
            appCanvas.openSearch();
            return true;
        }

        // Indices follow the shortcut string: 7, 22 and 23 ('7', 'd', backspace) all delete, and
        // indices with no case return false.
        int selectedImg = keyIndex(ch);
        boolean isEditing = false;
        switch (selectedImg) {
            default:
                isEditing = false;
                break;
            case 0:
                openInbox(true);
                isEditing = true;
                break;
            case 6:
                // Reply and forward cases report whatever composeResponse returns, false by
                // default; the other cases count as handled regardless.
                isEditing = composeResponse(Labels.labelForward);
                break;
            case 1:
                refresh();
                isEditing = true;
                break;
            case 2:
                composeNew();
                isEditing = true;
                break;
            case 4:
                isEditing = composeResponse(Labels.labelReply);
                break;
            case 18:
                performAction(Labels.labelMute, ch);
                isEditing = true;
                break;
            case 8:
                performAction(Labels.labelReportSpam, ch);
                isEditing = true;
                break;
            case 5:
                isEditing = composeResponse(Labels.labelReplyToAll);
                break;
            case 9:
                performAction(Labels.labelArchive, ch);
                isEditing = true;
                break;
            case 7:
            case 22:
            case 23:
                performAction(Labels.labelDelete, ch);
                isEditing = true;
                break;
            case 3:
                onToggleRead();
                isEditing = true;
                break;
            case 10:
                onToggleStar();
                isEditing = true;
                break;
            case 11:
                openFocused();
                isEditing = true;
                break;
        }
        // The menu is closed only when the key was handled.
        if (isEditing) {
            dismiss();
        }
        return isEditing;
    }

    /** Creates new menu item. */
    public static MenuItem createMenuItem(String label, boolean withImage) {
        final int cmdIndex;
        final int labelCount;
        // Labels map to the same indices handleKey dispatches; each resume variant shares the
        // index of its plain action.
        if (Labels.labelInbox.equals(label)) {
            cmdIndex = 0;
        } else if (Labels.labelReply.equals(label) || Labels.labelResumeReply.equals(label)) {
            cmdIndex = 4;
        } else if (Labels.labelReplyToAll.equals(label) || Labels.labelResumeReplyToAll.equals(label)) {
            cmdIndex = 5;
        } else if (Labels.labelForward.equals(label) || Labels.labelResumeForward.equals(label)) {
            cmdIndex = 6;
        } else if (Labels.labelArchive.equals(label)) {
            cmdIndex = 9;
        } else if (Labels.labelMarkAsRead.equals(label) || Labels.labelMarkAsUnread.equals(label)) {
            cmdIndex = 3;
        } else if (Labels.labelAddStar.equals(label) || Labels.labelRemoveStar.equals(label)){
            cmdIndex = 10;
        } else if (Labels.labelDelete.equals(label)) {
            cmdIndex = 7;
        } else if (Labels.labelReportSpam.equals(label)) {
            cmdIndex = 8;
        } else if (Labels.labelCompose.equals(label)) {
            cmdIndex = 2;
        } else if (Labels.labelRefresh.equals(label)) {
            cmdIndex = 1;
        } else if (Labels.labelShowDetails.equals(label)) {
            cmdIndex = 11;
        } else if (Labels.labelMute.equals(label)) {
            cmdIndex = 18;
        } else {
            cmdIndex = -1;  // no shortcut
        }
        char kbdShortcut = 0;
        // The bounds check gives char 0 (no shortcut) when the shortcut string is empty or shorter
        // than the index.
        if (cmdIndex != -1) {
            labelCount = BaseScreen.getShortcutKeys().length();
            if (0 <= cmdIndex && cmdIndex < labelCount) {
                kbdShortcut = BaseScreen.getShortcutKeys().charAt(cmdIndex);
            }
        }
        return new MenuItem(label, kbdShortcut, keyImages, withImage);
    }
}
