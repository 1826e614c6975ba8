package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;

public class Widget {
   public AppCanvas canvas;
   private int backgroundColor;
   public int color;
   public int width;
   public int height;
   public boolean visible;
   public volatile int focusIndex;
   public int gap;
   public int topMargin;
   public int padding;
   public MenuScreen overlay;
   public MenuScreen subMenu;
   public Command leftCommand;
   public Command rightCommand;
   public CommandListener commandListener;
   public ScrollBar scrollBar;
   public volatile Vector items;
   private final Vector visibleSlots;
   private boolean layoutDirty;
   public Rect bounds;
   public Rect contentArea;
   private boolean fixedHeight;
   private boolean fixedWidth;
   public boolean scrollOnKeys;
   private Rect viewport;
   public boolean smoothScroll;
   public boolean scrollToFocus;
   public int maxContentWidth;
   public int contentHeight;
   public boolean wrapFocus;
   public boolean handled;

   public final int getContentWidth() {
      if (this.layoutDirty) {
         this.contentArea = this.computeContentArea();
      }

      return this.contentArea.width;
   }

   public final int getContentHeight() {
      if (this.layoutDirty) {
         this.contentArea = this.computeContentArea();
      }

      return this.contentArea.height;
   }

   public void paint(DrawSurface g) {
      if (this.focusIndex == -1) {
         this.setFocusIndex(this.findEdgeIndex(16));
      }

      if (this.layoutDirty) {
         this.contentArea = this.computeContentArea();
      }

      this.scrollBar.paintFrame(g, this.contentArea);
      Rect clipArea = this.contentArea.copy();
      clipArea.x += this.scrollBar.getInset(4);
      clipArea.y += this.scrollBar.getInset(16);
      clipArea.width -= this.scrollBar.getInset(4);
      clipArea.width -= this.scrollBar.getInset(8);
      clipArea.height -= this.scrollBar.getInset(16);
      clipArea.height -= this.scrollBar.getInset(32);
      this.viewport.width = clipArea.width;
      this.viewport.height = clipArea.height;
      g.setColor(this.color);
      g.fillRect(clipArea.x, clipArea.y, clipArea.width, clipArea.height);
      Rect savedClip = Rect.fromClip(g);
      g.clipRect(clipArea.x, clipArea.y, clipArea.width, clipArea.height);
      g.translate(clipArea.x - this.viewport.x, clipArea.y - this.viewport.y);
      LabelWidget focusedWidget = null;
      if (this.focusIndex != -1) {
         ScrollBar focusedItem = this.getItemLayout(this.focusIndex);
         if (null != focusedItem) {
            focusedWidget = focusedItem.parent;
         }
      }

      Vector visis = this.visibleSlots;
      Rect viewportBounds = new Rect(g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight());
      int startIndex;
      int count = visis.size();
      if (count != 0) {
         // binary search for a line that overlaps the visible range
         int h = count - 1;
         int l = 0;

         while(l <= h) {
            int m = l + (h - l) / 2;
            if (compareToRange(viewportBounds, visis, m) <= 0) {
               h = m - 1;
            } else {
               l = m + 1;
            }
         }

         if (l < count && compareToRange(viewportBounds, visis, l) == 0) {
            int nextStart = findLineStart(visis, l);

            // walk back to the first line that still overlaps
            do {
               startIndex = nextStart;
               if (startIndex - 1 < 0) {
                  break;
               }

               nextStart = findLineStart(visis, startIndex - 1);
            } while(compareToRange(viewportBounds, visis, nextStart) == 0);

            if (!intersects(viewportBounds, (ScrollBar)visis.elementAt(startIndex))) {
               ++startIndex;

               while(true) {
                  if (startIndex < visis.size()) {
                     ScrollBar slot = (ScrollBar)visis.elementAt(startIndex);
                     int style = slot.style;
                     if ((style & 2) == 0) {
                        if (!intersects(viewportBounds, slot)) {
                           ++startIndex;
                           continue;
                        }

                        break;
                     }
                  }

                  startIndex = -1;
                  break;
               }
            }
         } else {
            startIndex = -1;
         }
      } else {
         startIndex = -1;
      }

      if (startIndex >= 0) {
         boolean lineDrawn = false;

         for(int k = startIndex; k < visis.size(); ++k) {
            ScrollBar slot = (ScrollBar)visis.elementAt(k);
            int style = slot.style;
            if ((style & 2) != 0) {
               lineDrawn = false;
            }

            if (!intersects(viewportBounds, slot)) {
               if (k >= visis.size() - 1) {
                  break;
               }

               if ((((ScrollBar)visis.elementAt(k + 1)).style & 2) == 0 || lineDrawn) {
                  continue;
               }

               break;
            }

            Rect slotBounds = slot.bounds;
            LabelWidget widget = slot.parent;
            lineDrawn = true;
            if (widget.visible) {
               widget.paint(g, slotBounds, focusedWidget);
            }
         }
      }

      g.translate(this.viewport.x - clipArea.x, this.viewport.y - clipArea.y);
      Rect.restoreClip(g, savedClip);
      if (this.isScrollable()) {
         int start = 100 * this.viewport.y / this.contentHeight;
         int scrollY = 100 * (this.viewport.y + this.viewport.height) / this.contentHeight;
         if (scrollY > 100) {
            scrollY = 100;
         }

         g.translate(clipArea.x, clipArea.y);
         this.scrollBar.paintThumb(g, start, scrollY);
         g.translate(-clipArea.x, -clipArea.y);
      }

      if (!(this instanceof MenuScreen)) {
         if (!Config.simpleMode) {
            String rightStr = Config.getString(246);
            String leftStr = Config.getString(25);
            if (!this.isSubMenuOpen()) {
               if (null != this.overlay) {
                  String overlayTitle = this.overlay.title;
                  return;
               }

               if (null != this.leftCommand) {
                  leftStr = this.leftCommand.getLabel();
               } else {
                  leftStr = null;
               }

               if (null == this.subMenu) {
                  if (null != this.rightCommand) {
                     rightStr = this.rightCommand.getLabel();
                  } else {
                     rightStr = null;
                  }
               } else {
                  rightStr = this.subMenu.title;
               }
            }

            this.drawSoftLabels(g, 0, this.contentArea.y + this.getContentHeight(), this.width, getSafeRowHeight(), leftStr, rightStr);
         }

         if (null != this.overlay) {
            String overlayTitle = this.overlay.title;
            return;
         }

         if (null != this.subMenu && this.subMenu.visible) {
            this.subMenu.paint(g);
         }
      }

   }

