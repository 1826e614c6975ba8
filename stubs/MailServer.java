/*
 * MailServer: a stand-in for the mail service at http://mail.google.com, for local runs and tests of MiniGMail.
 * It is a small real mail server: it loads accounts, labels, contacts (with photos), conversations and messages
 * (with bodies and attachments) from stubs/mail-data.txt, keeps them in memory, and answers every request the
 * client makes in the client's protocol. It listens on 127.0.0.1 and is used as the client's HTTP proxy
 * (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=<port>), so request lines carry the full URL
 * ("GET http://mail.google.com/mail/m?... HTTP/1.1"); a plain path is accepted too.
 *
 * Run:   java stubs/MailServer.java <port> [stubs/mail-data.txt] [options]
 * Test:  MailServer s = MailServer.start(0, "stubs/mail-data.txt", "--quiet"); s.getPort(); ...; s.stop();
 *        State is public (s.account("alice@gmail.com").convs, s.list(...), s.deliver(...), s.lastCaptcha, options,
 *        s.expireCookie: a cookie the next answer deletes).
 * Options: --page N (list page size, 8)  --captcha-after N (wrong passwords before a CAPTCHA, 3)
 *          --truncate N (body characters sent before the "fetchall" link, 1500)  --send-limit N (then UsageException)
 *          --upgrade VERSION URL MESSAGE (optional-upgrade block)  --bulletin TEXT  --force-upgrade URL MESSAGE  --quiet
 *
 * Protocol choices that the client code does not hold (unnamed.HttpClient uses the same):
 *  - one endpoint, <base>/mail/m (also /a/<domain>/mail/m); GET with a query, or POST with a form body; both are merged.
 *  - sign-in parameters Email, Passwd, and logintoken + logincaptcha (the CAPTCHA token and answer), sent (POST) with
 *    any request made without a session cookie. Cookies: SID (session) and GMAIL_AT (the at= token, checked on bu=).
 *  - an answer that starts with "L" is a sign-in state for LoginScreen.readState: cmd ("C" CAPTCHA, "B" bad password,
 *    "S" session ended), message, and for "C" the token and then the image bytes; "U" is a forced upgrade (message, url).
 *  - lists: l=<label> (Inbox, Starred, Sent Mail, All Mail, Spam, Trash or a user label; Inbox when absent),
 *    s=q&q=<words> (search), st=<offset>, mts=<newest cached conversation timestamp> (-> NO_CHANGE when nothing newer).
 *    The list's state string is "l=<label>" or "s=q&q=<words>". A conversation's version n = its newest message time.
 *  - a message's url field is "?msg=<id>#m_<id>"; attachment part ids are "<msgId>_<index>" (attid=<index>, th=<msgId>).
 *  - contacts list: v=cl -> count, count x (contact id, name, e-mail), one row per e-mail address.
 *  - attachment: view=att -> "I" + the image bytes (PNG, JPEG when j=1) or "X" + the text as UTF-8 bytes.
 *  - send: the tagline sln= is appended to the body; reply (haot=qt) and forward (haot=ft) quote the message rm=.
 *  - all strings are DataOutput.writeUTF, a leading "b" doubled (UiUtils.escapeMarker); contact values likewise.
 */
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

public class MailServer {
    public static final String PATH = "/mail/m";
    public static final String SESSION_COOKIE = "SID", TOKEN_COOKIE = "GMAIL_AT";
    public static final String[] FOLDERS = {"Inbox", "Starred", "Sent Mail", "All Mail", "Spam", "Trash"};

    public static class Account {
        public String email, password, name;
        public final List<String> labels = new ArrayList<>();
        public final List<Contact> contacts = new ArrayList<>();
        public final List<Conv> convs = new ArrayList<>();
    }
    public static class Contact {
        public String id, name, photo = "";
        public final List<String[]> parts = new ArrayList<>(); // kind, label, value
    }
    public static class Conv {
        public String id, subject;
        public final Set<String> labels = new LinkedHashSet<>();
        public boolean trash, spam, muted;
        public final List<Msg> msgs = new ArrayList<>();
        public long version() { long v = 0; for (Msg m : msgs) v = Math.max(v, m.date); return v; }
        public boolean read() { for (Msg m : msgs) if (!m.read) return false; return true; }
        public boolean starred() { for (Msg m : msgs) if (m.starred) return true; return false; }
        public boolean hasAttachments() { for (Msg m : msgs) if (!m.atts.isEmpty()) return true; return false; }
    }
    public static class Msg {
        public String id, from, to = "", cc = "", bcc = "", replyTo = "", phone = "", subject = "", body = "";
        public long date;
        public boolean read = true, starred;
        public final List<String[]> atts = new ArrayList<>(); // name, mime, spec ("text:..." or "image:WxH:#rrggbb:caption")
    }

