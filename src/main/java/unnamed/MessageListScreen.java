/*
 * Shows a paged list of conversation rows for one folder key or alias, filling it from server
 * response streams and asking for the next batch when focus sits on the last row. onResponse
 * passes each reply to parseMessage, which consumes leading header tokens and calls
 * loadFromStream. loadFromStream rebuilds or extends the rows, sets the offset, batch, total and
 * unread counters, and refills the static pageCounts and pageKeys tables that every instance
 * shares. Row actions (archive, mute, delete, report spam, read and star toggles) act on the
 * focused row's account and send a request. They then update this list and, when this list is not
 * inbox-keyed, the list held as screen 0. The constructor builds three menus, and refreshMenus
 * rebuilds them so their labels follow the focused row.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

public final class MessageListScreen extends BaseScreen implements ItemCommandListener, ItemListener {
    /**
     * Start index of the current batch as read from the stream. loadNextPage requests from offset
     * + pageCount, and clearList and truncateTo reset it to 0.
     */
    public int offset;
    /**
     * Number of rows in the last loaded batch, or the kept row count after truncateTo. While it is
     * zero, loadNextPage sends nothing.
     */
    private int pageCount;
    /**
     * Total conversation count reported by the stream. It is compared with offset + pageCount to
     * decide whether more can be fetched, is shown in alias titles, and drops by one for each
     * removed row.
     */
    private int totalPages;
    /**
     * Static and shared by all instances: folder keys in stream order, replaced whenever a stream
     * is loaded and null until the first load.
     */
    public static Vector pageKeys;
    private int unreadCount;
    /**
     * Static map from folder key to Integer unread count. addUnreadCount only updates keys that
     * are already present.
     */
    public static Hashtable pageCounts;
    /**
     * State string of the last stream whose batch started at offset 0, and null after clearList.
     */
    public String savedState;
    public String key;
    public String alias = null;
    /**
     * Set when a later inbox page reports more unread conversations than are known. It lets an up
     * or down action on the first row reload the inbox.
     */
    private boolean hasNew = false;
    private MenuScreen leftMenu;
    
    private MenuScreen menu;

    /**
     * Returns the shared vector itself, not a copy.
     */
    public static Vector getPageKeys() {
        return pageKeys;
    }

    /**
     * Acts only when focus is on the last row, no request is in flight, the last batch had rows
     * and more remain. For example, offset 0, pageCount 20 and totalPages 45 send "st=20", while
     * offset 40 and pageCount 5 reach 45 and send nothing.
     */
    private void loadNextPage() {
        if (focusIndex + 1 == size()) {
            AppCanvas r = canvas;
            if (!HttpClient.isBusy() && pageCount > 0
                    && offset + pageCount < totalPages) {
                String suffix = "";
                // When the canvas's current id is 3, its listQuery is sent first, joined by "&",
                // so the paging parameter extends that query.
                if (r.getCurrentId() == 3) {
                    suffix = r.listQuery + "&";
                }
                HttpClient.send(suffix +
                        "st=" + (offset + pageCount) + timestampSuffix(false),
                        this, HttpClient.loadingText);
            }
        }
    }

    /**
     * Without an alias, standard folders other than the exact inbox key show only the key, and the
     * others add " (n)" when unread is positive. With an alias, the total follows the quoted
     * alias: alias x and 12 give "x" with two spaces before (12), because both pieces carry a
     * space.
     */
    public final String getTitle() {
        if (alias == null) {
            String title = key;
            if (MailboxScreen.isStandardFolder(key)
                    && !key.equals(Labels.labelInbox)) {
                return title;
            }
            return title + (unreadCount > 0 ? (" (" + unreadCount + ")") : "");
        } else {
            return "\"" + alias + "\" " +
            ((totalPages != 0) ? (" (" + totalPages + ")") : "");
        }
    }

    /**
     * For the exact inbox key, the title gets a prefix of the domain and " - " when the domain is
     * non-empty and the account check fails. Otherwise the prefix is the account name when the
     * host draws no logo. The text is then cut from the front so the unread suffix stays visible.
     */
    public final String getTruncatedTitle(int width) {
        if (key != null && key.equals(Labels.labelInbox)) {
            StringBuffer sb = new StringBuffer();
            String s = LoginScreen.getDomainWithoutSuffix();
            if (s.length() > 0 && !LoginScreen.isGmailAccount()) {
                sb.append(s);
                sb.append(" - ");
            } else if (!DrawSurface.getHost().showsLogoInTitle()) {
                sb.append(DrawSurface.getHost().getAccountName());
                sb.append(" ");
            }
            sb.append(getTitle());
            return Widget.truncateKeepSuffix(sb
                    .toString(), getFont(), width);
        } else {
            return super.getTruncatedTitle(width);
        }
    }

    public final boolean openPreviousConversation() {
        // Select the nearest message row above the focused one and open it.
        int index = focusIndex;
        boolean b = -1 != index;
        int nextIndex = -1;
        if (b) {
            for (int j = index - 1; j >= 0; --j) {
                if (getItem(j) instanceof AccountRow) {
                    nextIndex = j;
                    break;
                }
            }
        }
        // Rows that are not AccountRow, such as spacers or the empty-list text, are skipped. The
        // method returns false when nothing is focused or no conversation row lies above.
        if (nextIndex != -1) {
            focusItem(nextIndex);
            scrollFocusIntoView(16);
            openFocused();
            return true;
        }
        return false;
    }

    /**
     * Mirrors openPreviousConversation but scans downward from the focused row. It returns false
     * when nothing is focused or no AccountRow follows.
     */
    public final boolean openNextConversation() {
        int index = focusIndex;
        boolean b = -1 != index;
        int nextIndex = -1;
        if (b) {
            final int s = size();
            for (int j = index + 1; j < s; ++j) {
                if (getItem(j) instanceof AccountRow) {
                    nextIndex = j;
                    break;
                }
            }
        }
        if (nextIndex != -1) {
            focusItem(nextIndex);
            scrollFocusIntoView(16);
            openFocused();
            return true;
        }
        return false;
    }

    /**
     * handleKey gets the key first. Only keys it leaves unconsumed, while no submenu is open, are
     * read here, and anything still unconsumed goes on to super.dispatchKey.
     */
    public final void dispatchKey(int keycode) {
        AppCanvas r = canvas;
        boolean b = handleKey(keycode);
        if (!b && !isSubMenuOpen()) {
            final int s = Config.softKey1;
            final int h = Config.softKey2;
            final int kidx = keyIndex(keycode);
            // Soft keys rebuild the menus so their labels match the focused row, but they stay
            // unconsumed so the base class still handles them.
            if (keycode == s || keycode == h) {
                refreshMenus();
                b = false;
            } else if (kidx == 13) {
                loadNextPage();
                if (focusNextSelectable(6)) {
                    scrollFocusIntoView(32);
                }
                b = true;
            } else if (kidx == 12) {
                if (focusNextSelectable(1)) {
                    scrollFocusIntoView(16);
                }
                b = true;
            } else if (kidx == 16 || kidx == 19) {
                openFocused();
                b = true;
            } else {
                b = false;
            }
            // Navigation keys are consumed here.
            if (Config.isNavigationKey(keycode)) {
                b = true;
            }
            // For keys still unconsumed, the key map's action decides. Actions 6 and 5 try a page
            // fetch. Actions 1 and 2 on the inbox's first conversation row reload the inbox only
            // when hasNew is set and no request is pending. These keys still reach super
            // afterwards.
            if (!b) {
                final int m = Config.getKeyMap().getAction(r, keycode);
                if (m == 6 || m == 5) {
                    loadNextPage();
                } else if ((m == 1 || m == 2)
                        && key.equals(Labels.labelInbox)) {
                    if (focusIndex == 0 && size() > 0) {
                        if (getItem(0) instanceof AccountRow) {
                            if (hasNew && !HttpClient.isBusy()) {
                                openInbox(true);
                            }
                        }
                    }
                }
                b = false;
            }
        }
        if (!b) {
            super.dispatchKey(keycode);
        }
    }

    /**
     * Lists that are not inbox-keyed use the base drawing. Otherwise icon 9 may precede the text,
     * and cx reserves its width plus half a font height. The icon and text are centred as one
     * group: width 176, cx 30 and text width 100 give tx 23, with the text drawn at 53.
     */
    public final void drawTitle(DrawSurface graphics, int x, int y, int width, int height) {
        if (!isLocal()) {
            super.drawTitle(graphics, x, y, width, height);
            return;
        }

        DrawSurface tick = null;
        int std;
        if (LoginScreen.isGmailAccount() && DrawSurface.getHost().showsLogoInTitle()) {
            tick = UiUtils.getIcon(9);
        }
        int fh = graphics.getRenderer().getFontHeight();
        int cx = 0;
        if (tick != null) {
            cx = fh / 2 + tick.getImageWidth();
        }
        String s = getTruncatedTitle(width - 6 - cx);
        int fbl = graphics.getRenderer().getFontBaseline();
        int tx = (width
                - (
                        cx + measureText(graphics.getRenderer(), s)
                )
           ) / 2;
        if (tick != null) {
            int th = tick.getImageHeight();
            // An icon no taller than the font has its bottom set on the text baseline. It is
            // clamped so its top never rises above y plus the separator width.
            if (th <= fh) {
                std = UiUtils.centerOffset(y, height, fh);
                int iconY;
                if (std + fbl > y + getSeparatorWidth() + tick
                        .getImageHeight()) {
                    iconY = std + fbl - tick.getImageHeight();
                } else {
                    iconY = y + getSeparatorWidth();
                }
                drawImage(graphics, tick, tx, iconY);
            } else {
                // A taller icon is centred, and the text baseline is placed on the icon's bottom
                // row less one. The text is then pulled up if it would pass y + height.
                std = UiUtils.centerOffset(y, height, th);
                drawImage(graphics, tick, tx, std);
                std = std + tick.getImageHeight() - fbl - 1;
                if (std + fh > y + height) {
                    std = y + height - fh;
                }
            }
        } else {
            std = UiUtils.centerOffset(y, height, fh);
        }
        drawString(graphics, s, tx + cx, std);
    }

    /**
     * Must run before the menus are shown, because buildMenu reads the focused row's read and star
     * state. The combined menu gets its default flag only when the focused widget is not a
     * conversation row.
     */
    public final void refreshMenus() {
        int height = canvas.getContentHeight();
        int width = canvas.getContentWidth();
        
        mainMenu.resize(MailboxScreen.getFolderMenuItems(), width, height);
        leftMenu.resize(buildMenu(), width, height);
        
        LabelWidget item = getFocusedWidget();
        boolean setDefault = !(item != null && item instanceof AccountRow);
        menu.resize(buildMenu(leftMenu, mainMenu, setDefault), width, height);
    }
    /**
     * Inbox lists get command 1 as the left command and others get command 7. leftMenu and
     * mainMenu are built before menu because the combined menu is made from them.
     */
    public MessageListScreen(String s, boolean inbox) {
        super(s);
        scrollOnKeys = true;
        this.key = s;
        leftCommand = (inbox) ? AppCanvas.getCommand(1)
                : AppCanvas.getCommand(7);
        commandListener = this;
        
        int height = canvas.getContentHeight();
        int width = canvas.getContentWidth();
        leftMenu = new MenuScreen("", buildMenu(), width, height, this, true, canvas.getMenuStyle());
        mainMenu = new MenuScreen("", MailboxScreen.getFolderMenuItems(), width, height, this, true, canvas.getMenuStyle());
        menu = new MenuScreen(Labels.labelMenu, buildMenu(leftMenu, mainMenu, false), 
                width, height, this, canvas.getMenuStyle());
        super.setSubMenu(menu);
    }

    /**
     * Runs only when no rows remain. It adds a spacer one body-font line high and a centred,
     * wrapped text. The text is string 271 with STR replaced by the alias for alias lists, 272 for
     * starred keys, and otherwise 270 or 269 depending on isDarkTheme.
     */
    private void showEmptyMessage() {
        if (size() == 0) {
            addSpacer(this, 10, Palette.getBodyFont()
                    .getFontHeight());

            String msg;
            if (alias == null) {
                if (!key.startsWith(Labels.labelStarred)) {
                    msg = (!isDarkTheme()) 
                        ? Config.getString(270)
                        : Config.getString(269);
                } else {
                    msg = Config.getString(272);
                }
            } else {
                msg = UiUtils.replacePlaceholder(Config.getString(271), alias, "STR");
            }
            TextBlock emptyBox = new TextBlock(msg, 0, false);
            emptyBox.padding2 = 5;
            // The wrap width leaves room for the scrollbar plus a 10-pixel margin.
            emptyBox.wrapLines(canvas.getWidth() - scrollBar.getWidth() - 10);
            emptyBox.alignment = 1;
            addWidget(emptyBox, 32);
        }
    }

    public static Hashtable getPageCounts() {
        return pageCounts;
    }

    /**
     * Menu entry point: runs the action with no phone key (char 0) and without going back
     * afterwards.
     */
    public final void performAction(String label, char key) {
        runActionWithPrompt(this, label, key, false);
    }

    /**
     * Has an effect only if the focused row is a conversation row, because removeAt checks the
     * type.
     */
    private void removeCurrent() {
        removeAt(focusIndex);
    }

    /**
     * True only when the highlight colour equals the first colour setTheme(1) passes, which means
     * theme 1 is active.
     */
    private boolean isDarkTheme() {
        return highlightColor == 9234072;
    }

    public final boolean canReportSpam() {
        return ! MailboxScreen.isSpamFolder(key);
    }

    public final boolean canDelete() {
        return ! MailboxScreen.isTrashFolder(key);
    }

    /**
     * These two actions are rejected outside inbox-keyed lists by runActionWithPrompt.
     */
    private static boolean isStatusAction(String label) {
        return (Labels.labelArchive.equals(label)
                || Labels.labelMute.equals(label));
    }

    /**
     * These four actions go through the confirmation prompt in runActionWithPrompt, while read and
     * star toggles are handled separately.
     */
    public static boolean isMarkAction(String label) {
        return (Labels.labelArchive.equals(label)
                || Labels.labelDelete.equals(label)
                || Labels.labelReportSpam.equals(label)
                || Labels.labelMute.equals(label));
    }

    /**
     * True when the key contains "&sz", and false for null.
     */
    public static boolean hasSizeTag(String key) {
        return (key != null && key.indexOf("&sz") > -1);
    }

    /**
     * Delta may be negative. The total is mirrored into pageCounts only when that key already
     * exists, and then the folder menu is rebuilt so its counts follow. Missing keys are never
     * added.
     */
    private void addUnreadCount(int delta) {
        unreadCount += delta;
        if (pageCounts != null) {
            if (pageCounts.containsKey(key)) {
                pageCounts.put(key, new Integer(unreadCount));
                MailboxScreen.rebuildFolderMenu();
            }
        }
    }

    /**
     * Themes 1 and 2 select fixed palettes, and every other value selects the third one.
     */
    public final void setTheme(int p) {
        if (p == 1) {
            setColors(
                9234072,
                12645062,
                15596271,
                5036383
            );
            color = 11922876;
        } else if (p == 2) {
            setColors(
                13421772,
                15461356,
                16448250,
                11776947
            );
            color = 15790320;
        } else {
            setColors(
                11718655,
                14477823,
                15594234,
                10075903
            );
            color = 14740735;
        }
    }

    /**
     * Returns null when nothing is focused or the focused widget is not a conversation row.
     */
    private GmailMidlet currentAccount() {
        LabelWidget item = getFocusedWidget();
        if (item != null && item instanceof AccountRow) {
            return ((AccountRow) item).account;
        }
        return null;
    }

    /**
     * When this list is not inbox-keyed, the same change is repeated on screen 0 so its row stays
     * consistent. Screen 0 must be a MessageListScreen, or the cast throws ClassCastException.
     */
    private void propagateChange(GmailMidlet account,
            boolean append, int hitDelta) {
        if (!isLocal()) {
            ((MessageListScreen)
                canvas.getScreen(0)
            ).syncItem(account, append, hitDelta);
        }
    }

    /**
     * The selected flag holds the read state. Nothing happens if it already matches. Marking
     * unread gives delta +1 and marking read gives -1, applied here and then on screen 0.
     */
    public final void setRead(GmailMidlet account, boolean selected) {
        if (account.selected != selected) {
            int hd = (! selected) ? 1 : -1;

            account.selected = selected;
            syncItem(account, false, hd);
            propagateChange(account, false, hd);
        }
    }

    /**
     * The loaded flag holds the star state. The stored record for the token is dropped first. In
     * starred lists, unstarring removes the focused row, so the account is expected to be that
     * row's. The delta of 0 leaves unread counts unchanged.
     */
    public final void setStarred(GmailMidlet account, boolean loaded) {
        if (account.loaded != loaded) {
            GmailMidlet.removeRecord(account.token);
            account.loaded = loaded;
            if (key.startsWith(Labels.labelStarred)) {
                if (! loaded) {
                    removeCurrent();
                }
            }
            syncItem(account, false, 0);
            propagateChange(account, false, 0);
        }
    }

    /**
     * A prefix test, so any key beginning with the inbox label counts, unlike the exact equals
     * checks used for titles and hasNew.
     */
    private boolean isLocal() {
        return key.startsWith(Labels.labelInbox);
    }

    public final boolean isLocalAccount() {
        return isLocal();
    }

    public final void onItemChanged(LabelWidget item) {
        openFocused();
    }

    /**
     * Focus is cleared before the rows so no focus index points past the list. All counters go
     * back to zero.
     */
    public final void clearList() {
        focusItem(-1);
        clearItems();
        unreadCount = totalPages = pageCount = offset = 0;
        savedState = null;
    }

    /**
     * Truncates the list to the given number of rows.
     */
    public final void truncateTo(int offset) {
        if (size() > offset) {
            setItemCount(offset);
            focusItem(-1);
            markDirty();
            resetViewportY();
            this.offset = 0;
            this.pageCount = offset;
        }
    }

    /**
     * Other widget types are left in place. Removing an unread row lowers the unread count, the
     * total drops by one, and the empty-list text appears when no rows remain.
     */
    private void removeAt(int index) {
        LabelWidget item = getItem(index);
        if (item instanceof AccountRow) {
            if (! ((AccountRow) item).account
                        .selected
            ) {
                addUnreadCount(-1);
            }
            removeItem(index);
            showEmptyMessage();
            markDirty();
            
            --totalPages;
        }
    }

    /**
     * Reads the state string and returns false, leaving the list unchanged, when the next token is
     * "NO_CHANGE". Otherwise it reads offset, batch size, total, unread count, then nine fields
     * per row, then a folder-count table. After that it reads further records until the end of the
     * stream.
     */
    private synchronized boolean loadFromStream(Config s, boolean force) {
        try {
            int oldOffset, index;

            String state = s.readString();
            if ("NO_CHANGE".equals(s.peekString())) {
                s.readString();
                return false;
            }
            ByteArrayOutputStream bos = null;
            DataOutput dos;
            // For inbox-keyed lists, the state string is written first and dos becomes the
            // stream's recorder until setRecorder(null). The collected bytes are then saved under
            // "inbox".
            if (isLocal()) {
                bos = new ByteArrayOutputStream();
                dos = new DataOutputStream(bos);
                dos.writeUTF(state);
                s.setRecorder(dos);
            }

            offset = oldOffset = Config.parseNumber(s
                    .readString());
            String selectedId = null;
            // A batch at offset 0, or a list holding only one non-row widget, replaces the rows.
            // With force, the focused row's subject is kept so focus returns to the new row whose
            // name matches it.
            if (oldOffset == 0 || (size() == 1
                    && !(getItem(0) instanceof AccountRow))) {
                if (force) {
                    LabelWidget item = getFocusedWidget();
                    if (item instanceof AccountRow) {
                        AccountRow ar = (AccountRow) item;
                        selectedId = ar.account
                            .getListSubjectOrDefault();
                    }
                }
                clearList();
            }

            pageCount = Config.parseNumber(s.readString());
            totalPages = Config.parseNumber(s.readString());
            
            // oldOffset is reused to hold the new unread count. hasNew is set only for the exact
            // inbox key on a later page: known 3 and reported 5 give true.
            oldOffset = Config.parseNumber(s.readString());
            hasNew = (offset > 0 && oldOffset > unreadCount
                && key.equals(Labels.labelInbox));
            unreadCount = oldOffset;
            for (index = 0; index < pageCount; ++index) {
                boolean flag = Config.parseFlag(s
                        .readString());
                boolean sel = Config.parseFlag(s
                        .readString());
                boolean date = Config.parseFlag(s
                        .readString());
                String token = s.readString();

                String name = s.readString();

                String nickname = s.readString();

                long daysSinceEpoch = Config.parseLong(s
                        .readString());

                // The first character and then the "th=" prefix are dropped, so a field of one
                // character followed by th=ab yields ab. A field shorter than four characters
                // makes substring throw.
                String type = s.readString().substring(1)
                    .substring("th=".length());

                GmailMidlet account = new GmailMidlet(
                    token, name, flag, sel, nickname, type, date);

                AccountRow item = new AccountRow(account,
                    canvas.getWidth());
                GmailMidlet.removeRecordIfChanged(type, daysSinceEpoch, sel);

                item.addChild(this);
                addItem(item);
                if (selectedId != null
                        && selectedId.equals(name)) {
                    focusWidget(item);
                }
            }
            // Layout and repaint happen before the folder table is read, so the new rows appear
            // while parsing continues.
            canvas.updateLayout();
            canvas.repaint();
            
            long fromGagTime = System.currentTimeMillis();
            index = UiUtils.parseIntOrZero(s
                    .readString());
            // The static tables are created on first use and otherwise cleared in place, so all
            // instances see the latest folder counts. An unparseable count gives zero entries.
            if (pageCounts == null) {
                pageCounts = new Hashtable();
                pageKeys = new Vector();
            } else {
                pageCounts.clear();
                pageKeys.removeAllElements();
            }
            for (oldOffset = 0; oldOffset < index; ++oldOffset) {
                // This local key hides the field only inside the loop. The lookup after the loop
                // uses this list's own key.
                String key = s.readString();
                String unreadCount = s.readString();
                pageCounts.put(key,
                    new Integer(
                        UiUtils.parseIntOrZero(unreadCount)));
                pageKeys.addElement(key);
            }
            // If the folder table holds this list's key, its count replaces the unread value from
            // the header.
            if (pageCounts != null) {
                Integer total = (Integer)
                        pageCounts.get(key);
                if (total != null) {
                    unreadCount = total.intValue();
                }
            }
            if (EventLog.canLog()) {
                EventLog.logEventWithInts("pl",
                        System.currentTimeMillis() - fromGagTime,
                        "ct", pageKeys.size(),
                        "nt", (s.isFromNetwork())
                           ? 1 : 0);
            }
            fromGagTime = System.currentTimeMillis();
            MailboxScreen.rebuildFolderMenu();
            if (EventLog.canLog()) {
                EventLog.logEventWithInts("gt",
                        System.currentTimeMillis() - fromGagTime,
                        "ct", pageKeys.size(),
                        "nt", (s.isFromNetwork())
                           ? 1 : 0);
            }
            // Ends the first record and stops recording before the bytes are stored.
            s.nextRecord();
            s.setRecorder(null);

            if (bos != null) {
                DrawSurface.getHost().storage
                    .putData("inbox", bos.toByteArray());
            }
            // savedState is only replaced by a stream whose batch starts at offset 0.
            if (offset == 0) {
                savedState = state;
            }
            
            // The remaining records are read until the end of the stream.
            try {
                while (true) {
                    // Each further record goes to GmailMidlet.restore. EOFException is the normal
                    // end, after which the empty-list text, dirty flag and repaint follow. Any
                    // other IOException is rethrown unchecked.
                    GmailMidlet.restore(s,
                            true, null, null);
                    s.nextRecord();
                }
            } catch (EOFException ex) {
                showEmptyMessage();
                markDirty();
                canvas.repaint();
            }
            return true;
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Builds seven entries: archive, mute, read toggle, star toggle, spam, separator and delete.
     * The second argument to createMenuItem is true for the cases runActionWithPrompt rejects.
     * With no focused row, the labels read mark as read and add star.
     */
    private Vector buildMenu() {
        boolean loaded = false;
        boolean selected;
        GmailMidlet account = currentAccount();

        selected = (account != null && account.selected);
        if (account != null) {
            loaded = account.loaded;
        }
        
        Vector menu = new Vector();
        menu.addElement(createMenuItem(
                Labels.labelArchive, ! isLocal()));
        menu.addElement(createMenuItem(
                Labels.labelMute, ! isLocal()));
        menu.addElement(createItem(
                (! selected)
                ? Labels.labelMarkAsRead : Labels.labelMarkAsUnread));
        menu.addElement(createItem(
                (! loaded)
                ? Labels.labelAddStar
                : Labels.labelRemoveStar));
        menu.addElement(createMenuItem(
                Labels.labelReportSpam, !canReportSpam()));
        menu.addElement(MenuItem
                .separator(14540253));
        menu.addElement(createMenuItem(
                Labels.labelDelete, ! canDelete()));
        
        return menu;
    }

    /**
     * Routes by the item's text: the four mark actions, then the star labels, then the read
     * labels. Anything else goes to the base class.
     */
    public final void onItemCommand(MenuScreen screen, MenuItem item) {
        String title = item.text;
        if (isMarkAction(title)) {
            performAction(title, (char)0);
        } else if (Labels.labelAddStar.equals(title)
                || Labels.labelRemoveStar.equals(title)) {
            toggleStar();
        } else if (Labels.labelMarkAsRead.equals(title)
                || Labels.labelMarkAsUnread.equals(title)) {
            toggleRead();
        } else {
            super.onItemCommand(screen, item);
        }
    }

    /**
     * The inbox command opens the inbox when no submenu is open, and otherwise closes the submenu.
     * Recover loads the "autosave" draft. Discard deletes it only while a dialog is shown.
     */
    public final void commandAction(Command command, Displayable displayable) {
        String label = command.getLabel();
        if (Labels.labelInbox.equals(label)) {
            if (!isSubMenuOpen()) {
                openInbox(false);
                return;
            }
            dismiss();
            canvas.repaint();
        } else if (Labels.labelRecover.equals(label)) {
            AppCanvas.dismissPrompt(true);
            loadMessage("autosave");
        } else if (Labels.labelDiscard.equals(label) && AppCanvas.getCurrentDialog() != null) {
            AppCanvas.dismissPrompt(true);
            MessageComposer.deleteStored("autosave");
        } else if (Labels.labelMenuCancel.equals(label) && isSubMenuOpen()) {
            dismiss();
            canvas.repaint();
        } else {
            super.commandAction(command, displayable);
        }
    }

    /**
     * Needs a focused conversation row whose account id is not zero. The conversation screen gets
     * this list's colour and the dark palette when theme 1 is active. Screen 6 is shown only if
     * openMessage(null) returns true.
     */
    public final void openFocused() {
        GmailMidlet account = currentAccount();
        if (account != null && !account.hasZeroId()) {
            EventLog.startTimer("oc");
            ConversationScreen s = new ConversationScreen(account, 
                this, color);
            account.touchConversationRecord();
            if (s.openMessage(null)) {
                if (isDarkTheme()) {
                    s.setColors(9234072,
                            12645062,
                            15596271,
                            5036383);
                }
                AppCanvas.setScreen(6, s);
                canvas.showScreen(6);
            }
        }
    }

    /**
     * Replies carrying "bu=" are ignored. A reload is forced when the canvas's current id is not
     * 0. The recovery prompt is offered only for an inbox-keyed list that is on screen, with no
     * dialog open and an "autosave" draft stored.
     */
    public final synchronized void onResponse(HttpClient d) {
        if (d.hasParam("bu=")) {
            return;
        }
        parseMessage(d, canvas.getCurrentId() != 0);
        if (isLocal() && canvas.getCurrentScreen() == this && AppCanvas.getCurrentDialog() == null
                && MessageComposer.hasStored("autosave")) {
            AppCanvas.showPrompt(new DrawSurface(this, Config.getString(60), AppCanvas.getCommand(11),
                    new Command(Labels.labelRecover, Command.OK, 1), this));
        }
        // Timers are logged only when they were running, since stopTimer returns -1 otherwise.
        long dur = EventLog.stopTimer("ll");
        if (dur != -1 && EventLog.canLog()) {
            EventLog.addEntry("ll", dur, null);
        }
        long sfElapsed = EventLog.stopTimer("sf");
        if (sfElapsed != -1 && EventLog.canLog()) {
            EventLog.logEvent("sf", sfElapsed);
        }
    }

    /**
     * An optional leading "T" token is consumed, upgrade data is applied, and for login replies
     * failing the account check a leading true flag is consumed. This must all happen before
     * loadFromStream expects the state string. "ch" logs 1 when the list changed.
     */
    public final synchronized void parseMessage(HttpClient d, boolean force) {
        Config s = new Config(d);
        if ("T".equals(s.peekString())) {
            s.readString();
        }
        UpgradeForm.applyUpgradeMessage(s);
        
        if (d.isLoginRequest() &&
                !LoginScreen.isGmailAccount()
                && Config.parseFlag(
                        s.peekString())) {
            s.readString();
        }
        
        long fromGagTime = System.currentTimeMillis();
        boolean ok = loadFromStream(s, force);
        if (EventLog.canLog()) {
            EventLog.logEventWithInts("pt",
                    System.currentTimeMillis() - fromGagTime,
                    "nt", 1,
                    "ch", (!ok)
                       ? 0 : 1);
        }
    }

    // Updates or removes the row that shows the same message.
    private void syncItem(GmailMidlet account, boolean remove, int delta) {
        // Only the first row with a matching token is updated or removed, then the method returns.
        // Without removal, the delta goes to the unread count and the row takes the passed
        // account. The finally block logs timing and row count even on early return.
        long t = System.currentTimeMillis();
        try {
            int i;
            for (i = 0; i < size(); ++i) {
                LabelWidget item = getItem(i);
                if (item instanceof AccountRow) {
                    AccountRow ar = (AccountRow) 
                            item;
                    if (ar.account
                            .token.equals(account.token)
                    ) {
                        if (!remove) {
                            addUnreadCount(delta);
                            ar.account = account;
                        } else {
                            removeAt(i);
                        }
                        return;
                    }
                }
            }
        } finally {
            if (EventLog.canLog()) {
                EventLog.addEntry(
                    "sy", System.currentTimeMillis() - t,
                    new String[] { "ct",
                                 String.valueOf(size()) });
            }
        }
    }

    /**
     * Rejects archive or mute outside inbox-keyed lists, delete in trash, spam in the spam folder,
     * and calls with no focused row. With confirmation on and no pending prompt, it shows a prompt
     * and returns false. With a prompt already pending, the action runs directly and the prompt is
     * then dismissed.
     */
    public final boolean runActionWithPrompt(BaseScreen
            caller, String label, char k, boolean mark) {
        GmailMidlet acc;
        if (isStatusAction(label)
                && !isLocal()
                || Labels.labelDelete.equals(label) && !canDelete()
                || Labels.labelReportSpam.equals(label) && !canReportSpam()) {
            return false;
        }
        acc = currentAccount();
        if (acc == null) {
            return false;
        }

        int custom = 1;
        boolean prompt = SettingsScreen.isConfirmActions();
        if (prompt) {
            if (AppCanvas.getPendingPrompt() == null) {
                String tempName = acc
                        .getListSubjectOrDefault();
                DrawSurface s = new DrawSurface();
                // A non-zero phone key selects the alternate message and fills PHONE_KEY with char
                // 1 followed by the key.
                boolean extra = (k != (char)0);
                if (Labels.labelArchive.equals(label)) {
                    s.leftCommand
                        = AppCanvas.getCommand(9);
                    
                    s.label =
                        (!extra)
                            ? Config.getString(193)
                            : Config.getString(187);
                } else if (Labels.labelDelete.equals(label)) {
                    s.leftCommand
                        = AppCanvas.getCommand(10);
                    
                    s.label =
                        (!extra)
                          ? Config.getString(194)
                          : Config.getString(188);
                } else if (Labels.labelReportSpam.equals(label)) {
                    s.leftCommand
                        = AppCanvas.getCommand(8);
                    
                    s.label =
                        (!extra)
                          ? Config.getString(198)
                          : Config.getString(192);
                } else if (Labels.labelMute.equals(label)) {
                    s.leftCommand
                        = AppCanvas.getCommand(16);
                    
                    s.label =
                        (!extra)
                          ? Config.getString(196)
                          : Config.getString(190);
                } else {
                    // Only the four mark actions can reach here, because the others never call
                    // this method from the menu.
                    throw new RuntimeException();
                }

                s.label = UiUtils
                        .replacePlaceholder(
                                s.label,
                                tempName, "CONV");
                if (extra) {
                    String ks = String.valueOf(k);
                    s.label = 
                        UiUtils.replacePlaceholder(s
                            .label, ((char)1) + ks,
                                "PHONE_KEY");
                }
                s = new DrawSurface(caller, s.label,
                          AppCanvas.getCommand(2), s.leftCommand,
                          label, k, false, mark);
                
                AppCanvas.showPrompt(s);
                // The action is run once the prompt is confirmed.
                custom = 0;
            }
        }
        if (custom == 1) {
            // Maps each action to the request code sent with the account's request.
            String suffix = "";
            if (Labels.labelArchive.equals(label)) {
                suffix = "ar";
            } else if (Labels.labelDelete.equals(label)) {
                suffix = "tr";
            } else if (Labels.labelReportSpam.equals(label)) {
                suffix = "sp";
            } else if (Labels.labelMute.equals(label)) {
                suffix = "ig";
            }
            acc = currentAccount();
            boolean ok;
            if ((ok = acc
                      .sendRequest(suffix, this))) {
                // Given the early return for status actions, every action reaching here removes
                // the focused row. Unread rows send delta -1 to screen 0 with removal requested.
                if (!isStatusAction(label)
                        || isLocal()) {
                    removeCurrent();
                }
                int hd = (! acc.selected)
                        ? -1 : 0;
                propagateChange(acc, true, hd);
            }
            // After success, the confirmation prompt is closed, and when mark is set the canvas
            // goes back.
            if (ok) {
                if (prompt) {
                    AppCanvas
                        .dismissPrompt(true);
                }
                if (mark) {
                    canvas.goBack();
                }
            }
            return ok;
        }
        return false;
    }

    /**
     * Flips the read flag and sends "rd" or "ur". The list and counts change only when sendRequest
     * returns true.
     */
    public final boolean toggleRead() {
        GmailMidlet account = currentAccount();
        if (account != null) {
            boolean selected = ! account.selected;
            String suffix = (selected)
                ? "rd" : "ur";
            if (account.sendRequest(
                    suffix, this)) {
                setRead(account, selected);
                
                return true;
            }
        }
        return false;
    }

    /**
     * Flips the star flag and sends "st" or "xst". The row and records change only when
     * sendRequest returns true.
     */
    public final boolean toggleStar() {
        GmailMidlet account = currentAccount();
        if (account != null) {
            boolean loaded = !account.loaded;
            String suffix = ((loaded))
                ? "st" : "xst";
            if (account.sendRequest(
                    suffix, this)) {
                setStarred(account, loaded);
                
                return true;
            }
        }
        return false;
    }

    public final boolean onToggleRead() {
        return toggleRead();
    }

    public final boolean onToggleStar() {
        return toggleStar();
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast lets the checked exception escape. Callers write throw sneakyThrow(e)
        // so the compiler sees a throw, and no value is ever returned.
        throw (T) thrown;
    }
}
