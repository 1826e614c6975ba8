/*
 * Wraps MIDP drawing and fonts in one class that plays three roles, chosen by which constructor
 * built the instance. A Graphics or Image instance forwards drawing and size calls to the wrapped
 * object. A Font instance acts as the text renderer behind drawText and measureText calls, and
 * create() builds these from family and style flags. The eight-argument constructor turns an
 * instance into a modal dialog: it saves the owner screen's commands, overlay, sub-menu and
 * listener, installs its own, and dismiss() puts them back. The dialog constructor, paintFrame and
 * dismiss all read the host midlet's main view, so setHost must run before any of them.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Each instance uses only the fields its constructor filled, so calling a method whose field was
 * never set fails with a NullPointerException.
 */
public final class DrawSurface implements CommandListener, TextMetrics, FontFactory {

	private Command rightCommand;
	public Command leftCommand;
	private Font font;
	private TextMetrics renderer;
	public String label;
	public char mnemonic;
	public int promptId;
	private String[] lines;
	private int[] lineWidths;
	private boolean truncated;
	/**
	 * Holds the dialog width in pixels for dialog instances, but the colour for renderer instances
	 * built with a Font and an int; getTextColor and drawText read it as a colour.
	 */
	private int width;
	/**
	 * The owner's state is captured in these saved fields when the dialog opens and written back
	 * by dismiss.
	 */
	private CommandListener savedListener;
	private MenuScreen savedTicker;
	private Command savedRightCommand;
	private Command savedLeftCommand;
	private BaseScreen owner;
	private boolean showSoftKeys;
	public Graphics graphics;
	public Image image;
	private MenuScreen ticker;
	/**
	 * Shared by every instance; written only through storeHost.
	 */
	private static GmailMidlet host;

	public boolean hasNoCommands()
	{
		if (rightCommand == null && leftCommand == null)
			return true;
		else
			return false;
	}

	/**
	 * A non-null argument replaces the stored host and a null one only reads it, so one
	 * synchronized method serves as both setter and getter.
	 */
	private synchronized static GmailMidlet storeHost(GmailMidlet i)
	{
		if (i != null)
			host = i;
		
		return host;
	}
	
	public int getImageHeight()
	{
		return image.getHeight();
	}

	public int getImageWidth()
	{
		return image.getWidth();
	}

	public int getFontBaseline()
	{
		return font.getBaselinePosition();
	}

	public int getFontHeight()
	{
		return font.getHeight();
	}

	public int getClipWidth()
	{
		return graphics.getClipWidth();
	}

	public int getClipY()
	{
		return graphics.getClipY();
	}

	public int getColor()
	{
		return graphics.getColor();
	}

	public int getClipX()
	{
		return graphics.getClipX();
	}

	public int getClipHeight()
	{
		return graphics.getClipHeight();
	}

	public int getTextColor()
	{
		return width;
	}

	public TextMetrics getRenderer()
	{
		return renderer;
	}

	public DrawSurface()
	{
	}

	public DrawSurface(boolean flag, boolean flag1, boolean flag2)
	{
	}

	public DrawSurface(boolean flag)
	{
	}

	public DrawSurface(Image image1)
	{
		image = image1;
	}

	/**
	 * By default text is drawn with the font the Graphics held at construction, until setRenderer
	 * swaps the renderer.
	 */
	public DrawSurface(Graphics g)
	{
		graphics = g;
		renderer = new DrawSurface(g.getFont());
	}

	public DrawSurface(Font font1, boolean flag)
	{
		truncated = true;
		font = font1;
		truncated = flag;
	}

	public DrawSurface(Font font1, int i)
	{
		truncated = true;
		font = font1;
		width = i;
	}

	/**
	 * Truncated stays true here, so drawText will apply the colour held in width (zero unless
	 * set).
	 */
	public DrawSurface(Font font1)
	{
		truncated = true;
		font = font1;
	}

	public void drawLine(int i, int j, int k, int l)
	{
		graphics.drawLine(i, j, k, l);
	}

	public void setClip(int i, int j, int k, int l)
	{
		graphics.setClip(i, j, k, l);
	}

	public void setColor(int i)
	{
		graphics.setColor(i);
	}

	public void translate(int i, int j)
	{
		graphics.translate(i, j);
	}

	public void drawRect(int i, int j, int k, int l)
	{
		graphics.drawRect(i, j, k, l);
	}

	public int charWidth(char c)
	{
		return font.charWidth(c);
	}

	public int stringWidth(String s)
	{
		return font.stringWidth(s);
	}

	public void clipRect(int i, int j, int k, int l)
	{
		graphics.clipRect(i, j, k, l);
	}

	public void drawRoundRect(int i, int j, int k, int l, int i1, int j1)
	{
		graphics.drawRoundRect(i, j, k, l, i1, j1);
	}

	public void fillRect(int i, int j, int k, int l)
	{
		graphics.fillRect(i, j, k, l);
	}

