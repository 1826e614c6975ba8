package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.midlet.MIDlet;

/** Platform singleton, text table and helpers; also token reader, icon strip, settings and in-memory storage. */
public final class Config implements Storage {

    // platform: key codes and device flags
    public static int softLeft = -6, softRight = -7;
    /**
     * Aliases of the three key codes. setSoftKeys sets them together.
     */
    public static int softKey1 = -6, softKey2 = -7, keyPrev = -6, keyNext = -7, firstMenuKey = -6, secondMenuKey = -7;
    public static int backKey = -6, okKey = -7, closeKey = -7;
    public static int KEY_SELECT = -5, fire = -5, clickKey = -5;
    /**
     * -9999 means there is no call key, so isCallKey never matches.
     */
    public static int callKey = -9999;
    public static boolean rtlLayout, swapSoftKeys, menuOnLeft;
    public static boolean nativeCommands, simpleMode, noShortcutKeys, extraCreditEnabled;
    public static boolean repaintEnabled = true;

    private static Config instance;
    private static MIDlet midlet;
    private static String[] texts;
    private static final String SETTINGS = "SettingsStore";

    private Storage storage;
    private DrawSurface factory;
    private boolean jpeg = true;

    private Config() {
    }

    public static void init(MIDlet m) {
        midlet = m;
        getInstance();
        String p = System.getProperty("microedition.platform");
        // Platforms whose name contains this word use -21/-22/-20 for left, right and select. All
        // others use -6/-7/-5.
        if (p != null && p.toLowerCase().indexOf("motorola") >= 0) {
            setSoftKeys(-21, -22, -20);
        } else {
            setSoftKeys(-6, -7, -5);
        }
    }

    private static void setSoftKeys(int left, int right, int select) {
        softLeft = softKey1 = keyPrev = firstMenuKey = left;
        softRight = softKey2 = keyNext = secondMenuKey = right;
        // menuOnLeft decides which soft key is back and which is ok. It is read only here, so it
        // must be set before init.
        backKey = menuOnLeft ? right : left;
        okKey = closeKey = menuOnLeft ? left : right;
        KEY_SELECT = fire = clickKey = select;
    }

    public static synchronized Config getInstance() {
        if (instance == null) {
            instance = new Config();
        }
        return instance;
    }

    public static Config getPlatform() {
        return getInstance();
    }

    public static Config get() {
        return getInstance();
    }

    public static Config getKeyMap() {
        return getInstance();
    }

    /**
     * Reads an application property through the MIDlet. Gives null before init.
     */
    public String getString(String key) {
        return midlet == null ? null : midlet.getAppProperty(key);
    }

    public static boolean getBoolean(String key, boolean def) {
        String v = getInstance().getString(key);
        if (isBlank(v)) {
            return def;
        }
        v = v.trim();
        // Only "true" or "yes" in any case, or "1", count as true. Any other non-blank value is
        // false.
        return "true".equalsIgnoreCase(v) || "yes".equalsIgnoreCase(v) || "1".equals(v);
    }

