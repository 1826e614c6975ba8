import static org.junit.Assert.*;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.TextBox;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import unnamed.*;

/** Jobs of writing mail: compose, recipients, send, reply / reply all / forward, drafts, leaving, autosave and recovery. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ComposeTest {
    /**
     * The tests share this one signed-in phone and server and run in name order, a_ to f_. Each
     * one expects the state the earlier ones left: d_ finds three messages in the lunch
     * conversation and adds a fourth and a fifth, and e_ expects no draft to be stored yet.
     */
    static MailServer.Account alice;

    @BeforeClass
    public static void signIn() throws Exception {
        Phone.start();
        Phone.signIn("alice@gmail.com", "secret");
        Phone.waitScreen(MessageListScreen.class);
        alice = Phone.server.account("alice@gmail.com");
    }

    @Test
    public void a_composeFromMenuAndKey2WithCcBccSubjectAndBody() throws Exception {
        Phone.menu("Compose");
        MessageComposer c = Phone.waitScreen(MessageComposer.class);
        assertEquals("Compose", c.getTitle());
        assertSame(c.toField, c.getFocusedWidget());
        assertFalse(c.ccField.visible || c.bccField.visible || c.ccLabel.visible || c.bccLabel.visible);

        Phone.key(Phone.FIRE);                                  // empty To: the contacts list, to pick from
        pick("carol@gmail.com");
        assertEquals("carol@gmail.com", c.toField.getText());

        Phone.menu("Show Cc/Bcc");
        assertTrue(c.ccField.visible && c.bccField.visible && c.ccLabel.visible && c.bccLabel.visible);
        assertSame(c.ccField, c.getFocusedWidget());
        Phone.key(Phone.FIRE);
        pick("dave@example.org");
        Phone.key(Phone.SOFT_RIGHT);                            // the toggle item follows the fields
        assertTrue(Phone.menuTexts().contains("Hide Cc/Bcc"));
        Phone.key(Phone.SOFT_LEFT);
        focus(c.bccField);
        Phone.key(Phone.FIRE);
        pick("erin.walsh@travel.example");
        assertEquals("Subject", fill(c.subjectField, "Winter market"));
        assertEquals("Message", fill(c.bodyField, "Shall we meet at ten?"));
        assertEquals("Winter market", c.subjectField.getText());

        Phone.menu("Send");
        Phone.waitScreen(MessageListScreen.class);
        MailServer.Conv sent = Phone.conv("Winter market");
        MailServer.Msg m = sent.msgs.get(0);
        assertEquals("carol@gmail.com", m.to);
        assertEquals("dave@example.org", m.cc);
        assertEquals("erin.walsh@travel.example", m.bcc);
        assertEquals("Shall we meet at ten?", m.body);
        assertTrue(Phone.server.list(alice, "Sent Mail").contains(sent));
        assertTrue(Phone.server.list(Phone.server.account("carol@gmail.com"), "Inbox").stream()
            .anyMatch(x -> x.subject.equals("Winter market")));

        Phone.key('2');                                         // key 2 composes too, on an empty form
        c = Phone.waitScreen(MessageComposer.class);
        assertEquals("", c.toField.getText() + c.ccField.getText() + c.subjectField.getText() + c.bodyField.getText());
        assertFalse(c.ccField.visible);
        Phone.key(Phone.SOFT_LEFT);                             // nothing to lose: it closes
        Phone.waitScreen(MessageListScreen.class);
    }

    @Test
    public void b_recipientsPickedThenAddedChangedRemovedInTheirList() throws Exception {
        Phone.menu("Compose");
        MessageComposer c = Phone.waitScreen(MessageComposer.class);
        Phone.key(Phone.FIRE);
        pick("bob@example.com", "carol@gmail.com");
        assertEquals(set("bob@example.com", "carol@gmail.com"), set(c.toField.getText().split(", ")));

        assertSame(c.subjectField, c.getFocusedWidget());      // the focus went on to the next field
        focus(c.toField);
        Phone.key(Phone.FIRE);                                  // a filled field: its recipient list
        AttachmentPicker list = Phone.waitScreen(AttachmentPicker.class);
        assertEquals("Recipients", list.getTitle());
        assertEquals(set("bob@example.com", "carol@gmail.com"), rows(list));

        Phone.menu("Add recipient");
        assertEquals("Email address", typeOnly("dave@example.org"));
        Phone.waitScreen(AttachmentPicker.class);
        Phone.menu("Add recipient");
        typeOnly("dave at example");                            // malformed: the code's own message
        assertEquals("Invalid address: \"dave at example\" is not a valid email address.", dismissAlert());
        // After the alert, the text box comes back with the rejected text kept for correction.
        Phone.waitFor("the text box again", () -> Phone.current() instanceof TextBox);
        assertEquals("dave at example", ((TextBox) Phone.current()).getString());
        Phone.type("frank@example.com");

        focusRow(list, "bob@example.com");
        Phone.menu("Change address");
        Phone.waitFor("a text box", () -> Phone.current() instanceof TextBox);
        assertEquals("bob@example.com", ((TextBox) Phone.current()).getString());
        Phone.type("bob.builder@home.example");
        focusRow(list, "carol@gmail.com");
        Phone.menu("Remove");

        assertEquals(set("bob.builder@home.example", "dave@example.org", "frank@example.com"), rows(list));
        focusRow(list, "frank@example.com");
        // FIRE unchecks the row, and the right soft key here returns to the composer.
        Phone.key(Phone.FIRE);                                  // a row unchecked is left out
        Phone.key(Phone.SOFT_LEFT);
        Phone.waitScreen(MessageComposer.class);
        assertEquals(set("bob.builder@home.example", "dave@example.org"), set(c.toField.getText().split(", ")));

        Phone.key(Phone.SOFT_LEFT);                             // something to lose: it asks
        assertEquals("Discard this message?", dialogText());
        Phone.key(Phone.SOFT_LEFT);                             // Cancel: stays
        assertNull(AppCanvas.getCurrentDialog());
        assertSame(c, Phone.screen());
        assertEquals(set("bob.builder@home.example", "dave@example.org"), set(c.toField.getText().split(", ")));
        Phone.key(Phone.SOFT_LEFT);
        assertEquals("Discard this message?", dialogText());
        Phone.key(Phone.SOFT_RIGHT);                            // Discard: closes, the form is empty again
        Phone.waitScreen(MessageListScreen.class);
        assertNull(AppCanvas.getCurrentDialog());
        assertEquals("", c.toField.getText());
        assertFalse(MessageComposer.hasStored("autosave"));
    }

    @Test
    public void c_sendWithoutRecipientAndErrorAnswers() throws Exception {
        Phone.menu("Compose");
        MessageComposer c = Phone.waitScreen(MessageComposer.class);
        fill(c.subjectField, "Tickets");
        fill(c.bodyField, "Two for Saturday, please.");
        Phone.menu("Send");                                     // no recipient: the code's message
        assertEquals("Please enter at least one recipient.", dialogText());
        Phone.key(Phone.SOFT_RIGHT);
        assertNull(AppCanvas.getCurrentDialog());
        assertSame(c.toField, c.getFocusedWidget());

        Phone.key(Phone.FIRE);
        pick("bob@example.com");
        focus(c.toField);
        Phone.key(Phone.FIRE);
        Phone.waitScreen(AttachmentPicker.class);
        Phone.menu("Add recipient");
        Phone.type("box.office@nowhere");                       // the server refuses it
        Phone.key(Phone.SOFT_LEFT);
        Phone.waitScreen(MessageComposer.class);
        // The number of Alice's conversations must stay the same after each refused send, which
        // shows that nothing was stored.
        int before = alice.convs.size();
        Phone.menu("Send");
        assertEquals("Message not sent: Your message was not sent: ERROR:Invalid address: box.office@nowhere",
            dismissAlert());
        Phone.waitScreen(MessageComposer.class);
        assertNull(AppCanvas.getCurrentDialog());
        assertEquals("Two for Saturday, please.", c.bodyField.getText());
        assertEquals(before, alice.convs.size());

        focus(c.toField);
        Phone.key(Phone.FIRE);
        AttachmentPicker list = Phone.waitScreen(AttachmentPicker.class);
        focusRow(list, "box.office@nowhere");
        Phone.menu("Remove");
        Phone.key(Phone.SOFT_LEFT);
        Phone.waitScreen(MessageComposer.class);
        assertEquals("bob@example.com", c.toField.getText());
        Phone.server.sendLimit = 0;                             // as after --send-limit N sends: UsageException
        Phone.menu("Send");
        assertEquals("Message not sent: You have reached the limit for sending mail. Please try again later.",
            dismissAlert());
        Phone.waitScreen(MessageComposer.class);
        assertEquals(before, alice.convs.size());

        // -1 lifts the limit, so the next send goes through.
        Phone.server.sendLimit = -1;
        Phone.menu("Send");
        Phone.waitScreen(MessageListScreen.class);
        assertEquals("bob@example.com", Phone.conv("Tickets").msgs.get(0).to);
    }

    @Test
    public void d_replyReplyAllAndForwardFromAConversation() throws Exception {
        ConversationScreen conv = open("Lunch on Friday?");
        // The conversation opens on its last message, three of three, which is the one replied to.
        assertTrue(Phone.screen().getTitle(), Phone.screen().getTitle().startsWith("Message 3 of 3"));
        Phone.menu("Reply to all");
        MessageComposer c = Phone.waitScreen(MessageComposer.class);
        assertEquals("Reply to all", c.getTitle());
        assertEquals("Bob Builder <bob@example.com>, Carol Jones <carol@gmail.com>", c.toField.getText());
        assertEquals("Re: Lunch on Friday?", c.subjectField.getText());
        assertTrue(c.bodyField.getDetail(), c.bodyField.getDetail().startsWith(
            "---------- Original message ----------\n12:30 works. I asked Carol"));
        assertSame(c.bodyField, c.getFocusedWidget());
        fill(c.bodyField, "Great, see you both there.");
        Phone.menu("Send");                                     // back to the conversation, on the new message
        assertSame(conv, Phone.waitScreen(ConversationScreen.class));
        MailServer.Conv lunch = Phone.conv("Lunch on Friday?");
        assertEquals(4, lunch.msgs.size());
        MailServer.Msg m = lunch.msgs.get(3);
        assertEquals("Alice Example <alice@gmail.com>", m.from);
        assertEquals("Bob Builder <bob@example.com>, Carol Jones <carol@gmail.com>", m.to);
        assertEquals("Re: Lunch on Friday?", m.subject);
        assertTrue(m.body, m.body.startsWith("Great, see you both there.\n\nOn ") && m.body.contains("> 12:30 works."));
        assertTrue(Phone.server.list(alice, "Sent Mail").contains(lunch));
        // After the send, the conversation shows four messages with the focus on the last one, the
        // new reply.
        Phone.waitFor("the new message", () -> conv.getTitle().startsWith("Message 4 of 4")
            && conv.getFocusedWidget() == conv.getItem(conv.size() - 1));

        focusMessage(conv, "Bob Builder");
        Phone.menu("Reply");
        c = Phone.waitScreen(MessageComposer.class);
        assertEquals("Reply", c.getTitle());
        assertEquals("Bob Builder <bob@example.com>", c.toField.getText());
        assertEquals("Re: Lunch on Friday?", c.subjectField.getText());
        Phone.key(Phone.SOFT_LEFT);                             // an untouched reply: nothing to lose, it closes
        assertNull(AppCanvas.getCurrentDialog());
        assertSame(conv, Phone.waitScreen(ConversationScreen.class));
        Phone.menu("Reply");
        Phone.waitScreen(MessageComposer.class);
        fill(c.bodyField, "Yes, 12:30.");
        Phone.menu("Send");
        Phone.waitScreen(ConversationScreen.class);
        m = lunch.msgs.get(4);
        assertEquals("Bob Builder <bob@example.com>", m.to);
        assertTrue(m.body, m.body.startsWith("Yes, 12:30.\n\nOn ") && m.body.contains("> 12:30 works."));

        Phone.key(Phone.SOFT_LEFT);
        Phone.waitScreen(MessageListScreen.class);
        open("Weekend plans");                                  // from Carol to Alice alone: no reply to all
        Phone.key(Phone.SOFT_RIGHT);
        assertTrue(Phone.menuTexts().contains("Reply"));
        assertFalse(Phone.menuTexts().contains("Reply to all"));
        Phone.key(Phone.SOFT_LEFT);
        Phone.key(Phone.SOFT_LEFT);
        Phone.waitScreen(MessageListScreen.class);
        open("Project plan and budget");
        Phone.menu("Forward");
        c = Phone.waitScreen(MessageComposer.class);
        assertEquals("Forward", c.getTitle());
        assertEquals("", c.toField.getText());
        assertEquals("Fwd: Project plan and budget", c.subjectField.getText());
        assertTrue(c.bodyField.getDetail(), c.bodyField.getDetail().startsWith(
            "---------- Forwarded message ----------\nHello both,"));
        assertTrue(c.infoLabel.visible);                        // the attachments, listed under the subject
        assertEquals("plan.txt,\nbudget.pdf,\nchart.png", c.infoLabel.text);
        assertSame(c.toField, c.getFocusedWidget());
        Phone.key(Phone.FIRE);
        pick("carol@gmail.com");
        fill(c.bodyField, "For the meeting.");
        Phone.menu("Send");
        Phone.waitScreen(ConversationScreen.class);
        m = Phone.conv("Project plan and budget").msgs.get(1);
        assertEquals("carol@gmail.com", m.to);
        assertEquals("Fwd: Project plan and budget", m.subject);
        assertTrue(m.body, m.body.startsWith("For the meeting.\n\n---------- Forwarded message ----------"));
        assertEquals(List.of("plan.txt", "budget.pdf", "chart.png"), names(m.atts));
        MailServer.Msg got = null;
        for (MailServer.Conv x : Phone.server.list(Phone.server.account("carol@gmail.com"), "Inbox")) {
            if (x.subject.equals("Fwd: Project plan and budget")) got = x.msgs.get(x.msgs.size() - 1);
        }
        assertEquals(List.of("plan.txt", "budget.pdf", "chart.png"), names(got.atts));
        Phone.key(Phone.SOFT_LEFT);
        Phone.waitScreen(MessageListScreen.class);
    }

    @Test
    public void e_draftSavedResumedFromTheMenuAndOneSlotOnly() throws Exception {
        Phone.key(Phone.SOFT_RIGHT);
        assertFalse(Phone.menuTexts().toString(), Phone.menuTexts().stream().anyMatch(t -> t.startsWith("Resume draft")));
        Phone.key(Phone.SOFT_LEFT);
        Phone.menu("Compose");
        MessageComposer c = Phone.waitScreen(MessageComposer.class);
        Phone.key(Phone.FIRE);
        pick("bob@example.com");
        Phone.menu("Show Cc/Bcc");
        Phone.key(Phone.FIRE);
        pick("carol@gmail.com");
        fill(c.subjectField, "Garden party");
        fill(c.bodyField, "Bring a chair");
        Phone.menu("Save draft");                               // the first time, a notice first
        assertEquals("Your message has been saved as a draft. To finish it later, choose it from the menu.",
            dialogText());
        Phone.key(Phone.SOFT_RIGHT);
        Phone.waitScreen(MessageListScreen.class);
        assertTrue(MessageComposer.hasStored("draft"));
        assertEquals("", c.subjectField.getText());

        Phone.key('2');                                         // a second draft: a warning, nothing saved
        Phone.waitScreen(MessageComposer.class);
        fill(c.subjectField, "Other plans");
        Phone.menu("Save draft");
        assertEquals("You already have a saved draft. Send or discard it before saving another one.", dialogText());
        Phone.key(Phone.SOFT_RIGHT);
        assertNull(AppCanvas.getCurrentDialog());
        assertSame(c, Phone.screen());
        assertEquals("Other plans", c.subjectField.getText());
        // Leaving a changed message asks, and the right soft key discards it; the stored draft
        // stays.
        Phone.key(Phone.SOFT_LEFT);
        Phone.key(Phone.SOFT_RIGHT);                            // discard it
        Phone.waitScreen(MessageListScreen.class);

        Phone.menu("Resume draft: Garden party");
        // Resuming reuses the same composer instance and fills in the draft's fields, with Cc and
        // Bcc shown again.
        assertSame(c, Phone.waitScreen(MessageComposer.class));
        assertEquals("bob@example.com", c.toField.getText());
        assertEquals("carol@gmail.com", c.ccField.getText());
        assertTrue(c.ccField.visible && c.bccField.visible);
        assertEquals("Garden party", c.subjectField.getText());
        assertEquals("Bring a chair", c.bodyField.getText());
        fill(c.bodyField, "Bring a chair and a cake");
        Phone.menu("Save draft");                               // the same draft: saved again, no warning
        Phone.waitScreen(MessageListScreen.class);
        Phone.menu("Resume draft: Garden party");
        Phone.waitScreen(MessageComposer.class);
        assertEquals("Bring a chair and a cake", c.bodyField.getText());
        Phone.server.sendLimit = 0;                             // refused: the draft and the autosave are kept
        Phone.menu("Send");
        dismissAlert();
        Phone.waitScreen(MessageComposer.class);
        assertTrue(MessageComposer.hasStored("draft") && MessageComposer.hasStored("autosave"));
        Phone.server.sendLimit = -1;
        Phone.menu("Send");                                     // sent: the draft is gone
        Phone.waitScreen(MessageListScreen.class);
        assertEquals("Bring a chair and a cake", Phone.conv("Garden party").msgs.get(0).body);
        assertEquals("carol@gmail.com", Phone.conv("Garden party").msgs.get(0).cc);
        assertFalse(MessageComposer.hasStored("draft"));
        Phone.key(Phone.SOFT_RIGHT);
        assertFalse(Phone.menuTexts().stream().anyMatch(t -> t.startsWith("Resume draft")));
        Phone.key(Phone.SOFT_LEFT);

        Phone.key('2');                                         // a draft the store cannot take: said, and kept
        Phone.waitScreen(MessageComposer.class);
        // 36 characters × 12 = 432, and 431 after trim, well over the 256-byte quota set below.
        String notes = "Notes for the agenda, item by item. ".repeat(12).trim();
        fill(c.bodyField, notes);
        TimedCache flash = (TimedCache) Phone.field(CacheStore.getManager(), "store");
        flash.setQuota(256);                                    // as on a phone with little flash
        Phone.menu("Save draft");
        assertEquals("Draft not saved: The draft could not be saved.", dismissAlert());
        // The quota is restored so that the draft saves later in this test, and the next one, can
        // succeed.
        flash.setQuota(204800);
        assertSame(c, Phone.waitScreen(MessageComposer.class));
        assertEquals(notes, c.bodyField.getText());
        assertFalse(MessageComposer.hasStored("draft"));
        // Leave, then discard. The body that could not be saved is dropped, and no draft is
        // stored.
        Phone.key(Phone.SOFT_LEFT);
        Phone.key(Phone.SOFT_RIGHT);
        Phone.waitScreen(MessageListScreen.class);

        ConversationScreen conv = open("Lunch on Friday?");     // a reply draft, then 4 on the older messages' row
        Phone.key('4');
        fill(Phone.waitScreen(MessageComposer.class).bodyField, "Later");
        Phone.menu("Save draft");
        Phone.waitScreen(ConversationScreen.class);
        // Moves up to the row of older messages, the MessageRow with no message, for at most 21
        // presses. The focused widget is taken to be a MessageRow on every step.
        for (int i = 0; ((MessageRow) conv.getFocusedWidget()).message != null; i++) {
            if (i > 20) throw new AssertionError("no row of older messages");
            Phone.key(Phone.UP);
        }
        Phone.key('4');                                         // no message there: nothing happens
        // Gives any reaction to key 4 time to show before asserting that nothing changed.
        Thread.sleep(300);
        assertTrue(Phone.current() instanceof AppCanvas);
        assertSame(conv, Phone.screen());
    }

    @Test
    public void f_autosaveWhileWritingAndRecoveryAfterTheProgramWasKilled() throws Exception {
        // A fresh home makes the file stores start empty. The four children share it and run one
        // after the other, each seeing what the one before left.
        File home = Files.createTempDirectory("phone").toFile();
        // The first run never reaches Exit, so no login is stored. The next run therefore has to
        // sign in, and its stores are wiped, so no autosave survives.
        String first = child(home, "write");                    // signs in, writes, waits for the autosave, is killed
        assertTrue(first, first.contains("AUTOSAVED true"));
        String wiped = child(home, "recover");                  // no stored login: the stores are wiped at start
        assertTrue(wiped, wiped.contains("SIGN IN") && wiped.contains("NO PROMPT false"));
        assertFalse(wiped, wiped.contains("Exception"));
        child(home, "write");                                   // on the login stored at that Exit
        String second = child(home, "recover");                 // starts again: offered to recover it
        assertTrue(second, second.contains("PROMPT Discard this message? [Discard|Recover]"));
        assertFalse(second, second.contains("SIGN IN"));
        assertTrue(second, second.contains("TO bob@example.com"));
        assertTrue(second, second.contains("SUBJECT Unsent words"));
        assertTrue(second, second.contains("BODY Typed after the picker"));
        assertTrue(second, second.contains("AUTOSAVE AFTER DISCARD false"));  // discarded: no offer any more
    }

    /** Runs a script of main below in a second JVM with file record stores under this home; returns its output. */
    static String child(File home, String script) throws Exception {
        return Phone.child("ComposeTest", Phone.server.getPort(), home, script);
    }

    public static void main(String[] args) throws Exception {
        try {
            script(args);
        } catch (Throwable t) {
            // The trace goes to System.out because the parent reads only this output; f_ asserts
            // that "Exception" never appears in it.
            t.printStackTrace(System.out);
        }
        // Output must be flushed before halt, or the parent could read it cut short.
        System.out.flush();
        // halt ends the JVM at once, with no shutdown hooks. Threads the app leaves running cannot
        // keep the child alive, and nothing that happens on a normal exit runs.
        Runtime.getRuntime().halt(0);
    }

    static void script(String[] args) throws Exception {
        // args[0] is the server's port, and "file" keeps the record stores as files under the home
        // given to the child.
        Phone.startMidlet(Integer.parseInt(args[0]), "file");
        // Waits for a screen with no HTTP request in flight, so the login check below sees the
        // screen the start settles on.
        Phone.waitFor("a screen", () -> Phone.screen() != null && !HttpClient.isBusy());
        if (Phone.screen() instanceof LoginScreen) {
            System.out.println("SIGN IN");
            Phone.signIn("alice@gmail.com", "secret");
        }
        Phone.waitScreen(MessageListScreen.class);
        if (args[1].equals("write")) {
            Phone.menu("Compose");
            MessageComposer c = Phone.waitScreen(MessageComposer.class);
            Phone.key(Phone.FIRE);
            pick("bob@example.com");                            // back from the picker: autosave every 20 s
            fill(c.subjectField, "Unsent words");
            fill(c.bodyField, "Typed after the picker");
            assertFalse(MessageComposer.hasStored("autosave"));
            // 21 s is just past the 20 s autosave interval, which counts from the return from the
            // picker.
            Thread.sleep(21000);
            System.out.println("AUTOSAVED " + MessageComposer.hasStored("autosave"));
            Thread.sleep(6000);                                 // the store's index is written 5 s after
            System.out.flush();
            Runtime.getRuntime().halt(0);                       // the process is ended mid-message, no Exit
        }
        // Waits at most 3 s (30 × 100 ms) for the recovery dialog; with none by then, the
        // no-prompt branch runs.
        for (int i = 0; i < 30 && AppCanvas.getCurrentDialog() == null; i++) Thread.sleep(100);
        if (AppCanvas.getCurrentDialog() == null) {
            System.out.println("NO PROMPT " + MessageComposer.hasStored("autosave"));
            Phone.menu("Exit");
            // Exit counts as done only once the app's MIDlet is no longer the current one.
            Phone.waitFor("the host's launcher", () ->
                !(org.microemu.MIDletBridge.getCurrentMIDlet() instanceof com.google.gm.MiniGMail));
            return;
        }
        BaseScreen s = Phone.screen();
        // Prints the dialog text with its two soft key labels, left first, so the parent can check
        // "[Discard|Recover]".
        System.out.println("PROMPT " + dialogText() + " [" + s.leftCommand.getLabel() + "|" + s.rightCommand.getLabel() + "]");
        // The right soft key is Recover; it reopens the composer filled from the autosave.
        Phone.key(Phone.SOFT_RIGHT);
        MessageComposer c = Phone.waitScreen(MessageComposer.class);
        System.out.println("TO " + c.toField.getText());
        System.out.println("SUBJECT " + c.subjectField.getText());
        System.out.println("BODY " + c.bodyField.getText());
        // Leaving the recovered message asks again, and the right soft key discards it, which also
        // removes the autosave.
        Phone.key(Phone.SOFT_LEFT);
        Phone.key(Phone.SOFT_RIGHT);
        Phone.waitScreen(MessageListScreen.class);
        System.out.println("AUTOSAVE AFTER DISCARD " + MessageComposer.hasStored("autosave"));
    }

    // ---------------------------------------------------------------- helpers

    /** Moves the focus to this field, opens its text box, types the text; returns the text box's title. */
    static String fill(LabelWidget field, String text) throws Exception {
        focus(field);
        Phone.key(Phone.FIRE);
        Phone.waitFor("a text box", () -> Phone.current() instanceof TextBox);
        String title = ((TextBox) Phone.current()).getTitle();
        Phone.type(text);
        return title;
    }

    static List<String> names(List<String[]> atts) {
        List<String> r = new ArrayList<>();
        // a[0] is the attachment's name.
        for (String[] a : atts) r.add(a[0]);
        return r;
    }

    /** Opens the conversation of this subject from the list shown. */
    static ConversationScreen open(String subject) throws Exception {
        BaseScreen list = Phone.screen();
        String id = Phone.conv(subject).id;
        int k = list.size() - 1;
        while (k >= 0 && !(list.getItem(k) instanceof AccountRow && id.equals(((AccountRow) list.getItem(k)).account.token))) k--;
        assertTrue("no conversation " + subject, k >= 0);
        for (int i = 0; list.focusIndex != k; i++) {
            if (i > 30) throw new AssertionError("cannot reach " + subject);
            Phone.key(list.focusIndex < k ? Phone.DOWN : Phone.UP);
        }
        Phone.key(Phone.FIRE);
        return Phone.waitScreen(ConversationScreen.class);
    }

    /** Moves the focus to the first message of this sender in the conversation shown. */
    static void focusMessage(ConversationScreen conv, String sender) throws Exception {
        for (int i = 0; !(conv.getFocusedWidget() instanceof MessageRow
                && ((MessageRow) conv.getFocusedWidget()).message != null
                && sender.equals(((MessageRow) conv.getFocusedWidget()).message.label)); i++) {
            if (i > 30) throw new AssertionError("no message from " + sender);
            Phone.key(Phone.UP);
        }
    }


    /** On the contacts list opened for picking, checks the rows of these addresses and confirms. */
    static void pick(String... addresses) throws Exception {
        LabelSource list = Phone.waitScreen(LabelSource.class);
        for (String a : addresses) {
            for (int i = 0; !(list.getFocusedWidget() instanceof ContactItem
                    && ((ContactItem) list.getFocusedWidget()).contact.key.equals(a)); i++) {
                if (i > 30) throw new AssertionError("no contact " + a);
                Phone.key(Phone.DOWN);
            }
            Phone.key(Phone.FIRE);
        }
        Phone.key(Phone.SOFT_RIGHT);
        Phone.waitScreen(MessageComposer.class);
    }

    /**
     * A sorted set, so the order of the addresses and any duplicates do not count. The To field is
     * compared after split(", ").
     */
    static java.util.Set<String> set(String... items) {
        return new java.util.TreeSet<>(java.util.Arrays.asList(items));
    }

    /** The checked addresses of the recipient list. */
    static java.util.Set<String> rows(AttachmentPicker list) {
        java.util.Set<String> r = new java.util.TreeSet<>();
        for (int i = 0; i < list.size(); i++) {
            if (list.getItem(i) instanceof ContactItem && ((ContactItem) list.getItem(i)).checked) {
                r.add(((ContactItem) list.getItem(i)).contact.key);
            }
        }
        return r;
    }

    static void focusRow(BaseScreen list, String address) throws Exception {
        for (int i = 0; !(list.getFocusedWidget() instanceof ContactItem
                && ((ContactItem) list.getFocusedWidget()).contact.key.equals(address)); i++) {
            if (i > 40) throw new AssertionError("no row " + address);
            // 20 presses DOWN, then UP, for at most 41 presses in all.
            Phone.key(i < 20 ? Phone.DOWN : Phone.UP);
        }
    }

    /** Dismisses the alert shown now as its OK does; returns its title and text. */
    static String dismissAlert() throws Exception {
        Phone.waitFor("an alert", () -> Phone.current() instanceof Alert);
        Alert alert = (Alert) Phone.current();
        // The alert's own listener is called with DISMISS_COMMAND on the display's event thread,
        // as its OK would. The title and text are still read from the same alert object
        // afterwards.
        onEvent(() -> ((CommandListener) call(alert, "getCommandListener")).commandAction(Alert.DISMISS_COMMAND, alert));
        return alert.getTitle() + ": " + alert.getString();
    }

    /** The text of the dialog shown over the screen. */
    static String dialogText() {
        DrawSurface d = AppCanvas.getCurrentDialog();
        assertNotNull("a dialog", d);
        // The dialog's wrapped lines are joined with single spaces, so the text compares the same
        // wherever it was broken.
        return String.join(" ", (String[]) Phone.field(d, "lines")).replaceAll(" +", " ").trim();
    }

    /** Types into the text box shown now and confirms it with OK, without waiting for the canvas; returns its title. */
    static String typeOnly(String text) throws Exception {
        Phone.waitFor("a text box", () -> Phone.current() instanceof TextBox);
        TextBox box = (TextBox) Phone.current();
        onEvent(() -> {
            box.setString(text);
            for (Object o : (java.util.Vector<?>) call(box, "getCommands")) {
                if (((Command) o).getCommandType() == Command.OK) {
                    ((CommandListener) call(box, "getCommandListener")).commandAction((Command) o, box);
                }
            }
        });
        return box.getTitle();
    }

    /**
     * Walks up the superclasses because getDeclaredMethods lists only the class's own methods,
     * private ones included. The first method of that name with no parameters is called. Checked
     * exceptions are wrapped so that lambdas can use this.
     */
    static Object call(Object target, String name) {
        try {
            for (Class<?> k = target.getClass(); k != null; k = k.getSuperclass()) {
                for (Method m : k.getDeclaredMethods()) {
                    if (m.getName().equals(name) && m.getParameterCount() == 0) {
                        m.setAccessible(true);
                        return m.invoke(target);
                    }
                }
            }
            throw new NoSuchMethodException(name);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Runs r on the display's event thread and waits for it. A failure inside r is rethrown here
     * on the test thread. The one-slot array is needed because the lambda can only capture a final
     * holder.
     */
    static void onEvent(Runnable r) throws Exception {
        java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
        Throwable[] failure = new Throwable[1];
        Phone.display().callSerially(() -> {
            try { r.run(); } catch (Throwable t) { failure[0] = t; }
            done.countDown();
        });
        // Fails the test if the event thread does not run r within 10 s.
        assertTrue(done.await(10, java.util.concurrent.TimeUnit.SECONDS));
        if (failure[0] != null) throw new RuntimeException(failure[0]);
        // The 100 ms pause gives the screen changes that the event started time to happen before
        // the caller checks.
        Thread.sleep(100);
    }

    /** Moves the focus to this widget with the arrow keys. */
    static void focus(LabelWidget w) throws Exception {
        // Tries 10 presses DOWN, then goes UP, and fails after 21 presses without reaching w.
        for (int i = 0; Phone.screen().getFocusedWidget() != w; i++) {
            if (i > 20) throw new AssertionError("cannot reach " + w);
            Phone.key(i < 10 ? Phone.DOWN : Phone.UP);
        }
    }
}
