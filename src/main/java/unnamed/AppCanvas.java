package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/** The application's one Canvas: screen slots and back stack, shared commands, the modal dialog and busy animation. */
public final class AppCanvas extends Canvas implements CommandListener {
    /**
     * Screens are built on first use by getScreen and kept per id. Slot 3 is filled only through
     * setScreen, for opened lists. Slots are static, so each new AppCanvas clears them.
     */
    private static final BaseScreen[] slots = new BaseScreen[16];
    /**
     * One Command per id is cached and reused, so identity checks such as c == getCommand(4) and
     * the duplicate check in addCommand hold.
     */
    private static final Command[] commands = new Command[17];
    private static DrawSurface dialog;
    private static AppCanvas instance;

    /**
     * Back stack of screen ids as Integer. showScreen and goBack keep the current id off it.
     */
    private final Vector stack = new Vector();
    private final Vector added = new Vector();
    private BaseScreen current;
    private int currentId = -1;
    private boolean interactive = true;
    private CommandListener listener;
    private RefreshTask animTask;
    private int animPhase;
    private String statusText;
    public String listQuery;
    public long keyRepeatedAt;

    public AppCanvas() {
        instance = this;
        for (int i = 0; i < slots.length; i++) {
            slots[i] = null;
        }
        dialog = null;
        // Full-screen mode applies only when the app draws its own soft keys. With native commands
        // the platform shows them.
        setFullScreenMode(!Config.nativeCommands);
        // The overridden setCommandListener below only stores a delegate, so the platform listener
        // has to be set through super.
        super.setCommandListener(this);
        DrawSurface.getHost().getDisplay().setCurrent(this);
    }

    /**
     * Ids with no case here give null unless a screen was stored with setScreen. Ids outside 0..15
     * throw.
     */
    public BaseScreen getScreen(int id) {
        BaseScreen s = slots[id];
        if (s == null) {
            switch (id) {
                case 0: s = new MessageListScreen(Labels.labelInbox, true); break;
                case 1: s = new MessageComposer(); break;
                case 2: s = new LabelSource(); break;
                case 4: s = new SettingsScreen(); break;
                case 5: s = new LoginScreen(); break;
                case 7: s = new MailboxScreen(); break;
                case 8: s = new InfoForm(); break;
                case 9: s = new AttachmentViewer(); break;
                case 10: s = new AttachmentScreen(); break;
                case 11: s = new UpgradeForm(); break;
                case 12: s = new AboutScreen(); break;
                case 13: s = new DetailsScreen(); break;
                case 15: s = new AttachmentPicker(); break;
                default: return null;
            }
            slots[id] = s;
        }
        return s;
    }

    public static void setScreen(int id, BaseScreen s) {
        slots[id] = s;
    }

    public static boolean hasScreen(int id) {
        return slots[id] != null;
    }

    /**
     * A screen that is shown or on the back stack is kept, so goBack can still return to it.
     */
    public void releaseScreen(int id) {
        if (id != currentId && !stack.contains(new Integer(id))) {
            slots[id] = null;
        }
    }

    public void close(int id) {
        releaseScreen(id);
    }

    public BaseScreen getCurrentScreen() {
        return current;
    }

    public int getCurrentId() {
        return currentId;
    }

    /**
     * A screen already on the stack is reached by popping back to it, which drops everything above
     * it. Otherwise the current screen is pushed. Example: stack [0, 7] with current 13, then
     * showScreen(7), leaves stack [0] with current 7.
     */
    public void showScreen(int id) {
        BaseScreen s = getScreen(id);
        if (s == null) {
            return;
        }
        if (id != currentId) {
            int i = stack.indexOf(new Integer(id));
            if (i >= 0) {
                stack.setSize(i);
            } else if (currentId >= 0) {
                stack.addElement(new Integer(currentId));
            }
        }
        setCurrent(id, s);
    }

    public void switchTo(int id) {
        showScreen(id);
    }

    public void selectTab(int id) {
        showScreen(id);
    }

    public void setState(int id) {
        showScreen(id);
    }

