package unnamed;

import java.io.DataInput;
import java.io.IOException;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.CommandListener;

public final class UiUtils {

  public static int computeRowHeight(TextMetrics metrics) {
    return (metrics.getFontHeight() + 4) * 2 / 3;
  }

  public static void stopBusy(GmailMidlet midlet) {
    midlet.mainView.setBusy(false);
  }

  public static int centerOffset(int inner, int bigLength, int size) {
    return inner + (bigLength - size) / 2;
  }

  public static void openUrl(GmailMidlet midlet, String url) {
    openPage(midlet, url, false);
  }

  public static void openPage(GmailMidlet midlet, String url, boolean sendToWssl) {
    String target = url;
    if (sendToWssl) {
      target = "http://www.google.com/gwt/n?u=" + WebUtil.urlEncode(url);
    }

    try {
      if (DrawSurface.getHost().isPlatformWebAllowed()) {
        if (midlet.openUrl(target)) {
          midlet.quit();
        }
      } else {
        throw new ConnectionNotFoundException();
      }
    } catch (ConnectionNotFoundException e) {
      showMessage(midlet, title, replacePlaceholder(Config.getString(234), url, "URL"));
    } catch (SecurityException e) {
      showMessage(midlet, title, Config.getString(235));
    }
  }

  public static void dial(GmailMidlet midlet, String phoneNumber) {
    if (isBlank(phoneNumber)) {
      return;
    }
    if (!phoneNumber.startsWith("tel:")) {
      phoneNumber = "tel:" + phoneNumber;
    }
    try {
      if (midlet.openUrl(phoneNumber)) {
        midlet.quit();
      }
    } catch (ConnectionNotFoundException e) {
      showMessage(midlet, title, Config.getString(236));
    }
  }

  public static String getTaglineWithUrlText() {
    return replacePlaceholder(
        replacePlaceholder(Config.getString(58), DrawSurface.getHost().getAppName(), "APP_NAME"),
        "mobile.google.com",
        "URL");
  }

  public static String getTaglineText() {
    return replacePlaceholder(Config.getString(59), DrawSurface.getHost().getAppName(), "APP_NAME");
  }

  public static String getTagline() {
    return getTaglineText();
  }

  public static String getTaglineWithUrl() {
    return getTaglineWithUrlText();
  }

  public static final String title = Config.getString(108);

  public static void showMessage(GmailMidlet midlet, String title, String body) {
    showAlertWithListener(midlet, title, body, null);
  }

  public static void showError(GmailMidlet midlet, String title, Throwable throwable) {
    String errorMessage = throwable.toString();
    if (throwable.getMessage() == null) {
      errorMessage += ": " + Config.getString(105);
    }
    if (title == null) {
      title = UiUtils.title;
    }
    showMessage(midlet, title, errorMessage);
  }

  public static final String commandErrorTitle = Config.getString(103);

  public static final String loadErrorTitle = Config.getString(104);

  public static final String outOfMemoryText = Config.getString(150);

  public static final String noSubjectText = Config.getString(232);

  public static String replacePlaceholder(String haystack, String substitute, String placeholder) {
    placeholder = "{{" + placeholder + "}}";
    int pos = haystack.indexOf(placeholder);
    if (pos != -1) {
      haystack = haystack.substring(0, pos) + substitute + haystack.substring(pos + placeholder.length(), haystack.length());
    }
    return haystack;
  }

  private static String replaceAll(String haystack, String needle, String substitute) {
    if (needle.length() == 0) {
      return haystack;
    }
    int needleLength = needle.length();
    StringBuffer b = null;
    int startPos = 0;
    for (; ; ) {
      int needleIndex = haystack.indexOf(needle, startPos);
      if (needleIndex == -1) {
        break;
      }
      if (b == null) {
        b = new StringBuffer();
      }
      b.append(haystack.substring(startPos, needleIndex));
      b.append(substitute);
      startPos = needleIndex + needleLength;
    }
    if (b != null) {
      b.append(haystack.substring(startPos));
      return b.toString();
    }
    return haystack;
  }

