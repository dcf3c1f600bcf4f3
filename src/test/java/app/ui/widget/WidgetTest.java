package app.ui.widget;

import static org.junit.Assert.*;

import java.lang.reflect.Field;

import org.junit.Test;

import app.ui.Emu;
import app.ui.GameCanvas;

public class WidgetTest
{
	private static Object get(Object o, String name) throws Exception
	{
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	@Test
	public void listMenuSkipsDisabledRowsAndWraps() throws Exception
	{
		GameCanvas c = Emu.canvas();
		ListMenu m = new ListMenu(new String[]{"a", "b", "c", "d", "e"}, new boolean[]{true, false, true, false, true},
			null, null, new byte[]{0, 1, 2, 3, 4}, c);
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
	public void textPagerPagesUntilFinished() throws Exception
	{
		GameCanvas c = Emu.canvas();
		TextPager p = new TextPager(c, false);
		p.setText("one\ntwo\nthree\nfour\nfive", 2, false);
		p.handleKey(2);
		p.nextPage();
		assertFalse(p.finished);
		p.handleKey(1);
		p.nextPage();
		assertFalse(p.finished);
		p.nextPage();
		assertTrue(p.finished);
		p.setText("again", 2, true);
		assertFalse(p.finished);
	}

	@Test
	public void textPanelPagesRound() throws Exception
	{
		String text = "1\n2\n3\n4\n5\n6\n7";
		GameCanvas c = Emu.canvas();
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
	}

	@Test
	public void messageOverlayDropsExpiredLines() throws Exception
	{
		GameCanvas c = Emu.canvas();
		MessageOverlay o = new MessageOverlay(c);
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
