import static org.junit.Assert.*;

import org.junit.Test;
import unnamed.LoginScreen;

/** Job: start. A first start shows the sign-in screen with its fields and soft-key commands. */
public class StartTest {
    @Test
    public void firstStartShowsSignInScreen() throws Exception {
        Phone.start();
        LoginScreen login = Phone.waitScreen(LoginScreen.class);
        // On a first start the left soft key exits and the right one signs in.
        assertEquals("Exit", login.leftCommand.getLabel());
        assertEquals("Sign in", login.rightCommand.getLabel());
        assertTrue(login.size() >= 2);
    }
}
