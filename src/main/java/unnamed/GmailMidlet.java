package unnamed;

import com.google.gm.MiniGMail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Display;

/**
 * Holds the application state and also serves as the model of a
 * conversation and its messages.
 */
public final class GmailMidlet {

    /*
     * The fields below serve the application, a conversation, a message and the composer's state in turn.
     * Where a name does not say it, a field holds (application / conversation / message / composer):
     *   token: the MIDlet name / the conversation id / Bcc / the inert forwarded body;
     *   label: - / - / the sender's name / Bcc;  icon: - / - / Reply-To / the subject;
     *   header: - / the short date / the long date / -;  date: - / - / the message URL / the quoted text;
     *   email: - / - / the recipients' short names / Cc;  extra: - / - / the reply address / the action label;
     *   version: the version / - / Cc / the post data;  priority: - / - / the short date / the original To;
     *   platformId: PlatformID / the row's subject / the reply-all addresses / the draft URL;
     *   channel: DistributionChannel / the subject / the message id / the body;
     *   shortName: the full app name / the senders / the body text / To;
     *   mimeTypes: - / - / the MIME types / the attachment names;
     *   offline, selected, loaded: the settings NoPlatformCall, NoPlatformWeb, ExitBeforeUpdate /
     *     has attachments, read, starred / has attachments, starred, body loaded.
     */
    public String subject;
    public String token;
    public String label;
    public String icon;
    public String header;
    public String date;
    public String from;
    public String email;
    public String extra;
    public String version;
    public String priority;
    public String phoneNumber;
    public String to;
    
    public int kindCode;
    
    public String[] attachmentIds;
    public String[] attachmentNames;
    public String[] mimeTypes;

    /** Shared empty array for messages without attachments. */
    private static final String[] EMPTY_PARTS = new String[0];

    private static AccessOrderCache conversationStore;
    private static long latestTimestamp = -1;

    private static Config attachmentIcons;
    public  static AccessOrderCache messageStore;
    
    private MiniGMail midlet;
    private Timer timer;
    private Vector children;
    private boolean keepSignedIn;
    public String platformId;
    public String channel;
    public String shortName;
    public boolean offline;
    public boolean loaded;
    public boolean selected;
    public AppCanvas mainView;
    public ResourceStore userStore;
    public ResourceStore storage;

    /**
     * Executes a batch of operations to initialize the environment.
     */
    public void start() {

        // Start timers to keep track of update elapsed time.
        EventLog.startTimer("su");
        EventLog.startTimer("sf");

        Storage stor;

        try {
            // Get configurations and load settings.
            long time = System.currentTimeMillis();
            // This must run before any Config.getInstance call below.
            Config.init(midlet);

            // Configure timing function.
            String timeFpt = Config.getInstance().getString("TimeFPT");

            if (!UiUtils.isBlank(timeFpt)) {

                try {
                    // A non-numeric value leaves the log chance unchanged, and a blank one is
                    // never parsed.
                    EventLog.setLogChance(Integer.parseInt(timeFpt));
                } 
                catch (NumberFormatException ex) {
                    // Invalid value, ignore.
                }
            }

            if (EventLog.canLog()) {
                // The "ca" time covers Config.init as well as the TimeFPT parsing, because the
                // start time was taken before init.
                EventLog.logEvent("ca", System.currentTimeMillis() - time);
            }
            
            // Configure performance adjustments
            String perfPpt = Config.getInstance().getString("PerfPPT");

            if (!UiUtils.isBlank(perfPpt)) {

                try {
                    TimedCache.setProbeChance(Integer.parseInt(perfPpt));
                } 
                catch (NumberFormatException ex) {
                    // Invalid value, ignore.
                }
            }

            Config config = Config.getInstance();
            // Each setting defaults to the current field value. When the object is built from a
            // MiniGMail, the no-argument constructor has already set loaded, so ExitBeforeUpdate
            // defaults to true and the other two default to false.
            selected = config.getBoolean("NoPlatformWeb", selected);
            offline = config.getBoolean("NoPlatformCall", offline);
            loaded = config.getBoolean("ExitBeforeUpdate", loaded);

            time = System.currentTimeMillis();
            SettingsScreen.setSettings(new Config(false, false, false, false));

            if (EventLog.canLog()) {
                EventLog.logEvent("ia", System.currentTimeMillis() - time);
            }

            // Check whether the stores have already been moved to the preferences.
            DataInput dis = WebUtil.openInput("StoredInPref");

            // Load previously persisted state.
            boolean up = (dis != null) && dis.readByte() == 1;

            // up is true only when the StoredInPref entry exists and its first byte is 1. A
            // missing entry means the settings and login data still live in the separate record
            // stores.
            try {
                time = System.currentTimeMillis();
                SettingsScreen.loadSettings(up);

                if (EventLog.canLog()) {
                    EventLog.logEventWithInt("rs", System.currentTimeMillis() - time, "up", up ? 1 : 0);
                }

                time = System.currentTimeMillis();
                LoginScreen.loadLoginStore(up);

                if (EventLog.canLog()) {
                    EventLog.logEventWithInt("re", System.currentTimeMillis() - time, "up", up ? 1 : 0);
                }
            }
            finally {
                // This sits in finally so the move to the preferences happens even when loading
                // fails. Each store is saved into the preferences before its old record store is
                // deleted. StoredInPref is set to 1 last, so later starts read from the
                // preferences.
                if (!up) {
                    // Save into the preferences and drop the old stores.
                    LoginScreen.saveLoginStore(false);
                    WebUtil.deleteStore("LoginStore");
                    SettingsScreen.saveSettings(false);
                    WebUtil.deleteStore("SettingsStore");
                    stor = Config.getInstance().getStorage();
                    stor.write("StoredInPref", new byte[] {1});
                    time = System.currentTimeMillis();
                    stor.flush();

                    if (EventLog.canLog()) {
                        EventLog.logEvent("spr", System.currentTimeMillis() - time);
                    }
                }
            }

            // Initialize the main view.
            mainView = new AppCanvas();
            keepSignedIn = !SettingsScreen.isSignOutOnExit();

            // Initialize the cache storage system.
            time = System.currentTimeMillis();
            // step is 0 when sign-in is kept. Both caches then get 1 as their second argument,
            // otherwise 0.
            int step = keepSignedIn ? 0 : 1;

            storage = new ResourceStore("sys");
            userStore = new ResourceStore("usr");
            conversationStore = new AccessOrderCache("cnv", step == 0 ? 1 : 0);
            messageStore = new AccessOrderCache("msg", step == 0 ? 1 : 0);
            CacheStore.start();

            if (EventLog.canLog()) {
                EventLog.logEvent("sc", System.currentTimeMillis() - time);
            }
            
            boolean hasSession = HttpClient.hasSession();

            if (keepSignedIn && !hasSession) {
                // When sign-in is kept but no HTTP session exists, the autosaved draft, the user
                // store and both caches are cleared.
                resetStores();
            }

            // Determine the current resource availability.
            TimedCache dq = new TimedCache();
            dq.probeRandomly();
            EventLog.setTag(dq.describeLog());

            // Check whether an account is signed in.
            boolean signedOut = UiUtils.isBlank(LoginScreen.getEmail());

            if (keepSignedIn && !signedOut) {
                time = System.currentTimeMillis();
                mainView.goBackOrShowMain();

                if (EventLog.canLog()) {
                    EventLog.logEvent("ls", System.currentTimeMillis() - time);
                }
            } 
            else {
                // Stop the update timer and show the main view.
                EventLog.stopTimer("su");
                EventLog.stopTimer("sf");
                HttpClient.clearCookies();
                // Only this path stops the "su" and "sf" timers here, and it also clears the
                // cookies.
                mainView.showScreen(5);
            }
        } 
        catch (OutOfMemoryError ex) {
            // OutOfMemoryError only stops the busy indicator and shows no error dialog. It has to
            // be caught before Throwable, because Java rejects a catch of a subclass placed after
            // its superclass.
            UiUtils.stopBusy(this);
        } 
        catch (Throwable ex) {
            // Report the error using the UI.
            UiUtils.showError(this, UiUtils.loadErrorTitle, ex);
        }
    }

