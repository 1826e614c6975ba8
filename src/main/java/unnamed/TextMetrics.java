/*
 * Measures and draws text in one font, giving widths, height, baseline and color.
 */
package unnamed;

public interface TextMetrics {
  int charWidth(char ch);

  int stringWidth(String s);

  void drawText(DrawSurface g, String text, int x, int y);

  int getFontHeight();

  int getTextColor();

  int getFontBaseline();
}
