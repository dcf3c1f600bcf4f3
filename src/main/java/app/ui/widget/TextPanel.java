package app.ui.widget;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import app.ui.GameCanvas;

/**
 * A read-only text panel that shows wrapped text one page at a time.
 * An optional title is put in front of the text as its own line.
 * When the text needs more than one page, a horizontal scroll bar at the
 * bottom shows the current page; the lines of a page are revealed one by one.
 */
public final class TextPanel extends BasePanel
{
    private GameCanvas owner;
    
    
    /**
     * The page index
     */
	private int pageIndex;
	
	/**
	 * The page count
	 */
    private int pageCount;
    
    /**
    * The number of lines shown on one page
   */
	private int linesPerPage;
	
    private int startIndex = 0;
    
    
    private String[] lines;
    
 
	
	private boolean scrollable;                        //the text needs more than one page or not
	
	//position and height of the scroll thumb
	private int thumbX, thumbY;
	private int thumbHeight;
	
	/**
	 * The height and the width of the scroll bar
	 */
	private int barHeight = 3;
	private int barWidth;
	private int barX, barY;

	private int slideTarget;
	private int slideOffset;
	private int slideStep;
	private int shownLines;
	private int thumbRemainder;
	private int thumbStep;
	
	
	/**
	 * Constructs a Text Panel. 
	 * @param text the text to show
	 * @param title optional title put in front of the text
	 * @param lineCount the requested number of lines per page
	 * @param canvas the owner canvas
	 */
	public TextPanel(String text, String title, int lineCount, GameCanvas canvas)
	{
		this.slideStep = GameCanvas.fontHeight;
		this.owner = canvas;
        if(title != null)
            text = new StringBuffer().append(title).append("\uff1a\n").append(text).toString();
        Vector textLines = new Vector();
        // The shift binds after the addition: the width is screen width minus (padX + 2) * 2.
        GameCanvas.wrapText(textLines, text, owner.screenWidth - (padX + 2 << 1));
        if(this.lines != null)
            this.lines = null;
        this.lines = new String[textLines.size()];
        for(int i = 0; i < this.lines.length; i++)
            this.lines[i] = (String)textLines.elementAt(i);
        linesPerPage = lineCount;
		// Height is one line height plus one pixel per line, plus the padding and 1. With 3 lines,
		// fontHeight 12 and padY 2: 1 + 3 + 36 + 4 = 44.
		int panelHeight = 1 + linesPerPage + (GameCanvas.fontHeight) * linesPerPage + (padY << 1);
		if(panelHeight > owner.screenHeight)
		{
			panelHeight = owner.screenHeight;
			// 1 + padY << 1 means (1 + padY) * 2, so this counts the lines of fontHeight + 1 that
			// fit in the full screen height.
			linesPerPage = (panelHeight - (1 + padY << 1)) / (GameCanvas.fontHeight + 1);
		}
		//resize and center the panel; the slide starts at half the height
		resize(owner.screenWidth, panelHeight);
        moveTo(owner.screenWidth - width >> 1, owner.screenHeight - height >> 1);
        slideOffset = height >> 1;
        slideTarget = slideOffset;

            
		if(linesPerPage < this.lines.length)
		{
			// Makes room for the bar and a 1 px gap, keeping at least one line. With height 44, padY
			// 2 and fontHeight 12: (44 - 6 - 3 - 1) / 13 = 2 lines.
			linesPerPage = Math.max(1, (panelHeight - (1 + padY << 1) - barHeight - 1) / (GameCanvas.fontHeight + 1));
			// Ceiling division of lines by linesPerPage.
			pageCount = this.lines.length / linesPerPage;
			if(this.lines.length % linesPerPage != 0)
				pageCount++;
			scrollable = true;
			
			barWidth = width - (padX + 1 << 1) - padX;
			barX = x + padX + 1;
			barY = y + height - padY - 1 - barHeight;

			
			thumbX = barX + 1;
			thumbY = barY + 1;
			// The bar's inner width is split into one slot per page, and the remainder is added
			// for every page but the first. With barWidth 100 and 3 pages: 32 each, remainder 2,
			// so page 2 spans 66 to 98.
			thumbStep = (barWidth - 2) / pageCount;
			thumbRemainder = (barWidth - 2) % pageCount;
			thumbHeight = barHeight - 2;
			shownLines = 0;
		}
		else
		{
			pageCount = 1;
			scrollable = false;
			shownLines = 0;
		}
		pageIndex = 0;
	}


	public final void handleKey(int key)
	{
		switch(key)
		{
		// Codes 8 and 4 page forward and back, wrapping round at either end; every page change
		// restarts the line reveal.
		case 8:
            pageIndex++;
			if(pageIndex >= pageCount)
				pageIndex = 0;
			shownLines = 0;
			break;
		case 4:
			pageIndex--;
			if(pageIndex < 0)
				pageIndex = pageCount - 1;
			shownLines = 0;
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

	public final void paint(Graphics g)
	{
        // While slideOffset is above 0 only the background is drawn, shrunk around the vertical
        // center.
        fillBackground(x, y + slideOffset, width, height - (slideOffset << 1), g);
            if(slideOffset == 0)
            {
                g.setClip(x + padX + 1, y + padY + 1, width - (padX + 1 << 1), height - (padY + 1 << 1));
                g.setColor(0x000000);
                int first = pageIndex * linesPerPage;
                // One more line is revealed per paint until the page is full.
                if(shownLines != linesPerPage)
                    shownLines++;
                
                for(int li = 0; li < shownLines; li++)
                if(li + first < this.lines.length)
                        g.drawString(this.lines[li + first], x + padX + 1, y + padY + 1 + li * (GameCanvas.fontHeight + 1), 20);

                if(scrollable)
                {
                    g.setClip(barX, barY, barWidth, barHeight);
                    g.setColor(0x00009900);
                    g.fillRect(barX, barY, barWidth, barHeight);

                    g.setColor(0xFFFFFF);
                    g.fillRect(thumbX + pageIndex * thumbStep + (pageIndex == 0 ? 0 : 1) * thumbRemainder, thumbY, thumbStep, thumbHeight);
                }

                g.setClip(0, 0, owner.screenWidth, owner.screenHeight);
            }
	}


}
