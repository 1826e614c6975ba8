package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.TimeZone;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/** One request to the mail service and its answer; the static part holds the queue, worker thread and cookie jar. */
public final class HttpClient implements Runnable {

    /* Protocol choices shared with stubs/MailServer.java. */
    public static final String PATH = "/mail/m";
    public static final String INBOX_QUERY = "l=Inbox";
    private static final String SESSION_COOKIE = "SID";
    private static final String TOKEN_COOKIE = "GMAIL_AT";
    private static final String LOGIN_MARKER = "L";
    private static final String UPGRADE_MARKER = "U";

    public static String loadingText = "Loading";
    public static String openingConversationText = "Opening conversation";

    /**
     * Requests waiting to run, oldest first. Also the lock that guards worker and active.
     */
    private static final Vector queue = new Vector();
    /**
     * Cookie name to value. persistent holds the names of cookies that came with Expires or
     * Max-Age, which is how writeCookies tells them apart.
     */
    private static final Hashtable cookies = new Hashtable();
    private static final Hashtable persistent = new Hashtable();
    private static Thread worker;
    private static HttpClient active;

    public final String query;
    private final ResponseListener listener;
    private final String text;
    private final boolean get;
    private boolean login;
    private boolean failed;
    private String error;
    private byte[] body;
    private DataInputStream in;
    private String peeked;
    private boolean hasPeek;
    private DrawSurface progress;

    private HttpClient(String query, ResponseListener listener, String text, boolean get) {
        this.query = query;
        this.listener = listener;
        this.text = text;
        this.get = get;
    }

    public static boolean send(String query, ResponseListener listener, String text) {
        return send(query, listener, text, true);
    }

    /**
     * Queues the request and returns at once, always true. The first call starts the one worker
     * thread, which loops forever, so requests run strictly in order.
     */
    public static boolean send(String query, ResponseListener listener, String text, boolean get) {
        synchronized (queue) {
            queue.addElement(new HttpClient(query, listener, text, get));
            if (worker == null) {
                // The worker is a bare instance with null fields; only its run() is used.
                worker = new Thread(new HttpClient(null, null, null, true));
                worker.start();
            }
            queue.notifyAll();
        }
        return true;
    }

    /** Starts the sign-in (or the first Inbox load on stored cookies); the answer goes to the inbox screen. */
    public static boolean login(ResponseListener inbox) {
        return send(INBOX_QUERY, inbox, hasSession() ? loadingText : LoginScreen.signInLabel);
    }

    public static boolean isBusy() {
        synchronized (queue) {
            // The dequeue and setting active happen under the same lock, so a request is never
            // seen as neither queued nor active.
            return active != null || !queue.isEmpty();
        }
    }

    public static String getAtToken() {
        String at = (String) cookies.get(TOKEN_COOKIE);
        return at == null ? "" : at;
    }

    public static boolean hasSession() {
        return cookies.get(SESSION_COOKIE) != null;
    }

    public static void clearCookies() {
        cookies.clear();
        persistent.clear();
    }

    /**
     * Replaces every cookie. The format matches writeCookies: a count, then name, value and
     * persistent flag for each cookie.
     */
    public static void readCookies(DataInput in) throws IOException {
        clearCookies();
        int n = in.readInt();
        for (int i = 0; i < n; i++) {
            String name = in.readUTF();
            cookies.put(name, in.readUTF());
            if (in.readBoolean()) {
                persistent.put(name, name);
            }
        }
    }

    /**
     * session selects cookies without an expiry and kept selects those with one; passing both true
     * writes every cookie.
     */
    public static void writeCookies(DataOutput out, boolean session, boolean kept) throws IOException {
        Vector names = new Vector();
        for (Enumeration e = cookies.keys(); e.hasMoreElements();) {
            String name = (String) e.nextElement();
            if (persistent.get(name) != null ? kept : session) {
                names.addElement(name);
            }
        }
        out.writeInt(names.size());
        for (int i = 0; i < names.size(); i++) {
            String name = (String) names.elementAt(i);
            out.writeUTF(name);
            out.writeUTF((String) cookies.get(name));
            out.writeBoolean(persistent.get(name) != null);
        }
    }

