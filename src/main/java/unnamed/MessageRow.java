/*
 * One row of a conversation list, either for a message or, when message is null, a placeholder for
 * older hidden messages. Its collapsed state is kept by the ConversationScreen under the message's
 * channel. Expanding the row shows a recipient line, then attachment rows, then the superclass's
 * link items. Item indices put attachment rows first, so getItemCount, getRenderer, getLinkOffset
 * and activateSelected all shift by attachmentRowCount(). paint records attachmentTop, which
 * handlePointer and updateFlags then use to place the attachment rows, so those need a prior
 * expanded paint.
 */
package unnamed;

public final class MessageRow extends LinkList {

	public final void performAction() {
		// Hands this row's message to screen 6 so it loads there.
		GmailMidlet m = message;
		GmailMidlet c = DrawSurface.getHost();
		((ConversationScreen)c.mainView
				.getScreen(6)).loadMessage(m, true);
	}

	// Number of attachment rows: one summary row when there are more than two parts
	private int attachmentRowCount() {
		// Only offline messages get attachment rows. Three or more parts give one row, two parts
		// give two, and an online message gives none.
		if (message != null && message.offline) {
			if (message.getPartCount() <= 2)
				return message.getPartCount();
			else
				return 1;
		} else
			return 0;
	}

	// A thread that is not loaded always counts as collapsed
	private boolean isCollapsed() {
		// A placeholder row with no message always counts as collapsed.
		if (message != null) {
			boolean collapsed = mailView.isCollapsed(message.channel);
			if (!collapsed && !message.loaded)
				collapsed = true;
			return collapsed;
		} else
			return true;
	}

	public final boolean hasItems() {
		// An offline message counts as having items even when the superclass reports none.
		if ((message == null || !message.offline) && !super.hasItems())
			return false;
		else
			return true;
	}

	public final void update() {
		super.update();
		// Each update while expanded touches the message's record.
		if (!isCollapsed()
				&& message != null)
			message.touchMessageRecord();
	}

	public final void onItemChanged(LabelWidget w) {
		toggleExpanded();
	}

	private char attachmentTag(int x) {
		// The summary row shown for three or more parts gets no MIME tag.
		if (message.getPartCount() <= 2) {
			char result0 = message.getMimeCode(x);
			return result0;
		} else
			return '\0';
	}

	public final boolean handleEvent(int x, int x2) {
		// Keys go to Config's handler when the row is collapsed or when the superclass does not
		// consume them. If that handler also declines, the key is reported as unhandled. Otherwise
		// the row toggles and repaints if the toggle took effect.
		if (isCollapsed() || !super.handleEvent(x, x2)) {
			if (!Config.getInstance().handleKey(
					DrawSurface.getHost().mainView,
					x))
				return false;
			if (toggleExpanded())
				DrawSurface.getHost().mainView
				.repaint();
		}
		return true;
	}

	public final HyperLinkItem getRenderer(int i) {
		if (i >= attachmentRowCount())
			return super.getRenderer(i);
		else
			return attachments[i];
	}

	public final void openSelectedAttachment(boolean isVideo) {
		// If the selection is not a single attachment, the method falls back to the last
		// attachment shown. shownAttachment is -1 until one is opened.
		if (isValidAttachment(getSelectedIndex()))
			showAttachment(getSelectedIndex(),
					isVideo);
		else if (shownAttachment >= 0)
			showAttachment(shownAttachment, isVideo);
	}

	public final void openAttachment(int i) {
		showAttachment(i, false);
	}

	private String attachmentName(int i) {
		// The summary label comes from Config string 22, with NUM_ATT replaced by the part count;
		// five parts give "5".
		if (message.getPartCount() > 2)
			return UiUtils
			.replacePlaceholder(
					Config.getString(22),
					(new StringBuffer())
					.append(
							message
							.getPartCount()).toString(),
							"NUM_ATT");
		else
			return message.attachmentNames[i];
	}

