package unnamed;

import static org.junit.Assert.*;
import static unnamed.Phone.until;
import static unnamed.BattleTest.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

import app.ui.widget.BasePanel;
import app.ui.widget.TextPanel;

/**
 * Battle ends through the MIDlet, in this order (one phone): defeat in battle 130, then a new game won,
 * then battle 131 started on map 1 as script action 24 starts it.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleEndTest
{
	@Test
	public void a_defeatOffersThePaidRevivalWhichIsRefusedSoTheTitleShows() throws Exception
	{
		newGame();
		Monster liu = game.party[1], dao = game.party[2];
		turn(liu);
		liu.hp = 1;
		attack(Phone.UP);
		turn(dao);
		attack(Phone.DOWN);
		turn(dao);
		assertEquals("she fell and stays out", -127, game.battleMembers[1]);
		assertNull(RoleTemplate.grid[4][3]);
		dao.hp = 1;
		attack(Phone.DOWN);

		// the defeat screen (no panel), then the dialogs: yes to the revival, no to paying again.
		// The key that ends the screen stays down, as a phone's does, until the offer has polled it.
		DisplayAccess keys = MIDletBridge.getMIDletAccess(Phone.midlet).getDisplayAccess();
		String seen = "";
		for(int i = 0; i < 100 && !(Phone.screen() instanceof MainMenu); i++)
		{
			BasePanel top = Phone.canvas.top();
			String text = top instanceof TextPanel && top.visible ? String.join("", (String[])Phone.get(top, "lines")) : "";
			seen += text;
			if(top instanceof TextPanel && top.visible)
				Phone.press(text.startsWith("付费失败") ? Phone.SOFT_RIGHT : Phone.FIRE);
			else if(top == null && !((Boolean)Phone.get(game, "menuRunning")).booleanValue())
			{
				keys.keyPressed(Phone.FIRE);
				for(int j = 0; j < 40 && !(Phone.canvas.top() instanceof TextPanel); j++)
					Thread.sleep(50);
				Thread.sleep(300);
				keys.keyReleased(Phone.FIRE);
			}
			else
				Thread.sleep(100);
		}
		int offer = seen.indexOf("还有希望");
		assertTrue(seen, offer >= 0 && offer < seen.indexOf("付费失败") && seen.contains("角色已死"));
		assertTrue(Phone.screen() instanceof MainMenu);
	}

	@Test
	public void b_victoryGivesExpAndLevelUps() throws Exception
	{
		newGame();
		final Monster liu = game.party[1], dao = game.party[2];
		turn(liu);
		liu.exp = 480;
		attack(Phone.RIGHT);
		turn(dao);
		attack(Phone.RIGHT);
		// 10 for the kill and 20 * (1 + 2) / (2 * 2) = 15 for the victory reach 505 of 500
		until(() -> !game.inBattle && game.party != null && game.party[0] != null);
		assertEquals(11, liu.stats[0]);
		assertEquals("505 less the 500 of level 10", 5, liu.exp);
		assertEquals("/exp.s gains of level 10", 52, liu.stats[1]);
		assertEquals(22, liu.stats[2]);
		assertEquals(51, liu.stats[3]);
		assertEquals(25, dao.exp);
		assertEquals(10, dao.stats[0]);
	}

	@Test
	public void c_aScriptedBattleEndsOnTheMapWhereItBegan() throws Exception
	{
		final Monster hero = game.party[0];
		until(() -> hero.tileX == 12 && Phone.canvas.top() == null);
		hero.basicTraining = 71;                            // 乱抓 levels at 72
		hero.skillId = -3;                                  // training 七步杀 from a book
		hero.trainingProgress = 90;
		game.enterWar((short)131, true);
		until(() -> Phone.canvas.top() instanceof app.ui.widget.ListMenu);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);                            // 出战
		turn(hero);
		assertEquals(7, hero.tileX);
		game.enemies[0].hp = 10;
		command(38);
		Phone.press(Phone.RIGHT);
		until(() -> hero.tileX == 8);
		Phone.press(Phone.FIRE);
		turn(hero);
		attack(Phone.RIGHT);
		until(() -> !game.inBattle && RoleTemplate.grid[5][12] == hero);
		assertEquals("the kill trained 乱抓", 2, hero.skillLevels[0]);
		assertEquals("and taught the book's skill", 1, hero.getSkillLevel((byte)-3));
		assertEquals("30 + 30 exp of 50", 2, hero.stats[0]);
		assertEquals((byte)1, ((Byte)Phone.get(game, "currentStage")).byteValue());
	}
}