    public static boolean hasFailed(HttpClient r) {
        return r.failed;
    }

    public static void reportError(HttpClient r) {
        UiUtils.showMessage(DrawSurface.getHost(), UiUtils.title,
                "The mail server could not be reached (" + r.error + ").");
    }

    /* Worker thread: runs the queued requests one after the other. */
    public void run() {
        while (true) {
            HttpClient r;
            synchronized (queue) {
                // Cleared before waiting so isBusy turns false once the queue drains. An interrupt
                // is ignored and the wait resumes.
                active = null;
                while (queue.isEmpty()) {
                    try {
                        queue.wait();
                    } catch (InterruptedException e) {
                    }
                }
                r = (HttpClient) queue.elementAt(0);
                queue.removeElementAt(0);
                active = r;
            }
            r.execute();
        }
    }

    /**
     * On failure every listener except DetailsScreen gets the error dialog. Only DetailsScreen and
     * LabelSource still get onResponse, and they must check hasFailed.
     */
    private void execute() {
        showProgress();
        try {
            fetch();
        } catch (Throwable t) {
            failed = true;
            error = t.getMessage() == null ? t.toString() : t.getMessage();
        }
        hideProgress();
        try {
            if (failed) {
                if (listener instanceof MessageComposer) {
                    AppCanvas.setWaiting(true);
                }
                if (!(listener instanceof DetailsScreen)) {
                    reportError(this);
                }
                if (listener instanceof DetailsScreen || listener instanceof LabelSource) {
                    listener.onResponse(this);
                }
            } else if (LOGIN_MARKER.equals(peekUTF())) {
                readUTF();
                AppCanvas controller = DrawSurface.getHost().mainView;
                AppCanvas.setBlocked(false);
                controller.clearStack();
                controller.setInteractive(true);
                ((LoginScreen) controller.getScreen(5)).readState(this);
            } else {
                // The answer was not a sign-in request, so the captcha token is not sent again.
                if (login) {
                    LoginScreen.setCaptchaToken(null);
                }
                if (UPGRADE_MARKER.equals(peekUTF())) {
                    readUTF();
                    UpgradeForm.applyUpgradeCommand(this);
                } else if (listener != null) {
                    listener.onResponse(this);
                }
            }
        } catch (OutOfMemoryError e) {
            UiUtils.stopBusy(DrawSurface.getHost());
        } catch (Throwable t) {
            UiUtils.showError(DrawSurface.getHost(), null, t);
        }
    }

