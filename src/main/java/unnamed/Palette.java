/*
 * Holds process-wide fonts built once from the configured component factory and hands out heading
 * and body fonts according to a small-text flag that defaults to true. With the flag set, headings
 * use bold size 1 and body text plain size 1; with it cleared, both use size 3 fonts.
 */
package unnamed;

public final class Palette {

    private static final TextMetrics plainFont;
    private static final TextMetrics boldFont;
    private static final TextMetrics largeBoldFont;

    public static TextMetrics getHeadingFont() {
        if (!smallText)
            return largeBoldFont;
        return boldFont;
    }

    public static TextMetrics getBodyFont() {
        if (smallText)
            return plainFont;
        return largeFont;
    }

    /**
     * Compares plain size 1 with plain size 3, so callers can tell whether toggling small text
     * changes line height.
     */
    public static boolean fontsDiffer() {
        return plainFont.getFontHeight() != largeFont.getFontHeight();
    }

    private static final TextMetrics largeFont;
    private static boolean smallText = true;

    static {
        TextMetrics created = createFont(1, false);
        plainFont = created;
        boldFont = createFont(1, true);
        largeBoldFont = createFont(3, true);
        createFont(1, false);
        createFont(1, true);
        largeFont = createFont(3, false);
        createFont(2, false);
        createFont(2, true);
    }

    public static void setSmallText(boolean useLightMode) {
        smallText = useLightMode;
    }

    private static TextMetrics createFont(int size, boolean bold) {
        return Config.getInstance().getComponentFactory().create(size, bold, false, -1, false);
    }
}
