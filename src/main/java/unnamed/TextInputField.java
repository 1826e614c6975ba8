/*
 * Shows editable text as a boxed, wrapped label on a canvas and hands the editing itself to a
 * full-screen TextBox. A select action opens the TextBox with the field's title, text and input
 * mode. OK copies the result into the field and rewraps it, while both OK and Cancel return to the
 * canvas. Optional detail text is wrapped after the main lines and painted in gray at the bottom
 * of the box. With autoGrow the height follows the wrapped line count, and the listener is told to
 * mark itself dirty after each relayout.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public class TextInputField extends LabelWidget implements CommandListener {

    /**
     * Widget notified after relayout and commit; may be null.
     */
    public Widget listener = null;
    private Canvas canvas;
    private Display display;

    /**
     * Committed text; it changes only on commit or setFieldText, not while the TextBox is open.
     */
    private String text2;
    private TextMetrics font4 = Palette.getBodyFont();
    /**
     * Rows shown when autoGrow is off, and the minimum height in rows when it is on.
     */
    private int maxRows;
    private int inputMode = 0;
    /**
     * Read only when inputMode is PASSWORD; then the TextBox opens with input mode 0 instead.
     */
    private boolean secret = false;
    /**
     * Wrapped main text and detail text, rebuilt by layoutLines.
     */
    private String[] lines;
    private String[] extraLines;
    /**
     * Non-null only while editing, when getText reads it live.
     */
    private TextBox textBox;

    /**
     * Stored with a leading newline; getDetail strips it again.
     */
    private String detail;
    private String title;
    /**
     * Width used by the last layoutLines; paint rewraps when it differs.
     */
    private int layoutWidth;

    /**
     * Character limit passed to the TextBox.
     */
    private int maxChars = 2048;
    private Command okCommand;
    public Command cancelCommand;
    /**
     * When true, main text is drawn gray instead of black.
     */
    public boolean highlighted = false;
    private boolean autoGrow = false;

    public final TextMetrics getFont() {
        return this.font4;
    }

    public final LabelWidget asComponent() {
        return this;
    }

    public final int getContentWidth() {
        // Subtracts the same 10 pixels of padding that layoutLines uses for wrapping.
        return super.width - 10;
    }

    public final void relayout() {
        // Recalculate text layout after changing text or width
        this.layoutLines(super.width);
        // Only in autoGrow mode can the line count change the height, so only then is the listener
        // dirtied.
        if(this.autoGrow && this.listener != null) {
           this.listener.markDirty();
        }
    }

    public final synchronized void commitText() {
        // Copies the TextBox's current string and drops the box, so later getText calls return the
        // committed text.
        this.text2 = this.textBox.getString();
        this.textBox = null;

        // Focus moves on only for non-blank text.
        if(this.listener != null && !Config.isBlank(this.text2)) {
            this.listener.focusNextSelectable(6);
        }
    }

    private int extraLineCount() {
        return this.extraLines != null ? this.extraLines.length : 0;
    }

    public final int getHeight() {
        int rows = this.maxRows;
        // Example: font height 12, maxRows 2, autoGrow, 3 main lines and 1 detail line give 4 rows
        // and height 58; without autoGrow it stays at 2 rows, 34.
        if(this.autoGrow && this.lines.length + this.extraLineCount() > this.maxRows) {
            rows = this.lines.length + this.extraLineCount();
        }
        // At least one row is always reserved, plus 5 pixels of padding top and bottom.
        return this.font4.getFontHeight() * Math.max(1, rows) + 10;
    }

    public final boolean handleEvent(int keyCode, int eventType) {
        // Event type 8 or an action key opens the editor, and the event is then reported as
        // handled.
        if(eventType == 8 || Config.isActionKey(keyCode)) {
            this.openTextBox((CommandListener)this);
            return true;
        }
        return false;
    }

    public void commandAction(Command command, Displayable displayable) {
        // Only OK commits; Cancel leaves text2 unchanged, so the edits are dropped.
        if(command == this.okCommand) {
            this.commitText();
            this.relayout();
        }

        if(command == this.okCommand || command == this.cancelCommand) {
            this.textBox = null;
            // Returns the display to the canvas and repaints it to show the current text.
            this.display.setCurrent(this.canvas);
            this.canvas.repaint();
        }
    }

    public final void setDetail(String detail) {
        this.detail = detail;
        // Clearing extraLines before relayout removes the previous line-count cap, so a new detail
        // gets all its wrapped lines.
        this.extraLines = null;
        if(this.detail != null) {
            this.detail = "\n" + detail;
        }
        this.relayout();
    }

    public final String getDetail() {
        return this.detail != null && this.detail.startsWith("\n") ? this.detail.substring(1) : this.detail;
    }

    public final synchronized String getText() {
        // While editing, reads the live TextBox content; null becomes empty through UiUtils.
        return UiUtils.nullToEmpty(this.textBox != null ? this.textBox.getString() : this.text2);
    }

    public final synchronized void openTextBox(CommandListener commandListener) {
        String title = this.title;
        String text = this.text2;
        int maxChars = this.maxChars;
        int inputMode2;
        // A PASSWORD field with secret set opens with input mode 0, TextField.ANY, so the TextBox
        // does not mask it.
        if(this.inputMode == TextField.PASSWORD && this.secret) {
            inputMode2 = 0;
        } else {
            inputMode2 = this.inputMode;
        }
        textBox = new TextBox(title, text, maxChars, inputMode2);
        this.textBox.addCommand(this.okCommand);
        this.textBox.addCommand(this.cancelCommand);
        // The caller's listener receives OK and Cancel; handleEvent passes this field.
        this.textBox.setCommandListener(commandListener);
        this.display.setCurrent((Displayable)this.textBox);
    }

    private void layoutLines(int width) {
        this.layoutWidth = width;
        int innerWidth = width - 10;
        // Wraps into width minus 10 for 5 pixels of padding on each side, matching the text offset
        // in paint.
        this.lines = Widget.wrapTextLines(this.font4, this.text2, innerWidth, -1, null, true);
        if(this.detail != null) {
            int previousCount = -1;
            if(this.extraLines != null) {
                previousCount = this.extraLines.length;
            }

            this.extraLines = Widget.wrapTextLines(this.font4, this.detail, innerWidth, -1, null, true);
            // If a rewrap yields more detail lines than before, the old count is kept and its last
            // line is ellipsized: 2 lines before and 3 now give 2 lines, the second cut to fit and
            // ending in "...".
            if(previousCount != -1 && previousCount < this.extraLines.length) {
                String[] text = new String[previousCount];

                int index;
                for(index = 0; index < previousCount; ++index) {
                    text[index] = this.extraLines[index];
                }

                text[text.length - 1] = Widget.truncateEllipsis(this.extraLines[text.length - 1], this.font4, innerWidth) + "...";
                this.extraLines = text;
            }
        } else {
            // No detail means no extra rows in height or paint.
            this.extraLines = null;
        }
    }

    public TextInputField(int maxRows, int width, String title, Canvas canvas, Display display) {
        this.maxRows = maxRows;
        super.width = width;
        this.title = title;
        this.canvas = canvas;
        this.display = display;
        this.text2 = "";
        // Empty lines until the first relayout, so getHeight and paint can count them.
        this.lines = new String[0];
        this.okCommand = new Command(Config.getString(100), Command.OK, 1);
        this.cancelCommand = new Command(Config.getString(25), Command.CANCEL, 2);
    }

    public final void setListener(boolean autoGrow, Widget component) {
        this.autoGrow = autoGrow;
        this.listener = component;
    }

    public final void setInputMode(int inputMode, boolean secret) {
        this.inputMode = inputMode;
        // secret is kept only for PASSWORD mode; other modes leave its previous value.
        if(inputMode == TextField.PASSWORD) {
            this.secret = secret;
        }
    }

    public final void setFieldText(String text) {
        this.text2 = text;
        this.relayout();
    }

    public final void setText(String text) { setFieldText(text); }

    public final void paint(DrawSurface surface, int x, int y, int width, int height, LabelWidget focused) {
        // Rewraps when painted at a width other than the last layout's.
        if(width != this.layoutWidth) {
            this.layoutLines(width);
        }

        // Background
        surface.setColor(0xffffff);
        surface.fillRect(x + 3, y + 3, width - 4, height - 4);

        // Focused fields get a blue multi-line border with corners and bevel; others get a gray
        // sunken frame.
        if(this == focused) {
            // Border of TextInputField
            surface.setColor(0x5691f0);
            surface.drawRect(x + 1, y + 1, width - 2, height - 2);
            surface.setColor(8498416);
            surface.drawRect(x, y, width, height);
            Widget.drawCorners(surface, 0x9cbcf0, x, x + width, y, y + height);

            surface.setColor(0xd5e4fd);
            surface.drawRect(x - 1, y - 1, width + 2, height + 2);
            Widget.drawBevel(surface, 0xe3ecfc, 0xf0f4fc, x - 1, x + width + 1, y - 1, y + height + 1);

            surface.setColor(0xd5e4fd);
            int innerTop = y + 2;
            int innerLeft = x + 2;
            surface.drawLine(innerLeft, innerTop, x + width - 2, innerTop);
            surface.drawLine(innerLeft, innerTop, innerLeft, y + height - 2);

            surface.setColor(0xbed5f9);
            surface.drawLine(innerLeft, innerTop, innerLeft, innerTop);
        } else {
            int bottom = y + height - 1;
            int left = x + 1;
            surface.setColor(0xB3B3B3);
            int right = x + width - 1;
            int top = y + 1;
            surface.drawLine(right, top, right, bottom);
            surface.drawLine(left, bottom, right, bottom);
            surface.setColor(0x808080);
            surface.drawLine(left, top, right, top);
            surface.drawLine(left, top, left, bottom);
            surface.setColor(0xE7E7E7);
            int innerTop = y + 2;
            int innerLeft = x + 2;
            surface.drawLine(innerLeft, innerTop, x + width - 2, innerTop);
            surface.drawLine(innerLeft, innerTop, innerLeft, y + height - 2);
            surface.setColor(0xD9D9D9);
            surface.drawLine(innerLeft, innerTop, innerLeft, innerTop);
        }

        int lineY = y + 5;
        surface.setRenderer(this.font4);
        // Rows that fit the given height, e.g. height 58 with font height 12 gives 4; without
        // autoGrow this is also capped at maxRows.
        int visibleRows = height / this.font4.getFontHeight();
        if(!this.autoGrow) {
            visibleRows = Math.min(this.maxRows, visibleRows);
        }

        int totalRows = this.lines.length + this.extraLineCount();
        String line = "";
        for(int row = 0; row < Math.min(visibleRows, totalRows); ++row) {
            if(row >= this.lines.length) {
                if(this.extraLines != null) {
                    line = this.extraLines[row - this.lines.length];
                    surface.setColor(0x8c8c8c);
                    // Detail lines are bottom-aligned using getHeight rather than height: with y
                    // 0, height 58, font height 12 and one detail line, it is drawn at 41.
                    lineY = y + this.getHeight() - 5 - (this.extraLines.length - (row - this.lines.length)) * this.font4.getFontHeight();
                }
            } else {
                line = this.lines[row];
                surface.setColor(!this.highlighted ? 0 : 0x8c8c8c);
            }

            // Masks only main-text rows, one asterisk per character; detail lines stay readable.
            if(this.inputMode == TextField.PASSWORD && row < this.lines.length) {
                StringBuffer masked = new StringBuffer();

                for(int index = 0; index < line.length(); index += 1) {
                    masked.append('*');
                }

                line = masked.toString();
            }

            Widget.drawString(surface, line, x + 5, lineY);
            // Each line moves lineY down one row, while detail rows recompute it from the bottom.
            lineY += this.font4.getFontHeight();
        }
    }

}
