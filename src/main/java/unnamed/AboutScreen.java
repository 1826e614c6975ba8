package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

/**
 * About box for the application.
 */
public final class AboutScreen extends BaseScreen implements CommandListener, ItemListener {
    
	/**
	 * Link to the terms of service.
	 */
	public HyperLinkItem termsLink;
	
	/**
	 * Link to the privacy policy.
	 */
	public HyperLinkItem privacyLink;

	/**
	 * Handles click events on list items.
	 */
	public final void onItemChanged(LabelWidget item) {
		// Links are told apart by identity, so termsLink and privacyLink must hold the very
		// instances added in the constructor; any other item is ignored. The terms page opens with
		// the flag set, the privacy page without it.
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
		// The base class handles every command first; only the back label then releases screen 12.
		super.commandAction(c, d);
        if (Labels.labelBack.equals(c.getLabel())) {
            super.canvas.releaseScreen(12);
        }
	}
	
	/**
	 * Adds a spacer to the display list.
	 */
	private void openDraftMenu() {
        Widget.addSpacer(this, super.canvas.getWidth(), 5);
    }
	
	/**
	 * Adds a heading in the title font followed by a regular label.
	 * 
	 * @param heading heading text
	 * @param label regular label text
	 * @param width maximum width of the items to add
	 */
	private void addLabelPair(String heading, String label, int width) {
		// Heading and label are wrapped to the same width and added in that order, heading first.
		TextBlock item = new TextBlock(heading, Palette.getHeadingFont());
    	item.wrapLines(width);
    	addItem(item);
    	item = new TextBlock(label);
    	item.wrapLines(width);
    	addItem(item);
	}

	/**
	 * Opens a URL localized to the current locale.
	 * 
	 * @param uri URI to open, before localization
	 * @param isInternal flag passed on when opening the URL
	 */
	private static void openUrl(String uri, boolean isInternal) {
		// A blank locale falls back to "en", and underscores become hyphens before the LOCALE
		// placeholder is filled, so "pt_BR" yields hl=pt-BR.
		String language = Config.getLocale();
		if (UiUtils.isBlank(language)) {
			language = "en";
		}
		language = language.replace('_', '-');
		uri = UiUtils.replacePlaceholder(uri, language, "LOCALE");
		UiUtils.openPage(DrawSurface.getHost(), uri, isInternal);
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
        super.leftCommand = AppCanvas.getCommand(1);
        super.commandListener = this;
		
		// Text width is the canvas width less the scroll bar and the padding of 4 on both sides,
		// e.g. 176 - 5 - 8 = 163.
		int width = super.canvas.getWidth() - super.scrollBar.getScrollWidth() - 2 * 4;
		
		openDraftMenu();
		DrawSurface image;
        boolean hasImage = false;
        // The logo needs both the host's consent and a loadable icon 9; the spacer after it is
        // added only when the logo was shown.
        if (DrawSurface.getHost().showsLogo() && (image = UiUtils.getIcon(9)) != null) {
            IconItem img = new IconItem(image);
			addWidget(img, 32);
            hasImage = true;
		}
		if (hasImage) {
			openDraftMenu();
		}
        
		TextBlock title = new TextBlock(UiUtils.replacePlaceholder(Config.getString(124), DrawSurface.getHost().getFullAppName(), "APP_NAME_FULL"),
						Palette.getHeadingFont());
        title.wrapLines(width);
        title.alignment = 1;
		addWidget(title, 32);
		TextBlock legal = new TextBlock("\u00A92007 Example Corp.");
        legal.wrapLines(width);
        legal.alignment = 1;
        addWidget(legal, 32);
		
		// Append the version strings.
		openDraftMenu();
        TextBlock version = new TextBlock(Config.getString(145) + " "
                              + DrawSurface.getHost().getVersion() + " "
                              + DrawSurface.getHost().getChannel());
		version.wrapLines(width);
        version.alignment = 1;
		addWidget(version, 32);
		TextBlock devices = new TextBlock(Config.getString(143) + " "
                              + DrawSurface.getHost().getPlatformId());
		devices.wrapLines(width);
        devices.alignment = 1;
		addWidget(devices, 32);
		
		openDraftMenu();
		openDraftMenu();
		
        TextBlock comments = new TextBlock(Config.getString(125), Palette.getHeadingFont());
        comments.wrapLines(width);
        addItem(comments);
		addLabelPair(Config.getString(136), Config.getString(126), width);
		openDraftMenu();
        addLabelPair(Config.getString(137), Config.getString(127), width);
		openDraftMenu();
        addLabelPair(Config.getString(138), Config.getString(128), width);
		openDraftMenu();
        addLabelPair(Config.getString(139), Config.getString(129), width);
		openDraftMenu();
        addLabelPair(Config.getString(140), Config.getString(130), width);
		openDraftMenu();
		
		// Append the optional credit.
        String extraTitle = Config.getString(141);
        // The credit title is always read, but the pair and its trailing spacer appear only when
        // extra credits are enabled and the text is not null.
        String extraText = (!Config.extraCreditEnabled) ? null : Config.getString(142);
		boolean hasExtra = extraText != null;
		if (hasExtra) {
			addLabelPair(extraTitle, extraText, width);
		}
		if (hasExtra) {
			openDraftMenu();
		}
		addLabelPair(Config.getString(147), Config.getString(146), width);
        
		// Append privacy and legal:
        openDraftMenu();
        // These fields are what onItemChanged compares against, so they must be set to the same
        // objects that are added to the screen.
        termsLink = new HyperLinkItem(Config.getString(149), Palette.getBodyFont(),
                                    3);
        termsLink.wrapToWidth(width);
        termsLink.addChild(this);
        addItem(termsLink);
        privacyLink = new HyperLinkItem(Config.getString(148), Palette.getBodyFont(),
                                    3);
        privacyLink.wrapToWidth(width);
        privacyLink.addChild(this);
        addItem(privacyLink);
		openDraftMenu();
        TextBlock warranty = new TextBlock(Config.getString(274));
        warranty.wrapLines(width);
		addItem(warranty);
	}

}