    public void navigate(int id) {
        // A cached screen that is neither shown nor stacked is dropped, so it is built fresh. The
        // inbox (0) is always reused.
        if (id != 0 && id != currentId && !stack.contains(new Integer(id))) {
            slots[id] = null;
        }
        showScreen(id);
    }

    private void setCurrent(int id, BaseScreen s) {
        current = s;
        currentId = id;
        // With native commands, the soft keys must follow every screen change.
        if (Config.nativeCommands) {
            applyCommands(s);
        }
        repaint();
    }

    public void goBack() {
        if (stack.isEmpty()) {
            return;
        }
        // If the popped id yields no screen, the stack still shrinks and the current screen stays.
        int id = ((Integer) stack.lastElement()).intValue();
        stack.removeElementAt(stack.size() - 1);
        BaseScreen s = getScreen(id);
        if (s != null) {
            setCurrent(id, s);
        }
    }

    public void closeCurrent() {
        goBack();
    }

    public void clearStack() {
        stack.removeAllElements();
    }

    public void setInteractive(boolean on) {
        interactive = on;
    }

    public void showMain() {
        clearStack();
        MessageListScreen inbox = (MessageListScreen) getScreen(0);
        setCurrent(0, inbox);
        // Login starts only after the inbox is current, and the inbox is passed to it.
        HttpClient.login(inbox);
    }

    public void goBackOrShowMain() {
        if (stack.isEmpty()) {
            showMain();
        } else {
            goBack();
        }
    }

    public void openScreen(String label, int type) {
        // A positive index from findCountSuffixStart cuts the label there, before it becomes the
        // title and the query.
        int i = Widget.findCountSuffixStart(label);
        if (i > 0) {
            label = label.substring(0, i);
        }
        MessageListScreen s = new MessageListScreen(label, false);
        s.setTheme(type);
        openList(s, "l=" + WebUtil.urlEncode(MailboxScreen.keyToLabel(label)));
    }

    public void openSearch() {
        // The search box holds up to 256 characters. Blank input only returns to the canvas.
        final TextBox box = new TextBox(Labels.labelSearchMail, "", 256, TextField.ANY);
        box.addCommand(new Command(Config.getString(100), Command.OK, 1));
        box.addCommand(getCommand(2));
        box.setCommandListener(new CommandListener() {
            public void commandAction(Command c, Displayable d) {
                // The canvas comes back for both OK and Cancel, before any search starts.
                DrawSurface.getHost().getDisplay().setCurrent(AppCanvas.this);
                if (c.getCommandType() == Command.OK && !Config.isBlank(box.getString())) {
                    openSearch(box.getString().trim());
                }
            }
        });
        DrawSurface.getHost().getDisplay().setCurrent(box);
    }

    public void openSearch(String query) {
        MessageListScreen s = new MessageListScreen("", false);
        s.alias = query;
        openList(s, "s=q&q=" + WebUtil.urlEncode(query));
    }

    /**
     * Lists opened by label or by search share slot 3. listQuery keeps the query so
     * reloadCurrentScreen can resend it from the first page.
     */
    private void openList(MessageListScreen s, String query) {
        listQuery = query;
        setScreen(3, s);
        showScreen(3);
        HttpClient.send(query + "&st=0" + BaseScreen.timestampSuffix(false), s, HttpClient.loadingText);
    }

    public void reloadCurrentScreen() {
        if (current instanceof MessageListScreen) {
            MessageListScreen l = (MessageListScreen) current;
            String q;
            if (currentId == 3) {
                q = listQuery + "&st=0";
            } else {
                // Other lists resend their saved state, or the inbox query when none is saved.
                q = l.savedState == null ? HttpClient.INBOX_QUERY : l.savedState + BaseScreen.timestampSuffix(true);
            }
            HttpClient.send(q, l, HttpClient.loadingText);
        } else {
            updateLayout();
        }
    }

    public void updateLayout() {
        if (current != null) {
            current.markDirty();
        }
        repaint();
    }

    public void invalidateLayout() {
        updateLayout();
    }

    public void stopAnimationAndRepaint() {
        stopAnimation();
        repaint();
    }

