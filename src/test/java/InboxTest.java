import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import unnamed.*;

/** Jobs: view and refresh the Inbox, older pages, folders and labels, the folders of the menu, search, the upgrade notice. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class InboxTest {
    static final String ME = "alice@gmail.com";

    @BeforeClass
    public static void signIn() throws Exception {
        Phone.start();
        Phone.signIn(ME, "secret");
        list(0);
    }

    @Test
    public void a_inboxShowsItsRowsAndARefreshShowsNewMail() throws Exception {
        assertEquals("Inbox (3)", Phone.screen().getTitle());
        // the logo's 293 red pixels all show in the title bar, and the rows fill the space below it
        assertEquals(293, java.util.Arrays.stream(Phone.shot(0)).filter(p -> p == 0xD93025).count());
        assertEquals(Phone.screen().height, Phone.screen().bounds.height);
        List<String> r = rows();
        assertEquals(8, r.size());
        assertEquals("Bob, me (3) | Lunch on Friday? | Dec 9 | unread", r.get(0));
        assertEquals("Dave | Project plan and budget | Dec 8 | unread starred attachment", r.get(1));
        assertEquals("Shop | Your order has shipped | Dec 6 | read", r.get(3));
        assertEquals("Airline | Flight confirmation | Dec 2 | read starred attachment", r.get(7));
        // the unread counts of the labels, once chosen for the folder menu
        chooseLabels("Work", "Travel", "Family");
        assertEquals(List.of("Work (2)", "Travel (1)", "Family"), menu("Go to").subList(7, 10));

        Phone.server.deliver(ME, "Zed Zimmer <zed@example.com>", "Key zero news", "Hello");
        Phone.key('0');
        list(0);
        assertEquals("Zed | Key zero news", rows().get(0).substring(0, 19));
        assertEquals("Inbox (4)", Phone.screen().getTitle());

        Phone.server.deliver(ME, "Zed Zimmer <zed@example.com>", "Menu item news", "Hello");
        Phone.menu("Go to", "Inbox");
        list(0);
        assertEquals(List.of("Menu item news", "Key zero news"), subjects().subList(0, 2));
        assertEquals("Inbox (5)", Phone.screen().getTitle());

        Phone.server.deliver(ME, "Zed Zimmer <zed@example.com>", "Refresh news", "Hello");
        Phone.menu("Refresh");
        list(0);
        assertEquals("Refresh news", subjects().get(0));
        assertEquals("Inbox (6)", Phone.screen().getTitle());
    }

    @Test
    public void b_downOnTheLastRowLoadsOlderConversationsAndUpOnTheFirstShowsReportedMail() throws Exception {
        Phone.server.account(ME).convs.removeIf(c -> c.subject.endsWith(" news"));
        Phone.key('0');
        list(0);
        assertEquals(8, rows().size());
        Phone.server.deliver(ME, "Shop <orders@shop.example>", "Re: Your order has shipped", "It has arrived.");
        more(0);
        List<String> s = subjects();
        assertEquals(10, s.size());
        assertEquals(List.of("Team offsite agenda", "Welcome to your new mailbox"), s.subList(8, 10));
        assertEquals("Lunch on Friday?", s.get(0));
        assertEquals("Inbox (4)", Phone.screen().getTitle());         // the new mail is reported
        while (Phone.screen().focusIndex > 0) Phone.key(Phone.UP);
        assertEquals("Lunch on Friday?", subjects().get(0));
        Phone.key(Phone.UP);
        list(0);
        assertTrue(rows().get(0), rows().get(0).startsWith("Shop (2) | Your order has shipped | "));
        assertTrue(rows().get(0).endsWith("| unread"));
        assertEquals(8, rows().size());
    }

    @Test
    public void c_withIncrementalRefreshAnUnchangedInboxIsKept() throws Exception {
        setting("Fetch only new mail", true);
        focus("Your order has shipped");
        Phone.key(Phone.FIRE);                                         // opening it caches its newest time
        Phone.waitScreen(ConversationScreen.class);
        Phone.key(Phone.SOFT_LEFT);
        list(0);
        Object first = Phone.screen().getItem(0);
        int before = Phone.server.requests.size();
        Phone.key('0');
        list(0);
        assertTrue(Phone.server.requests.get(before).contains("mts="));
        assertSame(first, Phone.screen().getItem(0));                 // no change: the rows were kept
        Phone.server.deliver(ME, "Zed Zimmer <zed@example.com>", "Later still", "Hello");
        Phone.key('0');
        list(0);
        assertEquals("Later still", subjects().get(0));
        setting("Fetch only new mail", false);
    }

    @Test
    public void d_eachFolderAndLabelListsWhatTheServerHolds() throws Exception {
        for (String f : new String[] {"Starred", "Sent Mail", "All Mail", "Spam", "Trash", "Travel"}) {
            goTo(f);
            List<String> all = server(f);
            assertEquals(f, all.subList(0, Math.min(8, all.size())), subjects());
            assertTrue(f, Phone.screen().getTitle().startsWith(f));
            List<String> off = new ArrayList<>();
            for (MenuItem m : items("Conversation actions")) if (!m.enabled) off.add(m.text);
            assertEquals(f, f.equals("Spam") ? List.of("Archive", "Mute", "Report spam")
                : f.equals("Trash") ? List.of("Archive", "Mute", "Delete") : List.of("Archive", "Mute"), off);
        }
        assertEquals("Travel (1)", Phone.screen().getTitle());
        assertEquals("Inbox", Phone.screen().leftCommand.getLabel());
        Phone.key(Phone.SOFT_LEFT);
        list(0);
        List<String> off = new ArrayList<>();
        for (MenuItem m : items("Conversation actions")) if (!m.enabled) off.add(m.text);
        assertEquals(List.of(), off);
        // the empty texts
        for (MailServer.Conv c : Phone.server.account(ME).convs) {
            c.trash = false;
            c.labels.remove("Family");
            for (MailServer.Msg m : c.msgs) m.starred = false;
        }
        goTo("Trash");
        assertEquals("No conversations.", emptyText());
        goTo("Family");
        assertEquals("There are no conversations with this label.", emptyText());
        goTo("Starred");
        assertEquals("No starred conversations.", emptyText());
        Phone.key(Phone.SOFT_LEFT);
        list(0);
    }

    @Test
    public void e_searchFindsTheConversationsHoldingAWord() throws Exception {
        Phone.menu("Go to", "Search mail");
        Phone.type("budget");
        list(3);
        assertEquals("\"budget\"  (1)", Phone.screen().getTitle());
        assertEquals(List.of("Project plan and budget"), subjects());
        Phone.key('/');
        Phone.type("qwertyuiop");
        list(3);
        assertEquals("No conversations matched \"qwertyuiop\".", emptyText());
        // paging in the results, and a result opened as one of them
        Phone.server.pageSize = 2;
        Phone.key('/');
        Phone.type("Bob");
        list(3);
        assertEquals(2, rows().size());
        more(3);
        assertEquals(server("s=q&q=Bob").subList(0, 4), subjects());
        Phone.server.pageSize = 8;
        int before = Phone.server.requests.size();
        Phone.key(Phone.FIRE);
        Phone.waitScreen(ConversationScreen.class);
        String open = Phone.server.requests.get(before);
        assertTrue(open, open.contains("s=[q]") && open.contains("q=[Bob]"));
        Phone.key(Phone.SOFT_LEFT);
        list(3);
        Phone.key(Phone.SOFT_LEFT);
        list(0);
    }

    @Test
    public void f_theUpgradeNoticeAndTheBulletinAreShown() throws Exception {
        List<String> asked = new ArrayList<>();
        org.microemu.app.ui.Message.addListener((level, title, text, e) -> asked.add(text));
        Phone.server.upgradeVersion = "2.0";
        Phone.server.upgradeUrl = "http://example.com/get";
        Phone.server.upgradeMessage = "Faster<br>and smaller";
        Phone.key('0');
        UpgradeForm u = Phone.waitScreen(UpgradeForm.class);
        assertEquals("Upgrade available", u.getTitle());
        assertTrue(Phone.screenText(), Phone.screenText().contains("http://example.com/get\nFaster and smaller"));
        assertEquals("Later", u.leftCommand.getLabel());
        Phone.key(Phone.SOFT_LEFT);
        list(0);
        Phone.key('0');
        list(0);                                                       // the same notice is not shown again
        Phone.server.upgradeVersion = "2.1";
        Phone.key('0');
        Phone.waitScreen(UpgradeForm.class);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE);                                         // the link
        Phone.waitFor("the host asked to open the address", () -> asked.toString().contains("http://example.com/get"));
        Phone.key(Phone.SOFT_LEFT);
        list(0);
        Phone.server.upgradeVersion = null;

        Phone.server.bulletin = "Mail will be down<br>on Sunday";
        Phone.key('0');
        u = Phone.waitScreen(UpgradeForm.class);
        assertEquals("Notice", u.getTitle());
        assertEquals("Mail will be down on Sunday", Phone.screenText().trim());
        Phone.key(Phone.SOFT_RIGHT);
        list(0);

        Phone.server.forceUrl = "http://example.com/must";
        Phone.server.forceMessage = "Too old";
        Phone.key('0');
        u = Phone.waitScreen(UpgradeForm.class);
        Phone.server.forceUrl = null;
        assertEquals("Upgrade required", u.getTitle());
        assertTrue(Phone.screenText(), Phone.screenText().contains("http://example.com/must\nToo old"));
        assertEquals("Exit", u.leftCommand.getLabel());
        asked.clear();
        Phone.key(Phone.SOFT_RIGHT);                                   // Upgrade
        Phone.waitFor("the host asked to open the address", () -> asked.toString().contains("http://example.com/must"));
    }

    @Test
    public void g_theChosenFoldersMakeTheMenuAlsoAfterARestart() throws Exception {
        MailServer server = MailServer.start(0, "stubs/mail-data.txt", "--quiet");
        File home = Files.createTempDirectory("phone").toFile();
        try {
            String first = child(server.getPort(), home, "choose-exit");
            assertTrue(first, first.contains("MENU [Inbox, Starred, Sent Mail, Contacts, All Mail, Trash, Work (2), Search mail, Labels, Settings, About]"));
            assertTrue(first, first.contains("DESTROYED"));
            String second = child(server.getPort(), home, "start");
            assertTrue(second, second.contains("MENU [Inbox, Starred, Sent Mail, Contacts, All Mail, Trash, Work (2), Search mail, Labels, Settings, About]"));
        } finally {
            server.stop();
        }
    }

    // ---------------------------------------------------------------- a second JVM across a restart

    private static String child(int port, File home, String script) throws Exception {
        return Phone.child("InboxTest", port, home, script);
    }

    /** "choose-exit": signs in, unticks Spam and ticks Work in the folder chooser, prints the menu, exits; "start": prints it. */
    public static void main(String[] args) throws Exception {
        Phone.startMidlet(Integer.parseInt(args[0]), "file");
        if (args[1].equals("choose-exit")) {
            Phone.signIn(ME, "secret");
            list(0);
            chooseLabels("Spam", "Work");
            System.out.println("MENU " + texts(items("Go to")));
            Phone.menu("Exit");
            Phone.waitFor("the host's launcher", () ->
                !(org.microemu.MIDletBridge.getCurrentMIDlet() instanceof com.google.gm.MiniGMail));
            System.out.println("DESTROYED");
        } else {
            list(0);
            System.out.println("MENU " + texts(items("Go to")));
        }
        System.exit(0);
    }

    // ---------------------------------------------------------------- helpers

    /** Waits for the list in this screen slot (0 Inbox, 3 folder, label or search) with no request running. */
    static void list(int slot) throws Exception {
        Phone.waitFor("list " + slot, () -> Phone.canvas().getCurrentId() == slot && !HttpClient.isBusy()
            && Phone.current() instanceof AppCanvas);
    }

    /** Moves to the last row and presses Down: the next page is loaded. */
    static void more(int slot) throws Exception {
        while (Phone.screen().focusIndex < Phone.screen().size() - 1) Phone.key(Phone.DOWN);
        Phone.key(Phone.DOWN);
        list(slot);
    }

    static void goTo(String folder) throws Exception {
        Phone.menu("Go to", folder);
        Phone.waitFor(folder, () -> Phone.screen() instanceof MessageListScreen
            && folder.equals(((MessageListScreen) Phone.screen()).key) && !HttpClient.isBusy());
    }

    /** The rows of the list shown: senders | subject | date | marks. */
    static List<String> rows() {
        List<String> r = new ArrayList<>();
        BaseScreen s = Phone.screen();
        for (int i = 0; i < s.size(); i++) {
            if (s.getItem(i) instanceof AccountRow) {
                GmailMidlet a = ((AccountRow) s.getItem(i)).account;
                r.add(a.shortName + " | " + a.platformId + " | " + a.header + " | " + (a.selected ? "read" : "unread")
                    + (a.loaded ? " starred" : "") + (a.offline ? " attachment" : ""));
            }
        }
        return r;
    }

    static List<String> subjects() {
        List<String> r = new ArrayList<>();
        for (String row : rows()) r.add(row.split(" \\| ")[1]);
        return r;
    }

    /** The subjects of a list as the server holds it. */
    static List<String> server(String label) {
        MailServer.Account a = Phone.server.account(ME);
        List<String> r = new ArrayList<>();
        for (MailServer.Conv c : label.startsWith("s=q&q=") ? Phone.server.search(a, label.substring(6))
                : Phone.server.list(a, label)) {
            r.add(c.subject);
        }
        return r;
    }

    static String emptyText() {
        assertEquals(List.of(), rows());
        return Phone.screenText().replace("null\n", "").trim();
    }

    static void focus(String subject) throws Exception {
        for (int i = 0; ; i++) {
            LabelWidget w = Phone.screen().getFocusedWidget();
            if (w instanceof AccountRow && ((AccountRow) w).account.platformId.equals(subject)) return;
            if (i > 40) throw new AssertionError("cannot reach " + subject);
            Phone.key(Phone.DOWN);
        }
    }

    /** The items of this submenu of the menu; closes the menu. */
    static List<MenuItem> items(String submenu) throws Exception {
        Phone.menu(submenu);
        MenuScreen shown = Phone.screen().subMenu;
        MenuScreen sub = (MenuScreen) Phone.field(shown, "subMenu2");
        List<MenuItem> r = new ArrayList<>();
        for (int i = 0; i < sub.size(); i++) {
            MenuItem m = (MenuItem) sub.getItem(i);
            if (!m.text.equals("\u0001-")) r.add(m);
        }
        while (Phone.screen().subMenu.visible) Phone.key(Phone.SOFT_LEFT);
        return r;
    }

    static List<String> texts(List<MenuItem> items) {
        List<String> r = new ArrayList<>();
        for (MenuItem m : items) r.add(m.text);
        return r;
    }

    static List<String> menu(String submenu) throws Exception {
        return texts(items(submenu));
    }

    /** Toggles these folders and labels on the screen that chooses the folders of the menu, and saves. */
    static void chooseLabels(String... labels) throws Exception {
        BaseScreen back = Phone.screen();
        Phone.menu("Go to", "Labels");
        MailboxScreen s = Phone.waitScreen(MailboxScreen.class);
        for (String label : labels) {
            while (!(s.getFocusedWidget() instanceof CheckBox && label.equals(s.getFocusedWidget().text))) {
                Phone.key(Phone.DOWN);
            }
            Phone.key(Phone.FIRE);
        }
        Phone.key(Phone.SOFT_RIGHT);
        Phone.waitFor("the list", () -> Phone.screen() == back);
    }

    /** Sets a setting on the settings screen and saves. */
    static void setting(String text, boolean on) throws Exception {
        Phone.menu("Go to", "Settings");
        SettingsScreen s = Phone.waitScreen(SettingsScreen.class);
        while (!(s.getFocusedWidget() instanceof CheckBox && s.getFocusedWidget().text.startsWith(text))) {
            Phone.key(Phone.DOWN);
        }
        if (((CheckBox) s.getFocusedWidget()).pressed != on) Phone.key(Phone.FIRE);
        Phone.key(Phone.SOFT_RIGHT);
        list(0);
    }
}