    /**
     * Reads a conversation and its messages, optionally caching the raw data.
     */
    public static GmailMidlet restore(Config config, boolean update, GmailMidlet argMidlet, Hashtable filter) throws EOFException {
        
        if ("C".equals(config.peek())) {
            config.readString();
        }

        ByteArrayOutputStream bo = null;
        DataOutput dos = null;

        if (update) {
            bo = new ByteArrayOutputStream();
            // setWriter hands back the writer it replaces. The finally block puts that writer
            // back, so the caller's Config keeps its own recording even when parsing throws.
            dos = config.setWriter(new DataOutputStream(bo));
        }

        GmailMidlet ami = null;
        Vector children = null;
        
        if (argMidlet != null) {
            ami = new GmailMidlet(argMidlet);
            children = argMidlet.children;
        }

        try {
            String conversationKey = config.readString();
            String channel = config.readString();

            if (ami != null) {
                ami.channel = channel;
            }

            long number = Config.parseLong(config.readString());
            int total   = Config.parseInt(config.readString());
            boolean invalid = false;
            
            for (int num = 0; num < total; num++) {
                
                boolean upNext = (num == total - 1);
                boolean explicit = filter == null;
                boolean display = Config.parseBoolean(config.peek());
                // The body follows inline only when the display flag is set and the data comes
                // from the network. In every other case the body may come from the local message
                // store, or not at all.
                boolean stage2 = !display || !config.isNetworkSource() ? false : true;

                if (!explicit) {
                    config.recordNextAs("F");
                }

                // Skip the next value.
                config.readString();
                
                // The flag peeked above has been consumed by now. The fields below must be read in
                // exactly the order the stream was written, since nothing delimits them.
                boolean selected = Config.parseBoolean(config.readString());
                boolean offline  = Config.parseBoolean(config.readString());
                String label      = config.readString();
                String icon       = config.readString();
                String kind       = config.readString();
                String priority   = config.readString();
                String category   = config.readString();
                String email      = config.readString();
                String version    = config.readString();
                String token      = config.readString();
                String header     = config.readString();
                String owner      = config.readString();
                String date       = config.readString();
                String mailbox    = config.readString();
                String extra      = config.readString();
                String platformId = config.readString();

                // The message id follows the "#m_" marker.
                String channel3 = "";
                // The message id is whatever follows the marker, so "…#m_abc" gives "abc". Without
                // the marker the id stays "", and the child reuse and store lookups below then use
                // "" as the key.
                int end = date.indexOf("#m_");

                if (end != -1) {
                    channel3 = date.substring(end + "#m_".length());
                }

                GmailMidlet ami2 = null;
                Config source = config;

                if (!stage2) {

                    if (children != null) {
                        // Reuse an already loaded child with the same id.
                        for (int k = 0, size = children.size(); k < size; k++) {
                            GmailMidlet child = (GmailMidlet) children.elementAt(k);

                            // A child is reused only when its body is loaded. Only its selected
                            // flag is refreshed from the new data; every other field keeps its
                            // earlier value.
                            if (channel3.equals(child.channel) && child.loaded) {
                                child.selected = selected;
                                ami2 = child;
                                break;
                            }
                        }
                    }

                    if (ami2 == null) {
                        boolean filtered = filter != null && filter.get(channel3) != null;

                        // Attempt to read the message body from the local store.
                        if (display || selected || upNext || filtered) {
                            byte[] arr = messageStore.getDataFor(channel3);

                            if (arr != null) {
                                ByteArrayInputStream bis =
                                        new ByteArrayInputStream(arr);

                                // A locally stored body is parsed from its own stream, and the
                                // message is then treated as displayed with an inline body.
                                source = new Config(new DataInputStream(bis));
                                display = true;
                                stage2 = true;
                            }
                        }
                    }
                }

                if (ami2 == null) {
                    String[] fileSizes = EMPTY_PARTS;
                    String[] fileNames = EMPTY_PARTS;
                    String[] fileTypes = EMPTY_PARTS;

                    StringBuffer lines = null;

                    if (stage2) {
                        ByteArrayOutputStream bo2 = null;
                        // Swapping the writer keeps the body bytes out of the conversation record
                        // that bo is collecting. They go into bo2 instead and are saved under the
                        // message id in messageStore. The swap only happens when the source is
                        // recording.
                        DataOutput writer = source.writer;

                        if (writer != null) {
                            bo2 = new ByteArrayOutputStream();
                            source.setWriter(new DataOutputStream(bo2));
                        }

                        lines = new StringBuffer();

                        // Message body lines.
                        while (source.hasMore()) {
                            String tagName = source.peek();

                            if (!UiUtils.hasColonPrefix(tagName)) {
                                break;
                            }

                            lines.append(UiUtils.stripColonPrefix(source.readString())).append('\n');
                        }

                        // The attachment count and its size, name and type triples are present
                        // only when the flag read earlier is set.
                        if (offline) {
                            int size2 = Config.parseInt(source.readString());

                            // Attachments.
                            fileSizes = new String[size2];
                            fileNames = new String[size2];
                            fileTypes = new String[size2];

                            for (int k = 0; k < size2; k++) {
                                fileSizes[k] = source.readString();
                                fileNames[k] = source.readString();
                                fileTypes[k] = source.readString();
                            }
                        }

                        if (writer != null) {
                            source.setWriter(writer);
                            // This runs after the original writer is restored, so the per-message
                            // record holds exactly the body lines and attachment triples read
                            // above.
                            Record rec = messageStore.createRecord(channel3, bo2.toByteArray());
                            messageStore.put(rec);
                            Config.closeStream(bo2);
                        }
                    }

                    String bodyText = (lines == null) ? "" : lines.toString();
                    ami2 = new GmailMidlet(channel3, selected, offline,
                                           label, icon, kind,
                                           priority, category, email,
                                           version, token, header,
                                           owner, date, mailbox, extra, platformId,
                                           display, bodyText, fileSizes, fileNames, fileTypes);
                }
                
                // Update the conversation's flag to reflect the child.
                invalid |= ami2.selected;

                // invalid ORs together the selected flags of the children seen so far. The
                // conversation's loaded flag and the stored "*" value therefore reflect whether
                // any child is selected.
                if (ami != null) {
                    ami.loaded = invalid;
                    ami.children.addElement(ami2);
                }
            }

            if (bo != null) {
                byte[] data = bo.toByteArray();
                Record rec;

                // Negative numbers are stored as 0, so every number this method writes into the
                // "n" field is at least 0.
                if (number < 0) {
                    number = 0;
                }

                // Note the most recent check.
                if (number > maxTimestamp()) {
                    // maxTimestamp runs first, so a cold cache scans the store before the
                    // comparison and latestTimestamp never drops below an existing record's
                    // number.
                    latestTimestamp = number;
                }

                // Add the conversation data to the cache.
                rec = conversationStore.createRecord(conversationKey, data);
                // This record is written only in update mode. Its "n" and "*" fields are the ones
                // removeRecordIfChanged compares against.
                rec.putLong("n", number);
                rec.putBoolean("*", invalid);
                conversationStore.put(rec);
            }
        } 
        finally {
            // Restore the previous writer.
            config.setWriter(dos);
        }

        // With no conversation argument this returns null, but the data has still been consumed
        // and, in update mode, cached.
        return ami;
    }

