/*
 * Provides the message compose screen: a column of labelled address and subject fields, an
 * optional attachment row and a multi-line body, plus a menu for send, Cc/Bcc toggle and save
 * draft. Drafts and autosaves are written by saveMessage as a count-prefixed series of "tag:value"
 * UTF strings in the host's user store, with subject, type, id and url kept as record attributes,
 * and loadMessage reads them back and hands a rebuilt state to applyMessage. applyMessage is the
 * single place that fills the fields and sets messageId, which isCurrentDraft later compares
 * against the stored "draft" record to decide whether deleting or overwriting it is allowed.
 * Sending builds a URL-encoded request in sendMessage and finishes in the onResponse callback. The
 * repeating autosave task is started in onPickerReturn and stopped by stopAutosave, which either
 * saves or deletes the "autosave" slot.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

/**
 * Serves as the item-level listener for its own fields and menu and as the command listener for
 * its dialogs and soft keys; forScreen fetches the instance kept at canvas screen index 1.
 */
public final class MessageComposer extends BaseScreen
        implements ItemCommandListener, CommandListener {

    public TextInputField bccField;
    public TextInputField toField;
    public TextInputField ccField;
    public TextInputField subjectField;
    public TextInputField bodyField;

    /**
     * stopAutosave synchronizes on this object while cancelling and clearing autosaveTask.
     */
    public final Object lock = new Object();

    // labels for cc and bcc for expand/contract
    public TextBlock ccLabel;
    public TextBlock bccLabel;
    
    // box with icon to show when attachments are present
    public IconItem attachBox;
    // list of attached files
    public TextBlock infoLabel;
    
    // request data sent with the message instead of a fresh query
    private String postData;
    // type code of the currently-displayed message
    private int messageType;
    // identifier of the message being displayed
    private long messageId;
    
    // ids of the attachments
    public String[] attachIds;
    // names of the attachments
    public String[] attachNames;
    // url stored with the message
    public String url;
    
    /**
     * Baselines from applyMessage: for a non-zero messageType, hasUnsavedChanges counts the To
     * field as unchanged when it equals originalTo and the subject as unchanged when it still ends
     * with originalSubject.
     */
    public String originalTo;
    public String originalSubject;
    
    /**
     * onKeyPressed keeps ccBccItem's label in step with Cc visibility and enables saveDraftItem
     * only when some field has text.
     */
    private MenuScreen menu;
    private MenuItem ccBccItem;
    private MenuItem saveDraftItem;
    
    /**
     * Non-null while the repeating autosave task is scheduled; onPickerReturn creates it and
     * stopAutosave cancels and clears it.
     */
    public TimerTask autosaveTask = null;
    
    // labels of the address and subject rows
    public static final String[] labels = {
        Config.getString(31),
        Config.getString(29),
        Config.getString(28),
        Config.getString(30)};
    
    /**
     * Builds the menu, then adds rows in this order: To, hidden Cc, hidden Bcc, Subject,
     * attachment icon, attachment list, and finally the body field sized to fill the remaining
     * screen height.
     */
    public MessageComposer() {
        super(Labels.labelCompose);
        smoothScroll = true;
        scrollOnKeys = true;
        topMargin = 5;
        setPadding(4);

        Vector items = new Vector();
        items.addElement(new MenuItem(Labels.labelSend));
        ccBccItem = new MenuItem(Labels.labelShowCcBcc);
        items.addElement(ccBccItem);
        saveDraftItem  = new MenuItem(Labels.labelSaveDraft);
        items.addElement(saveDraftItem);
        menu = new MenuScreen(Labels.labelMenu, items, canvas.getMenuWidth(), canvas.getMenuHeight(), this, false, canvas);
        setSubMenu(menu);
        leftCommand = AppCanvas.getCommand(11);
        commandListener = this;

        // establish the threshold above which labels go above their fields
        final int componentGap = gap;
        // Starting at Integer.MIN_VALUE makes the first measured label set the maximum.
        int maxWidth = Integer.MIN_VALUE;
        // calculate width of bodyField automatically based on screen width
        final int availMenuWidth = canvas.getWidth()
                - 8 - scrollBar.getScrollWidth();
        for (int i = 0; i < labels.length; i++) {
            maxWidth = Math.max(Widget.measureText(Palette.getBodyFont(), labels[i]), maxWidth);
        }
        // Capping at the usable width keeps a very long translated label from pushing content past
        // the screen edge.
        int labelWidth = Math.min(maxWidth, availMenuWidth);
        // Labels go above their fields when the widest label exceeds 60% of the width: with width
        // 240 the limit is 144, so a 150-pixel label gives vertical layout with leftWidth 0 and
        // fields spanning the full usable width; a 60-pixel label with gap 2 gives leftWidth 66
        // instead.
        final boolean vertical = labelWidth > (width * 6) / 10;
        final int leftWidth = vertical ? 0 : componentGap + labelWidth + 4;
        final int contentWidth = availMenuWidth - leftWidth;
        final int rightPad = vertical ? 2 : 4;
        final int alignMode = vertical ? 4 : 8;
        
        // add top row
        createLabel(labels[0], labelWidth, alignMode, true);
        // To is the only address row visible at start; its field follows its label so both sit in
        // the same row.
        toField = createField(contentWidth, rightPad, true, "");
        
        // add middle row
        ccLabel = createLabel(labels[1], labelWidth, alignMode,
                false);  // start with CC and BCC fields hidden
        // Cc and Bcc start hidden and are shown by toggleField or by applyMessage when the loaded
        // state has Cc or Bcc text.
        ccField = createField(contentWidth, rightPad, false, "");
        bccLabel = createLabel(labels[2], labelWidth, alignMode,
                false);
        bccField = createField(contentWidth, rightPad, false, "");

        // add subject row
        createLabel(labels[3], labelWidth, alignMode, true);
        subjectField = createField(contentWidth, rightPad, true,
        		Config.getString(46));

        // add attachment bar, requires icon images
        DrawSurface attachImage = UiUtils.getIcon(0);
        // The attachment icon row is created only when the icon image exists, so every later use
        // of attachBox checks it for null first.
        if (attachImage != null) {
	        attachBox = new IconItem(attachImage);
	        // In side-by-side layout the icon takes the label column width so the attachment list
	        // lines up with the other fields.
	        attachBox.fixedWidth = vertical ? attachBox.getWidth() : labelWidth;
	        attachBox.align = 8;
	        attachBox.visible = false;
        }
        // The info label is always created, greyed, and stays hidden until applyMessage has
        // attachment names to show for a forward.
        infoLabel = new TextBlock("");
        infoLabel.setColor(0x8A8A8A);
        infoLabel.visible = false;
	    if (attachBox != null) {
	    	addItem(attachBox);
	    }
	    addWidget(infoLabel, 4);

        // Sums the title, one row, the To and Subject field heights and a fixed 30 pixels of
        // spacing to find what sits above the body.
        final int heightAboveBody =
                titleHeight(getTitle()) + getSafeRowHeight() +
                ((TextInputField) toField).getHeight() +
                ((TextInputField) subjectField).getHeight() + 20 + 10;
        // Body rows fill the rest of the canvas, never fewer than 3: with canvas height 320, 150
        // pixels above and a 15-pixel font, (320 - 150) / 15 gives 11 rows; a small or negative
        // remainder falls back to 3.
        final int rows = Math.max(3, (canvas.getHeight() - heightAboveBody)
                / Palette.getBodyFont().getFontHeight());
        // The body always spans the full usable width, even when labels sit beside the other
        // fields.
        bodyField = new TextInputField(rows, availMenuWidth,
                Config.getString(45),
                canvas, DrawSurface.getHost().getDisplay());
        bodyField.setListener(true, this);
        addItem(bodyField.asComponent());
    }
    
    // create a single-line input field for a row
    private TextInputField createField(int width, int pad, boolean visible, String name) {
        // Each row field is a one-line input with this screen as listener and command 2 as its
        // cancel command.
        TextInputField comp = new TextInputField(1, width, name, canvas, DrawSurface.getHost().getDisplay());
        comp.setListener(true, this);
        comp.cancelCommand = AppCanvas.getCommand(2);
        comp.visible = visible;
        addWidget(comp, pad);
        return comp;
    }

    // create a visible or invisible label for a row 
    private TextBlock createLabel(String name, int size, int align, boolean visible) {
    	TextBlock label;
    	// The label is fitted to size + 1 pixels with a ":" suffix, while maxWidth stays at size.
    	label = new TextBlock(Widget.truncateWithSuffix(
    			name, Palette.getBodyFont(), size + 1, ":"));
    	label.maxWidth = size;
    	label.alignment = align;
    	label.visible = visible;
    	addItem(label);
        return label;
    }
    
    // true if the composer holds data that would be lost
    public static boolean isModified(MessageComposer tabState) {
        // Static entry point so callers holding only a reference can query the private
        // unsaved-changes check.
        return tabState.hasUnsavedChanges();
    }

    // save the current state of the displayed data in the named slot; true if it was stored
    public final boolean saveMessage(boolean reportProblem, String key) {
        // Serializes the screen into the record named by key, waits for the write, and returns
        // true only when it completed; failures return false and show an alert only when
        // reportProblem is set.
        long startTime = System.currentTimeMillis();
        GmailMidlet context = DrawSurface.getHost();
        int totalSize = 0;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream stream = new DataOutputStream(buffer);
        try {
            // The leading 8 equals the number of top-level strings that follow (title through
            // numattach); loadMessage loops that many times, and the attachment pairs written
            // after numattach are read inside its numattach branch, so they are not counted.
            stream.writeInt(8);
            stream.writeUTF("title:" + UiUtils.nullToEmpty(getTitle()));
            stream.writeUTF("postdata:" + UiUtils.nullToEmpty(postData));
            stream.writeUTF("to:" + UiUtils.nullToEmpty(toField.getText()));
            stream.writeUTF("cc:" + UiUtils.nullToEmpty(ccField.getText()));
            stream.writeUTF("bcc:" + UiUtils.nullToEmpty(bccField.getText()));
            stream.writeUTF("body:" + UiUtils.nullToEmpty(bodyField.getText()));
            stream.writeUTF("inert:" + UiUtils.nullToEmpty(bodyField.getDetail()));
            // A null attachIds writes zero attachments; otherwise attachNames must have at least
            // as many entries, since both arrays are indexed together.
            int attachCount = attachIds != null ? attachIds.length : 0;
            stream.writeUTF("numattach:" + attachCount);
            // attachment ids and names
            for (int i = 0; i < attachCount; i++) {
            	stream.writeUTF("attachid:" + UiUtils.nullToEmpty(attachIds[i]));
            	stream.writeUTF("attachname:" + UiUtils.nullToEmpty(attachNames[i]));
            }
            ResourceStore store = context.userStore;
            BlockingEntry slot = store.createRecord(key, new CacheLoader(buffer.toByteArray()),
                    true);
            // Subject, type, id and url go in as record attributes rather than in the byte stream,
            // which is why loadMessage reads them from the record.
            slot.putString("subj", UiUtils.nullToEmpty(subjectField.getText()));
            slot.putInt("type", messageType);
            slot.putLong("id", messageId);
            if (url != null) {
                slot.putString("url", url);
            }
            // The autosave flag is cleared before the write and set only after the write is
            // confirmed, so a failed or timed-out save leaves hasStored("autosave") false.
            if ("autosave".equals(key)) {
                Storage storage = Config.getInstance().getStorage();
                storage.write("AutosaveExists", null);
                storage.flush();
            }
            store.put(slot);
            // Waits up to 5000 ms; a timeout becomes an IOException so it takes the same failure
            // path as any other error.
            if (!slot.waitUntilDone(5000)) {
                throw new IOException();
            }
            if ("autosave".equals(key)) {
                Storage storage = Config.getInstance().getStorage();
                storage.write("AutosaveExists", new byte[] {1});
                storage.flush();
            }
            return true;
        } catch (Exception e) {
            // Any exception, including the timeout, ends here; the method then falls through to
            // return false.
            if (reportProblem) {
                UiUtils.showAlertWithListener(context,
                        Config.getString(41),
                        Config.getString(40), null);
            }
        } finally {
            // Reading the size in finally logs the serialized byte count on both success and
            // failure.
            totalSize = buffer.size();
            Config.closeQuietly((OutputStream) stream);
            Config.closeQuietly(buffer);
            // Logs the "sd" event with elapsed milliseconds and the serialized size.
            if (EventLog.canLog()) {
                EventLog.addEntry(
                        "sd",
                        System.currentTimeMillis() - startTime,
                        new String[] {"sz", String.valueOf(totalSize)});
            }
        }
        return false;
    }

    // display the data from a slot
    public final void loadMessage(String key) {
        // Reads the record for key, rebuilds a message state from it, and displays it; a missing
        // record, missing bytes or a parse error shows an empty composer instead.
        GmailMidlet context = DrawSurface.getHost();
        GmailMidlet state = null;
        long startTime = System.currentTimeMillis();
        boolean reportProblem = false;
        try {
            Record slot = getDraft(key);
            byte[] bytes = context.userStore.getData(slot);
            if (bytes != null) {
                int attachCount = 0;
                String[] attachIds = null;
                String[] attachNames = null;
                String title = "";
                String postData = "";
                String to = "";
                String cc = "";
                String bcc = "";
                String body = "";
                String inertForwardedBody = "";
                DataInputStream stream = new DataInputStream(new ByteArrayInputStream(bytes));
                // This integer is the count of top-level tagged strings to read, written as 8 by
                // saveMessage.
                int slotVersion = stream.readInt();
                // Each string is matched by its tag prefix, so their order does not matter and
                // unknown tags are skipped; "bcc:" is not caught by the "cc:" test since it does
                // not start with "cc:".
                for (int i = 0; i < slotVersion; i++) {
                    String value = stream.readUTF();
                    if (value.startsWith("title:")) {
                        title = value.substring("title:".length());
                    } else if (value.startsWith("postdata:")) {
                        postData = value.substring("postdata:".length());                    
                    } else if (value.startsWith("to:")) {
                        to = value.substring("to:".length());
                    } else if (value.startsWith("cc:")) {
                        cc = value.substring("cc:".length());
                    } else if (value.startsWith("bcc:")) {
                        bcc = value.substring("bcc:".length());
                    } else if (value.startsWith("body:")) {
                        body = value.substring("body:".length());
                    } else if (value.startsWith("inert:")) {
                        inertForwardedBody = value.substring("inert:".length());
                    } else if (value.startsWith("numattach:")) {
                        // The count sizes both arrays, then the id and name pairs are read right
                        // away, as saveMessage wrote them directly after this string.
                        attachCount = Integer.parseInt(value.substring(
                                "numattach:".length()));
                        attachIds = new String[attachCount];
                        attachNames = new String[attachCount];
                        for (int j = 0; j < attachCount; j++) {
                        	// The prefix is cut by length alone, so each pair must appear in the
                        	// id-then-name order saveMessage uses.
                        	attachIds[j] = stream.readUTF().substring("attachid:".length());
                        	attachNames[j] = stream.readUTF().substring("attachname:".length());
                        }
                    }
                }
                // Subject and type come from record attributes, defaulting to empty and 0.
                String subject = slot.getString("subj", "");
                int messageType = slot.getInt("type", 0);
                // The url field is set here, and applyMessage then sets it again from the rebuilt
                // state.
                url = slot.getString("url", null);
                state = GmailMidlet.createWithParts(postData, to, cc, bcc, subject,
                        body, inertForwardedBody, attachIds, attachNames, title, messageType, url);
                // Logs the "ld" event with the string count and the body length.
                if (EventLog.canLog()) {
                    EventLog.addEntry(
                            "ld",
                            System.currentTimeMillis() - startTime,
                            new String[] {"ct", String.valueOf(slotVersion),
                                "sz", String.valueOf(body != null ? body.length() : 0)});
                }
            }
        } catch (Exception e) {
            if (reportProblem) {
                UiUtils.showAlertWithListener(
                        context, Config.getString(39),
                        Config.getString(38), this);
            }
        }
        // update UI
        if (state == null) {
            // Any path that produced no state shows a blank composer rather than leaving old field
            // contents.
            state = GmailMidlet.createEmpty();
        }
        // messageId is taken from the stored "id" attribute, so isCurrentDraft will match this
        // record afterwards; it is Long.MIN_VALUE when the attribute is absent.
        applyMessage(state, getDraft(key).getLong("id", Long.MIN_VALUE));
        canvas.showScreen(1);
    }
    
    /**
     * Determine if there is a message that can be loaded.
     * 
     * @param key slot to check
     * @return true if a record is saved
     */
    public static boolean hasStored(String key) {
        // The autosave slot counts as present only when its flag exists, which saveMessage sets
        // after a confirmed write; other keys check that the stored size is positive.
        if (!"autosave".equals(key)) {
            ResourceStore store = DrawSurface.getHost().userStore;
            return store.getSize(key) > 0;
        } else {
            Storage storage = Config.getInstance().getStorage();
            return storage.readAll("AutosaveExists") != null;
        }
    }

    // remove data from the storage system and reset the RMS field
    static void deleteStored(String key) {
        // For autosave the flag is cleared before the record is removed, so hasStored reports
        // false from then on.
        if ("autosave".equals(key)) {
            Storage storage = Config.getInstance().getStorage();
            storage.write("AutosaveExists", null);
            storage.flush();
        }
        ResourceStore store = DrawSurface.getHost().userStore;
        store.remove(key);
    }

    // update the menu before a key is handled
    public final void onKeyPressed(int keyCode) {
        // While no submenu is open, non-menu keys are ignored if a dialog is showing; menu keys
        // first refresh the menu items.
        if (!isSubMenuOpen()) {
            if (keyCode != Config.firstMenuKey && keyCode != Config.secondMenuKey) {
                if (AppCanvas.getCurrentDialog() != null) {
                    return;
                }
            } else {
                // The toggle item is renamed only when its text differs from what Cc visibility
                // calls for.
                String toggleLabel = !ccField.asComponent().visible ? Labels.labelShowCcBcc : Labels.labelHideCcBccToggle;
                if (!toggleLabel.equals(ccBccItem.text)) {
                    menu.renameItem(ccBccItem, toggleLabel);
                }
                // Save draft is enabled when at least one of the five fields has non-blank text.
                boolean allBlank = UiUtils.isBlank(toField.getText())
                        && UiUtils.isBlank(ccField.getText())
                        && UiUtils.isBlank(bccField.getText())
                        && UiUtils.isBlank(subjectField.getText())
                        && UiUtils.isBlank(bodyField.getText());
                saveDraftItem.setEnabled(!allBlank);
            }
            // The call key on an address field opens the address picker instead of its usual
            // handling.
            if (isFieldFocused() && Config.isCallKey(keyCode)) {
                openAddressPicker();
                return;
            }
            super.onKeyPressed(keyCode);
            return;
        }
        // With the submenu open the call key is swallowed and other keys pass through.
        if (!Config.isCallKey(keyCode)) {
            super.onKeyPressed(keyCode);
        }
    }
    
    // try to find out if outgoing data is about to be lost
    private boolean hasUnsavedChanges() {
        // Non-short-circuit & evaluates every check; the result is the same as with &&.
        boolean empty = UiUtils.isBlank(ccField.getText())
                & UiUtils.isBlank(bccField.getText())
                & UiUtils.isBlank(bodyField.getText());
        String currentTo = UiUtils.nullToEmpty(toField.getText());
        String currentSubject = UiUtils.nullToEmpty(subjectField.getText());

        // For a non-zero type a prefilled To and subject count as unchanged: with originalSubject
        // "Hi", a subject of "Re: Hi", the original To and blank Cc, Bcc and body, the method
        // returns false.
        if (messageType != 0) {
            empty &= currentTo.equals(UiUtils.nullToEmpty(originalTo))
                    & currentSubject.endsWith(UiUtils.nullToEmpty(originalSubject));
        } else {
            empty &= UiUtils.isBlank(currentSubject) & UiUtils.isBlank(currentTo);
        }
        return !empty;
    }
    
    // return true if the focus is on one of the address fields
    private boolean isFieldFocused() {
        // Uses identity comparison, so only the three address fields count; subject and body do
        // not.
        LabelWidget item = getFocusedWidget();
        return item == toField || item == ccField || item == bccField;
    }
    
    // return true if the stored draft has the id of the message on screen
    private boolean isCurrentDraft() {
        DrawSurface.getHost();
        boolean result = false;
        // True only when a "draft" record exists and its id equals the id applyMessage set for the
        // message on screen.
        Record pair = getDraft("draft");
        if (pair != null && pair.getLong("id", Long.MIN_VALUE) == messageId) {
            result = true;
        }
        return result;
    }
   
    /**
     * Shows a dialog, highlights all fields, and repaints only when repainting is enabled.
     */
    private void showDialog(DrawSurface dialog) {
        AppCanvas.setDialog(dialog);
        setHighlighted(true);
        if (Config.repaintEnabled) {
            canvas.repaint();
        }
    }
    
    // show or hide the containing row: either bcc or cc
    private void toggleField(TextBlock label, TextInputField field) {
        // Flips one row's visibility; hiding also clears its text so a hidden Cc or Bcc is never
        // sent, and moves focus back to To.
        boolean next = !label.visible;
        label.visible = next;
        field.asComponent().visible = next;
        if (!next) {
            field.setText("");
            focusWidget(toField.asComponent());
        } else {
            focusWidget(field.asComponent());
        }
        markDirty();
    }
    
    public final boolean handleKeyEvent(int keyCode, int keyState) {
        // The menu key on an address field opens the picker instead of the menu when no submenu is
        // open.
        if (Config.getInstance().isMenuKey(canvas, keyCode)) {
            if (!isSubMenuOpen() && isFieldFocused()) {
                openAddressPicker();
                return true;
            }
        }
        return super.handleKeyEvent(keyCode, keyState);
    }
    
    // react to a command defined as a menu item in the compose screen
    public final void onItemCommand(MenuScreen owner, MenuItem item) {
        // Dispatches on the item's current text, so the Cc/Bcc item matches under either of its
        // two labels.
        String label = item.text;
        if (Labels.labelSend.equals(label)) {  // send
            sendMessage();
        } else if (Labels.labelShowCcBcc.equals(label)
                || Labels.labelHideCcBccToggle.equals(label)) {
            // toggle bcc and cc
            toggleField(bccLabel, bccField);
            // Cc is toggled after Bcc, so when showing rows its focusWidget call is the last one
            // made.
            toggleField(ccLabel, ccField);
        } else if (Labels.labelSaveDraft.equals(label)) {
            onSaveDraft();
        }
    }
    
    // treat a click on an item as a select key press
    public final void onItemClicked(LabelWidget item, int x, int y) {
        // A pointer click is handled as a select key with the FIRE game action.
        handleKeyEvent(Config.KEY_SELECT, Canvas.FIRE);
    }
    
    // stop the autosave timer, then save or discard the autosave slot
    private void stopAutosave(boolean on) {
        // Stops the timer, then with on false deletes the autosave slot, or with on true saves it
        // without an alert only if there are unsaved changes.
        if (autosaveTask != null) {
            synchronized (lock) {
                autosaveTask.cancel();
                autosaveTask = null;
            }
         }
        if (!on) {
            deleteStored("autosave");
        } else if (hasUnsavedChanges()) {
            saveMessage(false, "autosave");
        }
    }
    
    // method invoked by clicking 'Back' when not editing
    private void discardAndClose() {
        // Deletes the stored draft only when it belongs to this message, so another message's
        // draft survives a discard.
        boolean isSentinelSlot = isCurrentDraft();
        if (isSentinelSlot) {
            deleteStored("draft");
        }
        closeEditor();
    }
    
    // save the message as a draft and close the compose screen
    private void saveAndClose() {
        // Stops when saving fails; the alert was already shown since reportProblem is true here.
        if (!saveMessage(true, "draft")) {
            return;
        }
        setHighlighted(false);
        AppCanvas.setWaiting(true);
        closeEditor();
        canvas.repaint();
    }

    // close the compose screen
    private void closeEditor() {
        // Closing always drops the autosave slot, clears the fields, then navigates away.
        stopAutosave(false);
        resetFields();
        canvas.goBackOrShowMain();
    }
    
    // set the screen for viewing a new message
    public final void setMessage(GmailMidlet state) {
        // A new message gets the current time as its id, which isCurrentDraft compares with the
        // stored draft's id.
        applyMessage(state, System.currentTimeMillis());
        canvas.showScreen(1);
    }
    
    // clear all text and enter compose mode
    private void resetFields() {
        // Clearing uses Long.MIN_VALUE as the id, the same default loadMessage and isCurrentDraft
        // use for a missing id.
        GmailMidlet state = GmailMidlet.createEmpty();
        applyMessage(state, Long.MIN_VALUE);
        focusWidget(toField.asComponent());
    }
    
    // return a record for the draft stored under the key parameter
    public static Record getDraft(String key) {
        GmailMidlet context = DrawSurface.getHost();
        return context.userStore.find(key);    
    }

    // return a reference to the singleton object in the canvas
    public static MessageComposer forScreen(AppCanvas canvas) {
        // The composer is assumed to be at screen index 1, matching the showScreen(1) calls in
        // this class.
        return (MessageComposer) canvas.getScreen(1);
    }

    // put the message state into UI components and assign related variables
    private void applyMessage(GmailMidlet state, long messageId) {
        // Maps the state's fields onto the screen: version to postData, shortName to To, email to
        // Cc, label to Bcc, icon to subject, channel to body.
        postData = state.version;
        toField.setText(state.shortName);
        ccField.setText(state.email);
        bccField.setText(state.label);
        subjectField.setText(state.icon);
        originalSubject = state.icon;
        bodyField.setText(state.channel);
        attachIds = state.attachmentIds;
        attachNames = state.mimeTypes;
        url = state.platformId;
        // originalTo comes from the state's priority field, not from the value put in To.
        originalTo = state.priority;
        String extra = state.extra;
        // A blank extra falls back to the compose label as the title.
        title = UiUtils.isBlank(extra) ? Labels.labelCompose : extra;

        // Focus goes to To when there is no postData or no To text, otherwise straight to the
        // body.
        if (postData == null || UiUtils.isBlank(state.shortName)) {
            focusWidget(toField.asComponent());
        } else {
            focusWidget(bodyField.asComponent());            
        }
        // show cc and bcc rows if non-blank
        boolean expand = !UiUtils.isBlank(state.email) || !UiUtils.isBlank(state.label);
        // Both rows are shown together whenever Cc or Bcc has text, and hidden together otherwise.
        ccField.asComponent().visible = expand;
        ccLabel.visible = expand;
        bccField.asComponent().visible = expand;
        bccLabel.visible = expand;

        // show the attachment names
		String fileList = null;
		if (attachNames != null) {
        	fileList = UiUtils.joinLines(attachNames);
        }
        // Attachments are listed only when extra equals the forward label and the joined names are
        // non-blank.
        expand = Labels.labelForward.equals(state.extra) && !UiUtils.isBlank(fileList);
	    if (attachBox != null) {
	    	attachBox.visible = expand;
	    }
        infoLabel.visible = expand; 
        if (expand) {
	        infoLabel.setText(fileList);
	        // Wrap width: with canvas width 240, scroll bar 6 and icon 16, the list wraps at 240 -
	        // 6 - 5 - 8 - 16 = 205 pixels.
	        int textWidth = canvas.getWidth() - scrollBar.getScrollWidth()
	        		- 5 - 8;
			infoLabel.wrapLines(textWidth - (attachBox != null ? attachBox.getWidth() : 0));
        }
        // A non-blank token becomes the body detail as is; otherwise the detail is built from a
        // quoted preview and the tagline.
        if (UiUtils.isBlank(state.token)) {
            String preview = null;
            // A preview exists only when platformId is set: one of two link texts chosen by
            // whether this is a forward, plus the date text truncated to the body's content width
            // minus one.
            if (state.platformId != null) {
                String quoted = Widget.truncateText(state.date, bodyField.getFont(),
                        bodyField.getContentWidth() - 1, true);
                String subLink = !Labels.labelForward.equals(state.extra) ?
                    Config.getString(44) :
                    Config.getString(43);
                preview = subLink + (!UiUtils.isBlank(quoted) ? 
                        "\n" + quoted : "");
            }
            String detail;
            // With the tagline setting on, the tagline follows the preview after a blank line, or
            // stands alone without one.
            if (SettingsScreen.isTagline()) {
                detail = UiUtils.getTagline();
                if (preview != null) {
                    detail = preview + "\n\n" + detail;
                }
            } else {
                detail = preview;
            }
            bodyField.setDetail(detail);                
        } else {
            bodyField.setDetail(state.token);
        }
        // Type and id are set last; isCurrentDraft and hasUnsavedChanges read them.
        messageType = state.kindCode;
        this.messageId = messageId;
    }
    
    // set the highlight flag on all input fields
    private void setHighlighted(boolean x) {
        ((TextInputField) toField).highlighted = x;
        ((TextInputField) ccField).highlighted = x;
        ((TextInputField) bccField).highlighted = x;
        ((TextInputField) subjectField).highlighted = x;
        ((TextInputField) bodyField).highlighted = x;
    }

    // handle "Save draft": a first-time notice, a refusal while another draft is stored, else save and close
    private void onSaveDraft() {
        // The first save only shows a one-time notice with promptId 0 and sets the FinPref flag;
        // the OK in commandAction calls this method again, which then goes on to the other checks.
        Storage storage = Config.getInstance().getStorage();
        if (storage.readAll("FinPref") == null) {
            storage.write("FinPref", new byte[] {1});
            storage.flush();
            DrawSurface dialog = new DrawSurface(this, Config.getString(42),
                    null, AppCanvas.getCommand(4), this);
            dialog.promptId = 0;
            showDialog(dialog);
        } else if (hasStored("draft") && !isCurrentDraft()) {
            // Only one "draft" slot exists, so a stored draft from another message blocks the save
            // with a notice instead of being overwritten.
            DrawSurface dialog = new DrawSurface(this, Config.getString(62),
                    null, AppCanvas.getCommand(4), this);
            showDialog(dialog);
            setHighlighted(true);
        } else {
            saveAndClose();
        }
    }
    
    // react to a command labeled with a string defined in Labels, or a confirmation
    // of a request to close a parent dialog
    public final void commandAction(Command cmd, Displayable d) {
        // Without a dialog the command is a soft-key action; with one, it answers that dialog.
        String commandLabel = cmd.getLabel();
        DrawSurface dialog = AppCanvas.getCurrentDialog();
        if (dialog == null) {
            if (Labels.labelComposerBack.equals(commandLabel)) {
                super.commandAction(cmd, d);
            } else if (Labels.labelDiscard.equals(commandLabel)) {
                // Discard while the submenu is open closes the submenu when repainting is enabled.
                if (isSubMenuOpen() && Config.repaintEnabled) {
                    dismiss();
                } else {
                    // leave without asking when nothing would be lost
                    boolean nothingToLose = !isCurrentDraft() && !hasUnsavedChanges();
                    // Leaves at once when the message has no stored draft and no unsaved changes;
                    // otherwise asks for confirmation.
                    if (nothingToLose) {
                        discardAndClose();
                    } else {
                        // show dialog to confirm disposition
                        DrawSurface alert = new DrawSurface(this,
                                Config.getString(60),
                                AppCanvas.getCommand(2),
                                AppCanvas.getCommand(11), this);
                        showDialog(alert);                        
                    }
                }
                canvas.repaint();
            } else if (Labels.commandSave.equals(commandLabel)) {
                saveAndClose();
            }
        } else {
            // Any answer to a dialog clears field highlighting and sets the waiting flag before
            // acting.
            setHighlighted(false);
            AppCanvas.setWaiting(true);
            if (Labels.labelDiscard.equals(commandLabel)) {
                discardAndClose();
            } else if (Labels.commandOk.equals(commandLabel)) {
                // promptId 1 comes from sendMessage's no-recipient notice and returns focus to To;
                // 0 comes from the first-save notice and retries onSaveDraft.
                int response = dialog.promptId;
                if (response == 1) {
                    focusWidget(toField.asComponent());
                } else if (response == 0) {
                    onSaveDraft();
                }
            }
        }
    }
    
    // Callback function when the message send operation has completed
    public final synchronized void onResponse(HttpClient http) {
        // Handles the send reply: errors are shown as messages, success clears the autosave and
        // own draft, feeds any conversation or list data to other screens, and resets the
        // composer.
        try {
            String msg = UiUtils.readString(http);
            // A usage error is shown directly; other "ERROR:" replies are thrown so the catch
            // below shows them in a formatted message.
            if (msg.startsWith("ERROR:")) {
                if (msg.startsWith("ERROR:UsageException")) {
                    canvas.stopAnimationAndRepaint();
                    AppCanvas.setWaiting(true);
                    UiUtils.showMessage(DrawSurface.getHost(),
                        Config.getString(36), 
                        Config.getString(37));
                } else {
                    throw new RuntimeException(msg);
                }
            } else {
                // A successful send removes the autosave slot, and the stored draft only if it
                // belongs to this message.
                deleteStored("autosave");
                if (isCurrentDraft()) {
                    deleteStored("draft");
                }
                // A "C" marker means conversation data follows; it is loaded into screen 6, focus
                // moves to its last entry, and the next marker is read.
                if (!UiUtils.isBlank(msg) && msg.equals("C")) {
                    ConversationScreen contactsScreen = (ConversationScreen)
                            canvas.getScreen(6);
                    contactsScreen.loadData(http);
                    contactsScreen.setFocusIndex(contactsScreen.size() - 1);
                    msg = UiUtils.readString(http);
                }
                // A "T" marker hands the rest of the reply to the list at screen 0.
                if (!UiUtils.isBlank(msg) && msg.equals("T")) {
                    MessageListScreen inbox = (MessageListScreen) canvas.getScreen(0);
                    inbox.parseMessage(http, true);
                }
                AppCanvas.setWaiting(false);
    
                // reset compose screen
                resetFields();
                canvas.goBackOrShowMain();
            }
        } catch (RuntimeException e) {
            // Only messages starting with "ERROR:" are shown, with the trimmed text put into the
            // "SEND_ERR" placeholder; other runtime exceptions are rethrown.
            String errorMsg = e.getMessage();
            if (errorMsg != null && errorMsg.startsWith("ERROR:")) {
                UiUtils.showMessage(DrawSurface.getHost(),
                    Config.getString(36), 
                    UiUtils.replacePlaceholder(Config.getString(35),
                    		errorMsg.trim(), "SEND_ERR"));                
            } else {
                throw e;
            }
        } finally {
            // Runs on every path, so the waiting flag ends true even after the success path set it
            // false.
            canvas.stopAnimationAndRepaint();
            AppCanvas.setWaiting(true);
        }
    }
    
    // open a picker for the focused address field
    private void openAddressPicker() {
        // Opening the picker saves pending changes to the autosave slot and stops the timer;
        // onPickerReturn starts it again.
        stopAutosave(true);
        TextInputField input = (TextInputField) getFocusedWidget();
        // A blank field opens the contact list at screen 2; otherwise screen 15 lists the
        // addresses already typed, split from the field text.
        if (UiUtils.isBlank(input.getText())) {
            ((LabelSource) canvas.getScreen(2))
                    .showContacts(1, new Vector());
        } else {
            Vector addresses = GmailMidlet.splitAddresses(input.getText(), false);
            ((AttachmentPicker) canvas.getScreen(15))
		            .showAddresses(addresses);
        }
    }

    // called by picker when the user has returned interacting with the given
    // picker index, options are selected if selected is true
    public final void onPickerReturn(int pickerScreenIndex, boolean selected) {
        // Only a confirmed return from screen 2 or 15 replaces the focused field's text with the
        // chosen addresses, joined.
        if (selected && (pickerScreenIndex == 2
                || pickerScreenIndex == 15)) {
            Vector selections;
            if (pickerScreenIndex == 2) {
                selections = ((LabelSource) canvas.getScreen(2))
                        .getSelectedAddresses();
            } else {
                selections = ((AttachmentPicker) canvas.getScreen(15))
			            .getCheckedAddresses();
            }
            String joined = GmailMidlet.join(selections);
            TextInputField input = (TextInputField) getFocusedWidget();
            input.setText(joined.toString());
            // The field's listener is asked to move focus onward only when something was picked.
            Widget nextField = input.listener;
            if (nextField != null && !(UiUtils.isBlank(joined.toString()))) {
                nextField.focusNextSelectable(6);
            }
            input.relayout();
        }
        // The autosave task restarts on every picker return, confirmed or not, running after 20000
        // ms and then every 20000 ms.
        if (autosaveTask == null) {
            autosaveTask = new AutoSaveTask(this);
            DrawSurface.getHost().getTimer().schedule(autosaveTask,
                    20000, 20000);
        }
    }

    // build the send request and start it
    private synchronized void sendMessage() {
        // Builds the URL-encoded send request and starts it with this screen as the callback that
        // receives onResponse.
        String to = toField.getText();
        String cc = ccField.getText();
        String bcc = bccField.getText();
        // With To, Cc and Bcc all blank, a notice with promptId 1 is shown and nothing is sent.
        if (UiUtils.isBlank(to) && UiUtils.isBlank(cc) && UiUtils.isBlank(bcc)) {
            DrawSurface dialog = new DrawSurface(this, Config.getString(61),
                    null, AppCanvas.getCommand(4), this);
            dialog.promptId = 1;
            showDialog(dialog);
            return;
        }
        // Autosave is saved and stopped before sending, so a failed send still leaves the autosave
        // slot.
        stopAutosave(true);
        StringBuffer buffer = new StringBuffer();
        // A blank postData starts a fresh parameter string with the token, st=0 and a timestamp
        // suffix; otherwise the stored postData is reused.
        if (UiUtils.isBlank(postData)) {
            buffer.append("at=").append(HttpClient.getAtToken()).append("&st=0")
                    .append(BaseScreen.timestampSuffix(false));
        } else {
            buffer.append(postData);
        }
        // When screen 3 exists its key adds flags to the request.
        if (AppCanvas.hasScreen(3)) {
            UiUtils.appendFlags(((MessageListScreen) canvas.getScreen(3)).key, buffer);
        }
        String attachParams = "";
        // Attachment ids are sent only when the title is the forward label, one "&attach="
        // parameter per id.
        if (getTitle().equals(Labels.labelForward) && attachIds != null) {
            for (int i = 0; i < attachIds.length; i++) {
                attachParams = attachParams + "&attach=" + attachIds[i];
            }
        }
        String body = bodyField.getText();
        // Each field is URL-encoded, and the fixed "bu=sfc" parameter comes before the attachment
        // parameters.
        buffer.append("&to=").append(WebUtil.urlEncode(to))
                .append("&cc=").append(WebUtil.urlEncode(cc))
                .append("&bcc=").append(WebUtil.urlEncode(bcc))
                .append("&subject=").append(WebUtil.urlEncode(subjectField.getText()))
                .append("&body=").append(WebUtil.urlEncode(body))
                .append("&bu=sfc").append(attachParams);
        if (SettingsScreen.isTagline()) {
            buffer.append("&sln=").append(WebUtil.urlEncode(UiUtils.getTaglineWithUrl()));
        }
        String request = buffer.toString();
        // Shows a waiting dialog before the request starts; the reply arrives through onResponse.
        AppCanvas.setDialog(new DrawSurface(this, Config.getString(48), null, null, null, '\0', true, false));
        HttpClient.send(request, this, null, false);
    }
}
