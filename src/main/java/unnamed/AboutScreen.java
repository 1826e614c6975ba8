package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

/**
 * About box for the application.
 */
public final class AboutScreen extends FormScreen implements CommandListener, ItemListener {
    
	/**
	 * Link to the terms of service.
	 */
	public LinkItem termsLink;
	
	/**
	 * Link to the privacy policy.
	 */
	public LinkItem privacyLink;

	/**
	 * Handles click events on list items.
	 */
	public final void onItemChanged(Element item) {
		if (item == termsLink) {
			openUrl("http://www.vendor.example/accounts/TOS?hl={{LOCALE}}", true);
		} else if (item == privacyLink) {
			openUrl("http://www.vendor.example/m/privacy?hl={{LOCALE}}", false);
		}
	}

	/**
	 * Handles control events on this about screen.
	 */
	public final void commandAction(Command c, Displayable d) {
		super.commandAction(c, d);
        if (Labels.doneLabel.equals(c.getLabel())) {
            super.canvas.showScreen(12);
        }
	}
	
	/**
	 * Adds a spacer to the display list.
	 */
	private void openDraftMenu() {
        resizeTo(super.canvas.getWidth(), 5);
    }
	
	/**
	 * Adds a heading in the title font followed by a regular label.
	 * 
	 * @param heading heading text
	 * @param label regular label text
	 * @param width maximum width of the items to add
	 */
	private void addLabelPair(String heading, String label, int width) {
		TextItem item = new TextItem(heading, Fonts.getTitleFont());
    	item.setWidth(width);
    	addItem(item);
    	item = new TextItem(label);
    	item.setWidth(width);
    	addItem(item);
	}

	/**
	 * Opens a URL localized to the current locale.
	 * 
	 * @param uri URI to open, before localization
	 * @param isInternal flag passed on when opening the URL
	 */
	private static void openUrl(String uri, boolean isInternal) {
		String language = Platform.getLocale();
		if (Util.isEmpty(language)) {
			language = "en";
		}
		language = language.replace('_', '-');
		uri = Util.replaceVariable(uri, language, "LOCALE");
		Util.openUrl(DrawSurface.getHost(), uri, isInternal);
	}

	/**
	 * Creates an about display.
	 */
	public AboutScreen() {
		super(Labels.aboutTitle);
        super.color = 0x00FFFFFF;
        super.setPadding(4);
        super.scrollOnKeys = true;
        super.smoothScroll = true;
        super.topMargin = 4;
        super.scrollToFocus = false;
        super.leftCommand = MainCanvas.getCommand(1);
        super.commandListener = this;
		
		int width = super.canvas.getWidth() - super.scrollBar.getScrollWidth() - 2 * 4;
		
		openDraftMenu();
		DrawSurface image;
        boolean hasImage = false;
        if (DrawSurface.getHost().showsLogo() && (image = Util.loadImage(9)) != null) {
            ImageItem img = new ImageItem(image);
			addWidget(img, 32);
            hasImage = true;
		}
		if (hasImage) {
			openDraftMenu();
		}
        
		TextItem title = new TextItem(Util.replaceVariable(Platform.getString(124), DrawSurface.getHost().getShortName(), "APP_NAME_FULL"),
						Fonts.getTitleFont());
        title.setWidth(width);
        title.wrapMode = 1;
		addWidget(title, 32);
		TextItem legal = new TextItem("\u00A92007 Example Corp.");
        legal.setWidth(width);
        legal.wrapMode = 1;
        addWidget(legal, 32);
		
		// Append the version strings.
		openDraftMenu();
        TextItem version = new TextItem(Platform.getString(145) + " "
                              + DrawSurface.getHost().getVersion() + " "
                              + DrawSurface.getHost().getChannel());
		version.setWidth(width);
        version.wrapMode = 1;
		addWidget(version, 32);
		TextItem devices = new TextItem(Platform.getString(143) + " "
                              + DrawSurface.getHost().getPlatformId());
		devices.setWidth(width);
        devices.wrapMode = 1;
		addWidget(devices, 32);
		
		openDraftMenu();
		openDraftMenu();
		
        TextItem comments = new TextItem(Platform.getString(125), Fonts.getTitleFont());
        comments.setWidth(width);
        addItem(comments);
		addLabelPair(Platform.getString(136), Platform.getString(126), width);
		openDraftMenu();
        addLabelPair(Platform.getString(137), Platform.getString(127), width);
		openDraftMenu();
        addLabelPair(Platform.getString(138), Platform.getString(128), width);
		openDraftMenu();
        addLabelPair(Platform.getString(139), Platform.getString(129), width);
		openDraftMenu();
        addLabelPair(Platform.getString(140), Platform.getString(130), width);
		openDraftMenu();
		
		// Append the optional credit.
        String extraTitle = Platform.getString(141);
        String extraText = (!Platform.extraCreditEnabled) ? null : Platform.getString(142);
		boolean hasExtra = extraText != null;
		if (hasExtra) {
			addLabelPair(extraTitle, extraText, width);
		}
		if (hasExtra) {
			openDraftMenu();
		}
		addLabelPair(Platform.getString(147), Platform.getString(146), width);
        
		// Append privacy and legal:
        openDraftMenu();
        termsLink = new LinkItem(Platform.getString(149), Fonts.getSmallFont(),
                                    3);
        termsLink.setMaxWidth(width);
        termsLink.setListener(this);
        addItem(termsLink);
        privacyLink = new LinkItem(Platform.getString(148), Fonts.getSmallFont(),
                                    3);
        privacyLink.setMaxWidth(width);
        privacyLink.setListener(this);
        addItem(privacyLink);
		openDraftMenu();
        TextItem warranty = new TextItem(Platform.getString(274));
        warranty.setWidth(width);
		addItem(warranty);
	}

}
