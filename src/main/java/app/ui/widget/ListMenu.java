package app.ui.widget;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.ui.GameCanvas;

/**
 * 列表菜单面板：显示一组文本项供方向键选择，支持滚动条、可勾选项、
 * 选中项左右滚动动画、以及滑入/滑出动画。
 * A scrollable list menu: all items are drawn (with optional check-box greying),
 * the selected entry gets a marquee scroll when its label overflows, and the
 * panel animates open/closed via a vertical slide.
 */
public final class ListMenu extends BasePanel
{
	private GameCanvas owner;
	
	private int itemY;
	private int scrollPixels;                          // 已向上滚动的像素数 / pixels scrolled up
	private String[] items;                            // 所有列表项文本 / all item labels
	private boolean[] disabled;                         // 对应项是否已勾选(禁用) / disabled flags per item
	private int rowHeight;                             // 单行高度(字高+2) / single row height (fontHeight+2)
	private boolean hasImages;                         // 每项是否带图标 / whether items show icons
	private Image[] images;                            // 每项的图标 / per-item icon
	
	private int selectedIndex;                         // 当前选中项下标 / selected item index
	private int itemX;
	
	private boolean scrollable;                        // 项数超出可视行数时启用 / true when items exceed visible rows
	private int slideOffset;                           // 当前滑动偏移(像素) / current slide offset (px)
	private int slideTarget;                           // 滑动偏移上限(面板半高) / maximum slide offset (half the panel height)
	private int slideStep = GameCanvas.fontHeight << 1;
	
	private int thumbY;                          // 滑块上端 / thumb top
	private int highlightY;                            // 选中项在可视区内的偏移 / selected row offset within the view
	
	private int visibleRows;                           // 可视行数 / visible rows
	private int barY, barX;                      // 滚动条位置 / scroll bar position
	private int scrollBarH;                            // 滚动条整体高度 / scroll bar total height
	private int scrollBarW;
	private int thumbX;                         // 滑块左端 / thumb left
	private int thumbH;                                // 滚动条滑块高度与步长 / scroll thumb height and step
	private int thumbStepRemainder;                    // 步长的余数 / thumb step remainder
	private int thumbW;                                // 滚动条滑块宽度 / scroll thumb width
	private int contentX;
	private int contentY;
	private int textWidth;
	private int textHeight;
	private int imageW, imageH;                        // 图标尺寸 / icon dimensions
	private int imageX, imageY;                        // 图标位置 / icon position
	private int anchor = 0x0;
	private int marqueeOffset;                         // 选中项文本的滚动偏移 / selected-label scroll offset
	private boolean marqueeDir = true;                 // 文本滚动方向(true=左移) / scroll direction (true = left)
	private int mutedColor = 0x00888888;               // 标题/禁用项的暗色 / dim color for title/disabled items
	private String title;
	private byte[] values;

	/**
	 * 构造一个列表菜单。
	 * Builds a list menu over the given {@code owner} canvas. {@code titleText} is
	 * drawn as a dim top row when non-null; {@code itemCount} counts items plus the
	 * optional title row. Switches to a scroll-bar layout when items overflow.
	 */
	public ListMenu(String[] items, Image[] images, String titleText, byte[] values, GameCanvas owner)
	{
		this.owner = owner;
		this.values = values;
        
        this.items = items;
		this.images = images;
        this.title = titleText;
		
		int itemCount = items.length;
		if(titleText != null)
			itemCount++;
		// visibleRows is still 0 here. layoutItems, reached through setVisibleRows, sets scrollable
		// again from the real row count.
		if(itemCount > visibleRows)
			scrollable = true;
		selectedIndex = 0;
		if(images != null)
		{
			hasImages = true;
			// All icons are laid out with the size of the first image, so images must hold at
			// least one entry.
			imageW = images[0].getWidth();
			imageH = images[0].getHeight();
		}
		this.rowHeight = GameCanvas.fontHeight + 2;
		// visibleRows becomes items.length, so every item fits. A title is not counted, so with a
		// title layoutItems always takes the scroll-bar layout.
		setVisibleRows(items.length);
		// The slide starts fully collapsed at half the panel height.
		slideOffset = height >> 1;
		slideTarget = slideOffset;
		setSoftKeys((byte)0, (byte)1);
	}

	public ListMenu(String[] items, boolean[] disabled, Image[] images, String titleText, byte[] values, GameCanvas canvas)
	{
        this(items, images, titleText, values, canvas);
        
        this.disabled = disabled;
		// Picks the first enabled item. Index 0 is already selected, so picking 0 changes nothing
		// here.
		if(disabled != null)
		{
			int len = disabled.length;
            for(int i = 0; i < len; i++)
		    if(disabled[i] == false)
		        {
                    this.setSelectedIndex(i);
		    break;
		}
		}
	}

