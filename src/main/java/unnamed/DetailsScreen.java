/*
 * Shows the details of one entry. showContact either renders a non-form entry at once as a single
 * "e" part, or sends a request with this screen as listener so that onResponse parses the reply
 * into a new entry. render rebuilds the whole item list from currentAd: a header with an optional
 * icon, the parts grouped by ORDER_GROUPS, the first note, and a link to the list of entries.
 * onItemChanged later reads the same currentAd and the links that render created, so it relies on
 * render having run first.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.CommandListener;

/**
 * Screen showing the details of an entry.
 */
public final class DetailsScreen extends BaseScreen
		implements CommandListener, ItemListener, ResponseListener {

    /**
     * Part kinds, grouped in display order.
     */
    private static final String[][] ORDER_GROUPS = {
        { "m", "p", "f", "b" }, { "e", "i" }, { "a" } };

    static {
        String[] suffixes = { "_p", "_w", "_o" };
    }
    
    /**
     * Label of the link to the list of entries.
     */
    private static final String SHOW_ALL_LABEL = Config.getString(75);
	
	/**
	 * The entry currently shown.
	 */
	private WordBreaker currentAd;
	
	/**
	 * Link to the list of entries.
	 */
	private HyperLinkItem moreLink;

	/**
	 * Returns the requested icon size.
	 * 
	 * @return three times the title font height
	 */
	private static int iconSize() {
		// Used both as the requested icon width and height and as the room kept beside the header
		// in render; a 12-pixel heading font gives 36.
		return Palette.getHeadingFont().getFontHeight() * 3;
	}

	/**
	 * Shows the given entry, requesting its details from the server if needed.
	 *     
	 * @param ad entry to show
	 */
	public final void showContact(WordBreaker ad) {
		// A fresh entry is built: only the source id (as adId) and the kind (stored in address)
		// are taken from the given one.
		currentAd = new WordBreaker();
		currentAd.adId = ad.sourceId;
		currentAd.address = ad.kind;
		DrawSurface.getHost().mainView.setState(13);
		clearItems();
		resetViewportY();
		markDirty();
		if (!ad.isForm()) {
			// A non-form entry needs no server round trip: its address becomes the id of a single
			// "e" part with an empty note, which also makes render add the link to the list of
			// entries.
			currentAd.addPart(new WordBreaker("e", ad.address, ""));
			render(currentAd);
		} else {
			// With id 42 and a 36-pixel icon size the query is "v=ct&ct_id=42&w=36&h=36&j=0"; the
			// reply arrives in onResponse.
			String ct = "v=ct&ct_id=" + currentAd.adId;
			int size = iconSize();
			ct += "&w=" + size;
	    	ct += "&h=" + size;
	    	ct += "&j=" + (Config.getInstance().isJFlagSet() ? 1 : 0);
			HttpClient.send(ct, this, Config.getString(261));
		}
	}
    
    /**
     * Parses the server response and shows the entry.
     */
    public synchronized final void onResponse(HttpClient sub) {
    	// Start time, so the parse-and-render duration can be logged at the end.
    	long now = System.currentTimeMillis();
    	
        // On failure the canvas is told and the error reported; currentAd keeps the stub set by
        // showContact.
        if (HttpClient.hasFailed(sub)) {
        	super.canvas.onRequestFailed();
            HttpClient.reportError(sub);
            return;
        }
        
        // Collect all the values.
        WordBreaker ad = new WordBreaker();
        // The first line holds the count of the lines that follow; a count that is not a number
        // reads as zero, so no lines are read.
        int count = UiUtils.parseIntOrZero(UiUtils.readString(sub));
        String lastNote = "";
        for (int i = 0; i < count; ++i) {
            String line = UiUtils.readString(sub);
            String key = line.substring(0, 1);
            // The first character is the key: "u" sets the id, "r" the address, "s" the icon byte
            // count, and "l" holds a note for the next part; any other key becomes a part of that
            // kind.
            if (!"u".equals(key)) {
                if (!"r".equals(key)) {
                    if (!"s".equals(key)) {
                        if (!"l".equals(key)) {
                            ad.addPart(new WordBreaker(key, UiUtils.parseField(line), lastNote));
                            // Cleared so that a note attaches to one part only.
                            lastNote = "";
                        } else {
                            lastNote = UiUtils.parseField(line);
                        }
                    } else {
                        ad.byteCount = UiUtils.parseIntOrZero(UiUtils.parseField(line));
                    }
                } else {
                    ad.address = UiUtils.parseField(line);
                }
            } else {
                ad.adId = UiUtils.parseField(line);
            }
        }
        // When icon bytes are announced, one more line is read and dropped before the raw bytes.
        if (ad.byteCount > 0) {
            UiUtils.readString(sub);
            ad.iconData = sub.readBytes(ad.byteCount);
        }

        // Show the received entry.
		currentAd = ad;
        render(currentAd);

        // Logs "dp" with the elapsed milliseconds, the part count and the icon byte count.
        if (EventLog.canLog()) {
            EventLog.addEntry("dp", System.currentTimeMillis() - now,
                    new String[] { "ct", String.valueOf(currentAd.parts.size()),
                    "sz", String.valueOf(currentAd.byteCount) });
        }
    }
    
    /**
     * Returns the font of the header.
     * 
     * @return the title font
     */
    private static TextMetrics headerFont() {
        return Palette.getHeadingFont();
    }

	/**
	 * Creates a link element if the line holds an HTML link, otherwise a
	 * text element.
	 */
	private LabelWidget createLink(String line, int width) {
        // Is the line an HTML link?
		final String PREFIX = "<a href=\"";
		final String MIDFIX = ">";
		final String POSTFIX = "</a>";
		// Parsed by position: the href start, its closing quote, the next ">", then "</a>". For <a
		// href="tel:1">Call</a> the url is "tel:1" and the label "Call"; if any piece is missing,
		// the line becomes plain text.
		int start = line.indexOf(PREFIX);
		if (start != -1) {
            int url = start + PREFIX.length();
            int end = line.indexOf("\"", url);
            if (end != -1) {
                int mid = line.indexOf(MIDFIX, end);
                if (mid != -1) {
                    int label = mid + MIDFIX.length();
                    int close = line.indexOf(POSTFIX, label);
                    if (close != -1) {
                        HyperLinkItem link = new HyperLinkItem(line.substring(label, close),
                                    				line.substring(url, end), Palette.getBodyFont(), 1);
    			        // Capped at the link's own width, so a short link keeps its natural size.
    			        link.wrapToWidth(Math.min(link.getWidth(), width));
                        link.addChild(this);
                        return link;
                    }
                }
            }
        }
		
	    // If the line wasn't a link, just append some text.
        int lineLength = Widget.measureText(Palette.getBodyFont(), line);
        // Wraps to the narrower of the given width and the text's own width, so short text keeps
        // its measured width.
        int minWidth = Math.min(width, lineLength);
		TextBlock text = new TextBlock(line, Palette.getBodyFont());
        text.wrapLines(minWidth);
        text.alignment = 4;
        return text;
	}

    /**
     * Creates a new details screen.
     */
    public DetailsScreen() {
        // The title stays empty; render's header item shows the entry instead.
        super("");
        super.color = 0x00FFFFFF;
        super.setPadding(4);
        super.scrollOnKeys = true;
        super.smoothScroll = true;
        super.leftCommand = AppCanvas.getCommand(1);
        super.commandListener = this;
    }

	/**
	 * Adds a spacer of the requested size to the display list.
	 * 
	 * @param size height of the spacer
	 */
	private void addSpacer(int size) {
        Widget.addSpacer(this, super.canvas.getWidth(), size);
    }

    /**
     * Handles item state changes in this form.
     */
    public final void onItemChanged(LabelWidget item) {
        // moreLink is only set by render, and only when the entry has an "e" part.
        if (item == moreLink) {
            // Show the list of entries.
            Vector apps = new Vector();
            // Each "e" part's id is reduced to its link text, and screen 2 shows the list under
            // the entry's subject.
            currentAd.collectParts("e", apps);
            Vector addresses = new Vector();
            for (int i = 0; i < apps.size(); ++i) {
                WordBreaker email = (WordBreaker) apps.elementAt(i);
                addresses.addElement(UiUtils.extractLinkText(email.adId));
            }
            ((LabelSource) super.canvas.getScreen(2))
                .show(UiUtils.extractLinkText(currentAd.getSubject()), addresses);
        } else if (item instanceof HyperLinkItem) {
			HyperLinkItem link = (HyperLinkItem) item;
            String target = link.url;
            
            // A mailto link composes to the link's visible text rather than its url; a tel link
            // dials the whole target; a blank target or any other scheme does nothing.
            if (!UiUtils.isBlank(target)) {
            	if (target.startsWith("mailto:")) {
            		GmailMidlet.composeTo(link.text, super.canvas);
            		return;
            	}
            	if (target.startsWith("tel:")) {
            		UiUtils.dial(DrawSurface.getHost(), target);
            		return;
            	}
            }
        }
    }

    /**
     * Renders the given entry to this screen.
     * 
     * @param ad entry to render
     */
    private void render(WordBreaker ad) {
        currentAd = ad;
        clearItems();
        resetViewportY();
        
        // The main view width less the scroll bar and 4 pixels of padding per side; a 240-pixel
        // view and a 5-pixel bar give 227.
        int width = DrawSurface.getHost().mainView.getWidth()
            - super.scrollBar.getScrollWidth() - 2 * 4;

        // Decode the icon, if any.
        DrawSurface icon;
        if (currentAd.iconData == null) {
            icon = null;
        } else {
            // An icon that fails to decode with a RuntimeException is simply left out.
            try {
                icon = UiUtils.loadIcon(currentAd.iconData);
            } catch (RuntimeException e) {
                icon = null;
            }
        }
		
		int action = iconSize();
		int iconWidth;
		if (icon == null) {
			iconWidth = width;
		} else {
			// With an icon the header narrows by the icon size, two gaps and 4 more pixels; with
			// 227, a gap of 2 and a size of 36 that is 227 - 4 - 36 - 4 = 183.
			iconWidth = width - 2 * gap - action - 2 * 2;
		}
		
		// Show the title and address.
		String title = currentAd.getSubject();
        String description = currentAd.getAddress();

        String text = currentAd.getBody();
        // A blank subject, address or body is dropped, so the header only holds the lines present.
        String[] headers = UiUtils.removeBlanks(new String[] { title, description, text });
        addWidget(new HeaderItem(iconWidth, headers, new TextMetrics[] { headerFont() }), 64);
		if (icon != null) {
	        IconItem photo = new IconItem(icon);
	        photo.fixedWidth = width;
	        photo.align = 8;
	        addWidget(photo, 68);
		}
        
        // Render the parts, group by group.
        LabelSource alias = (LabelSource) super.canvas.getScreen(2);
        for (int group = 0; group < ORDER_GROUPS.length; ++group) {
            String[] order = ORDER_GROUPS[group];
            // Picks the parts whose kind is in this group; a group with any parts is preceded by a
            // 6-pixel spacer.
            Vector people = GmailMidlet.filterByKeys(currentAd.parts, order);
            if (!people.isEmpty()) {
                addSpacer(6);
            }
            for (int l = 0; l < people.size(); ++l) {
                WordBreaker person = (WordBreaker) people.elementAt(l);
                String part = person.kind;
                String attachmentLabel;
                // "e" and "a" parts take their label from getLabelKey, "p", "m", "f" and "b" from
                // getLabelDisplay, and any other kind such as "i" from getLabelText; the label is
                // then lowercased.
                if (!"e".equals(part) && !"a".equals(part)) {
                    if ("p".equals(part) || "m".equals(part)
                            || "f".equals(part) || "b".equals(part)) {
                        attachmentLabel = GmailMidlet.getLabelDisplay(person, alias);
                    } else {
                        attachmentLabel = GmailMidlet.getLabelText(person, alias);
                    }
                } else {
                    attachmentLabel = GmailMidlet.getLabelKey(person, alias);
                }
                attachmentLabel = attachmentLabel.toLowerCase();
                boolean address = "a".equals(person.kind);
                // Between parts of a group the spacer is 6 before an address and 1 otherwise; it
                // is added before the blank-id check, so a skipped part still leaves its spacer.
                if (l > 0) {
                    addSpacer(address ? 6 : 1);
                }
                
                String contactId = person.adId;
                if (UiUtils.isBlank(contactId)) {
                   continue;
                }

                // Leave room for the label beside the link, up to half the width.
                int btnWidth = 0;
                // The label is kept to at most half the width; with 227 and a 150-pixel label, 113
                // is reserved and the link gets 227 - 113 - gap.
                if (!UiUtils.isBlank(attachmentLabel)) {
                    btnWidth = Widget.measureText(Palette.getBodyFont(), attachmentLabel);
                    btnWidth = Math.min(btnWidth, width / 2);
                }
                LabelWidget href = createLink(contactId, width - btnWidth - super.gap);
                addItem(href);
                
                if (!UiUtils.isBlank(attachmentLabel)) {
                    TextBlock subtitle =
                        new TextBlock(attachmentLabel, Palette.getBodyFont(), 0x00999999);
                    subtitle.wrapLines(btnWidth);
                    subtitle.alignment = 4;
                    addWidget(subtitle, address ? 2 : 4);
                }
            }
        }

        // Render the notes for this entry.
        Vector notes = new Vector();
        // Only the first "n" part is shown, under the lowercased name that screen 2 gives for "n".
        currentAd.collectParts("n", notes);
        if (!notes.isEmpty()) {
            addSpacer(6);
            String label = alias.nameFor("n");
            label = label.toLowerCase();
            TextBlock h = new TextBlock(label, Palette.getBodyFont(), 0x00999999);
            h.alignment = 4;
            addItem(h);
            
            LabelWidget note = createLink(((WordBreaker) notes.elementAt(0)).adId, width);
            addItem(note);
        }
        
        if (currentAd.hasPart("e")) {
            // Create a link to the list of entries.
            moreLink = new HyperLinkItem(SHOW_ALL_LABEL, Palette.getBodyFont(), 1);
            // This width only subtracts the scroll bar, not the padding used for the other items.
            int moreWidth = super.canvas.getWidth() - super.scrollBar.getScrollWidth();
            moreLink.wrapToWidth(moreWidth);
            moreLink.addChild(this);
            
            addSpacer(6);
            addItem(moreLink);
        }
        
        // Focus on the first link available.
        for (int i = 0; i < size(); ++i) {
        	if (getItem(i) instanceof HyperLinkItem) {
        		focusItem(i);
        		break;
        	}
        }

        // Finally, show the result.
        markDirty();
        DrawSurface.getHost().mainView.repaint();
    }
    
}