    public long getLong(String key, long def) {
        String v = getString(key);
        try {
            return v == null ? def : Long.parseLong(v.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    public synchronized Storage getStorage() {
        if (storage == null) {
            storage = new RecordStorage();
        }
        return storage;
    }

    public synchronized DrawSurface getImageFactory() {
        if (factory == null) {
            factory = new DrawSurface();
        }
        return factory;
    }

    public FontFactory getComponentFactory() {
        return getImageFactory();
    }

    public boolean isJpeg() {
        return jpeg;
    }

    public boolean isJFlagSet() {
        return jpeg;
    }

    public static String getLocale() {
        String locale = System.getProperty("microedition.locale");
        return isBlank(locale) ? "en" : locale;
    }

    public static String getLanguage() {
        String locale = getLocale();
        int i = locale.indexOf('-');
        if (i < 0) {
            i = locale.indexOf('_');
        }
        return (i < 0 ? locale : locale.substring(0, i)).toLowerCase();
    }

    // key classification; game actions as in Canvas (1 up, 2 left, 5 right, 6 down, 8 fire)
    public int getKeyType(Canvas canvas, int key) {
        // The select code is always FIRE. An invalid key code that makes getGameAction throw gives
        // 0.
        if (key == KEY_SELECT) {
            return Canvas.FIRE;
        }
        try {
            return canvas.getGameAction(key);
        } catch (RuntimeException e) {
            return 0;
        }
    }

    public int translateKey(Canvas canvas, int key) {
        return getKeyType(canvas, key);
    }

    public int getAction(Canvas canvas, int key) {
        return getKeyType(canvas, key);
    }

    public boolean isFireKey(Canvas canvas, int key) {
        return key == KEY_SELECT || getKeyType(canvas, key) == Canvas.FIRE;
    }

    public boolean isMenuKey(Canvas canvas, int key) {
        return isFireKey(canvas, key);
    }

    public boolean matchesKey(Canvas canvas, int key) {
        return isFireKey(canvas, key);
    }

    public boolean matches(Canvas canvas, int key) {
        return isFireKey(canvas, key);
    }

    public boolean handleKey(Canvas canvas, int key) {
        return isFireKey(canvas, key);
    }

    public static boolean isCallKey(int key) {
        return callKey != -9999 && key == callKey;
    }

    public static boolean isActionKey(int key) {
        return key == KEY_SELECT;
    }

    public static boolean isNavigationKey(int key) {
        return callKey != -9999 && key == callKey;
    }

    public static boolean isSpecialKey(int key) {
        return isNavigationKey(key);
    }

    // the text table: /text.txt, UTF-8, one "index=text" a line ("\n" and "\\" escaped)
    public static String getString(int id) {
        String[] t = table();
        // Missing, out-of-range or never-loaded ids give "", never null.
        return id >= 0 && id < t.length && t[id] != null ? t[id] : "";
    }

    public static String getText(int id) {
        return getString(id);
    }

    public static String decode(int id) {
        return getString(id);
    }

    /**
     * Loaded once, on first use. A missing file or a read error leaves a zero-length table (max
     * stays -1), so every text is "".
     */
    private static synchronized String[] table() {
        if (texts == null) {
            Hashtable lines = new Hashtable();
            int max = -1;
            InputStream in = Config.class.getResourceAsStream("/text.txt");
            try {
                if (in != null) {
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    byte[] buf = new byte[1024];
                    for (int n; (n = in.read(buf)) > 0; ) {
                        bytes.write(buf, 0, n);
                    }
                    String all = new String(bytes.toByteArray(), "UTF-8");
                    for (int start = 0, end; start < all.length(); start = end + 1) {
                        end = all.indexOf('\n', start);
                        if (end < 0) {
                            end = all.length();
                        }
                        String line = all.substring(start, end);
                        int eq = line.indexOf('=');
                        // Only lines starting with a digit and holding '=' are used. A key that is
                        // not a number parses to 0.
                        if (eq > 0 && line.charAt(0) >= '0' && line.charAt(0) <= '9') {
                            int id = parseInt(line.substring(0, eq).trim());
                            lines.put(new Integer(id), unescape(line.substring(eq + 1)));
                            // On duplicate ids the later line wins. Ids never listed stay null in
                            // the array.
                            max = Math.max(max, id);
                        }
                    }
                }
            } catch (IOException e) {
            } finally {
                closeQuietly(in);
            }
            String[] t = new String[max + 1];
            for (Enumeration e = lines.keys(); e.hasMoreElements(); ) {
                Integer id = (Integer) e.nextElement();
                t[id.intValue()] = (String) lines.get(id);
            }
            texts = t;
        }
        return texts;
    }

    private static String unescape(String s) {
        // Drops the CR of CRLF line ends.
        if (s.endsWith("\r")) {
            s = s.substring(0, s.length() - 1);
        }
        if (s.indexOf('\\') < 0) {
            return s;
        }
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // "\n" becomes a newline and a backslash before any other character yields that
            // character. A lone trailing backslash is kept.
            if (c == '\\' && i + 1 < s.length()) {
                c = s.charAt(++i);
                b.append(c == 'n' ? '\n' : c);
            } else {
                b.append(c);
            }
        }
        return b.toString();
    }

    // static helpers
    public static int parseInt(String s) {
        try {
            return s == null ? 0 : Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static int parseNumber(String s) {
        return parseInt(s);
    }

    public static long parseLong(String s) {
        try {
            return s == null ? 0 : Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static boolean parseBoolean(String s) {
        // Only the exact string "T" is true.
        return "T".equals(s);
    }

    public static boolean parseFlag(String s) {
        return parseBoolean(s);
    }

    public static boolean isBlank(String s) {
        return s == null || s.trim().length() == 0;
    }

    public static void closeQuietly(InputStream s) {
        try {
            if (s != null) {
                s.close();
            }
        } catch (IOException e) {
        }
    }

    public static void closeQuietly(OutputStream s) {
        try {
            if (s != null) {
                s.close();
            }
        } catch (IOException e) {
        }
    }

    public static void closeStream(OutputStream s) {
        closeQuietly(s);
    }

    // token reader over an HttpClient (which keeps the look-ahead) or a DataInput
    private Object source;
    private String peeked;
    private boolean hasPeek;
    private String replacement;
    public DataOutput writer;

    public Config(HttpClient source) {
        this.source = source;
    }

    public Config(DataInput source) {
        this.source = source;
    }

    public Config(Object source) throws EOFException {
        this.source = source;
        // Throws EOFException when the source is empty from the start.
        if (peek() == null) {
            throw new EOFException();
        }
    }

    public String peek() {
        // An HttpClient keeps its own look-ahead, so hasPeek is used only for other sources.
        if (source instanceof HttpClient) {
            return ((HttpClient) source).peekString();
        }
        if (!hasPeek) {
            try {
                peeked = UiUtils.readString(source);
            } catch (Exception e) {
                // End of data gives null and leaves nothing peeked, so the next peek reads again.
                // Other exceptions are rethrown unchecked.
                if (e instanceof EOFException) {
                    return null;
                }
                throw sneakyThrow(e);
            }
            hasPeek = true;
        }
        return peeked;
    }

    public String peekString() {
        return peek();
    }

    public String peekType() {
        return peek();
    }

    public String readString() {
        String s;
        if (hasPeek) {
            s = peeked;
            hasPeek = false;
            peeked = null;
        } else {
            try {
                s = UiUtils.readString(source);
            } catch (Exception e) {
                throw sneakyThrow(e);
            }
        }
        // While a writer is set, each consumed token is copied to it through escapeMarker. A value
        // from recordNextAs takes its place.
        if (writer != null) {
            try {
                writer.writeUTF(UiUtils.escapeMarker(replacement != null ? replacement : s));
            } catch (IOException e) {
                throw sneakyThrow(e);
            }
        }
        // A replacement covers one token only.
        replacement = null;
        return s;
    }

    public String readField() {
        return readString();
    }

    public boolean hasMore() {
        if (source instanceof HttpClient) {
            return ((HttpClient) source).hasMore();
        }
        return peek() != null;
    }

    public boolean isNetworkSource() {
        return source instanceof HttpClient;
    }

    public boolean isFromNetwork() {
        return isNetworkSource();
    }

    public DataOutput setWriter(DataOutput out) {
        DataOutput old = writer;
        writer = out;
        return old;
    }

    public DataOutput setRecorder(DataOutput out) {
        return setWriter(out);
    }

    /** Records the given value in place of the pending token when it is consumed. */
    public void recordNextAs(String value) {
        replacement = value;
    }

    /** Ends a record; records follow back to back, the end of the data ends the stream. */
    public void nextRecord() throws IOException {
        replacement = null;
    }

    // icon strip: one PNG with an equal-width cell for each character of chars
    private String path;
    private String chars;
    private DrawSurface strip;

    public Config(String path, String chars) {
        this.path = path;
        this.chars = chars;
    }

    private DrawSurface strip() {
        // Loading is tried once. On failure the path is cleared, so it is never retried and isIcon
        // stays false.
        if (strip == null && path != null) {
            try {
                strip = Widget.loadImage(path);
                if (strip.image == null) {
                    strip = null;
                }
            } catch (Exception e) {
                strip = null;
            }
            if (strip == null) {
                path = null;
            }
        }
        return strip;
    }

    public boolean isIcon(char c) {
        return c != 0 && chars != null && chars.indexOf(c) >= 0 && strip() != null;
    }

    public boolean hasIcon(char c) {
        return isIcon(c);
    }

    public int iconWidth(char c) {
        // Cell width is the strip width over the number of chars. Example: a 120 px strip for six
        // chars gives 20.
        return isIcon(c) ? strip.getImageWidth() / chars.length() : 0;
    }

    public int getIconWidth(char c) {
        return iconWidth(c);
    }

    public int charWidth(char c) {
        return iconWidth(c);
    }

    public int iconHeight(char c) {
        return isIcon(c) ? strip.getImageHeight() : 0;
    }

    public int getIconHeight(char c) {
        return iconHeight(c);
    }

    public int charHeight(char c) {
        return iconHeight(c);
    }

    public void drawIcon(char c, DrawSurface g, int x, int y) {
        if (isIcon(c)) {
            int w = iconWidth(c);
            Rect clip = Rect.fromClip(g);
            g.clipRect(x, y, w, strip.getImageHeight());
            // The strip is shifted left by the cell index times the width, so only that cell shows
            // through the clip. Example: the third char with 20 px cells draws at x - 40.
            g.drawImage(strip, x - chars.indexOf(c) * w, y);
            Rect.restoreClip(g, clip);
        }
    }

    public void drawGlyph(char c, DrawSurface g, int x, int y) {
        drawIcon(c, g, x, y);
    }

    // settings model, kept in the preferences under "SettingsStore" with the folders chosen for the menu
    public boolean signOutOnExit, fetchOnlyNewMail, largeText, confirmActions, tagline, showLogoInTitle = true;

    public Config(boolean signOutOnExit, boolean fetchOnlyNewMail, boolean largeText, boolean confirmActions) {
        this.signOutOnExit = signOutOnExit;
        this.fetchOnlyNewMail = fetchOnlyNewMail;
        this.largeText = largeText;
        this.confirmActions = confirmActions;
    }

    /** Loads the settings: from the preferences when stored there, else from the old record store. */
    public void load(boolean inPreferences) {
        Storage s = getInstance().getStorage();
        // Preferences are read with readAll, and the older file of the same name with readBytes.
        byte[] data = inPreferences ? s.readAll(SETTINGS) : s.readBytes(SETTINGS);
        if (data != null) {
            try {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
                signOutOnExit = in.readBoolean();
                fetchOnlyNewMail = in.readBoolean();
                largeText = in.readBoolean();
                confirmActions = in.readBoolean();
                tagline = in.readBoolean();
                showLogoInTitle = in.readBoolean();
                // The field order must match save. A count of -1 means no folders were stored, and
                // the selection is left unchanged.
                int n = in.readInt();
                if (n >= 0) {
                    Vector folders = new Vector();
                    for (int i = 0; i < n; i++) {
                        folders.addElement(in.readUTF());
                    }
                    MailboxScreen.setSelectedFolders(folders);
                }
            } catch (IOException e) {
            }
        }
        // The text size is applied even when nothing was stored.
        Palette.setSmallText(!largeText);
    }

    public void save(boolean flush) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeBoolean(signOutOnExit);
            out.writeBoolean(fetchOnlyNewMail);
            out.writeBoolean(largeText);
            out.writeBoolean(confirmActions);
            out.writeBoolean(tagline);
            out.writeBoolean(showLogoInTitle);
            Vector folders = MailboxScreen.getSelectedFolders();
            // A null folder list is written as -1, which load then skips.
            out.writeInt(folders == null ? -1 : folders.size());
            for (int i = 0; folders != null && i < folders.size(); i++) {
                out.writeUTF((String) folders.elementAt(i));
            }
            Storage s = getInstance().getStorage();
            // Settings are always written to the preferences.
            s.write(SETTINGS, bytes.toByteArray());
            if (flush) {
                s.flush();
            }
        } catch (IOException e) {
        }
        Palette.setSmallText(!largeText);
    }

    // in-memory storage: preferences and files in two tables
    private Hashtable prefs, files;

    /**
     * The flags are unused. They only set this constructor apart from the others.
     */
    public Config(boolean a, boolean b, boolean c) {
        prefs = new Hashtable();
        files = new Hashtable();
    }

    public synchronized void flush() {
    }

    public synchronized boolean write(String key, byte[] data) {
        if (data == null) {
            // Null data removes the preference.
            prefs.remove(key);
        } else {
            prefs.put(key, data);
        }
        return true;
    }

    public synchronized byte[] readAll(String key) {
        return (byte[]) prefs.get(key);
    }

    /** Deletes the file; tells whether it existed. */
    public synchronized boolean delete(String key) {
        // Only files are affected. Preferences are kept.
        return files.remove(key) != null;
    }

    public synchronized int getLength(String key) {
        byte[] data = (byte[]) files.get(key);
        // -1 when there is no such file.
        return data == null ? -1 : data.length;
    }

    public synchronized void deleteAll(String prefix) {
        // Keys are collected first, so removing them does not disturb the enumeration.
        String[] keys = listKeys(prefix);
        for (int i = 0; i < keys.length; i++) {
            files.remove(keys[i]);
        }
    }

    public synchronized int appendBytes(byte[] data, String key) {
        // Appends by rewriting the joined bytes. Returns the new total length, or -2 when memory
        // runs out.
        return writeBytesTo(RecordStorage.join((byte[]) files.get(key), data), key);
    }

    public synchronized int writeBytesTo(byte[] data, String key) {
        try {
            // A copy is stored, so later changes to the caller's array do not reach the stored
            // bytes.
            byte[] copy = new byte[data.length];
            System.arraycopy(data, 0, copy, 0, data.length);
            files.put(key, copy);
            return copy.length;
        } catch (OutOfMemoryError e) {
            return -2;
        }
    }

    public synchronized byte[] readBytes(String key) {
        return (byte[]) files.get(key);
    }

    public synchronized String[] listKeys(String prefix) {
        Vector keys = new Vector();
        for (Enumeration e = files.keys(); e.hasMoreElements(); ) {
            String key = (String) e.nextElement();
            if (key.startsWith(prefix)) {
                keys.addElement(key);
            }
        }
        String[] result = new String[keys.size()];
        keys.copyInto(result);
        return result;
    }

    /**
     * Throws any Throwable, checked ones included, without declaring it. The return type lets
     * callers write "throw sneakyThrow(e)" so the method visibly ends there.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