	public final void updateFlags() {
		if (attachments != null) {
			int i = 0;
			// Each attachment's vertical span is rebuilt from attachmentTop plus the heights of
			// the rows above it. A throwaway ScrollBar serves only to hold those bounds.
			for (int j = 0; j < attachments.length; j++) {
				HyperLinkItem l = attachments[j];
				ScrollBar rect = new ScrollBar(
						null, 0);
				rect.bounds.y = attachmentTop + i;
				rect.bounds.height = l.getHeight();
				if (hoverable != null
						&& j < hoverable.length) {
					// Visibility is ORed in, so a flag the superclass already set stays set.
					hoverable[j] |= owner
							.isTopInView(rect);
					clickable[j] |= owner
							.isBottomInView(rect);
				}
				i += l.getHeight();
			}

		}
		super.updateFlags();
	}

	public final boolean handlePointer(int x, int y) {
		if (getItemCount() > 0) {
			if (attachments != null) {
				int y2 = attachmentTop;
				for (int i = 0; i < attachments.length; i++) {
					// The hit test uses the 6 px left inset that paint draws attachments at.
					if (6 <= x && x <= 6 + attachments[i].getWidth() 
							&& y2 <= y && y <= y2 + attachments[i].getHeight()) {
						// Attachment i maps to selection 1 + 2*i, so the first is 1 and the second
						// is 3, before activation.
						selection = 1 + i * 2;
						activateSelected();
						return true;
					}
					y2 += attachments[i].getHeight();
				}

			}
			return super.handlePointer(x, y);
		} else {
			return false;
		}
	}

	public final void activateSelected() {
		if (!isValidAttachment(getSelectedIndex())) {
			// True only for the summary row, which is the single attachment row when the part
			// count is not 1.
			boolean index = getSelectedIndex() >= 0
					&& getSelectedIndex() < attachmentRowCount()
					&& attachmentRowCount() == 1 ? message.getPartCount() != 1 : false;
			if (index) {
				GmailMidlet client = DrawSurface.getHost();
				AppCanvas canvas = client.mainView;
				((AttachmentScreen) canvas.getScreen(10)).loadAttachments(this);
				canvas.showScreen(10);
				canvas.repaint();
			} else {
				// Link indices follow the attachment rows; with two attachment rows, selected
				// index 3 activates link 1.
				activate(getSelectedIndex() - attachmentRowCount());
			}
		} else {
			openAttachment(getSelectedIndex());
		}
	}

	public final int getLinkOffset() {
		return attachmentRowCount();
	}

	public final int getItemCount() {
		return attachmentRowCount() + super.getItemCount();
	}

	private boolean isValidAttachment(int i) {
		// Rejects the summary row, so only rows that stand for exactly one attachment count as
		// valid.
		if (i >= 0 && i < attachmentRowCount() && (attachmentRowCount() != 1 || message.getPartCount() == 1))
			return true;
		else
			return false;
	}

	public final boolean toggleExpanded() {
		// The list's last row ignores toggling and returns false.
		if (mailView.getLastRow() != this) {
			if (message != null) {
				String channel = message.channel;
				// A loaded message simply flips its collapsed state and resets the selection to
				// the top.
				if (message.loaded) {
					mailView.setCollapsed(
							channel,
							mailView.isCollapsed(channel) ? false : true);
					selection = 0;
				} else {
					// An unloaded message is expanded and opened so its content gets fetched.
					mailView.setCollapsed(channel, false);
					mailView.openMessage(message);
					message.touchMessageRecord();
				}
			} else {
				// The placeholder row asks the screen to show the older messages it stands for.
				mailView.showOlderMessages();
			}
			mailView.refreshList();
			return true;
		} else {
			return false;
		}
	}

	public MessageRow(int i,
			int j, ConversationScreen mailview, int k) {
		// This constructor builds the placeholder row, with i as the number of hidden messages it
		// announces.
		super(mailview, j);
		font3 = Palette.getBodyFont();
		rowIndex = 0;
		attachmentTop = -1;
		collapsedCount = i;
		mailView = mailview;
		textColor = 0x666666;
		rowIndex = k;
	}

