import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import unnamed.*;

/** Rules of the conversation actions: where an action is refused, the confirmation, the keys shown in the menus. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ActionsRulesTest {
    static final String ME = "alice@gmail.com";

    @BeforeClass
    public static void signIn() throws Exception {
        Phone.start("--page", "30");
        Phone.signIn(ME, "secret");
        Phone.waitScreen(MessageListScreen.class);
    }

    @Test
    public void a_archiveAndMuteOnlyInTheInboxDeleteNotInTrashSpamNotInSpam() throws Exception {
        assertEquals(List.of("Archive", "Mute", "Mark as read", "Add star", "Report spam", "Delete"),
            actions("Conversation actions"));                      // "Lunch on Friday?": unread, in the Inbox
        chooseLabel("Work");
        assertEquals(List.of("Lunch on Friday?", "Project plan and budget", "Team offsite agenda"), ActionsTest.goTo("Work"));
        assertEquals("Work (2)", Phone.screen().getTitle());
        assertEquals(List.of("Archive (off)", "Mute (off)", "Mark as read", "Add star", "Report spam", "Delete"),
            actions("Conversation actions"));
        // Delete is allowed in a label, and the label's unread count follows
        ActionsTest.focus("Project plan and budget");                              // unread
        Phone.key('7');
        ActionsTest.idle();
        assertEquals(List.of("Lunch on Friday?", "Team offsite agenda"), ActionsTest.rows());
        assertEquals("Work (1)", Phone.screen().getTitle());
        assertTrue(actions("Go to").contains("Work (1)"));
        assertTrue(Phone.conv("Project plan and budget").trash);
        // Archive and Mute are not
        ActionsTest.focus("Lunch on Friday?");
        Phone.key('9');
        Phone.key('m');
        ActionsTest.idle();
        assertEquals(List.of("Lunch on Friday?", "Team offsite agenda"), ActionsTest.rows());
        assertTrue(Phone.conv("Lunch on Friday?").labels.contains("Inbox"));
        assertFalse(Phone.conv("Lunch on Friday?").muted);
        ActionsTest.open("Lunch on Friday?");
        assertEquals(List.of("Archive (off)", "Mute (off)", "Mark as unread", "Add star", "Show details",
            "Report spam", "Delete"), actions("Message actions"));
        Phone.key('9');
        Phone.key('m');
        ActionsTest.idle();
        assertTrue(Phone.screen() instanceof ConversationScreen);
        assertTrue(Phone.conv("Lunch on Friday?").labels.contains("Inbox"));
        assertFalse(Phone.conv("Lunch on Friday?").muted);
        Phone.key(Phone.SOFT_LEFT);
        Phone.waitFor("Work", () -> Phone.screen() instanceof MessageListScreen && !HttpClient.isBusy());

        ActionsTest.goTo("Trash");
        ActionsTest.focus("Old newsletter");
        assertEquals(List.of("Archive (off)", "Mute (off)", "Mark as unread", "Add star", "Report spam", "Delete (off)"),
            actions("Conversation actions"));
        Phone.key('7');
        ActionsTest.idle();
        assertTrue(ActionsTest.rows().contains("Old newsletter"));
        assertTrue(Phone.conv("Old newsletter").trash);

        ActionsTest.goTo("Spam");
        ActionsTest.focus("You have won a prize!!!");
        assertEquals(List.of("Archive (off)", "Mute (off)", "Mark as unread", "Add star", "Report spam (off)", "Delete"),
            actions("Conversation actions"));
        Phone.key('8');
        ActionsTest.idle();
        assertTrue(ActionsTest.rows().contains("You have won a prize!!!"));
        assertTrue(Phone.conv("You have won a prize!!!").spam);
    }

    @Test
    public void b_messageActionsNeedAMessage() throws Exception {
        Phone.key('0');
        ActionsTest.inbox();
        ActionsTest.open("Book club: next meeting");                               // four messages: the first three collapsed
        assertTrue(Phone.screen().getFocusedWidget() instanceof MessageRow);
        Phone.key(Phone.UP);
        MessageRow run = (MessageRow) Phone.screen().getFocusedWidget();
        assertNull(run.message);
        assertEquals(List.of("Archive", "Mute", "Mark as unread", "Remove star (off)", "Show details (off)",
            "Report spam", "Delete"), actions("Message actions"));
        Phone.key('*');
        Phone.key('#');
        Phone.key('4');
        ActionsTest.idle();
        assertTrue(Phone.screen() instanceof ConversationScreen);
        assertTrue(Phone.conv("Book club: next meeting").msgs.get(3).starred);
        assertFalse(Phone.conv("Book club: next meeting").msgs.get(0).starred);
        Phone.key(Phone.SOFT_LEFT);
        ActionsTest.inbox();
    }

    @Test
    public void c_confirmation() throws Exception {
        ActionsTest.setConfirm(true);
        // a refused action does not ask
        ActionsTest.goTo("All Mail");
        ActionsTest.focus("Old receipts");
        Phone.key('9');
        assertNull(ActionsTest.prompt());
        Phone.key('0');
        ActionsTest.inbox();
        ActionsTest.focus("Book club: next meeting");                              // read
        List<String> before = ActionsTest.rows();
        // any key but the same key or the soft keys leaves the conversation where it was, and does nothing else
        for (int other : new int[] {'3', '8', '*', Phone.FIRE, Phone.UP, Phone.DOWN, Phone.SOFT_LEFT}) {
            Phone.key('9');
            assertEquals("Archive \"Book club: next meeting\"? Press 9 again to archive.", ActionsTest.prompt());
            Phone.key(other);
            assertNull(ActionsTest.prompt());
            assertTrue(Phone.screen() instanceof MessageListScreen);
            assertEquals("Book club: next meeting", ActionsTest.focused());
            assertEquals(before, ActionsTest.rows());
            assertTrue(ActionsTest.row("Book club: next meeting").selected);
            assertTrue(ActionsTest.row("Book club: next meeting").loaded);
        }
        MailServer.Conv c = Phone.conv("Book club: next meeting");
        assertTrue(c.labels.contains("Inbox") && c.read() && c.starred() && !c.spam);
        // from the menu: no key in the text; the soft key confirms
        Phone.menu("Conversation actions", "Mute");
        assertEquals("Mute \"Book club: next meeting\"?", ActionsTest.prompt());
        assertEquals("Cancel", Phone.screen().leftCommand.getLabel());
        assertEquals("Mute", Phone.screen().rightCommand.getLabel());
        Phone.key(Phone.SOFT_RIGHT);
        ActionsTest.idle();
        assertFalse(ActionsTest.rows().contains("Book club: next meeting"));
        assertTrue(c.muted);
        // with the setting off, no question
        ActionsTest.setConfirm(false);
        ActionsTest.focus("Flight confirmation");
        Phone.key('9');
        assertNull(ActionsTest.prompt());
        ActionsTest.idle();
        assertFalse(ActionsTest.rows().contains("Flight confirmation"));
        assertFalse(Phone.conv("Flight confirmation").labels.contains("Inbox"));
    }

    @Test
    public void d_menusShowTheKeyThatDoesTheSame() throws Exception {
        ActionsTest.focus("Lunch on Friday?");
        assertEquals(List.of("Conversation actions", "Go to", "Refresh 1", "Compose 2", "Exit Gmail"), keys(null));
        assertEquals(List.of("Archive 9", "Mute m", "Mark as unread 3", "Add star *", "Report spam 8", "Delete 7"),
            keys("Conversation actions"));
        assertEquals("Inbox 0", keys("Go to").get(0));
        ActionsTest.open("Lunch on Friday?");
        assertEquals(List.of("Call Bob", "Reply 4", "Reply to all 5", "Forward 6", "Message actions", "Go to", "Refresh 1",
            "Compose 2", "Exit Gmail"), keys(null));
        assertEquals(List.of("Archive 9", "Mute m", "Mark as unread 3", "Add star *", "Show details #", "Report spam 8",
            "Delete 7"), keys("Message actions"));
        Phone.key(Phone.SOFT_LEFT);
        ActionsTest.inbox();
    }

    // ---------------------------------------------------------------- helpers

    /** The items of this submenu of the menu (or of the menu itself), " (off)" after a disabled one; closes it. */
    private static List<String> actions(String submenu) throws Exception {
        List<String> r = new ArrayList<>();
        for (MenuItem m : items(submenu)) r.add(m.text + (m.enabled ? "" : " (off)"));
        return r;
    }

    /** The items of this submenu of the menu (or of the menu itself) with the key each shows; closes it. */
    private static List<String> keys(String submenu) throws Exception {
        List<String> r = new ArrayList<>();
        for (MenuItem m : items(submenu)) {
            char k = (Character) Phone.field(m, "mnemonic");
            r.add(m.text + (k == 0 ? "" : " " + k));
        }
        return r;
    }

    private static List<MenuItem> items(String submenu) throws Exception {
        if (submenu == null) Phone.key(Phone.SOFT_RIGHT); else Phone.menu(submenu);
        MenuScreen shown = Phone.screen().subMenu;
        MenuScreen sub = (MenuScreen) Phone.field(shown, "subMenu2");
        if (sub != null) shown = sub;
        List<MenuItem> r = new ArrayList<>();
        for (int i = 0; i < shown.size(); i++) {
            MenuItem m = (MenuItem) shown.getItem(i);
            if (!m.text.equals("\u0001-")) r.add(m);
        }
        while (Phone.screen().subMenu != null && Phone.screen().subMenu.visible) Phone.key(Phone.SOFT_LEFT);
        return r;
    }

    /** Checks a label on the screen that chooses the folders of the menu, and saves. */
    private static void chooseLabel(String label) throws Exception {
        BaseScreen back = Phone.screen();
        Phone.menu("Go to", "Labels");
        MailboxScreen s = Phone.waitScreen(MailboxScreen.class);
        for (int i = 0; !(s.getFocusedWidget() instanceof CheckBox && label.equals(s.getFocusedWidget().text)); i++) {
            if (i > 30) throw new AssertionError("cannot reach " + label);
            Phone.key(Phone.DOWN);
        }
        Phone.key(Phone.FIRE);
        Phone.key(Phone.SOFT_RIGHT);
        Phone.waitFor("the list", () -> Phone.screen() == back);
    }
}