    private void fetch() throws IOException {
        StringBuffer q = new StringBuffer(query);
        String email = LoginScreen.getEmail();
        // Credentials are added only while there is no session cookie. login then forces POST, so
        // they never appear in the URL.
        if (!hasSession() && !UiUtils.isBlank(email)) {
            login = true;
            q.append("&Email=").append(WebUtil.urlEncode(email))
             .append("&Passwd=").append(WebUtil.urlEncode(LoginScreen.getPassword()));
            if (LoginScreen.getCaptchaToken() != null) {
                q.append("&logintoken=").append(WebUtil.urlEncode(LoginScreen.getCaptchaToken()))
                 .append("&logincaptcha=").append(WebUtil.urlEncode(LoginScreen.getCaptcha()));
            }
        }
        String stats = EventLog.buildQuery("ev");
        if (stats.length() > 0) {
            q.append('&').append(stats);
        }
        boolean post = login || !get;
        String url = GmailMidlet.getBaseUrl() + PATH;
        HttpConnection c = null;
        InputStream is = null;
        try {
            c = (HttpConnection) Connector.open(post ? url : url + "?" + q.toString());
            c.setRequestMethod(post ? HttpConnection.POST : HttpConnection.GET);
            String cookie = cookieHeader();
            if (cookie.length() > 0) {
                c.setRequestProperty("Cookie", cookie);
            }
            if (post) {
                byte[] data = q.toString().getBytes("UTF-8");
                c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                c.setRequestProperty("Content-Length", String.valueOf(data.length));
                OutputStream os = c.openOutputStream();
                try {
                    os.write(data);
                } finally {
                    os.close();
                }
            }
            int status = c.getResponseCode();
            // Cookies are taken from every answer, including non-200 ones, before the status check
            // throws.
            for (int i = 0; ; i++) {
                String key = c.getHeaderFieldKey(i);
                if (key == null) {
                    break;
                }
                if (key.toLowerCase().equals("set-cookie")) {
                    storeCookie(c.getHeaderField(i));
                }
            }
            if (status != HttpConnection.HTTP_OK) {
                throw new IOException("HTTP " + status);
            }
            is = c.openInputStream();
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int n;
            // The loop ends on -1 (end of stream) and also on 0.
            while ((n = is.read(buf)) > 0) {
                bos.write(buf, 0, n);
            }
            // The whole answer is buffered so the connection can close before any parsing.
            body = bos.toByteArray();
            in = new DataInputStream(new ByteArrayInputStream(body));
        } finally {
            if (is != null) {
                is.close();
            }
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * Every stored cookie is sent, whatever its domain, path or expiry, in hashtable order, e.g.
     * "SID=x; GMAIL_AT=y".
     */
    private static String cookieHeader() {
        StringBuffer b = new StringBuffer();
        for (Enumeration e = cookies.keys(); e.hasMoreElements();) {
            String name = (String) e.nextElement();
            if (b.length() > 0) {
                b.append("; ");
            }
            b.append(name).append('=').append(cookies.get(name));
        }
        return b.toString();
    }

    /**
     * Only the text before the first ';' is the name=value pair. A header with no '=' or a leading
     * '=' is ignored. An empty value, max-age=0 or a past Expires deletes the cookie. Otherwise
     * the cookie counts as persistent when it has Expires or Max-Age.
     */
    private static void storeCookie(String header) {
        int semi = header.indexOf(';');
        String pair = semi < 0 ? header : header.substring(0, semi);
        int eq = pair.indexOf('=');
        if (eq <= 0) {
            return;
        }
        String name = pair.substring(0, eq).trim();
        String value = pair.substring(eq + 1).trim();
        // Lowercased so the attribute tests and the month names match in any case.
        String attrs = semi < 0 ? "" : header.substring(semi).toLowerCase();
        if (value.length() == 0 || attrs.indexOf("max-age=0") >= 0 || expiry(attrs) < System.currentTimeMillis()) {
            cookies.remove(name);
            persistent.remove(name);
            return;
        }
        cookies.put(name, value);
        if (attrs.indexOf("expires=") >= 0 || attrs.indexOf("max-age=") >= 0) {
            persistent.put(name, name);
        } else {
            persistent.remove(name);
        }
    }

    /** The time of the cookie's Expires date ("Wdy, DD Mon YYYY HH:MM:SS GMT", or DD-Mon-YYYY); MAX_VALUE without one. */
    private static long expiry(String attrs) {
        int at = attrs.indexOf("expires=");
        if (at < 0) {
            return Long.MAX_VALUE;
        }
        try {
            // After the weekday comma, and with '-' turned into spaces, both date forms share one
            // layout "dd mon yyyy hh:mm:ss". Day is at 0-1, month at 3-5, year at 7-10, hour at
            // 12-13, minute at 15-16 and second at 18-19.
            String d = attrs.substring(attrs.indexOf(',', at) + 1).trim().replace('-', ' ');
            Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
            c.set(Calendar.YEAR, Integer.parseInt(d.substring(7, 11)));
            // "jan" is found at 0 and gives 0; "dec" is found at 33 and gives 11. This matches
            // Calendar's 0-based months.
            c.set(Calendar.MONTH, "janfebmaraprmayjunjulaugsepoctnovdec".indexOf(d.substring(3, 6)) / 3);
            c.set(Calendar.DAY_OF_MONTH, Integer.parseInt(d.substring(0, 2)));
            c.set(Calendar.HOUR_OF_DAY, Integer.parseInt(d.substring(12, 14)));
            c.set(Calendar.MINUTE, Integer.parseInt(d.substring(15, 17)));
            c.set(Calendar.SECOND, Integer.parseInt(d.substring(18, 20)));
            return c.getTime().getTime();
        } catch (RuntimeException e) {
            return Long.MAX_VALUE;
        }
    }

    private void showProgress() {
        // A request without text runs silently. An open dialog is never covered by the progress
        // dialog.
        if (text == null || AppCanvas.getCurrentDialog() != null) {
            return;
        }
        BaseScreen owner = DrawSurface.getHost().mainView.getCurrentScreen();
        if (owner != null) {
            progress = new DrawSurface(owner, text, null, null, null, '\0', true, false);
            AppCanvas.setDialog(progress);
        }
    }

    private void hideProgress() {
        // The progress dialog is dismissed only if it is still on top, so a dialog opened
        // meanwhile stays.
        if (progress != null && AppCanvas.getCurrentDialog() == progress) {
            progress.dismiss(true);
        }
        progress = null;
    }

    /** The next raw string of the answer (the look-ahead first). */
    public String readUTF() throws IOException {
        // A pending look-ahead is returned before reading on from the stream.
        if (hasPeek) {
            hasPeek = false;
            return peeked;
        }
        if (in == null) {
            throw new EOFException();
        }
        return in.readUTF();
    }

    /** The next raw string without consuming it, or null at the end of the answer. */
    public String peekUTF() {
        if (!hasPeek) {
            try {
                // Any IOException, including the end of data, gives null and leaves no look-ahead.
                peeked = readUTF();
                hasPeek = true;
            } catch (IOException e) {
                return null;
            }
        }
        return peeked;
    }

    /** The next string, unescaped, without consuming it, or null at the end. */
    public String peekString() {
        String s = peekUTF();
        // One leading "b" is stripped, e.g. "bHello" gives "Hello"; a string without it comes back
        // unchanged.
        return s != null && s.startsWith("b") ? s.substring(1) : s;
    }

    public boolean hasMore() {
        try {
            // A pending look-ahead counts as more, even when the stream is used up.
            return hasPeek || (in != null && in.available() > 0);
        } catch (IOException e) {
            return false;
        }
    }

    /** The next string, unescaped; throws EOFException (undeclared) at the end. */
    public String readString() {
        try {
            String s = readUTF();
            return s.startsWith("b") ? s.substring(1) : s;
        } catch (IOException e) {
            // The checked IOException passes through undeclared, so callers may see EOFException
            // without a throws clause.
            throw sneakyThrow(e);
        }
    }

    public byte[] readBytes(int n) {
        byte[] b = new byte[n];
        try {
            // With no answer the array stays n zero bytes.
            if (in != null) {
                in.readFully(b);
            }
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
        return b;
    }

    /** The rest of the answer as raw bytes. */
    public byte[] getBody() {
        try {
            // Returns only the bytes still unread; a string already taken by peekUTF is not
            // included.
            return readBytes(in == null ? 0 : in.available());
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Plain substring test on the whole query, e.g. "l=In" matches "l=Inbox".
     */
    public boolean hasParam(String s) {
        return query.indexOf(s) >= 0;
    }

    public boolean contains(String s) {
        return hasParam(s);
    }

    public boolean isLoginRequest() {
        return login;
    }

    public String getText() {
        return text;
    }

    /**
     * Throws any Throwable without declaring it. The return type only lets callers write "throw
     * sneakyThrow(e)".
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
        throw (T) thrown;
    }
}