   private void layoutItems(Rect area) {
      int setToMax = area.y;
      this.visibleSlots.removeAllElements();
      this.maxContentWidth = 0;
      int y = 0;
      int x = 0;
      int centerLine = 0;

      for(int i = 0; i < this.items.size(); ++i) {
         ScrollBar slot = this.getItemLayout(i);
         Rect rect = slot.bounds;
         LabelWidget btn = slot.parent;
         if (btn.visible) {
            this.visibleSlots.addElement(slot);
            int style = slot.style;
            int alignRight = (style & 8) != 0 ? 1 : 0;
            int alignMiddle = (style & 32) != 0 ? 1 : 0;
            if ((style & 64) != 0) {
               centerLine = 1;
            }

            int rightAlignX = area.x + area.width - btn.getWidth();
            int midAlignX = area.x + (area.width + 1 - btn.getWidth()) / 2;
            if ((style & 2) != 0 && i > 0) {
               if (centerLine != 0) {
                  // vertically center the flagged items of the finished line
                  for(int j = i - 1; j >= 0; --j) {
                     ScrollBar prevSlot = this.getItemLayout(j);
                     if ((prevSlot.style & 64) != 0) {
                        Rect rc = prevSlot.bounds;
                        rc.y += (y - rc.height) / 2;
                     }

                     if ((prevSlot.style & 2) != 0) {
                        break;
                     }
                  }
               }

               setToMax += this.topMargin + y;
               y = 0;
               centerLine = 0;
               x = 0;
            }

            rect.y = setToMax;
            if (alignRight == 0) {
               if (alignMiddle == 0) {
                  rect.x = area.x + x;
                  if (i > 0 && (style & 4) != 0) {
                     rect.x += this.gap;
                  }
               } else {
                  rect.x = midAlignX;
               }
            } else {
               rect.x = rightAlignX;
            }

            rect.width = Math.min(area.width - rect.x + area.x, btn.getWidth());
            rect.height = btn.getHeight();
            x = rect.x + rect.width - area.x;
            this.maxContentWidth = Math.max(this.maxContentWidth, x);
            y = Math.max(y, rect.height);
         } else {
            rect.x = area.x + x;
            rect.y = setToMax;
            rect.width = 0;
            rect.height = 0;
         }
      }

      this.contentHeight = setToMax + y - area.y;
      if (this.scrollToFocus) {
         this.scrollFocusIntoView(16);
      }

      this.layoutDirty = false;
   }

   private static int compareToRange(Rect visibleRange, Vector visibleSlots, int i) {
      int start = findLineStart(visibleSlots, i);
      ScrollBar slot = (ScrollBar)visibleSlots.elementAt(start);
      Rect box = slot.bounds;
      Rect union = new Rect(box.x, box.y, box.width, box.height);

      for(int j = start + 1; j < visibleSlots.size(); ++j) {
         ScrollBar slot2 = (ScrollBar)visibleSlots.elementAt(j);
         int style2 = slot2.style;
         if ((style2 & 2) != 0) {
            break;
         }

         Rect rc = slot2.bounds;
         if (rc.x < union.x) {
            union.x = rc.x;
         }

         if (rc.y < union.y) {
            union.y = rc.y;
         }

         if (rc.x + rc.width > union.x + union.width) {
            union.width = rc.x + rc.width - union.x;
         }

         if (rc.y + rc.height > union.y + union.height) {
            union.height = rc.y + rc.height - union.y;
         }
      }

      int viewEnd = visibleRange.y + visibleRange.height;
      int unionEnd = union.y + union.height;
      if (viewEnd > union.y) {
         return visibleRange.y < unionEnd ? 0 : 1;
      } else {
         return -1;
      }
   }

   public void handlePointer(int x, int y) {
      Rect scrollRect = this.scrollBar.getBounds();
      if (this.isScrollable() && scrollRect.x > 0 && x >= scrollRect.x - ScrollBar.SCROLL_WIDTH) {
         if (y < scrollRect.y) {
            this.scroll(1);
         } else if (y > scrollRect.y + scrollRect.height) {
            this.scroll(6);
         }
      } else {
         x += this.viewport.x;
         y += this.viewport.y;

         for(int i = 0; i < this.items.size(); ++i) {
            ScrollBar slot = this.getItemLayout(i);
            Rect bounds = slot.bounds;
            LabelWidget parent = slot.parent;
            if (parent.visible && parent.isFocusable()) {
               int top = bounds.y;
               int bottom = top + bounds.height;
               if (top <= y && y <= bottom) {
                  int left = bounds.x;
                  int right = left + bounds.width;
                  if (left <= x && x <= right) {
                     this.setFocusIndex(i);
                     this.onItemClicked(parent, x, y);
                     return;
                  }
               }
            }
         }
      }

   }