    /**
     * Syncs the contact rows of the widget with the given keys.
     */
    public static Hashtable syncContactRows(Widget widget, Vector keys, LabelSource source, boolean update, 
                                       boolean checkFirst, String id1, boolean checkBoth) {
        ContactItem founds = null;

        // Retrieve the checked state of each label.
        Hashtable ht = new Hashtable();

        // Every key starts as true. Keys that match an existing row are removed below, so the
        // returned table holds only keys that had no row before. Keys whose entry has no id stay
        // in it as well.
        for (int i = 0; i < keys.size(); i++) {
            ht.put(keys.elementAt(i), new Boolean(true));
        }

        // Determine which rows were checked in the list.
        for (int i = 0; i < widget.size(); i++) {
            if (widget.getItem(i) instanceof ContactItem) {
                ContactItem row = (ContactItem) widget.getItem(i);
                
				// With checkBoth, every contact row is cleared first, so afterwards only rows
				// whose key is in keys are checked.
				if (checkBoth) {
                    row.checked = false;
                }

                WordBreaker b1 = row.contact;
                String id2 = b1.key;

                Boolean b2 = (Boolean) ht.remove(id2);

                if (b2 != null) {
                    row.checked = b2.booleanValue();
                }

                // id1 is matched by suffix against the row key.
                if (id1 != null && id1.endsWith(id2)) {
                    founds = row;
                }
            }
        }

        // Add rows for the keys that are not in the list yet.
        ContactItem found2 = null;

        for (Enumeration e = ht.keys(); e.hasMoreElements(); ) {
            
            WordBreaker ms1 = null;
            WordBreaker ms2 = null;
            Object obj = e.nextElement();

            // Keys may be plain address strings or WordBreaker entries. A string is looked up in
            // the label source and otherwise gets an entry whose title comes from fallbackTitle.
            if (obj instanceof String) {
                String s = (String) obj;
                ms1 = source.find(s);

                if (ms1 == null) {
                    String l1 = fallbackTitle("", s);
                    ms2 = new WordBreaker("", l1, s, null);
                } 
                else {
                    ms2 = new WordBreaker(ms1.id, ms1.type, s, ms1.detail);
                }
            } 
            else {
                ms1 = (WordBreaker) obj;
                ms2 = ms1;
            }

            if (UiUtils.isBlank(ms2.getId())) {
                continue;
            }

            boolean toggled = ((Boolean) ht.get(obj)).booleanValue();
            int[] locs = new int[1];
            locs[0] = -1;

            // Find the last contact row in the list.
            int last = widget.size() - 1;

            while (last >= 0 && !(widget.getItem(last) instanceof ContactItem)) {
                last--;
            }

            // Determine append/insertion point.
            if (last >= 0) {
                // The default position is just after the last contact row. An earlier position is
                // taken at the first row that does not sort lower, comparing the type
                // case-insensitively and then the id. Non-contact rows are skipped in this
                // comparison.
                locs[0] = last + 1;

                // Insert before the first row that does not sort lower.
                for (int r = 0; r <= last; r++) {
                    if (!(widget.getItem(r) instanceof ContactItem)) {
                        continue;
                    }
                    WordBreaker interval = ((ContactItem) widget.getItem(r)).contact;
                    int sign = ms2.type.toLowerCase().compareTo(interval.type.toLowerCase());

                    if (sign == 0) {
                        sign = ms2.id.compareTo(interval.id);
                    }

                    if (sign <= 0) {
                        locs[0] = r;
                        break;
                    }
                }
            }
            else {
                locs[0] = 0;
            }

            // Find the nearest visible row above the insertion point.
            int id3 = locs[0] - 1;
            // The nearest visible contact row above the insertion point decides, in shouldShow and
            // setChecked, whether a system entry with the same id is hidden or expanded along with
            // it.
            ContactItem firstCurrent = null;

            while (id3 >= 0) {
                LabelWidget cur = widget.getItem(id3);
                
                if (cur.visible && cur instanceof ContactItem) {
                    firstCurrent = (ContactItem) cur;
                    break;
                }
                
                id3--;
            }

            int pos = locs[0];

            // Determine the visibility of the label.
            ContactItem current2 = new ContactItem(ms2, widget.getContentWidth());
            // The query passed is "", so only the key and system-entry rules in shouldShow apply.
            current2.visible = shouldShow(firstCurrent, current2, "", checkFirst);

            if (current2.visible) {
                setChecked(firstCurrent, current2, update);
            }

            current2.showIcon = true;
            current2.checked = toggled;
            widget.insertWidget(current2, pos);

            if (id1 != null) {
                if (id1.endsWith(ms2.key)) {
                    found2 = current2;
                }
            }
        }

        // Ensure that the current item remains in focus.
        if(found2 != null) founds = found2;
        // A newly inserted row matching id1 takes focus over an existing matching row.
        if(founds != null) widget.focusWidget(founds);

        return ht;
    }

