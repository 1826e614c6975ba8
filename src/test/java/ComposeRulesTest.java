import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import org.junit.Test;
import unnamed.*;
import unnamed.Record;

/** Rules under writing mail: address splitting and its validation, the reply and forward parameters, the draft record. */
public class ComposeRulesTest {
    @Test
    public void addressesReplyAndForwardParametersAndTheDraftRecord() throws Exception {
        Phone.start();
        Phone.signIn("alice@gmail.com", "secret");
        Phone.waitScreen(MessageListScreen.class);
        MailServer.Account alice = Phone.server.account("alice@gmail.com");

        // splitAddresses: commas and semicolons, names dropped, blanks skipped; validation wants '@' and '.'
        assertEquals(Arrays.asList("bob@example.com", "carol@gmail.com", "dave@example.org"), GmailMidlet.splitAddresses(
            " bob@example.com; Carol Jones <carol@gmail.com>,, dave@example.org ;", true));
        // With validation off, entries come back as written.
        assertEquals(Arrays.asList("nobody", "x@y"), GmailMidlet.splitAddresses("nobody, x@y", false));
        // Null input gives an empty list, not an exception.
        assertEquals(new Vector<>(), GmailMidlet.splitAddresses(null, true));
        // One bad entry fails the whole call: "x@y" has no '.', "first.last" has no '@', and in
        // "Bob <bob>" only the bracketed part is checked.
        for (String bad : new String[] {"nobody", "bob@example.com, x@y", "first.last", "Bob <bob>"}) {
            try {
                GmailMidlet.splitAddresses(bad, true);
                fail(bad);
            } catch (IllegalArgumentException expected) {
            }
        }
        assertEquals("bob@example.com, carol@gmail.com", GmailMidlet.join(GmailMidlet.splitAddresses(
            "bob@example.com;carol@gmail.com", true)));

        // reply, reply all, forward: the request that goes with the message names the original and the thread
        MailServer.Conv lunch = conv(alice, "Lunch on Friday?");
        MailServer.Msg last = lunch.msgs.get(2);
        ComposeTest.alice = alice;
        ConversationScreen conv = ComposeTest.open("Lunch on Friday?");
        String[] items = {"Reply", "Reply to all", "Forward"};
        String[] haot = {"qt", "qt", "ft"};
        for (int i = 0; i < 3; i++) {
            Phone.menu(items[i]);
            MessageComposer c = Phone.waitScreen(MessageComposer.class);
            String post = (String) Phone.field(c, "postData");
            // The subject is form-encoded ("?" as %3F, spaces as "+"), rm names the last message
            // and th the thread, and haot is qt for both replies but ft for a forward.
            assertTrue(post, post.matches("rmns=Lunch\\+on\\+Friday%3F&rm=" + last.id + "&th=" + lunch.id
                + "&at=[0-9a-f]+&haot=" + haot[i] + "&st=0"));
            // Reply, Reply to all and Forward give types 1, 2 and 3, so the forward draft below
            // stores 3.
            assertEquals(i + 1, Phone.field(c, "messageType"));
            assertEquals(i < 2 ? "Re: Lunch on Friday?" : "Fwd: Lunch on Friday?", c.subjectField.getText());
            Phone.key(Phone.SOFT_LEFT);
            Phone.waitScreen(ConversationScreen.class);
        }

        // a forward with attachments, Cc and Bcc saved as the draft: the record, then resumed and sent as it was
        Phone.key(Phone.SOFT_LEFT);
        Phone.waitScreen(MessageListScreen.class);
        MailServer.Conv plan = conv(alice, "Project plan and budget");
        String msgId = plan.msgs.get(0).id;
        conv = ComposeTest.open("Project plan and budget");
        Phone.menu("Forward");
        MessageComposer c = Phone.waitScreen(MessageComposer.class);
        Phone.key(Phone.FIRE);
        ComposeTest.pick("carol@gmail.com");
        Phone.menu("Show Cc/Bcc");
        Phone.key(Phone.FIRE);
        ComposeTest.pick("dave@example.org");
        ComposeTest.focus(c.bccField);
        Phone.key(Phone.FIRE);
        ComposeTest.pick("bob@example.com");
        ComposeTest.fill(c.bodyField, "See the plan.");
        // The detail is kept now so that the resumed body can be compared with it.
        String detail = c.bodyField.getDetail();
        Phone.menu("Save draft");
        // Only the first saved draft shows a notice, and closing it must return to the same
        // conversation screen.
        assertNotNull(AppCanvas.getCurrentDialog());            // the first draft's notice
        Phone.key(Phone.SOFT_RIGHT);
        assertSame(conv, Phone.waitScreen(ConversationScreen.class));

        Record draft = MessageComposer.getDraft("draft");
        assertEquals("Fwd: Project plan and budget", draft.getString("subj", null));
        assertEquals(3, draft.getInt("type", 0));
        assertEquals("?msg=" + msgId + "#m_" + msgId, draft.getString("url", null));
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(
            DrawSurface.getHost().userStore.getData(draft)));
        // The record starts with an int before the UTF lines, and the loop reads lines until the
        // stream runs out.
        assertEquals(8, in.readInt());
        List<String> lines = new ArrayList<>();
        while (in.available() > 0) lines.add(in.readUTF());
        // The at= token is hex whose value the test cannot know ahead, so it is copied out of the
        // saved postdata line itself; every other line must match exactly and in this order.
        assertEquals(Arrays.asList("title:Forward",
            "postdata:rmns=Project+plan+and+budget&rm=" + msgId + "&th=" + plan.id + "&at="
                + lines.get(1).replaceAll(".*&at=([0-9a-f]+)&.*", "$1") + "&haot=ft&st=0",
            "to:carol@gmail.com", "cc:dave@example.org", "bcc:bob@example.com", "body:See the plan.",
            "inert:" + detail, "numattach:3",
            "attachid:" + msgId + "_0", "attachname:plan.txt", "attachid:" + msgId + "_1", "attachname:budget.pdf",
            "attachid:" + msgId + "_2", "attachname:chart.png"), lines);

