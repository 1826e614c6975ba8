import static org.junit.Assert.*;

import org.junit.Test;
import unnamed.LoginScreen;
import unnamed.MessageListScreen;

/** Sign-in's error paths: the code's own messages, the server's message, and the CAPTCHA after repeated failures. */
public class SignInRulesTest {
    @Test
    public void refusalsAndCaptcha() throws Exception {
        Phone.start("--captcha-after", "2");
        Phone.signIn("alice@gmail.com", "");
        Phone.waitScreen(LoginScreen.class);
        assertTrue(Phone.screenText(), Phone.screenText().contains("Please enter your email address and password."));

        Phone.signIn("alice@example.com", "secret");
        Phone.waitScreen(LoginScreen.class);
        assertTrue(Phone.screenText(), Phone.screenText().contains("only works with gmail.com accounts"));

        Phone.signIn("alice@gmail.com", "wrong");
        Phone.waitFor("the server's answer", () -> Phone.screen() instanceof LoginScreen
            && Phone.screenText().contains("password you entered is incorrect"));
        assertNull(Phone.field(Phone.screen(), "captchaField"));

        Phone.signIn("alice@gmail.com", "wrong");
        Phone.waitFor("the CAPTCHA", () -> Phone.screen() instanceof LoginScreen
            && Phone.field(Phone.screen(), "captchaField") != null);
        assertNotNull(Phone.field(Phone.screen(), "captchaImage"));
        assertNotNull(Phone.server.lastCaptcha);

        LoginScreen login = Phone.waitScreen(LoginScreen.class);
        Phone.fill((unnamed.LabelWidget) Phone.field(login, "passwordField"), "secret");
        Phone.fill((unnamed.LabelWidget) Phone.field(login, "captchaField"), Phone.server.lastCaptcha);
        Phone.key(Phone.SOFT_RIGHT);
        assertTrue(Phone.waitScreen(MessageListScreen.class).size() > 3);
    }
}
