/*
 * Plays one game through the emulated phone: the class setup ends the prologue battle with an item
 * from the bag and reaches the hero's map, then each test drives the left-soft-key game menu or
 * the mall and checks GameCanvas state read and written through reflection. The game and its
 * inventory array are static and shared by all tests, so fresh() closes open panels, empties the
 * bag and puts the second member back before every test.
 */
package unnamed;

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import app.ui.widget.ListMenu;
import app.ui.widget.TextPanel;

/**
 * The game menu (left soft key) on the hero's first map, with the keys; then the
 * rules they rest on. Items and the second member are put in by code; the menus by the keys.
 */
public class GameMenuTest
{
	/**
	 * Number keys: 0 opens the mall from the map, while 9 and 3 turn the description pager forward
	 * and back.
	 */
	private static final int NUM0 = Canvas.KEY_NUM0, NUM3 = Canvas.KEY_NUM3, NUM9 = Canvas.KEY_NUM9;
	private static GameCanvas game;
	/**
	 * The game's own array, so clearing its cells in fresh() empties the bag the game sees.
	 */
	private static EquipItem[] inventory;

	/** A new game; the prologue battle is ended with a 核弹 from the bag, then the hero's map. */
	@BeforeClass
	public static void toTheMap() throws Exception
	{
		Phone.start();
		Phone.waitFor(MainMenu.class, 10000);
		// These keys on the title lead into a GameCanvas, which waitFor then returns.
		press(Phone.FIRE, Phone.DOWN, Phone.FIRE);
		game = (GameCanvas)Phone.waitFor(GameCanvas.class, 10000);
		// Fires through the opening dialogs until the battle's action menu is on top, giving up
		// after 40 presses.
		for(int i = 0; i < 40 && (get("actionMenu") == null || Phone.canvas.top() != get("actionMenu")); i++)
			press(Phone.FIRE);
		inventory = (EquipItem[])get("inventory");
		// The bag starts at cell 18, so the item lands there; the lower cells hold equipment, as
		// moveItem to cells 3 and 4 shows below.
		add(127, 1);
		ListMenu actions = (ListMenu)get("actionMenu");
		// Walks the action menu down to the entry whose value is 42, 物品.
		for(int i = 0; i < 8 && actions.getValue() != 42; i++)
			press(Phone.DOWN);
		press(Phone.FIRE, Phone.FIRE, Phone.FIRE);           // 物品, the 核弹, 使用
		assertNull(inventory[18]);
		// Keeps firing through the battle's end and its dialogs until the party's leader exists on
		// the map, at most 60 presses.
		for(int i = 0; i < 60 && (game.inBattle || game.party == null || game.party[0] == null); i++)
			press(Phone.FIRE);
		assertEquals("肖狗胜", game.party[0].name);
	}

	/** Each test starts on the map with an empty bag and 柳飞花 beside the hero. */
	@Before
	public void fresh() throws Exception
	{
		// Backs out of any panel the last test left open, so each test starts with nothing on top.
		for(int i = 0; i < 60 && Phone.canvas.top() != null; i++)
			press(Phone.SOFT_RIGHT);
		for(int i = 0; i < inventory.length; i++)
			inventory[i] = null;
		// The dismiss test removes 柳飞花 and may leave the party at one, so she is rebuilt from
		// /role.s and her id 19 written where the game looks up members.
		if(game.partySize < 2)
		{
			game.party[1] = new Monster((byte)19, "柳飞花", (byte)21, new app.ui.data.Config("/role.s"));
			((byte[])get("memberIds"))[1] = 19;
			game.partySize = 2;
		}
	}

	/**
	 * Presses keys in turn, 150 ms apart so the game loop can act on each one before the next.
	 */
	static void press(int... keys) throws Exception
	{
		for(int i = 0; i < keys.length; i++)
		{
			Phone.press(keys[i]);
			Thread.sleep(150);
		}
	}

	/** Holds a key down for a fifth of a second, as a finger does. */
	static void hold(int key) throws Exception
	{
		// Goes to the emulator's display directly so that press and release can be timed apart.
		org.microemu.DisplayAccess access = org.microemu.MIDletBridge.getMIDletAccess(Phone.midlet).getDisplayAccess();
		access.keyPressed(key);
		Thread.sleep(200);
		access.keyReleased(key);
		Thread.sleep(200);
	}

	static Object get(String field) throws Exception
	{
		return Phone.get(game, field);
	}

	static void set(Object owner, String field, Object value) throws Exception
	{
		// A Class owner sets a static field, any other owner an instance field; getDeclaredField
		// only finds fields declared on that exact class.
		Field f = (owner instanceof Class ? (Class)owner : owner.getClass()).getDeclaredField(field);
		f.setAccessible(true);
		f.set(owner instanceof Class ? null : owner, value);
	}