	public final void setItem(String item, int index)
	{
		this.items[index] = item;
	}

	public final String getItem(int index)
	{
		return this.items[index];
	}

	public final void setVisibleRows(int count)
	{
		visibleRows = count;
		// Width is three quarters of the screen: 176 gives 88 + 44 = 132. Height is the rows plus
		// the padding on both sides plus 4.
		resize((owner.screenWidth >> 1) + (owner.screenWidth >> 2), count * rowHeight + (padY << 1) + 2 + 2);
		moveTo(owner.screenWidth - width >> 1, owner.screenHeight - height >> 1);
		layoutItems();
	}

	public final void setWidth(int width)
	{
		resize(width, getHeight());
		moveTo(owner.screenWidth - width >> 1, getY());
		layoutItems();
	}

	public final void setPosition(int x, int y)
	{
		moveTo(x, y);
		layoutItems();
	}

	public final int getItemCount()
	{
		return this.items.length;
	}

	private void layoutItems()
	{
        // A title takes a row, so it counts against visibleRows.
        if(items.length + (title != null ? 1 : 0) > visibleRows)
		{
			scrollable = true;
			scrollBarW = 3;
			barX = x + width - scrollBarW - padX - 2 - 1;
            barY = y + padY + 1 + (title != null ? GameCanvas.fontHeight : 0);
            scrollBarH = height - (padY << 1) - 2 - 2 - (title != null ? GameCanvas.fontHeight + 2 : 0);
			thumbX = barX + 1;
			thumbY = barY + 1;
			thumbW = scrollBarW - 2;
			// The bar's inner height is split into one slot per item. With scrollBarH 64 and 5
			// items: 62 / 5 = 12, remainder 2. Paint adds the remainder for every item but the
			// first, so item 4 ends at 48 + 2 + 12 = 62.
			thumbH = (scrollBarH - 2) / items.length;
			thumbStepRemainder = (scrollBarH - 2) % items.length;
		}
		else
		{
			scrollable = false;
			scrollBarW = 0;
		}
        contentX = x + padX + 1;
        contentY = y + padY + 1 + (title != null ? GameCanvas.fontHeight : 0);

        // The text area is the panel width minus the padding, the scroll bar and a 3 to 4 px
        // margin.
        textWidth = width - (padX << 1) - scrollBarW - 3 - (scrollBarW == 0 ? 1 : 2);
        textHeight = height - (padY << 1) - 2 - 2 - (title != null ? GameCanvas.fontHeight : 0);
        // Scroll and highlight go back to the top, while selectedIndex keeps its value.
        scrollPixels = 0;
		highlightY = 0;
		if(hasImages)
		{
			itemX = contentX + 1 + 1 + 1 + imageW;
			itemY = contentY + 1;
            imageX = contentX + 1;
			// The icon is centered in its row; the shift applies to the whole difference rowHeight
			// - imageH.
			imageY = contentY + (rowHeight - imageH >> 1);
		}
		else
		{
            itemX = contentX + 1 + 1;
			itemY = contentY + 1;
		}

        
        if(disabled != null)
        {
            int len = disabled.length;
            for(int i = 0; i < len; i++)
            if(!disabled[i])
        {
            setSelectedIndex(i);
            return;
        }
        
        }
	}

	public final int getSelectedIndex()
	{
		return selectedIndex;
	}

	public final String getSelectedItem()
	{
		return this.items[selectedIndex];
	}

	public final void setSelectedIndex(int index)
	{
		// Only indexes 0 to items.length - 1 are applied; out-of-range values leave the selection
		// as it is.
		if(index >= 0 && index < items.length)
		{
			// In the scroll layout a title takes a row, as in handleKey.
			int itemRows = visibleRows - (title != null && scrollable ? 1 : 0);
			selectedIndex = index;
			// Past the first visible rows, the highlight is pinned to the last visible row and the
			// content scrolls. With 4 visible rows, rowHeight 14 and index 6: highlightY 42,
			// scrollPixels 42.
			highlightY = (selectedIndex >= itemRows ? itemRows - 1 : selectedIndex) * rowHeight;
			scrollPixels = (selectedIndex >= itemRows ? selectedIndex - (itemRows - 1) : 0) * rowHeight;
		}
	}

	public final byte getValue()
	{
		return values[selectedIndex];
	}

