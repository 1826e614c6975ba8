package unnamed;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.CommandListener;

/**
 * Screen showing the details of an entry.
 */
public final class DetailsScreen extends FormScreen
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
    private static final String BACK_LABEL = Platform.getString(75);
	
	/**
	 * The entry currently shown.
	 */
	private Entry currentAd;
	
	/**
	 * Link to the list of entries.
	 */
	private LinkItem moreLink;

	/**
	 * Returns the requested icon size.
	 * 
	 * @return three times the title font height
	 */
	private static int iconSize() {
		return Fonts.getTitleFont().getHeight() * 3;
	}

	/**
	 * Shows the given entry, requesting its details from the server if needed.
	 *     
	 * @param ad entry to show
	 */
	public final void showAd(Entry ad) {
		currentAd = new Entry();
		currentAd.adId = ad.sourceId;
		currentAd.address = ad.kind;
		DrawSurface.getHost().mainView.setState(13);
		resetLayout();
		refreshLayout();
		if (!ad.isForm()) {
			currentAd.addPart(new Entry("e", ad.address, ""));
			render(currentAd);
		} else {
			String ct = "v=ct&ct_id=" + currentAd.adId;
			int size = iconSize();
			ct += "&w=" + size;
	    	ct += "&h=" + size;
	    	ct += "&j=" + (Platform.getInstance().isJFlagSet() ? 1 : 0);
			Request.send(ct, this, Platform.getString(261));
		}
	}
    
    /**
     * Parses the server response and shows the entry.
     */
    public synchronized final void onResponse(Request sub) {
    	long now = System.currentTimeMillis();
    	
        if (Request.hasFailed(sub)) {
        	super.canvas.onRequestFailed();
            Request.reportError(sub);
            return;
        }
        
        // Collect all the values.
        Entry ad = new Entry();
        int count = Util.parseInt(Util.readLine(sub));
        String lastNote = "";
        for (int i = 0; i < count; ++i) {
            String line = Util.readLine(sub);
            String key = line.substring(0, 1);
            if (!"u".equals(key)) {
                if (!"r".equals(key)) {
                    if (!"s".equals(key)) {
                        if (!"l".equals(key)) {
                            ad.addPart(new Entry(key, Util.getValue(line), lastNote));
                            lastNote = "";
                        } else {
                            lastNote = Util.getValue(line);
                        }
                    } else {
                        ad.byteCount = Util.parseInt(Util.getValue(line));
                    }
                } else {
                    ad.address = Util.getValue(line);
                }
            } else {
                ad.adId = Util.getValue(line);
            }
        }
        if (ad.byteCount > 0) {
            Util.readLine(sub);
            ad.iconData = sub.readBytes(ad.byteCount);
        }

        // Show the received entry.
		currentAd = ad;
        render(currentAd);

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
    private static AppFont refreshAfterAction() {
        return Fonts.getTitleFont();
    }

	/**
	 * Creates a link element if the line holds an HTML link, otherwise a
	 * text element.
	 */
	private Element createLink(String line, int width) {
        // Is the line an HTML link?
		final String PREFIX = "<a href=\"";
		final String MIDFIX = ">";
		final String POSTFIX = "</a>";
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
                        LinkItem link = new LinkItem(line.substring(label, close),
                                    				line.substring(url, end), Fonts.getSmallFont(), 1);
    			        link.setMaxWidth(Math.min(link.preferredWidth(), width));
                        link.setListener(this);
                        return link;
                    }
                }
            }
        }
		
	    // If the line wasn't a link, just append some text.
        int lineLength = Widget.measureText(Fonts.getSmallFont(), line);
        int minWidth = Math.min(width, lineLength);
		TextItem text = new TextItem(line, Fonts.getSmallFont());
        text.setWidth(minWidth);
        text.wrapMode = 4;
        return text;
	}

    /**
     * Creates a new details screen.
     */
    public DetailsScreen() {
        super("");
        super.color = 0x00FFFFFF;
        super.setPadding(4);
        super.scrollOnKeys = true;
        super.smoothScroll = true;
        super.leftCommand = MainCanvas.getCommand(1);
        super.commandListener = this;
    }

	/**
	 * Adds a spacer of the requested size to the display list.
	 * 
	 * @param size height of the spacer
	 */
	private void addSpacer(int size) {
        resizeTo(super.canvas.getWidth(), size);
    }

    /**
     * Handles item state changes in this form.
     */
    public final void onItemChanged(Element item) {
        if (item == moreLink) {
            // Show the list of entries.
            Vector apps = new Vector();
            currentAd.collectParts("e", apps);
            Vector addresses = new Vector();
            for (int i = 0; i < apps.size(); ++i) {
                Entry app = (Entry) apps.elementAt(i);
                addresses.addElement(Util.decodeAddress(app.adId));
            }
            ((ListScreen) super.canvas.getScreen(2))
                .show(Util.decodeTitle(currentAd.getSubject()), addresses);
        } else if (item instanceof LinkItem) {
			LinkItem link = (LinkItem) item;
            String target = link.url;
            
            if (!Util.isEmpty(target)) {
            	if (target.startsWith("mailto:")) {
            		Parts.compose(link.text, super.canvas);
            		return;
            	}
            	if (target.startsWith("tel:")) {
            		Util.dial(DrawSurface.getHost(), target);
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
    private void render(Entry ad) {
        currentAd = ad;
        resetLayout();
        
        int width = DrawSurface.getHost().mainView.getWidth()
            - super.scrollBar.getScrollWidth() - 2 * 4;

        // Decode the icon, if any.
        DrawSurface icon;
        if (currentAd.iconData == null) {
            icon = null;
        } else {
            try {
                icon = Util.createImage(currentAd.iconData);
            } catch (IOException e) {
                icon = null;
            }
        }
		
		int action = iconSize();
		int iconWidth;
		if (icon == null) {
			iconWidth = width;
		} else {
			iconWidth = width - 2 * gap - action - 2 * 2;
		}
		
		// Show the title and address.
		String title = currentAd.getSubject();
        String description = currentAd.getAddress();

        String text = currentAd.getBody();
        String[] headers = Util.compact(new String[] { title, description, text });
        addWidget(new HeaderItem(iconWidth, headers, new AppFont[] { refreshAfterAction() }), 64);
		if (icon != null) {
	        ImageItem photo = new ImageItem(icon);
	        photo.fixedWidth = width;
	        photo.align = 8;
	        addWidget(photo, 68);
		}
        
        // Render the parts, group by group.
        ListScreen alias = (ListScreen) super.canvas.getScreen(2);
        for (int group = 0; group < ORDER_GROUPS.length; ++group) {
            String[] order = ORDER_GROUPS[group];
            Vector people = Parts.filter(currentAd.parts, order);
            if (!people.isEmpty()) {
                addSpacer(6);
            }
            for (int l = 0; l < people.size(); ++l) {
                Entry person = (Entry) people.elementAt(l);
                String part = person.kind;
                String attachmentLabel;
                if (!"e".equals(part) && !"a".equals(part)) {
                    if ("p".equals(part) || "m".equals(part)
                            || "f".equals(part) || "b".equals(part)) {
                        attachmentLabel = Parts.numberLabel(person, alias);
                    } else {
                        attachmentLabel = Parts.defaultLabel(person, alias);
                    }
                } else {
                    attachmentLabel = Parts.addressLabel(person, alias);
                }
                attachmentLabel = attachmentLabel.toLowerCase();
                boolean address = "a".equals(person.kind);
                if (l > 0) {
                    addSpacer(address ? 6 : 1);
                }
                
                String contactId = person.adId;
                if (Util.isEmpty(contactId)) {
                   continue;
                }

                // Leave room for the label beside the link, up to half the width.
                int btnWidth = 0;
                if (!Util.isEmpty(attachmentLabel)) {
                    btnWidth = Widget.measureText(Fonts.getSmallFont(), attachmentLabel);
                    btnWidth = Math.min(btnWidth, width / 2);
                }
                Element href = createLink(contactId, width - btnWidth - super.gap);
                addItem(href);
                
                if (!Util.isEmpty(attachmentLabel)) {
                    TextItem subtitle =
                        new TextItem(attachmentLabel, Fonts.getSmallFont(), 0x00999999);
                    subtitle.setWidth(btnWidth);
                    subtitle.wrapMode = 4;
                    addWidget(subtitle, address ? 2 : 4);
                }
            }
        }

        // Render the notes for this entry.
        Vector notes = new Vector();
        currentAd.collectParts("n", notes);
        if (!notes.isEmpty()) {
            addSpacer(6);
            String label = alias.getLabel("n");
            label = label.toLowerCase();
            TextItem h = new TextItem(label, Fonts.getSmallFont(), 0x00999999);
            h.wrapMode = 4;
            addItem(h);
            
            Element note = createLink(((Entry) notes.elementAt(0)).adId, width);
            addItem(note);
        }
        
        if (currentAd.hasPart("e")) {
            // Create a link to the list of entries.
            moreLink = new LinkItem(BACK_LABEL, Fonts.getSmallFont(), 1);
            int moreWidth = super.canvas.getWidth() - super.scrollBar.getScrollWidth();
            moreLink.setMaxWidth(moreWidth);
            moreLink.setListener(this);
            
            addSpacer(6);
            addItem(moreLink);
        }
        
        // Focus on the first link available.
        for (int i = 0; i < size(); ++i) {
        	if (getItem(i) instanceof LinkItem) {
        		focusItem(i);
        		break;
        	}
        }

        // Finally, show the result.
        refreshLayout();
        DrawSurface.getHost().mainView.repaint();
    }
    
}
