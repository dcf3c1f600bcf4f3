/*
 * Checks the text Config parser and the record-store GameConfig. Config gets a comment, CRLF and
 * LF line ends, an empty key, a non-ASCII key, a line without '=' and an empty value. GameConfig
 * writes record 2, then reopens the store and reads the record back.
 */
package app.ui.data;

import static org.junit.Assert.*;

import java.io.DataInputStream;

import org.junit.Test;

import app.ui.Emu;

public class DataTest
{
	@Test
	public void configParsesKeysAndFields() throws Exception
	{
		Config c = new Config("# note\r\nexp=10, 20,30\r\n=4,5,6\n\u8096\u72d7\u80dc=1,\u540d\nno record\nempty=\n".getBytes("UTF-8"));
		assertArrayEquals(new String[]{"10", "20", "30"}, c.getStrings("exp"));
		// Spaces after commas are dropped, and the empty string is a valid key.
		assertEquals("5", c.getField("", 1));
		assertEquals("\u540d", c.getField("\u8096\u72d7\u80dc", 1));
		assertEquals(0, c.getStrings("empty").length);
		assertNull(c.getStrings("no record"));
		assertNull(c.getStrings("missing"));
	}

	@Test
	public void gameConfigWritesAndReadsBackARecord() throws Exception
	{
		Emu.canvas();
		GameConfig.open("test", 3, null);
		GameConfig.setRecord(new byte[]{11, 4}, 2);
		GameConfig.close();
		GameConfig.open("test", 3, null);
		assertArrayEquals(new byte[]{11, 4}, GameConfig.getRecord(2));
		assertNull(GameConfig.getRecord(3));
		// The stream is read only after close().
		DataInputStream in = GameConfig.getRecordStream(2);
		GameConfig.close();
		assertEquals(11, in.readByte());
		assertEquals(4, in.readByte());
	}
}
