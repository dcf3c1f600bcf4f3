package unnamed;

import static org.junit.Assert.*;
import static unnamed.Phone.until;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import app.ui.widget.BasePanel;
import app.ui.widget.ListMenu;
import app.ui.widget.TextPager;
import app.ui.widget.TextPanel;

/**
 * Walking, the shop and the travel ticket, on the shipped maps after the prologue, in
 * this order; one game for the class. The helpers serve ScriptTest too.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MapTest
{
	static GameCanvas game;
	static Monster hero;

	/** Presses each key and waits until the hero stands still. */
	static void walk(int... keys) throws Exception
	{
		for(int i = 0; i < keys.length; i++)
		{
			Phone.press(keys[i]);
			for(int j = 0; j < 20 && hero.stepDelta != null; j++)
				Thread.sleep(50);
		}
	}

	/** The lines of the dialog on screen, "" when none. */
	static String text() throws Exception
	{
		BasePanel top = Phone.canvas.top();
		String[] lines = top instanceof TextPanel || top instanceof TextPager ? (String[])Phone.get(top, "lines") : new String[0];
		String s = "";
		for(int i = 0; i < lines.length; i++)
			s += lines[i];
		return s;
	}

	/** Waits for a dialog whose text contains part, and presses fire on it. */
	static void dialog(String part) throws Exception
	{
		for(int i = 0; i < 40 && text().indexOf(part) < 0; i++)
			Thread.sleep(100);
		assertTrue(text(), text().indexOf(part) >= 0);
		Phone.shown(Phone.canvas.top());
		Phone.press(Phone.FIRE);
	}

	/** Waits for a menu to open and returns it. */
	static ListMenu menu() throws Exception
	{
		BasePanel p = null;
		for(int i = 0; i < 40 && !((p = Phone.canvas.top()) instanceof ListMenu && p.visible && p.child == null); i++)
			Thread.sleep(100);
		return (ListMenu)p;
	}

	/** Moves the open menu's cursor to entry and picks it. */
	static void pick(int entry) throws Exception
	{
		ListMenu m = menu();
		while(m.getSelectedIndex() != entry)
			Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
	}

	static void set(Object owner, String name, Object value) throws Exception
	{
		Field f = owner.getClass().getDeclaredField(name);
		f.setAccessible(true);
		f.set(owner, value);
	}

	/** Calls the controller's method name with int arguments. */
	static Object call(String name, int a, int b) throws Exception
	{
		Method m = GameCanvas.class.getDeclaredMethod(name, b == -1 ? new Class[]{int.class} : new Class[]{int.class, int.class});
		m.setAccessible(true);
		return m.invoke(game, b == -1 ? new Object[]{new Integer(a)} : new Object[]{new Integer(a), new Integer(b)});
	}

	/** Waits until the hero stands on the given stage with no panel open, and its title has shown. */
	static void arrive(int stage) throws Exception
	{
		until(() -> game.party != null && game.party[0] != null && !game.inBattle && stage() == stage && Phone.canvas.top() == null);
		Thread.sleep(1500);
	}

	static EquipItem owned(int id) throws Exception
	{
		return (EquipItem)call("findItemById", id, -1);
	}

	static int stage() throws Exception
	{
		return ((Byte)Phone.get(game, "currentStage")).intValue();
	}

	/** A new game, the prologue battle won at once (PrologueTest plays it), to the hero on stage 1. */
	@BeforeClass
	public static void village() throws Exception
	{
		Phone.title();
		Phone.choose(1);
		game = (GameCanvas)Phone.waitFor(GameCanvas.class, 10000);
		until(() -> Phone.get(game, "selectedUnit") != null);
		set(game, "aliveEnemies", new Integer(0));
		arrive(1);
		hero = game.party[0];
		assertEquals(12, hero.tileX);
		assertEquals(5, hero.tileY);
	}

	@Test
	public void a_walkBlockedByWallsAndPeopleCameraAndTips() throws Exception
	{
		TileMap map = (TileMap)Phone.get(game, "map");
		int right = map.pixelWidth - game.screenWidth;
		assertEquals("the camera stops at the right edge", right, game.cameraX);
		walk(Phone.RIGHT);
		assertEquals("阿福 stands at 13,5", 12, hero.tileX);
		assertEquals("but the hero turns", 0, hero.direction);
		walk(Phone.DOWN);
		assertEquals(6, hero.tileY);
		int last = game.cameraX;
		boolean followed = false;
		for(int x = 11; x >= 1; x--)
		{
			walk(Phone.LEFT);
			assertEquals(x, hero.tileX);
			assertTrue(game.cameraX <= last && game.cameraX >= 0);
			followed |= game.cameraX < last && game.cameraX > 0;
			last = game.cameraX;
		}
		assertTrue("the camera follows", followed);
		assertEquals("and stops at the left edge", 0, game.cameraX);
		walk(Phone.LEFT);
		assertEquals("a wall", 1, hero.tileX);

		// the exit at 8,11 loads the world map 0 with a loading tip; there a tip every minute
		set(game, "lastTip", new Byte((byte)-1));
		set(game, "lastTipTime", new Long(0));
		walk(Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT);
		walk(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN);
		arrive(0);
		assertTrue("a loading tip was drawn", ((Byte)Phone.get(game, "lastTip")).byteValue() != -1);
		assertEquals(5, hero.tileX);
		assertEquals(6, hero.tileY);
		Vector lines = (Vector)Phone.get(Phone.get(game, "messageBox"), "messages");
		for(int i = 0; i < 50 && lines.size() == 0; i++)
			Thread.sleep(100);
		String tip = "";
		for(int i = 0; i < lines.size(); i++)
			tip += lines.elementAt(i);
		assertTrue(tip, tip.indexOf("非战斗时按0") > 0);
		long tick = ((Long)Phone.get(game, "lastHintTime")).longValue();
		assertTrue("the next one a minute later", System.currentTimeMillis() - tick < 5000);
		walk(Phone.UP, Phone.UP);
		arrive(1);
		assertEquals(8, hero.tileX);
		assertEquals(10, hero.tileY);
	}

	@Test
	public void b_anAnimationFromATileAbove127Loads() throws Exception
	{
		java.io.File me = new java.io.File("target/test-classes/m/t.me");
		me.getParentFile().mkdirs();
		java.io.DataOutputStream out = new java.io.DataOutputStream(new java.io.FileOutputStream(me));
		out.write(new byte[]{1, 0, 0, 0, 0, (byte)130, (byte)130});  // 1 layer of 1 x 1, 130 sheets of 1 tile
		for(int i = 0; i < 130; i++)
		{
			out.write(new byte[]{24, 24});
			out.writeUTF("g");
		}
		out.write(new byte[]{1, (byte)128, 2, 0});           // tiles 128 and 129 animate; the one cell
		out.writeLong(1);
		out.close();
		TileMap map = new TileMap("t", game);
		me.delete();
		assertSame(map.tileImages[129], map.animFrames[0][1]);
	}

	@Test
	public void c_theShopSellsForGoldWhileTheBagHasRoom() throws Exception
	{
		walk(Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.UP, Phone.UP, Phone.UP);
		assertEquals("商人 stands at 12,7", 8, hero.tileY);
		Phone.press(Phone.FIRE);
		dialog("客官");
		until(() -> Phone.canvas.top() == Phone.get(game, "itemList"));
		ImageGrid grid = (ImageGrid)Phone.get(game, "itemList");
		assertEquals("铁剑's price", 150, ((int[])Phone.get(grid, "slotIds"))[0]);
		assertEquals(4, ((Vector)Phone.get(game, "candidates")).size());
		Phone.press(Phone.FIRE);
		Phone.press(Phone.FIRE);
		dialog("你的游戏金钱不足!");
		assertNull(owned(2));

		game.gold = 200;
		Phone.press(Phone.FIRE);
		Phone.press(Phone.FIRE);
		until(() -> owned(2) != null);
		assertEquals(50, game.gold);

		while(((Integer)call("addItem", 1, 1)).intValue() != -1)
			;
		Phone.press(Phone.RIGHT);
		Phone.press(Phone.FIRE);
		Phone.press(Phone.FIRE);
		dialog("你的背包空间不足!");
		assertEquals(50, game.gold);
		EquipItem[] bag = (EquipItem[])Phone.get(game, "inventory");
		for(int i = 18; i < bag.length; i++)
			bag[i] = null;
		Phone.press(Phone.SOFT_RIGHT);
		until(() -> Phone.canvas.top() == null);
	}

	@Test
	public void d_theTicketListsThePlacesOfM0AndGoesThere() throws Exception
	{
		call("addItem", 124, 1);
		Phone.press(Phone.SOFT_LEFT);
		pick(2);                                            // 物品
		until(() -> Phone.canvas.top() instanceof ImageGrid);
		Phone.press(Phone.FIRE);
		Phone.press(Phone.FIRE);                            // 肖狗胜使用
		ListMenu places = menu();
		assertEquals("村子", places.getItem(0));
		assertEquals("山洞", places.getItem(1));
		pick(1);
		arrive(2);
		assertEquals(5, hero.tileX);
		assertEquals(8, hero.tileY);
		assertNull("the ticket is used up", owned(124));
	}
}
