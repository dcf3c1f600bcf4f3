package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

public class GameStartTest
{
	@Test
	public void startsThroughTheSplashToTheTitleMenu() throws Exception
	{
		Phone.start();
		Object splash = Phone.waitFor(SplashScreen.class, 3000);
		assertNotNull(Phone.get(splash, "logo"));
		MainMenu menu = (MainMenu)Phone.waitFor(MainMenu.class, 10000);
		assertEquals((byte)1, ((Byte)Phone.get(menu, "state")).byteValue());
		Phone.press(Phone.FIRE);
		// the title's first frame waits for its tune to start, the first time a second or more
		Phone.until(() -> ((Byte)Phone.get(menu, "state")).byteValue() == 2);
		assertEquals(7, ((Integer)Phone.get(menu, "itemCount")).intValue());
		assertEquals(0, ((Integer)Phone.get(MainMenu.class, "selectedIndex")).intValue());
		Phone.press(Phone.UP);
		assertEquals("up wraps to the last entry", 6, ((Integer)Phone.get(MainMenu.class, "selectedIndex")).intValue());
		Phone.press(Phone.DOWN);
		Phone.press(Phone.DOWN);
		assertEquals("down wraps to the first", 1, ((Integer)Phone.get(MainMenu.class, "selectedIndex")).intValue());
	}
}