    /**
     * Builds a menu item for the entries of the given types. Several entries
     * are offered in a submenu.
     */
    public static MenuItem buildContactMenuItem(String caption, Vector ht, String[] types, 
                                          int index, String text, boolean executeDefault, 
                                          ItemCommandListener l, AppCanvas mc) {

        // Get entries available for the given types.
        Vector items = filterByKeys(ht, types);
        String lab = UiUtils.replacePlaceholder(text, UiUtils.getNamePart(caption), "PERSON");
        MenuItem mi = null;

        // The result is null when no entry has one of the types. A single entry becomes a direct
        // item, and several become a submenu.
        if (!items.isEmpty()) {
            
            if(items.size() != 1) {

                Vector menuItems = new Vector();
                LabelSource labels = (LabelSource) mc.getScreen(2);

                for (Enumeration e = items.elements(); e.hasMoreElements();) {
                    
                    // Generate the current menu item.
                    WordBreaker ms = (WordBreaker) e.nextElement();
                    String msText = UiUtils.extractLinkText(ms.title);

                    // Show the value together with its label when requested.
                    if (executeDefault) {
                        // Menu text 111 is a template with VALUE and TITLE placeholders. The label
                        // title is lowercased before it is put in.
                        String cont = getLabelText(ms, labels);
                        msText = UiUtils.replacePlaceholder(Config.getText(111), msText, "VALUE");
                        msText = UiUtils.replacePlaceholder(msText, cont.toLowerCase(), "TITLE");
                    }

                    menuItems.addElement(new MenuItem(msText, index, ms));
                }

                MenuScreen menu = new MenuScreen(lab, menuItems, mc.getWidth(),
                                                 mc.getHeight(), l, false, mc);

                mi = new MenuItem(lab, index, menu, BaseScreen.getKeyImages(), false);
            } 
            else {	
                WordBreaker ms = (WordBreaker) items.elementAt(0);
                mi = new MenuItem(lab, index, ms);
            }
        }

        return mi;
    }

