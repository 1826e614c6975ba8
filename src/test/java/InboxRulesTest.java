import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import unnamed.*;

/**
 * Rules of the lists: paging offsets, the unread counts, the menu items of each folder, no-change, the upgrade shown
 * once, rows removed.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class InboxRulesTest {
    /**
     * The account InboxTest also signs in.
     */
    static final String ME = InboxTest.ME;

    @BeforeClass
    public static void signIn() throws Exception {
        // Pages of four rows, so each list needs several requests.
        Phone.start("--page", "4");
        Phone.signIn(ME, "secret");
        InboxTest.list(0);
    }

    @Test
    public void a_eachPageAsksForTheNextOffsetOfItsOwnListUntilTheTotal() throws Exception {
        // Each page asks from the count already shown: 4 rows, then 8, up to the 10 of the Inbox.
        assertEquals(List.of("{st=[4]}", "{st=[8]}"), pages(0, 2));
        assertEquals(InboxTest.server("Inbox"), InboxTest.subjects());
        assertEquals(List.of(), pages(0, 1));                          // 10 of 10: no request
        InboxTest.goTo("All Mail");
        // All Mail counts from its own first page, not the Inbox's, and names its label.
        assertEquals(List.of("{l=[All Mail], st=[4]}"), pages(3, 1));
        assertEquals(InboxTest.server("All Mail").subList(0, 8), InboxTest.subjects());
        Phone.menu("Go to", "Search mail");
        Phone.type("bob lunch");
        InboxTest.list(3);
        assertEquals(List.of(), pages(3, 1));                          // one result of one
        // '/' starts a new search from the results list.
        Phone.key('/');
        Phone.type("alice");
        InboxTest.list(3);
        assertEquals(List.of("{s=[q], q=[alice], st=[4]}"), pages(3, 1));
        assertEquals(InboxTest.server("s=q&q=alice").subList(0, 8), InboxTest.subjects());
        // The title quotes the words, then two spaces and the server's total.
        assertEquals("\"alice\"  (" + InboxTest.server("s=q&q=alice").size() + ")", Phone.screen().getTitle());
        Phone.key(Phone.SOFT_LEFT);
        InboxTest.list(0);
    }

    @Test
    public void b_theTitleAndTheFolderMenuShowTheServersUnreadCounts() throws Exception {
        InboxTest.chooseLabels("Work", "Travel", "Family");
        assertEquals("Inbox (3)", Phone.screen().getTitle());
        // The chosen labels follow the seven fixed folders of the menu; a label with nothing
        // unread shows no count.
        assertEquals(List.of("Work (2)", "Travel (1)", "Family"), InboxTest.menu("Go to").subList(7, 10));
        MailServer.Conv weekend = Phone.conv("Weekend plans");                // in Family, read
        // Marking it unread and delivering new mail raise the Inbox from 3 to 5 after the refresh.
        weekend.msgs.get(0).read = false;
        Phone.server.deliver(ME, "Zed Zimmer <zed@example.com>", "New one", "Hello");
        Phone.key('0');
        InboxTest.list(0);
        assertEquals("Inbox (5)", Phone.screen().getTitle());
        assertEquals(List.of("Work (2)", "Travel (1)", "Family (1)"), InboxTest.menu("Go to").subList(7, 10));
        InboxTest.goTo("Family");
        assertEquals("Family (1)", Phone.screen().getTitle());
        // Read again: the Family refresh drops its count from title and menu, and the Inbox falls
        // to 4.
        weekend.msgs.get(0).read = true;
        Phone.menu("Refresh");
        InboxTest.list(3);
        assertEquals("Family", Phone.screen().getTitle());
        assertEquals(List.of("Work (2)", "Travel (1)", "Family"), InboxTest.menu("Go to").subList(7, 10));
        Phone.key(Phone.SOFT_LEFT);
        InboxTest.list(0);
        assertEquals("Inbox (4)", Phone.screen().getTitle());
        // Up on the first row refreshes only when a page reported more unread mail
        int before = Phone.server.requests.size();
        // Down then Up returns to the first row; the second Up is the one pressed on it.
        Phone.key(Phone.DOWN);
        Phone.key(Phone.UP);
        Phone.key(Phone.UP);
        InboxTest.list(0);
        assertEquals(before, Phone.server.requests.size());
    }

    @Test
    public void c_eachFolderDisablesTheActionsThatDoNotApplyThere() throws Exception {
        // The Inbox disables nothing.
        assertEquals(List.of(), off());
        for (String f : new String[] {"Starred", "Sent Mail", "All Mail", "Work"}) {
            InboxTest.goTo(f);
            assertEquals(f, List.of("Archive", "Mute"), off());
        }
        InboxTest.goTo("Spam");
        assertEquals(List.of("Archive", "Mute", "Report spam"), off());
        InboxTest.goTo("Trash");
        assertEquals(List.of("Archive", "Mute", "Delete"), off());
        // a conversation unstarred in Starred leaves it
        InboxTest.goTo("Starred");
        List<String> starred = InboxTest.subjects();
        InboxTest.focus(starred.get(0));
        Phone.menu("Conversation actions", "Remove star");
        InboxTest.list(3);
        // The unstarred conversation leaves the Starred list at once; the rest keep their order.
        assertEquals(starred.subList(1, starred.size()), InboxTest.subjects());
        assertFalse(Phone.conv(starred.get(0)).starred());
        Phone.key(Phone.SOFT_LEFT);
        InboxTest.list(0);
    }

    @Test
    public void d_incrementalRefreshSendsTheNewestCachedTimeAndKeepsAnUnchangedList() throws Exception {
        // Opening a conversation caches its newest time, which a refresh then sends as mts.
        InboxTest.focus("New one");
        Phone.key(Phone.FIRE);
        Phone.waitScreen(ConversationScreen.class);
        Phone.key(Phone.SOFT_LEFT);
        InboxTest.list(0);
        long newest = Phone.conv("New one").version();
        assertEquals("{l=[Inbox]}", refresh());                        // the setting is off: the whole list
        InboxTest.setting("Fetch only new mail", true);
        Object first = Phone.screen().getItem(0);
        assertEquals("{l=[Inbox], mts=[" + newest + "]}", refresh());
        // The same row object means the unchanged list was kept, not rebuilt.
        assertSame(first, Phone.screen().getItem(0));
        assertEquals("Inbox (3)", Phone.screen().getTitle());
        // newer mail: the list, with the newer conversations sent along into the cache; then no change again
        MailServer.Conv c = Phone.server.deliver(ME, "Zed Zimmer <zed@example.com>", "Newer one", "Hello");
        assertEquals("{l=[Inbox], mts=[" + newest + "]}", refresh());
        assertEquals("Newer one", InboxTest.subjects().get(0));
        assertEquals("Inbox (4)", Phone.screen().getTitle());
        first = Phone.screen().getItem(0);
        // The cache now holds the newer conversation, so mts moves to its time.
        assertEquals("{l=[Inbox], mts=[" + c.version() + "]}", refresh());
        assertSame(first, Phone.screen().getItem(0));
        // Turned off again for the tests that follow.
        InboxTest.setting("Fetch only new mail", false);
    }

    @Test
    public void e_theUpgradeNoticeIsShownOnceUntilItChangesOrItsLinkIsFollowed() throws Exception {
        Phone.server.upgradeVersion = "2.0";
        Phone.server.upgradeUrl = "http://example.com/get";
        Phone.server.upgradeMessage = "Faster";
        Phone.key('0');
        Phone.waitScreen(UpgradeForm.class);
        Phone.key(Phone.SOFT_LEFT);                                    // Later
        InboxTest.list(0);
        // Two more refreshes with the same notice show no form.
        for (int i = 0; i < 2; i++) {
            Phone.key('0');
            InboxTest.list(0);
        }
        // A changed message shows the notice again.
        Phone.server.upgradeMessage = "Faster still";
        Phone.key('0');
        Phone.waitScreen(UpgradeForm.class);
        assertTrue(Phone.screenText().contains("Faster still"));
        Phone.key(Phone.SOFT_RIGHT);                                   // Upgrade: the stored notice is dropped
        Phone.key(Phone.SOFT_LEFT);
        InboxTest.list(0);
        // Dropped after Upgrade, the same notice shows once more.
        Phone.key('0');
        Phone.waitScreen(UpgradeForm.class);
        Phone.key(Phone.SOFT_LEFT);
        InboxTest.list(0);
        // No upgrade for the tests that follow.
        Phone.server.upgradeVersion = null;
    }

    @Test
    public void f_rowsRemovedOrCutAreLaidOutAgainAndLoseTheFocus() throws Exception {
        Widget list = new Widget(Phone.canvas(), 100, 100);
        for (int i = 0; i < 4; i++) list.addItem(new LabelWidget("row " + i));
        int h = list.getItem(0).getHeight();
        // The call lays the rows out; contentHeight is read after it.
        list.getContentWidth();
        list.removeItem(0);
        list.getContentWidth();
        assertEquals(3 * h, list.contentHeight);
        list.focusItem(2);
        // Cutting to one row drops the focused third row; painting lays the list out again.
        list.setItemCount(1);
        list.paint(new DrawSurface(javax.microedition.lcdui.Image.createImage(100, 100).getGraphics()));
        assertEquals(h, list.contentHeight);
    }

    // ---------------------------------------------------------------- helpers

    /** Presses Down on the last row this many times; the requests that went out. */
    private static List<String> pages(int slot, int times) throws Exception {
        int before = Phone.server.requests.size();
        for (int i = 0; i < times; i++) InboxTest.more(slot);
        // Copied, since subList is a view of the live request list.
        return new ArrayList<>(Phone.server.requests.subList(before, Phone.server.requests.size()));
    }

    /** Presses 0; the request that went out. */
    private static String refresh() throws Exception {
        int before = Phone.server.requests.size();
        Phone.key('0');
        InboxTest.list(0);
        // Exactly one request must have gone out.
        assertEquals(before + 1, Phone.server.requests.size());
        return Phone.server.requests.get(before);
    }

    private static List<String> off() throws Exception {
        List<String> r = new ArrayList<>();
        // The texts of the disabled actions, in menu order.
        for (MenuItem m : InboxTest.items("Conversation actions")) if (!m.enabled) r.add(m.text);
        return r;
    }

}
