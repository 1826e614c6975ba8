import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import unnamed.*;

/**
 * Jobs: archive, delete, report spam and mute a conversation, mark it read and unread, star it and one message,
 * from the list and from an open conversation; the confirmation before an action; the shortcut keys.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ActionsTest {
    static final String ME = "alice@gmail.com";

    @BeforeClass
    public static void signIn() throws Exception {
        Phone.start("--page", "30");
        Phone.signIn(ME, "secret");
        Phone.waitScreen(MessageListScreen.class);
    }

    @Test
    public void a_archiveDeleteSpamMuteFromTheList() throws Exception {
        int unread = unread();
        focus("Lunch on Friday?");                                   // unread
        Phone.key('9');
        idle();
        assertFalse(rows().contains("Lunch on Friday?"));
        assertEquals(unread - 1, unread());
        assertFalse(Phone.conv("Lunch on Friday?").labels.contains("Inbox"));

        focus("Your order has shipped");
        Phone.menu("Conversation actions", "Delete");
        idle();
        assertFalse(rows().contains("Your order has shipped"));
        assertTrue(Phone.conv("Your order has shipped").trash);

        focus("Photos from the trip");                               // unread
        Phone.key('8');
        idle();
        assertFalse(rows().contains("Photos from the trip"));
        assertEquals(unread - 2, unread());
        assertTrue(Phone.conv("Photos from the trip").spam);

        focus("Weekend plans");
        Phone.menu("Conversation actions", "Mute");
        idle();
        assertFalse(rows().contains("Weekend plans"));
        assertTrue(Phone.conv("Weekend plans").muted);

        // seen in the folders they went to, after a refresh
        Phone.key('0');
        inbox();
        assertEquals(List.of("Project plan and budget", "Book club: next meeting", "Newsletter: winter edition",
            "Flight confirmation", "Team offsite agenda", "Welcome to your new mailbox"), rows());
        assertTrue(goTo("Trash").contains("Your order has shipped"));
        assertTrue(goTo("Spam").contains("Photos from the trip"));
        List<String> all = goTo("All Mail");
        assertTrue(all.contains("Lunch on Friday?") && all.contains("Weekend plans"));
        // new mail in a muted conversation stays out of the Inbox, in an archived one it brings it back
        Phone.server.deliver(ME, "Carol Jones <carol@gmail.com>", "Re: Weekend plans", "Or Sunday?");
        Phone.server.deliver(ME, "Bob Builder <bob@example.com>", "Re: Lunch on Friday?", "Carol can't come.");
        Phone.key('0');
        inbox();
        assertTrue(rows().contains("Lunch on Friday?"));
        assertFalse(rows().contains("Weekend plans"));
    }

    @Test
    public void b_archiveDeleteSpamMuteFromAConversation() throws Exception {
        int unread = unread();
        open("Lunch on Friday?");                                     // unread: opening marks it read
        Phone.menu("Message actions", "Archive");
        inbox();
        assertFalse(rows().contains("Lunch on Friday?"));
        assertEquals(unread - 1, unread());
        assertFalse(Phone.conv("Lunch on Friday?").labels.contains("Inbox"));

        open("Team offsite agenda");
        Phone.key('7');
        inbox();
        assertFalse(rows().contains("Team offsite agenda"));
        assertTrue(Phone.conv("Team offsite agenda").trash);

        open("Welcome to your new mailbox");
        Phone.menu("Message actions", "Report spam");
        inbox();
        assertFalse(rows().contains("Welcome to your new mailbox"));
        assertTrue(Phone.conv("Welcome to your new mailbox").spam);

        open("Newsletter: winter edition");
        Phone.key('m');
        inbox();
        assertFalse(rows().contains("Newsletter: winter edition"));
        assertTrue(Phone.conv("Newsletter: winter edition").muted);

        Phone.key('0');
        inbox();
        assertEquals(List.of("Project plan and budget", "Book club: next meeting", "Flight confirmation"), rows());
        assertTrue(goTo("Trash").contains("Team offsite agenda"));
        assertTrue(goTo("Spam").contains("Welcome to your new mailbox"));
        assertTrue(goTo("All Mail").containsAll(List.of("Lunch on Friday?", "Newsletter: winter edition")));
        Phone.key('0');
        inbox();
    }

    @Test
    public void c_markReadAndUnread() throws Exception {
        int unread = unread();
        focus("Project plan and budget");                            // unread
        Phone.key('3');
        idle();
        assertTrue(row("Project plan and budget").selected);
        assertEquals(unread - 1, unread());
        assertTrue(Phone.conv("Project plan and budget").read());
        Phone.menu("Conversation actions", "Mark as unread");
        idle();
        assertFalse(row("Project plan and budget").selected);
        assertEquals(unread, unread());
        assertFalse(Phone.conv("Project plan and budget").read());
        Phone.menu("Conversation actions", "Mark as read");
        idle();
        assertTrue(Phone.conv("Project plan and budget").read());
        assertEquals(unread - 1, unread());

        // from inside: unread, then back to the list
        open("Book club: next meeting");
        Phone.menu("Message actions", "Mark as unread");
        inbox();
        assertFalse(row("Book club: next meeting").selected);
        assertEquals(unread, unread());
        assertFalse(Phone.conv("Book club: next meeting").read());
        open("Book club: next meeting");
        Phone.key('3');
        inbox();
        assertFalse(row("Book club: next meeting").selected);
        assertEquals(unread, unread());
        assertFalse(Phone.conv("Book club: next meeting").read());
    }

    @Test
    public void d_starAndUnstar() throws Exception {
        focus("Project plan and budget");                            // starred
        Phone.key('*');
        idle();
        assertFalse(row("Project plan and budget").loaded);
        assertFalse(Phone.conv("Project plan and budget").starred());
        Phone.menu("Conversation actions", "Add star");
        idle();
        assertTrue(row("Project plan and budget").loaded);
        assertTrue(Phone.conv("Project plan and budget").starred());

        // one message from inside: the last of "Book club" is starred and has the focus
        open("Book club: next meeting");
        List<MailServer.Msg> msgs = Phone.conv("Book club: next meeting").msgs;
        Phone.key('*');
        idle();
        assertFalse(msgs.get(3).starred);
        assertFalse(((MessageRow) Phone.screen().getFocusedWidget()).message.selected);
        Phone.menu("Message actions", "Add star");
        idle();
        assertTrue(msgs.get(3).starred);
        assertFalse(msgs.get(0).starred || msgs.get(1).starred || msgs.get(2).starred);
        Phone.menu("Message actions", "Remove star");
        idle();
        assertFalse(msgs.get(3).starred);
        assertFalse(Phone.conv("Book club: next meeting").starred());
        Phone.key(Phone.SOFT_LEFT);
        inbox();
        assertFalse(row("Book club: next meeting").loaded);

        // the Starred list follows
        assertEquals(List.of("Project plan and budget", "Flight confirmation"), goTo("Starred"));
        focus("Flight confirmation");
        Phone.key('*');
        idle();
        assertEquals(List.of("Project plan and budget"), rows());
        assertFalse(Phone.conv("Flight confirmation").starred());
        Phone.key('0');
        inbox();
        assertFalse(row("Flight confirmation").loaded);
    }

    @Test
    public void e_confirmationAsksFirst() throws Exception {
        for (String s : new String[] {"Garden party", "Quarterly report", "Train tickets", "Piano lessons", "Car service"}) {
            Phone.server.deliver(ME, "Erin Walsh <erin.walsh@travel.example>", s, "About " + s + ".");
        }
        Phone.key('0');
        inbox();
        setConfirm(true);

        focus("Garden party");
        Phone.key('9');
        assertEquals("Archive \"Garden party\"? Press 9 again to archive.", prompt());
        assertTrue(rows().contains("Garden party"));
        assertTrue(Phone.conv("Garden party").labels.contains("Inbox"));
        Phone.key('9');
        idle();
        assertNull(prompt());
        assertFalse(rows().contains("Garden party"));
        assertFalse(Phone.conv("Garden party").labels.contains("Inbox"));

        focus("Quarterly report");
        Phone.menu("Conversation actions", "Delete");
        assertEquals("Delete \"Quarterly report\"?", prompt());
        assertEquals("Delete", Phone.screen().rightCommand.getLabel());
        Phone.key(Phone.SOFT_RIGHT);
        idle();
        assertNull(prompt());
        assertFalse(rows().contains("Quarterly report"));
        assertTrue(Phone.conv("Quarterly report").trash);

        // any other key leaves the conversation where it was
        focus("Train tickets");
        List<String> before = rows();
        Phone.key('8');
        assertEquals("Report \"Train tickets\" as spam? Press 8 again to report it.", prompt());
        Phone.key(Phone.DOWN);
        assertNull(prompt());
        assertEquals("Train tickets", focused());
        Phone.key(Phone.SOFT_RIGHT);                                 // no prompt now: the menu opens
        Phone.key(Phone.SOFT_LEFT);
        assertEquals(before, rows());
        assertFalse(Phone.conv("Train tickets").spam);
        Phone.key('m');
        assertEquals("Mute \"Train tickets\"? Press m again to mute.", prompt());
        Phone.key('7');
        assertNull(prompt());
        assertEquals(before, rows());
        assertFalse(Phone.conv("Train tickets").trash || Phone.conv("Train tickets").muted);
        Phone.key('m');
        Phone.key('m');
        idle();
        assertFalse(rows().contains("Train tickets"));
        assertTrue(Phone.conv("Train tickets").muted);

        // inside a conversation
        open("Piano lessons");
        Phone.key('7');
        assertEquals("Delete \"Piano lessons\"? Press 7 again to delete.", prompt());
        Phone.key('7');
        inbox();
        assertFalse(rows().contains("Piano lessons"));
        assertTrue(Phone.conv("Piano lessons").trash);

        open("Car service");
        Phone.menu("Message actions", "Report spam");
        assertEquals("Report \"Car service\" as spam?", prompt());
        Phone.key(Phone.SOFT_LEFT);                                  // Cancel
        assertNull(prompt());
        assertTrue(Phone.screen() instanceof ConversationScreen);
        assertFalse(Phone.conv("Car service").spam);
        Phone.key('8');
        Phone.key(Phone.SOFT_RIGHT);
        inbox();
        assertFalse(rows().contains("Car service"));
        assertTrue(Phone.conv("Car service").spam);
        setConfirm(false);
    }

    @Test
    public void f_shortcutKeysDoWhatTheirMenuItemsDo() throws Exception {
        // list: 0 Inbox, 1 Refresh, 2 Compose, # open
        goTo("All Mail");
        Phone.server.deliver(ME, "Bob Builder <bob@example.com>", "Bike ride", "Sunday morning?");
        Phone.key('0');
        inbox();
        assertEquals("Bike ride", rows().get(0));
        Phone.server.deliver(ME, "Bob Builder <bob@example.com>", "Bike repair", "The shop is open.");
        Phone.key('1');
        inbox();
        assertEquals("Bike repair", rows().get(0));
        Phone.server.deliver(ME, "Bob Builder <bob@example.com>", "Bike lights", "Don't forget them.");
        Phone.menu("Refresh");
        inbox();
        assertEquals("Bike lights", rows().get(0));
        Phone.key('2');
        assertEquals("Compose", Phone.waitScreen(MessageComposer.class).getTitle());
        Phone.key(Phone.SOFT_LEFT);
        inbox();
        focus("Book club: next meeting");
        Phone.key('#');
        assertEquals("Book club: next meeting", Phone.waitScreen(ConversationScreen.class).getItem(0).text);

        // conversation: 4 Reply, 5 Reply to all, 6 Forward, 2 Compose, # Show details, 1 Refresh, 0 Inbox
        String[][] keys = {{"4", "Reply"}, {"5", "Reply to all"}, {"6", "Forward"}, {"2", "Compose"}};
        for (String[] k : keys) {
            Phone.key(k[0].charAt(0));
            MessageComposer byKey = Phone.waitScreen(MessageComposer.class);
            String[] fields = {byKey.getTitle(), byKey.toField.getText(), byKey.subjectField.getText()};
            Phone.key(Phone.SOFT_LEFT);
            Phone.waitScreen(ConversationScreen.class);
            if (k[1].equals("Compose")) Phone.menu("Compose"); else Phone.menu(k[1]);
            MessageComposer byMenu = Phone.waitScreen(MessageComposer.class);
            assertEquals(k[1], fields[0]);
            assertArrayEquals(k[1], fields, new String[] {byMenu.getTitle(), byMenu.toField.getText(), byMenu.subjectField.getText()});
            Phone.key(Phone.SOFT_LEFT);
            Phone.waitScreen(ConversationScreen.class);
        }
        Phone.key('#');
        Phone.waitScreen(InfoForm.class);
        String details = Phone.screenText();
        assertTrue(details, details.contains("From: Carol Jones <carol@gmail.com>"));
        Phone.key(Phone.SOFT_LEFT);
        Phone.waitScreen(ConversationScreen.class);
        Phone.menu("Message actions", "Show details");
        Phone.waitScreen(InfoForm.class);
        assertEquals(details, Phone.screenText());
        Phone.key(Phone.SOFT_LEFT);
        Phone.waitScreen(ConversationScreen.class);
        Phone.key('1');
        Phone.waitScreen(ConversationScreen.class);
        Phone.server.deliver(ME, "Bob Builder <bob@example.com>", "Bike bell", "Ring ring.");
        Phone.key('0');
        inbox();
        assertEquals("Bike bell", rows().get(0));
    }

    // ---------------------------------------------------------------- helpers

    static void idle() throws Exception {
        Phone.waitFor("the request", () -> !HttpClient.isBusy());
    }

    /** The unread count in the list's title, "Inbox (2)". */
    private static int unread() {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("\\((\\d+)\\)$").matcher(Phone.screen().getTitle());
        return m.find() ? Integer.parseInt(m.group(1)) : 0;
    }

    static void inbox() throws Exception {
        Phone.waitFor("the Inbox", () -> Phone.screen() == Phone.canvas().getScreen(0) && !HttpClient.isBusy());
    }

    /** Opens a folder from the menu and returns its rows. */
    static List<String> goTo(String folder) throws Exception {
        Phone.menu("Go to", folder);
        Phone.waitFor(folder, () -> Phone.screen() instanceof MessageListScreen
            && folder.equals(((MessageListScreen) Phone.screen()).key) && !HttpClient.isBusy());
        return rows();
    }

    static List<String> rows() {
        List<String> r = new ArrayList<>();
        BaseScreen s = Phone.screen();
        for (int i = 0; i < s.size(); i++) {
            if (s.getItem(i) instanceof AccountRow) r.add(((AccountRow) s.getItem(i)).account.platformId);
        }
        return r;
    }

    static GmailMidlet row(String subject) {
        BaseScreen s = Phone.screen();
        for (int i = 0; i < s.size(); i++) {
            if (s.getItem(i) instanceof AccountRow && ((AccountRow) s.getItem(i)).account.platformId.equals(subject)) {
                return ((AccountRow) s.getItem(i)).account;
            }
        }
        throw new AssertionError("no row " + subject + " in " + rows());
    }

    static String focused() {
        LabelWidget w = Phone.screen().getFocusedWidget();
        return w instanceof AccountRow ? ((AccountRow) w).account.platformId : null;
    }

    /** Moves the focus to the row of this conversation with the arrow keys. */
    static void focus(String subject) throws Exception {
        for (int i = 0; !subject.equals(focused()); i++) {
            if (i > 40) throw new AssertionError("cannot reach " + subject + " in " + rows());
            List<String> r = rows();
            Phone.key(focused() == null || r.indexOf(subject) > r.indexOf(focused()) ? Phone.DOWN : Phone.UP);
        }
    }

    static void open(String subject) throws Exception {
        focus(subject);
        Phone.key(Phone.FIRE);
        Phone.waitScreen(ConversationScreen.class);
    }

    /** The text of the confirmation shown now, or null. */
    static String prompt() {
        DrawSurface d = AppCanvas.getPendingPrompt();
        return d == null ? null : String.join(" ", (String[]) Phone.field(d, "lines")).replace("\u0001", "");
    }

    /** Sets the confirmation checkbox on the Settings screen and saves. */
    static void setConfirm(boolean on) throws Exception {
        BaseScreen back = Phone.screen();
        Phone.menu("Go to", "Settings");
        SettingsScreen settings = Phone.waitScreen(SettingsScreen.class);
        CheckBox box = (CheckBox) Phone.field(settings, "secureItem");
        for (int i = 0; settings.getFocusedWidget() != box; i++) {
            if (i > 10) throw new AssertionError("cannot reach the checkbox");
            Phone.key(Phone.DOWN);
        }
        if (box.pressed != on) Phone.key(Phone.FIRE);
        Phone.key(Phone.SOFT_RIGHT);
        Phone.waitFor("the list", () -> Phone.screen() == back);
        assertEquals(on, SettingsScreen.isConfirmActions());
    }
}