    /**
     * Parses the given comma or semi-colon separated list of email addresses,
     * optionally validating each one.
     */
    public static Vector splitAddresses(String text, boolean validate) {
        
        // Parse unprocessed contacts from the tokenized string.
        Vector v = new Vector();

        if (text != null) {
            for (int index = 0; index >= 0; ) {

                // Extract the current email address.
                int comma = text.indexOf(',');
                int semicolon = text.indexOf(';');

                // A semi-colon also separates addresses; use whichever comes first.
                if (semicolon > -1 && (comma == -1 || semicolon < comma)) {
                    comma = semicolon;
                }

                index = comma;
                String id = null;

                // Continue if the list is not at an end.
                if (comma != -1) {
                    id = text.substring(0, comma).trim();
                    text = text.substring(comma + 1);
                } 
                else {
                    id = text.trim();
                    text = "";
                }

                // Normalize the identifier if necessary.
                if (id.endsWith(">")) {
                    // Only text between the last '<' and a final '>' is kept. A '>' with no '<'
                    // leaves the piece unchanged.
                    comma = id.lastIndexOf('<');

                    if (comma > -1) {
                        id = id.substring(comma + 1, id.length() - 1);
                    }
                }

                // Add the current contact to the list.
                if (!UiUtils.isBlank(id)) {
                    
                    // Validate if necessary.
                    if (validate) {
                        
                        // Validation only requires an '@' and a '.' somewhere in the address. The
                        // first failure throws and discards the addresses already parsed.
                        if (id.indexOf('@') == -1 || id.indexOf('.') == -1) {
                            throw new IllegalArgumentException();
                        }
                    }

                    v.addElement(id);
                }
            }
        }

        return v;
    }

    /**
     * Selects labels by types.
     */
    public static Vector filterByKeys(Vector items, String[] labels) {
        Vector result = new Vector();

        for (int i = 0; i < items.size(); i++) {
            WordBreaker info = (WordBreaker) items.elementAt(i);
            
            for (int k = 0; k < labels.length; k++) {
                if (UiUtils.equalsNullable(info.type, labels[k])) {
                    result.addElement(info);
                    break;
                }
            }
        }
            
        return result;
    }

    /**
     * Appends the ids of the locally stored child messages as a URL parameter.
     */
    public void appendMessageIds(StringBuffer param, String ignore) {
        
        int count = 0;
        // The parameter name is appended even when no id qualifies. Ids are joined by '.', so
        // stored ids "a" and "b" give "&xmsg=a.b".
        param.append("&xmsg=");

        // Add identifiers for all of the stored messages.
        for (int i = 0, sz = getChildCount(); i < sz; i++) {
            GmailMidlet midlet = getChild(i);
            String current = midlet.channel;
            
            if (midlet.isStored() && !current.equals(ignore)) {
                param.append(current).append('.');
                count++;
            }
        }
        
        if (count > 0) {
            // Chop off the period character.
            param.setLength(param.length() - 1);
        }
    }

    /**
     * Indicates whether a specified contact info item should appear in the list
     * according to certain optional parameters.
     */
    public static boolean shouldShow(ContactItem first, ContactItem current, String query, boolean check) {

        WordBreaker ms = current.contact;
        // An empty query always matches. A system entry that repeats the id of the row above is
        // hidden unless check is set, and with check an entry without a key is hidden.
        boolean show = (query.length() == 0) || ms.label.startsWith(query) || ms.key.startsWith(query);

        // The item must match the query, have a key when checking, and not be
        // a system entry with the same id as the row above.
        if (show && (!check || ms.key.length() != 0) && 
            (first == null || check || !ms.isSystem() || !first.contact.id.equals(ms.id))) {
            return true;
        } 

        return false;
    }

    /**
     * Sets the checked state of the new row and, for a matching id, the row above.
     */
    public static void setChecked(ContactItem first, ContactItem current, boolean checked) {
        
        // Despite the name, this changes only the expanded state. With the flag set, only the new
        // row expands. Without it, a row sharing the id of the row above expands together with
        // that row, and any other row collapses.
        if (checked) {
            current.setExpanded(true);
        } 
        else if (first != null && current.contact.getId().equals(first.contact.getId())) {
            first.setExpanded(true);
            current.setExpanded(true);
        }
        else{
            current.setExpanded(false);
        }
    }

    /**
     * Returns the main display text of the specified contact.
     */
    public static String getLabelText(WordBreaker ms, LabelSource labels) {

        String text;
        String type = ms.type;
        String defType = labels.nameFor(type);
        String defKey = getLabelKey(ms, labels);

        // A "p" entry shows its key text when it has one; "f" entries keyed
        // "_p" or "_w" have their own names.
        if ("p".equals(type)) {
            text = UiUtils.isBlank(defKey) ? defType : defKey;
        } 
        else if (!"m".equals(type)) {

            if ("f".equals(type)) {

                if ("_p".equals(ms.key)) {
                    text = labels.nameFor("hf");
                } 
                else if ("_w".equals(ms.key)) {
                    text = labels.nameFor("wf");
                } 
                else {
                    text = defType;
                }
            } 
            else {
                text = defType;
            }
        } 
        else {
            text = defType;
        }

        return text;
    }

    /**
     * Returns the full display text of the specified contact.
     */
    public static String getLabelDisplay(WordBreaker ms, LabelSource labels) {

        String type = ms.type;
        String defType = labels.nameFor(type);
        String info = ms.key;
        String topValue, bottomValue;

        // Based on the type, pick the label and the type text.
        if ("m".equals(type)) {

            topValue = defType;
            bottomValue = labels.nameFor("p");
        } 
        else if ("f".equals(type)) {
            
            topValue = "";
            bottomValue = getLabelText(ms, labels);
        } 
        else if ("b".equals(type)) {
            topValue = "";
            bottomValue = defType;
        } 
        else if(("t".equals(type) || "d".equals(type)) && "_w".equals(info)) {

            topValue = "";
            bottomValue = getLabelText(ms, labels);
        } 
        else {

            topValue = getLabelKey(ms, labels);
            bottomValue = defType;
        }

        // Combine the label and the type when there is a label.
        if (!UiUtils.isBlank(topValue)) {
            // Text 112 is a template with LABEL and TYPE placeholders. It replaces the plain type
            // text only when there is a label.
            topValue = UiUtils.replacePlaceholder(Config.getText(112), topValue.toLowerCase(), "LABEL");
            topValue = UiUtils.replacePlaceholder(topValue, bottomValue, "TYPE");
            bottomValue = topValue;
        }

        return bottomValue;
    }

