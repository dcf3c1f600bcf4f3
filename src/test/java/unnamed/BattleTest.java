package unnamed;

import static org.junit.Assert.*;
import static unnamed.Phone.until;

import org.junit.Test;

import app.ui.widget.ListMenu;

/**
 * Battle turns through the MIDlet, on battle 130 of a new game: 柳飞花 (speed 50) at 3,4 and 飞天道长 (45)
 * at 3,6 against two 黑衣人 (20) at 5,4 and 5,6. The helpers serve BattleEndTest too.
 */
public class BattleTest
{
	static GameCanvas game;

	static Object unit() throws Exception
	{
		return Phone.get(game, "selectedUnit");
	}

	/** Starts a new game from the title and waits for its battle. */
	static void newGame() throws Exception
	{
		Phone.title();
		Phone.choose(1);
		game = (GameCanvas)Phone.waitFor(GameCanvas.class, 10000);
		until(() -> unit() != null);
	}

	/** Waits for the member's turn, his action menu on screen. */
	static void turn(final RoleTemplate member) throws Exception
	{
		until(() -> unit() == member && Phone.canvas.top() == Phone.get(game, "actionMenu"));
	}

	/** Picks the entry of the action menu that runs command. */
	static void command(int command) throws Exception
	{
		ListMenu menu = (ListMenu)Phone.get(game, "actionMenu");
		for(int i = 0; i < 8 && menu.getValue() != command; i++)
			Phone.press(Phone.DOWN);
		assertEquals(command, menu.getValue());
		Phone.press(Phone.FIRE);
	}

	/** 攻击: the first skill, then the direction key once the skill list has closed. */
	static void attack(int direction) throws Exception
	{
		command(39);
		until(() -> Phone.canvas.top() == Phone.get(game, "skillChoiceMenu"));
		Phone.press(Phone.FIRE);
		until(() -> Phone.canvas.top() == null);
		Thread.sleep(150);
		Phone.press(direction);
	}

	static byte[][] reach() throws Exception
	{
		return ((TileMap)Phone.get(game, "map")).pathMap;
	}

	@Test
	public void turnsBySpeedTheMembersActionsAndTheEnemysMoves() throws Exception
	{
		newGame();
		final Monster liu = game.party[1], dao = game.party[2];
		final CardTemplate foe = game.enemies[1];
		turn(liu);

		// 移动: tiles within speed / 10 = 5 steps; units block (3,8 is 6 steps round 飞天道长)
		command(38);
		until(() -> reach() != null);
		assertEquals(6, reach()[4][3]);
		assertEquals(0, reach()[4][5]);
		assertEquals(1, reach()[8][2]);
		assertEquals(0, reach()[8][3]);
		Phone.press(Phone.LEFT);
		until(() -> liu.tileX == 2);
		Phone.press(Phone.SOFT_RIGHT);
		turn(liu);
		assertEquals("back returns her", 3, liu.tileX);
		assertNull(reach());

		// 状态 shows her card; 选项 turns the sound on (the menu starts on 关闭声音)
		command(43);
		until(() -> Phone.canvas.top() instanceof ItemCard);
		assertSame(liu, ((ItemCard)Phone.canvas.top()).card);
		Phone.press(Phone.SOFT_RIGHT);
		turn(liu);
		command(48);
		until(() -> Phone.canvas.top() == Phone.get(game, "soundMenu"));
		Phone.press(Phone.UP);
		Phone.press(Phone.FIRE);
		turn(liu);
		assertEquals(1, GameCanvas.globalData[0]);

		// 攻击: 阴风飞花手 level 5 (power 60, 2 tiles, 10 MP) kills the enemy 2 tiles right
		attack(Phone.RIGHT);
		until(() -> game.enemies[0] == null);
		assertNull("the fallen enemy leaves the field", RoleTemplate.grid[4][5]);
		assertEquals(1, ((Integer)Phone.get(game, "aliveEnemies")).intValue());
		assertEquals("its exp", 10, liu.exp);
		assertEquals(90, liu.mp);

		// 待机 heals 5; the enemy walks up to him and strikes: (20 + 14) - 20, give or take 2
		turn(dao);
		dao.hp = 50;
		liu.stats[9] = 24;                                  // no shipped role poisons
		foe.skillLevels[0] = 10;                            // 乱抓's top level: power 14
		command(44);
		until(() -> unit() == foe);
		turn(liu);                                          // all have acted: a new round
		assertEquals(41, dao.hp, 2);
		assertEquals(4, foe.tileX);
		assertEquals(6, foe.tileY);

		// 用毒 after a step down: 24 / 4 = 6 damage now and on 3 turns, 6 MP
		command(38);
		Phone.press(Phone.DOWN);
		until(() -> liu.tileY == 5);
		Phone.press(Phone.FIRE);
		turn(liu);
		command(41);
		until(() -> reach() != null);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.RIGHT);
		Phone.press(Phone.FIRE);
		until(() -> foe.poisonTurns == 3);
		assertEquals(94, foe.hp);
		assertEquals(84, liu.mp);

		// 治疗: 30 / 2 = 15 hp for 8 MP
		turn(dao);
		liu.hp = 40;
		foe.hp = 3;
		java.lang.reflect.Method add = GameCanvas.class.getDeclaredMethod("addItem", int.class, int.class);
		add.setAccessible(true);
		add.invoke(game, 15, 1);                           // 人参果: 30 hp
		command(40);
		until(() -> reach() != null);
		Phone.press(Phone.UP);
		Phone.press(Phone.FIRE);
		until(() -> liu.hp == 55);
		assertEquals(92, dao.mp);

		// the poison leaves the weak enemy 1 hp; it retreats and recovers 5
		turn(liu);
		assertEquals(6, foe.hp);
		assertEquals(2, foe.poisonTurns);
		assertTrue(Math.abs(foe.tileX - 3) + Math.abs(foe.tileY - 5) > 2);

		// 物品: the 人参果 in the first cell, 使用
		command(42);
		until(() -> Phone.canvas.top() instanceof ImageGrid);
		assertEquals("the 使用 popup is tall enough to be drawn", 2, Phone.get(Phone.get(game, "activeMenu"), "visibleRows"));
		Phone.press(Phone.FIRE);
		Phone.press(Phone.FIRE);
		until(() -> liu.hp == 85 && unit() != liu);
		assertNull(((EquipItem[])Phone.get(game, "inventory"))[18]);
	}
}