	/**
	 * Image.getGraphics only works on mutable images, such as those from createImage(int, int);
	 * decoded images throw IllegalStateException.
	 */
	public DrawSurface getImageGraphics()
	{
		return new DrawSurface(image.getGraphics());
	}

	public DrawSurface loadImage(String s)
	{
		return new DrawSurface(ResourceLoader.loadImage(s));
	}

	public DrawSurface createImage(byte[] byte0, int i, int j)
	{
		return new DrawSurface(Image.createImage(byte0, i, j));
	}

	public void drawText(String s, int i, int j)
	{
		renderer.drawText(this, s, i, j);
	}

	public DrawSurface createImage(int i, int j)
	{
		return new DrawSurface(Image.createImage(i, j));
	}

	public void setRenderer(TextMetrics _renderer)
	{
		renderer = _renderer;
	}

	public DrawSurface(boolean flag, boolean flag1)
	{
		this(false);
	}

	public DrawSurface(BaseScreen owner, String s, Command leftCommand, Command rightCommand, CommandListener listener)
	{
		this(owner, s, leftCommand, rightCommand, null, '\0');
		setCommandListener(listener);
	}

	private DrawSurface(BaseScreen owner, String s, Command leftCommand, Command rightCommand, String label, char mnemonic)
	{
		this(owner, s, leftCommand, rightCommand, label, mnemonic, false, false);
	}
	
	public static final void setHost(GmailMidlet host)
	{
		DrawSurface.storeHost(host);
	}
	
	public void fillRoundRect(int i, int j, int k, int l, int i1, int j1)
	{
		graphics.fillRoundRect(i, j, k, l, i1, j1);
	}

	/**
	 * With native commands the listener is also set on the main view, so both soft-key handling
	 * paths reach it.
	 */
	private void setCommandListener(CommandListener commandlistener)
	{
		((Widget) owner).commandListener = commandlistener;

		if (Config.nativeCommands)
		{
			DrawSurface.getHost().mainView.setCommandListener(commandlistener);
		}
	}
	
	/**
	 * Maps family 1, 2 and 3 to the MIDP small, medium and large size constants, with face always
	 * system, bold when style is set and underlined when small is set. Example: create(3, true,
	 * true, 200, true) gives style 1|4 = 5 and size 16, then a renderer whose width field, and so
	 * its text colour, is 200.
	 */
	public TextMetrics create(int family, boolean style, boolean small, int canvasWidth, boolean truncated)
	{
		int _style = 0;
		int fontFamily;
		
		if (!style)
			_style = 0;
		else
			_style = 1;
		
		if (small)
			_style = _style | 4;
		
		switch (family)
		{
		case 1:
			fontFamily = 8;
			break;

		case 2:
			fontFamily = 0;
			break;

		case 3: 
			fontFamily = 16;
			break;

		default:
			fontFamily = family;
		}
		
		Font _font = Font.getFont(0, _style, fontFamily);
		if (!truncated)
		{
			return new DrawSurface(_font, false);
		} else
		{
			return new DrawSurface(_font, canvasWidth);
		}
	}
	
	/**
	 * Only the right command with a non-null label confirms, passing the label and mnemonic to the
	 * owner; any non-null command then closes the dialog with a repaint.
	 */
	public void commandAction(Command command, Displayable displayable)
	{
		boolean key = command == rightCommand;
		boolean softKey;
		
		if (label == null)
			softKey = false;
		else
			softKey = true;
		
		if (key && softKey)
		{
			owner.onConfirm(label, mnemonic);
		}
		
		if (command != null)
			dismiss(true);
	}
	
	public static final GmailMidlet getHost()
	{
		return storeHost(null);
	}
	
	public void getRGB(int[] argb, int offset, int scanlength, int x, int y, int width, int height)
	{
		image.getRGB(argb, offset, scanlength, x, y, width, height);
	}
	
	public void drawImage(DrawSurface s, int i, int j)
	{
		// Anchor 20 is TOP|LEFT, so i and j are the image's top-left corner.
		graphics.drawImage(s.image, i, j, 20);
	}

	public void drawText(DrawSurface s, String str, int x, int y)
	{
		Graphics g = s.graphics;
		// Renderers built with the Font and boolean constructor keep whatever colour the Graphics
		// already has.
		if (truncated)
		{
			g.setColor(width);
		}
		g.setFont(font);
		g.drawString(str, x, y, 20);
	}

	private void setCommand(Command command, boolean left)
	{
		if (!left)
			((Widget) owner).rightCommand = command;
		else
			((Widget) owner).leftCommand = command;
		
		if (Config.nativeCommands && command != null)
			DrawSurface.getHost().mainView.addCommand(command);
	}

