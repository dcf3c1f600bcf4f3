package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/** More games, in a game of its own: it ends the MIDlet. */
public class MoreGamesTest
{
	@Test
	public void moreGamesVisitsThePortalThenExits() throws Exception
	{
		Phone.title();
		Phone.choose(3);
		Thread.sleep(300);
		assertTrue(Phone.exited());
		assertTrue(Phone.messages.toString(), Phone.messages.toString().indexOf("http://game.portal.example/subjectinfo.aspx?id=86&p=14") > 0);
	}
}
