/*
 * Builds a collapsible tree of help topics from the rows of "/quickhelp.lng", draws it with
 * animated expand and slide steps, and lets key events move a highlight through it. Each row holds
 * a key, a label and help text on separate lines. Keys are dotted paths, so node "0" has children
 * "1" to "8" and node "1" has "1.1" to "1.8". Static fields share the root, the node whose subtree
 * is drawn (current) and the highlighted node (focused). update decides whether the screen is up,
 * render draws the panel and the tree at an easing cursor, and show jumps to a node by key.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class HelpNode {
    /**
     * Width of the list box, leaving 6 pixels on each side.
     */
    private static final int panelWidth = GameScreen.screenWidth - 12;
    /**
     * Height of the list box, which starts at y 100 and leaves 22 pixels at the bottom.
     */
    private static final int panelHeight = GameScreen.screenHeight - 100 - 22;
    private static boolean active;
    /**
     * Vertical scroll of the tree. render sets it in steps of 14 or eases it back toward 0 by 7
     * per frame.
     */
    private static int scrollOffset;
    private static LabelPanel rootPanel;
    private static int frame;
    /**
     * Screen position at which current's subtree is drawn. render eases it toward x 8 and y 102 -
     * scrollOffset, and select makes it jump to a node's last drawn position.
     */
    private static int cursorX = 6;
    private static int cursorY = 22 + (GameScreen.screenHeight - 48) / 2;
    /**
     * Node whose subtree render draws.
     */
    private static HelpNode current;
    /**
     * Node that key events act on and whose help text is shown.
     */
    private static HelpNode focused;
    private static HelpNode root;
    private String nodeKey = "";
    private String label = "";
    private String helpText;
    /**
     * Slot i holds the child whose key ends in i + 1; empty slots are allowed.
     */
    private final HelpNode[] children = new HelpNode[8];
    /**
     * Set on the focused node; it shows that node's help text and draws its label in a different
     * colour.
     */
    private boolean expanded;
    /**
     * Makes the label visible by growing expandAnim.
     */
    private boolean selected;
    /**
     * Makes the children visible by growing slideAnim.
     */
    private boolean open;
    /**
     * Both animations run from 0 to 100 in steps of 25, so a full show or hide takes four frames.
     */
    private int expandAnim;
    private int slideAnim;
    private HelpNode parent;
    private HelpNode prev;
    private HelpNode next;
    /**
     * Position from the last drawTree call, also read by drawAround and select.
     */
    private int posX = 8;
    private int posY = 102;
    private int totalHeight;
    private static String[][] helpTable;
    /**
     * Frames in a row, capped at 10, during which focused stayed the same distance below current.
     * Scrolling waits until this passes 2.
     */
    private static int stableFrames;
    private static int lastDelta;
    /**
     * Key from the last show call, applied again when the help screen closes.
     */
    private static String pendingKey;
    private static boolean slideParent;
    /**
     * setText compares this by reference, so only a different string object reloads the text area.
     */
    private static String lastText;
    private static ScrollText textArea;
    private static boolean scrollingDown;
    private static boolean scrollingUp;
    private static boolean enabled = true;
    /**
     * As a long this lies far in the past, so the first throttle call resynchronises and returns
     * 0.
     */
    private static long lastTick = Integer.MIN_VALUE;

    /**
     * Builds the node for table row index and recurses into each child path found in the table;
     * for example, "2" tries "2.1" through "2.8". Only rows after the first can be children,
     * because indexOf must return more than 0.
     */
    private HelpNode(int index) {
        this.label = textOf(index);
        this.helpText = extraOf(index);
        String name = keyAt(index);
        this.nodeKey = name;
        for (int slot = 0; slot < this.children.length; slot++) {
            String path = ("0".equals(name) ? new StringBuffer() : new StringBuffer(String.valueOf(name)).append(".")).append(slot + 1).toString();
            int childIndex;
            if ((childIndex = indexOf(path)) > 0) {
                this.children[slot] = new HelpNode(childIndex);
            }
        }
    }

    /**
     * Parses the table once, then builds a fresh tree from the row whose key is query. An unknown
     * key gives a node with an empty key and label and no help text.
     */
    private static HelpNode loadHelp(String query) {
        if (helpTable == null) {
            helpTable = parseTable(GameTexts.readStrings("/quickhelp.lng"));
        }
        root = new HelpNode(indexOf(new StringBuffer(String.valueOf(query)).toString()));
        return root;
    }

    /**
     * Returns the label column of a row, or "" for an index out of range, which includes the
     * Integer.MIN_VALUE that indexOf returns on a miss.
     */
    private static String textOf(int index) {
        if (helpTable != null && index >= 0 && index < helpTable.length && helpTable[index] != null) {
            return new StringBuffer(String.valueOf(helpTable[index][1])).toString();
        }
        return "";
    }

    private static String extraOf(int index) {
        if (helpTable != null && index >= 0 && index < helpTable.length && helpTable[index] != null) {
            return helpTable[index][2];
        }
        return null;
    }

    /**
     * Linear search on the key column; a null query or no match gives Integer.MIN_VALUE.
     */
    private static int indexOf(String query) {
        if (query == null) {
            return Integer.MIN_VALUE;
        }
        for (int index = 0; helpTable != null && index < helpTable.length; index++) {
            if (query.equals(helpTable[index][0])) {
                return index;
            }
        }
        return Integer.MIN_VALUE;
    }

    private static String keyAt(int index) {
        if (helpTable != null && index >= 0 && index < helpTable.length) {
            return helpTable[index][0];
        }
        return "";
    }

    /**
     * Lays out and draws this node and its visible descendants from x, y, and returns the height
     * used. The label takes 14 * expandAnim / 100 pixels and is clipped to that strip, so it is
     * revealed gradually. Children stack below, indented 10 under a node labelled "0" and 20
     * otherwise. For example, a fully shown node with two fully shown leaf children returns 14 +
     * 14 + 14 = 42.
     */
    private int drawTree(Graphics graphics, int x, int y) {
        this.posX = x;
        this.posY = y;
        int offset = 0;
        int childrenHeight = 0;
        int childTop = 0;
        if (this.expanded) {
            // setText needs textArea, which drawPanel creates, so render calls drawPanel before
            // drawTree.
            setText(this.helpText);
        }
        if (!this.selected && !this.expanded) {
            this.expandAnim -= 25;
        } else {
            this.expandAnim += 25;
        }
        this.expandAnim = this.expandAnim > 100 ? 100 : this.expandAnim;
        this.expandAnim = this.expandAnim < 0 ? 0 : this.expandAnim;
        if (this.expandAnim > 0) {
            offset = 14 * this.expandAnim / 100;
            setClipRect(graphics, 0, y, GameScreen.screenWidth, offset);
            graphics.setColor(this.expanded ? 16711680 : 0);
            // A node labelled "0" draws nothing and takes no height.
            if (!drawLabel(graphics, x, y)) {
                offset = 0;
            }
            childTop = offset + 0;
        }
        if (this.open) {
            this.slideAnim += 25;
        } else {
            this.slideAnim -= 25;
        }
        this.slideAnim = this.slideAnim < 0 ? 0 : this.slideAnim;
        this.slideAnim = this.slideAnim > 100 ? 100 : this.slideAnim;
        if (this.slideAnim > 0) {
            for (int index = 0; index < this.children.length; index++) {
                HelpNode child;
                if ((child = this.children[index]) != null) {
                    int childOffset = "0".equals(this.label) ? 10 : 20;
                    childrenHeight += child.drawTree(graphics, x + childOffset, y + childTop + childrenHeight);
                }
            }
        }
        int total = offset + 0 + childrenHeight;
        this.totalHeight = total;
        return total;
    }

    /**
     * Splits at the first two newlines into key, label and help text: "1\nControls\nMove" gives
     * {"1", "Controls", "Move"}. With one newline the help text stays null; with none, all three
     * stay null.
     */
    private static String[] splitLines(String content) {
        if (content == null) {
            return null;
        }
        String[] parts = new String[3];
        for (int index = 0; index < parts.length - 1; index++) {
            int newline;
            if ((newline = content.indexOf(10)) >= 0) {
                parts[index] = content.substring(0, newline);
                content = content.substring(newline + 1, content.length());
                parts[index + 1] = content;
            }
        }
        return parts;
    }

    private static String[][] parseTable(String[] lines) {
        if (lines == null) {
            return null;
        }
        String[][] table = new String[lines.length][];
        for (int index = 0; index < table.length; index++) {
            table[index] = splitLines(lines[index]);
        }
        return table;
    }

    /**
     * Loads the tree from key "0" and links parents and siblings. show("0") then leaves the root
     * as both current and focused, so the select call that follows returns at once.
     */
    public static void init() {
        current = loadHelp("0");
        focused = current;
        root = current;
        linkChildren(root);
        show("0");
        select(root);
    }

    /**
     * The order matters: drawPanel creates the text area, drawTree lays out positions, and the
     * cursor then eases by at most 4 and 10 pixels. Keys are read only once the cursor has reached
     * its target. While the cursor slides into a child, drawAround keeps the neighbouring labels
     * visible.
     */
    public static void render(Graphics graphics) {
        if (root == null) {
            init();
        }
        drawPanel(graphics);
        current.drawTree(graphics, cursorX, cursorY);
        int targetY = 102 - scrollOffset;
        frame += 10;
        frame = frame < 0 ? 0 : frame;
        frame = frame > 100 ? 100 : frame;
        cursorX = clampStep(cursorX, 8, 4);
        cursorY = clampStep(cursorY, targetY, 10);
        int diff;
        if (cursorX == 8 && cursorY == targetY) {
            handleKeys();
        } else if (slideParent) {
            drawAround(graphics, current);
        }
        // diff is how far focused sits below current. Once it has held for three frames and
        // reaches panelHeight - 14, scrollOffset becomes the overshoot rounded to a multiple of
        // 14. With panelHeight 200, diff 193 gives (7 + 7) / 14 * 14 = 14 and diff 190 gives 0.
        // Otherwise the offset eases back by 7 per frame.
        if (current != null && focused != null) {
            if ((diff = focused.posY - current.posY) == lastDelta) {
                stableFrames++;
                stableFrames = stableFrames > 10 ? 10 : stableFrames;
            } else {
                lastDelta = diff;
                stableFrames = 0;
            }
            if (stableFrames > 2) {
                scrollOffset = diff >= panelHeight - 14 ? (diff - (panelHeight - 14) + 7) / 14 * 14 : scrollOffset > 7 ? scrollOffset - 7 : scrollOffset < -7 ? scrollOffset + 7 : 0;
            }
        }
        graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        graphics.setColor(16777215);
        // The footer text sits 17 pixels above the screen bottom with a top-left anchor.
        graphics.drawString(GameTexts.getMissionText(21), 5, GameScreen.screenHeight - 17, 20);
    }

    /**
     * Enables the screen, resets every node's flags and animations, and searches the tree
     * depth-first for key. A null or unknown key returns null, leaving the tree reset.
     */
    public static HelpNode show(String key) {
        HelpNode found;
        if (key == null) {
            return null;
        }
        pendingKey = key;
        setEnabled(true);
        if (root == null) {
            init();
        }
        if (root != null) {
            root.reset();
            if ((found = root.findNode(key)) != null) {
                // focused is replaced before the focus calls, so they end with found focused.
                // found.expanded is also set directly, because focus returns early when found is
                // the root's first child.
                focused = found;
                focus(root.children[0]);
                current = found;
                focus(found);
                found.expanded = true;
                found.setExpanded(true);
                return found;
            }
        }
        return null;
    }

    /**
     * Makes node current, opens it and shows its children's labels. The cursor jumps to where node
     * was last drawn, so render slides the subtree from there to the target. Selecting the current
     * node does nothing.
     */
    private static void select(HelpNode node) {
        if (node == null) {
            return;
        }
        if (current == node) {
            return;
        }
        // slideParent is set only when stepping into a child of current, which makes render draw
        // the siblings and parent around the new node during the slide.
        if (current != null && current == node.parent) {
            current.posX = 8 - (node.posX - cursorX);
            current.posY = 102 - (node.posY - cursorY) + 5;
            slideParent = true;
        } else {
            slideParent = false;
        }
        cursorX = node.posX;
        cursorY = node.posY;
        current = node;
        frame = 0;
        current.selected = true;
        current.open = true;
        current.setExpanded(true);
    }

    /**
     * Moves the expanded flag from the old focused node to node; focused must already be non-null.
     */
    private static void focus(HelpNode node) {
        if (node == null) {
            return;
        }
        if (focused == node) {
            return;
        }
        focused.expanded = false;
        focused = node;
        focused.expanded = true;
    }

    /**
     * next and prev link neighbouring slots, so an empty slot ends a sibling chain. Parent links
     * are set before each recursive call.
     */
    private static void linkChildren(HelpNode node) {
        HelpNode child;
        if (node == null) {
            return;
        }
        for (int index = 0; node.children != null && index < node.children.length - 1; index++) {
            if ((child = node.children[index]) != null) {
                child.next = node.children[index + 1];
            }
        }
        for (int index = 1; node.children != null && index < node.children.length; index++) {
            if ((child = node.children[index]) != null) {
                child.prev = node.children[index - 1];
            }
        }
        for (int index = 0; node.children != null && index < node.children.length; index++) {
            if ((child = node.children[index]) != null) {
                child.parent = node;
                linkChildren(child);
            }
        }
    }

    /**
     * expanded is cleared first and set again at the end, so after any focus or select only the
     * final focused node is marked. Event 32768 moves up a level, 4194304 or 4096 opens or enters
     * focused, 8192 steps to the previous sibling or up, and 16384 enters current's first child or
     * steps to the next sibling.
     */
    private static void handleKeys() {
        if (focused == null) {
            return;
        }
        focused.expanded = false;
        if (GameScreen.checkEvent(32768)) {
            if (current == focused) {
                if (focused.parent != null) {
                    focused.setExpanded(false);
                    select(focused.parent);
                }
            } else if (focused.parent != null) {
                focused.setExpanded(false);
                focus(focused.parent);
            }
        } else if (GameScreen.checkEvent(4194304) || GameScreen.checkEvent(4096)) {
            // A leaf has no children[0], so nothing happens for it, and an open node is entered at
            // its first child. A node whose slot 0 is empty cannot be entered this way.
            if (!focused.hasChildren() || focused.open) {
                if (focused.children[0] != null) {
                    select(focused);
                    focus(focused.children[0]);
                }
            } else {
                focused.setExpanded(true);
                select(focused);
            }
        } else if (GameScreen.checkEvent(8192)) {
            if (current == focused && focused.parent != null) {
                focused.setExpanded(false);
                select(focused.parent);
            } else if (focused.prev != null) {
                focused.setExpanded(false);
                focus(focused.prev);
            } else if (focused.parent == current) {
                focus(focused.parent);
            }
        } else if (GameScreen.checkEvent(16384)) {
            if (current == focused) {
                if (focused.children[0] != null) {
                    focus(focused.children[0]);
                }
            } else if (focused.next != null) {
                focused.setExpanded(false);
                focus(focused.next);
            } else if (focused.hasChildren()) {
                select(focused);
                focused.setExpanded(true);
            }
        }
        if (focused != null) {
            focused.expanded = true;
        }
    }

    private boolean hasChildren() {
        for (int index = 0; index < this.children.length; index++) {
            if (this.children[index] != null) {
                return true;
            }
        }
        return false;
    }

    /**
     * Depth-first pre-order search; the first node whose key equals query wins.
     */
    private HelpNode findNode(String query) {
        if (query == null) {
            return null;
        }
        if (query.equals(this.nodeKey)) {
            return this;
        }
        for (int index = 0; index < this.children.length; index++) {
            HelpNode child;
            HelpNode found;
            if ((child = this.children[index]) != null && (found = child.findNode(query)) != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Opening sets open only when there are children, and always marks this node selected; closing
     * leaves selected as it is. Either way, only the direct children's selected flags follow.
     */
    private void setExpanded(boolean value) {
        HelpNode target;
        boolean flag;
        if (value) {
            if (hasChildren()) {
                this.open = true;
            }
            this.selected = true;
            target = this;
            flag = true;
        } else {
            this.open = false;
            target = this;
            flag = false;
        }
        target.setVisibleChildren(flag);
    }

    /**
     * On a new string object, the text area is padded and refilled and scrolling restarts
     * downward. lastTick is reset so that throttle waits a full period before the first step.
     */
    private static void setText(String content) {
        if (lastText != content) {
            lastText = content;
            textArea.padLines();
            if (content != null) {
                textArea.addText(content);
            }
            scrollingDown = true;
            scrollingUp = false;
            lastTick = Integer.MIN_VALUE;
        }
    }

    /**
     * Builds the panel once: a title from the root row's label, the text area at y 22 and the list
     * box at y 100. After that, each time throttle reports a 1500 ms period, the text scrolls one
     * step. When scrollDown returns false the scrolling turns upward, and when scrollUp returns
     * false it turns back down.
     */
    private static void drawPanel(Graphics graphics) {
        if (rootPanel == null) {
            rootPanel = new LabelPanel(0, 0, GameScreen.screenWidth, GameScreen.screenHeight, textOf(indexOf("0")));
            int width = GameScreen.screenWidth - 12;
            textArea = new ScrollText(6, 22, width, 76, 2, false, (byte) 5, null);
            rootPanel.addChild(textArea);
            PanelBox box = new PanelBox(6, 100, panelWidth, panelHeight, 16777215, null, false);
            rootPanel.addChild(box);
            ItemHandler.setSoftKeys(rootPanel, null, GameTexts.getPlayCenterText(3));
        }
        ItemHandler.paintPanel(graphics, rootPanel);
        if (textArea == null) {
            return;
        }
        if (throttle(1500) != 0) {
            if (scrollingDown) {
                scrollingDown = textArea.scrollDown();
                scrollingUp = !scrollingDown;
                return;
            }
            if (scrollingUp) {
                scrollingUp = textArea.scrollUp();
                scrollingDown = !scrollingUp;
            }
        }
    }

    private void setVisibleChildren(boolean value) {
        for (int index = 0; index < this.children.length; index++) {
            HelpNode child;
            if ((child = this.children[index]) != null) {
                child.selected = value;
            }
        }
    }

    // Moves from towards to by at most maxStep
    private static int clampStep(int from, int to, int maxStep) {
        // For example, from 20 toward 102 with step 10 gives 30, and from 97 it gives 102, since
        // the gap is within the step.
        int diff;
        return (diff = to - from) > maxStep ? from + maxStep : (diff < -maxStep ? from - maxStep : to);
    }

    /**
     * Draws up to ten previous siblings upward from node in 14-pixel rows, then the parent one row
     * above the topmost of them and 20 pixels left. Up to ten next siblings follow, starting below
     * node's drawn subtree.
     */
    private static void drawAround(Graphics graphics, HelpNode node) {
        if (node == null) {
            return;
        }
        int x = node.posX;
        int y = node.posY;
        graphics.setColor(0);
        setClipRect(graphics, 0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        HelpNode walker = node.prev;
        for (int step = 0; step < 10; step++) {
            if (walker != null) {
                y -= 14;
                walker.drawLabel(graphics, x, y);
                walker = walker.prev;
            }
        }
        HelpNode parentNode;
        if ((parentNode = node.parent) != null) {
            parentNode.drawLabel(graphics, x - 20, y - 14);
        }
        int belowY = node.posY + node.totalHeight;
        HelpNode sibling = node.next;
        for (int step = 0; step < 10; step++) {
            if (sibling != null) {
                sibling.drawLabel(graphics, x, belowY);
                belowY += 14;
                sibling = sibling.next;
            }
        }
    }

    /**
     * Intersects the requested rectangle with the list box. The start is pushed to at least (6,
     * 100), the size is cut to end at the box's right and bottom edges, and negative sizes become
     * 0.
     */
    private static void setClipRect(Graphics graphics, int x, int y, int w, int h) {
        int clipX = x > 6 ? x : 6;
        int clipY = y > 100 ? y : 100;
        int maxX = 6 + panelWidth;
        int maxY = 100 + panelHeight;
        int clipW = maxX - clipX < w ? maxX - clipX : w;
        int clipH = maxY - clipY < h ? maxY - clipY : h;
        graphics.setClip(clipX, clipY, clipW < 0 ? 0 : clipW, clipH < 0 ? 0 : clipH);
    }

    /**
     * Returns false and draws nothing for a node labelled "0". Nodes with children get "-" when
     * open or "+" when closed, with their label 10 pixels to the right; leaves draw the label at
     * x.
     */
    private boolean drawLabel(Graphics graphics, int x, int y) {
        if ("0".equals(this.label)) {
            return false;
        }
        Graphics textGraphics;
        String labelText;
        int textX;
        if (hasChildren()) {
            if (this.open) {
                graphics.drawString("-", x, y, 20);
                textGraphics = graphics;
                labelText = this.label;
                textX = x + 10;
            } else {
                graphics.drawString("+", x, y, 20);
                textGraphics = graphics;
                labelText = this.label;
                textX = x + 10;
            }
        } else {
            textGraphics = graphics;
            labelText = this.label;
            textX = x;
        }
        textGraphics.drawString(labelText, textX, y, 20);
        return true;
    }

    /**
     * Clears flags and animations in the whole subtree, so it is drawn from hidden the next time.
     */
    private void reset() {
        this.expanded = false;
        this.selected = false;
        this.open = false;
        this.expandAnim = 0;
        this.slideAnim = 0;
        for (int index = 0; index < this.children.length; index++) {
            if (this.children[index] != null) {
                this.children[index].reset();
            }
        }
    }

    /**
     * Per-frame gate for the help screen; it returns whether the screen is showing. It never shows
     * while disabled, or while GameScreen.currentScreen() is below 18 or equal to 42, 33 or 47.
     */
    public static boolean update() {
        byte state;
        if (!enabled) {
            active = false;
            return false;
        }
        if ((state = GameScreen.currentScreen()) < 18 || state == 42 || state == 33 || state == 47) {
            active = false;
            return false;
        }
        // While showing, event 2048 or 512 closes the screen and reapplies pendingKey through
        // show; while hidden, event 512 opens it.
        if (active) {
            if (GameScreen.checkEvent(2048) || GameScreen.checkEvent(512)) {
                active = false;
                GameScreen.clearFlags();
                if (pendingKey != null) {
                    show(pendingKey);
                }
            }
        } else if (GameScreen.checkEvent(512)) {
            activate();
        }
        return active;
    }

    /**
     * Resets current's subtree, reopens it and focuses it before marking the screen active.
     */
    private static void activate() {
        if (current != null) {
            current.reset();
            current.setExpanded(true);
            focus(current);
        }
        active = true;
        GameScreen.clearFlags();
    }

    public static void setEnabled(boolean value) {
        enabled = value;
    }

    // Returns how many whole periods have passed since the last tick
    private static int throttle(int period) {
        // Keeps the remainder: with period 1500 and 3200 ms elapsed, it returns 2 and advances
        // lastTick by 3000, leaving 200 ms. A gap of three periods or more resyncs to now and
        // returns 0.
        long now;
        long elapsed = Math.abs((now = System.currentTimeMillis()) - lastTick);
        long step = (now - lastTick) / period * period;
        if (elapsed < 3 * period) {
            lastTick += step;
            return (int)(step / period);
        }
        lastTick = now;
        return 0;
    }
}
