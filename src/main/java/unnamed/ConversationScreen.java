/*
 * Shows one conversation as a scrolling list of message rows under a wrapped subject header, with
 * per-message collapse state, reply/star/action menus and key handling. loadMessage either reads a
 * cached record for the conversation token and passes it to loadData, or sends an HTTP request
 * whose reply comes back through onResponse into loadData. loadData restores currentFolder,
 * updates expandedKeys and calls rebuildList to recreate the rows, keeping focus on the previously
 * focused message where possible. The menus are built from the focused row's message and rebuilt
 * in refreshMenus. Menu picks arrive in onItemCommand, which routes them to compose, star, read,
 * call or details handlers.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

public final class ConversationScreen extends BaseScreen implements CommandListener, ItemCommandListener {

    /**
     * Text of the "call sender" menu item from the last buildMenuItems run; onItemCommand
     * recognises the call action by comparing the picked text with it, so it must match what was
     * put in the menu.
     */
    private String personKey;
    /**
     * Maps a sender label to its row color; colorIndex counts colors handed out so far and is
     * wrapped by the palette length in colorFor.
     */
    private Hashtable colorByKey;
    private int colorIndex;
    /**
     * A key mapped to PRESENT_MARKER marks that message as expanded; a missing key means
     * collapsed, so every message starts collapsed until setCollapsed(key, false).
     */
    private Hashtable expandedKeys;
    private MessageListScreen viewState;
    /**
     * True only until the first loadData finishes; only that load seeds collapse state from
     * message flags and builds the list with runs of collapsed messages merged.
     */
    private boolean firstLoad;
    /**
     * Holds the conversation whose children are the listed messages; each loadData replaces it
     * with the restored object.
     */
    private GmailMidlet currentFolder;
    private MenuScreen toolbarList;
    private MenuScreen menu;
    private static final Object PRESENT_MARKER = new Object();
    /**
     * Always the first list item; rebuildList clears the list and re-adds it before any message
     * rows.
     */
    private TextBlock headerBar;

    /**
     * Builds the main menu for the focused row: an optional call item, Reply, Reply to all,
     * Forward, a separator, then the shared items from buildMenu. The three compose items are
     * disabled unless a MessageRow with a message has focus.
     */
    private Vector buildMenuItems() {
        int v = 0;
        Vector v2 = new Vector();
        LabelWidget cp = getFocusedWidget();
        boolean disabled = true;
        GmailMidlet mi = null;
        if (cp != null && (cp instanceof MessageRow)) {
            mi = ((MessageRow) cp).message;
            if (mi != null) {
                disabled = false;
                // The call item appears only when the message has a non-blank phone number and the
                // host allows platform calls; its text is config text 2 with PERSON replaced by
                // the name part of the label.
                if (!UiUtils.isBlank(mi.phoneNumber) && DrawSurface.getHost().isPlatformCallAllowed()) {
                    String s = UiUtils.getNamePart(mi.label);
                    personKey = UiUtils.replacePlaceholder(Config.getText(2), s, "PERSON");
                    MenuItem personItem = new MenuItem(personKey);
                    DrawSurface icon = UiUtils.getIcon(8);
                    if (icon != null) {
                        personItem.icon = icon;
                    }
                    v2.addElement(personItem);
                }
                String msgId = mi.extra;
                // When the message's extra equals its platformId and holds no comma, v becomes 1
                // and Reply to all is left out; e.g. extra "a@x" equal to platformId "a@x" gives
                // only Reply and Forward.
                if (!UiUtils.isBlank(msgId) && msgId.equals(mi.platformId) && msgId.indexOf(',') == -1) {
                    v = 1;
                } else {
                    v = 0;
                }
            }
        }
        MessageComposer.forScreen(super.canvas);
        Record draft = MessageComposer.getDraft("draft");
        int draftType = 0;
        boolean matchesCurrent = false;
        // A saved draft counts only if its "url" equals the focused message's date; its "type"
        // then picks which compose item shows its Resume label (1 reply, 2 reply to all, 3
        // forward).
        if (draft != null) {
            String savedUrl = draft.getString("url", "");
            if ((cp instanceof MessageRow))
            {
                mi = ((MessageRow) cp).message;
                if (mi != null && savedUrl.equals(mi.date)) {
                    draftType = draft.getInt("type", 0);
                    matchesCurrent = true;
                }
            }
        }
        // Example: a matching draft of type 2 gives labelReply, labelResumeReplyToAll and
        // labelForward.
        String label = draftType != 1 ? Labels.labelReply : Labels.labelResumeReply;
        v2.addElement(createMenuItem(label, disabled));
        if (v == 0) {
            label = draftType != 2 ? Labels.labelReplyToAll : Labels.labelResumeReplyToAll;
            v2.addElement(createMenuItem(label, disabled));
        }
        label = draftType != 3 ? Labels.labelForward : Labels.labelResumeForward;
        v2.addElement(createMenuItem(label, disabled));
        v2.addElement(MenuItem.separator(0xdddddd));
        Vector items = buildMenu(toolbarList, BaseScreen.mainMenu, false);
        for (int idx = 0; idx < items.size(); idx++) {
            String s1 = ((MenuItem) items.elementAt(idx)).text;
            boolean include;
            // When the draft matches this message, shared items whose text carries the resume tag
            // are dropped so the resume choice appears only on the compose item.
            if (matchesCurrent && containsResumeTag(s1)) {
                include = false;
            } else {
                include = true;
            }
            if (include) {
                v2.addElement(items.elementAt(idx));
            }
        }
        return v2;
    }

    /**
     * Starts a reply, reply to all or forward for the focused message and returns false when no
     * message row with a message has focus. A saved draft with the same type and a url equal to
     * the message date is reopened instead of starting fresh.
     */
    public final boolean composeResponse(String s) {
        LabelWidget cp = getFocusedWidget();
        if (cp == null || !(cp instanceof MessageRow)) {
            return false;
        }
        MessageRow msgRow = (MessageRow) cp;
        int draftType = 0;
        if (Labels.labelReply.equals(s) || Labels.labelResumeReply.equals(s)) {
            draftType = 1;
        } else if (Labels.labelReplyToAll.equals(s) || Labels.labelResumeReplyToAll.equals(s)) {
            draftType = 2;
        } else if (Labels.labelForward.equals(s) || Labels.labelResumeForward.equals(s)) {
            draftType = 3;
        }
        Record draft = DrawSurface.getHost().userStore.find("draft");
        boolean matchesCurrent = draft != null;
        if (matchesCurrent) {
            // A label outside the six compose labels leaves draftType at 0, which never matches a
            // stored draft.
            matchesCurrent = draftType != 0 && draftType == draft.getInt("type", 0);
            if (matchesCurrent) {
                String savedUrl = draft.getString("url", null);
                matchesCurrent = savedUrl != null && msgRow.message != null && savedUrl.equals(msgRow.message.date);
            }
        }
        if (matchesCurrent) {
            loadMessage("draft");
            return true;
        }
        if (msgRow.message == null) {
            return false;
        }
        String to = "";
        String subjectPrefix = "Re:";
        String composeAction = "qt";
        int quoteMode = 0;
        // Reply addresses extra with quoteMode 1, Reply to all addresses platformId with quoteMode
        // 2, Forward leaves the recipient empty with "Fwd:", action "ft" and quoteMode 3. A resume
        // label whose draft no longer matches takes none of these branches: quoteMode 0, empty
        // recipient, "Re:".
        if (!Labels.labelReply.equals(s)) {
            if (Labels.labelReplyToAll.equals(s)) {
                quoteMode = 2;
                to = msgRow.message.platformId;
            } else if (Labels.labelForward.equals(s)) {
                subjectPrefix = "Fwd:";
                composeAction = "ft";
                quoteMode = 3;
            }
        } else {
            quoteMode = 1;
            to = msgRow.message.extra;
        }
        // The subject is the conversation channel passed through stripReplyPrefix, then the chosen
        // prefix and a space; e.g. with Forward and a stripped result "Lunch" it becomes "Fwd:
        // Lunch".
        String subject = GmailMidlet.stripReplyPrefix(currentFolder.channel);
        subject = (new StringBuffer()).append(subjectPrefix).append(" ").append(subject).toString();
        // Request parameters: rmns the URL-encoded conversation channel, rm the message channel,
        // th the conversation token, at the current at-token, haot "qt" or "ft", st the list
        // offset, then the timestampSuffix text.
        String replyQuery = (new StringBuffer()).append("rmns=").append(WebUtil.urlEncode(currentFolder.channel)).append("&").append("rm=").append(msgRow.message.channel).append("&").append("th=").append(currentFolder.token).append("&").append("at=").append(HttpClient.getAtToken()).append("&").append("haot=").append(composeAction).append("&").append("st=").append(viewState.offset).append(timestampSuffix(false)).toString();
        MessageComposer mc = MessageComposer.forScreen(super.canvas);
        mc.setMessage(
            GmailMidlet.copyWithType(
                    replyQuery,
                    to,
                    null,
                    null,
                    subject,
                    null,
                    null,
                    s,
                    quoteMode,
                    msgRow.message,
                    msgRow.getTextPreview(200)));
        return true;
    }

    /**
     * Builds the action menu. Archive and Mute are disabled unless the list reports a local
     * account. The star item's label follows the focused message's selected flag, or
     * currentFolder.loaded when no message has focus. The star and details items are disabled when
     * no message has focus. Spam and Delete are enabled as the list screen allows.
     */
    private Vector buildActionMenu() {
        Vector vA = new Vector();
        String label = Labels.labelArchive;
        boolean disabled = !viewState.isLocalAccount();
        vA.addElement(createMenuItem(label, disabled));
        vA.addElement(createMenuItem(Labels.labelMute, disabled));
        vA.addElement(createItem(Labels.labelMarkAsUnread));
        LabelWidget cp = getFocusedWidget();
        boolean selected = currentFolder.loaded;
        boolean noMessage = true;
        MessageRow msgRow = null;
        if (cp != null && (cp instanceof MessageRow)) {
            msgRow = (MessageRow) cp;
            if (msgRow.message != null) {
                noMessage = false;
                selected = msgRow.message.selected;
            }
        }
        label = selected ? Labels.labelRemoveStar : Labels.labelAddStar;
        vA.addElement(createMenuItem(label, noMessage));
        vA.addElement(createMenuItem(Labels.labelShowDetails, noMessage));
        vA.addElement(createMenuItem(Labels.labelReportSpam, !viewState.canReportSpam()));
        vA.addElement(MenuItem.separator(0xdddddd));
        vA.addElement(createMenuItem(Labels.labelDelete, !viewState.canDelete()));
        return vA;
    }

    /**
     * Flips the focused message's star on the server, sending bu=xst when it is set and bu=st when
     * not. The local flag changes only after send returns true. The reply carries "bu=", so
     * onResponse ignores it and the list is not reloaded.
     */
    private synchronized boolean toggleStar() {
        GmailMidlet mi = null;
        LabelWidget cp = getFocusedWidget();
        if ((cp instanceof MessageRow)) {
            MessageRow msgRow = (MessageRow) cp;
            mi = msgRow.message;
        }
        if (mi != null) {
            boolean wasFlagged = mi.selected;
            boolean sent = HttpClient.send(
                    (new StringBuffer()).append("m=").append(mi.channel).append("&").append("bu=").append(wasFlagged ? "xst" : "st").append("&").append("th=").append(currentFolder.token).append("&").append("at=").append(HttpClient.getAtToken()).append("&").append("v=c").toString(),
                    this,
                    null);
            if (sent) {
                wasFlagged = !wasFlagged;
                boolean hasUnselected = false;
                mi.selected = wasFlagged;
                // Stops at the first row whose message is still selected; the result tells
                // viewState whether the conversation keeps any starred message.
                for (int i = 0; i < size(); i++) {
                    LabelWidget item = getItem(i);
                    if (!(item instanceof MessageRow)) {
                        continue;
                    }
                    GmailMidlet mi2 = ((MessageRow) item).message;
                    if (mi2 != null && mi2.selected) {
                        hasUnselected = true;
                        break;
                    }
                }
                viewState.setStarred(currentFolder, hasUnselected);
                return true;
            }
        }
        return false;
    }

    /**
     * Shows the conversation from the cached record when possible, else requests it; returns true
     * after a cache load, else what HttpClient.send returns. A message that is not stored supplies
     * its date as extra request parameters and bypasses the cache. forceRefresh reads mi.channel,
     * so it needs a non-null mi.
     */
    public final synchronized boolean loadMessage(GmailMidlet mi, boolean forceRefresh) {
        String s = null;
        if (mi != null && !mi.isStored()) {
            s = mi.date;
        }
        String tk = currentFolder.token;
        if (s == null && !forceRefresh) {
            long startTime = System.currentTimeMillis();
            byte bytes[] = GmailMidlet.readRecord(tk);
            if (bytes != null) {
                if (EventLog.canLog()) {
                    EventLog.logEventWithInts("rn", System.currentTimeMillis() - startTime, "sz", bytes.length, "nt", 0);
                }
                long startTime2 = System.currentTimeMillis();
                loadData(new DataInputStream(new ByteArrayInputStream(bytes)));
                if (EventLog.canLog()) {
                    EventLog.logEventWithInts("pc", System.currentTimeMillis() - startTime2, "ct", bytes.length, "nt", 0);
                }
                // A cached load still reports the conversation as read: when currentFolder is not
                // selected it sends an "rd" request and updates the list via markRead.
                if (!currentFolder.selected) {
                    currentFolder.sendRequest("rd", this);
                    markRead();
                }
                // stopTimer returning -1 is treated as no running "oc" timer, so nothing is
                // logged.
                long l = EventLog.stopTimer("oc");
                if (l != -1L && EventLog.canLog()) {
                    EventLog.logEventWithInts("oc", l, "nt", 0, "sz", bytes.length);
                }
                return true;
            }
        }
        StringBuffer msgUrl = new StringBuffer();
        msgUrl.append("th=").append(tk).append("&v=c");
        if (forceRefresh) {
            msgUrl.append("&trc=0");
        }
        if (viewState.alias != null) {
            msgUrl.append("&s=q&q=").append(WebUtil.urlEncode(viewState.alias));
        }
        UiUtils.appendFlags(viewState.key, msgUrl);

        if (s != null) {
            // Takes the date text between its first character and the first '#'; e.g. "?a=1#b"
            // appends "&a=1". The date must contain '#'.
            msgUrl.append('&').append(s.substring(1, s.indexOf("#")));
        }
        currentFolder.appendMessageIds(msgUrl,
                forceRefresh ? mi.channel : null);
        // The third argument to send differs by whether a message was given: the
        // opening-conversation text for null, config text 258 otherwise.
        String targetUrl = mi == null ? HttpClient.openingConversationText : Config.getText(258);
        return HttpClient.send(msgUrl.toString(), this, targetUrl);
    }

    /**
     * Handles HTTP replies: anything whose client contains "bu=" (the star requests from
     * toggleStar) is ignored. Others are loaded through loadData, timed in the event log and
     * marked read. The cache is read again here only to report its size.
     */
    public final synchronized void onResponse(HttpClient httpClient) {
        if (!httpClient.contains("bu=")) {
            long startTime = System.currentTimeMillis();
            loadData(httpClient);
            String s = currentFolder.token;
            if (EventLog.canLog()) {
                byte bytes[] = GmailMidlet.readRecord(s);
                if (bytes != null) {
                    EventLog.logEventWithInts("pc", System.currentTimeMillis() - startTime, "sz", bytes.length, "nt", 1);
                } else {
                    EventLog.logEventWithInt("pc", System.currentTimeMillis() - startTime, "nt", 1);
                }
            }
            long l = EventLog.stopTimer("oc");
            if (l != -1L && EventLog.canLog()) {
                byte bytes[] = GmailMidlet.readRecord(s);
                if (bytes == null) {
                    EventLog.logEventWithInt("oc", l, "nt", 1);
                } else {
                    EventLog.logEventWithInts("oc", l, "nt", 1, "sz", bytes.length);
                }
            }
            markRead();
        }
    }

    /**
     * Recreates the list as headerBar followed by message rows. With collapse set, each run of
     * collapsed messages is merged. Example with A, B, C collapsed and D last: A to C are skipped,
     * then at D one summary row for 3 messages is added at position 0, and D follows at position
     * 3. A run of exactly one gets its own normal row. The last message is never skipped. s names
     * the message to focus.
     */
    private void rebuildList(String s, boolean collapse) {
        long l = System.currentTimeMillis();
        int k = currentFolder.getChildCount();
        clearItems();
        super.color = 0xffffff;
        boolean targetFound = false;
        int skipped = 0;
        addItem(headerBar);
        int position = 0;
        for (int scanIndex = 0; scanIndex < k; scanIndex++) {
            GmailMidlet mi = currentFolder.getChild(scanIndex);
            if (collapse) {
                if (isCollapsed(mi.channel) && scanIndex < k - 1) {
                    skipped++;
                    continue;
                }
                // a run of collapsed messages is shown as a single row
                if (skipped > 1) {
                    int canvasWidth = super.canvas.getWidth() - super.scrollBar.getBarWidth();
                    addItem(new MessageRow(skipped, canvasWidth, this, position));
                    position += skipped;
                } else if (skipped == 1) {
                    targetFound = addItem(s, collapse, scanIndex - 1, targetFound, position);
                    position++;
                }
            }
            skipped = 0;
            targetFound = addItem(s, collapse, scanIndex, targetFound, position);
            position++;
        }
        if (EventLog.canLog()) {
            EventLog.addEntry("rf", System.currentTimeMillis() - l, new String[]{"ct", String.valueOf(k)});
        }
    }

    /**
     * Accepts either an HttpClient or a stream over cached bytes; restore is told which one via
     * the instanceof test. On EOFException currentFolder keeps its old value, the list is still
     * rebuilt, and the load-error message is shown after the repaint.
     */
    public final void loadData(Object msgStream) {
        boolean loadFailed = false;
        try {
            Config config = new Config(msgStream);
            currentFolder = GmailMidlet.restore(config, msgStream instanceof HttpClient, currentFolder, expandedKeys);
        } catch (EOFException e) {
            loadFailed = true;
        }
        String channel = currentFolder.getSubjectOrDefault();
        if (channel != null) {
            headerBar.setText(channel);
            headerBar.wrapLines(super.canvas.getWidth() - super.scrollBar.getBarWidth());
        }
        int count = currentFolder.getChildCount();
        String selectedKey = null;
        for (int i = 0; i < count; i++) {
            GmailMidlet msg = currentFolder.getChild(i);
            String key = msg.channel;
            // Only on the first load: a selected message starts collapsed unless it is also
            // loaded, and any loaded message is expanded.
            if (firstLoad && msg.selected) {
                setCollapsed(key, !msg.loaded);
            }
            if (firstLoad && msg.loaded) {
                setCollapsed(key, false);
            }
            // The newest (last) message is expanded on every load, not only the first.
            if (i == count - 1) {
                setCollapsed(key, false);
            }
        }
        // The focused message's key is taken before rebuilding so rebuildList can put focus back
        // on the same message.
        LabelWidget selectedItem = getFocusedWidget();
        if (selectedItem instanceof MessageRow) {
            GmailMidlet selectedMessage = ((MessageRow) selectedItem).message;
            if (selectedMessage != null) {
                selectedKey = selectedMessage.channel;
            }
        }
        rebuildList(selectedKey, firstLoad);
        firstLoad = false;
        super.canvas.invalidateLayout();
        markDirty();
        super.canvas.repaint();
        if (loadFailed) {
            UiUtils.showMessage(DrawSurface.getHost(), UiUtils.loadErrorTitle, Config.getText(92));
        }
    }

    /**
     * Builds the screen for conversation mi within list s and adds the header bar. Nothing is
     * loaded yet; loadMessage or openMessage fills the rows.
     */
    public ConversationScreen(GmailMidlet mi, MessageListScreen s, int i) {
        super("");
        personKey = "";
        colorByKey = new Hashtable();
        colorIndex = 0;
        expandedKeys = new Hashtable();

        firstLoad = true;

        currentFolder = mi;
        viewState = s;
        super.color = i;

        super.color = 0xffffff;
        super.scrollOnKeys = true;
        super.smoothScroll = true;
        AppCanvas appCanvas = super.canvas;
        int j = appCanvas.getCanvasHeight();
        int k = appCanvas.getCanvasWidth();

        // toolbarList and mainMenu must exist before menu is built, because buildMenuItems passes
        // both to buildMenu.
        toolbarList = new MenuScreen("", buildActionMenu(), k, j, this, true, appCanvas);
        BaseScreen.mainMenu = new MenuScreen("", MailboxScreen.getFolderMenuItems(), k, j, this, true, appCanvas);
        menu = new MenuScreen(Labels.labelMenu, buildMenuItems(), k, j, this, appCanvas);
        setSubMenu(menu);

        super.leftCommand = AppCanvas.getCommand(1);
        super.commandListener = this;

        headerBar = new TextBlock(currentFolder.getTitle(), Palette.getHeadingFont(), false);
        headerBar.padding2 = 4;
        headerBar.wrapLines(k - super.scrollBar.getBarWidth());
        addItem(headerBar);
    }

    /**
     * Returns a stable color per sender label, handing out palette entries in first-seen order;
     * e.g. with 4 palette colors the fifth new sender gets colors[0] again.
     */
    private int colorFor(String s) {
        Integer k = (Integer) colorByKey.get(s);
        if (k == null) {
            k = new Integer(TimedCache.colors[colorIndex % TimedCache.colors.length]);
            colorIndex++;
            colorByKey.put(s, k);
        }
        return k.intValue();
    }

    /**
     * A message row gets the pointer first; only when it does not handle the tap does the base
     * screen process it.
     */
    public final void onItemClicked(LabelWidget cp, int i, int j) {
        boolean handled = false;
        if ((cp instanceof MessageRow)) {
            handled = ((MessageRow) cp).handlePointer(i, j);
        }
        if (!handled) {
            super.onItemClicked(cp, i, j);
        }
    }

    /**
     * Rebuilds all three menus from the current focus; dispatchKey calls it when focus moves so
     * enablement and labels follow the focused message.
     */
    public final void refreshMenus() {
        int j = super.canvas.getCanvasHeight();
        int k = super.canvas.getCanvasWidth();
        toolbarList.resize(buildActionMenu(), k, j);
        BaseScreen.mainMenu.resize(MailboxScreen.getFolderMenuItems(), k, j);
        menu.resize(buildMenuItems(), k, j);
    }

    private void markRead() {
        viewState.setRead(currentFolder, true);
    }

    public final void performAction(String target, char symbol) {
        viewState.runActionWithPrompt(this, target, symbol, true);
    }

    public final boolean openMessage(GmailMidlet mi) {
        return loadMessage(mi, false);
    }

    public final String getDefaultTitle() {
        return Config.getText(169);
    }

    public final boolean onToggleStar() {
        return toggleStar();
    }

    public final boolean onToggleRead() {
        if (viewState.toggleRead()) {
            super.canvas.goBack();
            return true;
        }
        return false;
    }

    public final boolean isCollapsed(String s) {
        return expandedKeys.get(s) == null;
    }

    /**
     * Adds one message row and returns the updated focus flag that rebuildList threads through its
     * loop. An exact key match always takes focus, even after an earlier row took the fallback
     * focus. Without a match, the first expanded row gets focus, but only when hasTarget is set.
     */
    private boolean addItem(String targetMsgId, boolean hasTarget, int index, boolean targetFound, int y) {
        GmailMidlet msg = currentFolder.getChild(index);
        int canvasWidth = super.canvas.getWidth() - super.scrollBar.getBarWidth();
        MessageRow msgRow = new MessageRow(
                msg, canvasWidth, this, colorFor(msg.label), y);
        addItem(msgRow);
        if (msgRow.message.channel.equals(targetMsgId)) {
            targetFound = true;
            focusWidget(msgRow);
        }

        if (!targetFound && hasTarget && !isCollapsed(msgRow.message.channel)) {
            targetFound = true;
            focusWidget(msgRow);
        }
        return targetFound;
    }

    /**
     * Builds the position title from the focused row: rowIndex 2 gives "3". For a summary row
     * (null message) with collapsedCount 4 it gives "3-6". The total is the last item's rowIndex
     * plus one, so the last item must be a MessageRow. The long form is used when it fits the
     * canvas width, the short form otherwise. Without a focused row the title is empty.
     */
    public final String getTitle() {
        LabelWidget cp = getFocusedWidget();
        String s = null;
        if (cp instanceof MessageRow) {
            s = (new StringBuffer()).append("").append(((MessageRow) cp).rowIndex + 1).toString();
        }
        if (s != null) {
            int totalCount = ((MessageRow) getItem(size() - 1)).rowIndex + 1;
            boolean isMuted = ((MessageRow) cp).message == null;
            if (isMuted) {
                s = (new StringBuffer()).append(s).append("-").append(((MessageRow) cp).collapsedCount + ((MessageRow) cp).rowIndex).toString();
            }
            String title1 = buildLabel(true, isMuted, s, totalCount);
            int labelWidth = Widget.measureText(getFont(), title1);
            int availableWidth = super.canvas.getWidth();
            String title2 = labelWidth <= availableWidth ? title1 : buildLabel(false, isMuted, s, totalCount);
            return title2;
        }
        return "";
    }

    public final void setCollapsed(String s, boolean collapsed) {
        if (collapsed) {
            expandedKeys.remove(s);
        } else {
            expandedKeys.put(s, PRESENT_MARKER);
        }
    }

    public final void commandAction(Command c, Displayable d) {
        String label = c.getLabel();
        // Back first closes an open submenu; only otherwise does the base screen handle the
        // command.
        if (Labels.commandBack.equals(label) && isSubMenuOpen()) {
            dismiss();
            super.canvas.repaint();
        } else {
            super.commandAction(c, d);
        }
    }

    public final MessageRow getLastRow() {
        if (size() > 0) {
            LabelWidget cp = getItem(size() - 1);
            if ((cp instanceof MessageRow)) {
                return (MessageRow) cp;
            }
        }
        return null;
    }

    /**
     * Opens the details form (screen 8) for the focused message; summary rows with no message do
     * nothing.
     */
    public final void openFocused() {
        LabelWidget cp = getFocusedWidget();
        if ((cp instanceof MessageRow)) {
            MessageRow msgRow = (MessageRow) cp;
            GmailMidlet msg = msgRow.message;
            InfoForm infoForm = (InfoForm) super.canvas.getScreen(8);
            if (msg != null) {
                infoForm.showInfo(msg);
                super.canvas.showScreen(8);
            }
        }
    }

    private void callSender() {
        LabelWidget msgRow = getFocusedWidget();
        if (msgRow == null || !(msgRow instanceof MessageRow)) {
            return;
        }
        GmailMidlet msg = ((MessageRow) msgRow).message;
        if (msg == null) {
            return;
        }
        String phone = msg.phoneNumber;
        if (!UiUtils.isBlank(phone)) {
            UiUtils.dial(DrawSurface.getHost(), phone);
        }
    }

    /**
     * Rebuilds with no collapsing so every message gets its own row, then moves focus to the last
     * row whose rowIndex is not past the old one. Example: a summary row at index 2 expands into
     * rows 2 to 4; rows 0 to 2 are focused in turn, row 3 stops the loop, and row 2 keeps focus.
     */
    public final void showOlderMessages() {
        int i = -1;
        LabelWidget cp = getFocusedWidget();
        if ((cp instanceof MessageRow)) {
            i = ((MessageRow) cp).rowIndex;
        }
        rebuildList(null, false);
        if (i > -1) {
            for (int j = 0; j < size(); j++) {
                cp = getItem(j);
                if ((cp instanceof MessageRow)) {
                    if (((MessageRow) cp).rowIndex > i) {
                        break;
                    }
                    focusItem(j);
                }
            }

        }
    }

    /**
     * Lets handleKey act first, then maps the key to an action. Prev/next keys with no submenu
     * open only refresh the menus and still reach the base screen. A callKey of -9999 is never
     * treated as the call key. Special keys are always consumed.
     */
    public final void dispatchKey(int k) {
        boolean handled = handleKey(k);
        if (!handled) {
            int action = keyIndex(k);
            if (!isSubMenuOpen() && (k == Config.keyPrev || k == Config.keyNext)) {
                refreshMenus();
            } else if (k == Config.callKey && Config.callKey != -9999) {
                handled = true;
                callSender();
            } else {
                switch (action) {
                    case 20:
                        handled = true;
                        setFocusIndex(findFirstSelectable());
                        resetViewportY();
                        break;
                    case 21:
                        setFocusIndex(findLastSelectable());
                        scrollFocusIntoView(16);
                        handled = true;
                        break;
                    case 14:
                        if (focusNextSelectable(6)) {
                            alignFocusTo(16);
                        }
                        handled = true;
                        break;
                    case 15:
                        if (focusNextSelectable(1)) {
                            alignFocusTo(16);
                        }
                        handled = true;
                        break;
                    case 13:
                        // When the list has no next or previous conversation to open, the screen
                        // returns to the list instead.
                        if (!viewState.openNextConversation()) {
                            super.canvas.goBack();
                        }
                        handled = true;
                        break;
                    case 12:
                        if (!viewState.openPreviousConversation()) {
                            super.canvas.goBack();
                        }
                        handled = true;
                        break;
                    case 16:
                    case 19:
                        LabelWidget cp = getFocusedWidget();
                        if ((cp instanceof MessageRow)) {
                            ((MessageRow) cp).toggleExpanded();
                        }
                        handled = true;
                        break;
                    case 17:
                    case 24:
                        handled = true;
                        super.canvas.goBack();
                        break;
                }
            }
        }
        if (Config.isSpecialKey(k)) {
            handled = true;
        }
        if (!handled) {
            super.dispatchKey(k);
        }
    }

    public final void onItemCommand(MenuScreen menuScreen, MenuItem mi) {
        String s = mi.text;
        // The call item is matched by its generated text personKey, which must be non-blank to
        // count; any text not recognised goes to the base screen.
        if (Labels.labelReply.equals(s) || Labels.labelResumeReply.equals(s) || Labels.labelReplyToAll.equals(s) || Labels.labelResumeReplyToAll.equals(s) || Labels.labelForward.equals(s) || Labels.labelResumeForward.equals(s)) {
            composeResponse(s);
        } else if (MessageListScreen.isMarkAction(s)) {
            performAction(s, '\0');
        } else if (Labels.labelRemoveStar.equals(s) || Labels.labelAddStar.equals(s)) {
            toggleStar();
        } else if (Labels.labelMarkAsUnread.equals(s)) {
            onToggleRead();
        } else if (!UiUtils.isBlank(s) && s.equals(personKey)) {
            callSender();
        } else if (Labels.labelShowDetails.equals(s)) {
            openFocused();
        } else {
            super.onItemCommand(menuScreen, mi);
        }
    }

    /**
     * Picks one of four config texts by the two flags, then fills X with the position text and Y
     * with the total.
     */
    private static String buildLabel(boolean rangeLabel, boolean pattern, String primary, int secondary) {
        String label = Config.getText(rangeLabel ? (pattern ? 93 : 94) : (pattern ? 95 : 96));
        label = UiUtils.replacePlaceholder(label, (new StringBuffer()).append("").append(primary).toString(), "X");
        label = UiUtils.replacePlaceholder(label, (new StringBuffer()).append("").append(secondary).toString(), "Y");
        return label;
    }
}
