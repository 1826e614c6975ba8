/*
 * Shows upgrade notices whose content arrives through static setters before the screen is built.
 * applyUpgradeMessage parses an optional upgrade or a plain notice from Config, and
 * applyUpgradeCommand reads another upgrade from an HttpClient; both navigate to screen 11. The
 * constructor then reads the static mode and text to pick the title, commands and body.
 * startUpgrade opens the upgrade URL and quits, or shows the URL for manual use if that fails.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

public final class UpgradeForm extends BaseScreen implements CommandListener, ItemListener {
    private static String upgradeUrl;
    private static String expectedVersion;
    private static String message;
    private static String bodyText;
    /**
     * 0 is an optional upgrade, 1 an upgrade from an HTTP command, and 2 a notice with body text
     * only.
     */
    private static int mode;

    public static void applyUpgradeMessage(Config config) {
        String type = config.peekType();
        if ("O".equals(type)) {
            boolean savedMessageSame = false;
            // The first field is read and discarded before the version, message and URL.
            config.readField();
            mode = 0;
            expectedVersion = config.readField();
            message = config.readField();
            upgradeUrl = config.readField();

            String savedVersion = null;
            String savedMessage = null;
            String savedUrl = null;
            // Any failure reading the saved copy leaves the values null, which counts as a new
            // message.
            try {
                byte[] bytes = Config.getInstance().getStorage().readBytes("OptionalUpgradeInfo");
                if (bytes != null) {
                    DataInputStream input = new DataInputStream(new ByteArrayInputStream(bytes));
                    savedVersion = input.readUTF();
                    savedMessage = input.readUTF();
                    savedUrl = input.readUTF();
                }
            } catch (Exception ignored) {
            }

            if (savedVersion != null && savedMessage != null && savedUrl != null) {
                savedMessageSame = savedVersion.equals(expectedVersion)
                        && savedMessage.equals(message)
                        && savedUrl.equals(upgradeUrl);
            }
            // Only a message that differs from the saved copy is stored and shown, so the same
            // optional upgrade is offered once; a failed write is ignored and the screen still
            // opens.
            if (!savedMessageSame) {
                try {
                    ByteArrayOutputStream output = new ByteArrayOutputStream();
                    DataOutputStream writer = new DataOutputStream(output);
                    writer.writeUTF(expectedVersion);
                    writer.writeUTF(message);
                    writer.writeUTF(upgradeUrl);
                    Config.getInstance().getStorage().writeBytesTo(output.toByteArray(), "OptionalUpgradeInfo");
                    output.close();
                    writer.close();
                } catch (Exception ignored) {
                }
                DrawSurface.getHost().mainView.navigate(11);
            }
        } else if ("B".equals(type)) {
            config.readField();
            mode = 2;
            bodyText = config.readField();
            DrawSurface.getHost().mainView.navigate(11);
        }
    }

    public final void commandAction(Command command, Displayable target) {
        String label = command.getLabel();
        if (Labels.labelLater.equals(label)) {
            super.canvas.goBack();
            return;
        }
        if (Labels.labelExit.equals(label)) {
            DrawSurface.getHost().quit();
            return;
        }
        if (Labels.commandOk.equals(label)) {
            super.canvas.navigate(0);
            return;
        }
        if (!Labels.labelUpgrade.equals(label)) {
            return;
        }
        startUpgrade();
    }

    /**
     * Always reports that no upgrade is available.
     */
    public static boolean isUpgradeAvailable() {
        return false;
    }

    /**
     * Changing the link item starts the upgrade, just as the upgrade command does.
     */
    public final void onItemChanged(LabelWidget widget) {
        startUpgrade();
    }

    public static void applyUpgradeCommand(final HttpClient client) {
        // Clears the expected version, then reads the message before the URL, in that order.
        mode = 1;
        expectedVersion = null;
        message = client.readString();
        upgradeUrl = client.readString();
        DrawSurface.getHost().mainView.navigate(11);
    }

    private static void startUpgrade() {
        // Deleting the saved copy lets the same optional message show again when it next arrives.
        WebUtil.deleteStore("OptionalUpgradeInfo");
        try {
            // When web access is not allowed, the throw lands in the catch, which shows the URL in
            // place of its placeholder.
            if (!DrawSurface.getHost().isPlatformWebAllowed()) {
                throw new RuntimeException();
            }
            final boolean opened = DrawSurface.getHost().openUrl(upgradeUrl);
            // The app quits only if the host is already loaded or the URL opened; otherwise the
            // form stays.
            if (DrawSurface.getHost().loaded || opened) {
                Thread.yield();
                final GmailMidlet updater = DrawSurface.getHost();
                updater.quit();
            }
        } catch (Exception ex) {
            final GmailMidlet updater = DrawSurface.getHost();
            final String withApp = Config.getText(278);
            final String warning = Config.getText(277);
            UiUtils.showMessage(updater, withApp, UiUtils.replacePlaceholder(warning, upgradeUrl, "URL"));
        }
    }

    public UpgradeForm() {
        super("");
        color = 16777215;
        setPadding(4);
        topMargin = 4;
        commandListener = this;

        String title;
        // Any mode other than 0 or 1 gets the notice title.
        if (mode == 0) {
            title = Config.getText(283);
        } else if (mode == 1) {
            title = Config.getText(284);
        } else {
            title = Config.getText(282);
        }

        super.title = title;
        if (mode == 0 || mode == 1) {
            if (mode == 0) {
                leftCommand = AppCanvas.getCommand(13);
            } else {
                leftCommand = AppCanvas.getCommand(5);
            }
            rightCommand = AppCanvas.getCommand(12);
        } else if (mode == 2) {
            rightCommand = AppCanvas.getCommand(4);
        }

        // Content width leaves 8 pixels beside the text, plus room for the scroll bar.
        int width = super.canvas.getWidth();
        int contentWidth = width - 8 - this.scrollBar.getScrollWidth();

        if (mode == 0 || mode == 1) {
            String text;
            if (mode == 0) {
                text = UiUtils.replacePlaceholder(Config.getText(279), DrawSurface.getHost().getFullAppName(), "APP_NAME_FULL");
            } else {
                text = Config.getText(281);
                text = UiUtils.replacePlaceholder(text, DrawSurface.getHost().getFullAppName(), "APP_NAME_FULL");
            }
            TextBlock textBlock = new TextBlock(text);
            textBlock.wrapLines(contentWidth);
            addItem(textBlock);

            // The URL is both the link text and its target, wrapped to at most two lines.
            HyperLinkItem upgradeLink = new HyperLinkItem(upgradeUrl, Palette.getBodyFont(), 3);
            upgradeLink.wrapToWidth(contentWidth);
            upgradeLink.addChild(this);
            addItem(upgradeLink);
            Widget.addSpacer(this, 10, Palette.getBodyFont().getFontHeight());
        }

        String bodyText;
        // Mode 2 shows the notice body; the other modes show the upgrade message.
        if (mode == 2) {
            bodyText = UpgradeForm.bodyText;
        } else {
            bodyText = message;
        }

        // turn every <br> tag (any case) into a line break
        String brMarker = "<br>";
        while (true) {
            // Each pass replaces only the first match, so "a<BR>b<br>c" needs two passes to turn
            // both tags into line breaks.
            int index = bodyText.toLowerCase().indexOf(brMarker);
            if (index != -1) {
                String normalized = new StringBuffer()
                        .append(bodyText.substring(0, index))
                        .append("\n")
                        .append(bodyText.substring(index + brMarker.length()))
                        .toString();
                bodyText = normalized;
                continue;
            }
            break;
        }
        TextBlock textBlock = new TextBlock(bodyText);
        textBlock.wrapLines(contentWidth);
        addItem(textBlock);
    }
}