	static int add(int id, int count) throws Exception
	{
		// Calls the private addItem; its result is the cell the items went to, or -1 when no cell
		// has room.
		Method m = GameCanvas.class.getDeclaredMethod("addItem", int.class, int.class);
		m.setAccessible(true);
		return ((Integer)m.invoke(game, id, count)).intValue();
	}

	/** Opens entry n of the game menu: 0 人物资料, 1 拉阔商城, 2 物品, 3 技能, 4 队伍. */
	static void menu(int n) throws Exception
	{
		press(Phone.SOFT_LEFT);
		ListMenu m = (ListMenu)get("mainMenu");
		// Moves the highlight down, at most 6 times, until entry n is selected, then opens it.
		for(int i = 0; i < 6 && m.getSelectedIndex() != n; i++)
			press(Phone.DOWN);
		press(Phone.FIRE);
	}

	/** Waits up to 3 s for a dialog other than not whose text starts with start; returns it. */
	static Object dialog(String start, Object not) throws Exception
	{
		// Polls 60 times 50 ms apart, skipping hidden panels and the panel not, so a second dialog
		// with the same text as one already seen can be awaited.
		for(int n = 0; n < 60; n++, Thread.sleep(50))
		{
			Object top = Phone.canvas.top();
			if(!(top instanceof TextPanel) || top == not || !((TextPanel)top).visible)
				continue;
			// A dialog's text is split over lines, so they are joined before the start is
			// compared.
			String[] lines = (String[])Phone.get(top, "lines");
			StringBuffer s = new StringBuffer();
			for(int i = 0; i < lines.length; i++)
				s.append(lines[i]);
			if(s.toString().startsWith(start))
				return top;
		}
		throw new AssertionError("no dialog " + start + " but " + Phone.canvas.top());
	}

	static Object dialog(String start) throws Exception
	{
		return dialog(start, null);
	}

	@Test
	public void cardShowsAMemberPagesTheSlotAndUnequips() throws Exception
	{
		add(5, 1);
		Method move = GameCanvas.class.getDeclaredMethod("moveItem", int.class, int.class);
		move.setAccessible(true);
		// The call moves the bag's first cell into equipment cell 4.
		move.invoke(game, 18, 4);                             // 布衣 on 柳飞花's armour slot
		// A hundred characters, long enough that the pager has a second page to turn to.
		inventory[4].description = "一二三四五六七八九十一二三四五六七八九十一二三四五六七八九十一二三四五六七八九十一二三四五六七八九十一二三四五六七八九十一二三四五六七八九十一二三四五六七八九十";
		menu(0);
		press(Phone.DOWN, Phone.FIRE);
		ItemCard card = (ItemCard)Phone.canvas.top();
		String[] values = (String[])Phone.get(card, "values");
		// The card's sixth value is her defence stats[2] raised by 3 with the armour worn.
		assertEquals(game.party[1].stats[2] + 3 + "", values[5]);
		assertEquals(game.party[1].hp + "", values[1]);
		// No weapon is worn, so only the armour slot has an image.
		assertNull(card.slotImages[0]);
		assertNotNull(card.slotImages[1]);
		press(Phone.RIGHT, Phone.FIRE, Phone.DOWN);          // 装备信息
		Object pager = Phone.get(card, "descriptionPager");
		assertTrue(((app.ui.widget.TextPager)pager).visible);
		Phone.shown(pager);
		hold(NUM9);
		assertEquals("9 turns one page", 1, ((Integer)Phone.get(pager, "pageIndex")).intValue());
		hold(NUM3);
		assertEquals(0, ((Integer)Phone.get(pager, "pageIndex")).intValue());
		press(Phone.UP, Phone.FIRE);                         // 卸载
		assertNull(inventory[4]);
		assertEquals(5, inventory[18].id);
		assertNull("the card shows the slot empty", card.slotImages[1]);
	}