    /**
     * A failed request closes the dialog and leaves the details screen (13) for the previous one.
     */
    public void onRequestFailed() {
        dismissPrompt(true);
        if (currentId == 13) {
            goBack();
        }
    }

    public static Command getCommand(int id) {
        if (commands[id] == null) {
            String label;
            int type = Command.OK;
            switch (id) {
                case 1: label = Labels.commandBack; type = Command.BACK; break;
                case 2: label = Labels.labelCancel; type = Command.CANCEL; break;
                case 3: label = Labels.commandSave; break;
                case 4: label = Labels.commandOk; break;
                case 5: label = Labels.labelExit; type = Command.EXIT; break;
                case 6: label = LoginScreen.signInLabel; break;
                case 7: label = Labels.labelInbox; type = Command.SCREEN; break;
                case 8: label = Labels.labelReportSpam; break;
                case 9: label = Labels.labelArchive; break;
                case 10: label = Labels.labelDelete; break;
                case 11: label = Labels.labelDiscard; type = Command.BACK; break;
                case 12: label = Labels.labelUpgrade; break;
                case 13: label = Labels.labelLater; type = Command.BACK; break;
                case 16: label = Labels.labelMute; break;
                default: label = String.valueOf(id);
            }
            // The id doubles as the command priority. Unknown ids are labelled with their number.
            commands[id] = new Command(label, type, id);
        }
        return commands[id];
    }

    /**
     * Added commands are tracked so clearCommands removes exactly those. Adding the same command
     * twice is ignored.
     */
    public void addCommand(Command c) {
        if (!added.contains(c)) {
            added.addElement(c);
            super.addCommand(c);
        }
    }

    public void clearCommands() {
        for (int i = 0; i < added.size(); i++) {
            super.removeCommand((Command) added.elementAt(i));
        }
        added.removeAllElements();
    }

    /**
     * The platform listener stays this canvas. commandAction forwards to the listener stored here.
     */
    public void setCommandListener(CommandListener l) {
        listener = l;
    }

    public void applyCommands(BaseScreen s) {
        clearCommands();
        if (s.leftCommand != null) {
            addCommand(s.leftCommand);
        }
        if (s.rightCommand != null) {
            addCommand(s.rightCommand);
        }
        // The screen's listener replaces the old one even when it is null. Commands then only
        // repaint.
        listener = s.commandListener;
    }

    public void refreshSoftKeys() {
        BaseScreen s = current;
        if (s != null) {
            s.refreshMenus();
            if (Config.nativeCommands) {
                applyCommands(s);
            }
        }
        repaint();
    }

    /**
     * Forwards with this canvas as the displayable, and repaints even when no listener is set.
     */
    public void commandAction(Command c, Displayable d) {
        CommandListener l = listener;
        if (l != null) {
            l.commandAction(c, this);
        }
        repaint();
    }

    public static void setDialog(DrawSurface d) {
        dialog = d;
        if (instance != null) {
            instance.repaint();
        }
    }

    public static void showPrompt(DrawSurface d) {
        setDialog(d);
    }

    public static DrawSurface getCurrentDialog() {
        return dialog;
    }

    public static DrawSurface current() {
        return dialog;
    }

    public static DrawSurface getPendingPrompt() {
        return dialog;
    }

    public static DrawSurface getOverlay() {
        return dialog;
    }

    /**
     * Nothing happens when no dialog is shown. Ending the dialog is left to its own dismiss.
     */
    public static void dismissPrompt(boolean repaint) {
        DrawSurface d = dialog;
        if (d != null) {
            d.dismiss(repaint);
        }
    }

    public static void setWaiting(boolean repaint) {
        dismissPrompt(repaint);
    }

    public static void setBusy(boolean repaint) {
        dismissPrompt(repaint);
    }

    public static void setBlocked(boolean repaint) {
        dismissPrompt(repaint);
    }

    /**
     * Only one animation task runs at a time. The old one is cancelled and the phase restarts at
     * 0.
     */
    public void startAnimation(BaseScreen owner) {
        stopAnimation();
        animPhase = 0;
        animTask = new RefreshTask(this, owner);
    }

