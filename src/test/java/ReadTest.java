import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Vector;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import unnamed.*;

/** Jobs: read a conversation, expand and fetch messages, move with the keys, details, attachments, links, call. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ReadTest {
    /**
     * Filled by the emulator's message listener and read by the waitFor checks, so both sides go
     * through the synchronized wrapper.
     */
    static final List<String> asked = Collections.synchronizedList(new ArrayList<>());

    /**
     * One sign-in serves every test. The letter prefixes fix the run order, and later tests rely
     * on state the earlier ones leave, such as conversations already read and cached.
     */
    @BeforeClass
    public static void signIn() throws Exception {
        // Only the URLs the MIDlet hands to the device are recorded, without the fixed prefix. For
        // example "...following URL: tel:+15550101" is stored as "tel:+15550101".
        org.microemu.app.ui.Message.addListener((level, title, text, e) -> {
            String p = "MIDlet requests that the device handle the following URL: ";
            if (text != null && text.startsWith(p)) asked.add(text.substring(p.length()));
        });
        Phone.start();
        Phone.signIn("alice@gmail.com", "secret");
        Phone.waitScreen(MessageListScreen.class);
    }

    /**
     * Each test starts from the list wherever the previous one stopped, even after a failed
     * assertion.
     */
    @Before
    public void backToList() throws Exception {
        toList();
    }

    @Test
    public void a_openReadsMessagesMarksReadAndReopensFromCache() throws Exception {
        MailServer.Conv lunch = Phone.conv("Lunch on Friday?");
        assertFalse(lunch.read());
        // The count is taken just before opening, so the sublist checked below holds only what
        // this open sent.
        int before = Phone.server.requests.size();
        ConversationScreen c = open("Lunch on Friday?");
        assertEquals("Message 3 of 3", c.getTitle());
        assertEquals("Lunch on Friday?", c.getItem(0).text);
        List<MessageRow> rows = rows();
        assertEquals(2, rows.size());
        // A row with no message stands for the collapsed run. Here it folds the two earlier
        // messages.
        assertNull(rows.get(0).message);
        assertEquals(2, rows.get(0).collapsedCount);
        MessageRow last = rows.get(1);
        assertEquals("Bob Builder", last.message.label);
        assertEquals("Dec 9", last.message.priority);
        assertFalse(last.message.selected);
        assertTrue(last.getTextPreview(500).startsWith("12:30 works. I asked Carol to join us"));
        assertTrue(lunch.read());
        // Exactly one request is sent. The thread id goes in th, and xmsg is empty because no
        // message of this thread is held yet.
        assertEquals(List.of("{th=[" + lunch.id + "], v=[c], xmsg=[]}"), Phone.server.requests.subList(before, Phone.server.requests.size()));

        toList();
        // Reopening must send nothing, since the conversation now comes from the cache.
        before = Phone.server.requests.size();
        c = open("Lunch on Friday?");
        assertEquals(before, Phone.server.requests.size());
        assertEquals("Message 3 of 3", c.getTitle());
        assertTrue(rows().get(1).getTextPreview(500).startsWith("12:30 works."));

        toList();
        c = open("Book club: next meeting");
        assertEquals("Message 4 of 4", c.getTitle());
        assertTrue(rows().get(1).message.selected);
        assertEquals("No spoilers then!", rows().get(1).getTextPreview(500));
        toList();
    }

    @Test
    public void b_collapsedRunOpensAndMessageIsFetchedAlone() throws Exception {
        MailServer.Conv club = Phone.conv("Book club: next meeting");
        ConversationScreen c = open("Book club: next meeting");
        // UP moves the focus onto the collapsed run, and the title then names the range it covers.
        Phone.key(Phone.UP);
        assertEquals("Messages 1-3 of 4", c.getTitle());
        int before = Phone.server.requests.size();
        // Expanding the run sends no request (checked below). The three rows appear without
        // bodies, which is why the first preview is empty.
        Phone.key(Phone.FIRE);
        List<MessageRow> rows = rows();
        assertEquals(4, rows.size());
        assertEquals("Carol Jones", rows.get(0).message.label);
        assertEquals("Dave Miller", rows.get(1).message.label);
        assertEquals("me", rows.get(2).message.label);
        assertEquals("", rows.get(0).getTextPreview(500));
        assertEquals("Message 1 of 4", c.getTitle());
        assertEquals(before, Phone.server.requests.size());

        // FIRE on the empty row fetches that message alone. xmsg carries the fourth message, which
        // is already held.
        Phone.key(Phone.FIRE);
        Phone.waitScreen(ConversationScreen.class);
        String first = club.msgs.get(0).id, fourth = club.msgs.get(3).id;
        assertEquals(List.of("{th=[" + club.id + "], v=[c], msg=[" + first + "], xmsg=[" + fourth + "]}"),
            Phone.server.requests.subList(before, Phone.server.requests.size()));
        MessageRow row = rows().get(0);
        assertTrue(row.getTextPreview(500).startsWith("The next book is"));
        assertFalse(c.isCollapsed(first));

        // Collapsing and reopening a fetched message reuses its body. The count below is one more
        // than before, the fetch above.
        Phone.key(Phone.FIRE);
        assertTrue(c.isCollapsed(first));
        Phone.key(Phone.FIRE);
        assertFalse(c.isCollapsed(first));
        assertTrue(rows().get(0).getTextPreview(500).startsWith("The next book is"));
        assertEquals(before + 1, Phone.server.requests.size());
        toList();
    }

    @Test
    public void c_fetchAllLoadsTruncatedBodyInFull() throws Exception {
        MailServer.Conv news = Phone.conv("Newsletter: winter edition");
        ConversationScreen c = open("Newsletter: winter edition");
        MessageRow row = rows().get(0);
        // A truncated body ends its links with "fetchall".
        assertEquals("fetchall", links(row).lastElement());
        assertFalse(row.getTextPreview(5000).contains("stay warm"));
        select("fetchall");
        // The count is taken after select, so only the FIRE below is measured.
        int before = Phone.server.requests.size();
        Phone.key(Phone.FIRE);
        Phone.waitScreen(ConversationScreen.class);
        // trc=[0] asks for the body without truncation.
        assertEquals(List.of("{th=[" + news.id + "], v=[c], trc=[0], xmsg=[]}"),
            Phone.server.requests.subList(before, Phone.server.requests.size()));
        row = rows().get(0);
        assertTrue(row.getTextPreview(5000).endsWith("Until then, stay warm!"));
        assertTrue(links(row).contains("http://letters.example/cake"));
        assertFalse(links(row).contains("fetchall"));
        toList();
    }

    @Test
    public void d_keysMoveBetweenConversationsAndMessages() throws Exception {
        MessageListScreen list = Phone.waitScreen(MessageListScreen.class);
        while (list.focusIndex > 0) Phone.key(Phone.UP);
        Phone.key('j');
        assertEquals("Project plan and budget", subjectAt(list.focusIndex));
        Phone.key('k');
        assertEquals("Lunch on Friday?", subjectAt(list.focusIndex));
        Phone.key('j');
        // Inside a conversation, j and k step to the next and previous conversation, and u returns
        // to the list with the focus on the one left.
        Phone.key('o');
        assertEquals("Project plan and budget", header(Phone.waitScreen(ConversationScreen.class)));
        Phone.key('j');
        assertEquals("Photos from the trip", header(Phone.waitScreen(ConversationScreen.class)));
        Phone.key('j');
        assertEquals("Your order has shipped", header(Phone.waitScreen(ConversationScreen.class)));
        Phone.key('k');
        assertEquals("Photos from the trip", header(Phone.waitScreen(ConversationScreen.class)));
        Phone.key('u');
        Phone.waitScreen(MessageListScreen.class);
        assertEquals("Photos from the trip", subjectAt(list.focusIndex));
        Phone.key('e');
        assertEquals("Photos from the trip", header(Phone.waitScreen(ConversationScreen.class)));
        // Key code 27 also leaves the conversation for the list.
        Phone.key(27);
        Phone.waitScreen(MessageListScreen.class);

        ConversationScreen c = open("Book club: next meeting");
        // n and p step through messages, b jumps to the last and t to the first.
        assertEquals("Messages 1-3 of 4", titleAfter(Phone.UP));
        Phone.key('o');
        assertEquals("Message 1 of 4", c.getTitle());
        assertEquals("Message 2 of 4", titleAfter('n'));
        assertEquals("Message 3 of 4", titleAfter('n'));
        assertEquals("Message 2 of 4", titleAfter('p'));
        assertEquals("Message 4 of 4", titleAfter('b'));
        assertEquals("Message 1 of 4", titleAfter('t'));
        Phone.key('o');
        Phone.waitScreen(ConversationScreen.class);
        assertFalse(c.isCollapsed(rows().get(0).message.channel));
        Phone.key('u');
        Phone.waitScreen(MessageListScreen.class);
    }

    @Test
    public void e_detailsShowTheMessageFields() throws Exception {
        open("Lunch on Friday?");
        // '#' and the "Show details" menu entry below lead to the same form.
        Phone.key('#');
        InfoForm info = Phone.waitScreen(InfoForm.class);
        assertEquals("Message details", info.getTitle());
        String text = Phone.screenText();
        assertTrue(text, text.contains("From: Bob Builder <bob@example.com>"));
        assertTrue(text, text.contains("To: Alice Example <alice@gmail.com>"));
        assertTrue(text, text.contains("Cc: Carol Jones <carol@gmail.com>"));
        assertTrue(text, text.contains("Date: Wed, Dec 9, 2026 at 9:15 AM"));
        assertTrue(text, text.contains("Subject: Lunch on Friday?"));
        Phone.key(Phone.SOFT_LEFT);
        Phone.waitScreen(ConversationScreen.class);

        Phone.menu("Message actions", "Show details");
        Phone.waitScreen(InfoForm.class);
        assertTrue(Phone.screenText().contains("From: Bob Builder <bob@example.com>"));
        toList();
    }

    @Test
    public void f_attachmentsAreShownListedAndViewed() throws Exception {
        MailServer.Conv flight = Phone.conv("Flight confirmation");
        open("Flight confirmation");
        // The server cuts the attachment text to 30 characters so that the viewer offers the full
        // version. The finally block sets it back to 1500 even when an assertion fails.
        Phone.server.truncate = 30;
        try {
            Phone.key(Phone.DOWN);
            assertEquals(0, rows().get(0).getSelectedIndex());
            Phone.key(Phone.FIRE);
            AttachmentViewer v = Phone.waitScreen(AttachmentViewer.class);
            assertEquals("ticket.txt", v.getTitle());
            String msg = flight.msgs.get(0).id;
            assertTrue(last().contains("view=[att], disp=[vah], h=[500], attid=[0], th=[" + msg + "]"));
            assertTrue(viewerText().startsWith("Passenger: Alice Example"));
            assertTrue(viewerText().endsWith("[...] View full version"));
            // The second link is "View full version". It sends trc=[0] and shows the text uncut.
            Phone.key(Phone.DOWN);
            Phone.key(Phone.FIRE);
            Phone.waitScreen(AttachmentViewer.class);
            assertTrue(last().contains("attid=[0], th=[" + msg + "]") && last().endsWith("trc=[0]}"));
            assertEquals("Passenger: Alice Example Flight AE 123 Departure: 20 December, 08:15", viewerText());
        } finally {
            Phone.server.truncate = 1500;
        }
        toList();

        MailServer.Conv project = Phone.conv("Project plan and budget");
        open("Project plan and budget");
        Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE);
        AttachmentScreen list = Phone.waitScreen(AttachmentScreen.class);
        assertEquals("3 attachments", list.getTitle());
        assertEquals("plan.txt\nbudget.pdf\nchart.png\n", Phone.screenText());
        int[] shot = Phone.shot(0xFF00FF);                      // the soft-key bar is drawn across, no stale label
        assertNotEquals(0xFF00FF, shot[shot.length - 2]);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE);
        AttachmentViewer v = Phone.waitScreen(AttachmentViewer.class);
        assertEquals("chart.png", v.getTitle());
        String msg = project.msgs.get(0).id;
        assertTrue(last().contains("attid=[2], th=[" + msg + "]"));
        // The picture is scaled to the screen width while keeping its 600:400 proportion. For
        // example, a width of 240 expects a height of 160, with 158 to 162 accepted.
        IconItem image = (IconItem) v.getItem(0);
        int width = Phone.canvas().getWidth();
        assertTrue(image.image.getImageWidth() <= width && image.image.getImageWidth() > width / 2);
        assertEquals(400 * image.image.getImageWidth() / 600, image.image.getImageHeight(), 2);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE);
        Phone.waitScreen(AttachmentViewer.class);
        assertTrue(last().contains("attid=[2], th=[" + msg + "]") && last().endsWith("trc=[0]}"));
        // SOFT_LEFT returns to the attachment list, not to the conversation.
        Phone.key(Phone.SOFT_LEFT);
        Phone.waitScreen(AttachmentScreen.class);
        toList();
    }

    @Test
    public void g_callSenderFromTheMenu() throws Exception {
        open("Lunch on Friday?");
        Phone.key(Phone.SOFT_RIGHT);
        // The first menu entry offers a call only when the sender has a number, which is not the
        // case for the Photos conversation below.
        assertEquals("Call Bob", Phone.menuTexts().get(0));
        Phone.key(Phone.SOFT_LEFT);
        Phone.menu("Call Bob");
        // The menu dials the number as written, with spaces. The link in the body yields
        // "tel:+15550101" instead.
        Phone.waitFor("the call", () -> asked.contains("tel:+1 555 0101"));
        toList();
        open("Photos from the trip");
        Phone.key(Phone.SOFT_RIGHT);
        assertFalse(Phone.menuTexts().get(0).startsWith("Call"));
        Phone.key(Phone.SOFT_LEFT);
        toList();
    }

    @Test
    public void h_linksDialBrowseAndCompose() throws Exception {
        open("Lunch on Friday?");
        select("tel:");
        Phone.key(Phone.FIRE);
        Phone.waitFor("the call", () -> asked.contains("tel:+15550101"));
        toList();
        open("Your order has shipped");
        select("http:");
        Phone.key(Phone.FIRE);
        Phone.waitFor("the browser", () -> asked.contains("http://shop.example/track?id=1234"));
        // Handing the address to the browser leaves the conversation on screen.
        assertTrue(Phone.screen() instanceof ConversationScreen);
        toList();
        open("Photos from the trip");
        select("mailto:");
        Phone.key(Phone.FIRE);
        MessageComposer composer = Phone.waitScreen(MessageComposer.class);
        assertEquals("erin@home.example", ((TextInputField) Phone.field(composer, "toField")).getText());
        // an edit given up with Cancel leaves the field as it was
        TextInputField subject = composer.subjectField;
        Phone.fill(subject, "Photos");
        while (composer.getFocusedWidget() != subject) Phone.key(Phone.UP);
        Phone.key(Phone.FIRE);
        Phone.waitFor("a text box", () -> Phone.current() instanceof javax.microedition.lcdui.TextBox);
        javax.microedition.lcdui.TextBox box = (javax.microedition.lcdui.TextBox) Phone.current();
        box.setString("Trip");
        // The cancel command is sent straight to the field, so the "Trip" typed into the box must
        // be dropped.
        subject.commandAction(subject.cancelCommand, box);
        assertEquals("Photos", subject.getText());
    }

    // ---- helpers


    static String last() {
        // Throws when no request has been recorded.
        return Phone.server.requests.get(Phone.server.requests.size() - 1);
    }

    static String subjectAt(int i) {
        // Throws ClassCastException when the item at i is not an AccountRow.
        return ((AccountRow) Phone.screen().getItem(i)).account.platformId;
    }

    static String header(BaseScreen s) {
        return s.getItem(0).text;
    }

    static String titleAfter(int key) throws Exception {
        Phone.key(key);
        return Phone.screen().getTitle();
    }

    static String viewerText() {
        BaseScreen s = Phone.screen();
        // The last item of the viewer is taken as the text, capped at 5000 characters.
        return ((LinkList) s.getItem(s.size() - 1)).getTextPreview(5000);
    }

    /** Opens the conversation with this subject from the list shown, moving the focus to its row. */
    static ConversationScreen open(String subject) throws Exception {
        MessageListScreen l = Phone.waitScreen(MessageListScreen.class);
        int i = 0;
        while (!(l.getItem(i) instanceof AccountRow) || !subjectAt(i).equals(subject)) i++;
        while (l.focusIndex < i) Phone.key(Phone.DOWN);
        while (l.focusIndex > i) Phone.key(Phone.UP);
        Phone.key(Phone.FIRE);
        return Phone.waitScreen(ConversationScreen.class);
    }

    static void toList() throws Exception {
        // At most five presses of the left soft key. waitScreen then fails if the list is still
        // not shown.
        for (int i = 0; i < 5 && !(Phone.screen() instanceof MessageListScreen); i++) Phone.key(Phone.SOFT_LEFT);
        Phone.waitScreen(MessageListScreen.class);
    }

    static List<MessageRow> rows() {
        List<MessageRow> rows = new ArrayList<>();
        BaseScreen s = Phone.screen();
        // The collapsed run is a MessageRow too, with a null message, so it is counted.
        for (int i = 0; i < s.size(); i++) if (s.getItem(i) instanceof MessageRow) rows.add((MessageRow) s.getItem(i));
        return rows;
    }

    @SuppressWarnings("unchecked")
    static Vector<Object> links(LinkList row) {
        // The links are a private field, read through reflection.
        return (Vector<Object>) Phone.field(row, "links");
    }

    /** Moves down through the focused message until the link whose address starts with this is selected. */
    static void select(String href) throws Exception {
        // Gives up after 100 DOWN presses.
        for (int i = 0; i < 100; i++) {
            MessageRow r = (MessageRow) Phone.screen().getFocusedWidget();
            // Turns the selection into an index into links. It is negative while the selection is
            // still in the text above them. For example, offset 3 and selection 5 give link 2.
            int k = r.getSelectedIndex() - r.getLinkOffset();
            if (k >= 0 && k < links(r).size() && links(r).elementAt(k).toString().startsWith(href)) return;
            Phone.key(Phone.DOWN);
        }
        throw new AssertionError("no link " + href);
    }
}