	@Test
	public void bagUsesEquipsSwapsAndDiscards() throws Exception
	{
		add(4, 3);
		add(2, 1);
		add(1, 1);
		while(add(6, 1) < 37);                                // 皮甲 up to cell 19
		// The hero starts at 50 hp so the pill's heal shows as 100 afterwards.
		game.party[0].hp = 50;
		menu(2);
		assertEquals(3, ((int[])Phone.get(Phone.canvas.top(), "slotCounts"))[0]);
		press(Phone.FIRE, Phone.FIRE);                       // 擎天香丹 on 肖狗胜
		Thread.sleep(1500);
		assertEquals(100, game.party[0].hp);
		// One of the three pills in cell 18 was used.
		assertEquals(2, inventory[18].count);
		menu(2);
		Object grid = Phone.canvas.top();
		// RIGHT moves to cell 19 and two FIREs equip it into cell 0, the hero's weapon.
		press(Phone.RIGHT, Phone.FIRE, Phone.FIRE);          // 铁剑
		assertEquals(2, inventory[0].id);
		press(Phone.RIGHT, Phone.FIRE, Phone.FIRE);          // 铁拳套 takes its place
		assertEquals(1, inventory[0].id);
		assertEquals("the old weapon is back in the bag", 2, inventory[19].id);
		press(Phone.LEFT, Phone.FIRE, Phone.DOWN, Phone.DOWN, Phone.FIRE);    // 丢弃 铁剑
		dialog("你确定要丢弃\"铁剑\"吗?");
		press(Phone.FIRE);
		assertNull(inventory[19]);
		assertEquals("the other cells keep their counts", 1, ((int[])Phone.get(grid, "slotCounts"))[19]);
		((ImageGrid)grid).addCount(19, 5);
		assertEquals("the amount is added", 6, ((int[])Phone.get(grid, "slotCounts"))[19]);
	}

	@Test
	public void kindFourCannotBeDropped() throws Exception
	{
		// Item 16 is given kind 4 by hand, so the bag must refuse to drop it and keep it in cell
		// 18.
		add(16, 1);
		inventory[18].kind = 4;
		menu(2);
		press(Phone.FIRE, Phone.DOWN, Phone.DOWN, Phone.FIRE);
		dialog("该物品不能丢弃!");
		press(Phone.FIRE);
		assertEquals(16, inventory[18].id);
	}

	@Test
	public void giftPackGivesItsItemsAndTheBankCardGold() throws Exception
	{
		add(93, 2);
		add(126, 1);
		int gold = game.gold;
		menu(2);
		press(Phone.FIRE, Phone.FIRE);
		// Using one of the two packs leaves one in cell 18 and puts its items in cells 20 and 21,
		// after the bank card in 19.
		dialog("获得飞机票5个、红蓝罐5个！");
		press(Phone.FIRE);
		assertEquals(1, inventory[18].count);
		assertEquals(124, inventory[20].id);
		assertEquals(5, inventory[21].count);
		menu(2);
		// The bank card in cell 19 adds 100 gold and leaves its cell empty.
		press(Phone.RIGHT, Phone.FIRE, Phone.FIRE, Phone.FIRE);
		assertEquals(gold + 100, game.gold);
		assertNull(inventory[19]);
	}

	@Test
	public void theJoinCardOnAFullPartyKeepsTheLeader() throws Exception
	{
		add(118, 1);
		// Fills all six places with copies of 柳飞花 so the party counts as full.
		for(int i = 2; i < 6; i++)
			game.party[i] = game.party[1];
		game.partySize = 6;
		menu(2);
		press(Phone.FIRE, Phone.DOWN, Phone.FIRE);           // on 柳飞花
		dialog("你的队伍已满");
		press(Phone.FIRE);
		// The party is restored before the assertion, so a failure does not leave it full for
		// later tests.
		game.partySize = 2;
		for(int i = 2; i < 6; i++)
			game.party[i] = null;
		assertEquals(0, ((Byte)get("leaderIndex")).byteValue());
	}

	@Test
	public void bagStacksUnderTheLimitAndRefusesWhenFull() throws Exception
	{
		// 90 and then 8 share cell 18 for 98; one more would make 99, not under the limit, so it
		// opens cell 19.
		assertEquals(18, add(4, 90));
		assertEquals(18, add(4, 8));
		assertEquals("98 + 1 is not under the limit 99", 19, add(4, 1));
		assertEquals("weapons do not stack", 20, add(2, 1));
		assertEquals(21, add(2, 1));
		// Fills cells 22 to 117, so the next weapon finds no cell and gets -1.
		for(int i = 22; i < 118; i++)
			add(2, 1);
		assertEquals(-1, add(2, 1));
		assertEquals("a stack with room still takes more", 19, add(4, 1));
	}

	@Test
	public void skillsListTrainingAndForgetButNotTheBasicSkill() throws Exception
	{
		// learnSkill takes the first empty slot; slot 0 holds the basic skill -1, so 七步杀 goes into
		// slot 1.
		game.party[0].learnSkill((byte)-3, (byte)1);
		game.party[0].skillId = -3;
		menu(3);
		press(Phone.FIRE);
		LevelMenu skills = (LevelMenu)Phone.canvas.top();
		String[] rows = (String[])Phone.get(skills, "menuItems");
		assertEquals("七步杀 1层", rows[1]);
		assertEquals("七步杀1层  0/100", Phone.get(skills, "skillLine"));
		// FIRE twice on row 0 tries to forget the basic skill, which is refused.
		press(Phone.FIRE, Phone.FIRE);
		dialog("不能忘记基本功!");
		press(Phone.FIRE);
		assertEquals(-1, game.party[0].skills[0]);
		// Row 1 is forgotten, and forgetSkill clears its slot to 0.
		press(Phone.DOWN, Phone.FIRE, Phone.FIRE);
		assertEquals(0, game.party[0].skills[1]);
	}

