import static org.junit.Assert.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import unnamed.*;

/**
 * Rules under reading: the shortcut keys, the MIME codes of attachments, a conversation restored from cached and
 * fresh messages, a cached unread conversation marked read, the descriptor's NoPlatformWeb/NoPlatformCall, and wrapping.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ReadRulesTest {
    /**
     * Index in this string is the case number keyIndex returns: j is 13, m 18, d 22, '\b' 23, ESC
     * 24. Reordering breaks the numbers used below.
     */
    static final String KEYS = "0123456789*#kjnpoumetbd\b\u001b";

    @BeforeClass
    public static void start() throws Exception {
        // replace only acts on the exact "false" text; if the descriptor differs, the flags stay
        // as they are and test c_ fails.
        Path jad = Files.createTempFile("minigmail", ".jad");
        Files.writeString(jad, Files.readString(Path.of("src/main/resources/MiniGMail.jad"))
            .replace("NoPlatformWeb: false", "NoPlatformWeb: true").replace("NoPlatformCall: false", "NoPlatformCall: true"));
        // Phone.server is set so the Phone helpers work on this server.
        Phone.server = MailServer.start(0, "stubs/mail-data.txt", "--quiet");
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(Phone.server.getPort()));
        org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "--quiet", "--rms", "memory",
            "--propertiesjad", jad.toString(), "com.google.gm.MiniGMail"});
        Phone.waitFor("the MIDlet's canvas", () -> DrawSurface.getHost() != null && Phone.current() instanceof AppCanvas);
        // Signs in once; tests run in name order (a_ to f_) and share the server's state.
        Phone.signIn("alice@gmail.com", "secret");
        Phone.waitScreen(MessageListScreen.class);
    }

    @Before
    public void backToList() throws Exception {
        ReadTest.toList();
    }

    @Test
    public void a_everyShortcutKeyReachesItsCase() throws Exception {
        for (int i = 0; i < KEYS.length(); i++) assertEquals(i, BaseScreen.keyIndex(KEYS.charAt(i)));
        assertEquals(-1, BaseScreen.keyIndex('z'));
        // 13 (j) on the last row of the list loads the next page
        MessageListScreen list = Phone.waitScreen(MessageListScreen.class);
        int shown = list.size();
        for (int i = 0; i < shown; i++) Phone.key('j');
        Phone.waitScreen(MessageListScreen.class);
        // The same list object grows by the next page, two conversations in the stub data.
        assertEquals(shown + 2, list.size());
        assertEquals("Team offsite agenda", ReadTest.subjectAt(shown));
        assertTrue(ReadTest.last().startsWith("{st=[8]"));
        // the moves of 12-17, 19-21 and 24 are in ReadTest; 18 mutes, 22 and 23 delete (BaseScreen.handleKey)
        MailServer.Conv weekend = Phone.conv("Weekend plans");
        ReadTest.open("Weekend plans");
        Phone.key('m');
        Phone.waitScreen(MessageListScreen.class);
        assertTrue(weekend.muted && !weekend.labels.contains("Inbox"));
        MailServer.Conv flight = Phone.conv("Flight confirmation");
        ReadTest.open("Flight confirmation");
        Phone.key('d');
        Phone.waitScreen(MessageListScreen.class);
        assertTrue(flight.trash);
        MailServer.Conv club = Phone.conv("Book club: next meeting");
        ReadTest.open("Book club: next meeting");
        Phone.key('\b');
        Phone.waitScreen(MessageListScreen.class);
        assertTrue(club.trash);
    }

    @Test
    public void b_attachmentsCarryTheCodeOfTheirMimeType() throws Exception {
        String[][] types = {{"a.gif", "image/gif"}, {"b.html", "text/html"}, {"c.doc", "application/msword"},
            {"d.pdf", "application/pdf"}, {"e.xls", "application/vnd.ms-excel"}, {"f.ppt", "application/vnd.ms-powerpoint"},
            {"g.txt", "text/plain"}, {"h.zip", "application/zip"}};
        // add changes the server's lists, so it runs under the server lock; '0' then reloads the
        // list.
        synchronized (Phone.server) {
            add("Two files", "0a1", types[2], types[4]);
            add("Eight files", "0b1", types);
        }
        Phone.key('0');
        Phone.waitScreen(MessageListScreen.class);

        ReadTest.open("Two files");
        HyperLinkItem[] shown = (HyperLinkItem[]) Phone.field(ReadTest.rows().get(0), "attachments");
        assertEquals(2, shown.length);
        assertEquals("c.doc", shown[0].text);
        assertEquals('d', Phone.field(shown[0], "mnemonic"));
        assertEquals("e.xls", shown[1].text);
        assertEquals('x', Phone.field(shown[1], "mnemonic"));
        ReadTest.toList();

        ReadTest.open("Eight files");
        shown = (HyperLinkItem[]) Phone.field(ReadTest.rows().get(0), "attachments");
        assertEquals(1, shown.length);
        assertEquals("8 attachments", shown[0].text);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE);
        AttachmentScreen list = Phone.waitScreen(AttachmentScreen.class);
        StringBuilder codes = new StringBuilder();
        for (int i = 0; i < list.size(); i++) codes.append(Phone.field(list.getItem(i), "mnemonic"));
        // One code per type in order: gif i, html h, doc d, pdf f, xls x, ppt p, txt t, zip g.
        assertEquals("ihdfxptg", codes.toString());
        ReadTest.toList();
    }

    @Test
    public void d_conversationJoinsFreshMessagesWithCachedOnes() throws Exception {
        MailServer.Conv lunch = Phone.conv("Lunch on Friday?");
        String third = lunch.msgs.get(2).id;
        ReadTest.open("Lunch on Friday?");
        // This first open caches the three messages, so the later open sends one request.
        ReadTest.toList();
        Phone.server.deliver("alice@gmail.com", "Bob Builder <bob@example.com>", "Re: Lunch on Friday?", "See you there.");
        Phone.key('0');
        Phone.waitScreen(MessageListScreen.class);

        int before = Phone.server.requests.size();
        ConversationScreen c = ReadTest.open("Lunch on Friday?");
        assertEquals(before + 1, Phone.server.requests.size());
        assertEquals("Message 4 of 4", c.getTitle());
        List<MessageRow> rows = ReadTest.rows();
        // The three cached messages collapse into the first row; row 1 holds the new reply.
        assertEquals(3, rows.get(0).collapsedCount);
        assertEquals("See you there.", rows.get(1).getTextPreview(500));
        Phone.key(Phone.UP);
        Phone.key(Phone.FIRE);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.DOWN);
        assertEquals(third, ((MessageRow) c.getFocusedWidget()).message.channel);
        Phone.key(Phone.FIRE);
        Phone.waitScreen(ConversationScreen.class);
        assertTrue(ReadTest.rows().get(2).getTextPreview(500).startsWith("12:30 works."));
        // Expanding cost no request: those messages came from the cache.
        assertEquals(before + 1, Phone.server.requests.size());

        Phone.key(Phone.UP);
        Phone.key(Phone.FIRE);
        Phone.waitScreen(ConversationScreen.class);
        // The request names the second message and lists the third and fourth ids joined by '.',
        // e.g. xmsg=[<third>.<fourth>].
        assertEquals("{th=[" + lunch.id + "], v=[c], msg=[" + lunch.msgs.get(1).id + "], xmsg=[" + third + "."
            + lunch.msgs.get(3).id + "]}", ReadTest.last());
        assertTrue(ReadTest.rows().get(1).getTextPreview(500).startsWith("Sounds good."));
        assertTrue(ReadTest.rows().get(2).getTextPreview(500).startsWith("12:30 works."));
        assertEquals("See you there.", ReadTest.rows().get(3).getTextPreview(500));
        ReadTest.toList();
    }

    @Test
    public void e_cachedUnreadConversationIsMarkedReadAtTheServer() throws Exception {
        MailServer.Conv lunch = Phone.conv("Lunch on Friday?");
        // Index 3 is the reply d_ delivered; name order keeps d_ before e_.
        lunch.msgs.get(3).read = false;
        Phone.key('0');
        Phone.waitScreen(MessageListScreen.class);
        int before = Phone.server.requests.size();
        ReadTest.open("Lunch on Friday?");
        Phone.waitFor("the read mark", () -> lunch.read());
        List<String> sent = Phone.server.requests.subList(before, Phone.server.requests.size());
        assertEquals(1, sent.size());
        // Exactly one request, the read mark for this conversation.
        assertTrue(sent.get(0), sent.get(0).startsWith("{bu=[rd], t=[" + lunch.id + "]"));
        ReadTest.toList();
    }

    @Test
    public void c_noPlatformWebAndCallTurnOffTheLinks() throws Exception {
        ReadTest.open("Lunch on Friday?");
        assertFalse(ReadTest.links(ReadTest.rows().get(1)).toString().contains("tel:"));
        Phone.key(Phone.SOFT_RIGHT);
        assertEquals("Reply", Phone.menuTexts().get(0));
        Phone.key(Phone.SOFT_LEFT);
        ReadTest.toList();
        ReadTest.open("Your order has shipped");
        assertTrue(ReadTest.links(ReadTest.rows().get(0)).isEmpty());
        ReadTest.toList();
        ReadTest.open("Newsletter: winter edition");
        assertTrue(ReadTest.links(ReadTest.rows().get(0)).isEmpty());
        ReadTest.toList();
    }

    /**
     * The timeout fails the test if wrapping never moves past a character wider than the line.
     */
    @Test(timeout = 10000)
    public void f_textIsWrappedAgainWhenSetAndWhereACharacterIsWiderThanTheLine() throws Exception {
        TextMetrics font = Palette.getBodyFont();
        int w = font.charWidth('W');
        String[] two = {"W", "W"};
        // A width one pixel under a "W" still puts each "W" on its own line, whichever the last
        // argument.
        assertArrayEquals(two, Widget.wrapTextLines(font, "WW", w - 1, -1, null, true));
        assertArrayEquals(two, Widget.wrapTextLines(font, "WW", w - 1, -1, null, false));
        assertEquals("W W", new LinkItem(Phone.screen(), "WW", 12 + w - 1).getTextPreview(9));
        // a field without a listener wraps its new text too
        TextInputField f = new TextInputField(1, 100, "To", Phone.canvas(), Phone.display());
        f.setListener(true, null);
        f.setText("a\nb");
        // Two lines, so two font heights plus 10, e.g. 42 for a font height of 16.
        assertEquals(2 * font.getFontHeight() + 10, f.getHeight());
    }

    /**
     * Callers must hold the server lock. The message id is the conversation id plus "0", e.g.
     * "0a10"; each attachment is {name, type, "text:" + name}.
     */
    private static void add(String subject, String id, String[]... atts) {
        MailServer.Conv c = new MailServer.Conv();
        c.id = id;
        c.subject = subject;
        c.labels.add("Inbox");
        MailServer.Msg m = new MailServer.Msg();
        m.id = id + "0";
        m.from = "Dave Miller <dave@example.org>";
        m.to = "alice@gmail.com";
        m.subject = subject;
        m.body = "Files attached.";
        m.date = System.currentTimeMillis();
        for (String[] a : atts) m.atts.add(new String[] {a[0], a[1], "text:" + a[0]});
        c.msgs.add(m);
        Phone.server.account("alice@gmail.com").convs.add(c);
    }
}