        Phone.key(Phone.SOFT_RIGHT);                            // the forward item offers to resume it
        // While the draft exists, the menu offers to resume the forward instead of starting a new
        // one.
        assertTrue(Phone.menuTexts().toString(), Phone.menuTexts().contains("Resume forward"));
        assertFalse(Phone.menuTexts().contains("Forward"));
        Phone.key(Phone.SOFT_LEFT);
        Phone.menu("Resume forward");
        assertSame(c, Phone.waitScreen(MessageComposer.class));
        assertEquals("Forward", c.getTitle());
        assertEquals("carol@gmail.com", c.toField.getText());
        assertEquals("dave@example.org", c.ccField.getText());
        assertEquals("bob@example.com", c.bccField.getText());
        assertEquals("Fwd: Project plan and budget", c.subjectField.getText());
        assertEquals("See the plan.", c.bodyField.getText());
        assertEquals(detail, c.bodyField.getDetail());
        assertEquals("plan.txt,\nbudget.pdf,\nchart.png", c.infoLabel.text);
        Phone.menu("Send");
        Phone.waitScreen(ConversationScreen.class);
        MailServer.Msg sent = plan.msgs.get(1);
        assertEquals("dave@example.org", sent.cc);
        assertEquals("bob@example.com", sent.bcc);
        assertTrue(sent.body, sent.body.startsWith("See the plan.\n\n---------- Forwarded message ----------"));
        assertEquals(3, sent.atts.size());
        // Sending removes the saved draft.
        assertNull(MessageComposer.getDraft("draft"));
    }

    static MailServer.Conv conv(MailServer.Account a, String subject) {
        for (MailServer.Conv c : a.convs) if (c.subject.equals(subject)) return c;
        throw new AssertionError(subject);
    }
}
