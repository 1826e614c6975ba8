/*
 * Shows the sign-in form and holds the login state behind it. The entered email, password and
 * captcha are static fields, so they survive each rebuild of the form and are read elsewhere
 * through the static getters; loadLoginStore and saveLoginStore move the email plus either a
 * password or cookies to and from the "LoginStore" storage entry. buildForm rebuilds the labels
 * and fields from scratch, and showLoginForm adds an optional message and, while a captcha token
 * is set, the captcha image and input on top of it. A sign-in command copies the fields into the
 * statics, validates them, and either redisplays the form with a message or clears the screen
 * stack and shows the main view; readState handles a server reply keyed by a command letter.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

/**
 * Screen for anonymous users
 */
public final class LoginScreen extends BaseScreen implements CommandListener {

    private TextBlock  desktopLink;
    private TextBlock  errorLabel;
    private static final String emailLabel       = Config.getString(166);
    private static final String passwordLabel    = Config.getString(164);
    public static final String signInLabel     = Config.getString(256);
    private TextInputField emailField;
    private TextInputField passwordField;
    /**
     * Static so typed values are prefilled by buildForm through setFieldText after each rebuild.
     */
    private static String email                  = "";
    private static String password               = "";
    private static String captcha                = "";
    /**
     * Null means no captcha is pending; while set, showLoginForm adds the captcha widgets and
     * draws the message in color 0 instead of red.
     */
    private static String captchaToken           = null;
    private TextInputField captchaField;
    private DrawSurface captchaImage;


    public static void setCaptchaToken(final String msg) {
        captchaToken = msg;
    }

    public static String getPassword() {
        return password;
    }

    public static String getCaptcha() {
        return captcha;
    }

    public static String getCaptchaToken() {
        return captchaToken;
    }

    /**
     * Writing null to the entry removes the stored login, and flush commits it at once.
     */
    public static void clearStoredLogin() {
        final Storage persistentStore = Config.getInstance().getStorage();
        /* Clear login details */
        persistentStore.write("LoginStore", null);
        /* Commit */
        persistentStore.flush();
    }

    public static String getEmail() {
        return email;
    }

    public static String getDomainWithoutSuffix() {
        final String domain = getEmailDomain();
        final int    dotIdx = domain.lastIndexOf('.');
        return dotIdx != -1 ? domain.substring(0,dotIdx) : "";
    }

    /**
     * A blank domain, as when the email has no '@' or ends with it, counts as Gmail, so such input
     * passes this check.
     */
    public static boolean isGmailAccount() {
        final String domain = getEmailDomain();
        return (UiUtils.isBlank(domain) ||
                domain.toLowerCase().equals("gmail.com") ||
                domain.toLowerCase().equals("googlemail.com"));
    }

    public static String getEmailDomain() {
        final int idx = email.indexOf("@");
        return (idx == -1 ? "" : email.substring(idx + 1)).toLowerCase();
    }

    /* Show login form */
    public LoginScreen() {
        super(null);
        color = 0x00e8eefa;
        commandListener = this;
        rightCommand = AppCanvas.getCommand(6);
        leftCommand = AppCanvas.getCommand(5);
        topMargin = 4;
        setPadding(5);

        buildForm();
    }

    @Override
    public final void commandAction(final Command cmd, final Displayable disp) {
        final String cmdLabel = cmd.getLabel();
        if (signInLabel.equals(cmdLabel)) {
            submitLogin();
        } else if (Labels.labelExit.equals(cmdLabel)) {
            DrawSurface.getHost().quit();
        } else if (cmd == AppCanvas.getCommand(4)) {
            AppCanvas.setBusy(true);
            submitLogin();
        }
    }

    /* Transition app to show login form with an error */
    public static void showLoginWithMessage(final String alertMessage) {
        // Unblocks and resets the controller first so the form is interactive on top of an empty
        // stack; screen 5 must be a LoginScreen for the cast to hold, and loginFailed true wipes
        // the password.
        final AppCanvas controller = DrawSurface.getHost().mainView;
        AppCanvas.setBlocked(false);
        controller.clearStack();
        controller.setInteractive(true);
        /* Send user to login form */
        final LoginScreen loginForm = (LoginScreen)controller.getScreen(5);
        loginForm.showLoginForm(alertMessage, true);
    }

    /**
     * The reads must follow the reply's order: command, message, then for "C" a token and a
     * captcha image from the rest of the body. "C" and "B" clear the password; any other command
     * shows the message and keeps it.
     */
    public final void readState(final HttpClient r) {
        final String cmd  = UiUtils.readString(r);
        final String message = UiUtils.readString(r);
        boolean retry = false;
        if (cmd.equals("C")) {
            captchaToken = UiUtils.readString(r);
            captchaImage = UiUtils.loadIcon(r.getBody());
            retry = true;
        } else if (cmd.equals("B")) {
            retry = true;
        }
        showLoginForm(message, retry);
    }

