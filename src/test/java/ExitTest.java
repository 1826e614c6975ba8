import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import org.junit.Test;

/** Jobs: exit, and a start on the stored login. */
public class ExitTest {
    @Test
    public void exitEndsMidletAndNextStartOpensInboxOnStoredCookies() throws Exception {
        MailServer server = MailServer.start(0, "stubs/mail-data.txt", "--quiet");
        File home = Files.createTempDirectory("phone").toFile();
        try {
            String first = Phone.child("Phone", server.getPort(), home, "signin-exit");
            assertTrue(first, first.contains("DESTROYED"));
            String second = Phone.child("Phone", server.getPort(), home, "start");
            assertTrue(second, second.contains("SCREEN MessageListScreen"));
        } finally {
            server.stop();
        }
    }
}