   private void scroll(int keyCode) {
      if (this.isScrollable()) {
         int scrollStep = this.viewport.height - (this.smoothScroll ? Palette.getBodyFont().getFontHeight() : 0);
         if (keyCode == 1) {
            scrollStep *= -1;
         }

         int newScrollY;
         if (!this.smoothScroll && this.getFocusedItem() != null) {
            ScrollBar focusedSlot = this.getFocusedItem();
            Rect bounds = focusedSlot.bounds;
            newScrollY = bounds.y + (keyCode == 1 ? bounds.height : 0) + scrollStep;
         } else {
            newScrollY = this.viewport.y + scrollStep;
         }

         ScrollBar focusedSlot;
         Rect bounds;
         do {
            focusedSlot = this.getFocusedItem();
            if (focusedSlot == null) {
               break;
            }

            bounds = focusedSlot.bounds;
            if (keyCode == 6) {
               if (bounds.y + bounds.height > newScrollY) {
                  break;
               }
            } else if (bounds.y < newScrollY) {
               break;
            }
         } while(this.focusNextSelectable(keyCode));

         if (!this.smoothScroll) {
            this.alignFocusTo(keyCode == 1 ? 16 : 32);
         } else {
            this.viewport.y = newScrollY;
         }

         this.clampViewport();
      } else {
         this.setFocusIndex(this.findEdgeIndex(keyCode == 1 ? 16 : 32));
      }

   }

   private void moveFocus(int keyCode) {
      boolean scrollInView = true;
      if (!this.smoothScroll) {
         if (this.focusNextSelectable(keyCode)) {
            ScrollBar newFocus = this.getItemLayout(this.focusIndex);
            scrollInView = false;
            if (newFocus != null) {
               int newKeyCode = keyCode;
               if (this.wrapFocus) {
                  // focus wrapped around: align to the opposite edge
                  if (keyCode == 6 && this.focusIndex == this.findFirstSelectable()) {
                     newKeyCode = 1;
                  } else if (keyCode == 1 && this.focusIndex == this.findLastSelectable()) {
                     newKeyCode = 6;
                  }
               }

               boolean inView = newKeyCode != 1 ? this.isBottomInView(newFocus) : this.isTopInView(newFocus);
               if (!inView) {
                  this.alignFocusTo(newKeyCode == 1 ? 16 : 32);
               }
            }
         }
      } else {
         ScrollBar focus = this.getItemLayout(this.focusIndex);
         if (focus != null) {
            Rect bounds = focus.bounds;
            int midScreen = keyCode == 1 ? (bounds.y >= this.viewport.y ? 1 : 0) : (bounds.y + bounds.height > this.viewport.y + this.viewport.height ? 0 : 1);
            if (midScreen != 0) {
               scrollInView = !this.focusNextSelectable(keyCode);
            }
         }
      }

      if (scrollInView) {
         int scrollStep = this.getScrollStep();
         if (keyCode == 1) {
            scrollStep *= -1;
         }

         this.viewport.y += scrollStep;
      }

      this.clampViewport();
   }

   public final void alignFocusTo(int keyCode) {
      ScrollBar focusedSlot = this.getItemLayout(this.focusIndex);
      if (focusedSlot != null && (keyCode == 16 || keyCode == 32)) {
         Rect bounds = focusedSlot.bounds;
         if (keyCode == 16) {
            this.viewport.y = bounds.y;
            if (this.viewport.y == this.padding) {
               this.viewport.y = 0;
            }
         } else {
            int bottom = bounds.y + bounds.height;
            this.viewport.y = bottom - this.viewport.height;
            if (bottom == this.contentHeight + this.padding) {
               this.viewport.y += this.padding;
            }
         }

         this.clampViewport();
      }

   }

   public void dispatchKey(int keyCode) {
      this.handled = false;
      int rawKeyCode = Config.getPlatform().translateKey(this.canvas, keyCode);
      if (null == this.overlay) {
         if (keyCode == Config.softLeft && (null == this.subMenu || !this.subMenu.visible)) {
            MenuScreen activeOverlay = this.overlay;
         }

         if (!this.handled) {
            if (null != this.subMenu && this.subMenu.visible) {
               this.handled = true;
               this.subMenu.handleKey(keyCode, rawKeyCode);
            } else if (keyCode == Config.softRight) {
               this.prepareMenu();
               if (this.subMenu != null) {
                  this.handled = true;
                  this.subMenu.visible = true;
               }
            }
         }

         if (!this.handled && null != this.commandListener && keyCode == Config.softLeft) {
            this.handled = true;
            if (this.leftCommand != null) {
               this.commandListener.commandAction(this.leftCommand, this.canvas);
            }
         }

         if (!this.handled && null != this.commandListener && keyCode == Config.softRight) {
            this.handled = true;
            if (this.rightCommand != null) {
               this.commandListener.commandAction(this.rightCommand, this.canvas);
            }
         }

         if (!this.handled) {
            LabelWidget btn = this.getFocusedWidget();
            if (null != btn) {
               this.handled = btn.handleEvent(keyCode, rawKeyCode);
            }

            if (!this.handled) {
               if (rawKeyCode == 6) {
                  this.moveFocus(6);
                  this.handled = true;
                  return;
               }

               if (rawKeyCode == 1) {
                  this.moveFocus(1);
                  this.handled = true;
               } else {
                  if (rawKeyCode == 2 && this.scrollOnKeys) {
                     this.scroll(1);
                     this.handled = true;
                     return;
                  }

                  if (rawKeyCode == 5 && this.scrollOnKeys) {
                     this.scroll(6);
                     this.handled = true;
                     return;
                  }

                  if (Config.getPlatform().isMenuKey(this.canvas, keyCode)) {
                     this.handled = true;
                     if (btn instanceof ItemListener) {
                        btn.onItemChanged(btn);
                        return;
                     }
                  }
               }
            }
         }
      } else {
         String overlayTitle = this.overlay.title;
      }

   }

