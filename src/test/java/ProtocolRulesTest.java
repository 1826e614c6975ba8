import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import org.junit.Test;
import unnamed.Config;
import unnamed.HttpClient;

/** The rules under start and sign-in: the token reader over an answer, and the stored cookies. */
public class ProtocolRulesTest {
    /**
     * One host for the whole class, as Phone.start allows one per JVM.
     */
    @org.junit.BeforeClass
    public static void host() throws Exception {
        Phone.start();
    }

    /**
     * Each string is in writeUTF form, a two-byte length then the bytes, e.g. "T" is 00 01 54.
     */
    private static DataInputStream utf(String... strings) throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(b);
        for (String s : strings) out.writeUTF(s);
        return new DataInputStream(new ByteArrayInputStream(b.toByteArray()));
    }

    @Test
    public void tokenReaderUnescapesPeeksCopiesAndEnds() throws Exception {
        // As asserted below, a token starting with "b" reads without that first "b" ("bbob" gives
        // "bob", "bbb" gives "bb"); "plain" is unchanged.
        Config reader = new Config(utf("T", "bbob", "plain", "bbb"));
        ByteArrayOutputStream copy = new ByteArrayOutputStream();
        reader.setWriter(new DataOutputStream(copy));
        // peek does not consume: two peeks give the same token.
        assertEquals("T", reader.peek());
        assertEquals("T", reader.peek());
        // Replaces what the copy gets for the next token only.
        reader.recordNextAs("F");
        assertEquals("T", reader.readString());
        assertEquals("bob", reader.readString());
        assertEquals("plain", reader.readString());
        assertTrue(reader.hasMore());
        assertEquals("bb", reader.readString());
        assertFalse(reader.hasMore());
        assertNull(reader.peek());

        // The copy holds the raw tokens, escapes kept, and nothing more.
        DataInputStream recorded = new DataInputStream(new ByteArrayInputStream(copy.toByteArray()));
        assertEquals("F", recorded.readUTF());
        assertEquals("bbob", recorded.readUTF());
        assertEquals("plain", recorded.readUTF());
        assertEquals("bbb", recorded.readUTF());
        assertEquals(0, recorded.available());
    }

    @Test(expected = java.io.EOFException.class)
    public void readerOverEmptyAnswerIsRefused() throws Exception {
        // The cast selects the Object constructor. The reader reads ahead on construction, so an
        // empty answer fails here.
        new Config((Object) utf());
    }

    @Test
    public void storedCookiesKeepOnlyThePersistentOnesAndRestoreTheSession() throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(b);
        // Format: a count, then name, value and a flag per cookie. TEMP has the flag false, the
        // one the test name calls not persistent.
        out.writeInt(3);
        out.writeUTF("SID"); out.writeUTF("s1"); out.writeBoolean(true);
        out.writeUTF("GMAIL_AT"); out.writeUTF("t1"); out.writeBoolean(true);
        out.writeUTF("TEMP"); out.writeUTF("x"); out.writeBoolean(false);
        HttpClient.readCookies(new DataInputStream(new ByteArrayInputStream(b.toByteArray())));
        assertTrue(HttpClient.hasSession());
        assertEquals("t1", HttpClient.getAtToken());

        ByteArrayOutputStream kept = new ByteArrayOutputStream();
        HttpClient.writeCookies(new DataOutputStream(kept), false, true);
        HttpClient.clearCookies();
        assertFalse(HttpClient.hasSession());
        assertEquals("", HttpClient.getAtToken());

        HttpClient.readCookies(new DataInputStream(new ByteArrayInputStream(kept.toByteArray())));
        assertTrue(HttpClient.hasSession());
        assertEquals("t1", HttpClient.getAtToken());
        ByteArrayOutputStream again = new ByteArrayOutputStream();
        HttpClient.writeCookies(new DataOutputStream(again), true, true);
        // A stored set read back writes out the same number of bytes.
        assertEquals(kept.size(), again.size());
    }

    @Test
    public void cookieTheServerDeletesWithAPastExpiryIsDroppedAndNotKept() throws Exception {
        // Clears what earlier tests in this JVM left, so the session comes from this sign-in.
        HttpClient.clearCookies();
        Phone.signIn("alice@gmail.com", "secret");
        Phone.waitScreen(unnamed.MessageListScreen.class);
        assertTrue(HttpClient.hasSession());
        // The wait below shows the server sets this back to null once it has sent the expiry.
        Phone.server.expireCookie = "SID";
        Phone.key('1');
        Phone.waitFor("the refresh", () -> Phone.server.expireCookie == null && !HttpClient.isBusy());
        assertFalse(HttpClient.hasSession());
        ByteArrayOutputStream kept = new ByteArrayOutputStream();
        HttpClient.writeCookies(new DataOutputStream(kept), true, true);
        assertFalse(kept.toString("UTF-8").contains("SID"));
    }
}
