/*
 * Draws a soft-key bar along the bottom of the screen with a left command, a right command and an
 * optional pop-up menu of further commands, and turns key actions into dispatched actions.
 * addCommand sorts labels by style: style 1 becomes the left command, style 2 the right one, and
 * any other style joins the menu. handleAction moves the active menu entry with UP and DOWN and
 * dispatches it on FIRE. It takes 1121 and 1122 for the left and right keys, which handleCommand
 * sends when given the matching label. paint draws the bar, the open menu and both labels, and
 * registers a touch region for each label present.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class CommandBar
    implements CommandListener
{
    /**
     * Menu entries only; getSelectedItem treats the last active entry here as the current
     * selection.
     */
    ObjectList commandList = null;

    private int barHeight = 0;

    Font font = null;

    private boolean menuOpen = false;

    private int backColor = 19841;

    private int textColor = 16777215;

    /**
     * Index into commandList that UP and DOWN move. It starts at 0, matching the first entry that
     * addCommand activates.
     */
    private int selectedIndex = 0;

    private HighlightLabel leftCommand = null;

    private HighlightLabel rightCommand = null;

    CommandRouter listener;

    public CommandBar()
    {
        initialize();
    }

    private void initialize() {
        this.commandList = new ObjectList();
        this.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);

        // The bar is the bold font's height plus 5 pixels, which the centring offset in paint
        // relies on.
        this.barHeight = (this.font.getHeight() + 5);
    }

    public void setListener(CommandRouter router) {
        this.listener = router;
    }

    public int getBarHeight() {
        return this.barHeight;
    }

    public boolean isMenuOpen() {
        return this.menuOpen;
    }

    public void setMenuOpen(boolean open) {
        this.menuOpen = open;
    }

    public void addCommand(HighlightLabel command) {
        if (command.getStyle() == 1) {
            this.leftCommand = command;
        } else if (command.getStyle() == 2) {
            this.rightCommand = command;
        } else {
            this.commandList.addItem(command);
            // Only the first menu entry is activated on adding, so a fresh menu starts with entry
            // 0 selected, in step with selectedIndex.
            if (this.commandList.size() == 1)
                command.setActive(true);
        }
    }

    public void commandAction(Command command, Displayable displayable)
    {
    }

    public HighlightLabel getCommand(int position) {
        switch (position) {
        case 1:
            return this.leftCommand;
        case 2:
            return this.rightCommand;
        }
        return null;
    }

    public HighlightLabel getItem(int index)
    {
        // Any index past the last entry gives null instead of reaching the list.
        if (index > this.commandList.size() - 1) {
            return null;
        }
        return (HighlightLabel)this.commandList.itemAt(index);
    }

    /**
     * Scans every entry and keeps the last active one; with none active the result is null.
     */
    public HighlightLabel getSelectedItem() {
        HighlightLabel selected = null;
        for (int i = 0; i < this.commandList.size(); i++) {
            HighlightLabel item = (HighlightLabel)this.commandList.itemAt(i);
            if (item.isActive()) {
                selected = item;
            }
        }

        return selected;
    }

    public ObjectList getItems()
    {
        return this.commandList;
    }

    /**
     * Expects an active entry and a selectedIndex inside the list, as the UP and DOWN wrapping
     * keeps it.
     */
    private void updateSelection() {
        getSelectedItem().setActive(false);
        getItem(this.selectedIndex).setActive(true);
    }

    public void handleCommand(HighlightLabel command) {
        if (command == this.leftCommand) {
            handleAction(1121);
        }
        if (command == this.rightCommand)
            handleAction(1122);
    }

    /**
     * Example with three entries: DOWN from index 2 wraps to 0, and UP from 0 wraps to 2.
     */
    public void handleAction(int action)
    {
        switch (action) {
        // Dispatches the active entry's handler when there is one, and closes the menu in every
        // case.
        case Canvas.FIRE:
            if (getSelectedItem() != null)
                if (getSelectedItem().getActionHandler() != null) {
                    CommandRouter.dispatch(getSelectedItem().getActionHandler());
                }
            this.menuOpen = false;
            break;
        case Canvas.UP:
            this.selectedIndex -= 1;
            if (this.selectedIndex < 0) {
                this.selectedIndex = (this.commandList.size() - 1);
            }
            updateSelection();
            break;
        case Canvas.DOWN:
            this.selectedIndex += 1;
            if (this.selectedIndex > this.commandList.size() - 1) {
                this.selectedIndex = 0;
            }
            updateSelection();
            break;
        // The left key toggles the menu when it has entries. With none, it dispatches the left
        // command's action instead.
        case 1121:
            if (this.commandList.size() > 0) {
                this.menuOpen = (!this.menuOpen);
            } else if (this.leftCommand != null) {
                if (this.leftCommand.getActionHandler() != null) {
                    CommandRouter.dispatch(this.leftCommand.getActionHandler());
                }
            }
            break;
        // The right key first closes an open menu; only when the menu is closed does it dispatch
        // the right command's action.
        case 1122:
            if (this.menuOpen) {
                this.menuOpen = false;
            } else if (this.rightCommand != null) {
                if (this.rightCommand.getActionHandler() != null) {
                    CommandRouter.dispatch(this.rightCommand.getActionHandler());
                }
            }
            break;
        }
    }

    public void paint(Graphics g, int width, int height) {
        int barTop = height - getBarHeight();

        g.setClip(0, 0, width, height);
        g.setColor(this.backColor);
        g.fillRect(0, barTop, width, height);

        g.setColor(1391191);
        g.drawLine(0, barTop, width, barTop);
        g.setColor(5082802);
        g.drawLine(0, barTop + 1, width, barTop + 1);

        // The menu covers 80 percent of the width, e.g. 192 pixels on a 240-pixel screen.
        int menuWidth = (int)(width * 0.8D);
        int menuHeight = 0;
        int menuScroll = 0;
        if (this.menuOpen) {
            g.setClip(0, 0, width, height);

            int itemsHeight = this.commandList.size() * (this.font.getHeight() + 2);
            menuHeight = itemsHeight;
            // A menu taller than three quarters of the screen is cut to whole rows. Example: font
            // 16 gives 18-pixel rows; on a 320-pixel screen the cap is 240, so 13 rows fill 234
            // pixels. With 20 entries and selectedIndex 15, menuScroll is 16*18-234 = 54, three
            // rows up.
            if (menuHeight > height * 0.75D) {
                menuHeight = (int)(height * 0.75D / (this.font.getHeight() + 2)) * (this.font.getHeight() + 2);
                // the entries scroll so that the selected one stays in the capped menu
                menuScroll = Math.max(0, (this.selectedIndex + 1) * (this.font.getHeight() + 2) - menuHeight);
            }
            g.setColor(this.backColor);
            g.fillRect(0, barTop - menuHeight, menuWidth, menuHeight);

            g.setColor(1391191);
            g.drawLine(0, barTop - menuHeight, menuWidth, barTop - menuHeight);
            g.drawLine(menuWidth, barTop - menuHeight, menuWidth, barTop);

            g.setColor(5082802);
            g.drawLine(0, barTop - menuHeight + 1, menuWidth - 1, barTop - menuHeight + 1);
            g.drawLine(menuWidth - 1, barTop - menuHeight + 1, menuWidth - 1, barTop);

            // Every entry gets the menu width, but only rows whose shifted top falls inside the
            // menu are painted.
            for (int i = 0; i < this.commandList.size(); i++) {
                getItem(i).setWidth(menuWidth - 1);

                int itemTop = (this.font.getHeight() + 2) * i - menuScroll;
                if ((itemTop >= 0) && (itemTop < menuHeight))
                    getItem(i).paint(g, 5, barTop - menuHeight + 2 + itemTop, this.font.getHeight());
            }
        }

        String leftText = "";
        String rightText = "";
        if (this.leftCommand != null) {
            leftText = this.leftCommand.getText();
        }

        if (this.rightCommand != null) {
            rightText = this.rightCommand.getText();
        }

        // While the menu is open the right label reads cmd_cancel, matching handleAction, where
        // the right key then only closes the menu.
        if (isMenuOpen()) {
            rightText = Resources.getInstance().getString("cmd_cancel");
        }

        int rightX = width - this.font.stringWidth(rightText) - 5;
        // Minus binds tighter than the shift, so this is (barHeight - fontHeight) / 2, which is
        // always 2 since barHeight is the font height plus 5.
        int textOffset = getBarHeight() - this.font.getHeight() >> 1;

        g.setFont(this.font);
        g.setColor(this.textColor);
        g.drawString(rightText, rightX, barTop + textOffset, 0);
        // The region is registered on every paint, only when the label exists, from the drawn
        // text's position and width padded by 5 pixels each way.
        if (this.rightCommand != null)
            ItemListCanvas.registerHandler(new Region(this.rightCommand.getHandler(), rightX - 5, barTop - 5, this.font.stringWidth(rightText) + 10, this.font.getHeight() + 10));
        g.drawString(leftText, 5, barTop + textOffset, 0);
        if (this.leftCommand != null)
            ItemListCanvas.registerHandler(new Region(this.leftCommand.getHandler(), 0, barTop - 5, this.font.stringWidth(leftText) + 10, this.font.getHeight() + 10));
    }
}
