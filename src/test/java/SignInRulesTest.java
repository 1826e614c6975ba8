import static org.junit.Assert.*;

import org.junit.Test;
import unnamed.LoginScreen;
import unnamed.MessageListScreen;

/** Sign-in's answers: the code's own refusals, a wrong password, the CAPTCHA after repeated failures, a session's end. */
public class SignInRulesTest {
    @Test
    public void refusalsAndCaptcha() throws Exception {
        // With this option a second wrong password for the same address already brings the
        // CAPTCHA, which keeps the sequence below short.
        Phone.start("--captcha-after", "2");
        // These two refusals must not count as failed sign-ins for the address, or the first wrong
        // password below would already bring the CAPTCHA.
        Phone.signIn("alice@gmail.com", "");
        Phone.waitScreen(LoginScreen.class);
        assertTrue(Phone.screenText(), Phone.screenText().contains("Please enter your email address and password."));

        Phone.signIn("alice@example.com", "secret");
        Phone.waitScreen(LoginScreen.class);
        assertTrue(Phone.screenText(), Phone.screenText().contains("only works with gmail.com accounts"));

        Phone.signIn("alice@gmail.com", "wrong");
        Phone.waitFor("the server's answer", () -> Phone.screen() instanceof LoginScreen
            && Phone.screenText().contains("password you entered is incorrect"));
        // One wrong password is below the threshold, so there is no CAPTCHA field yet.
        assertNull(Phone.field(Phone.screen(), "captchaField"));

        Phone.signIn("alice@gmail.com", "wrong");
        Phone.waitFor("the CAPTCHA", () -> Phone.screen() instanceof LoginScreen
            && Phone.field(Phone.screen(), "captchaField") != null);
        assertNotNull(Phone.field(Phone.screen(), "captchaImage"));
        // The server keeps the answer of the CAPTCHA it drew last, so the test can type it in.
        assertNotNull(Phone.server.lastCaptcha);

        LoginScreen login = Phone.waitScreen(LoginScreen.class);
        Phone.fill((unnamed.LabelWidget) Phone.field(login, "passwordField"), "secret");
        Phone.fill((unnamed.LabelWidget) Phone.field(login, "captchaField"), Phone.server.lastCaptcha);
        Phone.key(Phone.SOFT_RIGHT);
        assertTrue(Phone.waitScreen(MessageListScreen.class).size() > 3);

        // A one-cookie record in the layout readCookies reads, with a count first, replaces the
        // stored SID with a value no account matches, so the next request is answered with the
        // session's end.
        java.io.ByteArrayOutputStream b = new java.io.ByteArrayOutputStream();
        java.io.DataOutputStream out = new java.io.DataOutputStream(b);
        out.writeInt(1);
        out.writeUTF("SID"); out.writeUTF("expired"); out.writeBoolean(true);
        unnamed.HttpClient.readCookies(new java.io.DataInputStream(new java.io.ByteArrayInputStream(b.toByteArray())));
        Phone.key('0');
        Phone.waitFor("the session's end", () -> Phone.screen() instanceof LoginScreen
            && Phone.screenText().contains("Your session has ended."));
    }
}