  private static final String MARKER = "b";

  public static String escapeMarker(String text) {
    if (text.startsWith(MARKER)) {
      return MARKER + text;
    }
    return text;
  }

  public static String parseField(String text) {
    int lastEquals = text.indexOf("=");
    if (lastEquals != -1) {
      text = text.substring(lastEquals + 1);
      if (text.startsWith(MARKER)) {
        text = text.substring(MARKER.length());
      }
      // an escaped backslash is held apart until "\n" is read, so that "\\n" stays a backslash and an n
      text = replaceAll(text, "\\\\", "\u0000");
      text = replaceAll(text, "\\n", "\n");
      text = replaceAll(text, "\r", "");
      text = replaceAll(text, "\u0000", "\\");
    }
    return text;
  }

  public static String extractLinkText(String html) {
    int startPos = html.indexOf("<a href=\"");
    if (startPos != -1) {
      int endPos = html.indexOf("</a>", startPos);
      if (endPos != -1) {
        int labelStart = html.lastIndexOf('>', endPos) + 1;
        if (labelStart > startPos) {
          return html.substring(labelStart, endPos);
        }
      }
    }
    return html;
  }

  public static String extractLinkHref(String html) {
    int startPos = html.indexOf("<a href=\"");
    if (startPos != -1) {
      startPos += "<a href=\"".length();
      int endPos = html.indexOf("\"", startPos);
      if (endPos != -1) {
        return html.substring(startPos, endPos);
      }
    }
    return html;
  }

  public static String stripPrefix(String text, String prefix) {
    if (text != null && prefix != null) {
      if (prefix.length() <= text.length()) {
        String textPrefix = text.substring(0, prefix.length()).toLowerCase();
        if (textPrefix.equals(prefix.toLowerCase())) {
          return text.substring(prefix.length(), text.length()).trim();
        }
      }
    }
    return text;
  }

  public static String nullToEmpty(String s) {
    return s == null ? "" : s;
  }

  public static String getNamePart(String name) {
    int first = name.indexOf(' ');
    if (first > -1) {
      return name.substring(0, first);
    }

    first = name.indexOf('@');
    if (first > -1) {
      return name.substring(0, first);
    }
    return name;
  }

  private static final String COLON = ":";

  public static String stripColonPrefix(String text) {
    if (hasColonPrefix(text)) {
      return text.substring(COLON.length());
    }
    return "";
  }

  public static boolean hasColonPrefix(String text) {
    if (text != null) {
      return text.startsWith(COLON);
    }
    return false;
  }

  public static boolean isCharInRange(int chr) {
    return (0 <= chr && chr <= 0xffff);
  }

  public static boolean equalsNullable(final String s1, final String s2) {
    if (s1 == null) {
      return s2 == null;
    } else {
      return s1.equals(s2);
    }
  }

  private static void splitRgb(int color, int[] gb) {
    gb[0] = (color >> 16);
    gb[1] = (color & 0xff00) >> 8;
    gb[2] = color & 0xff;
  }

  public static void drawGradientLine(
      DrawSurface surface, int bcolor, int ecolor, int x, int y, int length, int maxRadius) {
    int[] sRgb = new int[3];
    splitRgb(bcolor, sRgb);
    int[] eRgb = new int[3];
    splitRgb(ecolor, eRgb);
    int[] rRgb = new int[3];
    for (int radius = 0; radius < maxRadius - 1; radius++) {
      for (int i = 0; i < 3; i++) {
        rRgb[i] = (sRgb[i] - eRgb[i]) * radius / maxRadius + eRgb[i];
      }
      Widget.setColorRgb(surface, rRgb[0], rRgb[1], rRgb[2]);
      surface.drawLine(x, y + maxRadius - radius - 1, x + length, y + maxRadius - radius - 1);
    }
    surface.setColor(bcolor);
    surface.drawLine(x, y, x + length, y);
  }