   private int findEdgeIndex(int direction) {
      if (direction != 16 && direction != 32) {
         return -1;
      } else {
         int startIndex = direction == 16 ? 0 : this.items.size() - 1;
         int step = direction == 16 ? 1 : -1;
         int i = startIndex;

         while(i < this.items.size() && i >= 0) {
            if (this.isSelectable(i)) {
               return i;
            }

            i += step;
         }

         return -1;
      }
   }

   public final boolean focusNextSelectable(int keyCode) {
      int inc = 0;
      if (keyCode == 1) {
         if (this.focusIndex == this.findFirstSelectable()) {
            if (this.wrapFocus) {
               this.setFocusIndex(this.findLastSelectable());
               return true;
            }

            return false;
         }

         inc = -1;
      } else if (keyCode == 6) {
         if (this.focusIndex == this.findLastSelectable()) {
            if (this.wrapFocus) {
               this.setFocusIndex(this.findFirstSelectable());
               return true;
            }

            return false;
         }

         inc = 1;
      }

      int index = this.focusIndex;

      do {
         index += inc;
      } while(!this.isSelectable(index) && index > 0 && index + 1 < this.items.size());

      if (this.isSelectable(index)) {
         this.setFocusIndex(index);
         return true;
      } else {
         return false;
      }
   }

   public static String truncateText(String text, TextMetrics renderer, int width, boolean squeezeSpaces) {
      int stringLen = text.length();
      if (stringLen != 0 && width != 0) {
         int textWidth = measureText(renderer, text);
         if (textWidth < width) {
            return text;
         } else {
            String dot;
            if (stringLen <= 2) {
               if (stringLen == 2) {
                  dot = "..";
               } else {
                  dot = ".";
               }
            } else {
               dot = "...";
            }

            boolean previousWasSpace = false;
            int dotSize = measureText(renderer, dot);
            int maxWidth = Math.max(width - dotSize, 0);
            StringBuffer finalTite = new StringBuffer("");
            int i = 0;

            while(true) {
               if (measureText(renderer, finalTite.toString()) > maxWidth) {
                  finalTite.deleteCharAt(finalTite.length() - 1);
                  break;
               }

               if (i >= stringLen - 1) {
                  break;
               }

               char c = text.charAt(i);
               if (squeezeSpaces) {
                  if (!isSpace(c)) {
                     previousWasSpace = false;
                     finalTite.append(c);
                  } else if (!previousWasSpace) {
                     previousWasSpace = true;
                     finalTite.append(' ');
                  }
               } else {
                  finalTite.append(c);
               }

               ++i;
            }

            finalTite.append(dot);
            return finalTite.toString();
         }
      } else {
         return text;
      }
   }

   public static String cutToWidth(String text, TextMetrics renderer, int width) {
      if (text == null || text.length() != 0 && width != 0) {
         if (measureText(renderer, text) < width) {
            return text;
         } else {
            StringBuffer finalTite = new StringBuffer();

            for(int i = 0; i < text.length(); ++i) {
               finalTite.append(text.charAt(i));
               if (measureText(renderer, finalTite.toString()) > width) {
                  finalTite.deleteCharAt(finalTite.length() - 1);
                  break;
               }
            }

            return finalTite.toString();
         }
      } else {
         return text;
      }
   }

   public static String truncateWithSuffix(String text, TextMetrics renderer, int width, String suffix) {
      if (text.endsWith(suffix)) {
         int suffixWidth = measureText(renderer, suffix);
         if (suffixWidth > width) {
            return cutToWidth(suffix, renderer, width);
         }

         String baseText = text.substring(0, text.length() - suffix.length());
         return truncateEllipsis(baseText, renderer, width - suffixWidth) + suffix;
      }

      return truncateEllipsis(text, renderer, width);
   }

   public static String truncateKeepExtension(String fileName, TextMetrics renderer, int width) {
      int extIndex = fileName.lastIndexOf('.');
      String suffix = "";
      int suffixSize = 0;
      if (extIndex > 0 && fileName.length() - extIndex <= 5 && extIndex > 2) {
         String baseName = fileName.substring(0, extIndex - 2);
         suffix = fileName.substring(extIndex - 2, fileName.length());
         suffixSize = measureText(renderer, suffix);
         fileName = baseName;
      }

      return truncateEllipsis(fileName, renderer, width - suffixSize) + suffix;
   }

   public static int[] drawOrMeasureLines(DrawSurface g, TextMetrics renderer, String[] lines, int x, int y, Config platform) {
      int width = 0;
      int height = 0;
      int[] _tempInt = new int[2];

      for(int i = 0; i < lines.length; ++i) {
         String _line = lines[i];
         drawOrMeasureSegment(g, renderer, _line, x, y + height, _tempInt, platform);
         width = Math.max(width, _tempInt[0]);
         height += _tempInt[1];
      }

      _tempInt[0] = width;
      _tempInt[1] = height;
      return _tempInt;
   }

