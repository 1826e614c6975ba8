import static org.junit.Assert.*;

import org.junit.Test;
import unnamed.LoginScreen;
import unnamed.MessageListScreen;

/** Job: sign in. A good address and password open the Inbox. */
public class SignInTest {
    @Test
    public void goodPasswordOpensInbox() throws Exception {
        Phone.start();
        // A correct first try opens the Inbox without any CAPTCHA.
        Phone.signIn("alice@gmail.com", "secret");
        MessageListScreen inbox = Phone.waitScreen(MessageListScreen.class);
        assertTrue(inbox.size() > 3);
    }
}