    @Override
    public final boolean handleKeyEvent(final int code, final int type) {
        // When the configured key is pressed while a text field has focus and an error is visible,
        // the error and the desktop link are hidden; the key is always passed on to the base
        // handler.
        if (Config.getInstance().matchesKey(super.canvas, code) &&
            !onToggleRead() && errorLabel != null && errorLabel.visible) {
            final LabelWidget f = getFocusedWidget();
            if (f != null && (f instanceof TextInputField)) {
                errorLabel.visible = false;
                if (desktopLink != null) {
                    desktopLink.visible = false;
                }
                markDirty();
            }
        }
        return super.handleKeyEvent(code, type);
    }

    @Override
    public final void onItemClicked(final LabelWidget b, final int buttons, final int time) {
        // A click is replayed as the configured click key with event type 8, so it follows the
        // same path as that key.
        handleKeyEvent(Config.clickKey, 8);
    }

    private void submitLogin() {
        final AppCanvas controller = super.canvas;

        // The statics are updated before validation, so rejected input is still kept and prefilled
        // when the form is rebuilt.
        email    = emailField.getText();
        password = passwordField.getText();
        if (captchaField != null) {
            captcha = captchaField.getText();
        }

        // Checks run in order: a blank field, then a space in the email, then a non-Gmail domain;
        // only input passing all three leaves the login screen.
        final boolean missing =
            UiUtils.isBlank(emailField.getText()) ||
            UiUtils.isBlank(passwordField.getText());
        final boolean mailFound = email.indexOf(" ") == -1;
        /* Show error message */
        if (missing) {
            showLoginForm(Config.getString(157), false);
        } else if (!mailFound) {
            showLoginForm(Config.getString(158), false);
        } else if (!isGmailAccount()){
            String appUrl  = DrawSurface.getHost().getDomainUrl();
            String message = Config.getString(156);
            // The message's named placeholders are replaced one at a time with the app URL, the
            // user's domain and the base URL.
            message = UiUtils.replacePlaceholder(message, appUrl, "GMAIL_DOMAIN");
            message = UiUtils.replacePlaceholder(message, getEmailDomain(), "DASHER_DOMAIN");
            DrawSurface.getHost();
            message = UiUtils.replacePlaceholder(message, GmailMidlet.getBaseUrl(), "MOBILE_WEB_URL");
            showLoginForm(message, false);
        } else {
            // Clearing the stack before showMain leaves the main view with no screen underneath.
            controller.clearStack();
            controller.showMain();
        }
    }

    /* Display initial login form and return to idle */
    private void showLoginForm(final String alertMessage, final boolean loginFailed) {
        // The password is wiped only for failed logins; validation errors keep it so the user need
        // not retype it.
        if (loginFailed) {
            password = "";
        }

        /* Clear details */
        clearStoredLogin();
        HttpClient.clearCookies();

        /* Show the form */
        buildForm();
        if (desktopLink != null) {
            desktopLink.visible = false;
        }

        /* If there is an alert message, show it */
        if (!UiUtils.isBlank(alertMessage)) {
            errorLabel = new TextBlock(alertMessage);
            errorLabel.setColor(captchaToken == null ? 0x00ff0000 : 0);
            errorLabel.wrapLines(getContentWidth()-10);
            addItem(errorLabel);
        }

        /* If captcha is needed, show it */
        if (captchaToken != null) {
            addWidget(new IconItem(captchaImage),32);

            // Sized from emailField, which buildForm has just recreated, so the captcha input
            // matches the email field width.
            captchaField = new TextInputField(1, emailField.getWidth(),
                                              Config.getString(163),
                                              super.canvas, DrawSurface.getHost().getDisplay());
            captchaField.setListener(true, this);
            addWidget(captchaField,32);

            final TextBlock t = new TextBlock(Config.getString(159));
            t.setColor(0x00ff0000);
            t.wrapLines(getContentWidth()-10);
            addItem(t);
        }

        /* Position focus */
        final TextInputField focus = UiUtils.isBlank(emailField.getText()) ?
                             emailField : passwordField;
        focusWidget(focus);

        /* Select login tab and transition UI to this state */
        super.canvas.selectTab(5);
        markDirty();
        super.canvas.repaint();
    }