	private void showAttachment(int attachmenValue,
			boolean isVideo) {
		AttachmentViewer vwr = (AttachmentViewer) DrawSurface
				.getHost().mainView
				.getScreen(9);
		// The index is remembered so openSelectedAttachment can reopen this attachment later.
		shownAttachment = attachmenValue;
		String attachmentName = message.attachmentNames[attachmenValue];
		// The request carries the attachment id, the thread channel, the row width, a 1/0 JPEG
		// flag and, for video, an extra trc=0 parameter.
		String url = (new StringBuffer())
		.append(
				"view=att&disp=vah&h=500&attid=")
				.append(
						message.getAttachmentIndex(attachmenValue))
						.append("&th=")
						.append(message.channel)
						.append("&w=")
						.append(width)
						.append("&j=")
						.append(
								Config.getInstance()
								.isJpeg() ? 1 : 0)
								.append(
										isVideo ? "&trc=0" : "")
										.toString();
		vwr.open(attachmentName, url);
	}

	public MessageRow(GmailMidlet mailMessage,
			int i, ConversationScreen mailview, int k, int l) {
		super(mailview, i);
		font3 = Palette.getBodyFont();
		rowIndex = 0;
		attachmentTop = -1;
		message = mailMessage;
		mailView = mailview;
		textColor = k;
		String strEmail = message.email;
		// A non-blank address is placed into Config string 89 at RECIP.
		if (!UiUtils.isBlank(strEmail))
			strEmail = UiUtils.replacePlaceholder(
					Config.getString(89),
					strEmail, "RECIP");
		// Leaves 12 px for the 6 px insets on each side.
		int strWidth = i - 12;
		wrappedText = Widget.truncateEllipsis(strEmail,
				font3, strWidth);
		// message must be assigned before this point, since attachmentRowCount reads it.
		if (message.offline) {
			attachments = new HyperLinkItem[attachmentRowCount()];
			for (int i1 = 0; i1 < attachmentRowCount(); i1++) {
				attachments[i1] = new HyperLinkItem(
						attachmentName(i1), font3, 3,
						GmailMidlet.getAttachmentIcons(),
						attachmentTag(i1));
				attachments[i1]
						.wrapToWidth(strWidth);

			}

		}
		rowIndex = l;
		setContent(mailMessage.shortName);
	}

	public final int getHeight() {
		// The header is the heading font height, or the star icon's height if that is taller.
		int rowHeight = Palette.getHeadingFont()
				.getFontHeight();
		DrawSurface icon = UiUtils.getIcon(1);
		if (message != null && message.selected
				&& icon != null) {
			rowHeight = Math.max(icon.getImageHeight(),
					rowHeight);
		}
		// An expanded row adds the recipient line, the content, one more font line, 12 px of gaps
		// and every attachment row.
		if (!isCollapsed()) {
			rowHeight += font3.getFontHeight()
					+ getContentHeight()
					+ font3.getFontHeight() + 12;
			if (attachments != null) {
				for (int i = 0; i < attachments.length; i++)
					rowHeight += attachments[i]
							.getHeight();

			}
		}
		// Padding is 6 px, plus another 6 px when collapsedCount is positive. A collapsed row with
		// a 20 px heading font and collapsedCount -1 is therefore 26 px.
		rowHeight += 6;
		if (collapsedCount > 0)
			rowHeight += 6;
		return rowHeight;
	}

