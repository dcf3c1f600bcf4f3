/*
 * Drives the title menu through the MIDlet: the game start, the sound setting and the help pages.
 * The tests run in name order on one menu from Phone.title(). music() reads the title tune
 * player's state so the tests can see whether sound follows the stored setting and pause.
 */
package unnamed;

import static org.junit.Assert.*;

import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

import app.ui.widget.ListMenu;
import app.ui.widget.TextPager;

/** Start, sound and help through the MIDlet, in this order (one game for the class). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TitleTest
{
	static MainMenu menu;

	@BeforeClass
	public static void toTheMenu() throws Exception
	{
		menu = Phone.title();
	}

	/** The title tune's state; 0 when nothing plays. */
	static int music() throws Exception
	{
		// The player is read from LoadingIndicator by name. A null player gives 0, the same value
		// as Player.CLOSED.
		Player p = (Player)Phone.get(LoadingIndicator.class, "player");
		return p == null ? 0 : p.getState();
	}

	@Test
	public void a_startWritesTheGlobalDefaultsAndPauseStopsTheMusic() throws Exception
	{
		assertArrayEquals(new byte[]{11, 4, 17, 0, 0, 0}, Phone.record("global000", 1));
		assertEquals(Player.STARTED, music());
		MIDletAccess app = MIDletBridge.getMIDletAccess(Phone.midlet);
		app.pauseApp();
		assertEquals(Player.PREFETCHED, music());
		app.startApp();
		assertEquals(Player.STARTED, music());
	}

	@Test
	public void b_soundOffAndOnIsStoredAndFollowed() throws Exception
	{
		// Pick 1 turns sound off and pick 0 turns it back on. Byte 2 of the global record stores 1
		// - pick, and music plays only after pick 0.
		for(int pick = 1; pick >= 0; pick--)
		{
			Phone.choose(2);
			ListMenu sound = (ListMenu)Phone.get(menu, "soundMenu");
			// Moves down until the wanted entry is selected, then confirms it; the sound menu
			// closes afterwards.
			while(sound.getSelectedIndex() != pick)
				Phone.press(Phone.DOWN);
			Phone.press(Phone.FIRE);
			assertNull(Phone.get(menu, "soundMenu"));
			assertEquals(1 - pick, Phone.record("global000", 1)[2]);
			assertEquals(pick == 0 ? Player.STARTED : 0, music());
		}
	}

	@Test
	public void c_helpPagesAndClosesWithBack() throws Exception
	{
		Phone.choose(5);
		TextPager help = (TextPager)Phone.get(menu, "storyPage");
		Phone.shown(help);
		Phone.press(Phone.DOWN);
		assertEquals(1, ((Integer)Phone.get(help, "pageIndex")).intValue());
		Phone.press(Phone.UP);
		assertEquals(0, ((Integer)Phone.get(help, "pageIndex")).intValue());
		Phone.shown(help);
		// FIRE pages forward just as DOWN does.
		Phone.press(Phone.FIRE);
		assertEquals(1, ((Integer)Phone.get(help, "pageIndex")).intValue());
		Phone.press(Phone.SOFT_RIGHT);
		assertNull(Phone.get(menu, "storyPage"));
		assertFalse(help.visible);
		Phone.press(Phone.DOWN);
		// After Back closes help, DOWN moves the main menu from 5 to 6. This shows key input has
		// returned to the menu.
		assertEquals("the menu takes the keys again", 6, ((Integer)Phone.get(MainMenu.class, "selectedIndex")).intValue());
	}
}
