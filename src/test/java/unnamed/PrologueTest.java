package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/**
 * A new game plays the prologue on the shipped data: battle 130 on map 13 with 柳飞花 and
 * 飞天道长, fought with the keys to its scripted end, then the hero on his first map, walking.
 */
public class PrologueTest
{
	private static GameCanvas game;

	/** "battle <enemies left> <unit on turn>" or "map <stage> <hero> <x>,<y>". */
	private static String state() throws Exception
	{
		RoleTemplate unit = (RoleTemplate)Phone.get(game, "selectedUnit");
		Monster hero = game.party == null ? null : game.party[0];
		if(game.inBattle)
			return "battle " + Phone.get(game, "aliveEnemies") + " " + (unit == null ? "" : unit.name);
		return "map " + Phone.get(game, "currentStage") + " " + (hero == null ? "" : hero.name + " " + hero.tileX + "," + hero.tileY);
	}

	/** Presses key (0: none) until the state is the expected one, for at most about 20 s. */
	private static void until(int key, String expected) throws Exception
	{
		for(int i = 0; i < 70 && !state().equals(expected); i++)
		{
			if(key != 0)
				Phone.press(key);
			else
				Thread.sleep(300);
		}
		assertEquals(expected, state());
	}

	/** 攻击 (second entry of the member's menu), its one skill, then the direction: right. */
	private static void attackRight() throws Exception
	{
		int[] keys = {Phone.DOWN, Phone.FIRE, Phone.FIRE, Phone.RIGHT};
		for(int i = 0; i < keys.length; i++)
		{
			Phone.press(keys[i]);
			Thread.sleep(300);
		}
	}

	@Test
	public void newGameFightsBattle130ThenTheHeroWalksOnHisMap() throws Exception
	{
		Phone.title();
		Phone.choose(1);
		game = (GameCanvas)Phone.waitFor(GameCanvas.class, 10000);

		// the script's opening lines, then the fastest member has the first turn
		until(Phone.FIRE, "battle 2 柳飞花");
		assertEquals((short)130, ((Short)Phone.get(game, "pendingBattleId")).shortValue());
		assertEquals((byte)13, ((Byte)Phone.get(game, "currentStage")).byteValue());
		assertNull("the hero is not born yet", game.party[0]);
		assertEquals("柳飞花", game.party[1].name);
		assertEquals("飞天道长", game.party[2].name);
		assertSame(game.party[1], RoleTemplate.grid[4][3]);
		assertSame(game.party[2], RoleTemplate.grid[6][3]);

		// each member strikes the enemy two tiles to his right, and it falls
		attackRight();
		until(0, "battle 1 飞天道长");
		attackRight();

		// no enemy left: the victory dialogs, "十七年后", and the hero on stage 1
		until(Phone.FIRE, "map 1 肖狗胜 12,5");
		assertEquals(1, game.partySize);
		Phone.press(Phone.LEFT);
		until(0, "map 1 肖狗胜 11,5");
	}
}