    /**
     * Indicates the maximum timestamp of any persisted conversation.
     */
    public static long maxTimestamp() {
        
        // Generate the maximum value.
        if (latestTimestamp < 0) {
            // A latestTimestamp of -1 means the scan has not run yet. An empty store leaves it at
            // -1, so every call scans again until a record exists.
            synchronized (conversationStore) {
                
                // Look through each record to find the maximum timestamp.
                for (Record rec = conversationStore.getNext(null); rec != null; rec = conversationStore.getNext(rec)) {
                    long date = rec.getLong("n", 0);
                    
                    if (date > latestTimestamp) {
                        latestTimestamp = date;
                    }
                }
            }
        }
        
        return latestTimestamp;
    }

    /**
     * Removes a conversation record whose metadata differs from the given values.
     */
    public static void removeRecordIfChanged(String key, long num, boolean processed) {

        Record rec = conversationStore.find(key);

        if (rec != null) {
            
            // Remove conversation if the metadata has changed.
            if (num != rec.getLong("n", 0) || processed != rec.getBoolean("*", false)) {
                conversationStore.removeEntry(rec);
            }
        }
    }

    /**
     * Returns the addresses of the ticked contact rows.
     */
    public static Vector getCheckedAddresses(Widget ws) {
        
        Vector result = new Vector();

        for (int i = 0; i < ws.size(); i++) {
            LabelWidget widget = ws.getItem(i);

            if (widget instanceof ContactItem) {
                ContactItem item = (ContactItem) widget;
                String key = item.contact.key;

                if (item.checked && !UiUtils.isBlank(key)) {
                    result.addElement(key);
                }
            }
        }

        return result;
    }

    /**
     * Creates a message object.
     */
    private static GmailMidlet createWithKind(String version, String shortName, String email, 
                                              String label, String icon, String channel,
                                              String token, String extra, int kind, 
                                              String platfId) {
        
        GmailMidlet ami = new GmailMidlet(version, shortName, email, 
                                          label, icon, channel, 
                                          token, null, null,
                                          extra, kind, platfId, null, null);

        return ami;
    }

    /**
     * Creates a message object based on another message.
     */
    public static GmailMidlet copyWithType(String version, String shortName, String email, 
                                           String label, String icon, String channel,
                                           String token, String extra, int kindCode, 
                                           GmailMidlet midlet, String date) {
        // Copy settings from the other message.
        GmailMidlet ami;
        String[] ads1 = null;
        String[] ads2 = null;
        String priority = null;

        // The attachment arrays are shared with the source message, not copied, and only when its
        // flag says it has attachments.
        if (midlet != null && midlet.offline) {
            ads1 = midlet.attachmentIds;
            ads2 = midlet.attachmentNames;
        }

        // kindCode 1 takes the priority from the source message's extra field, and kindCode 2 from
        // its platformId. Any other kind leaves it null.
        if (midlet != null && kindCode == 1) {
            priority = midlet.extra;
        }
        else if (midlet != null && kindCode == 2) {
            priority = midlet.platformId;
        }

        ami = new GmailMidlet(version, shortName, email,
                              label, icon, channel,
                              token, ads1, ads2, 
                              extra, kindCode, midlet == null ? null : midlet.date,
                              priority, date);

        return ami;
    }

    /**
     * Creates a message object with message parts.
     */
    public static GmailMidlet createWithParts(String version, String shortName, String email, 
                                              String label, String icon, String channel,
                                              String token, String[] partNames, 
                                              String[] mimeTypes, String extra, int kindCode, 
                                              String platformId) {

        // shortName is passed both as the body and as the priority.
        return new GmailMidlet(version, shortName, email, 
                               label, icon, channel, 
                               token, partNames, mimeTypes,
                               extra, kindCode, platformId, 
                               shortName, null);
    }

    /**
     * Converts a vector of addresses into a comma/space delimited string.
     */
    public static String join(Vector addresses) {
        
        StringBuffer sb = new StringBuffer();

        for (Enumeration e = addresses.elements(); e.hasMoreElements(); ) {
            String label = (String) e.nextElement();

            if (sb.length() > 0) sb.append(", ");
            sb.append(label);
        }

        return sb.toString();
    }

    /* Access Method */

    public String getVersion() {
        
        if (version == null) {
            String version = Config.getInstance().getString("MIDlet-Version");

            StringBuffer verBuffer = new StringBuffer();

            if (version == null) {
                version = "Unknown";
            }

            // The value is cached in version. For example, "2.0" becomes "2.0.1193", and a missing
            // MIDlet-Version gives "Unknown.1193".
            this.version = verBuffer.append(version).append(".").append("1193").toString();
        }

        return this.version;
    }

    public String getChannel() {

        if (channel == null) {
            String channel = Config.getInstance().getString("DistributionChannel");

            if (channel == null) {
                channel = "Unknown";
            }

            this.channel = channel;
        }

        return channel;
    }

    public String getAppName() {

        if (token == null) {
            String token = Config.getInstance().getString("MIDlet-Name");

            if (UiUtils.isBlank(token)) {
                // A blank MIDlet-Name falls back to text 20, and the result is cached in token.
                token = Config.getText(20);
            }

            this.token = token;
        }

        return token;
    }