   public static void drawArrow(DrawSurface g, int x, int y, int size, int color, int direction) {
      int d = size / 2;
      switch(direction) {
      case 1:
         y -= d;
         break;
      case 2:
         x -= d;
         break;
      case 5:
         x += d;
         break;
      case 6:
         y += d;
         break;
      default:
         return;
      }

      g.setColor(color);
      int ilen = 1;

      while(size-- > 0) {
         if (direction != 2 && direction != 5) {
            g.drawLine(x, y, x + ilen - 1, y);
         } else {
            g.drawLine(x, y, x, y + ilen - 1);
         }

         if (direction != 2 && direction != 1) {
            ilen += 2;
            --y;
            --x;
         } else {
            ++y;
            ++x;
            ilen -= 2;
         }
      }

   }

   public static void drawCheckMark(DrawSurface g, int x, int y, int boxPixelSize, int color) {
      int olddColor = g.getColor();
      g.setColor(color);

      try {
         int adjust = boxPixelSize < 20 ? 1 : 2;

         for(int i = 0; i <= boxPixelSize / 6; ++i) {
            drawCheckMarkStroke(g, x + adjust, y + adjust, boxPixelSize - 2 * adjust - 1, i);
            if (i > 0) {
               drawCheckMarkStroke(g, x + adjust, y + adjust, boxPixelSize - 2 * adjust - 1, -i);
            }
         }
      } finally {
         g.setColor(olddColor);
      }

   }

   public final Rect computeContentArea() {
      Rect check = new Rect(this.padding, this.padding, this.bounds.width - this.scrollBar.getInset(4) - this.scrollBar.getInset(8) - this.padding * 2, this.bounds.height - this.scrollBar.getInset(16) - this.scrollBar.getInset(32) - this.padding * 2);
      this.layoutItems(check);
      if (this.contentHeight > check.height) {
         check.width -= this.getScrollBarWidth();
         this.layoutItems(check);
         check.width += this.getScrollBarWidth();
      }

      Rect contentRect = this.bounds.copy();
      if (this.fixedHeight) {
         contentRect.height = Math.min(contentRect.height, this.contentHeight + this.scrollBar.getInset(16) + this.scrollBar.getInset(32) + 2 * this.padding);
      }

      if (this.fixedWidth) {
         contentRect.width = Math.min(contentRect.width, this.maxContentWidth + this.scrollBar.getInset(8) + this.scrollBar.getInset(4) + 2 * this.padding);
      }

      return contentRect;
   }

   private void clampViewport() {
      if (this.viewport.y >= 0 && this.isScrollable()) {
         boolean limitReached = this.viewport.y + this.viewport.height >= this.contentHeight + 2 * this.padding;
         if (limitReached) {
            this.viewport.y = Math.max(0, this.contentHeight + 2 * this.padding - this.viewport.height);
         }
      } else {
         this.resetViewportY();
      }

   }

   public final boolean isScrollable() {
      return this.viewport.height < this.contentHeight + 2 * this.padding;
   }

   public final boolean isTopInView(ScrollBar topEl) {
      Rect b = topEl.bounds;
      int topY = b.y;
      return topY >= this.viewport.y && topY <= this.viewport.y + this.viewport.height;
   }

   public final boolean isBottomInView(ScrollBar bottomEl) {
      Rect b = bottomEl.bounds;
      return b.y + b.height <= this.viewport.y + this.viewport.height && b.y + b.height >= this.viewport.y;
   }

   private static boolean intersects(Rect rect, ScrollBar slot) {
      Rect intersection = slot.bounds;
      int y2 = rect.y + rect.height;
      int y4 = intersection.y + intersection.height;
      return intersection.y < y2 && y4 > rect.y;
   }

   private boolean isSelectable(int itemPos) {
      if (itemPos >= 0 && itemPos < this.items.size()) {
         LabelWidget item = this.getItem(itemPos);
         return item.visible && item.isFocusable();
      } else {
         return false;
      }
   }

   public final void scrollFocusIntoView(int keyCode) {
      if (this.focusIndex != -1) {
         ScrollBar focusedItemPos = this.getItemLayout(this.focusIndex);
         if (null != focusedItemPos && !intersects(this.viewport, focusedItemPos)) {
            this.alignFocusTo(keyCode);
         }
      }

   }

   public final void removeItem(int index) {
      this.items.removeElementAt(index);
      if (this.focusIndex >= this.items.size() && !this.focusNextSelectable(1)) {
         this.focusIndex = -1;
      }

      this.layoutDirty = true;
   }

   public final void setItemCount(int size) {
      if (size >= 0 && size < this.size()) {
         this.items.setSize(size);
         if (this.focusIndex >= size) {
            this.focusIndex = -1;
         }

         this.layoutDirty = true;
      }

   }

   public void setFocusIndex(int newIndex) {
      this.focusIndex = newIndex;
      if (newIndex >= 0 && newIndex < this.size()) {
         this.getItem(newIndex).update();
      }

   }

   public final void setSubMenu(MenuScreen menu) {
      this.subMenu = menu;
      if (this.subMenu != null) {
         this.subMenu.focusIndex2 = -1;
      }

   }

   public final LabelWidget getFocusedWidget() {
      int size = this.items.size();
      if (this.focusIndex >= 0 && size > 0 && this.focusIndex < size) {
         return this.getItem(this.focusIndex);
      } else {
         return null;
      }
   }

   public final ScrollBar getItemLayout(int index) {
      if (this.items.size() != 0 && index >= 0) {
         if (index >= this.items.size()) {
            new StringBuffer().append("ERROR ").append(index).append(" > ").append(this.items.size()).toString();
         }

         ScrollBar slot = (ScrollBar)this.items.elementAt(index);
         if (null == slot) {
            new StringBuffer().append("WIDGET LOCATION NOT CALCULATED FOR ").append(index).toString();
         }

         return slot;
      } else {
         return null;
      }
   }

