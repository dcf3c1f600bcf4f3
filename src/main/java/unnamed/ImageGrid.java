/*
 * Shows a scrolling grid of slots, each holding an image, a count, a text and a flag byte, inside
 * a panel that slides open from its centre. The constructor fixes the layout from the panel size,
 * and setSlot and clearSlot fill the parallel per-slot arrays. handleKey moves a cursor whose cell
 * index becomes selectedIndex, which is -1 past the last slot or on an empty one. The selected
 * slot's text shows in a message box that is hidden while the cursor moves and shown again once it
 * lands on a filled slot. openPopup and closePopup swap that box for a popup menu, and paint draws
 * grid, cursor, scroll bar, text and popup in that order.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageGrid extends app.ui.widget.BasePanel {

    private int slotCount;
    private app.ui.GameCanvas canvas;

    /**
     * Parallel arrays indexed by slot number, all slotCount long; a null image marks an empty
     * slot, which the selection logic treats as unselectable.
     */
    private Image[] images;
    private int[] slotIds;
    private String[] slotTexts;
    private int[] slotCounts;
    private byte[] slotFlags;
    private int columns;
    private int rows;
    private int cellWidth;
    private int cellHeight;
    private int scrollBarX;
    private int scrollBarY;
    private int scrollBarWidth;
    private int scrollBarHeight;
    private int thumbX;
    private int thumbY;
    private int thumbWidth;
    private int thumbHeight;
    private int thumbRemainder;
    private int clipX;
    private int clipY;
    private int clipWidth;
    private int clipHeight;
    private int visibleRows;
    /**
     * Pixels the grid is drawn above clipY; paint starts row 0 at clipY minus this value.
     */
    private int scrollOffset;
    /**
     * Row of the cursor counted from the top of the view; handleKey uses it to decide whether a
     * move scrolls.
     */
    private int viewRow;
    private int wrapOffset;
    private app.ui.widget.TextPager messageBox;
    private app.ui.widget.ListMenu popup;
    private boolean showCursor;
    private boolean popupActive;
    /**
     * Inset from top and bottom while sliding: slideLimit means collapsed and 0 fully open; paint
     * skips the grid until it is 0.
     */
    private int slideOffset;
    private int slideLimit;
    private int slideSpeed;
    private int cursorRow;
    private int cursorCol;
    /**
     * True while wrapOffset has been added to scrollOffset, so that it is taken off only once.
     */
    private boolean wrapped;
    private int selectedIndex;

    private GameCanvas host;
    boolean expandPaths;

    private boolean messageShown;
    /**
     * Popup value the current hint was fetched for; -1 forces a fresh describeItem call.
     */
    private int lastPopupValue;

    public ImageGrid(app.ui.GameCanvas canvas, int x, int y, int w, int h, int col, int line, int slotCount, app.ui.widget.ListMenu popupMenu, GameCanvas host) {

        this.expandPaths = false;
        this.lastPopupValue = -1;
        this.showCursor = true;
        this.popupActive = false;
        this.slideSpeed = 14;

        this.canvas = canvas;
        this.slotCount = slotCount;
        this.cellWidth = 20;
        this.cellHeight = 20;
        this.host = host;
        resize(w, h);
        moveTo(0, 0);
        this.clipX = this.x + app.ui.widget.BasePanel.padX;
        this.clipY = this.y + app.ui.widget.BasePanel.padY;
        this.clipWidth = width - (app.ui.widget.BasePanel.padX << 1) - 3;
        this.clipHeight = height - (app.ui.widget.BasePanel.padY << 1) - 3;
        this.scrollBarWidth = 3;
        this.images = new Image[this.slotCount];
        this.slotIds = new int[this.slotCount];
        this.slotTexts = new String[this.slotCount];
        this.slotCounts = new int[this.slotCount];
        this.slotFlags = new byte[this.slotCount];
        // Each cell takes cellWidth plus a 3-pixel gap. A width of 100 with padX 5 gives (100 - 3
        // - 10 - 3) / 23 = 3 columns; a width that fits none gives 0, and the next line then
        // throws ArithmeticException.
        this.columns = (width - 3 - (app.ui.widget.BasePanel.padX << 1) - this.scrollBarWidth) / (this.cellWidth + 3);
        // Rows round up, so 10 slots in 3 columns give 4 rows, the last holding one slot;
        // slotCount must be positive or the thumb size below divides by zero.
        this.rows = this.slotCount / this.columns + (this.slotCount % this.columns == 0 ? 0 : 1);
        // visibleRows is the number of whole rows that fit, and wrapOffset is how much of the next
        // row is cut off. A clip height of 100 gives 4 rows and a wrapOffset of 23 * 5 - 100 = 15.
        // An exact fit leaves wrapOffset at 0.
        this.visibleRows = this.clipHeight / (this.cellHeight + 3);
        if (this.clipHeight % (this.cellHeight + 3) != 0) {
            this.wrapOffset = (this.cellHeight + 3) * (this.visibleRows + 1) - this.clipHeight;
        }
        this.scrollBarX = this.x + this.width - this.scrollBarWidth - app.ui.widget.BasePanel.padX - 1;
        this.scrollBarY = this.y + app.ui.widget.BasePanel.padY + 1;
        this.scrollBarHeight = this.height - (app.ui.widget.BasePanel.padY << 1) - 1 - 3;
        this.thumbX = this.scrollBarX + 1;
        this.thumbY = this.scrollBarY + 1;
        this.thumbWidth = this.scrollBarWidth - 2;
        // The bar's inner height is split evenly per row and the leftover pixels are kept apart;
        // paint adds them to every row but the first so the last row's thumb reaches the bottom.
        // An inner height of 58 with 4 rows gives a thumb 14 high, and row 3 sits at 42 + 2 = 44.
        this.thumbHeight = (this.scrollBarHeight - 2) / this.rows;
        this.thumbRemainder = (this.scrollBarHeight - 2) % this.rows;
        this.scrollOffset = 0;
        this.viewRow = 0;

        // The panel starts collapsed, inset by half its height from both top and bottom, so
        // nothing is drawn until animate opens it.
        this.slideLimit = h >> 1;
        this.slideOffset = this.slideLimit;

        this.messageBox = new app.ui.widget.TextPager(canvas, false);
        this.messageBox.setSoftKeys((byte) 0, (byte) 1);

        this.popup = popupMenu;
        setSoftKeys((byte) -1, (byte) 1);
    }

    /**
     * The index must be below slotCount; nothing here repaints, so the change shows on the next
     * paint.
     */
    public final void setSlot(int index, Image image, int id, String path, int count, byte flags) {
        this.images[index] = image;
        this.slotIds[index] = id;
        this.slotTexts[index] = path;
        this.slotCounts[index] = count;
        this.slotFlags[index] = flags;
    }

    /**
     * A null image and id -1 mark the slot empty, so the cursor can rest there but selects
     * nothing.
     */
    public final void clearSlot(int index) {
        this.images[index] = null;
        this.slotIds[index] = -1;
        this.slotTexts[index] = null;
        this.slotCounts[index] = 0;
        this.slotFlags[index] = 0;
    }

    /**
     * The last row has cells past slotCount when slotCount is not a multiple of columns, so the
     * bound check must come before reading images.
     */
    private void updateSelection() {
        this.selectedIndex = cursorRow * columns + cursorCol;
        if (selectedIndex >= slotCount || images[selectedIndex] == null) {
            this.selectedIndex = -1;
        }
    }

    /**
     * Steps slideOffset by slideSpeed toward 0 when visible or toward slideLimit when hidden, and
     * returns true only on the call that reaches the end. With h of 80 the limit is 40, so opening
     * goes 26, 12, then 0 on the third call, which also selects the slot under the cursor and
     * shows its text.
     */
    public final boolean animate() {
        if (visible) {
            if (slideOffset != 0) {
                slideOffset -= slideSpeed;
                if (slideOffset <= 0) {
                    slideOffset = 0;
                    updateSelection();
                    showMessage();
                    return true;
                }
            }
            return false;
        } else {
            if (slideOffset != slideLimit) {
                slideOffset += slideSpeed;
                if (slideOffset >= slideLimit) {
                    slideOffset = slideLimit;
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Keys 1 and 2 move the cursor one row up or down, 4 and 8 one column left or right, and 57
     * and 51 page the message box forward and back; any move first hides the text.
     */
    public final void handleKey(int key) {
        if (key == 1) {
            if (cursorRow > 0) {
                cursorRow--;
                if (viewRow > 0) {
                    viewRow--;
                    if (viewRow == 0 && wrapped) {
                        scrollOffset -= wrapOffset;
                        wrapped = false;
                    }
                } else {
                    // With the cursor at the top of the view, moving up scrolls the grid back by
                    // one cell plus gap, 23 pixels.
                    scrollOffset -= cellHeight + 3;
                }
                hideMessage();
            }
        } else if (key == 2) {
            if (cursorRow < rows - 1) {
                cursorRow++;
                // The cursor moves down without scrolling until viewRow reaches half of
                // visibleRows rounded down; after that each step scrolls instead. With 4 or 5
                // visible rows that limit is 2.
                if (viewRow < visibleRows - (visibleRows >> 1) - (visibleRows % 2 > 0 ? 1 : 0)) {
                    viewRow++;
                    if (viewRow == visibleRows && !wrapped) {
                        scrollOffset += wrapOffset;
                        wrapped = true;
                    }
                } else {
                    scrollOffset += cellHeight + 3;
                }
                hideMessage();
            }
        } else if (key == 4) {
            if (cursorCol > 0) {
                cursorCol--;
                hideMessage();
            }
        } else if (key == 8) {
            if (cursorCol < columns - 1) {
                cursorCol++;
                hideMessage();
            }
        } else if (key == 57) {
            if (messageBox.visible) {
                messageBox.nextPage();
            }
        } else if (key == 51) {
            if (messageBox.visible) {
                messageBox.prevPage();
            }
        }

        // Repeats updateSelection, but also shows the text for a filled slot when none is shown,
        // so after a move's hideMessage the new slot's text appears.
        this.selectedIndex = this.cursorRow * this.columns + this.cursorCol;
        if (this.selectedIndex >= this.slotCount || this.images[this.selectedIndex] == null) {
            this.selectedIndex = -1;
        } else if (!this.messageShown) {
            showMessage();
        }

        int i = this.selectedIndex;
    }

    public final int getSelectedIndex() {
        return this.selectedIndex;
    }

    private void hideMessage() {
        if (messageShown) {
            messageShown = false;
            messageBox.visible = false;
            invalidate(true, canvas);
        }
    }

    private void showMessage() {
        if (selectedIndex == -1 || slotTexts[selectedIndex] == null) {
            return;
        }
        String path = slotTexts[selectedIndex];
        // '$' marks where the host's value is inserted
        int varIndex = path.indexOf('$');
        // Only the first '$' is replaced. When the host is busy it is dropped; otherwise "/"
        // and the host gold take its place, so "a$b" with gold 5 reads "a/5b".
        if (expandPaths && varIndex != -1) {
            String before = path.substring(0, varIndex);
            String after = path.substring(varIndex + 1, path.length());
            if (host.busy) {
                path = before + after;
            } else {
                path = before + "/" + host.gold + after;
            }
        }
        messageBox.setText(path, 3, true);
        messageBox.resetSlide();
        messageShown = true;
        messageBox.invalidate(true, canvas);
    }

    /**
     * No bounds or sign checks; a count can go negative, and paint prints whatever value results.
     */
    public final void addCount(int index, int amount) {
        slotCounts[index] += amount;
    }

    public final void subtractCount(int index, int amount) {
        slotCounts[index] -= amount;
    }

    /**
     * When no slot is selected this only refreshes the canvas.
     */
    public final void openPopup() {
        if (selectedIndex != -1) {
            // An inBattle host lets the popup open only on slots flagged 3 or 5.
            if (host.inBattle && slotFlags[selectedIndex] != 3 && slotFlags[selectedIndex] != 5) {
                return;
            }
            // The message box is hidden so that while the popup is up only the hint drawn in paint
            // shows.
            messageBox.visible = false;
            setChild(popup);
            popup.resetSlide();
            popup.invalidate(true, canvas);
            popupActive = true;
        }
        canvas.refresh();
    }

    public final void closePopup() {
        if (selectedIndex != -1) {
            setChild(null);
            popup.visible = false;
            messageBox.invalidate(true, canvas);
            popupActive = false;
            // Reset so the next open fetches a hint for the popup's value instead of keeping the
            // old text.
            lastPopupValue = -1;
        }
        // Selection is recomputed from the cursor, so a slot cleared while the popup was open
        // drops the selection and hides its text.
        updateSelection();
        if (selectedIndex != -1) {
            showMessage();
        } else {
            hideMessage();
        }
        canvas.refresh();
    }

    public final void paint(Graphics g) {
        // The background shrinks by slideOffset at top and bottom, so the panel appears to open
        // from its vertical centre; nothing else is drawn mid-slide.
        app.ui.widget.BasePanel.fillBackground(x, y + slideOffset, width, height - (slideOffset << 1), g);
        if (slideOffset != 0) {
            return;
        }
        g.setClip(clipX, clipY, clipWidth, clipHeight);
        g.setColor(0x888888);
        int cursorX = 0;
        int cursorY = 0;
        // Rows start at clipY less scrollOffset and step by cell height plus gap; rows outside the
        // clip are still visited but clipped away.
        for (int row = 0, cellY = clipY - scrollOffset; row < rows; cellY += cellHeight + 3, row++) {
            int cellX = clipX + 3;
            for (int col = 0; col < columns; cellX += cellWidth + 3, col++) {
                int index = row * columns + col;
                if (index < slotCount) {
                    g.fillRect(cellX - 1, cellY - 1, cellWidth + 2, cellHeight + 2);
                    if (images[index] != null) {
                        // Anchor 3 centres the image in the cell, and anchor 40 below puts the
                        // count's bottom-right at the cell corner; counts are hidden while the
                        // host is busy.
                        g.drawImage(images[index], cellX + (cellWidth >> 1), cellY + (cellHeight >> 1), 3);
                        g.setColor(0xffffff);
                        if (!host.busy) {
                            g.drawString("" + slotCounts[index], cellX + cellWidth, cellY + cellHeight, 40);
                        }
                        g.setColor(0x888888);
                    }
                    if (showCursor && row == cursorRow && col == cursorCol) {
                        cursorX = cellX - 1;
                        // The cursor sits a quarter cell down on a slot and half a cell down on a
                        // blank position past slotCount.
                        cursorY = cellY - 1 + (cellHeight >> 2);
                    }
                } else {
                    if (row == cursorRow && col == cursorCol) {
                        cursorX = cellX - 1;
                        cursorY = cellY - 1 + (cellHeight >> 1);
                    }
                }
            }
        }
        if (showCursor) {
            app.ui.widget.BasePanel.cursor.draw(cursorX, cursorY, g);
            if (!popup.visible) {
                // The cursor animation is frozen while the popup is visible.
                app.ui.widget.BasePanel.cursor.nextFrame();
            }
        }
        g.setClip(scrollBarX, scrollBarY, scrollBarWidth, scrollBarHeight);
        g.setColor(0x009900);
        g.fillRect(scrollBarX, scrollBarY, scrollBarWidth, scrollBarHeight);
        g.setColor(0xffffff);
        int extra = cursorRow == 0 ? 0 : 1;
        g.fillRect(thumbX, thumbY + cursorRow * thumbHeight + extra * thumbRemainder, thumbWidth, thumbHeight);
        // Clip reset to the full screen so the message box and popup can draw outside the grid.
        g.setClip(0, 0, canvas.screenWidth, canvas.screenHeight);
        if (selectedIndex != -1 && !popupActive) {
            messageBox.animate();
            messageBox.paint(g);
        }
        if (popupActive && !expandPaths) {
            // describeItem is called only when the popup value changes, not every frame; a null
            // hint keeps the previous text.
            if (lastPopupValue != popup.getValue()) {
                lastPopupValue = popup.getValue();
                String hint = host.describeItem(selectedIndex, lastPopupValue);
                if (hint != null) {
                    messageBox.setText(hint, 3, true);
                    messageBox.resetSlide();
                    messageBox.invalidate(true, canvas);
                }
            }
            // A popup value of 7 hides the hint box.
            if (lastPopupValue != 7) {
                messageBox.animate();
                messageBox.paint(g);
            }
        }
        // The popup is painted last so it covers the grid and the text.
        if (popup != null && popup.visible) {
            g.setClip(0, 0, canvas.screenWidth, canvas.screenHeight);
            popup.animate();
            popup.paint(g);
        }
    }
}
