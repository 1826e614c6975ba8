import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import org.junit.Test;

/** Jobs: exit, and a start on the stored login; the rules of the record cache they keep (no MIDlet in this JVM). */
public class ExitTest {
    @Test
    public void exitEndsMidletAndNextStartOpensInboxOnStoredCookies() throws Exception {
        // Port 0 lets the system pick a free port.
        MailServer server = MailServer.start(0, "stubs/mail-data.txt", "--quiet");
        // Both child JVMs share this home, so what the first stores is there for the second.
        File home = Files.createTempDirectory("phone").toFile();
        try {
            String first = Phone.child("Phone", server.getPort(), home, "signin-exit");
            assertTrue(first, first.contains("DESTROYED"));
            // The second start never signs in; reaching the inbox shows the stored login was used.
            String second = Phone.child("Phone", server.getPort(), home, "start");
            assertTrue(second, second.contains("SCREEN MessageListScreen"));
        } finally {
            server.stop();
        }
    }

    @Test
    public void writeOverTheQuotaEvictsAcrossPrioritiesWhatItNeeds() {
        unnamed.CacheStore store = new unnamed.CacheStore("t", 0) { };
        unnamed.Config files = new unnamed.Config(false, false, false);
        unnamed.DelayedSaveStore cache = new unnamed.DelayedSaveStore(files, 1000);
        cache.scheduler = unnamed.CacheStore.getManager();
        cache.setItems(new java.util.Vector<>(java.util.List.of(store)));
        // Nine records of 100 bytes: r0 to r3 at priority 1, r4 to r8 at 2, 900 of the 1000 bytes.
        for (int i = 0; i < 9; i++) {
            unnamed.Record r = store.createRecord("r" + i, new byte[100]);
            unnamed.CacheStore.setPriority(r, i < 4 ? 1 : 2);
            store.put(r).save();
        }
        assertEquals(900, cache.usedBytes);
        unnamed.Record big = store.createRecord("big", new byte[600]);
        assertTrue(cache.writeData(store.put(big)));
        assertEquals(600, store.getData(big).length);
        // 600 new plus 400 kept: five records went, r4 among them, while r5 stayed.
        assertEquals(1000, cache.usedBytes);
        assertNull(files.readBytes("t:r4"));
        assertNotNull(files.readBytes("t:r5"));
    }
}