   public final void focusWidget(LabelWidget target) {
      for(int i = 0; i < this.items.size(); ++i) {
         if (target == this.getItem(i)) {
            this.setFocusIndex(i);
            break;
         }
      }

   }

   public final void addWidget(LabelWidget widget, int widgetType) {
      if ((widgetType & 4) == 0 && (widgetType & 2) == 0) {
         widgetType |= 2;
      }

      this.items.addElement(new ScrollBar(widget, widgetType));
      this.layoutDirty = true;
   }

   public final void insertWidget(LabelWidget widget, int index) {
      this.items.insertElementAt(new ScrollBar(widget, 2), index);
      this.layoutDirty = true;
   }

   public final void setPadding(int newPadding) {
      this.padding = newPadding;
      this.layoutDirty = true;
   }

   public void setFrameStyle(int scrollBarWidth) {
      this.scrollBar.setStyle(scrollBarWidth);
      this.layoutDirty = true;
   }

   public Widget(AppCanvas canvas, int width, int height) {
      this.focusIndex = -1;
      this.items = new Vector();
      this.visibleSlots = new Vector();
      this.color = 16777215;
      this.backgroundColor = 14474460;
      this.visible = true;
      this.gap = 2;
      this.topMargin = 0;
      this.padding = 0;
      this.layoutDirty = true;
      this.scrollBar = null;
      this.bounds = new Rect();
      this.contentArea = new Rect();
      this.scrollOnKeys = false;
      this.smoothScroll = false;
      this.scrollToFocus = true;
      this.maxContentWidth = 0;
      this.contentHeight = 0;
      this.wrapFocus = false;
      this.handled = false;
      this.initialize(canvas, width, height);
   }

   public final void initialize(AppCanvas canvas, int width, int height) {
      this.canvas = canvas;
      this.bounds.width = width;
      this.width = width;
      this.bounds.height = height;
      this.height = height;
      this.scrollBar = new ScrollBar(this);
      this.viewport = new Rect(0, 0, this.width, this.height);
   }

   public final void setBoundsAndPaint(DrawSurface g, int x, int y, int width, int height) {
      Rect newBounds = new Rect(x, y, width, height);
      if (!this.bounds.equals(newBounds)) {
         this.bounds = newBounds;
         this.layoutDirty = true;
      }

      this.paint(g);
   }

   public static DrawSurface createImage(byte[] bytes, int offset, int length) {
      try {
         return Config.getPlatform().getImageFactory().createImage(bytes, offset, length);
      } catch (Exception e) {
         ErrorLog.logError("UI", e);
         return null;
      }
   }

   public static String truncateKeepSuffix(String text, TextMetrics renderer, int width) {
      String suffix = "";
      int suffixStart = findCountSuffixStart(text);
      if (suffixStart > 0) {
         suffix = text.substring(suffixStart, text.length());
      }

      return truncateWithSuffix(text, renderer, width, suffix);
   }

   public static String[] wrapText(TextMetrics renderer, String text, int width, int maxLines, Config platform) {
      return platform != null ? wrapTextLines(renderer, text, width, maxLines, platform, false) : new String[0];
   }

   public final boolean isSubMenuOpen() {
      MenuScreen activeMenu = this.overlay;
      return this.subMenu != null && this.subMenu.visible;
   }

   public final int getScrollBarWidth() {
      return this.isScrollable() ? this.scrollBar.getScrollWidth() : 0;
   }

   public static int getSafeRowHeight() {
      return !Config.simpleMode ? getRowHeight() : 0;
   }

   public static int findCountSuffixStart(String name) {
      return name.endsWith(")") ? name.lastIndexOf(32, name.lastIndexOf(40)) : -1;
   }

   private static boolean isSpace(char c) {
      return c == ' ';
   }

   private static int findLineStart(Vector visibleSlots, int index) {
      int fst = index;

      while(fst >= 0 && (((ScrollBar)visibleSlots.elementAt(fst)).style & 2) == 0) {
         --fst;
      }

      return fst >= 0 ? fst : 0;
   }

   public final LabelWidget getItem(int p) {
      ScrollBar slot = (ScrollBar)this.items.elementAt(p);
      return slot.parent;
   }

   public boolean handleKeyEvent(int keyCode, int charCode) {
      this.handled = false;
      this.dispatchKey(keyCode);
      return this.handled;
   }

   public final int findFirstSelectable() {
      return this.findEdgeIndex(16);
   }

   public final int findLastSelectable() {
      return this.findEdgeIndex(32);
   }

   public final int getViewportY() {
      return this.viewport.y;
   }

   public final int getViewportHeight() {
      return this.viewport.height;
   }

   public final int size() {
      return this.items.size();
   }

   public int getScrollStep() {
      return Palette.getBodyFont().getFontHeight();
   }

   public static int getRowHeight() {
      return Palette.getHeadingFont().getFontHeight() + 6;
   }

   public static int measureText(TextMetrics renderer, String text) {
      return renderer.stringWidth(text);
   }

   public static int measureChar(TextMetrics renderer, char c) {
      return renderer.charWidth(c);
   }

   public static void drawString(DrawSurface g, String text, int x, int y) {
      g.drawText(text, x, y);
   }

   public static void drawImage(DrawSurface g, DrawSurface image, int x, int y) {
      g.drawImage(image, x, y);
   }

   public void onItemClicked(LabelWidget item, int pointX, int pointY) {
      this.dispatchKey(Config.fire);
   }