	public final void handleKey(int key)
	{
		// In the scroll layout a title takes a row, leaving one fewer row for items.
		int itemRows = visibleRows;
        if(title != null && scrollable)
            itemRows--;

		switch(key)
		{
            case 2:
                // Repeats while the new item is disabled, so disabled items are skipped. continue
                // jumps to that test, so a disabled item 0 is skipped too after wrapping.
                do
                {
                    selectedIndex++;
                    if(selectedIndex >= items.length)
                    {
                        selectedIndex = 0;
                        scrollPixels = 0;
                        highlightY = 0;
                        continue;
                    }
                    
                    // The highlight moves down until it reaches the last visible row; after that
                    // the content scrolls by one row.
                    if(highlightY < (itemRows - 1) * rowHeight)
                    {
                        highlightY += rowHeight;
                        continue;
                    }
                    scrollPixels += rowHeight;
                }
                while(disabled != null && disabled[selectedIndex]);
                // A new selection restarts the marquee from the left.
                marqueeOffset = 0;
					marqueeDir = true;
                    break;
			case 1:
                do
				{
					selectedIndex--;
                    if(selectedIndex < 0)
					{
                        selectedIndex = items.length - 1;
                        // Wrapping to the last item scrolls it onto the bottom row. With 8 items,
                        // 5 visible and rowHeight 14: scrollPixels 42, highlightY 56.
                        scrollPixels = items.length > itemRows ? (items.length - itemRows) * rowHeight : 0;
                        highlightY = (itemRows - 1) * rowHeight;
						continue;
					}
                    if(highlightY > 0)
						{
                        highlightY -= rowHeight;
						continue;
					}
					scrollPixels -= rowHeight;
				}
                while(disabled != null && disabled[selectedIndex]);
				marqueeOffset = 0;
				marqueeDir = true;
				break;
		}
	}

	public final boolean animate()
	{
		if(visible)
		{
			if(slideOffset != 0)
			{
				slideOffset -= slideStep;
				if(slideOffset <= 0)
				{
					slideOffset = 0;
					return true;
				}
			}
			return false;
		}
		else
		{
			if(slideOffset != slideTarget)
			{
				slideOffset += slideStep;
				if(slideOffset >= slideTarget)
				{
					slideOffset = slideTarget;
					return true;
				}
			}
			return false;
		}
	}

	public final void resetSlide()
	{
		slideOffset = slideTarget;
	}

	public final void paint(Graphics g)
	{
		// Nothing is drawn while the open part of the slide is under 40 px.
		if(height - (slideOffset << 1) < 40)
			return;		
			
		fillBackground(x, y + slideOffset, width, height - (slideOffset << 1), g);

		int selectedY = 0;
		if(slideOffset == 0)
		{
			if(this.title != null)
			{
				g.setClip(x, y, width, height);
				g.setColor(mutedColor);
				// Anchor 33 is BOTTOM|HCENTER, so the title sits centered with its bottom at
				// contentY, above the item area.
				g.drawString(this.title, contentX + (textWidth >> 1), contentY, 33);
			}
			
			// Item rows are clipped to the text area, so rows scrolled out of view are cut at its
			// edges.
			g.setClip(contentX, contentY, textWidth, textHeight);

			for(int i = 0; items != null && i < items.length ; i++)
			{
				if(hasImages)
					g.drawImage(this.images[i], imageX, imageY + i * rowHeight - scrollPixels, 20);
				
				if(i == selectedIndex)
				{
					selectedY = itemY + i * rowHeight - scrollPixels;
				
					g.setColor(0xff0000);
					// The marquee runs only when the label is wider than the text area. It bounces
					// 2 px per paint between +10 and -(extra + 10).
					int extra = GameCanvas.font.stringWidth(this.items[i]) - textWidth;
					if(extra > 0)
					{
						if(marqueeDir)
							marqueeOffset -= 2;
						else
							marqueeOffset += 2;

						if(marqueeOffset > 10 || marqueeOffset < -extra - 10)
						marqueeDir = !marqueeDir;
					}
					// selectedY keeps the selected row's y for the cursor drawn after the loop; it
					// stays 0 when no row matches.
					g.drawString(this.items[i], itemX + marqueeOffset, selectedY, 20);
				}
				else if(disabled != null && disabled[i])
					{
					g.setColor(mutedColor);
					g.drawString(this.items[i], itemX, itemY + i * rowHeight - scrollPixels, 20);
				}
				else
					{
					g.setColor(0x00000000);
					g.drawString(this.items[i], itemX, itemY + i * rowHeight - scrollPixels, 20);
				}
			}
			
			if(scrollable)
				{
				g.setClip(barX, barY, scrollBarW, scrollBarH);
				g.setColor(0x00009900);
				g.fillRect(barX, barY, scrollBarW, scrollBarH);

				g.setColor(0xFFFFFF);
				g.fillRect(thumbX, thumbY + selectedIndex * thumbH + (selectedIndex == 0 ? 0 : 1) * thumbStepRemainder, thumbW, thumbH);
				}

			// The clip is reset before drawing BasePanel.cursor, which is placed outside the
			// item clip.
			g.setClip(0, 0, owner.screenWidth, owner.screenHeight);
			BasePanel.cursor.draw(x, selectedY, g);
			BasePanel.cursor.nextFrame();
		}
	}
}