	@Test
	public void dismissReturnsTheEquipmentAndTheMemberComesBack() throws Exception
	{
		add(2, 1);
		Method move = GameCanvas.class.getDeclaredMethod("moveItem", int.class, int.class);
		move.setAccessible(true);
		move.invoke(game, 18, 3);
		Monster liu = game.party[1];
		menu(4);
		// The first entry is the hero himself, whom the party cannot dismiss.
		press(Phone.FIRE);
		dialog("不是吧,连我你也想T?");
		press(Phone.FIRE);
		assertEquals(2, game.partySize);
		menu(4);
		press(Phone.DOWN, Phone.FIRE);
		dialog("你确定要请\"柳飞花\"离开队伍吗?");
		press(Phone.FIRE);
		MapTest.dialog("你先回去吧");
		assertEquals(1, game.partySize);
		assertNull(game.party[1]);
		assertNull(inventory[3]);
		assertEquals("his weapon is in the bag", 2, inventory[18].id);
		// joinRole does not return while its dialogs are open, so it runs on its own thread while
		// the test presses FIRE until the thread ends.
		Thread join = new Thread()
		{
			public void run()
			{
				game.joinRole("?", (byte)19);
			}
		};
		join.start();
		for(int i = 0; i < 20 && join.isAlive(); i++)
			press(Phone.FIRE);
		// The dismissed Monster object itself rejoins, not a new one.
		assertSame("he comes back with his own state", liu, game.party[1]);
	}

	@Test
	public void mallAsksToPayAndTheUnpaidStandInGivesNothing() throws Exception
	{
		press(NUM0);
		ImageGrid grid = (ImageGrid)Phone.canvas.top();
		// The mall marks the game busy while it is open; the last check shows the flag cleared on
		// leaving.
		assertTrue(game.busy);
		assertNotNull(((javax.microedition.lcdui.Image[])Phone.get(grid, "images"))[0]);
		// Waits for the grid's slide-in to reach offset 0 before painting it.
		for(int i = 0; i < 40 && ((Integer)Phone.get(grid, "slideOffset")).intValue() != 0; i++)
			Thread.sleep(50);
		javax.microedition.lcdui.Image shot = javax.microedition.lcdui.Image.createImage(game.screenWidth, game.screenHeight);
		grid.paint(shot.getGraphics());
		int[] rgb = new int[1];                              // the top left corner of cell 1
		shot.getRGB(rgb, 0, 1, ((Integer)Phone.get(grid, "clipX")).intValue() + 26, ((Integer)Phone.get(grid, "clipY")).intValue(), 1, 1);
		assertEquals("a cell after an image is grey", 0x888888, rgb[0] & 0xffffff);
		// PurchaseService.paid is false here, so the payment fails and the retry asks again.
		press(Phone.FIRE, Phone.FIRE);
		dialog("亲爱的用户，只需要2元人民币，\"脑黑金\"");
		press(Phone.FIRE);
		Object failed = dialog("付费失败");
		press(Phone.FIRE);
		dialog("付费失败", failed);                            // 再试一次 asks again
		// The right soft key declines another try, and the mall closes without giving anything.
		press(Phone.SOFT_RIGHT);
		for(int i = 0; i < 30 && Phone.canvas.top() != null; i++)
			Thread.sleep(100);
		assertNull(Phone.canvas.top());
		assertNull(inventory[18]);
		assertFalse(game.busy);
	}

	@Test
	public void aPaidPurchaseGivesTheBundle() throws Exception
	{
		set(billing.PurchaseService.class, "paid", Boolean.TRUE);
		// paid is a static flag, so the finally block resets it for the tests that follow.
		try
		{
			menu(1);
			press(Phone.FIRE, Phone.FIRE, Phone.FIRE);
			dialog("付费成功，请注意保存您的游戏进度以免数据丢失！");
			press(Phone.FIRE);
			// The paid bundle is 8 of item 117, put in the bag's first cell.
			assertEquals(117, inventory[18].id);
			assertEquals(8, inventory[18].count);
		}
		finally
		{
			set(billing.PurchaseService.class, "paid", Boolean.FALSE);
		}
	}
}
