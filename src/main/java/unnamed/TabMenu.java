/*
 * A tabbed container. Four parallel vectors hold each tab's label, width, x position and widget
 * list, and addTab keeps all four at the same index. paint draws the inactive tabs, the content
 * frame, then the selected tab over the frame, then only the selected tab's widgets with their
 * cursors and hints. addChild, removeChild and childCount act on the selected tab.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class TabMenu extends WidgetGroup {
  public int selectedIndex;
  private Vector tabLabels;
  private Vector tabWidths;
  private Vector tabX;
  private Vector tabItems;
  private int tabHeight;
  private int inactiveColor;
  private byte align;

  public TabMenu(int x, int y, int w, int h) {
    this.tabLabels = new Vector();
    this.tabWidths = new Vector();
    this.tabX = new Vector();
    this.tabItems = new Vector();
    // The tab strip height is the font height plus 6 pixels of padding.
    this.tabHeight = this.font.getHeight() + 6;
    this.posX = x;
    this.posY = y;
    this.width = w;
    this.height = h;
    this.background = 0x50d5ff;
    this.color = 0xffffff;
    this.inactiveColor = 0x5b5c5b;
    this.align = 0;
    // -1 means there is no tab yet; the first addTab sets it to 0.
    this.selectedIndex = -1;
  }

  public final void addTab(String tabLabel) {
    if (tabLabel != null) {
      this.tabItems.addElement(new Vector());
      this.tabLabels.addElement(tabLabel);
      this.tabWidths.addElement(new Integer(this.measureTab(tabLabel)));
      this.tabX.addElement(new Integer(0));
      this.layoutTabs();
      // Every addTab selects the first tab again.
      this.selectedIndex = 0;
    }
  }

  public final boolean addItem(int tabIndex, Widget item) {
    if (this.isValidIndex(tabIndex) && item != null) {
      // Widgets report to this menu; a widget added to several tabs points here from each one.
      item.listener = this;
      ((Vector)this.tabItems.elementAt(tabIndex)).addElement(item);
      return true;
    } else {
      return false;
    }
  }

  public final boolean addChild(Widget item) {
    return this.addItem(this.selectedIndex, item);
  }

  public final boolean removeItem(int tabIndex, Widget item) {
    return this.isValidIndex(tabIndex) ? ((Vector)this.tabItems.elementAt(tabIndex)).removeElement(item) : false;
  }

  public final boolean removeChild(Widget item) {
    return this.removeItem(this.selectedIndex, item);
  }

  public final int childCount() {
    // -1 when there are no tabs.
    return this.selectedIndex != -1 ? ((Vector)this.tabItems.elementAt(this.selectedIndex)).size() : -1;
  }

  public final void selectTab(int tabIndex) {
    if (this.isValidIndex(tabIndex)) {
      this.selectedIndex = tabIndex;
    }

  }

  public final void selectTabByLabel(String label) {
    // An unknown label gives -1, which selectTab ignores.
    this.selectTab(this.tabLabels.indexOf(label));
  }

  public final int indexOfTab(String tabLabel) {
    // MIN_VALUE for null, -1 for a label that is not present.
    return tabLabel == null ? Integer.MIN_VALUE : this.tabLabels.indexOf(tabLabel);
  }

  public final boolean isValidIndex(int tabIndex) {
    int size = this.tabItems.size();
    return tabIndex >= 0 && tabIndex < size;
  }

  private int measureTab(String tabLabel) {
    int width;
    if (tabLabel != null) {
      width = this.font.stringWidth(tabLabel);
    } else {
      // addTab never passes null here, since it skips null labels.
      width = this.font.stringWidth("mammoth");
    }

    // Ten pixels of padding around the text.
    return width + 10;
  }

  private void layoutTabs() {
    int tabCount = this.tabItems.size();
    int totalWidth = 0;
    int offsetX;
    offsetX = this.posX;

    for(int i = 0; i < tabCount; ++i) {
      totalWidth += ((Integer)this.tabWidths.elementAt(i)).intValue();
    }

    // align 0 starts the strip at the left edge, 1 centres it and 2 aligns it right; any other
    // value stays at posX. Example: with posX 5, width 166 and tabs 40 and 50 wide, centred gives
    // 5 + 76 / 2 = 43, placing the tabs at 43 and 83. Right alignment gives 81 and 121.
    if (this.align == 0) {
      offsetX = this.posX;
    }

    if (this.align == 1) {
      offsetX = this.posX + (this.width - totalWidth) / 2;
    } else if (this.align == 2) {
      offsetX = this.posX + this.width - totalWidth;
    }

    int currentX = 0;

    for(int i = 0; i < tabCount; ++i) {
      this.tabX.setElementAt(new Integer(offsetX + currentX), i);
      currentX += ((Integer)this.tabWidths.elementAt(i)).intValue();
    }

  }

  public final void nextTab() {
    int tabCount = this.tabItems.size();
    if (tabCount != 0) {
      ++this.selectedIndex;
      // Wraps: with three tabs, index 2 moves to 0 here, and in prevTab index 0 moves to 2.
      if (this.selectedIndex == tabCount) {
        this.selectedIndex = 0;
      }

    }
  }

  public final void prevTab() {
    int tabCount = this.tabItems.size();
    if (tabCount != 0) {
      --this.selectedIndex;
      if (this.selectedIndex == -1) {
        this.selectedIndex = tabCount - 1;
      }

    }
  }

  public final void setAlignment(byte align) {
    this.align = align;
    // Tab positions depend on the alignment, so they are recomputed at once.
    this.layoutTabs();
  }

  public final void paint(Graphics g) {
    int tabCount = this.tabItems.size();
    if (tabCount != 0) {
      int i;
      for(i = 0; i < tabCount; ++i) {
        if (i != this.selectedIndex) {
          this.drawTab(g, i);
        }
      }

      // The frame starts tabHeight - 2 below the top. The selected tab, drawn afterwards at
      // tabHeight + 1 high, covers the frame's top edge beneath it.
      this.drawTabBar(g);
      this.drawTab(g, this.selectedIndex);
      Vector items = (Vector)this.tabItems.elementAt(this.selectedIndex);
      i = items.size();

      Widget item;
      int j;
      for(j = 0; j < i; ++j) {
        item = (Widget)items.elementAt(j);
        item.paint(g);
      }

      // A second pass puts cursors and hints above every painted item. Cursors are skipped while a
      // dialog is showing, and hints appear only for Button, ItemSlot and ScrollText.
      for(j = 0; j < i; ++j) {
        item = (Widget)items.elementAt(j);
        if (item.active && !item.hovered) {
          if (!MainCanvas.isDialogShowing()) {
            item.drawCursor(g);
          }

          if (item instanceof Button || item instanceof ItemSlot || item instanceof ScrollText) {
            item.drawHint(g);
          }
        }
      }

      updateCurrent();
    }
  }

  private void drawTab(Graphics g, int tabIndex) {
    int x = ((Integer)this.tabX.elementAt(tabIndex)).intValue();
    int y = this.posY;
    int width = ((Integer)this.tabWidths.elementAt(tabIndex)).intValue();
    String label = (String)this.tabLabels.elementAt(tabIndex);
    // The selected tab uses color; the others use inactiveColor.
    int textColor = tabIndex == this.selectedIndex ? this.color : this.inactiveColor;
    UiPainter.drawTiledBar(g, x, y, width, this.tabHeight + 1, false, true);
    UiPainter.drawAlignedText(g, label, x, y, width, this.tabHeight, textColor, 65);
  }

  private void drawTabBar(Graphics g) {
    UiPainter.drawFrame(g, this.posX, this.posY + this.tabHeight - 2, this.width, this.height - this.tabHeight + 2, false);
  }

  public final int getTabCount() {
    // Counts labels, which stay in step with the other tab vectors.
    if (this.tabLabels != null) {
      return this.tabLabels.size();
    }
    return 0;
  }
}
