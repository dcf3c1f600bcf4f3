/*
 * Unit tests for the list menu, text pager, text panel and message overlay, run on the emulated
 * canvas. get reads private fields through reflection. Rec is a Graphics that draws nothing and
 * records which strings and icons were drawn, and at what y, so paint output can be checked
 * without a screen. The tests drive widgets with game key codes through handleKey, and they loop
 * animate() until it returns true before painting.
 */
package app.ui.widget;

import static org.junit.Assert.*;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

import app.ui.Emu;
import app.ui.GameCanvas;

public class WidgetTest
{
	/**
	 * getDeclaredField only sees fields declared on the object's own class, not inherited ones.
	 */
	private static Object get(Object o, String name) throws Exception
	{
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	/** Logs the strings drawn in a colour other than the white outline, and the first icon's y. */
	static class Rec extends Graphics
	{
		StringBuffer log = new StringBuffer();
		/**
		 * -999 marks imageY as unset, so only the first drawImage is kept. labelY keeps the y of
		 * the last "a" drawn.
		 */
		int color, imageY = -999, labelY;
		public void setColor(int c) { color = c; }
		public void setClip(int x, int y, int w, int h) {}
		public void fillRect(int x, int y, int w, int h) {}
		public void drawImage(Image i, int x, int y, int a) { if(imageY == -999) imageY = y; }
		public void drawString(String s, int x, int y, int a)
		{
			if(s.equals("a"))
				labelY = y;
			if(color != 0xffffff)
				log.append(s + "|");
		}
	}

	@Test
	public void listMenuSkipsDisabledRowsAndWraps() throws Exception
	{
		GameCanvas c = Emu.canvas();
		ListMenu m = new ListMenu(new String[]{"a", "b", "c", "d", "e"}, new boolean[]{true, false, true, false, true},
			null, null, new byte[]{0, 1, 2, 3, 4}, c);
		// Rows marked true are skipped, leaving rows 1 and 3. Down and up therefore alternate
		// between them and wrap at both ends, and getValue returns the byte at the selected row.
		assertEquals(1, m.getSelectedIndex());
		int[] downs = {3, 1, 3};
		for(int i = 0; i < downs.length; i++)
		{
			m.handleKey(2);
			assertEquals(downs[i], m.getSelectedIndex());
		}
		m.handleKey(1);
		assertEquals(1, m.getSelectedIndex());
		m.handleKey(1);
		assertEquals(3, m.getSelectedIndex());
		assertEquals(3, m.getValue());
	}

	@Test
	public void listMenuKeepsTitleIconsAndSelectionInStep() throws Exception
	{
		GameCanvas c = Emu.canvas();
		Image i = Image.createImage(4, 4);
		ListMenu m = new ListMenu(new String[]{"a", "b", "c", "d", "e"}, null, new Image[]{i, i, i, i, i}, "t", null, c);
		assertEquals("t", get(m, "title"));
		// There are five rows with four visible, so the four downs reach row 4 and scroll.
		m.setVisibleRows(4);
		for(int k = 0; k < 4; k++)
			m.handleKey(2);
		// These are the highlight and scroll reached by keys. setSelectedIndex(4) must reproduce
		// both, and setSelectedIndex(0) must scroll back to 0.
		Object h = get(m, "highlightY"), s = get(m, "scrollPixels");
		m.setSelectedIndex(0);
		assertEquals(0, m.getSelectedIndex());
		assertEquals(0, get(m, "scrollPixels"));
		m.setSelectedIndex(4);
		assertEquals(h, get(m, "highlightY"));
		assertEquals(s, get(m, "scrollPixels"));
		m.visible = true;
		while(!m.animate());
		Rec g = new Rec();
		m.paint(g);
		// The icon must sit the same distance from its label as imageY minus itemY.
		assertEquals(((Integer)get(m, "imageY")).intValue() - ((Integer)get(m, "itemY")).intValue(), g.imageY - g.labelY);
	}

	@Test
	public void textPagerPagesUntilFinished() throws Exception
	{
		GameCanvas c = Emu.canvas();
		TextPager p = new TextPager(c, false);
		// Five lines at 2 per page make pages 0 to 2. The down key does not turn a page, so
		// pageIndex stays 0.
		p.setText("one\ntwo\nthree\nfour\nfive", 2, false);
		p.handleKey(2);
		assertEquals(0, get(p, "pageIndex"));
		p.handleKey(2);
		p.handleKey(1);
		// nextPage stops at the last page, and the extra call here does not set finished.
		for(int k = 0; k < 4; k++)
			p.nextPage();
		assertEquals(2, get(p, "pageIndex"));
		p.nextPage();
		assertFalse(p.finished);
		// With the third argument true, finished is expected only after the pager is shown,
		// animated in and painted.
		p.setText("again", 2, true);
		assertFalse(p.finished);
		p.visible = true;
		while(!p.animate());
		for(int k = 0; k < 9; k++)
			p.paint(c.getGraphics());
		p.nextPage();
		assertTrue(p.finished);
	}

	@Test
	public void textPanelPagesRound() throws Exception
	{
		String text = "1\n2\n3\n4\n5\n6\n7";
		GameCanvas c = Emu.canvas();
		// Seven lines at 3 per page. Key 4 on page 0 wraps to the last page, and key 8 on the last
		// page wraps to 0, so pageCount presses of 8 come back to where they started.
		TextPanel p = new TextPanel(text, null, 3, c);
		int pages = ((Integer)get(p, "pageCount")).intValue();
		assertTrue(pages > 1);
		p.handleKey(4);
		assertEquals(pages - 1, get(p, "pageIndex"));
		for(int i = 0; i < pages; i++)
			p.handleKey(8);
		assertEquals(pages - 1, get(p, "pageIndex"));
		p.handleKey(8);
		assertEquals(0, get(p, "pageIndex"));
		// Two lines at one per page give two pages.
		assertEquals(2, get(new TextPanel("1\n2", null, 1, c), "pageCount"));
	}

	@Test
	public void messageOverlayDrawsEachLinesOwnPrefix() throws Exception
	{
		GameCanvas c = Emu.canvas();
		MessageOverlay o = new MessageOverlay(c);
		// The expected log shows each line's own prefix before its text, oldest first: a fixed
		// prefix for addMessage with 0, and the given name for addNamedMessage.
		o.addMessage("hi", 0);
		o.addNamedMessage("yo", "abc");
		Rec g = new Rec();
		o.paint(g);
		assertEquals("\u3010\u7cfb\u7edf\u3011: |hi|abc|yo|", g.log.toString());
	}

	@Test
	public void messageOverlayDropsExpiredLines() throws Exception
	{
		GameCanvas c = Emu.canvas();
		MessageOverlay o = new MessageOverlay(c);
		// Sets expiry to 300 ms so that the 400 ms sleeps pass it. Paint drops "hello" but keeps
		// "later", and after the next sleep it drops that too.
		Field expiry = MessageOverlay.class.getDeclaredField("expiryMillis");
		expiry.setAccessible(true);
		expiry.setLong(o, 300);
		o.addMessage("hello", 0);
		o.paint(c.getGraphics());
		assertTrue(o.hasMessages());
		Thread.sleep(400);
		o.addNamedMessage("later", "x");
		o.paint(c.getGraphics());
		assertEquals(1, ((java.util.Vector)get(o, "messages")).size());
		Thread.sleep(400);
		o.paint(c.getGraphics());
		assertFalse(o.hasMessages());
	}
}
