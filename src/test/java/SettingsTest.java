import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import unnamed.AboutScreen;
import unnamed.AppCanvas;
import unnamed.CheckBox;
import unnamed.Config;
import unnamed.HttpClient;
import unnamed.HyperLinkItem;
import unnamed.MailboxScreen;
import unnamed.MessageComposer;
import unnamed.MessageListScreen;
import unnamed.Palette;
import unnamed.SettingsScreen;

/**
 * Jobs: settings (the six checkboxes, Save across a restart, Cancel, and the effect of each) and About.
 * Checkboxes in order: 0 keep me signed in, 1 fetch only new mail, 2 logo instead of my address, 3 confirm actions,
 * 4 small text, 5 tagline.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SettingsTest {
    private static final List<String> platformRequests = Collections.synchronizedList(new ArrayList<>());

    @BeforeClass
    public static void startPhone() throws Exception {
        org.microemu.app.ui.Message.addListener((level, title, text, t) -> {
            // Keeps what follows the first ": ", the address handed to the device.
            if (text != null && text.startsWith("MIDlet requests")) platformRequests.add(text.substring(text.indexOf(": ") + 2));
        });
        Phone.start();
        Phone.signIn("alice@gmail.com", "secret");
        Phone.waitScreen(MessageListScreen.class);
    }

    @Test
    public void a_saveKeepsSettingsAcrossRestartAndKeepMeSignedInKeepsLoginAndCaches() throws Exception {
        // A separate server on any free port (0) for the child JVMs. It is stopped in the finally
        // block.
        MailServer server = MailServer.start(0, "stubs/mail-data.txt", "--quiet");
        // The record stores live under this directory, so they outlast each child run.
        File home = Files.createTempDirectory("phone").toFile();
        try {
            // The saved values (the defaults first); Cancel drops the change, Save keeps it.
            String first = run(server, home, "signin:secret", "font", "show", "set:1,3,5", "cancel", "show",
                "set:1,3,5", "save", "open", "exit");
            assertEquals(first, "SCREEN LoginScreen|SCREEN MessageListScreen|FONT|SETTINGS 101010|SETTINGS 101010|"
                + "DESTROYED", lines(first));
            assertTrue(requested(server, "v=[c]"));

            // Kept signed in: the Inbox on the stored login, the conversation from the phone's cache, the saved values.
            String second = run(server, home, "show", "open", "set:0,4", "save", "font", "exit");
            // Box 0 is ticked, so no sign-in happens. Toggling 0 and 4 turns 111111 into 011101
            // and makes the text larger.
            assertEquals(second, "SCREEN MessageListScreen|SETTINGS 111111|FONT|DESTROYED", lines(second));
            // No v=[c] request, since the conversation comes from the cache kept under home.
            assertFalse(requested(server, "v=[c]"));
            assertTrue(font(second) > font(first));

            // Not kept: the sign-in screen, a password that the server checks, nothing cached; the large text kept.
            String third = run(server, home, "font", "signin:wrong", "signin:secret", "open", "show");
            assertEquals(third, "SCREEN LoginScreen|FONT|SCREEN LoginScreen|SCREEN MessageListScreen|SETTINGS 011101",
                lines(third));
            assertTrue(requested(server, "Passwd=[wrong]") && requested(server, "Passwd=[secret]"));
            assertTrue(requested(server, "v=[c]"));
            assertEquals(font(second), font(third));
        } finally {
            server.stop();
        }
    }

    @Test
    public void b_eachSettingHasItsEffect() throws Exception {
        MessageListScreen inbox = (MessageListScreen) Phone.screen();
        int smallFont = Palette.getBodyFont().getFontHeight();
        // A width of 1000 keeps the title from being cut.
        assertEquals("Inbox (3)", inbox.getTruncatedTitle(1000));
        Phone.key('0');
        Phone.waitScreen(MessageListScreen.class);
        // With box 1 unticked, the refresh sends no mts.
        assertEquals("{l=[Inbox]}", lastRequest());

        openSettings();
        assertEquals(Arrays.asList("Keep me signed in", "Fetch only new mail when refreshing",
            "Show the logo instead of my address in the title", "Confirm before archiving, deleting, muting or reporting spam",
            "Use small text", "Add \"Sent from Gmail for mobile\" to messages I send"), labels());
        // Toggling 1 to 5 turns the defaults 101010 into 110101, which the Cancel check below
        // expects.
        tick(1, 2, 3, 4, 5);
        Phone.key(Phone.SOFT_RIGHT);
        // Save returns to the same list object.
        assertSame(inbox, Phone.waitScreen(MessageListScreen.class));

        // The address instead of the logo, the large text.
        assertEquals("alice@gmail.com Inbox (3)", inbox.getTruncatedTitle(1000));
        assertTrue(Palette.getBodyFont().getFontHeight() > smallFont);

        // Fetch only new mail: the refresh sends the newest timestamp the phone holds.
        Phone.key('0');
        Phone.waitScreen(MessageListScreen.class);
        assertTrue(lastRequest(), lastRequest().contains("mts="));

        // Confirm: archiving asks first, and another key leaves the conversation where it was.
        int requests = Phone.server.requests.size();
        Phone.menu("Conversation actions", "Archive");
        assertEquals("Archive", AppCanvas.getCurrentDialog().label);
        Phone.key(Phone.DOWN);
        assertNull(AppCanvas.getCurrentDialog());
        // Leaves time for any archive request to arrive before the count is compared.
        Thread.sleep(300);
        assertEquals(requests, Phone.server.requests.size());

        // The tagline: shown under the body and sent with &sln=, which the server adds to the message.
        Phone.menu("Go to", "Contacts");
        Phone.waitScreen(unnamed.LabelSource.class);
        Phone.menu("Email Bob", "bob@example.com");
        MessageComposer composer = Phone.waitScreen(MessageComposer.class);
        // The tagline is read through reflection from the field's private "detail".
        assertEquals("\nSent from Gmail for mobile", Phone.field(composer.bodyField, "detail"));
        Phone.fill(composer.subjectField, "Tagline check");
        Phone.fill(composer.bodyField, "Hello Bob");
        Phone.menu("Send");
        Phone.waitFor("the composer closed", () -> !(Phone.screen() instanceof MessageComposer) && !HttpClient.isBusy());
        assertTrue(Phone.screen() instanceof unnamed.LabelSource);
        Phone.waitFor("the message sent", () -> lastRequest().contains("sln="));
        assertTrue(lastRequest(), lastRequest().contains("sln=[Sent from Gmail for mobile: mobile.google.com]"));
        MailServer.Conv sent = null;
        // Keeps the last match. If there is none, sent stays null and the next line throws.
        for (MailServer.Conv c : Phone.server.account("alice@gmail.com").convs) if ("Tagline check".equals(c.subject)) sent = c;
        assertEquals("Hello Bob\n\nSent from Gmail for mobile: mobile.google.com", sent.msgs.get(0).body);
        Phone.key(Phone.SOFT_LEFT);
        Phone.waitScreen(MessageListScreen.class);

        // Cancel drops a change.
        openSettings();
        assertEquals("110101", values());
        tick(5);
        assertEquals("110100", values());
        Phone.key(Phone.SOFT_LEFT);
        Phone.waitScreen(MessageListScreen.class);
        openSettings();
        assertEquals("110101", values());
        Phone.key(Phone.SOFT_LEFT);
        Phone.waitScreen(MessageListScreen.class);
    }

    @Test
    public void c_aboutShowsVersionCreditsAndOpensTermsAndPrivacy() throws Exception {
        Phone.menu("Go to", "About");
        AboutScreen about = Phone.waitScreen(AboutScreen.class);
        assertEquals("About", about.getTitle());
        assertTrue(about.getItem(1) instanceof unnamed.IconItem);
        // Removes spaces before line ends and collapses blank lines, so only the text is compared.
        String text = Phone.screenText().replace(" \n", "\n").replaceAll("\n+", "\n").trim();
        assertEquals("Gmail for mobile\n\u00A92007 Example Corp.\nVersion 1.5.0.1193 Web\nPlatform: MicroEmulator\n"
            + "Credits\nEngineering\nThe Gmail mobile engineering team\nProduct management\nThe Gmail product team\n"
            + "User experience\nThe mobile user experience team\nTesting\nThe mobile quality team\nSpecial thanks\n"
            + "Everyone who tried early versions and sent us feedback\nFeedback\n"
            + "Send your comments and questions to the Gmail mobile team.\nTerms of Service\nPrivacy Policy\n"
            + "This software is provided \"as is\", without warranty of any kind.", text);

        // The Terms go through the transcoder, the privacy policy directly; the phone's browser gets them. Down scrolls
        // the long screen until the next link is in view.
        assertEquals("Terms of Service", about.getFocusedWidget().text);
        Phone.key(Phone.FIRE);
        // The terms address is percent-encoded into the u= parameter of the transcoder address.
        Phone.waitFor("the terms", () -> platformRequests.contains(
            "http://www.google.com/gwt/n?u=http%3A%2F%2Fwww.vendor.example%2Faccounts%2FTOS%3Fhl%3Den"));
        // Gives up after about 60 DOWN presses.
        for (int i = 0; !"Privacy Policy".equals(about.getFocusedWidget().text); i++) {
            if (i > 60) throw new AssertionError("cannot reach the privacy link");
            Phone.key(Phone.DOWN);
        }
        assertTrue(about.getFocusedWidget() instanceof HyperLinkItem);
        Phone.key(Phone.FIRE);
        Phone.waitFor("the privacy policy", () -> platformRequests.contains("http://www.vendor.example/m/privacy?hl=en"));
        assertSame(about, Phone.screen());

        // Done goes back.
        Phone.key(Phone.SOFT_LEFT);
        Phone.waitScreen(MessageListScreen.class);
    }

    @Test
    public void d_savedSettingsRecord() throws Exception {
        // The live settings and folder choice are restored in the finally block, so later state is
        // unchanged.
        Config live = SettingsScreen.settings;
        java.util.Vector<String> folders = MailboxScreen.getSelectedFolders();
        try {
            // Every field and the folders chosen for the menu come back as saved; the text size follows at once.
            Config saved = new Config(true, false, true, true);
            saved.tagline = false;
            saved.showLogoInTitle = false;
            MailboxScreen.setSelectedFolders(new java.util.Vector<>(Arrays.asList("Inbox", "Work")));
            saved.save(true);
            // Saving applies the text size at once, so the large height can be read here.
            int large = Palette.getBodyFont().getFontHeight();
            // Folders are cleared so that only load can bring them back.
            MailboxScreen.setSelectedFolders(null);
            Config read = new Config(false, false, false, false);
            read.load(true);
            assertEquals("true false true true false false", read.signOutOnExit + " " + read.fetchOnlyNewMail + " "
                + read.largeText + " " + read.confirmActions + " " + read.tagline + " " + read.showLogoInTitle);
            assertEquals(Arrays.asList("Inbox", "Work"), MailboxScreen.getSelectedFolders());

            saved.largeText = false;
            saved.tagline = true;
            saved.save(true);
            assertTrue(Palette.getBodyFont().getFontHeight() < large);
            read.load(true);
            assertEquals("true false false true true false", read.signOutOnExit + " " + read.fetchOnlyNewMail + " "
                + read.largeText + " " + read.confirmActions + " " + read.tagline + " " + read.showLogoInTitle);

            // Nothing saved: the defaults (signed in kept, the logo shown).
            Config.getInstance().getStorage().write("SettingsStore", null);
            Config fresh = new Config(false, false, false, false);
            fresh.load(true);
            assertEquals("false false false false false true", fresh.signOutOnExit + " " + fresh.fetchOnlyNewMail + " "
                + fresh.largeText + " " + fresh.confirmActions + " " + fresh.tagline + " " + fresh.showLogoInTitle);
        } finally {
            MailboxScreen.setSelectedFolders(folders);
            live.save(true);
        }
    }

    /**
     * Throws when no request has been recorded.
     */
    private static String lastRequest() {
        return Phone.server.requests.get(Phone.server.requests.size() - 1);
    }

    private static void openSettings() throws Exception {
        Phone.menu("Go to", "Settings");
        Phone.waitScreen(SettingsScreen.class);
    }

    private static List<String> labels() {
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < Phone.screen().size(); i++) labels.add(Phone.screen().getItem(i).text);
        return labels;
    }

    /** The checkboxes of the settings screen, 1 for ticked. */
    private static String values() {
        StringBuilder b = new StringBuilder();
        // Every item on the screen must be a CheckBox, or the cast fails.
        for (int i = 0; i < Phone.screen().size(); i++) b.append(((CheckBox) Phone.screen().getItem(i)).pressed ? '1' : '0');
        return b.toString();
    }

    /** Moves to each of these checkboxes and presses it. */
    private static void tick(int... boxes) throws Exception {
        for (int n : boxes) {
            CheckBox box = (CheckBox) Phone.screen().getItem(n);
            // Tries up to 10 DOWN presses, then UP presses, and fails after 21 in all.
            for (int i = 0; Phone.screen().getFocusedWidget() != box; i++) {
                if (i > 20) throw new AssertionError("cannot reach checkbox " + n);
                Phone.key(i < 10 ? Phone.DOWN : Phone.UP);
            }
            Phone.key(Phone.FIRE);
        }
    }

    /** Runs the MIDlet in a second JVM with file record stores under this home, doing these steps (see main). */
    private static String run(MailServer server, File home, String... steps) throws Exception {
        // Cleared so that requested() sees only this run.
        server.requests.clear();
        return Phone.child("SettingsTest", server.getPort(), home, steps);
    }

    private static boolean requested(MailServer server, String param) {
        for (String r : server.requests) if (r.contains(param)) return true;
        return false;
    }

    /** The lines that the steps printed, joined with "|" (the font without its size). */
    private static String lines(String out) {
        List<String> lines = new ArrayList<>();
        for (String l : out.split("\n")) {
            // Keeps only the marker lines and strips the size from FONT, so the comparison holds
            // for any size. font() reads the size separately.
            if (l.matches("(SCREEN|FONT|SETTINGS|DESTROYED).*")) lines.add(l.replaceAll("FONT.*", "FONT"));
        }
        return String.join("|", lines);
    }

    /** The height of the body text that the child printed. */
    private static int font(String out) {
        // (?s) lets .* span lines. The greedy prefix picks the last FONT, for example "FONT 12 ...
        // FONT 16" gives 16. Without FONT the whole text is parsed and parsing fails.
        return Integer.parseInt(out.replaceAll("(?s).*FONT (\\d+).*", "$1"));
    }

    /** A second JVM: starts the MIDlet with file record stores, prints the first screen, then does the steps given. */
    public static void main(String[] args) throws Exception {
        // args[0] is the server port, and the record stores are files.
        Phone.startMidlet(Integer.parseInt(args[0]), "file");
        Phone.waitFor("a screen", () -> Phone.screen() != null && !HttpClient.isBusy());
        System.out.println("SCREEN " + Phone.screen().getClass().getSimpleName());
        for (int a = 1; a < args.length; a++) {
            String step = args[a];
            if (step.startsWith("signin:")) {
                Phone.signIn("alice@gmail.com", step.substring(7));
                // Gives the sign-in request time to start, since isBusy is false before it starts
                // as well as after it ends.
                Thread.sleep(500);
                Phone.waitFor("an answer", () -> !HttpClient.isBusy());
                System.out.println("SCREEN " + Phone.screen().getClass().getSimpleName());
            } else if (step.startsWith("set:")) {
                openSettings();
                String[] boxes = step.substring(4).split(",");
                // For example, "set:1,3,5" presses boxes 1, 3 and 5 and leaves the screen open for
                // a save or cancel step.
                for (String n : boxes) tick(Integer.parseInt(n));
            } else if (step.equals("save")) {
                Phone.key(Phone.SOFT_RIGHT);
                Phone.waitScreen(MessageListScreen.class);
            } else if (step.equals("cancel")) {
                Phone.key(Phone.SOFT_LEFT);
                Phone.waitScreen(MessageListScreen.class);
            } else if (step.equals("show")) {
                openSettings();
                System.out.println("SETTINGS " + values());
                // Leaves with the left soft key, so reading the values changes nothing.
                Phone.key(Phone.SOFT_LEFT);
                Phone.waitScreen(MessageListScreen.class);
            } else if (step.equals("font")) {
                System.out.println("FONT " + Palette.getBodyFont().getFontHeight());
            } else if (step.equals("open")) {
                Phone.key(Phone.FIRE);
                Phone.waitScreen(unnamed.ConversationScreen.class);
                Phone.key(Phone.SOFT_LEFT);
                Phone.waitScreen(MessageListScreen.class);
            } else if (step.equals("exit")) {
                Phone.menu("Exit");
                // Waits until the current MIDlet is no longer of the class named here.
                Phone.waitFor("the host's launcher", () ->
                    !(org.microemu.MIDletBridge.getCurrentMIDlet() instanceof com.google.gm.MiniGMail));
                System.out.println("DESTROYED");
            }
        }
        // Ends the child JVM even if emulator threads are still running.
        System.exit(0);
    }
}
