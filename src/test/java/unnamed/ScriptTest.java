/*
 * Replays the first map's scripts through the running MIDlet, so each test starts where the
 * previous one left the hero. Test a parses every shipped script file to prove all condition and
 * action types occur. Tests b to d walk, talk, fight, open a chest, save, load and chase. Test e
 * checks that a failing condition counts as false.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Phone.until;
import static unnamed.MapTest.*;

import java.io.DataInputStream;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import app.ui.widget.ListMenu;

/**
 * The people of the hero's first map (stage 1) run its script rules, through the MIDlet and
 * in this order, one game for the class; and the shipped scripts use every condition and action.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ScriptTest
{
	/**
	 * Tests share one game, so village() runs once and sets the game and hero statics that every
	 * test reads and moves.
	 */
	@BeforeClass
	public static void start() throws Exception
	{
		village();
	}

	@Test
	public void a_theShippedScriptsUseEveryConditionAndAction() throws Exception
	{
		// Each index stands for one type code; all of them must be seen somewhere in the files.
		boolean[] conditions = new boolean[21], actions = new boolean[39];
		String[] files = {"/ms/s0.dat", "/ms/s1.dat", "/ms/s2.dat", "/130", "/131", "/132"};
		for(int f = 0; f < files.length; f++)
		{
			DataInputStream in = new DataInputStream(getClass().getResourceAsStream(files[f]));
			// Each file holds a group count byte, and each group holds a rule count byte followed
			// by that many rules.
			for(int g = in.readByte(); g > 0; g--)
				for(int r = in.readByte(); r > 0; r--)
				{
					// The rule is only parsed here, so it is given no canvas.
					ScriptRule rule = new ScriptRule((GameCanvas)null);
					rule.readFrom(in);
					int[] c = (int[])Phone.get(rule, "conditionTypes"), a = (int[])Phone.get(rule, "actionTypes");
					for(int i = 0; i < c.length; i++)
						conditions[c[i]] = true;
					for(int i = 0; i < a.length; i++)
						actions[a[i]] = true;
				}
			// A -1 here shows the parsed rules used up the file exactly, with no bytes left over
			// and none read past.
			assertEquals(files[f], -1, in.read());
		}
		for(int i = 0; i < conditions.length; i++)
			assertTrue("condition " + i, conditions[i]);
		for(int i = 0; i < actions.length; i++)
			assertTrue("action " + i, actions[i]);
		// Asking for one of item 99 must return false when the item is not held.
		assertFalse("a count asked of an item not owned", game.hasItemCount((byte)99, (byte)1));
	}

	@Test
	public void b_talkJoinChooseFightAndLeave() throws Exception
	{
		// The array is taken once and read after each script step, so it shows the flags the
		// scripts set and clear.
		byte[] flags = (byte[])Phone.get(game, "flagBytes");
		walk(Phone.RIGHT);                                  // 阿福 at 13,5
		Phone.press(Phone.FIRE);
		dialog("带我一起去闯荡江湖吧");
		dialog("要让阿福加入队伍吗");
		dialog("阿福已加入你的队伍");
		dialog("人参果2");                                  // his starting items in /role.s
		dialog("木棍1");
		assertEquals(2, game.partySize);
		assertEquals("阿福", game.party[1].name);
		assertNull("he left the map", RoleTemplate.grid[5][13]);
		assertEquals(2, owned(15).count);

		walk(Phone.UP, Phone.UP);                           // 村长 at 12,3
		Phone.press(Phone.FIRE);
		dialog("年轻人");
		ListMenu menu = menu();
		assertEquals("领取盘缠", menu.getItem(1));
		pick(1);
		dialog("这二百两盘缠");
		assertEquals("the choice, stored in flag 10, was tested and cleared", 0, flags[10]);
		assertEquals(1, flags[11]);
		assertEquals(200, game.gold);
		assertNotNull(owned(124));

		walk(Phone.LEFT, Phone.LEFT, Phone.LEFT, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN);
		Phone.press(Phone.FIRE);                            // 武师 at 9,8
		dialog("让我看看你们的本事");
		menu = menu();
		assertEquals("肖狗胜(必须) *", menu.getItem(0));
		Phone.press(Phone.FIRE);
		assertEquals("a required member stays chosen", "肖狗胜(必须) *", menu.getItem(0));
		pick(2);                                            // 出战
		// The battle is ready only when it has started and a unit is selected; asserting earlier
		// would see no placed units.
		until(() -> game.inBattle && Phone.get(game, "selectedUnit") != null);
		assertEquals((short)131, ((Short)Phone.get(game, "pendingBattleId")).shortValue());
		assertSame(hero, RoleTemplate.grid[8][7]);
		assertSame(game.party[1], RoleTemplate.grid[9][7]);
		game.enemies[0].hp = 0;                             // condition 7: the 武师 has fallen
		arrive(1);
		assertEquals(1, flags[15]);
		assertNull("beaten, he is not put back", RoleTemplate.find(4));
		assertEquals(9, hero.tileX);
		assertEquals(7, hero.tileY);

		walk(Phone.UP, Phone.UP, Phone.UP, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.UP);
		Phone.press(Phone.FIRE);
		dialog("武师已经败在你们手下了");
		until(() -> "阿福".equals(text()));               // who left
		dialog("阿福");
		assertEquals(1, game.partySize);
		assertEquals(-127, ((byte[])Phone.get(game, "memberIds"))[1]);
	}

	@Test
	public void c_aChestGivesOnceAndStaysOpenInTheSave() throws Exception
	{
		walk(Phone.LEFT, Phone.UP, Phone.LEFT, Phone.LEFT, Phone.LEFT, Phone.LEFT, Phone.LEFT, Phone.LEFT, Phone.LEFT, Phone.LEFT);
		walk(Phone.UP);                                     // facing the chest at 3,2
		dialog("100");
		assertEquals(300, game.gold);
		TileMap map = (TileMap)Phone.get(game, "map");
		assertEquals(map.openedTile, map.tiles[1][2][3]);
		Phone.press(Phone.SOFT_LEFT);
		pick(5);                                            // 系统, 保存, 存档一
		pick(0);
		pick(0);
		dialog("记录已经保存");
		Phone.press(Phone.SOFT_LEFT);
		pick(5);                                            // 系统, 载入, 存档一
		pick(1);
		pick(0);
		arrive(1);
		// Loading rebuilds the party and map, so the old hero and map references no longer match
		// the game.
		hero = game.party[0];
		map = (TileMap)Phone.get(game, "map");
		assertEquals("opened in the save", map.openedTile, map.tiles[1][2][3]);
		assertEquals(3, hero.direction);
		// The pause gives a chest script time to fire; no dialog on top afterwards means it did
		// not give again.
		Thread.sleep(500);
		assertNull("facing it again gives nothing", Phone.canvas.top());
		assertEquals(300, game.gold);
	}

	@Test
	public void d_theChildRunsAroundTheWallByAStar() throws Exception
	{
		walk(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.UP, Phone.LEFT);
		RoleTemplate child = RoleTemplate.find(11);
		// The grid is indexed [y][x], so the child starts at 6,5 and ends at 6,3.
		assertSame(child, RoleTemplate.grid[5][6]);
		Phone.press(Phone.FIRE);
		dialog("来追我呀");
		assertSame("around the wall at 5..7,4", child, RoleTemplate.grid[3][6]);
		assertNull(RoleTemplate.grid[5][6]);
		assertSame("the child's path crossed the hero, who keeps his tile", hero, RoleTemplate.grid[5][7]);
	}

	@Test
	public void e_aConditionThatThrowsDoesNotHold() throws Exception
	{
		// Each condition gets one argument vector; passing a Short where a byte is read makes the
		// condition throw.
		java.util.Vector[] args = {new java.util.Vector()};
		args[0].addElement(new Short((short)1));             // condition 2 takes a byte
		assertFalse("its actions do not run", new ScriptRule(new int[]{2}, args, new int[0], new java.util.Vector[0], game).check());
	}
}
