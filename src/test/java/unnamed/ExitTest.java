package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/** Exit, in a game of its own: it ends the MIDlet. */
public class ExitTest
{
	@Test
	public void exitEndsTheMidletWithoutARequest() throws Exception
	{
		Phone.title();
		Phone.choose(6);
		Thread.sleep(300);
		assertTrue(Phone.exited());
		assertEquals("[]", Phone.messages.toString());
	}
}
