package unnamed;

import static org.junit.Assert.*;

import java.lang.reflect.Field;


import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import app.ui.widget.BasePanel;
import app.ui.widget.ListMenu;
import app.ui.widget.TextPanel;

/**
 * Saving (overwrite prompt), loading, sound and quitting in the game's
 * 系统 menu, and continuing from the title, on the hero's first map after the prologue; in this
 * order, one game for the class.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveTest
{
	static GameCanvas game;
	static int x;                                       // the hero's column when saved
	static Object stage;

	/** The hero is on a map and no panel is open. */
	static boolean onMap()
	{
		return !game.inBattle && game.party != null && game.party[0] != null && Phone.canvas.top() == null;
	}

	/** Presses key (0: none) until the hero is on a map and a new one if map is given. */
	static void toMap(int key, Object map) throws Exception
	{
		for(int i = 0; i < 70 && (!onMap() || map != null && Phone.get(game, "map") == map); i++)
			if(key != 0)
				Phone.press(key);
			else
				Thread.sleep(300);
		assertTrue(onMap());
	}

	static void set(String field, Object value) throws Exception
	{
		Field f = GameCanvas.class.getDeclaredField(field);
		f.setAccessible(true);
		f.set(game, value);
	}

	/** Waits for a menu to open, then picks its entry. */
	static void pick(int entry) throws Exception
	{
		BasePanel p = null;
		for(int i = 0; i < 40 && !((p = Phone.canvas.top()) instanceof ListMenu && p.visible); i++)
			Thread.sleep(50);
		while(((ListMenu)p).getSelectedIndex() != entry)
			Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
	}

	/** 系统 (the game menu's last entry), then entry of it, then sub of that. */
	static void system(int entry, int sub) throws Exception
	{
		Phone.press(Phone.SOFT_LEFT);
		pick(5);
		pick(entry);
		if(sub >= 0)
			pick(sub);
	}

	static int savedGold() throws Exception
	{
		byte[] r = Phone.record("slot1", 1);
		int n = r.length;
		return (r[n - 4] & 255) << 24 | (r[n - 3] & 255) << 16 | (r[n - 2] & 255) << 8 | r[n - 1] & 255;
	}

	/** Continue with no save: the title's entry 0 starts a new game; past its prologue to the hero's map. */
	@BeforeClass
	public static void toTheHerosMap() throws Exception
	{
		Phone.title();
		Phone.choose(0);
		game = (GameCanvas)Phone.waitFor(GameCanvas.class, 10000);
		assertEquals(-1, GameCanvas.currentSlot);
		for(int i = 0; i < 40 && Phone.get(game, "selectedUnit") == null; i++)
			Phone.press(Phone.FIRE);
		set("aliveEnemies", new Integer(0));                // the prologue battle is won (PrologueTest)
		toMap(Phone.FIRE, null);
	}

	@Test
	public void a_saveAsksBeforeOverwritingAndLoadsBack() throws Exception
	{
		Phone.press(Phone.LEFT);
		Thread.sleep(500);
		x = game.party[0].tileX;
		stage = Phone.get(game, "currentStage");
		game.gold = 1234;
		((byte[])Phone.get(game, "flagBytes"))[7] = 5;
		((EquipItem[])Phone.get(game, "inventory"))[18] = new EquipItem((byte)117, (byte)18, (byte)3);
		set("visitedMarks", new int[]{1 << 24 | 3 << 16 | 4 << 8 | 2});
		system(0, 1);
		Phone.press(Phone.FIRE);
		assertEquals("slot 2 is marked used", 1, Phone.record("global000", 1)[4]);
		assertEquals(1234, savedGold());

		game.gold = 99;
		Phone.press(Phone.RIGHT);
		system(0, 1);
		Phone.press(Phone.SOFT_RIGHT);
		Phone.press(Phone.SOFT_RIGHT);
		assertEquals("back at the prompt keeps the save", 1234, savedGold());

		Object map = Phone.get(game, "map");
		system(1, 1);
		toMap(0, map);
		assertEquals(1234, game.gold);
		assertEquals(x, game.party[0].tileX);
	}

	@Test
	public void b_soundSwitchesInTheGame() throws Exception
	{
		system(2, 1);
		assertEquals(0, Phone.record("global000", 1)[2]);
		assertNull(Phone.get(LoadingIndicator.class, "player"));
		system(2, 0);
		assertEquals(1, Phone.record("global000", 1)[2]);
	}

	@Test
	public void c_quitThenContinueFromTheTitle() throws Exception
	{
		system(3, -1);
		assertTrue("it asks first", Phone.canvas.top() instanceof TextPanel && Phone.screen() == game);
		Phone.press(Phone.FIRE);
		MainMenu menu = (MainMenu)Phone.waitFor(MainMenu.class, 5000);
		assertEquals("no 菜单 label on the title", (byte)-1, Phone.get(Phone.canvas, "softLeft"));
		Phone.press(Phone.FIRE);
		Phone.choose(0);
		pick(0);
		assertNotNull("an unused slot keeps the list open", Phone.get(menu, "loadMenu"));
		pick(1);
		game = (GameCanvas)Phone.waitFor(GameCanvas.class, 10000);
		toMap(0, null);
		assertEquals(1, GameCanvas.currentSlot);
		assertEquals(stage, Phone.get(game, "currentStage"));
		assertEquals("肖狗胜", game.party[0].name);
		assertEquals(x, game.party[0].tileX);
		assertEquals(1, game.partySize);
		assertEquals(1234, game.gold);
		assertEquals(5, ((byte[])Phone.get(game, "flagBytes"))[7]);
		EquipItem item = ((EquipItem[])Phone.get(game, "inventory"))[18];
		assertEquals(117, item.id);
		assertEquals(3, item.count);
		assertArrayEquals(new int[]{1 << 24 | 3 << 16 | 4 << 8 | 2}, (int[])Phone.get(game, "visitedMarks"));
	}

	@Test
	public void d_aMemberKeepsItsSubTypeInItsRecord() throws Exception
	{
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		new Monster((byte)19, "柳飞花", (byte)21, new app.ui.data.Config("/role.s")).save(new java.io.DataOutputStream(out));
		Monster back = new Monster(new java.io.DataInputStream(new java.io.ByteArrayInputStream(out.toByteArray())));
		assertEquals(21, back.subType);
	}
}
