/*
 * Runs GameCanvas on the emulated device and checks three things. Raw key codes turn into game bit
 * codes that polling reads. A panel shown while another is up waits in a queue until the first has
 * animated away. wrapText splits text at newlines and at a pixel width. The flush helper advances
 * the given number of frames so that panel animations can finish.
 */
package app.ui;

import static org.junit.Assert.*;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import app.ui.widget.BasePanel;
import app.ui.widget.ListMenu;
import app.ui.widget.WidgetListener;

public class GameCanvasTest
{
	@Test
	public void mapsKeysToGameCodes() throws Exception
	{
		GameCanvas c = Emu.canvas();
		// Each pair is a raw key and its expected code. Number keys 2, 8, 4, 6 and 5 give 1, 2, 4,
		// 8 and 16, and the negative device codes give the values shown. KEY_NUM0, KEY_NUM3 and
		// KEY_NUM9 come back as their own values 48, 51 and 57.
		int[][] pairs = {{Canvas.KEY_NUM2, 1}, {Canvas.KEY_NUM8, 2}, {Canvas.KEY_NUM4, 4}, {Canvas.KEY_NUM6, 8},
			{Canvas.KEY_NUM5, 16}, {-1, 1}, {-4, 8}, {-5, 16}, {-6, 32}, {-7, 64},
			{Canvas.KEY_NUM0, 48}, {Canvas.KEY_NUM3, 51}, {Canvas.KEY_NUM9, 57}};
		for(int i = 0; i < pairs.length; i++)
		{
			c.keyPressed(pairs[i][0]);
			c.keyReleased(pairs[i][0]);
			assertEquals("key " + pairs[i][0], pairs[i][1], c.pollKey());
			// A press and release is reported once, and the next poll returns 0.
			assertEquals(0, c.pollKey());
		}
		c.keyPressed(Canvas.KEY_NUM4);
		assertEquals(4, c.pollKey());
		// A key that is still held reports on every poll until resetKeys clears it.
		assertEquals("held", 4, c.pollKey());
		c.resetKeys();
		assertEquals(0, c.pollKey());
	}

	@Test
	public void showsPanelsInTurnAndHandsThemKeys() throws Exception
	{
		GameCanvas c = Emu.canvas();
		final Vector events = new Vector();
		// Each callback logs a label. The final assertion expects the keys -6, -7 and 5 below to
		// produce accept, back and fire, in that order.
		WidgetListener l = new WidgetListener()
		{
			public void onShow(BasePanel p) { events.addElement("fire"); }
			public void onHide(BasePanel p) { events.addElement("accept"); }
			public void onSelect(BasePanel p) { events.addElement("back"); }
		};
		ListMenu a = new ListMenu(new String[]{"a", "b"}, null, null, new byte[]{1, 2}, c);
		ListMenu b = new ListMenu(new String[]{"c", "d"}, null, null, new byte[]{3, 4}, c);
		b.setListener(l);
		c.showPanel(a);
		flush(c, 20);
		// b is shown while a is up, so a starts hiding and b waits as the queued panel until the
		// flushed frames let a finish.
		c.showPanel(b);
		assertSame(a, c.top());
		assertSame(b, c.getQueuedPanel());
		assertFalse(a.visible);
		flush(c, 20);
		assertSame(b, c.top());
		assertNull(c.getQueuedPanel());

		c.keyPressed(Canvas.KEY_NUM8);
		c.flush();
		assertEquals(1, b.getSelectedIndex());
		c.keyPressed(-6);
		c.flush();
		c.keyPressed(-7);
		c.flush();
		// With its soft keys set to -1, the second -7 press adds no event, as the three-entry list
		// confirms.
		b.setSoftKeys((byte)-1, (byte)-1);
		c.keyPressed(-7);
		c.flush();
		c.keyPressed(Canvas.KEY_NUM5);
		c.flush();
		assertEquals("[accept, back, fire]", events.toString());

		// b stays on top until flushed frames finish its hide.
		c.popPanel();
		assertSame(b, c.top());
		flush(c, 20);
		assertNull(c.top());
	}

	private static void flush(GameCanvas c, int frames)
	{
		for(int i = 0; i < frames; i++)
			c.flush();
	}

	@Test
	public void wrapsTextOnWidthAndNewline() throws Exception
	{
		Emu.canvas();
		Vector lines = new Vector();
		// The empty line between the two paragraphs yields no empty entry.
		GameCanvas.wrapText(lines, "ab\n\ncd", 1000);
		assertEquals("[ab, cd]", lines.toString());

		lines.removeAllElements();
		String text = "\u4e03\u76df\u9057\u5b64\u5c11\u5e74\u8096\u6708\u751f\u4e3a\u4e86\u63a2\u5bfb";
		// The limit is the width of the first four characters. The 13 characters must wrap to 4
		// lines, each within the limit and together equal to the text.
		int max = GameCanvas.font.stringWidth(text.substring(0, 4));
		GameCanvas.wrapText(lines, text, max);
		assertEquals(4, lines.size());
		StringBuffer joined = new StringBuffer();
		for(int i = 0; i < lines.size(); i++)
		{
			String s = (String)lines.elementAt(i);
			assertTrue(s, GameCanvas.font.stringWidth(s) <= max);
			joined.append(s);
		}
		assertEquals(text, joined.toString());
	}
}