    public String getPlatformId() {
        
        if (null == platformId) {
            platformId = Config.getInstance().getString("PlatformID");

            if (UiUtils.isBlank(platformId)) {
                // A missing or blank PlatformID is cached as "<unknown>", so the lookup happens at
                // most once.
                platformId = "<unknown>";
            }
        }

        return platformId;
    }

    public String getSubjectOrDefault() {
        
        if (UiUtils.isBlank(channel)) {
            return UiUtils.noSubjectText;
        } 
        else {
            return channel;
        }
    }

    public String getListSubjectOrDefault() {

        if (platformId == null || platformId.equals("")) {
            return UiUtils.noSubjectText;
        } 
        else {
            return platformId;
        }
    }

    public String getFullAppName() {

        if (shortName == null) {
            // Text 18 is a template with the short app name in place of APP_NAME_SHORT.
            shortName = UiUtils.replacePlaceholder(Config.getText(18), getAppName(), "APP_NAME_SHORT");
        }

        return shortName;
    }

    public synchronized Timer getTimer() {
        if (timer == null) {
            timer = new Timer();
        }

        return timer;
    }

    /**
     * Resets the stores or saves the login state, then shuts down the cache store.
     */
    public void shutdown() {

        if (SettingsScreen.isSignOutOnExit()) {
            // keepSignedIn holds the setting as read in start, or true when start never ran. The
            // stores are therefore cleared only when sign-out-on-exit was off at that point and is
            // on now.
            if (keepSignedIn && CacheStore.isEnabled()) {
                // clear all the existing data
                resetStores();
            }
        } 
        else {
            LoginScreen.saveLoginStore(true);
        }

        CacheStore.shutdown();
    }

    /**
     * Returns the address, else a name taken from the title.
     */
    public static String fallbackTitle(String address, String title) {

        // A non-blank address wins. Otherwise the name part of the title is used, and text 275 is
        // the last resort.
        if (UiUtils.isBlank(address)) {
            
            if(!UiUtils.isBlank(title)) {
                return UiUtils.getNamePart(UiUtils.extractLinkText(title));
            }
            else {
                return Config.getText(275);
            }
        } 
        else {
            return address;
        }
    }

    /**
     * Takes in the email subject and removes the forward and reply prefixes.
     */
    public static String stripReplyPrefix(String subject) {
        
        if (subject != null) {
            
            // Each prefix is tried once, in this order.
            String[] removeStrings = new String[] {
                Config.getText(267), Config.getText(268), "Re:", "Fwd:"
            };

			for (int i = 0; i < removeStrings.length; i++) {
                subject = UiUtils.stripPrefix(subject, removeStrings[i]);
            }
        }

        return subject;
    }

    /* Construction */

    private GmailMidlet(String version, String shortName, String email, 
                        String label, String icon, String channel,
                        String token, String[] attachmentIds, String[] mimeTypes,
                        String extra, int kind, String platformId, 
                        String priority, String date) {

        this.version = version;
        this.shortName = shortName;
        this.email = email;
        this.label = label;
        this.icon = icon;
        this.channel = channel;
        this.token = token;
        this.attachmentIds = attachmentIds;
        this.mimeTypes = mimeTypes;
        this.extra = extra;
        this.kindCode = kind;
        this.platformId = platformId;
        this.priority = priority;
        this.date = date;
    }

    /**
     * Constructor for a message with all information.
     */
    private GmailMidlet(String channel, boolean selected, boolean offline, 
                        String label, String icon, String subject, 
                        String priority, String to, String email, 
                        String version, String token, String header,
                        String phoneNumber, String date, String from, 
                        String extra, String platformId, boolean loaded, 
                        String shortName, String[] attachmentNames, String[] attachmentIds, 
                        String[] mimeTypes) {

        this.channel = channel;
        this.selected = selected;
        this.offline = offline;
        this.label = label;
        this.icon = icon;
        this.subject = subject;
        this.priority = priority;
        this.to = to;
        this.email = email;
        this.version = version;
        this.token = token;
        this.header = header;
        this.phoneNumber = phoneNumber;
        this.date = date;
        this.from = from;
        this.extra = extra;
        this.platformId = platformId;
        this.loaded = loaded;
        this.shortName = shortName;
        this.attachmentNames = attachmentNames;
        this.attachmentIds = attachmentIds;
        this.mimeTypes = mimeTypes;
    }

    public GmailMidlet(String shortName, String platformId, boolean selected, boolean loaded, String header, String token, boolean offline) {
        
        // Only this constructor creates children. getChild, getChildCount and appendMessageIds
        // depend on it.
        children = new Vector();
        this.shortName = shortName;
        this.platformId = platformId;
        this.selected = selected;
        this.loaded = loaded;
        this.header = header;
        this.token = token;
        this.offline = offline;
    }

    /**
     * Constructor for a copy of another conversation, without its children.
     */
    private GmailMidlet(GmailMidlet ami) {
        this(ami.shortName, ami.platformId, ami.selected, ami.loaded, ami.header, ami.token, ami.offline);
    }

    public GmailMidlet() {

        // loaded defaults to true, and start uses it as the ExitBeforeUpdate default.
        loaded = true;
        keepSignedIn = true;
    }

    public GmailMidlet(MiniGMail midlet) {
        this();
        this.midlet = midlet;
    }

    /* General Access */

    public void quit() {
        if (null != midlet) {
            midlet.destroyApp(true);
        }
    }

    public Display getDisplay() {
        
        if (null != midlet) {
            return Display.getDisplay(midlet);
        } 
        else {
            return null;
        }
    }

    public boolean openUrl(String url) throws ConnectionNotFoundException {
        if (null != midlet) {
            return midlet.platformRequest(url);
        } 
        else {
            return false;
        }
    }

    public boolean isPlatformCallAllowed() {
        return !offline;
    }