	public final void paint(DrawSurface g, int startX,
			int startY, int width, int height,
			LabelWidget focus) {
		// hasExpandedView holds isCollapsed(); when it is true the given height is tripled.
		boolean hasExpandedView = isCollapsed();
		height = !hasExpandedView ? height
				: height * 3;
		boolean hasExpandedAbove = false;
		// Detects whether this row directly follows the focused item while that item is a
		// collapsed MessageRow.
		int focusIndex = ((Widget) mailView).focusIndex;
		if (focusIndex < mailView.size() - 1
				&& mailView.getItem(focusIndex + 1) == this) {
			LabelWidget focusWidget = focus;
			if ((focusWidget instanceof MessageRow)
					&& ((MessageRow) focusWidget)
					.isCollapsed())
				hasExpandedAbove = true;
		}		
		int startX0 = startX - 1;
		int boxWidth = width + 1;
		// Corner arcs scale with the row width: a 240 px row gives 24.
		int arc = this.width / 10;
		
		//Paint background
		int color = focus != this
				|| !hasExpandedView ? 0xffffff
				: 0x5691f0;
		g.setColor(color);
		g.fillRoundRect(startX0, startY + 2,
				boxWidth, height - 1 - 4, arc, arc);
		//Paint borders
		color = message == null ? 0xefefef
				: 0xd6d6d6;
		g.setColor(color);
		g.drawRoundRect(startX0, startY + 0, boxWidth,
				height - 1 - 0, arc, arc);
		color = message == null ? 0xcfcfcf
				: 0xb6b6b6;
		g.setColor(color);
		g.drawRoundRect(startX0, startY + 1, boxWidth,
				height - 1 - 2, arc, arc);
		
		// Joins this row visually to the focused row above with a shortened blue outline and a
		// white fill pushed down 5 px.
		if (hasExpandedAbove) {
			int fontHeight = font3.getFontHeight();
			g.setColor(0x528ae7);
			g.drawRoundRect(startX0, startY + 0, boxWidth,
					height - 1 - 0 - fontHeight, arc, arc);
			g.setColor(0x4275c6);
			g.drawRoundRect(startX0, startY + 1, boxWidth,
					height - 1 - 2 - fontHeight, arc, arc);
			g.setColor(0xffffff);
			g.fillRoundRect(startX0, startY + 0 + 5,
					boxWidth, height - 1 - 0 - fontHeight, arc,
					arc);
		}
		
		color = message != null
				&& focus == this ? 0x5691f0
						: 0x999999;
		g.setColor(color);
		g.drawRoundRect(startX0, startY + 2, boxWidth,
				height - 1 - 4, arc, arc);
		
		// Seven outlines shifted up to 2 px each way form a thick blue ring.
		if (focus == this && !hasExpandedView) {
			int pen = 2;
			int innerHeight = height - 1 - pen * pen - 2;
			int innerWidth = width - 1;
			g.setColor(0x5691f0);
			g.drawRoundRect(startX, startY + 2, innerWidth,
					innerHeight, arc, arc);
			g.drawRoundRect(startX + 1, startY + 2,
					innerWidth, innerHeight, arc, arc);
			g.drawRoundRect(startX + 2, startY + 2,
					innerWidth, innerHeight, arc, arc);
			g.drawRoundRect(startX - 1, startY + 2,
					innerWidth, innerHeight, arc, arc);
			g.drawRoundRect(startX - 2, startY + 2,
					innerWidth, innerHeight, arc, arc);
			g.drawRoundRect(startX, startY + 2 + 1,
					innerWidth, innerHeight, arc, arc);
			g.drawRoundRect(startX, startY + 2 + 2,
					innerWidth, innerHeight, arc, arc);
			
		}
		
		// The placeholder gets extra nested outlines, and its content drops 4 px.
		if (message == null) {
			g.setColor(0xcfcfcf);
			g.drawRoundRect(startX0, startY + 3, boxWidth,
					height - 1 - 6, arc, arc);
			g.setColor(0x999999);
			g.drawRoundRect(startX0, startY + 4, boxWidth,
					height - 1 - 8, arc, arc);
			g.setColor(0xcfcfcf);
			g.drawRoundRect(startX0, startY + 5, boxWidth,
					height - 1 - 10, arc, arc);
			color = focus != this ? 0x999999
					: 0x5691f0;
			g.setColor(color);
			g.drawRoundRect(startX0, startY + 6, boxWidth,
					height - 1 - 12, arc, arc);
			startY += 4;
		}
		// From here startY tracks the next text baseline.
		startY += 6;
		color = focus == this && hasExpandedView ? 0xffffff
				: textColor;
		g.setColor(color);
		TextMetrics fn = message != null ? Palette
				.getHeadingFont() : font3;
		int minHeight = fn.getFontHeight();
		DrawSurface warningIcon = UiUtils.getIcon(0);
		DrawSurface starIcon = UiUtils.getIcon(1);
		if (message != null && message.selected
				&& starIcon != null)
			minHeight = Math.max(
					starIcon.getImageHeight(),
					minHeight);
		int priorityWidth = message != null ? Widget.measureText(
				font3, message.priority)
				: 0;
		String rowLabel = message == null ? UiUtils
				.replacePlaceholder(
						Config.getString(91),
						(new StringBuffer())
						.append("").append(
								collapsedCount).toString(),
						"NUM") : message.label;
		// Room for the label is the width minus 18 px of insets, minus space for the star, the
		// warning icon (each with a 6 px gap) and the priority text.
		int rowTextWidth = width - 12 - 6;
		int reservedWidth = 0;
		if (message != null) {
			if (message.selected && starIcon != null)
				reservedWidth += starIcon
				.getImageWidth() + 6;
			if (message.offline
					&& warningIcon != null)
				reservedWidth += warningIcon
				.getImageWidth() + 6;
			reservedWidth += priorityWidth;
		}
		rowLabel = Widget.truncateEllipsis(rowLabel,
				fn, rowTextWidth - reservedWidth);
		// Message labels sit at the 6 px inset, while the placeholder label is centred
		// horizontally.
		int rowTextX = message != null ? 6
				: this.width / 2 - Widget.measureText(font3,
						rowLabel) / 2;
		g.setRenderer(fn);
		Widget.drawString(
				g,
				rowLabel,
				rowTextX,
				UiUtils.centerOffset(startY,
						minHeight, fn
						.getFontHeight()));
		if (message != null) {
			g.setRenderer(font3);
			color = focus != this
					|| !hasExpandedView ? 0x666666
							: 0xffffff;
			// Priority text is right-aligned 6 px from the edge. The warning icon goes left of it
			// and the star left of that.
			int iconRightEdge = width - 1 - 6
					- priorityWidth;
			g.setColor(color);
			Widget
			.drawString(
					g,
					message.priority,
					iconRightEdge,
					UiUtils
					.centerOffset(
							startY,
							minHeight,
							font3
							.getFontHeight()));
			if (message.offline
					&& warningIcon != null) {
				iconRightEdge -= 6
				+ warningIcon
				.getImageWidth();
				Widget.drawImage(
						g,
						warningIcon,
						iconRightEdge,
						UiUtils
						.centerOffset(
								startY,
								minHeight,
								warningIcon
								.getImageHeight()));
			}
			if (message.selected
					&& starIcon != null)
				Widget
				.drawImage(
						g,
						starIcon,
						iconRightEdge
						- (6 + starIcon
								.getImageWidth()),
								UiUtils
								.centerOffset(
										startY,
										minHeight,
										starIcon
										.getImageHeight()));
		}
		startY += minHeight;
		if (!hasExpandedView) {
			g.setColor(0);
			g.setRenderer(font3);
			Widget.drawString(g, wrappedText, 6,
					startY);
			startY += font3.getFontHeight();
			// paint records where attachments start so pointer hits and visibility flags can
			// locate them.
			attachmentTop = startY;
			if (attachments != null) {
				for (int i = 0; i < attachments.length; i++) {
					// Highlights an attachment row only when it is selected and this row has
					// focus.
					boolean highlighted = getSelectedIndex() == i
							&& focus == this;
					int h = paintItem(g, 6, startY,
							highlighted, i);
					startY += h;
				}

			}
			// The 12 px gap is followed by the superclass drawing the link items.
			startY += 12;
			super.paint(g, startX, startY, width,
					height, focus);
		}
	}

	private ConversationScreen mailView;

	/**
	 * Stays -1 on message rows. On the placeholder it is the hidden-message count shown through
	 * NUM.
	 */
	public int collapsedCount = -1;

	public GmailMidlet message;

	private String wrappedText;

	private int textColor;

	private TextMetrics font3;

	public int rowIndex;

	private HyperLinkItem attachments[];

	/**
	 * Stays -1 until an expanded paint sets it.
	 */
	private int attachmentTop;

	private int shownAttachment = -1;
}