    private void buildForm() {
        final AppCanvas controller = super.canvas;
        // Removes all widgets, including any earlier message and captcha widgets, before
        // rebuilding.
        clearItems();

        final DrawSurface icon = UiUtils.getIcon(6);
        if (icon != null) {
            addWidget(new IconItem(icon), 32);
        }
        /* Reset margins */
        Widget.addSpacer(this, controller.getWidth(), 5);

        /* Calculate widths */
        final int w        = controller.getWidth()-10-scrollBar.getScrollWidth();
        final TextMetrics f = Palette.getBodyFont();
        int lw = Math.max(Widget.measureText(f, emailLabel),
                             Widget.measureText(f, passwordLabel));
            lw = Math.min(lw, w); // don't allow labels to exceed the width
        /* Decide whether to have compact form */
        final boolean compact = lw > width*4/10;
        final int    fw        = w-(compact ? 0 : lw+4);
        final int    fMargin   = compact ? 2 : 4;
        final int    bMargin   = compact ? 4 : 8;

        /* Create email label */
        TextBlock t = new TextBlock(Widget.truncateWithSuffix(emailLabel, f, lw+1, ":"), f);
        t.maxWidth = lw;
        t.alignment = bMargin;
        addItem(t);

        /* Create email text field */
        emailField = new TextInputField(1,
                                                   fw, emailLabel.substring(0, emailLabel.length() - 1),
                                                   controller, DrawSurface.getHost().getDisplay());
        emailField.setListener(true, this);
        emailField.setFieldText(email);
        emailField.relayout();
        addWidget(emailField, fMargin);

        /* Create password label */
        t = new TextBlock(Widget.truncateWithSuffix(passwordLabel, f, lw+1, ":"), f);
        t.maxWidth = lw;
        t.alignment = bMargin;
        addItem(t);

        /* Create password text field */
        passwordField = new TextInputField(1,
                                                      fw, passwordLabel.substring(0, passwordLabel.length() - 1),
                                                      controller, DrawSurface.getHost().getDisplay());
        passwordField.setListener(true, this);
        DrawSurface.getHost();
        passwordField.setInputMode(65536, Config.getBoolean("UseClearTextForPasswordFields", false));
        passwordField.setFieldText(password);
        passwordField.relayout();
        addWidget(passwordField, fMargin);

        /* Reset margins back to normal */
        Widget.addSpacer(this, controller.getWidth(), 5);

        /* Create link to desktop web */
        desktopLink = new TextBlock(
                UiUtils.replacePlaceholder(Config.getString(161),
                                              DrawSurface.getHost().getDomainUrl(),
                                              "APP_DESKTOP_URL"));
        desktopLink.maxWidth = getContentWidth()-10;
        desktopLink.wrapLines(getContentWidth()-10);
        addItem(desktopLink);
        }

    /**
     * The layout read must match what was written: email first, then a password when no
     * "CookieCredential" entry exists, otherwise cookies. The data comes from local storage, or
     * from WebUtil when isReloaded; if neither yields a stream, the statics stay unchanged. Any
     * failure is rethrown unchecked through sneakyThrow.
     */
    public static void loadLoginStore(final boolean isReloaded) {
        try {
            DataInput dis = null;
            if (!isReloaded) {
                final Config cfg = Config.getInstance();
                final byte[] s = cfg.getStorage().readBytes("LoginStore");
                if (s != null) {
                    dis = new DataInputStream(new ByteArrayInputStream(s));
                }
            } else {
                dis = WebUtil.openStream("LoginStore");
            }
            /* If there is something to read, read it */
            if (dis != null) {
                email    = dis.readUTF();
                // if we don't have a cookie credential then derive the password from login store
                if (Config.getInstance().getStorage().readAll("CookieCredential") == null) {
                    password = dis.readUTF();
                } else {
                    HttpClient.readCookies(dis);
                }
            }
        } catch (final Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Writes the email followed by the cookies, with no password, then sets the "CookieCredential"
     * entry so later loads read cookies. Storage is flushed only when isReloaded; exceptions are
     * caught and dropped.
     */
    public static void saveLoginStore(final boolean isReloaded) {
        try {
            final ByteArrayOutputStream bos = new ByteArrayOutputStream();
            final DataOutputStream dos = new DataOutputStream(bos);
            dos.writeUTF(email);
            HttpClient.writeCookies(dos,true,true);
            /* Save to persistent store */
            final Storage persistentStore = Config.getInstance().getStorage();
            persistentStore.write("LoginStore", bos.toByteArray());
            bos.close();
            dos.close();
            /* Semaphore indicating cookies are the credential */
            persistentStore.write("CookieCredential", new byte[]{1});
            /* Commit changes */
            if (isReloaded) {
                persistentStore.flush();
            }
        }
        catch (final Exception e) {}
    }

    /* Rethrows any exception, checked or not, without declaring it */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
        // The cast is unchecked, so the original throwable, checked or not, propagates unchanged;
        // the declared return type only lets callers write throw.
        throw (T) thrown;
    }
}