   public static void setColorRgb(DrawSurface g, int r, int ig, int b) {
      g.setColor(r << 16 | ig << 8 | b);
   }

   public static void drawCorners(DrawSurface g, int color, int x1, int x2, int y1, int y2) {
      g.setColor(color);
      g.drawLine(x1, y1, x1, y1);
      g.drawLine(x1, y2, x1, y2);
      g.drawLine(x2, y1, x2, y1);
      g.drawLine(x2, y2, x2, y2);
   }

   public static void drawBevel(DrawSurface g, int color, int cornerColor, int x1, int x2, int y1, int y2) {
      g.setColor(color);
      g.drawLine(x1, y1, x1 + 1, y1);
      g.drawLine(x1, y1, x1, y1 + 1);
      g.drawLine(x1, y2, x1, y2 - 1);
      g.drawLine(x1, y2, x1 + 1, y2);
      g.drawLine(x2, y1, x2 - 1, y1);
      g.drawLine(x2, y1, x2, y1 + 1);
      g.drawLine(x2, y2, x2 - 1, y2);
      g.drawLine(x2, y2, x2, y2 - 1);
      drawCorners(g, cornerColor, x1, x2, y1, y2);
   }

   private static void drawCheckMarkStroke(DrawSurface g, int x, int y, int size, int offset) {
      int w = -size / 8;
      int h = -size / 4;
      int y1 = y + size;
      int midX = x + size / 2;
      int y2 = y + size / 2;
      int y3 = y + size * 3 / 4;
      int x4 = x + size;
      g.drawLine(midX + w, y1 + h - offset, x4 + w, y2 + h - offset);
      g.drawLine(midX + w, y1 + h - offset, x + size / 4 + w, y3 + h - offset);
   }

   public static int drawCheckBox(DrawSurface g, int x, int y, int size, boolean selected, boolean front) {
      g.setColor(16777215);
      g.fillRect(x, y, size, size);
      int range = size * 3 / 2;

      for(int i = 0; i < range; ++i) {
         int c = 33 * i / range + 222;
         setColorRgb(g, c, c, c);
         int x1 = i <= size ? 0 : i - size;
         int y1 = i > size ? size : i;
         g.drawLine(x + x1, y + y1, x + y1, y + x1);
      }

      if (selected) {
         drawCheckMark(g, x, y, size, front ? 3892131 : 9211020);
      }

      g.setColor(11776947);
      g.drawLine(x, y + size, x + size, y + size);
      g.drawLine(x + size, y, x + size, y + size);
      g.setColor(8421504);
      g.drawLine(x, y, x + size, y);
      g.drawLine(x, y, x, y + size);
      return size;
   }

   public static void drawOrMeasureSegment(DrawSurface g, TextMetrics renderer, String segment, int x, int y, int[] tmpInt, Config platform) {
      int startIter = 0;
      int height = renderer.getFontHeight();
      int totalWidth = 0;
      int len = segment.length();
      if (g != null) {
         g.setRenderer(renderer);
      }

      int i;
      // character 1 marks an icon id in the following character
      while((i = segment.indexOf(1, startIter)) >= 0) {
         String part = segment.substring(startIter, i);
         if (g != null) {
            g.drawText(part, x + totalWidth, y);
         }

         totalWidth += renderer.stringWidth(part);
         if (i + 1 < len) {
            char id = segment.charAt(i + 1);
            if (platform.isIcon(id)) {
               height = Math.max(height, platform.iconHeight(id));
               if (g != null) {
                  platform.drawIcon(id, g, x + totalWidth, y + (height - platform.iconHeight(id)) / 2);
               }

               totalWidth += platform.iconWidth(id);
            }
         }

         startIter = i + 2;
      }

      if (startIter < len) {
         String sub = startIter != 0 ? segment.substring(startIter) : segment;
         if (g != null) {
            g.drawText(sub, x + totalWidth, y);
         }

         totalWidth += renderer.stringWidth(sub);
      }

      tmpInt[0] = totalWidth;
      tmpInt[1] = height;
   }

