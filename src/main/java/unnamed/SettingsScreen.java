/*
 * Shows the settings as check boxes bound to one shared static Config, whose static accessors
 * serve flags to the rest of the app. setSettings must run before any accessor, the loaders or the
 * constructor, since settings starts as null and is used directly. The constructor copies flags
 * into the boxes, some inverted, and the save command copies them back with the same inversions
 * and saves. Both commands go back and release screen 4.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

/**
 * Screen for editing settings
 */
public final class SettingsScreen extends BaseScreen implements CommandListener {

    /**
     * Null until setSettings is called; no accessor checks for null.
     */
    public static Config settings = null;

    public static boolean isConfirmActions() {
        return settings.confirmActions;
    }

    private static String getFetchNewOnlyLabel() {
        return Config.getString(252);
    }

    public static void setSettings(final Config m) {
        settings = m;
    }

    public static boolean isSignOutOnExit() {
        return settings.signOutOnExit;
    }

    public static void loadSettings(final boolean remember) {
        settings.load(remember);
    }

    public static void saveSettings(final boolean updateUI) {
        settings.save(updateUI);
    }

    public static boolean isTagline() {
        return settings.tagline;
    }

    public static boolean isFetchNewOnly() {
        return settings.fetchOnlyNewMail;
    }

    public static boolean isLogoShown() {
        return settings.showLogoInTitle;
    }

    private CheckBox gmailItem;
    private CheckBox rememberItem;
    private CheckBox backupItem;
    private CheckBox taglineItem;
    private CheckBox secureItem;
    private CheckBox optOutItem;

    public SettingsScreen() {
        super(Labels.labelSettingsScreen);
        color = 0x00fff7d7;
        setColors(0x00fad673,
                  0x00fae8b8,
                  0x00faf7ed,
                  0x00facb4b);
        leftCommand = AppCanvas.getCommand(2);
        rightCommand = AppCanvas.getCommand(3);
        setPadding(5);
        topMargin = 2;

        final AppCanvas canvas = super.canvas;
        commandListener = this;

        final int w = canvas.getWidth()-scrollBar.getScrollWidth()-10;

        optOutItem    = new CheckBox(Config.getString(247));
        optOutItem.setMaxWidth(w);
        // Inverted: a checked box means signOutOnExit is false, and the save restores it the same
        // way.
        optOutItem.pressed = !settings.signOutOnExit;
        addItem(optOutItem);

        rememberItem = new CheckBox(getFetchNewOnlyLabel());
        rememberItem.setMaxWidth(w);
        rememberItem.pressed = settings.fetchOnlyNewMail;
        addItem(rememberItem);

        // Only Gmail domains get this box; otherwise gmailItem stays null and saving forces
        // showLogoInTitle to true.
        if (LoginScreen.isGmailAccount()) {
            gmailItem = new CheckBox(Config.getString(248));
            gmailItem.setMaxWidth(w);
            gmailItem.pressed = settings.showLogoInTitle;
            addItem(gmailItem);
        }

        secureItem = new CheckBox(Config.getString(250));
        secureItem.setMaxWidth(w);
        secureItem.pressed = settings.confirmActions;
        addItem(secureItem);

        backupItem = new CheckBox(Config.getString(255));
        backupItem.setMaxWidth(w);
        // Always created but added only when fonts differ; if hidden, saving writes !(!largeText),
        // so the value is unchanged.
        backupItem.pressed = !settings.largeText;
        if (Palette.fontsDiffer()) {
            addItem(backupItem);
        }

        // The label's "STRAPLINE" placeholder is filled with the current tagline.
        taglineItem= new CheckBox(UiUtils.replacePlaceholder(Config.getString(249), UiUtils.getTagline(), "STRAPLINE"));
        taglineItem.setMaxWidth(w);
        taglineItem.pressed = settings.tagline;
        addItem(taglineItem);
    }

    @Override
    public final void commandAction(final Command cmd, final Displayable disp) {
        // Matched by label; any other command discards changes and just leaves the screen.
        if (Labels.commandSave.equals(cmd.getLabel())) {
            settings.signOutOnExit  = !optOutItem.pressed;
            settings.fetchOnlyNewMail    = rememberItem.pressed;
            settings.largeText   = !backupItem.pressed;
            settings.confirmActions       = secureItem.pressed;
            settings.tagline          = taglineItem.pressed;
            settings.showLogoInTitle      = gmailItem != null ? gmailItem.pressed : true;
            // save(true) runs before the screen is left.
            settings.save(true);
            super.canvas.goBack();
            // The screen is released after going back in both branches.
            super.canvas.releaseScreen(4);
        } else {
            super.canvas.goBack();
            super.canvas.releaseScreen(4);
        }
    }
}