    public void stopAnimation() {
        // The field is cleared before cancel, so a second call finds nothing to cancel.
        RefreshTask t = animTask;
        animTask = null;
        if (t != null) {
            t.cancel();
        }
    }

    public void nextAnimationFrame() {
        // The phase cycles 0, 1, 2 and is passed to the dialog frame.
        animPhase = (animPhase + 1) % 3;
        repaint();
    }

    public void setStatusText(String text) {
        statusText = text;
    }

    public int getContentHeight() {
        // The bottom row of getSafeRowHeight is kept for the soft-key bar. Pointer presses there
        // act as soft keys.
        return getHeight() - Widget.getSafeRowHeight();
    }

    public int getCanvasHeight() {
        return getContentHeight();
    }

    public int getMenuHeight() {
        return getContentHeight();
    }

    public int getContentWidth() {
        return getWidth();
    }

    public int getCanvasWidth() {
        return getWidth();
    }

    public int getMenuWidth() {
        return getWidth();
    }

    public AppCanvas getMenuStyle() {
        return this;
    }

    protected void paint(Graphics gr) {
        DrawSurface g = new DrawSurface(gr);
        BaseScreen s = current;
        int w = getWidth();
        int h = getHeight();
        if (s == null) {
            gr.setColor(0xFFFFFF);
            gr.fillRect(0, 0, w, h);
            return;
        }
        int th = BaseScreen.titleHeight(s.title);
        if (th > 0) {
            UiUtils.drawGradientLine(g, s.fillColor, s.highlightColor, 0, 0, w, th);
            g.setColor(s.borderColor);
            g.drawLine(0, th - 1, w, th - 1);
            g.setRenderer(BaseScreen.getFont());
            g.setColor(0);
            s.drawTitle(g, 0, 0, w, th);
        }
        th += s.extraHeight;
        s.setBoundsAndPaint(g, 0, th, w, h - th - Widget.getSafeRowHeight());
        DrawSurface d = dialog;
        if (d != null) {
            // The clip is reset to the full canvas, so the dialog is not limited to the screen's
            // area.
            gr.setClip(0, 0, w, h);
            d.paintFrame(g, animPhase);
        }
    }

    protected void keyPressed(int k) {
        BaseScreen s = current;
        if (interactive && s != null) {
            try {
                s.onKeyPressed(k);
            } catch (OutOfMemoryError e) {
                UiUtils.stopBusy(DrawSurface.getHost());
            } catch (RuntimeException e) {
                UiUtils.showError(DrawSurface.getHost(), null, e);
            }
            repaint();
        }
    }

    protected void keyRepeated(int k) {
        // The time of the last repeat is kept for screens to read. A repeat then acts as a press.
        keyRepeatedAt = System.currentTimeMillis();
        keyPressed(k);
    }

    protected void keyReleased(int k) {
        repaint();
    }

    protected void pointerPressed(int x, int y) {
        BaseScreen s = current;
        if (!interactive || s == null) {
            return;
        }
        // An open submenu takes the pointer before anything else.
        if (s.subMenu != null && s.subMenu.visible) {
            s.subMenu.handlePointer(x, y);
        } else if (y >= getHeight() - Widget.getSafeRowHeight()) {
            // In the bottom row, the left half is the left soft key unless swapSoftKeys flips the
            // halves. Example: on a 240 px wide canvas, x 100 gives softLeft when not swapped.
            s.onKeyPressed((x < getWidth() / 2) != Config.swapSoftKeys ? Config.softLeft : Config.softRight);
        } else {
            // y is made relative to the screen content, below the title and the extra height.
            s.handlePointer(x, y - BaseScreen.titleHeight(s.title) - s.extraHeight);
        }
        repaint();
    }

    protected void sizeChanged(int w, int h) {
        // Every cached screen is resized, not only the current one, so screens shown later already
        // fit.
        for (int i = 0; i < slots.length; i++) {
            if (slots[i] != null) {
                slots[i].resizeToCanvas(slots[i].extraHeight);
            }
        }
        repaint();
    }

    protected void showNotify() {
        repaint();
    }
}