   public static String[] wrapTextLines(TextMetrics renderer, String text, int availableWidth, int maxLines, Config platform, boolean keepNewlines) {
      if (renderer != null && text != null && availableWidth > 0 && text.length() != 0) {
         if (maxLines <= 0) {
            maxLines = Integer.MAX_VALUE;
         }

         int len = text.length();
         int[] charWidths = new int[len + 1];
         int totalWidth = 0;

         char c;
         for(int i = 1; i <= len; ++i) {
            c = text.charAt(i - 1);
            if (c == '\u0001') {
               if (i < len) {
                  if (platform != null) {
                     charWidths[i] = platform.iconWidth(text.charAt(i));
                  } else {
                     charWidths[i] = renderer.stringWidth(text.substring(i - 1, i + 1));
                  }

                  totalWidth += charWidths[i];
                  charWidths[++i] = 0;
               } else {
                  charWidths[i] = 0;
               }
            } else {
               charWidths[i] = renderer.charWidth(c);
               totalWidth += charWidths[i];
            }
         }

         charWidths[0] = totalWidth;
         if (keepNewlines || charWidths[0] > availableWidth) {
            int firstBreak = 1;
            Vector toks = new Vector();
            int len2 = text.length();

            while(firstBreak < text.length()) {
               char prevChar = text.charAt(firstBreak - 1);
               char curChar = text.charAt(firstBreak);
               if (CacheLoader.isWordBreak(prevChar, curChar)) {
                  break;
               }

               ++firstBreak;
            }

            if (firstBreak >= text.length()) {
               firstBreak = -1;
            }

            if (keepNewlines || firstBreak >= 0 && toks.size() <= maxLines) {
               // wrap at word boundaries
               int nBroke = 0;
               int level = 1;

               while(true) {
                  int prev = nBroke;
                  if (level >= charWidths.length) {
                     break;
                  }

                  int breakingWidth = 0;
                  boolean breakOnNewLine = false;

                  // a character or icon wider than the line still gets a line of its own
                  for(; level < charWidths.length && breakingWidth + charWidths[level] <= Math.max(availableWidth, charWidths[prev + 1]); ++level) {
                     breakingWidth += charWidths[level];
                     if (keepNewlines && text.charAt(level - 1) == '\n') {
                        breakOnNewLine = true;
                        ++level;
                        break;
                     }
                  }

                  nBroke = level - 1;
                  int posClone;
                  if (breakOnNewLine && nBroke > prev) {
                     posClone = nBroke - 1;
                  } else {
                     posClone = nBroke;
                  }

                  String part = text.substring(prev, posClone);
                  int next = nBroke;

                  while(next < len2 && isSpace(text.charAt(next))) {
                     ++next;
                  }

                  if (!breakOnNewLine && next == level - 1 && level < charWidths.length) {
                     char nextChar = text.charAt(next);
                     boolean found = false;
                     int i = -1;
                     if (CacheLoader.isWordBreak(part.charAt(part.length() - 1), nextChar)) {
                        i = part.length();
                        found = true;
                     } else {
                        for(i = part.length() - 1; i >= 1; --i) {
                           char prevChar = part.charAt(i - 1);
                           char curChar = part.charAt(i);
                           if (CacheLoader.isWordBreak(prevChar, curChar)) {
                              found = true;
                              break;
                           }
                        }
                     }

                     if (found) {
                        next = prev + i;
                        part = text.substring(prev, next);
                     }
                  }

                  while(part.length() > 0 && isSpace(part.charAt(part.length() - 1))) {
                     part = part.substring(0, part.length() - 1);
                  }

                  toks.addElement(part);
                  nBroke = next;
                  level = next + 1;
               }
            }

            if (!keepNewlines && (firstBreak < 0 || toks.size() > maxLines)) {
               // wrap at any character
               int lineStart = 0;
               int wIdx = 1;
               toks.removeAllElements();

               int end;
               for(; wIdx < charWidths.length; wIdx = end + 1) {
                  for(int width = 0; wIdx < charWidths.length && width + charWidths[wIdx] <= Math.max(availableWidth, charWidths[lineStart + 1]); ++wIdx) {
                     width += charWidths[wIdx];
                  }

                  end = wIdx - 1;
                  String line = text.substring(lineStart, end);

                  while(end < len2 && isSpace(text.charAt(end))) {
                     ++end;
                  }

                  toks.addElement(line);
                  lineStart = end;
               }
            }

            String[] ret = new String[toks.size()];
            toks.copyInto(ret);
            return ret;
         } else {
            return new String[]{text};
         }
      } else {
         return new String[0];
      }
   }

   public void drawSoftLabels(DrawSurface g, int x, int y, int width, int height, String leftStr, String rightStr) {
      g.setColor(this.backgroundColor);
      g.fillRect(x, y, width, height);
      TextMetrics font = Palette.getHeadingFont();
      g.setRenderer(font);
      g.setColor(0);
      if (null != leftStr) {
         if (Config.swapSoftKeys) {
            drawString(g, leftStr, width - font.stringWidth(leftStr) - 2, y + 3);
         } else {
            drawString(g, leftStr, 2, y + 3);
         }
      }

      if (null != rightStr) {
         if (!Config.swapSoftKeys) {
            drawString(g, rightStr, width - font.stringWidth(rightStr) - 2, y + 3);
            return;
         }

         drawString(g, rightStr, 2, y + 3);
      }

   }

   public void onSizeChanged(int newWidth, int newHeight) {
   }

   public void onItemChanged(int oldItem, LabelWidget newItem) {
   }

   public void prepareMenu() {
   }

   public final void markDirty() {
      this.layoutDirty = true;
   }

   public final void clearItems() {
      this.setFocusIndex(-1);
      this.items.removeAllElements();
      this.layoutDirty = true;
   }

   public final void resetViewportY() {
      this.viewport.y = 0;
   }

   private ScrollBar getFocusedItem() {
      return this.getItemLayout(this.focusIndex);
   }

   public static DrawSurface loadImage(String name) throws java.io.IOException {
      javax.microedition.lcdui.Image stream = ResourceLoader.loadImage(name);
      return new DrawSurface(stream);
   }

   public final void addItem(LabelWidget newItem) {
      this.addWidget(newItem, 2);
   }

   public final void setOverlay(MenuScreen menu) {
      this.overlay = menu;
      MenuScreen activeOverlay = this.overlay;
   }

   public final void setFixedDimensions(boolean isFixedWidth, boolean isFixedHeight) {
      this.fixedHeight = isFixedHeight;
      this.fixedWidth = isFixedWidth;
   }

   public static int drawCheckBox(DrawSurface g, int x, int y, int size, boolean focused) {
      return drawCheckBox(g, x, y, size, focused, true);
   }

   public static void addSpacer(Widget menu, int x, int y) {
      menu.addItem(new LabelWidget(x, y));
   }

   public static String truncateEllipsis(String text, TextMetrics renderer, int width) {
      return truncateText(text, renderer, width, false);
   }

   public static int getSeparatorWidth() {
      return 3;
   }

   public final void focusItem(int index) {
      this.setFocusIndex(index);
   }
}
