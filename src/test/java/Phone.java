import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;
import java.util.function.BooleanSupplier;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import unnamed.AppCanvas;
import unnamed.BaseScreen;
import unnamed.DrawSurface;

/** Test helper: the stand-in server plus the MIDlet started by MicroEmulator's headless host, used through keys. */
public final class Phone {
    /**
     * Negative so these never clash with the character codes key(char) sends, which are zero or
     * above.
     */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    /**
     * Shared by every test in the JVM; null until start runs or a test sets it itself.
     */
    public static MailServer server;

    /** Starts the server with the options given, then the MIDlet as the host does (one per test JVM). */
    public static void start(String... serverOptions) throws Exception {
        // The caller's options follow "--quiet" in their order, e.g. start("--x") passes
        // {"--quiet", "--x"}.
        String[] options = new String[serverOptions.length + 1];
        options[0] = "--quiet";
        System.arraycopy(serverOptions, 0, options, 1, serverOptions.length);
        // Port 0 here; the port actually used is read back with getPort on the next line.
        server = MailServer.start(0, "stubs/mail-data.txt", options);
        startMidlet(server.getPort(), "memory");
    }

    /** Starts the MIDlet as the host does, through the server on this port, with record stores in "memory" or "file". */
    public static void startMidlet(int port, String rms) throws Exception {
        // Set before the host starts, so the MIDlet's HTTP connections go through the local server
        // as a proxy.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
        org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "--quiet", "--rms", rms,
            "--propertiesjad", "src/main/resources/MiniGMail.jad", "com.google.gm.MiniGMail"});
        // The host check comes first because current() goes through getHost() and would fail while
        // it is null.
        waitFor("the MIDlet's canvas", () -> DrawSurface.getHost() != null && current() instanceof AppCanvas);
    }

    /**
     * Each accessor reads the host again, so it follows whatever is shown at the moment of the
     * call.
     */
    public static Display display() { return DrawSurface.getHost().getDisplay(); }
    public static Displayable current() { return display().getCurrent(); }
    public static AppCanvas canvas() { return DrawSurface.getHost().mainView; }
    public static BaseScreen screen() { return canvas().getCurrentScreen(); }

    /** Presses and releases a key on the canvas, on the event thread as the host delivers it. */
    public static void key(int code) throws Exception {
        // Canvas.keyPressed and keyReleased are protected, so they are reached by reflection; both
        // run in one event-thread job.
        onEventThread(() -> { press(canvas(), "keyPressed", code); press(canvas(), "keyReleased", code); });
    }
    /**
     * A character is sent as its own code, e.g. '1' as 49.
     */
    public static void key(char c) throws Exception { key((int) c); }

    /** Types into the text box that is shown now and confirms it with its OK command. */
    public static void type(String text) throws Exception {
        waitFor("a text box", () -> current() instanceof TextBox);
        TextBox box = (TextBox) current();
        onEventThread(() -> {
            box.setString(text);
            Command ok = null;
            // Displayable has no public getters for commands or listener, so these are looked up
            // by name. The last OK command wins; with none, the listener gets null.
            for (Object c : (Vector<?>) call(box, "getCommands")) {
                if (((Command) c).getCommandType() == Command.OK) ok = (Command) c;
            }
            ((CommandListener) call(box, "getCommandListener")).commandAction(ok, box);
        });
        // Later keys must reach the canvas, not the text box.
        waitFor("the canvas back", () -> current() instanceof AppCanvas);
    }

    /**
     * Polls every 50 ms and fails with an AssertionError after 15 s. The extra 100 ms is paid even
     * when the condition holds at once.
     */
    public static void waitFor(String what, BooleanSupplier ok) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!ok.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            Thread.sleep(50);
        }
        Thread.sleep(100);
    }

    /** Waits until the screen of this class is shown and no request is running. */
    @SuppressWarnings("unchecked")
    public static <T> T waitScreen(Class<T> type) throws Exception {
        // A request still running or a text box or alert on top means the screen is not ready for
        // keys.
        waitFor(type.getSimpleName(), () -> type.isInstance(screen()) && !unnamed.HttpClient.isBusy()
            && current() instanceof AppCanvas);
        return (T) screen();
    }

    /** Signs in from the sign-in screen with these credentials. */
    public static void signIn(String email, String password) throws Exception {
        // The two fields are read by their private names, so renaming them breaks this helper.
        // Returns without waiting for the answer; callers wait.
        BaseScreen login = waitScreen(unnamed.LoginScreen.class);
        fill((unnamed.LabelWidget) field(login, "emailField"), email);
        fill((unnamed.LabelWidget) field(login, "passwordField"), password);
        key(SOFT_RIGHT);
    }

    /** Moves the focus to this field with the arrow keys, opens it and types the text. */
    public static void fill(unnamed.LabelWidget input, String text) throws Exception {
        // Tries DOWN for i 0 to 9, then UP for i 10 to 20, and fails at i 21. Focus is compared by
        // identity.
        for (int i = 0; screen().getFocusedWidget() != input; i++) {
            if (i > 20) throw new AssertionError("cannot reach " + input);
            key(i < 10 ? DOWN : UP);
        }
        key(FIRE);
        type(text);
    }

    /** All the texts on the screen shown now, one line each. */
    public static String screenText() {
        StringBuilder b = new StringBuilder();
        BaseScreen s = screen();
        for (int i = 0; i < s.size(); i++) {
            unnamed.LabelWidget w = s.getItem(i);
            if (w instanceof unnamed.TextBlock && ((unnamed.TextBlock) w).lines != null) {
                for (String l : ((unnamed.TextBlock) w).lines) b.append(l).append(' ');
                b.append('\n');
            } else if (w.text != null) {
                b.append(w.text).append('\n');
            }
        }
        // Collapses runs of spaces, e.g. lines {"Hello ", "world"} give "Hello world \n". Newlines
        // are kept.
        return b.toString().replaceAll(" +", " ");
    }

    /**
     * Runs the main of this test class in a second JVM with file record stores under the home given, for jobs across
     * a restart, with the server's port and these arguments; returns what it printed. Phone's own main knows
     * "signin-exit" (signs in as alice and chooses Exit) and "start" (prints the class of the first screen shown).
     */
    public static String child(String mainClass, int port, java.io.File home, String... args) throws Exception {
        // Uses this JVM's own java binary and class path. The port is the first argument, as main
        // expects in args[0].
        java.util.List<String> cmd = new java.util.ArrayList<>(java.util.List.of(System.getProperty("java.home")
            + "/bin/java", "-Duser.home=" + home, "-cp", System.getProperty("java.class.path"), mainClass,
            String.valueOf(port)));
        cmd.addAll(java.util.List.of(args));
        // Output is read to the end before waitFor, so a full pipe cannot block the child. stderr
        // is merged in and decoded with the default charset.
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        p.waitFor();
        return out;
    }

    public static void main(String[] args) throws Exception {
        // args[1] is required; any value but "signin-exit" runs the start job.
        startMidlet(Integer.parseInt(args[0]), "file");
        if (args[1].equals("signin-exit")) {
            signIn("alice@gmail.com", "secret");
            waitScreen(unnamed.MessageListScreen.class);
            menu("Exit");
            waitFor("the host's launcher", () ->
                !(org.microemu.MIDletBridge.getCurrentMIDlet() instanceof com.google.gm.MiniGMail));
            System.out.println("DESTROYED");
        } else {
            waitFor("a screen", () -> screen() != null && !unnamed.HttpClient.isBusy());
            System.out.println("SCREEN " + screen().getClass().getSimpleName());
        }
        // Ends the JVM whatever threads the host left running; child reads until this output
        // closes.
        System.exit(0);
    }

    /** Opens the menu with the right soft key and chooses the items whose texts start with these, in turn. */
    public static void menu(String... path) throws Exception {
        // subMenu is read after the key, once the menu is open.
        key(SOFT_RIGHT);
        unnamed.MenuScreen menu = screen().subMenu;
        for (String label : path) {
            unnamed.MenuScreen shown = menu;
            // When a submenu is open, items are searched there instead of in the top menu.
            unnamed.MenuScreen sub = (unnamed.MenuScreen) field(menu, "subMenu2");
            if (sub != null) shown = sub;
            for (int i = 0; ; i++) {
                // focusIndex below 0 means no item has focus yet, so DOWN is pressed. The first
                // item whose text starts with the label wins; after 41 presses it fails.
                unnamed.LabelWidget item = shown.focusIndex < 0 ? null : shown.getItem(shown.focusIndex);
                if (item != null && item.text != null && item.text.startsWith(label)) break;
                if (i > 40) throw new AssertionError("no menu item " + label);
                key(DOWN);
            }
            key(FIRE);
        }
    }

    /** The texts of the items of the menu shown now (the submenu when one is open). */
    public static java.util.List<String> menuTexts() {
        // Only valid while a menu is open; otherwise subMenu may be null.
        unnamed.MenuScreen shown = screen().subMenu;
        unnamed.MenuScreen sub = (unnamed.MenuScreen) field(shown, "subMenu2");
        if (sub != null) shown = sub;
        java.util.List<String> texts = new java.util.ArrayList<>();
        for (int i = 0; i < shown.size(); i++) texts.add(shown.getItem(i).text);
        return texts;
    }

    /** Paints the canvas on an image first filled with this colour; returns its pixels, row by row, as RGB. */
    public static int[] shot(int fill) throws Exception {
        int w = canvas().getWidth(), h = canvas().getHeight();
        // Filling first makes pixels that paint leaves untouched read as the fill colour.
        javax.microedition.lcdui.Image image = javax.microedition.lcdui.Image.createImage(w, h);
        javax.microedition.lcdui.Graphics g = image.getGraphics();
        g.setColor(fill);
        g.fillRect(0, 0, w, h);
        // Canvas.paint is protected, hence the reflective call on the event thread.
        onEventThread(() -> call(canvas(), "paint", g));
        int[] pixels = new int[w * h];
        image.getRGB(pixels, 0, w, 0, 0, w, h);
        // Drops alpha so values compare with 0xRRGGBB colours, e.g. 0xFF336699 becomes 0x336699.
        for (int i = 0; i < pixels.length; i++) pixels[i] &= 0xFFFFFF;
        return pixels;
    }

    /** The server's conversation of alice with this subject. */
    public static MailServer.Conv conv(String subject) {
        // Takes the same lock the tests hold while adding conversations. The returned conversation
        // is used afterwards without it.
        synchronized (server) {
            for (MailServer.Conv c : server.account("alice@gmail.com").convs) if (c.subject.equals(subject)) return c;
        }
        throw new AssertionError("no conversation " + subject);
    }

    static Object field(Object target, String name) {
        try {
            // Walks from the class up to Object; a field in a subclass hides one of the same name
            // above it. A missing field or any access failure comes out as RuntimeException.
            for (Class<?> k = target.getClass(); k != null; k = k.getSuperclass()) {
                for (Field f : k.getDeclaredFields()) {
                    if (f.getName().equals(name)) { f.setAccessible(true); return f.get(target); }
                }
            }
            throw new NoSuchFieldException(name);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static void press(Canvas c, String method, int code) {
        call(c, method, code);
    }

    private static Object call(Object target, String name, Object... args) {
        try {
            // Matches on name and argument count only, not types; ints arrive boxed and invoke
            // unboxes them. An exception thrown by the method comes wrapped twice.
            for (Class<?> k = target.getClass(); k != null; k = k.getSuperclass()) {
                for (Method m : k.getDeclaredMethods()) {
                    if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                        m.setAccessible(true);
                        return m.invoke(target, args);
                    }
                }
            }
            throw new NoSuchMethodException(name);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static void onEventThread(Runnable r) throws Exception {
        // One-element arrays let the lambda hand back its failure and finished flag.
        Throwable[] failure = new Throwable[1];
        Object done = new Object();
        boolean[] finished = new boolean[1];
        display().callSerially(() -> {
            // A failure is kept and rethrown on the calling thread, and finished is still set so
            // the wait ends.
            try { r.run(); } catch (Throwable t) { failure[0] = t; }
            synchronized (done) { finished[0] = true; done.notifyAll(); }
        });
        // The flag guards against a notify sent before the wait starts. The loop has no overall
        // limit: a job that never ends blocks here.
        synchronized (done) { while (!finished[0]) done.wait(10000); }
        if (failure[0] != null) throw new RuntimeException(failure[0]);
        Thread.sleep(50);
    }
}
