/*
 * Shows a list of items as a menu, either pinned to the bottom edge of its area and aligned right
 * or left by Config.menuOnLeft, or as a popup. init lays the items out at build time and again on
 * rename or resize. Keys and taps move the focus, open a nested menu taken from the focused item's
 * accessory, or send the chosen item to the listener and close. A tap is turned into menu-relative
 * coordinates and then replayed as the click key through handleKey, so taps and keys share one
 * path. While a nested menu is open, this menu's items are dimmed, keys go to the nested menu, and
 * it is painted above this one.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;

public final class MenuScreen extends Widget {
	private boolean popup = false;
	public String title;
	/**
	 * Height of the area the menu is pinned to; the popup constructor passes it in 10 px smaller.
	 */
	private int height2;
	private int width2;
	/**
	 * Open nested menu, or null. While it is set, keys are routed to it and fire reports its
	 * focused item.
	 */
	private MenuScreen subMenu2 = null;
    private ItemCommandListener listener;
	/**
	 * Starts at 12; init replaces it with the font height of the first selectable item. A quarter
	 * of it is taken off tap y.
	 */
	private int itemPadding = 12;
	public int focusIndex2;

	private MenuItem getSelected() {
		return (MenuItem) getFocusedWidget();
	}

	/**
	 * Taps outside the drawn menu close it. Example with width2 240, content width 160, menu on
	 * the right: x1 is 80 and x2 is 240, so a tap at x 50 closes.
	 */
	public final void handlePointer(int x, int y) {

		int x1 = 0;
		if(!Config.menuOnLeft)
			x1 = (0 + width2) - getContentWidth();
		int x2 = width2;
		if(Config.menuOnLeft)
			x2 = getContentWidth();
		if(!popup && subMenu2 == null && (x < x1 || x > x2 || y < (0 + height2) - getContentHeight()))
		{
			close();
			return;
		}
		if(popup && (x < 0 || x > getContentWidth() || y < 0 || y >= getContentHeight()))
		{
			close();
			return;
		}
		// Moves screen coordinates into menu space. With height2 300 and content height 100, a tap
		// at y 250 becomes 250 + 100 - 300 = 50.
		if(!popup)
		{
			// update click to a position relative to the menu
			int j = subMenu2 != null ? subMenu2.getContentWidth() : getContentWidth();
			int k = subMenu2 != null ? subMenu2.getContentHeight() : getContentHeight();
			if(!Config.menuOnLeft)
				x += j - (0 + width2);
			y += k - (0 + height2);
		}
		if(subMenu2 == null)
		{
			// With padding 12, y drops by 3, but only when y is at least 3, so it never goes
			// negative.
			if(y >= itemPadding / 4)
				y -= itemPadding / 4;
			// The base widget handles the tap position first; the click key is then replayed so
			// the focused item is acted on exactly as a key press would be.
			super.handlePointer(x, y);
			int i;
			i = Config.clickKey;
            handleKey(i, Config.getInstance().getKeyType(canvas, i));
			return;
		} else
		{
			// The tap is passed to the nested menu shifted 5 px right, then this menu closes,
			// which also closes the nested one.
			subMenu2.handlePointer(x + 5, y);
			close();
			return;
		}
	}

	/**
	 * With width2 280 the popup is 200 px wide and the bottom menu 240 px.
	 */
	private int getMenuWidth()
	{
        return popup ? width2 * 5 / 7 : width2 * 6 / 7;
    }

    /**
     * The listener is told only when listener, menu and item are all non-null, but the menu closes
     * in every case.
     */
    private void fireItemCommand(MenuScreen menuscreen, MenuItem menuitem)
    {
        if(listener != null && menuitem != null && menuscreen != null)
            listener.onItemCommand(menuscreen, menuitem);
        close();
    }

    /**
     * dy is the vertical offset. Horizontally the menu sits against the right edge, or against the
     * left with menuOnLeft; a popup gets a further 5 px inset.
     */
    private void paintContent(DrawSurface g, int dy)
	{
		// dim the items while a sub-menu is open
		boolean bool = subMenu2 == null ? false : true;
		for(int i = 0; i < size(); i++) {
			LabelWidget plaintextdisplay = getItem(i);
			if(plaintextdisplay instanceof MenuItem) {
			   	MenuItem menuitem = (MenuItem) plaintextdisplay;
				menuitem.dimmed = bool;
			}
		}

		int j = (0 + width2) - getMenuWidth();
		if(popup)
			j -= 5;
		if(Config.menuOnLeft)
		{
			j = 0;
			if(popup)
				j = 5;
		}
		// Bounds are reset to the content size at the origin so the base paint lays out at 0,0;
		// the translate around it places the result, and is undone straight after.
		bounds = new Rect(0, 0, getContentWidth(), getContentHeight());
		g.translate(j, dy);
		super.paint(g);
		g.translate(-j, -dy);
		if(null != subMenu2)
		{
			MenuScreen menuscreen = subMenu2;
			int k = menuscreen.getContentHeight();
			// Puts the nested menu's bottom 5 px above the area's bottom. Example: height2 300 and
			// height 200 give 95; if that is negative it falls back to 5.
			int i1 = ((0 + height2) - k) - 5;
			if(i1 < 0)
				i1 = 5;
			if(focusIndex2 == -1)
				menuscreen.getContentWidth();
			menuscreen.paintContent(g, i1);
		}
	}

	/**
	 * i is the key code and j the key type from Config. Type 2 acts as back and type 5 as fire,
	 * but type 5 never fires a command. Back closes the nested menu first and only then this menu.
	 */
	public final boolean handleKey(int i, int j) {
		if(i == Config.backKey || j == 2)
		{
            if(null != subMenu2)
            {
                closeSubMenu();
                return true;
            } else
            {
                close();
                return true;
            }
        }
        if(Config.getInstance().isFireKey(canvas, i) || i == Config.okKey || j == 5)
		{
			if(null != subMenu2 && j != 5)
			{
				fireItemCommand(subMenu2, subMenu2.getSelected());
				return true;
			}
			int k = focusIndex;
			if(k >= 0 && k < items.size())
			{
				LabelWidget plaintextdisplay = getItem(k);
				if(plaintextdisplay instanceof MenuItem)
				{
					MenuItem menuitem = (MenuItem) plaintextdisplay;
					// The focused item's accessory becomes the nested menu. A null accessory
					// leaves none open, so the item itself is fired.
					subMenu2 = menuitem.accessory;
				}
				if(null == subMenu2 && j != 5)
				{
					fireItemCommand(this, getSelected());
				} else
				if(null != subMenu2 && j != 5)
				{
					// A newly opened nested menu starts with no focus and scrolled to the top.
					subMenu2.focusItem(-1);
					subMenu2.resetViewportY();
				}
				return true;
			} else
			{
				// A fire with no valid focus is still consumed.
				return true;
			}
		}
		if(j != 2)
			return null == subMenu2 ? super.handleKeyEvent(i, j) : subMenu2.handleKeyEvent(i, j);
		return true;
	}

	public final void paint(DrawSurface g) {
        if(focusIndex2 != 1)
        {
            int i = width2;
            getContentWidth();
        }
		// The content's bottom is aligned with height2.
		paintContent(g, (0 + height2) - getContentHeight() + 0);
	}

	/**
	 * Dropping the reference sends keys back to this menu and ends the dimming on the next paint.
	 */
	private void closeSubMenu() {
		subMenu2.visible = false;
		subMenu2.focusItem(-1);
		subMenu2.resetViewportY();
		subMenu2 = null;
	}

	/**
	 * Clears focus and scroll so the next time the menu is shown it starts fresh.
	 */
	public final void close() {
        if(null != subMenu2)
			closeSubMenu();
		visible = false;
		focusItem(-1);
		resetViewportY();
	}

	/**
	 * Two passes. First every entry is added with fixed dimensions, to measure the content area.
	 * Then the width is forced to the menu width and only MenuItem entries are added again, sized
	 * to that width; any other entries affect the measurement only.
	 */
	private void init(String text, Vector vector, int w, int h,
			ItemCommandListener searchlistener, boolean ispopup) {
		title = text;
		height2 = h;
		width2 = w;
		listener = searchlistener;
		popup = ispopup;
		visible = false;
		scrollBar = new ScrollBarLayout(this);
        super.setFrameStyle(9);
		color = 16777215;
		wrapFocus = true;
		clearItems();
		bounds = new Rect(0, 0, width2, height2);
		contentHeight = 0;
		maxContentWidth = 0;
		setFixedDimensions(true, true);
        for(int i = 0; i < vector.size(); i++)
             addItem((LabelWidget) vector.elementAt(i));
		bounds = computeContentArea();
		bounds.width = getMenuWidth();
		setFixedDimensions(false, false);
		clearItems();
        for(int i = 0; i < vector.size(); i++)
		{
			LabelWidget plaintextdisplay = (LabelWidget) vector.elementAt(i);
			if(plaintextdisplay instanceof MenuItem)
			{
				((MenuItem)plaintextdisplay).setWidth(bounds.width);
				addItem(plaintextdisplay);
			}
		}
		int j = findFirstSelectable();
		if(j != -1 && j >= 0 && j < items.size())
		{
			LabelWidget plaintextdisplay1 = getItem(j);
			if(null != plaintextdisplay1 && null != plaintextdisplay1.getFont())
				itemPadding = plaintextdisplay1.getFont().getFontHeight();
		}
	}

	/**
	 * The item is matched by identity, and the whole layout is rebuilt because the new text can
	 * change sizes.
	 */
	public final void renameItem(LabelWidget plaintextdisplay, String text) {
		Vector vector = new Vector();
		for(int i = 0; i < items.size(); i++)
		{
			LabelWidget plaintextdisplay1 = getItem(i);
			if(plaintextdisplay == plaintextdisplay1)
				plaintextdisplay1.setText(text);
			vector.addElement(plaintextdisplay1);
		}
		init(title, vector, width2, height2, listener, popup);
	}

	/**
	 * The base widget is set to the new size before the items are laid out again.
	 */
	public final void resize(Vector vector, int w, int h) {
        super.initialize(canvas, w, h);
        init(title, vector, w, h, listener, popup);
	}

	public MenuScreen(String title, Vector vector, int w, int h,
			ItemCommandListener listener, AppCanvas canvas) {
		this(title, vector, w, h, listener, false, canvas);
	}

	public MenuScreen(String title, Vector vector, int w, int h,
			ItemCommandListener listener, boolean ispopup, AppCanvas canvas) {
        super(canvas, w, h);
        // A popup loses 10 px of height before layout.
        if(ispopup)
            h -= 10;
        init(title, vector, w, h, listener, ispopup);
    }
}