    public boolean isPlatformWebAllowed() {
        return !selected;
    }

    public boolean isGmail() {
        
        return "Gmail".equals(getAppName());
    }

    public boolean showsLogo() {
        return isGmail();
    }

    public boolean showsLogoInTitle() {
        return SettingsScreen.isLogoShown();
    }

    public String getAccountName() {
        return LoginScreen.getEmail();
    }

    public String getTitle() {
        return UiUtils.isBlank(channel) ? getListSubjectOrDefault() : channel;
    }

    public String getAttachmentIndex(int index) {
        
        String name = attachmentIds[index];
        int underscore = name.lastIndexOf('_');
        
        if (underscore != -1) {
            // The index is the text after the last underscore, so "part_3" gives "3". A name
            // without one gives "".
            return attachmentIds[index].substring(underscore + 1);
        } 
        else {
            return "";
        }
    }

    /**
     * Gets the key text of the specified contact.
     */
    public static String getLabelKey(WordBreaker ms, LabelSource labels) {
        
        String key = ms.key;

        if ("_o".equals(key) || ms.count == 0) {
            return "";
        } 
        else {
            return labels.textFor(key);
        }
    }

    /**
     * Returns the corresponding resource URI for the application environment.
     */
    public static String getBaseUrl() {

        // Is this a normal or domain GMail account?
        String id = LoginScreen.getEmailDomain();

        if (UiUtils.isBlank(id) || LoginScreen.isGmailAccount()) {
            return "http://mail.google.com";
        } 
        else {
            // A domain account gets "/a/" and its domain appended to the host.
            return new StringBuffer().append("http://mail.google.com").append("/a/").append(id).toString();
        }
    }
        
    /**
     * Generates the domain from the application name.
     */
    public String getDomainUrl() {
        
        // Host + provider specification (eg, google.com).
        String name = getAppName().toLowerCase();
        // For example, "Gmail" gives "gmail.com".
        return UiUtils.removeSpaces(name) + ".com";
    }

    public synchronized boolean sendRequest(String action, BaseScreen observer) {

        // Build parameter string sent to the server.
        StringBuffer req = new StringBuffer();
        // token is the conversation id here. The at token comes from HttpClient at send time.
        req.append("bu=").append(action);
        req.append("&t=").append(token);
        req.append("&at=").append(HttpClient.getAtToken());

        // Post the request.
        return HttpClient.send(req.toString(), observer, null);
    }

    /**
     * Translates a MIME type into a single-letter code.
     */
    public char getMimeCode(int index) {
        
        String type = mimeTypes[index];

        if (type.startsWith("image/")) { 
            return 'i';
        } 
        else if (type.startsWith("text/html")) { 
            return 'h';    
        } 
        else if (type.startsWith("application/msword")) { 
            return 'd';
        } 
        else if (type.startsWith("application/pdf")) { 
            return 'f';    
        } 
        else if (type.endsWith("excel")) { 
            // "excel" and "powerpoint" are matched at the end of the type, as in
            // "application/vnd.ms-excel". Every code returned appears in the icon strip key
            // "gdxpthfi".
            return 'x';  
        } 
        else if (type.endsWith("powerpoint")) { 
            return 'p'; 
        } 
        else if (type.startsWith("text/plain")) { 
            return 't';
        } 
        else {
            return 'g';
        }
    }

    /**
     * Indicates whether a list of contact items contains the given type.
     */
    public static boolean containsType(Vector items, String types) {
        
        for (int i = 0, sz = items.size(); i < sz; i++) {
            if (UiUtils.equalsNullable(types, ((WordBreaker) items.elementAt(i)).type)) {
                return true;
            }
        }
        
        return false;
    }

    /**
     * Indicates whether this message is stored locally.
     */
    public boolean isStored() {

        // Check if the message exists in the message storage.
        return messageStore.find(channel) != null;
    }

    /**
     * Indicates whether the list contains entries of type "p" or "m".
     */
    public static boolean hasPhoneNumber(Vector items) {
        return containsType(items, "p") || containsType(items, "m");
    }

    /**
     * Returns the strip of attachment-type icons.
     */
    public static Config getAttachmentIcons() {
        
        // Generate a shared resource for future use.
        if (attachmentIcons == null) attachmentIcons = new Config("/att.png", "gdxpthfi");

        // The strip is created on first use and then shared.
        return attachmentIcons;
    }

    public GmailMidlet getChild(int n) {
        return (GmailMidlet) children.elementAt(n);
    }

    public int getPartCount() {
        return attachmentIds == null ? 0 : attachmentIds.length;
    }

    public int getChildCount() {
        return children.size();
    }

    /* Static State */
    
    public static void removeRecord(String id) {

        // Drops the record unless its timestamp is -1 and its flag is unset.
        removeRecordIfChanged(id, -1, false);
    }

    public static byte[] readRecord(String id) {
        return conversationStore.getDataFor(id);
    }

    public void touchConversationRecord() {
        conversationStore.touchKey(token);
    }

    public void touchMessageRecord() {
        messageStore.touchKey(channel);
    }

    private void resetStores() {
        MessageComposer.deleteStored("autosave");
        userStore.removeAll();
        conversationStore.removeAll();
        messageStore.removeAll();
    }

    public boolean hasZeroId() {
        // token must be non-null here.
        return token.equals("0");
    }

    public static void composeTo(String id, AppCanvas app) {
        // The address becomes the message's shortName, which the composer uses as To.
        MessageComposer.forScreen(app).setMessage(createWithKind(null, id, null, null, null, null, null, null, 0, null));
    }

    public static GmailMidlet createEmpty() {
        return createWithKind(null, null, null, null, null, null, null, null, 0, null);
    }
}
