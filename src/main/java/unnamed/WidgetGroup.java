/*
 * A widget that holds child widgets and becomes the listener of each one. paint draws every child,
 * then paintChildren draws cursors and hints for active children that are not hovered, going down
 * into TabMenu groups. Finally updateCurrent moves the shared static current widget according to
 * the direction events. findByTag searches the whole tree depth first by style value.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * 容纳子控件的控件组.
 */
public class WidgetGroup extends Widget {
	/**
	 * 菜单下的所有子控件.
	 */
	public Vector children = new Vector();

	/**
	 * 用于指向当前选中的控件对象.
	 */
	public static Widget current = null;

	public WidgetGroup() {
		this.focusable = false;
	}

	/**
	 * 添加一个子控件. 若子控件有效则返回true,否则返回false
	 */
	public boolean addChild(Widget widget) {
		boolean success = false;

		if (widget != null) {
			// null widgets are ignored. A widget that is added twice appears twice in children.
			widget.listener = this;
			children.addElement(widget);
			success = true;
		}
		return success;
	}

	/**
	 * 添加多个子控件.
	 */
	public final void addChildren(Widget[] widget) {
		if (widget != null) {
			for (int i = 0; i < widget.length; i++) {
				if (widget[i] != null) {
					widget[i].listener = this;
					children.addElement(widget[i]);
				}
			}
		}
	}

	/**
	 * 移去指定的子控件.若移除成功则返回true,否则返回false.
	 */
	public boolean removeChild(Widget widget) {
		boolean success = false;

		if (widget != null) {
			// The listener is cleared even when the widget is not a child.
			widget.listener = null;
			success = children.removeElement(widget);
		}
		return success;
	}

	/**
	 * 返回指定下标的子控件.
	 */
	public final Widget getChild(int index) {
		Widget widget = null;

		// An out-of-range index gives null instead of throwing.
		if (isValidIndex(index)) {
			widget = (Widget) children.elementAt(index);
		}
		return widget;
	}
	
	public final int indexOf(Widget widget){
		return children.indexOf(widget);
	}
	
	/**
	 * 返回子控件个数.
	 */
	public int childCount() {
		return children.size();
	}

	/**
	 * 下标是否有效.
	 */
	public boolean isValidIndex(int index) {
		boolean valid = false;
		int num = children.size();

		if (index >= 0 && index < num) {
			valid = true;
		}
		return valid;
	}

	/**
	 * 绘制所有子控件, 再绘制光标和提示信息, 最后按方向键更新当前控件.
	 */
	public void paint(Graphics g) {
		Widget widget = null;
		int num = children.size();

		for (int i = 0; i < num; i++) {
			widget = (Widget) children.elementAt(i);
			widget.paint(g);
		}
		// This pass recurses only into TabMenu children. Other nested groups draw their own
		// cursors in their own paint.
		paintChildren(g, this);// 绘制子控件的光标和提示信息.

		for (int i = 0; i < num; i++) {
			widget = (Widget) children.elementAt(i);
			// Hints for direct Button, ItemSlot and ScrollText children are drawn again here, on
			// top of everything painted so far.
			if (widget.active && !widget.hovered &&
					(widget instanceof Button || widget instanceof ItemSlot || widget instanceof ScrollText)) {
				widget.drawHint(g);
			}
		}
		updateCurrent();
	}

	/**
	 * 递归绘制光标以及相应的信息提示,无需focusable
	 */
	public final void paintChildren(Graphics g, WidgetGroup group) {
		int num = group.children.size();
		Widget widget = null;

		for (int i = 0; i < num; i++) {
			widget = (Widget) group.children.elementAt(i);
			if (widget instanceof TabMenu) {
				paintChildren(g, (WidgetGroup) widget);
			}
			else if (widget.active && !widget.hovered) {
				widget.drawCursor(g);
				// 绘制按钮提示信息
				if (widget instanceof Button || widget instanceof ItemSlot || widget instanceof ScrollText) {
					widget.drawHint(g);
				}
			}
		}
	}

	/**
	 * 递归查找所有的子控件,返回指定样式值的控件. 若存在,则返回该控件,否则返回null.
	 */
	public final Widget findByTag(int tag) {
		Widget widget = null;
		int num = childCount();
		boolean found = false;

		for (int i = 0; i < num; i++) {
			widget = getChild(i);
			// A group's own style is checked before its children, and the first match in child
			// order wins.
			if (widget.style == tag) {
				found = true;
				break;
			} else if (widget instanceof WidgetGroup) {
				widget = ((WidgetGroup) widget).findByTag(tag);
				if (widget != null) {
					found = true;
					break;
				}
			}
		}

		if (found) {
			return widget;
		} else { return null; }
	}

	/**
	 * 根据方向键, 把当前控件移到该方向上允许到达的相邻控件.
	 */
	public static void updateCurrent() {
		// current must be non-null. At most one move happens per call, with the event checks in
		// the order 32768, 4194304, 16384 and 8192, mapped to directions 0, 1, 3 and 2. A move
		// only happens when that direction is enabled on the current widget.
		if (GameScreen.checkEvent(32768) && current.enabledDirections[0]) {
			current = current.navigate((byte) 0);
		} else if (GameScreen.checkEvent(4194304) && current.enabledDirections[1]) {
			current = current.navigate((byte) 1);
		}else if (GameScreen.checkEvent(16384) && current.enabledDirections[3]) {
			current = current.navigate((byte) 3);
		} else if (GameScreen.checkEvent(8192) && current.enabledDirections[2]) {
			current = current.navigate((byte) 2);
		}
	}
}
