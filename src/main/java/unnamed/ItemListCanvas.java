/*
 * Keeps a flat list of widgets, lays them out into rows and paints them as a vertically scrolling
 * list, with an optional status bar below the header and a command bar at the bottom. Layout runs
 * lazily inside paint, only when no rows exist yet or the width changed. Painting also decides
 * which widgets count as visible, and key navigation relies on that. Keys and pointer events move
 * the selection, scroll the list, or send commands through CommandRouter and the command bar.
 * Selection lives in each Actionable's active flag, and pointer hits are resolved through a static
 * Region list that every instance shares.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ItemListCanvas extends Named implements EventHandler, Runnable {

    /**
     * Source list in insertion order; layout, selection lookups and id lookups all read it.
     */
    private WidgetList items;
    /**
     * Rows derived from items by layoutItems; paint walks these, not items.
     */
    private RowList rows;
    /**
     * Zero or negative: how many pixels the content is shifted up; key and drag scrolling clamp it
     * between listHeight minus total row height and 0.
     */
    private int scrollOffset = 0;
    /**
     * Taken from an ImageItem flagged as background during layout; paint replaces it with a scaled
     * copy.
     */
    private javax.microedition.lcdui.Image background = null;
    private int canvasWidth = 0;
    /**
     * canvasWidth minus scrollbarWidth at layout time; used for packing, wrapping and row
     * alignment.
     */
    private int contentWidth = 0;
    /**
     * Screen height minus header and command bar height, recomputed on every paint.
     */
    private int listHeight = 0;
    private boolean scrollable = false;
    private int scrollbarHeight = 0;
    private int scrollbarY = 0;
    /**
     * Width reserved for the scrollbar; updateScroll sets it to 0 while the screen is hidden,
     * which widens contentWidth at the next layout.
     */
    private int scrollbarWidth = 5;
    /**
     * Together with selectFirst, lets layout auto-select the first Actionable once, not on every
     * relayout.
     */
    private boolean initialSelectDone = false;
    
    /**
     * Reset on each paint from items.headerPercent; a TextLabel row replaces it and the status bar
     * adds to it.
     */
    private int headerHeight = 0;
    protected CommandBar menuBar = null;
    /**
     * Becomes the listener of any menu bar set through setMenuBar; layout also notifies it about
     * image items that have a tag but no image yet.
     */
    private CommandRouter linkHandler = new CommandRouter();
    /**
     * Once true, handleKey swallows every key and reports it handled; onDestroy sets it through
     * lockInput.
     */
    public boolean inputLocked = false;
    private StatusMessage dialog = null;
    
    /**
     * Width used by the last layout; a different width at paint time forces a relayout.
     */
    private int lastWidth = 0;
    private boolean selectFirst = false;
    /**
     * Last item passed to selectItem; getSelectedItem ignores this and scans the active flags.
     */
    private Actionable selectedItem = null;
    
    /**
     * Static, so all instances share one buffer, created at the size of the first unbuffered
     * paint.
     */
    protected static Image backBuffer = null;
    /**
     * When true, paint draws straight into the supplied Graphics instead of the back buffer.
     */
    protected boolean buffered = false;
    private static int pointerDown = 0;
    /**
     * Touch regions shared by all instances; release empties it for every screen at once.
     */
    private static Vector handlers = new Vector();
    int pointerX = 0;
    int pointerY = 0;
    /**
     * Region id hit on press; release acts only on the same id, and a drag over 2 px resets it to
     * -1.
     */
    protected int pressedIndex = -1;
    /**
     * Starts true, so updateScroll reports nothing scrollable until onShown runs.
     */
    private boolean hidden = true;
    
    public ItemListCanvas() {
        initialize();
    }
    
    public ItemListCanvas(boolean fs) {
        initialize();
        setFullScreenMode(fs);
    }
    
    /**
     * menuBar must be non-null afterwards, because paint reads its bar height and paints it
     * without a null check.
     */
    private void initialize() {
        rows = new RowList();
        items = new WidgetList();
        menuBar = new CommandBar();
    }
    
    /**
     * Replaces the current message; the bar appears on the next paint while the message is
     * enabled.
     */
    public void setDialog(StatusMessage message) {
        dialog = message;
        repaint();
    }
    
    public void handle(StatusMessage message) {
        setDialog(message);
    }
    
    /**
     * Only disables the message, so the bar is left out from the next paint on; the object stays
     * referenced.
     */
    public void dismissDialog() {
        if (dialog != null) dialog.setEnabled(false);
    }
    
    /**
     * Linear scan that casts every element to Widget; with duplicate serials the last match wins,
     * and it returns null when nothing matches.
     */
    protected Widget findItemById(int idNo) {
        Widget match = null;
        for (int i = 0; i < items.size(); i++)
            if (((Widget)items.elementAt(i)).getSerial() == idNo)
                match = (Widget)items.elementAt(i);
        
        return match;
    }
    
    /**
     * Resolves the key to a game action first and falls back to keyToAction when that gives 0.
     * While the menu is open, every action goes to the menu bar. Otherwise UP and DOWN move to the
     * neighbouring Actionable if paint marked it visible, and scroll instead. Returns true only
     * when the menu bar took the action or for action 1123.
     */
    public boolean handleKey(int keycode) {
        if (inputLocked) {
            return true;
        }
        
        boolean handled = false;
        
        int action = getGameAction(keycode);
        if (action == 0) action = keyToAction(keycode);
        
        //menu (softkey) hotkeys
        
        if (menuBar != null && menuBar.isMenuOpen()) {
            menuBar.handleAction(action);
            handled = true;
        }
        else {
            switch (action) {
                case UP:
                    Actionable pre = getPreviousItem();
                    // isVisible reflects the last paint, so the neighbour is only selected if it
                    // was fully on screen; a partly shown item makes the list scroll toward it
                    // instead.
                    if ((pre != null) && (((Widget)pre).isVisible() == true))
                        selectItem(pre);
                    else if (scrollable == true) {
                        // Steps by two default font lines; with a 14 px font the step is 28, so an
                        // offset of -20 becomes 8 and is clamped back to 0.
                        scrollOffset += Font.getDefaultFont().getHeight() * 2;

                        if (scrollOffset > 0)
                            scrollOffset = 0;
                    }
                    break;


                case DOWN:
                    Actionable next = getNextItem();
                    if ((next != null) && (((Widget)next).isVisible() == true))
                        selectItem(next);
                    else if (scrollable == true) {
                        // Example: total 500, listHeight 300, offset -190 minus 28 gives -218; 500
                        // - 218 = 282 < 300, so the offset is clamped to -200, the bottom edge.
                        scrollOffset -= Font.getDefaultFont().getHeight() * 2;

                        if ((rows.getTotalHeight() + scrollOffset) < listHeight) {
                            scrollOffset = listHeight - rows.getTotalHeight();
                        }
                    }
                    break;
                    
                case FIRE:
                    // Returns before updateScroll and repaint when nothing is active.
                    if (getSelectedItem() == null) return false;
                    if (getSelectedItem().getActionHandler() != null)
                        CommandRouter.dispatch(getSelectedItem().getActionHandler());
                    break;
                    
                // 1121 and 1122 come only from keyToAction; the menu bar interprets them.
                case 1121:
                    if (menuBar != null) 
                    {
                        menuBar.handleAction(action);
                        handled = true;
                    }
                    break;
                    
                case 1122:
                    if (menuBar != null) 
                    {
                        menuBar.handleAction(action);
                        handled = true;
                    }
                    break;

                // Reported as handled without updating the scrollbar or repainting.
                case 1123:
                    return true;
            }
        }
        
        // The scrollbar geometry has to follow the new scrollOffset before the repaint.
        updateScroll();
        
        repaint();
        return handled;
    }

    protected void keyPressed(int keycode) {
        handleKey(keycode);
    }
    
    public boolean isMenuOpen() {
        if (menuBar == null) return false;
        
        return menuBar.isMenuOpen();
    }
    
    /**
     * Maps a fixed set of raw key codes to 1121, 1122 or 1123 and everything else to 0; handleKey
     * consults it only when getGameAction returns 0.
     */
    public static int keyToAction(int keycode) {
        switch (keycode) {
            case -6:
            case -21:
            case 21:
            case 105:
            case -202:
            case 113:
            case 57345:
                return 1121;

            case -7:
            case -22:
            case 22:
            case 106:
            case -203:
            case 112:
            case 57346:
                return 1122;

            case -8:
            case -11:
            case -16:
            case -19:
            case -204:
                return 1123;

            default:
                return 0;
        }
    }

    /*
     * addItem()
     * Add item to collection
     */
    public void addItem(Object obj) {
        // Three routes: a splittable TextItem is cut into one item per line, a CommandBar replaces
        // the menu bar, and anything else is appended. New items are only laid out when paint
        // rebuilds the rows, which it does only while rows is empty or after a width change.
        if ((obj instanceof TextItem) && (((TextItem)obj).isSplittable()))
            splitAndAdd(obj);
        else if (obj instanceof CommandBar)
            setMenuBar((CommandBar)obj);
        else
            items.addElement(obj);
    }
    
    /**
     * Example "ab\ncd\nef": finds '\n' at 2 and adds "ab" plus a Spacer, then finds 5 and adds
     * "cd" plus a Spacer; the loop ends at -1, and "ef" is added after the loop without a spacer.
     */
    private void splitAndAdd(Object body) {
        if (body instanceof TextItem) {
            TextItem entry = (TextItem)body;
            String text = entry.getText();
            
            // Split text into individual strings of type TextItem.
            
            int nextIndex = 0;
            int index     = 0;
            
            String line;
            TextItem part;
            
            while (index >= 0) {
                // The search starts at index + 1, so a newline at position 0 is never a split
                // point; it stays in the first line, where replace turns it into a space.
                index = text.indexOf("\n", index + 1);

                if (index > 0) {
                    // Each line becomes its own item, followed by a spacer.
                    
                    line = text.substring(nextIndex, index).replace('\n', ' ');
                    
                    // Each line becomes a separate copy of the entry carrying only that line's
                    // text.
                    part = (TextItem)entry.copyWithText(line);
                    
                    items.addElement(part);
                    items.addElement(new Spacer());
                    
                    nextIndex = index + 1;
                }
            }
            
            int end = text.length();
            
            // Text ending in a newline leaves nextIndex equal to the length, so no empty trailing
            // item is added.
            if (nextIndex < end) {
                line = text.substring(nextIndex, end);

                part = (TextItem)entry.copyWithText(line);
                items.addElement(part);
            }
        }
    }
    
    /*
     * setMenuBar()
     * Set menubar
     */
    public void setMenuBar(CommandBar commandBar) {
        // A null bar is ignored and the current one kept.
        if(commandBar != null) {
            menuBar = commandBar;
            menuBar.setListener(linkHandler);
        }
    }
    
    /**
     * Returns the live list, so changes made by callers affect this canvas directly.
     */
    public WidgetList getItems() {
		return items;
    }
    
    /**
     * Moves the content up one pixel every 200 ms and repaints; the loop has no exit, and
     * exceptions from sleep are ignored.
     */
    public void run() {
        while (true) {
            scrollOffset--;
            
            try {
                Thread.sleep(200);
                repaint();
            } catch (Exception e) {}
        }
    }
    
    /**
     * The argument must not be null. Clears the previous selection, activates the new one, then
     * syncs the active flags of the laid-out rows.
     */
    private void selectItem(Actionable actionable) {
        if (selectedItem != null) selectedItem.setActive(false);
        
        selectedItem = actionable;
        selectedItem.setActive(true);
        
		updateSelection(selectedItem);
    }
    
    /**
     * Matches by serial rather than identity: every Actionable in rows with the selected serial is
     * activated, and every other Actionable in rows is cleared.
     */
    private void updateSelection(Actionable selectedItem) {
        int idNo = ((Widget)selectedItem).getSerial();
        
        int rowsSize = rows.size();
        
        for (int i = 0; i < rowsSize; i++) {
            WidgetRow row = (WidgetRow)rows.elementAt(i);
            int rowSize = row.size();
            
            for (int j = 0; j < rowSize; j++) {
                Widget item = (Widget)row.elementAt(j);
                
                if ((item.getSerial() == idNo) && (item instanceof Actionable))
                    ((Actionable)item).setActive(true);
                else if (item instanceof Actionable)
                    ((Actionable)item).setActive(false);
            }
        }        
    }

    /**
     * Sets the flag on every entry in items with that serial, not on the row entries.
     */
    private void setItemVisibility(int serial, boolean visible) {
        for (int i = 0; i < items.size(); i++) {
            Widget item = (Widget)items.elementAt(i);
            int id = item.getSerial();

            if (id == serial)
                item.setVisible(visible);

        }

    }
    
    /**
     * Scans the whole list and returns the last active Actionable, or null if none is active.
     */
    public Actionable getSelectedItem() {
        Actionable actionable = null;
        
        for (int i = 0; i < items.size(); i++) {
            
            if ((items.elementAt(i) instanceof Actionable)
                    && (((Actionable)items.elementAt(i)).isActive())) {
                actionable = (Actionable)items.elementAt(i);
            }
        }
        
        return actionable;
    }
    
    public void onHide() {}
    
    /* ScreenStack brings this screen to the top */
    public void onResume() {
        // Marks the screen shown before animating, so the next updateScroll can report it
        // scrollable again.
        super.onResume();
        onShown();
        startAnimating();
    }
    
    /* ScreenStack covers this screen (or takes it off the top) */
    public void onPause() {
        // release runs last and empties the static region list shared by all screens.
        super.onPause();
        stopAnimating();
        onHidden();
        release();
    }
    
    public void onShow() {
        repaint();
    }
    
    /* ScreenStack takes this screen off the stack for good */
    public void onDestroy() {
        // Input stays locked from here on, so later key presses are swallowed.
        lockInput();
    }
    
    public void onShown() {
        hidden = false;
    }
    
    public void onHidden() {
        hidden = true;
    }
    
    public boolean isHidden() {
        return hidden;
    }
    
    public void startAnimating() {}
    
    public void stopAnimating() {}
    
    /* drop the touch regions of this screen */
    public void release() {
        // Clears the regions of every instance, so findHandler returns -1 until regions are
        // registered again.
        handlers.removeAllElements();
    }
    
    protected void preparePaint() {}
    
    /**
     * With no active item, indexOf(null) gives -1 if the list holds no null, so the search starts
     * at 0 and returns the first Actionable; it returns null past the last one.
     */
    private Actionable getNextItem() {
        int size = items.size();
        Actionable nextItem = null;
        
        Actionable currentSelection = getSelectedItem();
        
        int index = items.indexOf(currentSelection);
        
        for (int i = index + 1; i < size; i++) {
            if (items.elementAt(i) instanceof Actionable) {
                nextItem = (Actionable)items.elementAt(i);
                break;
            }
        }
        
        return nextItem;
    }
    
    /**
     * With no active item the index is -1 and the loop starts at -2, so it returns null and UP
     * scrolls instead.
     */
    private Actionable getPreviousItem() {
        Actionable prevItem = null;
        
        Actionable currentSelection = getSelectedItem();
        
        int index = items.indexOf(currentSelection);
        
        for (int i = index - 1; i >= 0; i--) {
            if (items.elementAt(i) instanceof Actionable) {
                prevItem = (Actionable)items.elementAt(i);
                break;
            }
        }
        
        return prevItem;
    }
    
    /**
     * Draws into the shared back buffer unless buffered is set, relaying out first when needed. It
     * then paints the background, walks the rows to place each widget and record whether it is
     * visible, draws the status bar and scrollbar, and paints the command bar on top.
     */
    protected void paint(Graphics g) {        
        Graphics tg, dg = null;
        
        if (buffered == false) {
            dg = g;
            
            if (backBuffer == null) {
                backBuffer = Image.createImage(getWidth(), getHeight());
            }
            
            tg = backBuffer.getGraphics();
        } else {
            tg = g;
        }
        
        // Example: a 320 px screen with headerPercent 10 gives a 32 px header before any status
        // bar or TextLabel changes it.
        headerHeight = (getHeight() * items.headerPercent) / 100;
        
        int dialogDrawn = 0;

        canvasWidth = getWidth();

        // Runs before listHeight is set, because layout can change what the header row
        // contributes.
        if ((rows.size() < 1) || (lastWidth != canvasWidth)) {
            layoutItems(tg);
            lastWidth = canvasWidth;
        }
        
        listHeight = getHeight() - headerHeight - menuBar.getBarHeight();
                
        tg.setClip(0, 0, getWidth(), getHeight());
        
        if (background != null) {
            scaleBackground();
            // Unary minus applies before the shift: a 300 px image on a 240 px screen gives -(60)
            // >> 1 = -30, which centres the image.
            int boffsetX = -(background.getWidth() - getWidth()) >> 1;
            int boffsetY = -(background.getHeight() - getHeight()) >> 1;
            tg.drawImage(background, boffsetX, boffsetY, 0);
        } else {
            tg.setColor(0xFFFFFF);
            tg.fillRect(0, 0, getWidth(), getHeight());
        }
        
        tg.setFont(Font.getDefaultFont());
        
        tg.setColor(0x000000);
        
        // Total height of the rows above, relative to the list top; a widget's screen y is
        // headerHeight + offsetY + scrollOffset.
        int offsetY = 0;
        
        int rowsSize = rows.size();
        // Serial of the previous widget, so an off-screen piece does not hide a preceding piece
        // with the same serial.
        int lastSerial = -1;
        
        for (int i = 0; i < rowsSize; i++) {
            WidgetRow row = (WidgetRow)rows.elementAt(i);
            int offsetX = 0;

            int rowHeight = row.lineHeight;
            int alignOffset = 0;

            // Example: contentWidth 235 and a row 135 wide give an offset of 50 for alignment 4
            // and 100 for alignment 5; other values leave 0.
            switch (row.alignment) {
                case 4:
                    alignOffset = (contentWidth - row.width) >> 1;
                    break;
                    
                case 5:
                    alignOffset = contentWidth - row.width;
                    break;
            }

            int rowSize = row.size();

            for (int j = 0; j < rowSize; j++) {
                // Set again for each widget because the TextLabel branch widens the clip to the
                // full screen.
                tg.setClip(0, headerHeight, canvasWidth, listHeight);
                
                Widget item = (Widget)row.elementAt(j);
                
                // The status bar goes above the first row unless that row starts with a TextLabel,
                // which draws the bar below itself instead.
                if ((i == 0) &&
                   (j == 0) &&
                   (!((item instanceof TextLabel))) &&  (dialog != null)) {
                    if (dialog.isEnabled()) {
                        headerHeight += drawDialogBar(tg, headerHeight, getWidth());
                        dialogDrawn = 1;
                    }
                }

                // background images are neither drawn nor advance the row
                if ((item instanceof ImageItem) && ((ImageItem)item).isBackground()) {
                    continue;
                }
                else if (item instanceof TextLabel) {
                    // A TextLabel is painted at y 0, outside the list clip. Its row height becomes
                    // the header, and subtracting rowHeight here cancels the addition at the end
                    // of the row, keeping the label out of the list flow.
                    tg.setClip(0, 0, getWidth(), getHeight());
                    headerHeight = row.lineHeight;
                    
                    int statusHeight = menuBar.getBarHeight();
                    
                    listHeight = getHeight() - headerHeight - statusHeight;
                    
                    item.paint(tg, offsetX + alignOffset, 0, rowHeight);
                    offsetY -= rowHeight;

                    if (dialog != null) {
                        if (dialog.isEnabled()) {
                            headerHeight += drawDialogBar(tg, headerHeight, getWidth());
                            dialogDrawn = 1;
                        }
                    }
                } else if (item instanceof ListItemView) {
					// An enabled view stretches to fill the rest of the list area below its
					// position, and it is always marked visible.
					if (((ListItemView)item).getEnabled()) {
						rowHeight = listHeight - headerHeight - offsetY - scrollOffset;
					}
					
					setItemVisibility(item.getSerial(), true);
					
					item.paint(tg, offsetX + alignOffset,
						headerHeight + offsetY + scrollOffset, rowHeight);
                } else if (((offsetY + scrollOffset + 1) > 0) &&
                   ((offsetY + scrollOffset + item.getHeight()) < listHeight) ||
                   ((offsetY + scrollOffset + (item.getHeight() - 1)) < listHeight) &&
                   ((offsetY + scrollOffset) > 0)) {
                    setItemVisibility(item.getSerial(), true);
                    item.paint(tg, offsetX + alignOffset, headerHeight + offsetY + scrollOffset, rowHeight);
                } else if (((offsetY + scrollOffset) > 0) &&
                   ((offsetY + scrollOffset + 2) < listHeight) ||
                   ((offsetY + scrollOffset + item.getHeight()) < listHeight) &&
                   ((offsetY + scrollOffset + item.getHeight() + 2) > 0)) {
                    setItemVisibility(item.getSerial(), false);
                    item.paint(tg, offsetX + alignOffset, headerHeight + offsetY + scrollOffset, rowHeight);
                } else {
                    // Fully off-screen widgets are not painted, and they are hidden unless they
                    // continue the previous widget's serial.
                    if (item.getSerial() != lastSerial) {
                        setItemVisibility(item.getSerial(), false);
                    }
                }
                
                lastSerial = item.getSerial();

                offsetX += item.getWidth();
                
            }
            
            // Uses the possibly stretched rowHeight, so later rows come below a filled
            // ListItemView.
            offsetY += rowHeight;
            
            // An empty row, such as the final row layout always appends, still gets the status bar
            // if nothing drew it yet.
            if (row.size() == 0) {
                if ((dialog != null) && (dialog.isEnabled()) && (dialogDrawn == 0)) {
                    headerHeight += drawDialogBar(tg, headerHeight, getWidth());
                }
            }
        }
        
        // Runs after the rows so it uses the final listHeight and headerHeight of this frame.
        updateScroll();
        
        //draw scrollbar
        if ((scrollable == true) && (!isHidden()))
            drawScrollbar(tg);
        
        tg.setClip(0, 0, getWidth(), getHeight());
        
        // Painted last with the full clip so it covers the list.
        menuBar.paint(tg, getWidth(), getHeight());
		
        if (!buffered) {
            dg.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
    }
    
    /**
     * Draws a band as tall as a small system font plus 4, starting one pixel above y, with the
     * message text at y + 2. Returns the band height, which callers add to headerHeight.
     */
    private int drawDialogBar(Graphics g, int y, int width) {
        int marginX = 5;
		
        Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		
        int barHeight = font.getHeight() + 4;
        
        //draw shadow
        g.setColor(0x72A6BE);
        g.fillRect(0, (y - 1), width, barHeight);
        
        //draw highlight
        g.setColor(0x537783);
        g.drawLine(0 , (y - 1), width, (y - 1));
        
        g.setColor(0x95D2E7);
        g.drawLine(0, (y), width, (y));
        
        //draw shadow
        g.setColor(0x5B828F);
        g.drawLine(0 , (y - 1 + barHeight - 1), width, (y - 1 + barHeight - 1));
        
        g.setColor(0x2B3D43);
        g.drawLine(0 , (y - 1 + barHeight), width, (y - 1 + barHeight));
        
        g.setFont(font);
        g.setColor(0x000000);
        g.drawString(dialog.getText(), marginX, y + 2, 0);
        
        // StatusMessage.worker is a static guard: while it is set, paints start no new timer
        // thread.
        if ((dialog.getSeconds() != -1) && (StatusMessage.worker == null)) runAsync(dialog.getSeconds());
        
        return barHeight;
    }

    /**
     * Starts a DelayedRepaint for this canvas and records the thread in the static field, which
     * blocks further starts from drawDialogBar.
     */
    private void runAsync(int seconds) {
        Thread worker = new Thread(new DelayedRepaint(this, seconds));

        worker.start();

        StatusMessage.worker = worker;
    }

    /**
     * The track spans the list area below the header; the thumb outline sits scrollbarY pixels
     * below the header.
     */
    private void drawScrollbar(Graphics g) {
        g.setClip(0, 0, getWidth(), getHeight());
        
        g.setColor(0xAAAAAA);
        g.fillRect(canvasWidth - scrollbarWidth - 1, headerHeight, canvasWidth, listHeight);
        
        g.setColor(0x000000);
        g.drawRect(canvasWidth - scrollbarWidth - 1, scrollbarY + headerHeight,
              scrollbarWidth, scrollbarHeight - 1);
    }
    
    /**
     * Value from the last paint, including any status bar height.
     */
    public int getHeaderHeight() {
        return headerHeight;
    }
    
    /**
     * Rebuilds rows from items. TextLabel, ListItem, CodeItem, HighlightRow and ListItemView each
     * get a full-width row of their own, matched by exact class except TextLabel. HighlightLabel
     * goes to the menu bar, and background images go to the background field. Everything else is
     * packed left to right and wraps at contentWidth.
     */
    private synchronized void layoutItems(Graphics g) {
        if (items == null) return;
        
        rows.removeAllElements();
        
        WidgetRow row = new WidgetRow();
        
        int rowWidth = 0;
        
        contentWidth = (canvasWidth - scrollbarWidth);
        
        for (int i = 0; i < items.size(); i++) {
            Widget item = (Widget)items.elementAt(i);
            
            if ((item instanceof Actionable) && (!initialSelectDone) && (selectFirst == true)) {
                selectItem((Actionable)item);
                initialSelectDone = true;
            }
            
            if (item instanceof TextLabel) {
                item.setWidth(getWidth());
                
                row.lineHeight = item.getHeight();
                addToRow(row, item);
                
                rows.appendRaw(row);
                row = new WidgetRow();
                rowWidth = 0;
            } else if (item.getClass() == HighlightLabel.class) {
                // Placed in the menu bar, not in any row.
                menuBar.addCommand((HighlightLabel)item);
                item.setWidth(getWidth());
            } else if (item.getClass() == ListItem.class) {
                item.setWidth(getWidth());
                
                // add this item as its own row, create new one
                row.lineHeight = item.getHeight();
                addToRow(row, item);
                
                rows.addElement(row);
                row = new WidgetRow();
                rowWidth = 0;
            } else if (item.getClass() == CodeItem.class) {
                item.setWidth(getWidth());
                
                row.lineHeight = item.getHeight();
                addToRow(row, item);
                
                rows.addElement(row);
                row = new WidgetRow();
                rowWidth = 0;
                
            } else if (item.getClass() == HighlightRow.class) {
                item.setWidth(getWidth());
                
                row.lineHeight = item.getHeight();
                addToRow(row, item);
                
                rows.addElement(row);
                row = new WidgetRow();
                rowWidth = 0;
            } else if (item.getClass() == ListItemView.class) {
                item.setWidth(getWidth());
                
                row.lineHeight = item.getHeight();
                addToRow(row, item);
                
                rows.addElement(row);
                row = new WidgetRow();
                rowWidth = 0;
            } else {
				if (item.getClass() == ImageItem.class) {
					ImageItem imgItem = (ImageItem)item;
					
					// Tells linkHandler about an image item that has a tag but no image yet,
					// passing its serial.
					if ((!imgItem.hasImage()) && (imgItem.getTag() != null))
						linkHandler.onEvent(imgItem.getSerial());
						
					// Stored as the screen background and kept out of every row.
					if (imgItem.isBackground()) {
						background = imgItem.getImage();
						continue;
					} else if (imgItem.getWidthPercent() != -1) {
						javax.microedition.lcdui.Image img = scaleImage(imgItem.getImage(), imgItem.getWidthPercent(), canvasWidth);
						imgItem.setImage(img);
					}
				}
				
                // A spacer or separator closes the current row, together with any widgets already
                // packed into it.
                if ((item instanceof Spacer) || (item instanceof Separator)) {
                    item.setWidth(getWidth());
                    addToRow(row, item);
                    rows.addElement(row);
                    row = new WidgetRow();
                    rowWidth = 0;
                } else {
                    int itemWidth = item.getWidth();
                        
                    // Triggers when the widget would reach contentWidth and is either text or not
                    // the first widget in the row. A lone non-text widget wider than the row is
                    // placed anyway. Example: rowWidth 200 plus a 50 px image on 235 closes the
                    // row.
                    if (((rowWidth + itemWidth) >= (contentWidth)) &&
                       ((item instanceof Copyable) || (rowWidth > 0))) {
                        
                        if (item instanceof Copyable) {

                            Copyable text = (Copyable)item;
                            
                            // Truncatable text is cut to the space left in this row, and the row
                            // is closed.
                            if (text.isTruncatable()) {
                                String out = truncateText(text, rowWidth, contentWidth);
                                
                                text.setTruncatedText(out);
                                
                                addToRow(row, item);
                                rows.addElement(row);
                                row = new WidgetRow();
                                rowWidth = 0;
                            } else {
								wrapText(rowWidth, contentWidth, rows, row, item, 0);
                            }
                            
                            // Takes back the last row the text produced, so following widgets
                            // continue after the text's tail; rowWidth is measured again from it.
                            row = (WidgetRow)rows.lastElement();
                            rows.removeElement(row);
                            rowWidth = measureRow(row);
                        } else {
                            rows.addElement(row);
                            row = new WidgetRow();
                            rowWidth = 0;
                            // Processes the same widget again, now on an empty row.
                            i--;
                        }
                    } else {
                        // Row height follows the tallest widget in it.
                        if (item.getHeight() > row.lineHeight)
                            row.lineHeight = item.getHeight();
                        
                        addToRow(row, item);
                        rowWidth += itemWidth;
                    }
                }
            }
        }
        
        // Always appends the final row, even when it is empty.
        rows.addElement(row);
    }
    
    /**
     * Grows a prefix one character at a time until it measures wider than targetWidth minus
     * seedWidth. Example: if "abcdefg" is the first prefix too wide, it drops 4 characters and
     * returns "abc...". Text that never overflows is returned whole.
     */
    private String truncateText(Copyable c, int seedWidth, int targetWidth) {
        String src = c.getText();
        String truncString = "";
        
        for (int i = 0; i < src.length(); i++) {
            truncString += src.charAt(i);
            
            if (c.measureText(truncString) > (targetWidth - seedWidth)) {
                truncString = truncString.substring(0, Math.max(0, truncString.length() - 4)) + "...";
                
                break;
            }
        }
        
        return truncString;
    }
    
    private void scaleBackground() {
        int width = background.getWidth();
        int height = background.getHeight();
        int sw = getWidth();
        int sh = getHeight();
        
        // Do not scale if image matches with screen size
        if (((width == sw) && (height >= sh)) ||
           (height == sh) && (width >= sw)) return;
        
        float scaleRatio = 0.0f;
        
        float imageAspect = (float)width / (float)height;
        float screenAspect = (float)sw / (float)sh;
        
        // Picks the factor that makes the image cover the screen. Example: a 100x200 image on a
        // 240x320 screen has aspect 0.5 < 0.75, so the factor is 2.4 and the result is 240x480,
        // centred by paint.
        if (imageAspect < screenAspect)
            
            scaleRatio = (float)sw / (float)width;
        else
            scaleRatio = (float)sh / (float)height;
        
        background = ImageScaler.scaleByFactor(background, scaleRatio);
    }
    
    /**
     * Only shrinks: returns the image unchanged when it is null or already fits. Example: sw 240
     * at 50 percent targets 120, so a 200 px image is scaled by 0.6. The integer division happens
     * before the float conversion.
     */
    private Image scaleImage(Image img, int percent, int sw) {
        if (img == null) return null;
        
        int width = img.getWidth();
        
        // Do not scale image if it already fits into the given percentage of sw
        if (width <= ((sw * percent) / 100)) return img;
        
        float targetWidth = (float)((sw * percent) / 100);
        float scaleRatio = targetWidth / (float)width;
        
        return ImageScaler.scaleByFactor(img, scaleRatio);
    }
    
    /**
     * While hidden, nothing scrolls and the scrollbar width drops to 0. Otherwise the thumb is
     * sized and placed by the ratio of content to view. Example: total 600 and list 300 give a 150
     * px thumb; offsetScaling is 300 / 150 = 2, so an offset of -100 puts the thumb at 50.
     */
    private boolean updateScroll() {
        if (isHidden()) {
            scrollable = false;
            scrollbarWidth = 0;
            
            return false;
        }
        
        if (rows.getTotalHeight() > listHeight) {
            scrollable = true;
            
            float scrollScaling = (float)rows.getTotalHeight() / (float)listHeight;
            
            scrollbarHeight = (int)(listHeight / scrollScaling);
            float offsetScaling = (float)(rows.getTotalHeight() - listHeight) /
               (float)(listHeight - scrollbarHeight);
            
            scrollbarY = (int)(-scrollOffset / offsetScaling);
        } else {
            scrollable = false;
        }
        
        return scrollable;
    }
    
    private int measureRow(WidgetRow row) {
        int width = 0;
        
        for (int i = 0; i < row.size(); i++)
            width += ((Widget)row.elementAt(i)).getWidth();
        
        return width;
    }
    
	/**
	 * Recursively appends one or more rows to rows, and safe caps the depth at 500. Text that fits
	 * (with 5 px spare) ends the current row. Otherwise the text is split at a break character,
	 * the left part ends this row, and the rest is wrapped on new rows.
	 */
	private boolean wrapText(int rowWidth, int bounds, Vector rows, WidgetRow fv, Widget item, int safe) {
		if (safe > 500) return false; // max wrap level

        if (item instanceof Copyable) {
            Copyable textItem = (Copyable)item;

            String sz = textItem.getText();

            if ((bounds - rowWidth) < textItem.measureText(sz) + 5) {
                // String cannot fit. Do text wrapping.

                int breakIndex = findWrapIndex(bounds - rowWidth, item);

                // No break fits behind existing content, so the current row is closed and the
                // whole text retried on an empty row.
                if ((breakIndex == 0) && (rowWidth > 0)) {
					rows.addElement(fv);
                    wrapText(0, bounds, rows, new WidgetRow(), (Widget)textItem, ++safe);
                } else {
                    // a word wider than a whole row is broken where the row ends
                    if (breakIndex == 0)
                        while ((breakIndex + 2 < sz.length()) && (textItem.measureText(sz.substring(0, breakIndex + 2)) < (bounds - 5)))
                            breakIndex++;

                    // left part stays in this row, the rest is wrapped further
                    String left = sz.substring(0, breakIndex + 1);
                    // The left part keeps the break character, so the rest starts just after it.
                    String rest = sz.substring(breakIndex + 1);

					Copyable copyLeft = textItem.copyWithText(left.replace('\n', ' '));
					Copyable copyRest = textItem.copyWithText(rest);

                    // add first row
                    addToRow(fv, (Widget)copyLeft);
                    rows.addElement(fv);
					
                    // Wrap the rest
					wrapText(0, bounds, rows, new WidgetRow(), (Widget)copyRest, ++safe);
                }
            } else {

                // String can fit in one row

                addToRow(fv, (Widget)textItem);
				
				rows.addElement(fv);
            }
        } else {
            return false;
        }
        
        return true;
    }

    
    /**
     * Row width accumulates the widths of its widgets, and the first widget decides the row's
     * alignment.
     */
    private void addToRow(WidgetRow row, Widget item) {
        row.width += item.getWidth();
        row.addElement(item);
        
        // If this is the first item in row, set row alignment to item's alignment
        if (row.size() == 1)
            row.alignment = item.horizontalAlign;
    }
    
    /**
     * Scans from index 1. Break characters before the first non-break character are ignored. It
     * returns the index of the last break character whose preceding text measures under
     * availableWidth minus 5, or 0 when there is none.
     */
    private int findWrapIndex(int availableWidth, Widget item) {
        int lastSeparator = 0;
        
        Copyable text = (Copyable)item;
        String sz = text.getText();
        boolean started = false;
        
        for (int i = 1; i < sz.length(); i++) {
            char separator = sz.charAt(i);
            
            if ((isBreakChar(separator)) && (started == true)) {
                String left = sz.substring(0, i);
                
                if (text.measureText(left) >= (availableWidth - 5)) {
                    return lastSeparator;
                } else {
                    lastSeparator = i;
                }
            } else {
                started = true;
            }
        }
        
        return lastSeparator;
    }
    
    /**
     * True for space and the listed punctuation characters; letters, digits and other characters
     * return false.
     */
    private boolean isBreakChar(char chr) {
        if (chr == ' ')
            return true;
        else if (chr == '.')
            return true;
        else if (chr == ',')
            return true;
        else if (chr == ':')
            return true;
        else if (chr == '?')
            return true;
        else if (chr == '!')
            return true;
        else if (chr == ':')
            return true;
        else if (chr == '{')
            return true;
        else if (chr == ')')
            return true;
        else if (chr == '[')
            return true;
        else if (chr == ']')
            return true;
        else if (chr == '{')
            return true;
        else if (chr == '}')
            return true;
        else if (chr == '+')
            return true;
        else if (chr == '*')
            return true;
        else if (chr == '&')
            return true;
        else if (chr == '/')
            return true;
        
        return false;
    }
    
    public void onExit() {
    }
    
    public void lockInput() {
        inputLocked = true;
    }
    
    /**
     * Does nothing while any item is active; otherwise selects the first element that is both
     * Actionable and a Widget.
     */
    public void selectFirstItem() {
        if (getSelectedItem() == null) {
            for (int i = 0; i < items.size(); i++) {
                Object source = items.elementAt(i);

                if ((source != null) && (source instanceof Actionable)) {
                    if (source instanceof Widget) {
                        selectItem((Actionable)source);
                        return;
                    }
                }
            }
        }
    }
    
    public static void registerHandler(Region region) {
        handlers.addElement(region);
    }
    
    /**
     * Checks every region, so with overlaps the last registered one wins; -1 when none contains
     * the point.
     */
    public static int findHandler(int x, int y) {
        int r = -1;
        
        for (int i = 0; i < handlers.size(); i++) {
            Region reg = (Region)handlers.elementAt(i);
            
            if (reg.contains(x, y))
                r = reg.getId();
            
        }
        
        return r;
    }
    
    /**
     * Returns null while the menu is closed, so closed menus never match; every command is cast to
     * HighlightLabel.
     */
    public HighlightLabel findMenuEntryById(int idNo) {
        if (!menuBar.isMenuOpen()) return null;
        
        ObjectList commands = menuBar.getItems();
        
        for (int i = 0; i < commands.size(); i++) {
            HighlightLabel hl = (HighlightLabel)commands.itemAt(i);
            
            if (hl.getSerial() == idNo)
                return hl;
        }
        
        return null;
    }
    
    /**
     * Compares only the commands at positions 1 and 2 of the menu bar.
     */
    public HighlightLabel findSoftKeyById(int idNo) {
        HighlightLabel left = menuBar.getCommand(1);

        if (left != null) {
            if (left.getSerial() == idNo)
                return left;
        }
        
        HighlightLabel right = menuBar.getCommand(2);

        if (right != null) {
            if (right.getSerial() == idNo)
                return right;
        }
        
        return null;
    }
    
    /* Handle pen down input */
    protected void pointerPressed(int x, int y) {
        pointerDown = 1;
        
        pointerX = x;
        pointerY = y;
        
        int handler = findHandler(x, y);
        
		if (handler != -1) {
			pressedIndex = handler;
            
            Widget item = findItemById(handler);
            HighlightLabel hl = findMenuEntryById(handler);

            if ((item == null) &&
                    (hl != null) && (hl.isActive() == false) &&
                    (hl.getStyle() != 1) &&
                    (hl.getStyle() != 2)) {
                
                HighlightLabel sel = menuBar.getSelectedItem();
                
                if (sel != null) sel.setActive(false);
                
                hl.setActive(true);
                
                repaint();
                return;
            }
        } else {
            if (menuBar.isMenuOpen())
                menuBar.setMenuOpen(false);
            
            repaint();
            return;
        }
    }
    
    /**
     * Acts only when the release lands in the region pressed, checking soft keys first, then menu
     * entries, then list items. Named.consumed is reset here and set once a command is handled.
     */
    protected void pointerReleased(int x, int y) {
        pointerDown = 0;
        
        Named.consumed = false;
        
        int handler = findHandler(x, y);
        
        if ((handler != -1) && (handler == pressedIndex)) {
                
                Widget item = findItemById(handler);
                HighlightLabel menuEntry = findMenuEntryById(handler);
                HighlightLabel softKey = findSoftKeyById(handler);
                
                if (softKey != null) {
                    menuBar.handleCommand(softKey);
                    
                    Named.consumed = true;
                    repaint();
                } else if (menuEntry != null) {
                    CommandRouter.dispatch(menuEntry.getActionHandler());
                    menuBar.setMenuOpen(false);
                    
                    Named.consumed = true;
                } else if (item != null) {
                   // Actionable handler

                    Actionable actionable = (Actionable)item;
                    
                    // The first tap on an item only selects it; a second tap on the now active
                    // item triggers it.
                    if (!actionable.isActive()) {
                        if (getSelectedItem() != null) getSelectedItem().setActive(false);
                        ((Actionable)item).setActive(true);   
                        repaint();
                        return;
                    }

					if (actionable instanceof ListItemView) {
						ListItemView listItemView = (ListItemView)actionable;
						forwardToScreen(listItemView);
					} else {
						CommandRouter.dispatch(actionable.getActionHandler());
					}  
                }
               
        } else {
            if (menuBar.isMenuOpen() && (handler == -1))
                menuBar.setMenuOpen(false);
            
            repaint();
        }
    }
	
	/**
	 * The outcome depends only on the top of ScreenStack: an SmsInviteScreen there gets its editor
	 * opened, and anything else leaves the tap without effect.
	 */
	private void forwardToScreen(ListItemView listItemView) {
		Screen topScreen = ScreenStack.peek();
		
		if (topScreen != null) {
			
			if (topScreen instanceof SmsInviteScreen) {
				SmsInviteScreen inviteScreen = (SmsInviteScreen)topScreen;
				inviteScreen.openEditor();
			}
		}
	}
    
    protected void pointerDragged(int x, int y) {
        
        int dragThreshold = y - pointerY;
        
        // Moving more than 2 px vertically cancels the tap, so the release will not trigger
        // anything.
        if ((dragThreshold > 2) || (dragThreshold < -2)) pressedIndex = -1;
        
        // Returns before pointerY is updated, so on a screen that cannot scroll the threshold is
        // measured from the press point.
        if (scrollable == false) return;
        
        // Content follows the finger by the vertical delta, clamped like key scrolling.
        scrollOffset += (y - pointerY);

        if (scrollOffset > 0)
            scrollOffset = 0;

        if ((rows.getTotalHeight() + scrollOffset) < listHeight)
            scrollOffset = listHeight - rows.getTotalHeight();
        
        pointerY = y;
        pointerX = x;
        
        repaint();
    }
    
    static StatusMessage getDialogOf(ItemListCanvas itemlistcanvas) {
        return itemlistcanvas.dialog;
    }

    /**
     * Sets the message without repainting and returns it.
     */
    static StatusMessage setDialogOf(ItemListCanvas itemlistcanvas, StatusMessage message) {
        itemlistcanvas.dialog = message;
        return message;
    }
}
