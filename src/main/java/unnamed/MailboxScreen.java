/*
 * Lets the user pick which mail folders and labels appear in the shared folder menu, and builds
 * that menu. Folder keys, default visibility and display names are parallel arrays read by the
 * same index. On Save, the checked and editable boxes are copied into the static selection and
 * settings are saved. rebuildFolderMenu then refills the static menu vector that the other screens
 * refresh from.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

public final class MailboxScreen extends BaseScreen implements CommandListener {
  /**
   * Index i here matches defaultVisibility and defaultLabels, so the three arrays must keep the
   * same length and order.
   */
  private static final String[] folderKeys = {
    Labels.labelInbox,
    Labels.labelStarred,
    Labels.labelSentMail,
    Labels.labelContacts,
    Labels.labelAllMail,
    Labels.labelSpam,
    Labels.labelTrash
  };
  /**
   * Inbox and Contacts are always shown; the other five follow the user's selection.
   */
  private static final boolean[] defaultVisibility = {true, false, false, true, false, false, false};
  private static final String[] defaultLabels = {
    "Inbox",
    "Starred",
    "Sent Mail",
    "Contacts",
    "All Mail",
    "Spam",
    "Trash"
  };
  private static final String[] extraLabels = {Labels.labelLabels, Labels.labelSettingsScreen, Labels.labelAbout};

  /**
   * Shared across screens and replaced as a whole on each Save; null until it is set or first
   * rebuilt.
   */
  private static Vector selectedFolders;

  public static Vector getSelectedFolders() {
    return selectedFolders;
  }

  private static Vector folderMenuItems = new Vector();

  public static Vector getFolderMenuItems() {
    return folderMenuItems;
  }

  /**
   * Keys that are not found, such as custom labels, come back unchanged.
   */
  public static String keyToLabel(String key) {
    for (int i = 0; i < folderKeys.length; i++) {
      if (folderKeys[i].equals(key)) {
        return defaultLabels[i];
      }
    }
    return key;
  }

  public static String labelToKey(String label) {
    for (int i = 0; i < defaultLabels.length; i++) {
      if (defaultLabels[i].equals(label)) {
        return folderKeys[i];
      }
    }
    return label;
  }

  /**
   * Contacts is skipped, so it counts as non-standard, as does any key not in folderKeys.
   */
  public static boolean isStandardFolder(String key) {
    for (int i = 0; i < folderKeys.length; i++) {
      if (!Labels.labelContacts.equals(folderKeys[i])) {
        if (folderKeys[i].equals(key)) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * This is a prefix match, so longer keys that begin with the spam key also count; null gives
   * false.
   */
  public static boolean isSpamFolder(String key) {
    if (key != null) {
      if (key.startsWith(Labels.labelSpam)) {
        return true;
      }
    }
    return false;
  }

  public static boolean isTrashFolder(String key) {
    if (key != null) {
      if (key.startsWith(Labels.labelTrash)) {
        return true;
      }
    }
    return false;
  }

  private void refreshScreenMenus(int i) {
    if (AppCanvas.hasScreen(i)) {
      super.canvas.getScreen(i).refreshMenus();
    }
  }

  /**
   * Standard folders are drawn in black and custom labels in green. Starred gets the star icon
   * instead of a width cap. The box starts checked when its key is already selected.
   */
  private void addFolderItem(String labelName) {
    int color = isStandardFolder(labelName) ? 0x000000 : 0x009933;
    CheckBox box = new CheckBox(labelName, color);
    if (labelName.equals(Labels.labelStarred)) {
      DrawSurface icon = UiUtils.getIcon(1);
      if (icon != null) {
        box.setIcon(icon);
      }
    } else {
      box.setMaxWidth(super.canvas.getWidth() - scrollBar.getScrollWidth() - 10);
    }
    addItem(box);
    if (selectedFolders != null && selectedFolders.contains(labelName)) {
      box.pressed = true;
    }
  }

  public static void setSelectedFolders(Vector selectedFolders) {
    MailboxScreen.selectedFolders = selectedFolders;
  }

  public MailboxScreen() {
    super(Config.getString(209));
    color = 0xfff7d7;
    setColors(0xfad673, 0xfae8b8, 0xfaf7ed, 0xfacb4b);
    leftCommand = AppCanvas.getCommand(2);
    rightCommand = AppCanvas.getCommand(3);
    setPadding(5);
    topMargin = 2;
    commandListener = this;

    final TextBlock txt = new TextBlock(Config.getString(207));
    int maxWidth = super.canvas.getWidth() - scrollBar.getScrollWidth() - 10;
    txt.wrapLines(maxWidth);
    addItem(txt);

    CheckBox folderCheckBox;
    boolean italicItemsStarted = false;
    for (int i = 0; i < folderKeys.length; i++) {
      // A locked, checked box; being non-editable keeps it out of the list that Save builds.
      if (defaultVisibility[i]) {
        folderCheckBox = new CheckBox(folderKeys[i]);
        folderCheckBox.setEditable(false);
        folderCheckBox.pressed = true;
        addItem(folderCheckBox);
      } else {
        addFolderItem(folderKeys[i]);
      }
    }
    // Custom labels come from the message list's page keys, or from the saved selection when there
    // are none.
    Vector pages = MessageListScreen.getPageKeys();
    if (pages == null || pages.size() <= 0) {
      pages = selectedFolders != null ? selectedFolders : null;
    }
    if (pages != null) {
      int itemsCount = pages.size();
      for (int i = 0; i < itemsCount; i++) {
        String key = pages.elementAt(i).toString();
        if (!isStandardFolder(key)) {
          // The spacer and the second heading are added only once, before the first custom label.
          if (!italicItemsStarted) {
            italicItemsStarted = true;
            Widget.addSpacer(this, 1, Palette.getBodyFont().getFontHeight() / 3);
            final TextBlock txt2 = new TextBlock(Config.getString(208));
            txt2.wrapLines(maxWidth);
            addItem(txt2);
          }
          addFolderItem(key);
        }
      }
    }
  }

  /**
   * Starred gets the icon only when no count is passed. With showUnread the separator turns green,
   * and a positive count is appended in the heading font. For example, Work with 3 becomes "Work
   * (3)"; a count of zero or null leaves the plain name.
   */
  private static void addFolderEntry(String labelName, Integer numUnreadMessages, boolean showUnread) {
    final MenuItem menuItem =
        (Labels.labelInbox.equals(labelName)) ? createItem(Labels.labelInbox) : new MenuItem(labelName);
    if (Labels.labelStarred.equals(labelName) && numUnreadMessages == null) {
      final DrawSurface emailIcon = UiUtils.getIcon(1);
      if (emailIcon != null) {
        menuItem.icon = emailIcon;
      }
    }
    if (showUnread) {
      menuItem.separatorColor = 0x009933;
      if (numUnreadMessages != null && numUnreadMessages.intValue() > 0) {
        menuItem.setText(
            new StringBuffer()
                .append(labelName)
                .append(" (")
                .append(numUnreadMessages)
                .append(")")
                .toString());
        menuItem.setFont(Palette.getHeadingFont());
      }
    }
    folderMenuItems.addElement(menuItem);
  }

  /**
   * Save rebuilds the selection from scratch, then saves settings, rebuilds the menu and refreshes
   * screens 0, 6 and 3 if they exist. Every command path then closes and releases screen 7.
   */
  public final void commandAction(Command widget, Displayable displayable) {
    if (Labels.commandSave.equals(widget.getLabel())) {
      selectedFolders = new Vector();
      final int itemCount = size();
      for (int idx = 0; idx < itemCount; idx++) {
        LabelWidget menuItem = getItem(idx);
        if (menuItem instanceof CheckBox) {
          CheckBox checkboxItem = (CheckBox) menuItem;
          if (checkboxItem.pressed && checkboxItem.editable) {
            selectedFolders.addElement(checkboxItem.text);
          }
        }
      }
      SettingsScreen.saveSettings(true);
      rebuildFolderMenu();
      refreshScreenMenus(0);
      refreshScreenMenus(6);
      refreshScreenMenus(3);
      super.canvas.closeCurrent();
      super.canvas.releaseScreen(7);
      return;
    }
    super.canvas.closeCurrent();
    super.canvas.releaseScreen(7);
  }

  /**
   * Order is standard folders in array order, then selected custom labels, then search, then the
   * extra entries.
   */
  public static void rebuildFolderMenu() {
    folderMenuItems.removeAllElements();
    // With no saved selection, every folder that is hidden by default counts as selected, so a
    // first run shows all seven.
    if (selectedFolders == null) {
      selectedFolders = new Vector();
      for (int i = 0; i < folderKeys.length; i++) {
        if (!defaultVisibility[i]) {
          selectedFolders.addElement(folderKeys[i]);
        }
      }
    }
    {
      for (int i = 0; i < folderKeys.length; i++) {
        String key = folderKeys[i];
        boolean visibility = defaultVisibility[i];
        boolean selected = false;
        if (selectedFolders != null && selectedFolders.contains(key)) {
          selected = true;
        }
        if (visibility || selected) {
          addFolderEntry(key, null, false);
        }
      }
      if (selectedFolders != null) {
        Hashtable pageCounts = MessageListScreen.getPageCounts();
        final int len = selectedFolders.size();
        for (int i = 0; i < len; i++) {
          String key = (String) selectedFolders.elementAt(i);
          // If page counts exist, a label missing from them is skipped; if there are none at all,
          // the label is added without a count.
          if (!isStandardFolder(key)) {
            Integer count = null;
            if (pageCounts != null) {
              if (pageCounts.containsKey(key)) {
                count = (Integer) pageCounts.get(key);
              } else {
                continue;
              }
            }
            addFolderEntry(key, count, true);
          }
        }
      }
    }
    folderMenuItems.addElement(new MenuItem(Labels.labelSearchMail, '/', BaseScreen.getKeyImages(), false));
    {
      for (int i = 0; i < extraLabels.length; i++) {
        addFolderEntry(extraLabels[i], null, false);
      }
    }
  }
}