	/**
	 * Reverses the constructor: clears the view's commands, restores the saved commands, overlay
	 * and listener, and closes the saved sub-menu before reinstalling it.
	 */
	public void dismiss(boolean shouldRepaint)
	{
		AppCanvas c = DrawSurface.getHost().mainView;
		c.clearCommands();
		setCommand(savedLeftCommand, true);
		setCommand(savedRightCommand, false);
		
		MenuScreen savedTicker = this.savedTicker;
		owner.setOverlay(savedTicker);
		if (ticker != null)
		{
			ticker.close();
			owner.setSubMenu(ticker);
		}
		if (savedListener != null)
		{
			((Widget) owner).commandListener = savedListener;
		}
		// Animation was started only for truncated dialogs, so only those stop it.
		if (truncated)
		{
			c.stopAnimation();
		}
		if (Config.nativeCommands)
		{
			c.applyCommands(owner);
		}
		AppCanvas.setDialog((DrawSurface) null);
		if (showSoftKeys)
		{
			c.refreshSoftKeys();
		}
		if (shouldRepaint)
		{
			c.repaint();
		}
	}

	/**
	 * Draws a light grey shadow one pixel right and down, then a dark border and a pale yellow
	 * panel on top, with corners rounded by one row height, and the wrapped lines in black inside.
	 * Example: view height 320, lineWidths[1] 40 and safe row height 20 give buttonHeight 60 and y
	 * 240.
	 */
	public void paintFrame(DrawSurface g, int margin)
	{
		TextMetrics font = Palette.getBodyFont();

		int buttonHeight = 10 + lineWidths[1] + 10;

		int y = DrawSurface.getHost().mainView.getHeight()
		- buttonHeight
		- Widget.getSafeRowHeight();
		
		int adjustments = 10;

		int rowHeight = UiUtils.computeRowHeight(font);

		g.setColor(0xCCCCCC);
		int frameX = 2;
		int frameY = y + 1;
		int frameWidth = width - 1;
		int frameHeight = buttonHeight - 1;
		g.fillRoundRect(frameX, frameY, frameWidth, frameHeight, rowHeight, rowHeight);

		g.setColor(0x656565);
		g.fillRoundRect(1, y, width - 1, buttonHeight - 1, rowHeight, rowHeight);

		g.setColor(0xFFFBC6);
		g.fillRoundRect(2, y + 1, width - 3, buttonHeight - 3, rowHeight, rowHeight);
		g.setColor(0);
		g.renderer = font;

		String truncatedLine = lines[lines.length - 1];
		if (truncated)
		{
			// Drop trailing dots so the ellipsis appears animated
			StringBuffer line = new StringBuffer(truncatedLine);
			
			// Removes 2 - margin trailing dots: margin 0 leaves one dot, 1 leaves two, 2 or more
			// leaves all three, so cycling margin animates the ellipsis.
			for (int i = 1; i < 3 - margin; i++)
			{
				line.deleteCharAt(line.length() - 1);
			}

			lines[lines.length - 1] = line.toString();
		}

		Widget.drawOrMeasureLines(g, font, lines, 10, y + adjustments, BaseScreen.getKeyImages());

		// Puts the full line back so the next frame trims from three dots again.
		if (truncated)
		{
			lines[lines.length - 1] = truncatedLine;
		}

	}
	
	public DrawSurface(BaseScreen owner, String s, Command leftCommand, Command rightCommand, String label, char mnemonic, 
		boolean truncated, boolean showSoftKeys)
	{
		promptId = -1;
		// Wrapping to width - 20 leaves the 10-pixel left inset used in paintFrame plus an equal
		// right margin.
		width = DrawSurface.getHost().mainView.getWidth() - 1;
		this.truncated = truncated;
		if (this.truncated)
		{
			s = (new StringBuffer()).append(s).append("...").toString();
		}

		lines = Widget.wrapText(Palette.getBodyFont(), s, width - 20, -1, BaseScreen.getKeyImages());
		lineWidths = Widget.drawOrMeasureLines(null, Palette.getBodyFont(), lines, 0, 0, BaseScreen.getKeyImages());
		this.owner = owner;
		this.leftCommand = leftCommand;
		this.rightCommand = rightCommand;
		// Read before the sub-menu and overlay are cleared below; reading afterwards would save
		// nulls and dismiss could not restore the owner.
		savedLeftCommand = ((Widget) owner).leftCommand;
		savedRightCommand = ((Widget) owner).rightCommand;
		savedTicker = ((Widget) owner).overlay;
		ticker = ((Widget) owner).subMenu;
		savedListener = ((Widget) owner).commandListener;

		AppCanvas c = DrawSurface.getHost().mainView;
		c.clearCommands();
		this.owner.setSubMenu((MenuScreen) null);
		this.owner.setOverlay((MenuScreen) null);
		setCommand(leftCommand, true);
		setCommand(rightCommand, false);
		// Routes the owner's commands here so commandAction can confirm and dismiss.
		setCommandListener(this);
		this.label = label;
		this.mnemonic = mnemonic;
		this.showSoftKeys = showSoftKeys;
		if (this.truncated)
		{
			// Clears the status text before the animation starts, and the animation runs against
			// the owner until dismiss stops it.
			c.setStatusText((String)null);
			c.startAnimation(this.owner);
		}
	}
}
