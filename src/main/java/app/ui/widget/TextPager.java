package app.ui.widget;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.ui.GameCanvas;

/**
 * 文本分页面板：一次显示若干行，支持上一页/下一页翻页与逐字“打字机”动画，
 * 并可在侧边显示头像图标。
 * A paged text panel: shows a block of lines, prev/next paging, a per-character
 * "typewriter" reveal animation, and an optional side icon.
 */
public final class TextPager extends BasePanel
{
	private GameCanvas owner;
	
	private String[] lines;                            // 分页后的全部行 / all wrapped lines
	
	private int textX, textY;
	private int lineSpacing;                           // 行间距(像素) / line spacing (px)
	private int slideStep = GameCanvas.fontHeight;
	private int slideTarget;
	private int slideOffset;
    private int pageCount;                             // 总页数 / total page count
    private int pageIndex;                             // 当前页 / current page index
    private int linesPerPage = 3;                      // 每页行数 / lines per page
    private int fullyShownLine;                        // 逐字动画中已显示完整的行数 / fully revealed lines
    private int charsShown;                            // 当前行已显示的字符数 / chars shown in current line
    private boolean hideIndicators;                          // 为真时不画翻页提示 / when set, no page indicators are drawn
    public boolean finished;                           // 在末页再翻页时置真 / set when paging past the final page

    private Image icon;                                // 头像 / side icon
    private int iconAlign;                             // 头像对齐 0=左 其他=右 / icon align 0=left, otherwise right

    /**
     * 构造分页文本面板。
     * Builds a pager over the owner canvas. {@code hideIndicators} hides the page indicators.
     */
	public TextPager(GameCanvas canvas, boolean hideIndicators)
	{
		owner = canvas;
		this.hideIndicators = hideIndicators;
		this.lineSpacing = GameCanvas.fontHeight + 1;
		setSoftKeys((byte)-1, (byte)-1);
	}

	public final void setText(String message, int lineCount, boolean fit)
	{
        Vector wrapped = new Vector();
        // The wrap width leaves padX + 2 on each side plus 13 more pixels. With a screen of 176
        // and padX 4: 176 - 12 - 13 = 151.
        GameCanvas.wrapText(wrapped, message, owner.screenWidth - ((padX + 2) << 1) - 13);

		// With fit, a short text shrinks the page to its own line count, raised to 2 for a single
		// line. Otherwise the page holds lineCount lines.
		linesPerPage = wrapped.size();
        if(fit && linesPerPage < lineCount)
        {
            this.linesPerPage = linesPerPage;
            if(linesPerPage == 1)
			this.linesPerPage++;
		}
        else
        {
			linesPerPage = lineCount;
		}
        // Height is the padding on both sides, the line heights, one pixel between lines, plus 4.
        // With padY 2, fontHeight 12 and 3 lines: 6 + 36 + 2 + 4 = 48.
        int panelHeight = ((padY + 1) << 1) + this.linesPerPage * GameCanvas.fontHeight + (this.linesPerPage - 1) + 4;
        resize(owner.screenWidth, panelHeight);
		moveTo(owner.screenWidth - width >> 1, owner.screenHeight - height);

		lines = new String[wrapped.size()];

		for(int i = 0; i < lines.length; i++)
			lines[i] = (String)wrapped.elementAt(i);

		// The slide starts fully collapsed; paint draws nothing while the open part is under 40 px,
		// unless the panel is fully open.
		slideTarget = height >> 1;
		slideOffset = slideTarget;
		if(lines.length > this.linesPerPage)
		{
			// Ceiling division: 7 lines at 3 per page gives 3 pages.
			pageCount = lines.length / this.linesPerPage;
			if(lines.length % this.linesPerPage != 0)
				pageCount++;
		}
		else
			pageCount = 1;

		// The text origin is fixed from x and y here, so moving the panel later does not move the
		// text.
		this.textX = x + padX + 1 + 1;
		textY = y + padY + 1 + 2;
		pageIndex = 0;
		fullyShownLine = 0;
		charsShown = 0;
		finished = false;
	}

	public final boolean animate()
	{
		// Returns true only on the step that reaches the end; a panel already at its end returns
		// false.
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

	public final boolean isShut()
	{
		// Reports false while visible, even when the offset equals the target.
		if(visible == true)
			return false;
		else if(slideOffset == slideTarget)
			return true;
		else
			return false;
	}

	public final void resetSlide()
	{
		slideOffset = slideTarget;
	}

	public final void handleKey(int key)
	{
		if(key == 2)
			nextPage();
		else if(key == 1)
			prevPage();
	}

	public final void prevPage()
	{
		if(pageIndex > 0)
		{
			pageIndex--;
			fullyShownLine = 0;
			charsShown = 0;
			owner.refresh();
		}
	}

	public final void nextPage()
	{
		// While the page is still revealing, a press only shows all its lines at once. A short last
		// page is fully shown once the text's last line is.
		if((fullyShownLine != linesPerPage || charsShown != 0) && pageIndex * linesPerPage + fullyShownLine < lines.length)
		{
			fullyShownLine = linesPerPage;
			charsShown = 0;
			return;
		}

		if(pageIndex < pageCount - 1)
		{
			pageIndex++;
			fullyShownLine = 0;
			charsShown = 0;
			owner.refresh();
		}
		else
		{
			// Only setText clears this flag again.
			finished = true;
		}
	}

	public final void setIcon(Image img, int align)
	{
		icon = img;
		iconAlign = align;
	}

	public final void paint(Graphics g)
	{
		if(slideOffset != 0 && height - (slideOffset << 1) < 40)
			return;
			
		fillBackground(x, y + slideOffset, width, height - (slideOffset << 1), g);
		if(slideOffset == 0)
		{
            g.setColor(0x00333333);

			int line = pageIndex * linesPerPage;
            int rendered;
            for(rendered = 0; rendered < linesPerPage && line < lines.length; rendered++)
			{
				String msg = lines[line];
				if(line == 0 && msg.charAt(0) == '#')
				{
					msg = msg.substring(1);
					g.setColor(0x00ff0000);
				}

                // Lines before fullyShownLine are drawn whole. The line at fullyShownLine shows
                // charsShown characters and gains one per paint, and the break hides all later
                // lines.
                if(fullyShownLine != rendered)
				{
					g.drawString(msg, textX, textY + rendered * lineSpacing, 20);
					if(line == 0)
						g.setColor(0x00333333);

					line++;
				}
				else
				{
					g.drawString(msg.substring(0, charsShown), textX, textY + rendered * lineSpacing, 20);
					charsShown++;
					if(charsShown == msg.length())
					{
						fullyShownLine++;
						charsShown = 0;
					}
					break;
				}
			}

			// line counts only fully drawn lines, so the lower mark also shows while a page is
			// still revealing.
			if(!hideIndicators)
			{
				g.setColor(0x888888);
				if(pageIndex > 0)
					g.drawString("3", x + width - padX - 2, y + padY + 2, 24);

				if(hideIndicators)
					g.drawString("9", x + width - padX - 2, y + height - padY - 2, 40);
                else if(line < lines.length)
					g.drawString("9", x + width - padX - 2, y + height - padY - 2, 40);
			}

			if(icon != null)
			{
				// The clip is widened to the whole screen because anchors 36 (BOTTOM|LEFT) and 40
				// (BOTTOM|RIGHT) put the icon above the panel's top edge.
				g.setClip(0, 0, owner.screenWidth, owner.screenHeight);
				if(iconAlign == 0)
					g.drawImage(icon, x + 2, y, 36);
				else
					g.drawImage(icon, x + width - 2, y, 40);
			}
		}
	}
}