  private static Alert alert = new Alert(title, "", null, AlertType.ERROR);

  static {
    alert.setTimeout(Alert.FOREVER);
  }

  public static void showAlertWithListener(
      GmailMidlet midlet, String title, String body, CommandListener confirmListener) {
    try {
      alert.setString(body);
      alert.setTitle(title);
      alert.setCommandListener(confirmListener);
      DrawSurface.getHost().getDisplay().setCurrent(alert);
    } catch (OutOfMemoryError error) {
      stopBusy(midlet);
    } catch (Throwable t) {
      // ignored
    }
  }

  public static void appendFlags(String flag, StringBuffer b) {
    if (!isBlank(flag)) {
      if (Labels.labelTrash.equals(flag)) {
        b.append("&").append("str=1");
      } else if (Labels.labelSpam.equals(flag)) {
        b.append("&").append("ssp=1");
      }
    }
  }

  public static boolean isBlank(String string) {
    return string == null || string.trim().length() == 0;
  }

  public static String[] removeBlanks(final String[] values) {
    int emptyCount = 0;
    for (int i = 0; i < values.length; i++) {
      if (!isBlank(values[i])) {
        emptyCount++;
      }
    }
    int resultIndex = 0;
    String[] result = new String[emptyCount];
    for (int i = 0; i < values.length; i++) {
      if (!isBlank(values[i])) {
        result[resultIndex++] = values[i];
      }
    }
    return result;
  }

  public static int parseIntOrZero(final String value) {
    try {
      return Integer.parseInt(value);
    } catch (NumberFormatException e) {
      return 0;
    }
  }

  private static DrawSurface iconCache[] = new DrawSurface[11];

  public static DrawSurface getIcon(int i) {
    String name = null;
    switch (i) {
      case 0:
        name = "paperclip";
        break;
      case 1:
        name = "star";
        break;
      case 2:
        name = "read";
        break;
      case 3:
        name = "unread";
        break;
      case 4:
        name = "read_attachment";
        break;
      case 5:
        name = "unread_attachment";
        break;
      case 6:
        name = "login";
        break;
      case 7:
        name = "update";
        break;
      case 8:
        name = "call";
        break;
      case 9:
        name = "gm_sm";
        break;
    }
    if (i >= 0 && i < iconCache.length && name != null) {
      if (iconCache[i] == null) {
        try {
          iconCache[i] = Widget.loadImage("/" + name + ".png");
        } catch (IOException e) {
          // the icon stays missing
        }
      }
      return iconCache[i];
    }
    return null;
  }

  public static DrawSurface loadIcon(byte[] raw) {
    DrawSurface surface = Widget.createImage(raw, 0, raw.length);
    if (surface == null) {
      throw new RuntimeException(outOfMemoryText);
    }
    return surface;
  }

  public static String readString(Object source) {
    String result;
    try {
      if (source instanceof HttpClient) {
        result = ((HttpClient) source).readUTF();
      } else if (source instanceof DataInput) {
        result = ((DataInput) source).readUTF();
      } else {
        throw new IOException("Invalid source object");
      }
    } catch (IOException e) {
      throw sneakyThrow(e);
    }
    if (result != null && result.startsWith(MARKER)) {
      return result.substring(MARKER.length());
    }
    return result;
  }

  public static String joinLines(final String[] addresses) {
    StringBuffer b = new StringBuffer();
    for (int i = 0; i < addresses.length; i++) {
      b.append(addresses[i]);
      if (i < addresses.length - 1) {
        b.append(",\n");
      }
    }
    return b.toString();
  }

  public static String removeSpaces(String string) {
    StringBuffer buffer = new StringBuffer(string);
    for (int i = string.length() - 1; i >= 0; i--) {
      if (buffer.charAt(i) == ' ') {
        buffer.deleteCharAt(i);
      }
    }
    return buffer.toString();
  }

  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
