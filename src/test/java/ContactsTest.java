import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Vector;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import unnamed.AppCanvas;
import unnamed.AttachmentPicker;
import unnamed.BaseScreen;
import unnamed.ContactItem;
import unnamed.DetailsScreen;
import unnamed.HyperLinkItem;
import unnamed.IconItem;
import unnamed.LabelSource;
import unnamed.GmailMidlet;
import unnamed.LabelWidget;
import unnamed.MenuItem;
import unnamed.MenuScreen;
import unnamed.MessageComposer;
import unnamed.MessageListScreen;
import unnamed.WordBreaker;

/** Job: contacts. The list from the server, a contact's details, and writing to or calling it; then the contact-row rules. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ContactsTest {
    /** The URLs the program hands to the phone through platformRequest (MicroEmulator's headless host reports them). */
    private static final List<String> platformRequests = Collections.synchronizedList(new ArrayList<>());

    @Test
    public void a_contactsListDetailsMailAndCall() throws Exception {
        // Registered before the MIDlet starts, so no phone request is missed; the text after ": "
        // is the URL itself.
        org.microemu.app.ui.Message.addListener((level, title, text, t) -> {
            if (text != null && text.startsWith("MIDlet requests")) platformRequests.add(text.substring(text.indexOf(": ") + 2));
        });
        Phone.start();
        Phone.signIn("alice@gmail.com", "secret");
        Phone.waitScreen(MessageListScreen.class);

        // The list: one row per contact from the server, its first address under the name, the others hidden.
        Phone.menu("Go to", "Contacts");
        LabelSource list = Phone.waitScreen(LabelSource.class);
        assertEquals("Contacts", list.getTitle());
        assertTrue(Phone.server.requests.toString(), Phone.server.requests.toString().contains("v=[cl]"));
        // Frank Ocean has no address, so his row ends in the space before an empty address.
        assertEquals(Arrays.asList("Bob Builder bob@example.com", "Carol Jones carol@gmail.com",
            "Dave Miller dave@example.org", "Erin Walsh erin.walsh@travel.example", "Frank Ocean "), rows(list, true));
        // The hidden rows are the second addresses of Bob and Erin, each kept under its contact's
        // name.
        assertEquals(Arrays.asList("Bob Builder bob.builder@home.example", "Erin Walsh erin@home.example"), rows(list, false));

        // The menu of a contact: view it, or write to one of its addresses.
        Phone.key(Phone.SOFT_RIGHT);
        // The contact's first name stands for the person in the menu text.
        assertEquals(Arrays.asList("View", "Email Bob"), Phone.menuTexts());
        // Closes the menu read above.
        Phone.key(Phone.SOFT_LEFT);
        // Bob has two addresses, so "Email Bob" leads to a submenu of them.
        Phone.menu("Email Bob", "bob.builder@home.example");
        assertEquals("bob.builder@home.example", composerTo());
        discard();
        // Discarding returns to the same list object, not a new one.
        assertSame(list, Phone.waitScreen(LabelSource.class));

        // The details: name, photo, then numbers, addresses and the postal address, each with its kind.
        Phone.key(Phone.FIRE);
        // FIRE on the first row, Bob, opens his details.
        DetailsScreen details = Phone.waitScreen(DetailsScreen.class);
        // The details come from the last request; its query names the view, the contact and a
        // width.
        String query = Phone.server.requests.get(Phone.server.requests.size() - 1);
        assertTrue(query, query.contains("v=[ct]") && query.contains("ct_id=") && query.contains("w="));
        // The name item keeps its wrapped lines in a field; "Bob Builder" fits on one line.
        assertEquals("[[Bob Builder]]", Arrays.deepToString((Object[]) Phone.field(details.getItem(0), "wrapped")));
        assertTrue(details.getItem(1) instanceof IconItem);
        // text() drops blank lines, so each entry is followed by its kind, and "notes" by their
        // text.
        assertEquals("+1 555 0101\nmobile phone\n+1 555 0102\nwork phone\nbob@example.com\nwork\n"
            + "bob.builder@home.example\nhome\n1 Main Street Springfield\nwork\nnotes\n"
            + "Met at the spring conference.\nShow all email addresses", text());

        // A number dials through the phone; the program stays.
        assertEquals("+1 555 0101", details.getFocusedWidget().text);
        Phone.key(Phone.FIRE);
        // The number reaches the host without its spaces; the report arrives asynchronously, hence
        // the wait.
        Phone.waitFor("the call", () -> platformRequests.contains("tel:+15550101"));
        assertSame(details, Phone.screen());

        // An e-mail address opens the composer to it.
        focusLink(details, "bob@example.com");
        Phone.key(Phone.FIRE);
        assertEquals("bob@example.com", composerTo());
        discard();
        assertSame(details, Phone.waitScreen(DetailsScreen.class));

        // The link under the details lists the contact's e-mail addresses; choosing one writes to it.
        focusLink(details, "Show all email addresses");
        Phone.key(Phone.FIRE);
        Phone.waitScreen(LabelSource.class);
        // The contacts list screen is reused: its title becomes the contact's name and its rows
        // his addresses, all shown.
        assertEquals("Bob Builder", list.getTitle());
        assertEquals(Arrays.asList("Bob Builder bob@example.com", "Bob Builder bob.builder@home.example"), rows(list, true));
        Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE);
        assertEquals("bob.builder@home.example", composerTo());
        discard();

        // Other kinds: an IM name grouped with the e-mail addresses.
        Phone.key(Phone.SOFT_LEFT);
        Phone.waitScreen(MessageListScreen.class);
        Phone.menu("Go to", "Contacts");
        Phone.waitScreen(LabelSource.class);
        // Carol is the second row.
        Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE);
        Phone.waitScreen(DetailsScreen.class);
        // The IM name sits among the e-mail addresses, marked "(chat)", with kind "im".
        assertEquals("+1 555 0199\nmobile phone\ncarol@gmail.com\ncarol.jones (chat)\nim\nShow all email addresses", text());
    }

    @Test
    public void b_contactRowRules() throws Exception {
        // Relies on the MIDlet left running by test a, which the name order runs first; slot 2
        // then holds the LabelSource the rules read their texts from.
        LabelSource source = (LabelSource) Phone.canvas().getScreen(2);
        // Arguments: contact id, name, address; rows of one contact share its id.
        WordBreaker bob = new WordBreaker("c1", "Bob Builder", "bob@example.com", null);
        WordBreaker bobHome = new WordBreaker("c1", "Bob Builder", "bob.builder@home.example", null);
        WordBreaker carol = new WordBreaker("c2", "Carol Jones", "carol@gmail.com", null);
        WordBreaker frank = new WordBreaker("c5", "Frank Ocean", "", null);
        // An empty id stands for an address typed in, not a known contact.
        WordBreaker typed = new WordBreaker("", "x", "x@example.com", null);

        // shouldShow: browsing hides a contact's further addresses and shows rows without one; picking needs an address.
        assertTrue(GmailMidlet.shouldShow(null, row(bob), "", false));
        // While browsing, a row of the same contact as the row above is hidden; picking (true)
        // shows it.
        assertFalse(GmailMidlet.shouldShow(row(bob), row(bobHome), "", false));
        assertTrue(GmailMidlet.shouldShow(row(bob), row(bobHome), "", true));
        assertTrue(GmailMidlet.shouldShow(row(bob), row(carol), "", false));
        // Two rows with empty ids never count as one contact.
        assertTrue(GmailMidlet.shouldShow(row(typed), row(typed), "", false));
        assertTrue(GmailMidlet.shouldShow(null, row(frank), "", false));
        // A contact without an address shows while browsing but cannot be picked.
        assertFalse(GmailMidlet.shouldShow(null, row(frank), "", true));
        // The filter matches the name or the address; "bob" matches neither of Carol's.
        assertTrue(GmailMidlet.shouldShow(null, row(carol), "car", false));
        assertTrue(GmailMidlet.shouldShow(null, row(carol), "carol@", false));
        assertFalse(GmailMidlet.shouldShow(null, row(carol), "bob", false));

        // setChecked: all rows show their address when asked; otherwise a row and the one above of the same contact.
        ContactItem above = row(bob), next = row(bobHome), other = row(carol);
        // Same contact: the row above is expanded too.
        GmailMidlet.setChecked(above, next, false);
        assertTrue(expanded(above) && expanded(next));
        // A row of another contact stays collapsed unless the last argument asks for all.
        GmailMidlet.setChecked(next, other, false);
        assertFalse(expanded(other));
        GmailMidlet.setChecked(next, other, true);
        assertTrue(expanded(other));

        // getCheckedAddresses: the addresses of the ticked rows, in order, without blank ones.
        AttachmentPicker picker = new AttachmentPicker();
        ContactItem f = row(frank), c = row(carol), b = row(bob);
        // Frank is ticked but has a blank address, and Bob is unticked, so only Carol's address is
        // returned.
        f.checked = c.checked = true;
        picker.addItem(b);
        picker.addItem(c);
        picker.addItem(f);
        assertEquals(Arrays.asList("carol@gmail.com"), GmailMidlet.getCheckedAddresses(picker));

        // syncContactRows: ticks the rows of the addresses given, adds the others sorted by name (known contacts by
        // their name), and focuses the one named last.
        picker = new AttachmentPicker();
        picker.addItem(row(new WordBreaker("c3", "Dave Miller", "dave@example.org", null)));
        // Carol is known and gets her name; zed is not and is named by the part before "@". Rows
        // sort by name (Carol, Dave, zed), and zed, named for focus, gets it.
        GmailMidlet.syncContactRows(picker, new Vector<>(Arrays.asList("zed@example.com", "carol@gmail.com")), source, true,
            true, "zed@example.com", false);
        assertEquals(Arrays.asList("Carol Jones carol@gmail.com true", "Dave Miller dave@example.org false",
            "zed zed@example.com true"), ticks(picker));
        assertEquals("zed@example.com", ((ContactItem) picker.getFocusedWidget()).contact.key);
        assertEquals(Arrays.asList("carol@gmail.com", "zed@example.com"), GmailMidlet.getCheckedAddresses(picker));
        // With the last argument true, ticks of addresses not given are cleared, so only Dave's
        // stays.
        GmailMidlet.syncContactRows(picker, new Vector<>(Arrays.asList("dave@example.org")), source, true, true, null, true);
        assertEquals(Arrays.asList("dave@example.org"), GmailMidlet.getCheckedAddresses(picker));

        // The kinds and labels of a contact's entries as the details show them.
        WordBreaker mobile = new WordBreaker("m", "+1 555 0101", ""), workPhone = new WordBreaker("p", "+1 555 0102", "_w");
        WordBreaker phone = new WordBreaker("p", "+1 555 0103", ""), homeFax = new WordBreaker("f", "+1 555 0300", "_p");
        WordBreaker workFax = new WordBreaker("f", "+1 555 0301", "_w"), fax = new WordBreaker("f", "+1 555 0302", "");
        WordBreaker pager = new WordBreaker("b", "555 0400", "_w"), custom = new WordBreaker("p", "+1 555 0500", "Boat");
        WordBreaker otherPhone = new WordBreaker("p", "+1 555 0600", "_o");
        assertEquals(Arrays.asList("Mobile", "Work", "Phone", "Home fax", "Work fax", "Fax", "Pager", "Boat", "Phone"),
            Arrays.asList(GmailMidlet.getLabelText(mobile, source), GmailMidlet.getLabelText(workPhone, source),
            GmailMidlet.getLabelText(phone, source), GmailMidlet.getLabelText(homeFax, source),
            GmailMidlet.getLabelText(workFax, source), GmailMidlet.getLabelText(fax, source),
            GmailMidlet.getLabelText(pager, source), GmailMidlet.getLabelText(custom, source),
            GmailMidlet.getLabelText(otherPhone, source)));
        // The display form lowercases the label before "Phone" for kinds m and p; faxes and pagers
        // keep their text.
        assertEquals(Arrays.asList("mobile Phone", "work Phone", "Phone", "Home fax", "Work fax", "Fax", "Pager",
            "boat Phone", "Phone"),
            Arrays.asList(GmailMidlet.getLabelDisplay(mobile, source), GmailMidlet.getLabelDisplay(workPhone, source),
            GmailMidlet.getLabelDisplay(phone, source), GmailMidlet.getLabelDisplay(homeFax, source),
            GmailMidlet.getLabelDisplay(workFax, source), GmailMidlet.getLabelDisplay(fax, source),
            GmailMidlet.getLabelDisplay(pager, source), GmailMidlet.getLabelDisplay(custom, source),
            GmailMidlet.getLabelDisplay(otherPhone, source)));

        // buildContactMenuItem: one entry of the kinds asked makes an item, several a submenu, none no item.
        Vector<WordBreaker> entries = new Vector<>(Arrays.asList(new WordBreaker("e", "bob@example.com", "_w"),
            new WordBreaker("e", "bob.builder@home.example", "_p"), mobile));
        // {{PERSON}} becomes the first name; both entries of kind "e" go into a submenu held in
        // "accessory", each marked "(email)".
        MenuItem mail = GmailMidlet.buildContactMenuItem("Bob Builder", entries, new String[] {"e"}, 0, "Email {{PERSON}}",
            true, source, Phone.canvas());
        assertEquals("Email Bob", mail.text);
        MenuScreen sub = (MenuScreen) Phone.field(mail, "accessory");
        assertEquals(Arrays.asList("bob@example.com (email)", "bob.builder@home.example (email)"),
            Arrays.asList(sub.getItem(0).text, sub.getItem(1).text));
        MenuItem call = GmailMidlet.buildContactMenuItem("Bob Builder", entries, new String[] {"m", "p"}, 0, "Call {{PERSON}}",
            true, source, Phone.canvas());
        assertEquals("Call Bob", call.text);
        // A single match makes a plain item carrying that very entry.
        assertSame(mobile, call.contactEntry);
        // No entry of the kinds asked gives no item at all.
        assertNull(GmailMidlet.buildContactMenuItem("Bob Builder", entries, new String[] {"f"}, 0, "Fax {{PERSON}}", true,
            source, Phone.canvas()));
    }

    private static ContactItem row(WordBreaker contact) {
        return new ContactItem(contact, 200);
    }

    private static boolean expanded(ContactItem row) {
        return (Boolean) Phone.field(row, "expanded");
    }

    private static List<String> ticks(BaseScreen s) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < s.size(); i++) {
            ContactItem row = (ContactItem) s.getItem(i);
            // The key is the row's address.
            rows.add(row.contact.name + " " + row.contact.key + " " + row.checked);
        }
        return rows;
    }

    /** The rows of the contacts list shown (or hidden), as name and address. */
    private static List<String> rows(BaseScreen s, boolean visible) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < s.size(); i++) {
            // Only contact rows count; other items on the screen are skipped.
            if (s.getItem(i) instanceof ContactItem && s.getItem(i).visible == visible) {
                ContactItem row = (ContactItem) s.getItem(i);
                rows.add(row.contact.name + " " + row.contact.email);
            }
        }
        return rows;
    }

    /** The texts on the screen, one line each. */
    private static String text() {
        // Trailing spaces are cut and runs of line breaks joined, so empty items leave no blank
        // lines.
        return Phone.screenText().replace(" \n", "\n").replaceAll("\n+", "\n").trim();
    }

    private static void focusLink(BaseScreen s, String text) throws Exception {
        // Stops only on a link with exactly this text; gives up after 21 Down presses.
        for (int i = 0; !(s.getFocusedWidget() instanceof HyperLinkItem) || !text.equals(s.getFocusedWidget().text); i++) {
            if (i > 20) throw new AssertionError("no link " + text);
            Phone.key(Phone.DOWN);
        }
    }

    private static String composerTo() throws Exception {
        MessageComposer c = Phone.waitScreen(MessageComposer.class);
        return c.toField.getText();
    }

    /** Leaves the composer, discarding the message it asks about. */
    private static void discard() throws Exception {
        // Leaving asks whether to discard; SOFT_RIGHT answers it.
        Phone.key(Phone.SOFT_LEFT);
        Phone.waitFor("the question", () -> AppCanvas.getCurrentDialog() != null);
        Phone.key(Phone.SOFT_RIGHT);
        // Waits for the composer to go, so the next waitScreen cannot find it still shown.
        Phone.waitFor("the composer closed", () -> !(Phone.screen() instanceof MessageComposer));
    }
}
