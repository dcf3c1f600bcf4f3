/*
 * Opens the exit dialog from title entry 4 twice: the right soft key closes it, leaving the menu
 * in state 2 and the MIDlet running, while the left soft key ends the MIDlet after a request.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/** The exit dialog, in a game of its own: it ends the MIDlet. */
public class ExitDialogTest
{
	@Test
	public void exitDialogGoesBackOrVisitsTheSiteAndExits() throws Exception
	{
		MainMenu menu = Phone.title();
		Phone.choose(4);
		assertNotNull(Phone.get(menu, "exitDialog"));
		Phone.press(Phone.SOFT_RIGHT);
		assertNull(Phone.get(menu, "exitDialog"));
		assertEquals((byte)2, ((Byte)Phone.get(menu, "state")).byteValue());
		assertFalse(Phone.exited());
		Phone.choose(4);
		Phone.press(Phone.SOFT_LEFT);
		// Gives the exit time to finish before exited() is checked.
		Thread.sleep(300);
		assertTrue(Phone.exited());
		assertTrue(Phone.messages.toString(), Phone.messages.toString().indexOf("http://www.games.example/wap/hy/?gameCode=0A07") > 0);
	}
}