    public final List<Account> accounts = new ArrayList<>();
    public int pageSize = 8, captchaAfter = 3, truncate = 1500, sendLimit = -1;
    public String upgradeVersion, upgradeUrl, upgradeMessage, bulletin, forceUrl, forceMessage;
    public volatile String lastCaptcha;
    public volatile String expireCookie; // a cookie the next answer deletes, sent with an Expires date in the past
    public final List<String> requests = Collections.synchronizedList(new ArrayList<>()); // each request's parameters, in order
    public boolean quiet;
    private final Map<String, Integer> failures = new HashMap<>();
    private final Map<String, String> captchas = new HashMap<>();
    private final Set<String> bulletinSeen = new HashSet<>();
    private final Random random = new Random();
    private long nextId = 0x1180000000L;
    private ServerSocket socket;

    static { System.setProperty("java.awt.headless", "true"); }

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: java stubs/MailServer.java <port> [stubs/mail-data.txt] [options]");
            System.exit(2);
        }
        boolean hasData = args.length > 1 && !args[1].startsWith("--");
        String[] options = Arrays.copyOfRange(args, hasData ? 2 : 1, args.length);
        MailServer s = start(Integer.parseInt(args[0]), hasData ? args[1] : null, options);
        System.out.println("MailServer: stand-in mail service on 127.0.0.1:" + s.getPort() + " (use it as the HTTP proxy)");
        Thread.currentThread().join();
    }

    /** Starts a server on the port (0 = any free port) with the data file (null = stubs/mail-data.txt). */
    public static MailServer start(int port, String dataFile, String... options) throws IOException {
        MailServer s = new MailServer();
        s.load(Paths.get(dataFile == null ? "stubs/mail-data.txt" : dataFile));
        s.options(options);
        s.socket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        Thread t = new Thread(s::acceptLoop, "MailServer");
        t.setDaemon(true);
        t.start();
        return s;
    }

    public int getPort() { return socket.getLocalPort(); }

    public void stop() {
        try { socket.close(); } catch (IOException e) { }
    }

    void options(String[] o) {
        for (int i = 0; i < o.length; i++) {
            switch (o[i]) {
                case "--page": pageSize = Integer.parseInt(o[++i]); break;
                case "--captcha-after": captchaAfter = Integer.parseInt(o[++i]); break;
                case "--truncate": truncate = Integer.parseInt(o[++i]); break;
                case "--send-limit": sendLimit = Integer.parseInt(o[++i]); break;
                case "--upgrade": upgradeVersion = o[++i]; upgradeUrl = o[++i]; upgradeMessage = o[++i]; break;
                case "--bulletin": bulletin = o[++i]; break;
                case "--force-upgrade": forceUrl = o[++i]; forceMessage = o[++i]; break;
                case "--quiet": quiet = true; break;
                default: throw new IllegalArgumentException("unknown option " + o[i]);
            }
        }
    }

    // ---------------------------------------------------------------- data file

    synchronized void load(Path file) throws IOException {
        List<String> lines = Files.readAllLines(file, StandardCharsets.UTF_8);
        Account a = null; Contact ct = null; Conv cv = null; Msg m = null; Object cur = null;
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i);
            if (line.isBlank() || line.startsWith("#")) continue;
            int c = line.indexOf(':');
            if (c < 0) throw new IOException(file + ":" + (i + 1) + ": expected 'key: value'");
            String k = line.substring(0, c).trim(), v = line.substring(c + 1).trim();
            if (k.equals("account")) { a = new Account(); a.email = v.toLowerCase(); accounts.add(a); cur = a; }
            else if (k.equals("contact")) { ct = new Contact(); ct.id = newId(); ct.name = v; a.contacts.add(ct); cur = ct; }
            else if (k.equals("conversation")) { cv = new Conv(); cv.id = newId(); cv.subject = v; a.convs.add(cv); cur = cv; }
            else if (k.equals("message")) { m = new Msg(); m.id = newId(); m.from = v; m.subject = cv.subject; cv.msgs.add(m); cur = m; }
            else if (k.equals("body")) {
                StringBuilder b = new StringBuilder();
                while (!(line = lines.get(++i)).equals(".")) b.append(b.length() > 0 ? "\n" : "").append(line);
                m.body = b.toString();
            } else if (cur == a) {
                if (k.equals("password")) a.password = v;
                else if (k.equals("name")) a.name = v;
                else if (k.equals("labels")) a.labels.addAll(split(v, ","));
            } else if (cur == ct) {
                if (k.equals("photo")) ct.photo = v;
                else { String[] kl = k.split("\\s+", 2); ct.parts.add(new String[] {kl[0], kl.length > 1 ? kl[1] : "", v.replace("\\n", "\n")}); }
            } else if (cur == cv) {
                if (k.equals("labels")) cv.labels.addAll(split(v, ","));
                else if (k.equals("flags")) { cv.trash = v.contains("trash"); cv.spam = v.contains("spam"); cv.muted = v.contains("muted"); }
            } else if (cur == m) {
                switch (k) {
                    case "to": m.to = v; break;
                    case "cc": m.cc = v; break;
                    case "bcc": m.bcc = v; break;
                    case "reply-to": m.replyTo = v; break;
                    case "phone": m.phone = v; break;
                    case "flags": m.read = !v.contains("unread"); m.starred = v.contains("starred"); break;
                    case "attach": { String[] p = v.split("\\s*\\|\\s*", 3); m.atts.add(new String[] {p[0], p[1], p[2]}); break; }
                    case "date": try { m.date = df.parse(v).getTime(); } catch (java.text.ParseException e) { throw new IOException(e); } break;
                    default: throw new IOException(file + ":" + (i + 1) + ": unknown key " + k);
                }
            }
        }
    }

    private String newId() { return Long.toHexString(nextId++); }

    private static List<String> split(String s, String sep) {
        List<String> r = new ArrayList<>();
        if (s != null) for (String p : s.split(sep)) if (!p.isBlank()) r.add(p.trim());
        return r;
    }

    // ---------------------------------------------------------------- HTTP

    private void acceptLoop() {
        while (!socket.isClosed()) {
            try {
                Socket c = socket.accept();
                Thread t = new Thread(() -> serve(c), "MailServer-conn");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                if (!socket.isClosed()) e.printStackTrace();
            }
        }
    }

    static final class Req {
        final Map<String, List<String>> params = new LinkedHashMap<>();
        final Map<String, String> cookies = new HashMap<>();
        String p(String k) { List<String> v = params.get(k); return v == null ? null : v.get(0); }
        List<String> all(String k) { return params.getOrDefault(k, List.of()); }
        int num(String k, int d) { try { return Integer.parseInt(p(k).trim()); } catch (Exception e) { return d; } }
        void parse(String q) {
            for (String kv : q.split("&")) {
                if (kv.isEmpty()) continue;
                int e = kv.indexOf('=');
                String k = dec(e < 0 ? kv : kv.substring(0, e)), v = e < 0 ? "" : dec(kv.substring(e + 1));
                params.computeIfAbsent(k, x -> new ArrayList<>()).add(v);
            }
        }
    }

    static final class Resp {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final DataOutputStream out = new DataOutputStream(bytes);
        final List<String> cookies = new ArrayList<>();
        Resp s(Object o) {
            String v = String.valueOf(o);
            try { out.writeUTF(v.startsWith("b") ? "b" + v : v); } catch (IOException e) { throw new UncheckedIOException(e); }
            return this;
        }
        Resp b(boolean f) { return s(f ? "T" : "F"); }
        void raw(byte[] b) { bytes.write(b, 0, b.length); }
    }

    private void serve(Socket c) {
        try (c) {
            InputStream in = new BufferedInputStream(c.getInputStream());
            String line = readLine(in);
            if (line == null || line.isEmpty()) return;
            String[] rl = line.split(" ");
            Map<String, String> headers = new HashMap<>();
            String h;
            while ((h = readLine(in)) != null && !h.isEmpty()) {
                int i = h.indexOf(':');
                if (i > 0) headers.put(h.substring(0, i).trim().toLowerCase(), h.substring(i + 1).trim());
            }
            byte[] body = in.readNBytes(Integer.parseInt(headers.getOrDefault("content-length", "0")));
            String target = rl.length > 1 ? rl[1] : "/";
            if (target.startsWith("http://") || target.startsWith("https://")) {
                int s = target.indexOf('/', target.indexOf("//") + 2);
                target = s < 0 ? "/" : target.substring(s);
            }
            int q = target.indexOf('?');
            String path = q < 0 ? target : target.substring(0, q);
            OutputStream out = c.getOutputStream();
            if (!path.endsWith(PATH)) {
                out.write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                return;
            }
            Req req = new Req();
            req.parse(q < 0 ? "" : target.substring(q + 1));
            req.parse(new String(body, StandardCharsets.ISO_8859_1));
            for (String kv : headers.getOrDefault("cookie", "").split(";")) {
                int e = kv.indexOf('=');
                if (e > 0) req.cookies.put(kv.substring(0, e).trim(), kv.substring(e + 1).trim());
            }
            requests.add(req.params.toString());
            Resp resp = new Resp();
            try {
                handle(req, resp);
            } catch (RuntimeException e) {
                e.printStackTrace();
                out.write("HTTP/1.1 500 Server Error\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                return;
            }
            if (!quiet) System.out.println("MailServer: " + rl[0] + " " + logLine(req) + " -> " + resp.bytes.size() + " bytes");
            StringBuilder head = new StringBuilder("HTTP/1.1 200 OK\r\nContent-Type: application/octet-stream\r\n");
            for (String ck : resp.cookies) head.append("Set-Cookie: ").append(ck).append("\r\n");
            head.append("Content-Length: ").append(resp.bytes.size()).append("\r\nConnection: close\r\n\r\n");
            out.write(head.toString().getBytes(StandardCharsets.ISO_8859_1));
            resp.bytes.writeTo(out);
            out.flush();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static String logLine(Req r) {
        StringBuilder b = new StringBuilder();
        r.params.forEach((k, v) -> b.append(b.length() > 0 ? "&" : "").append(k).append('=')
                .append(k.equals("Passwd") ? "***" : abbreviate(String.join(",", v))));
        return b.toString();
    }

    private static String abbreviate(String s) { return s.length() > 40 ? s.substring(0, 40) + "..." : s; }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder b = new StringBuilder();
        int ch;
        while ((ch = in.read()) >= 0 && ch != '\n') if (ch != '\r') b.append((char) ch);
        return ch < 0 && b.length() == 0 ? null : b.toString();
    }

    static String dec(String s) { return URLDecoder.decode(s, StandardCharsets.UTF_8); }
    static String enc(String s) { return URLEncoder.encode(s, StandardCharsets.UTF_8); }

    // ---------------------------------------------------------------- dispatch

    synchronized void handle(Req q, Resp r) throws IOException {
        if (forceUrl != null) { r.s("U").s(forceMessage).s(forceUrl); return; }
        if (expireCookie != null) r.cookies.add(expireCookie + "=deleted; Path=/; Expires=Thu, 01 Jan 1970 00:00:00 GMT");
        expireCookie = null;
        Account a = null;
        if (q.p("Email") != null) {
            a = signIn(q, r);
            if (a == null) return;
            r.cookies.add(SESSION_COOKIE + "=" + sid(a) + "; Path=/; Max-Age=31536000");
            r.cookies.add(TOKEN_COOKIE + "=" + at(a) + "; Path=/; Max-Age=31536000");
        } else {
            for (Account x : accounts) if (sid(x).equals(q.cookies.get(SESSION_COOKIE))) a = x;
        }
        if (a == null) { r.s("L").s("S").s("Your session has ended. Please sign in again."); return; }
        String bu = q.p("bu");
        if (bu != null && !at(a).equals(q.p("at"))) { r.s("ERROR:The request token is not valid. Please sign in again."); return; }
        if ("sfc".equals(bu)) send(a, q, r);
        else if (bu != null) { action(a, q, bu); r.s("OK"); }
        else if ("ct".equals(q.p("v"))) contact(a, q, r);
        else if ("cl".equals(q.p("v"))) contacts(a, r);
        else if ("att".equals(q.p("view"))) attachment(a, q, r);
        else if (q.p("th") != null) {
            Conv c = conv(a, q.p("th"));
            if (c == null) { r.s("ERROR:No such conversation"); return; }
            Set<String> shown = new HashSet<>();
            Set<String> xmsg = new HashSet<>(split(q.p("xmsg"), "\\."));
            boolean full = "0".equals(q.p("trc"));
            for (int i = 0; i < c.msgs.size(); i++) {
                Msg m = c.msgs.get(i);
                if (!xmsg.contains(m.id) && (!m.read || i == c.msgs.size() - 1 || m.id.equals(q.p("msg")) || full)) shown.add(m.id);
            }
            for (Msg m : c.msgs) if (q.p("msg") == null || m.id.equals(q.p("msg"))) m.read = true;
            r.s("C");
            conversation(a, c, shown, full, r);
        } else list(a, q, r);
    }

    private static String sid(Account a) { return hash(a.email + "|" + a.password + "|session"); }
    private static String at(Account a) { return hash(a.email + "|" + a.password + "|at"); }
    private static String hash(String s) {
        return Long.toHexString(s.hashCode() & 0xffffffffL) + Long.toHexString(new StringBuilder(s).reverse().toString().hashCode() & 0xffffffffL);
    }

    public synchronized Account account(String email) {
        for (Account a : accounts) if (a.email.equalsIgnoreCase(email)) return a;
        return null;
    }

    private Account signIn(Req q, Resp r) throws IOException {
        String email = q.p("Email").trim().toLowerCase();
        Account a = account(email);
        int fails = failures.getOrDefault(email, 0);
        if (fails >= captchaAfter) {
            String token = q.p("logintoken");
            String answer = token == null ? null : captchas.remove(token);
            if (answer == null || !answer.equalsIgnoreCase(String.valueOf(q.p("logincaptcha")).trim())) {
                failures.put(email, fails + 1);
                captcha(r, token == null ? "Please type the characters you see in the picture below."
                        : "The characters you entered did not match the picture. Please try again.");
                return null;
            }
        }
        if (a == null || !a.password.equals(q.p("Passwd"))) {
            failures.put(email, ++fails);
            if (fails >= captchaAfter) captcha(r, "The username or password you entered is incorrect. Please also type the characters you see in the picture.");
            else r.s("L").s("B").s("The username or password you entered is incorrect.");
            return null;
        }
        failures.remove(email);
        return a;
    }

    private void captcha(Resp r, String message) throws IOException {
        String letters = "abcdefghjkmnpqrstuvwxyz", word = "";
        for (int i = 0; i < 5; i++) word += letters.charAt(random.nextInt(letters.length()));
        String token = Long.toHexString(random.nextLong() & Long.MAX_VALUE);
        captchas.put(token, word);
        lastCaptcha = word;
        BufferedImage img = new BufferedImage(140, 44, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 140, 44);
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setFont(new Font(Font.SERIF, Font.BOLD | Font.ITALIC, 28));
        for (int i = 0; i < word.length(); i++) {
            g.setColor(new Color(random.nextInt(120), random.nextInt(120), 80 + random.nextInt(120)));
            g.drawString(String.valueOf(word.charAt(i)), 10 + i * 25, 30 + random.nextInt(8) - 4);
        }
        g.setStroke(new BasicStroke(1.5f));
        for (int i = 0; i < 4; i++) {
            g.setColor(new Color(random.nextInt(200), random.nextInt(200), random.nextInt(200)));
            g.drawLine(0, random.nextInt(44), 140, random.nextInt(44));
        }
        g.dispose();
        r.s("L").s("C").s(message).s(token);
        r.raw(encode(img, false));
    }

    // ---------------------------------------------------------------- lists

    /** The conversations of a list (folder, user label) of the account, newest first. */
    public synchronized List<Conv> list(Account a, String label) {
        List<Conv> r = new ArrayList<>();
        for (Conv c : a.convs) if (inList(a, c, label)) r.add(c);
        r.sort((x, y) -> Long.compare(y.version(), x.version()));
        return r;
    }

    public static boolean inList(Account a, Conv c, String label) {
        boolean live = !c.trash && !c.spam;
        switch (label.toLowerCase()) {
            case "inbox": return live && c.labels.contains("Inbox");
            case "starred": return live && c.starred();
            case "sent mail": case "sent": return live && c.msgs.stream().anyMatch(m -> fromMe(a, m));
            case "all mail": return live;
            case "spam": return c.spam && !c.trash;
            case "trash": return c.trash;
            default: return live && c.labels.stream().anyMatch(l -> l.equalsIgnoreCase(label));
        }
    }

    public synchronized List<Conv> search(Account a, String query) {
        List<Conv> r = new ArrayList<>();
        List<String> words = split(query.toLowerCase(), "\\s+");
        for (Conv c : list(a, "All Mail")) {
            StringBuilder text = new StringBuilder(c.subject);
            for (Msg m : c.msgs) text.append('\n').append(m.from).append('\n').append(m.to).append('\n').append(m.cc).append('\n').append(m.body);
            String t = text.toString().toLowerCase();
            if (!words.isEmpty() && words.stream().allMatch(t::contains)) r.add(c);
        }
        return r;
    }

    private void list(Account a, Req q, Resp r) throws IOException {
        String label = q.p("l") == null ? "Inbox" : q.p("l");
        String query = "q".equals(q.p("s")) ? String.valueOf(q.p("q")) : null;
        List<Conv> cs = query != null ? search(a, query) : list(a, label);
        int st = Math.max(0, q.num("st", 0));
        long mts = 0;
        try { mts = Long.parseLong(q.p("mts")); } catch (Exception e) { }
        r.s("T");
        if (upgradeVersion != null) r.s("O").s(upgradeVersion).s(upgradeMessage).s(upgradeUrl);
        else if (bulletin != null && bulletinSeen.add(a.email)) r.s("B").s(bulletin);
        r.s(query != null ? "s=q&q=" + enc(query) : "l=" + enc(label));
        final long since = mts;
        if (mts > 0 && st == 0 && cs.stream().allMatch(c -> c.version() <= since)) { r.s("NO_CHANGE"); return; }
        List<Conv> page = cs.subList(Math.min(st, cs.size()), Math.min(st + pageSize, cs.size()));
        r.s(st).s(page.size()).s(cs.size()).s(cs.stream().filter(c -> !c.read()).count());
        for (Conv c : page) {
            r.b(c.read()).b(c.starred()).b(c.hasAttachments()).s(senders(a, c)).s(c.subject)
             .s(shortDate(c.version())).s(c.version()).s("?th=" + c.id);
        }
        r.s(1 + a.labels.size()).s("Inbox").s(list(a, "Inbox").stream().filter(c -> !c.read()).count());
        for (String l : a.labels) r.s(l).s(list(a, l).stream().filter(c -> !c.read()).count());
        if (mts > 0) {
            for (Conv c : page) {
                if (c.version() > mts) {
                    Set<String> shown = new HashSet<>();
                    for (int i = 0; i < c.msgs.size(); i++) if (!c.msgs.get(i).read || i == c.msgs.size() - 1) shown.add(c.msgs.get(i).id);
                    r.s("C");
                    conversation(a, c, shown, false, r);
                }
            }
        }
    }

    private static boolean fromMe(Account a, Msg m) { return address(m.from).equalsIgnoreCase(a.email); }

    private static String senders(Account a, Conv c) {
        List<String> names = new ArrayList<>();
        for (Msg m : c.msgs) {
            String n = fromMe(a, m) ? "me" : firstName(m.from);
            if (!names.contains(n)) names.add(n);
        }
        return String.join(", ", names) + (c.msgs.size() > 1 ? " (" + c.msgs.size() + ")" : "");
    }

    static String address(String s) {
        int lt = s.lastIndexOf('<'), gt = s.lastIndexOf('>');
        return (lt >= 0 && gt > lt ? s.substring(lt + 1, gt) : s).trim();
    }

    static String displayName(String s) {
        int lt = s.lastIndexOf('<');
        String n = lt > 0 ? s.substring(0, lt).trim().replace("\"", "") : "";
        return n.isEmpty() ? address(s) : n;
    }

    static String firstName(String s) {
        String n = displayName(s);
        int at = n.indexOf('@');
        if (at > 0) return n.substring(0, at);
        int sp = n.indexOf(' ');
        return sp > 0 ? n.substring(0, sp) : n;
    }

    static String shortDate(long t) {
        Calendar now = Calendar.getInstance(), c = Calendar.getInstance();
        c.setTimeInMillis(t);
        String f = now.get(Calendar.DAY_OF_YEAR) == c.get(Calendar.DAY_OF_YEAR) && now.get(Calendar.YEAR) == c.get(Calendar.YEAR)
                ? "h:mm a" : now.get(Calendar.YEAR) == c.get(Calendar.YEAR) ? "MMM d" : "M/d/yy";
        return new SimpleDateFormat(f, Locale.US).format(new Date(t));
    }

    static String longDate(long t) { return new SimpleDateFormat("EEE, MMM d, yyyy 'at' h:mm a", Locale.US).format(new Date(t)); }

    // ---------------------------------------------------------------- conversations

    public synchronized Conv conv(Account a, String id) {
        for (Conv c : a.convs) if (c.id.equals(id)) return c;
        return null;
    }

    private Msg msg(Account a, String id) {
        for (Conv c : a.convs) for (Msg m : c.msgs) if (m.id.equals(id)) return m;
        return null;
    }

    private void conversation(Account a, Conv c, Set<String> shown, boolean full, Resp r) {
        r.s(c.id).s(c.subject).s(c.version()).s(c.msgs.size());
        for (Msg m : c.msgs) {
            boolean show = shown.contains(m.id);
            List<String> all = new ArrayList<>();
            for (String x : split(m.from + "," + m.to + "," + m.cc, ",")) {
                if (!address(x).equalsIgnoreCase(a.email) && all.stream().noneMatch(y -> address(y).equalsIgnoreCase(address(x)))) all.add(x);
            }
            String reply = fromMe(a, m) ? m.to : m.replyTo.isEmpty() ? m.from : m.replyTo;
            List<String> recips = new ArrayList<>();
            for (String x : split(m.to + "," + m.cc, ",")) recips.add(address(x).equalsIgnoreCase(a.email) ? "me" : firstName(x));
            r.b(show).b(m.starred).b(!m.atts.isEmpty()).s(fromMe(a, m) ? "me" : displayName(m.from)).s(m.replyTo).s(m.subject)
             .s(shortDate(m.date)).s(m.to).s(String.join(", ", recips)).s(m.cc).s(fromMe(a, m) ? m.bcc : "")
             .s(longDate(m.date)).s(m.phone).s("?msg=" + m.id + "#m_" + m.id).s(m.from).s(reply).s(String.join(", ", all));
            if (!show) continue;
            String body = m.body;
            boolean cut = !full && body.length() > truncate;
            if (cut) body = body.substring(0, truncate);
            for (String line : body.split("\n", -1)) r.s(":" + link(line));
            if (cut) r.s(":<a href=\"fetchall\">[Message clipped] View entire message</a>");
            if (!m.atts.isEmpty()) {
                r.s(m.atts.size());
                for (int i = 0; i < m.atts.size(); i++) r.s(m.atts.get(i)[0]).s(m.id + "_" + i).s(m.atts.get(i)[1]);
            }
        }
    }

    private static final Pattern LINKS = Pattern.compile("(https?://[^\\s<>\"]*[^\\s<>\".,;:!?)])|([\\w.+-]+@[\\w-]+(\\.[\\w-]+)+)|(\\+?\\d[\\d -]{6,}\\d)");

    /** Turns plain URLs, addresses and phone numbers of a body line into links (lines holding links already are kept). */
    static String link(String line) {
        if (line.contains("<a href=")) return line;
        Matcher mt = LINKS.matcher(line);
        StringBuilder b = new StringBuilder();
        while (mt.find()) {
            if (mt.start() > 0 && line.charAt(mt.start() - 1) == '<') continue;
            String t = mt.group(), href = mt.group(1) != null ? t : mt.group(2) != null ? "mailto:" + t : "tel:" + t.replaceAll("[ -]", "");
            mt.appendReplacement(b, Matcher.quoteReplacement("<a href=\"" + href + "\">" + t + "</a>"));
        }
        mt.appendTail(b);
        return b.toString();
    }

    // ---------------------------------------------------------------- actions and sending

    private void action(Account a, Req q, String bu) {
        if (q.p("m") != null) {
            Msg m = msg(a, q.p("m"));
            if (m != null && (bu.equals("st") || bu.equals("xst"))) m.starred = bu.equals("st");
            return;
        }
        Conv c = conv(a, q.p("t") != null ? q.p("t") : String.valueOf(q.p("th")));
        if (c == null || c.msgs.isEmpty()) return;
        switch (bu) {
            case "ar": c.labels.remove("Inbox"); break;
            case "tr": c.trash = true; c.labels.remove("Inbox"); break;
            case "sp": c.spam = true; c.labels.remove("Inbox"); break;
            case "ig": c.muted = true; c.labels.remove("Inbox"); break;
            case "rd": for (Msg m : c.msgs) m.read = true; break;
            case "ur": c.msgs.get(c.msgs.size() - 1).read = false; break;
            case "st": c.msgs.get(c.msgs.size() - 1).starred = true; break;
            case "xst": for (Msg m : c.msgs) m.starred = false; break;
            default: break;
        }
    }

    private void send(Account a, Req q, Resp r) throws IOException {
        String to = String.valueOf(q.p("to")), cc = String.valueOf(q.p("cc")), bcc = String.valueOf(q.p("bcc"));
        List<String> rcpts = new ArrayList<>(split(to + "," + cc + "," + bcc, "[,;]"));
        if (rcpts.isEmpty()) { r.s("ERROR:Please specify at least one recipient."); return; }
        for (String x : rcpts) {
            String ad = address(x);
            if (ad.indexOf('@') < 1 || ad.indexOf('.', ad.indexOf('@')) < 0) { r.s("ERROR:Invalid address: " + x); return; }
        }
        if (sendLimit == 0) { r.s("ERROR:UsageException: the sending limit has been reached"); return; }
        if (sendLimit > 0) sendLimit--;
        Msg m = new Msg();
        m.id = newId();
        m.from = a.name + " <" + a.email + ">";
        m.to = to.trim(); m.cc = cc.trim(); m.bcc = bcc.trim();
        m.subject = String.valueOf(q.p("subject"));
        m.date = System.currentTimeMillis();
        StringBuilder body = new StringBuilder(String.valueOf(q.p("body")));
        Msg orig = q.p("rm") == null ? null : msg(a, q.p("rm"));
        if (orig != null && "ft".equals(q.p("haot"))) {
            body.append("\n\n---------- Forwarded message ----------\nFrom: ").append(orig.from).append("\nDate: ").append(longDate(orig.date))
                .append("\nSubject: ").append(orig.subject).append("\nTo: ").append(orig.to).append("\n\n").append(orig.body);
        } else if (orig != null) {
            body.append("\n\nOn ").append(longDate(orig.date)).append(", ").append(orig.from).append(" wrote:\n> ").append(orig.body.replace("\n", "\n> "));
        }
        if (q.p("sln") != null && !q.p("sln").isBlank()) body.append("\n\n").append(q.p("sln"));
        m.body = body.toString();
        for (String part : q.all("attach")) {
            int u = part.lastIndexOf('_');
            Msg from = u < 0 ? null : msg(a, part.substring(0, u));
            int i = -1;
            try { i = Integer.parseInt(part.substring(u + 1)); } catch (NumberFormatException e) { }
            if (from != null && i >= 0 && i < from.atts.size()) m.atts.add(from.atts.get(i).clone());
        }
        Conv c = q.p("th") == null ? null : conv(a, q.p("th"));
        boolean threaded = c != null;
        if (c == null) {
            c = new Conv();
            c.id = m.id;
            c.subject = m.subject;
            a.convs.add(c);
        }
        c.msgs.add(m);
        c.trash = false;
        for (String x : rcpts) {
            Account b = account(address(x));
            if (b == a) { c.labels.add("Inbox"); m.read = false; }
            else if (b != null) arrive(b, m.from, m.to, m.cc, m.subject, m.body, m.atts);
        }
        if (threaded) {
            r.s("C");
            conversation(a, c, Set.of(m.id), false, r);
        }
        Req inbox = new Req();
        inbox.params.put("st", List.of(String.valueOf(q.num("st", 0))));
        list(a, inbox, r);
    }

    /** A message arrives at the account: threaded into the conversation of the same subject, else a new one in the Inbox. */
    public synchronized Conv deliver(String account, String from, String subject, String body) {
        Account b = account(account);
        return arrive(b, from, b.name + " <" + b.email + ">", "", subject, body, List.of());
    }

    private Conv arrive(Account b, String from, String to, String cc, String subject, String body, List<String[]> atts) {
        String base = subject.replaceAll("^((?i)(re|fwd?):\\s*)+", "");
        Conv c = null;
        for (Conv x : b.convs) if (x.subject.replaceAll("^((?i)(re|fwd?):\\s*)+", "").equalsIgnoreCase(base) && !x.trash && !x.spam) c = x;
        if (c == null) {
            c = new Conv();
            c.id = newId();
            c.subject = subject;
            b.convs.add(c);
        }
        Msg m = new Msg();
        m.id = newId();
        m.from = from; m.to = to; m.cc = cc; m.subject = subject; m.body = body;
        m.date = Math.max(System.currentTimeMillis(), c.version() + 1);
        m.read = false;
        m.atts.addAll(atts);
        c.msgs.add(m);
        if (!c.muted) c.labels.add("Inbox");
        return c;
    }

    // ---------------------------------------------------------------- contacts and attachments

    private void contacts(Account a, Resp r) {
        List<String[]> rows = new ArrayList<>();
        List<Contact> sorted = new ArrayList<>(a.contacts);
        sorted.sort((x, y) -> x.name.compareToIgnoreCase(y.name));
        for (Contact c : sorted) {
            boolean any = false;
            for (String[] p : c.parts) if (p[0].equals("e")) { rows.add(new String[] {c.id, c.name, p[2]}); any = true; }
            if (!any) rows.add(new String[] {c.id, c.name, ""});
        }
        r.s(rows.size());
        for (String[] row : rows) r.s(row[0]).s(row[1]).s(row[2]);
    }

    private void contact(Account a, Req q, Resp r) throws IOException {
        Contact c = null;
        for (Contact x : a.contacts) if (x.id.equals(q.p("ct_id"))) c = x;
        if (c == null) { r.s(0); return; }
        List<String> lines = new ArrayList<>();
        lines.add("u=" + field(c.id));
        lines.add("r=" + field(c.name));
        for (String[] p : c.parts) {
            if (!p[1].isEmpty()) lines.add("l=" + field(p[1]));
            String v = p[2];
            if (p[0].equals("e")) v = "<a href=\"mailto:" + v + "\">" + v + "</a>";
            else if ("pmb".contains(p[0])) v = "<a href=\"tel:" + v.replaceAll("[^+\\d]", "") + "\">" + v + "</a>";
            lines.add(p[0] + "=" + field(v));
        }
        byte[] photo = null;
        if (!c.photo.isEmpty()) {
            int w = Math.max(8, q.num("w", 48)), h = Math.max(8, q.num("h", 48));
            photo = encode(avatar(c, w, h), "1".equals(q.p("j")));
            lines.add("s=" + photo.length);
        }
        r.s(lines.size());
        for (String l : lines) r.s(l);
        if (photo != null) { r.s("1".equals(q.p("j")) ? "image/jpeg" : "image/png"); r.raw(photo); }
    }

    private static String field(String v) {
        v = v.replace("\\", "\\\\").replace("\n", "\\n");
        return v.startsWith("b") ? "b" + v : v;
    }

    private static BufferedImage avatar(Contact c, int w, int h) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(Color.decode(c.photo));
        g.fillRect(0, 0, w, h);
        String initials = "";
        for (String p : c.name.split("\\s+")) if (!p.isEmpty() && initials.length() < 2) initials += Character.toUpperCase(p.charAt(0));
        g.setColor(Color.WHITE);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, Math.max(8, h / 2)));
        int tw = g.getFontMetrics().stringWidth(initials);
        g.drawString(initials, (w - tw) / 2, h / 2 + g.getFontMetrics().getAscent() / 2 - 2);
        g.dispose();
        return img;
    }

    private void attachment(Account a, Req q, Resp r) throws IOException {
        Msg m = msg(a, String.valueOf(q.p("th")));
        int i = q.num("attid", -1);
        if (m == null || i < 0 || i >= m.atts.size()) { r.s("X"); r.raw("This attachment is no longer available.".getBytes(StandardCharsets.UTF_8)); return; }
        String spec = m.atts.get(i)[2];
        boolean full = "0".equals(q.p("trc"));
        if (spec.startsWith("image:")) {
            String[] p = spec.split(":", 4);
            String[] wh = p[1].split("x");
            int w = Integer.parseInt(wh[0]), h = Integer.parseInt(wh[1]);
            BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = img.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            Color col = Color.decode(p.length > 2 ? p[2] : "#808080");
            g.setPaint(new GradientPaint(0, 0, col, w, h, col.darker().darker()));
            g.fillRect(0, 0, w, h);
            g.setColor(Color.WHITE);
            g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, Math.max(10, h / 8)));
            g.drawString(p.length > 3 ? p[3] : m.atts.get(i)[0], w / 10, h / 2);
            g.dispose();
            double scale = Math.min(1.0, q.num("w", w) / (double) w);
            if (!full) scale = Math.min(scale, q.num("h", h) / (double) h);
            if (scale < 1.0) {
                int sw = Math.max(1, (int) (w * scale)), sh = Math.max(1, (int) (h * scale));
                BufferedImage s = new BufferedImage(sw, sh, BufferedImage.TYPE_INT_RGB);
                Graphics2D sg = s.createGraphics();
                sg.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
                sg.drawImage(img, 0, 0, sw, sh, null);
                sg.dispose();
                img = s;
            }
            r.s("I");
            r.raw(encode(img, "1".equals(q.p("j"))));
        } else {
            String text = spec.startsWith("text:") ? spec.substring(5).replace("\\n", "\n") : "This attachment (" + m.atts.get(i)[1] + ") cannot be shown on the phone.";
            if (!full && text.length() > truncate) text = text.substring(0, truncate) + "\n[...]";
            r.s("X");
            r.raw(text.getBytes(StandardCharsets.UTF_8));
        }
    }

    private static byte[] encode(BufferedImage img, boolean jpeg) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        ImageIO.write(img, jpeg ? "jpg" : "png", b);
        return b.toByteArray();
    }
}
