/*
 * Loads scripted rules from a binary stream into shared static groups and runs them against a
 * GameCanvas. load reads a group count, then, for each group, a rule count and that many rules,
 * each parsed by readFrom using the per-type argument layouts to box arguments into Vectors.
 * Running a rule means checkConditions tests its conditions in order and, only when all of them
 * hold, runActions calls the matching GameCanvas operations in stored order. runFirstGroup,
 * runSecondGroup and tryActiveGroup each walk one group in array order, and unload clears every
 * group; runFirstGroup and runSecondGroup need load to have filled rules first.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * A scripted rule: a list of conditions and a list of actions, both read
 * from a data stream. When every condition holds, the actions are run.
 *
 * Rules are kept in groups. Group 0 is run once and then dropped, group 1
 * runs until the first rule fires, and the active group is tried on demand.
 */
public final class ScriptRule {

	/**
	 * argument layout of each condition type
	 */
	private static byte[][] conditionLayouts = {
		{0},
		{1, 1},
		{0},
		{6},
		{4, 0},
		{0},
		{0},
		{0, 0},
		{0},
		{0, 0},
		{4, 0},
		{4, 0},
		{4, 4, 0, 4, 4},
		{0},
		{0, 0},
		{0},
		{0, 0},
		{0, 0},
		{0},
		{0},
		{6, 0}
	};
	/**
	 * argument layout of each action type
	 */
	private static byte[][] actionLayouts = {
		{6},                            // funType 0
		{0, 0, 0, 0},                   // funType 1
		{6, 4, 0, 0, 0, 0, 2},          // funType 2
		{0, 6, 0},                      // funType 3
		{},                             // funType 4
		{0, 0},                         // funType 5
		{},                             // funType 6
		{4, 0},                         // funType 7
		{6, 0},                         // funType 8
		{0},                            // funType 9
		{0},                            // funType 10
		{0},                            // funType 11
		{},                             // funType 12
		{},                             // funType 13
		{2},                            // funType 14
		{5},                            // funType 15
		{0, 0},                         // funType 16
		{0, 0, 0, 0},                   // funType 17
		{0, 0},                         // funType 18
		{0, 2, 0, 0, 0},                // funType 19
		{0},                            // funType 20
		{},                             // funType 21
		{0, 0},                         // funType 22
		{6, 6},                         // funType 23
		{4},                            // funType 24
		{0, 0},                         // funType 25
		{1},                            // funType 26
		{0, 2, 0, 0, 0},                // funType 27
		{6},                            // funType 28
		{6, 0, 0, 0, 0, 0, 2},          // funType 29
		{0, 6},                         // funType 30
		{0, 0},                         // funType 31
		{0},                            // funType 32
		{0, 0, 0},                      // funType 33
		{0},                            // funType 34
		{0, 0, 6, 6},                   // funType 35
		{0, 0},                         // funType 36
		{4, 0, 0},                      // funType 37
		{},                             // funType 38
	};
	/**
	 * rules with status 4 are skipped when a group is tried
	 */
	private byte status = 3;
	/**
	 * array of condition types
	 */
	private int[] conditionTypes;
	/**
	 * arguments of each condition
	 */
	private Vector[] conditionArgs;
	/**
	 * array of action types
	 */
	private int[] actionTypes;
	/**
	 * arguments of each action
	 */
	private Vector[] actionArgs;
	/**
	 * Canvas passed to every condition check and action of this rule; load gives all rules it
	 * builds the same one.
	 */
	private GameCanvas owner;
	/**
	 * groups of rules
	 */
	static ScriptRule[][] rules;
	/**
	 * index of the group tried by tryActiveGroup
	 */
	private static int activeGroup = 3;

	/**
	 * Builds a rule from already parsed arrays, stored as given; each args Vector must hold boxed
	 * values in the order and wrapper types that checkConditions and runActions cast them to, or
	 * that condition or action fails at run time.
	 */
	public ScriptRule(int[] conditionTypes, Vector[] conditionArgs,
			int[] actionTypes, Vector[] actionArgs, GameCanvas owner) {
		this.owner = owner;

		this.conditionTypes = conditionTypes;
		this.conditionArgs = conditionArgs;

		this.actionTypes = actionTypes;
		this.actionArgs = actionArgs;
	}

	/**
	 * Stream layout: one group-count byte, then for each group one rule-count byte followed by
	 * that many rules in the format readFrom reads, with no separators between rules or groups.
	 */
	public static void load(DataInputStream stream, GameCanvas game) {
		try {
			// readByte is signed, so a group or rule count above 127 cannot be stored, and a
			// negative count makes the array allocation throw.
			int groupCount = stream.readByte();

			rules = new ScriptRule[groupCount][];
			for (int i = 0; i < groupCount; i++) {
				byte ruleCount = stream.readByte();
				rules[i] = new ScriptRule[ruleCount];

				for (int j = 0; j < ruleCount; j++) {
					rules[i][j] = new ScriptRule(game);
					rules[i][j].readFrom(stream);
				}
			}

			stream.close();
		} catch (Exception e) {
			// A failure here is only printed; rules keeps the groups built up to that point, with
			// null entries for rules and groups not yet reached.
			e.printStackTrace();
		}
	}

	/**
	 * Tries every rule of group 0 once, then drops the group.
	 */
	public static void runFirstGroup() {
		// The length is taken once, before any rule runs.
		int n = rules[0].length;

		for (int i = 0; i < n; i++) {
			rules[0][i].tryExecute();

			// An action run by the rule may have cleared rules or group 0, for example through
			// unload; returning here keeps the loop from indexing a cleared group.
			if (rules == null || rules[0] == null) {
				return;
			}
		}

		// Dropping the group makes it a one-shot group, so runFirstGroup is meant to be called
		// once per load: after this, rules[0].length throws until load runs again.
		rules[0] = null;
	}

	/**
	 * Group 3 is the one tryActiveGroup reads, so rules must hold at least four groups once
	 * tryActiveGroup is called.
	 */
	public static void resetActiveGroup(int group) {
		activeGroup = 3;
	}

	public static void unload() {
		// After this, tryActiveGroup returns false, while runFirstGroup and runSecondGroup need
		// load to run again before use.
		rules = null;
	}

	/**
	 * Tries the rules of group 1 until one of them fires.
	 */
	public static void runSecondGroup(byte group) {
		// Needs rules and rules[1] to be non-null; unlike runFirstGroup, rules with status 4 are
		// passed over and the group is kept.
		int n = rules[1].length;

		for (int i = 0; i < n; i++) {
			if (rules[1][i].status != 4) {
				// The first rule in array order whose conditions all hold runs its actions and
				// ends the pass, so earlier rules have priority; the caller is not told whether
				// any rule fired.
				if (rules[1][i].tryExecute()) {
					return;
				}
			}
		}

	}

	/**
	 * Tries the rules of the active group until one of them fires.
	 *
	 * @return true if a rule fired
	 */
	public static boolean tryActiveGroup() {
		if (rules == null) {
			return false;
		}

		// activeGroup is 3 here unless changed elsewhere, so a loaded rules array with fewer than
		// four groups throws ArrayIndexOutOfBoundsException.
		int n = rules[activeGroup].length;

		for (int i = 0; i < n; i++) {
			if (rules[activeGroup][i].status != 4) {
				if (rules[activeGroup][i].tryExecute()) {
					return true;
				}
			}
		}
		return false;
	}

	public ScriptRule(GameCanvas owner) {
		this.owner = owner;
	}

	/**
	 * Actions run only when checkConditions returns true, and the return value tells the group
	 * walkers to stop at this rule.
	 */
	private boolean tryExecute() {
		if (checkConditions(conditionTypes, conditionArgs, owner)) {
			runActions(actionTypes, actionArgs, owner);
			return true;
		}
		return false;
	}

	/**
	 * Evaluates the conditions the same way tryExecute does but never runs the actions.
	 */
	public final boolean check() {
		return checkConditions(conditionTypes, conditionArgs, owner);
	}

	/**
	 * Reads the data from stream and applies it to the fields of the rule.
	 */
	public final void readFrom(DataInputStream stream) throws IOException {
		// Counts and type codes are signed bytes, so a rule holds at most 127 conditions and 127
		// actions. A type code outside conditionLayouts or actionLayouts throws
		// ArrayIndexOutOfBoundsException.
		byte nConditions = stream.readByte();

		conditionTypes = new int[nConditions];
		conditionArgs = new Vector[nConditions];

		// Every slot gets an empty Vector before parsing, so a condition type whose layout is
		// empty still has a Vector to read from.
		for (int i = 0; i < nConditions; i++) {
			conditionArgs[i] = new Vector();
		}

		for (int i = 0; i < nConditions; i++) {

			// The type byte indexes conditionLayouts; for example type 12 has layout {4, 4, 0, 4,
			// 4}, so 2 + 2 + 1 + 2 + 2 = 9 more bytes are read as Short, Short, Byte, Short,
			// Short, matching the casts in the collectAt call.
			conditionTypes[i] = stream.readByte();

			for (int j = 0, n = conditionLayouts[conditionTypes[i]].length; j < n; j++) {
				switch (conditionLayouts[conditionTypes[i]][j]) {
					case 0:
						// Each layout code maps to one DataInputStream read and one wrapper type:
						// 0 Byte, 1 Integer, 2 Boolean, 3 Character, 4 Short, 5 Long, 6 String via
						// readUTF; a layout code changed here must match the cast in the
						// corresponding case of checkConditions.
						conditionArgs[i].addElement(new Byte(stream.readByte()));
						break;
					case 1:
						conditionArgs[i].addElement(new Integer(stream.readInt()));
						break;
					case 2:
						conditionArgs[i].addElement(new Boolean(stream.readBoolean()));
						break;
					case 3:
						conditionArgs[i].addElement(new Character(stream.readChar()));
						break;
					case 4:
						conditionArgs[i].addElement(new Short(stream.readShort()));
						break;
					case 5:
						conditionArgs[i].addElement(new Long(stream.readLong()));
						break;
					case 6:
						conditionArgs[i].addElement(stream.readUTF());
						break;
				}
			}
		}

		// The action part follows the last condition argument directly in the stream and is parsed
		// the same way against actionLayouts.
		byte nActions = stream.readByte();

		actionTypes = new int[nActions];
		actionArgs = new Vector[nActions];

		for (int i = 0; i < nActions; i++) {
			actionArgs[i] = new Vector();
		}

		for (int i = 0; i < nActions; i++) {

			actionTypes[i] = stream.readByte();

			for (int j = 0, n = actionLayouts[actionTypes[i]].length; j < n; j++) {
				// For example action type 2 has layout {6, 4, 0, 0, 0, 0, 2}: a UTF string (two
				// length bytes plus its encoded bytes), a short, four bytes and a boolean, which
				// registerRole receives in that order.
				switch (actionLayouts[actionTypes[i]][j]) {
					case 0:
						actionArgs[i].addElement(new Byte(stream.readByte()));
						break;
					case 1:
						actionArgs[i].addElement(new Integer(stream.readInt()));
						break;
					case 2:
						actionArgs[i].addElement(new Boolean(stream.readBoolean()));
						break;
					case 3:
						actionArgs[i].addElement(new Character(stream.readChar()));
						break;
					case 4:
						actionArgs[i].addElement(new Short(stream.readShort()));
						break;
					case 5:
						actionArgs[i].addElement(new Long(stream.readLong()));
						break;
					case 6:
						actionArgs[i].addElement(stream.readUTF());
						break;
				}
			}
		}
	}

	/**
	 * Conditions are ANDed in stored order and evaluation stops at the first false one, so later
	 * conditions are not evaluated; a rule with no conditions passes because the loop never runs.
	 */
	private static boolean checkConditions(int[] conditionTypes,
										   Vector[] conditionArgs, GameCanvas game) {
		int i = 0;
		try {

			boolean allTrue = false;

			for (int n = conditionTypes.length; i < n; i++) {
				switch (conditionTypes[i]) {
					case 0:
						// Type 0 always passes, so a rule whose only condition is type 0 fires
						// whenever its group is tried.
						allTrue = true;
						break;
					case 1:
						allTrue = game.isTargetAt(((Integer) conditionArgs[i].elementAt(0)).intValue(),
								((Integer) conditionArgs[i].elementAt(1)).intValue());
						break;
					case 2:
						allTrue = game.isTalkingTo(((Byte) conditionArgs[i].elementAt(0)).byteValue());
						break;
					case 3:
						allTrue = game.isDialogConfirmed((String) conditionArgs[i].elementAt(0));
						break;
					case 4:
						allTrue = game.hasFlag(((Short) conditionArgs[i].elementAt(0)).shortValue(),
								((Byte) conditionArgs[i].elementAt(1)).byteValue());
						break;
					case 5:
						allTrue = game.containsMember(((Byte) conditionArgs[i].elementAt(0)).byteValue());
						break;
					case 6:
						allTrue = !game.containsMember(((Byte) conditionArgs[i].elementAt(0)).byteValue());
						break;
					case 7:
						allTrue = GameCanvas.isHpAtMost(((Byte) conditionArgs[i].elementAt(0)).byteValue(),
								((Byte) conditionArgs[i].elementAt(1)).byteValue());
						break;
					case 8:
						allTrue = game.isSideDefeated(((Byte) conditionArgs[i].elementAt(0)).byteValue());
						break;
					case 9:
						allTrue = GameCanvas.isSameType(((Byte) conditionArgs[i].elementAt(0)).byteValue(),
								((Byte) conditionArgs[i].elementAt(1)).byteValue());
						break;
					case 10:
						allTrue = game.isFlagAbove(((Short) conditionArgs[i].elementAt(0)).shortValue(),
								((Byte) conditionArgs[i].elementAt(1)).byteValue());
						break;
					case 11:
						allTrue = game.isFlagBelow(((Short) conditionArgs[i].elementAt(0)).shortValue(),
								((Byte) conditionArgs[i].elementAt(1)).byteValue());
						break;
					case 12:
						allTrue = game.collectAt(((Short) conditionArgs[i].elementAt(0)).shortValue(),
								((Short) conditionArgs[i].elementAt(1)).shortValue(),
								((Byte) conditionArgs[i].elementAt(2)).byteValue(),
								((Short) conditionArgs[i].elementAt(3)).shortValue(),
								((Short) conditionArgs[i].elementAt(4)).shortValue());
						break;
					case 13:
						allTrue = game.isInReach(((Byte) conditionArgs[i].elementAt(0)).byteValue());
						break;
					case 14:
						allTrue = game.hasItemCount(((Byte) conditionArgs[i].elementAt(0)).byteValue(),
								((Byte) conditionArgs[i].elementAt(1)).byteValue());
						break;
					case 15:
						allTrue = game.isCurrentTarget(((Byte) conditionArgs[i].elementAt(0)).byteValue());
						break;
					case 16:
						allTrue = game.checkItemCount(((Byte) conditionArgs[i].elementAt(0)).byteValue(),
								((Byte) conditionArgs[i].elementAt(1)).byteValue());
						break;
					case 17:
						allTrue = game.hasRoleWithItem(((Byte) conditionArgs[i].elementAt(0)).byteValue(),
								((Byte) conditionArgs[i].elementAt(1)).byteValue());
						break;
					case 18:
						allTrue = game.partyAtLeast(((Byte) conditionArgs[i].elementAt(0)).byteValue());
						break;
					case 19:
						allTrue = game.partyBelow(((Byte) conditionArgs[i].elementAt(0)).byteValue());
						break;
					case 20:
						allTrue = game.confirmAndStart((String) conditionArgs[i].elementAt(0),
								((Byte) conditionArgs[i].elementAt(1)).byteValue());
						break;
				}

				// allTrue holds only the current condition's result, so each condition is checked
				// right after it is evaluated rather than being combined at the end.
				if (!allTrue) {
					return false;
				}
			}
		} catch (Exception e) {
			// i is declared outside the try so the failing condition's type can be printed; a bad
			// cast, missing argument or exception from the canvas counts as a failed condition.
			System.out.println("error on conditionType:" + conditionTypes[i]);
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * Runs every action in stored order, each call returning before the next action starts.
	 */
	private static boolean runActions(int[] actionTypes,
									  Vector[] actionArgs, GameCanvas game) {
		int i = 0;
		try {
			for (int n = actionTypes.length; i < n; i++) {
				switch (actionTypes[i]) {
					case 0:
						game.showMessage((String) actionArgs[i].elementAt(0));
						break;
					case 1:
						game.loadStage(((Byte) actionArgs[i].elementAt(0)).byteValue(),
								((Byte) actionArgs[i].elementAt(1)).byteValue(),
								((Byte) actionArgs[i].elementAt(2)).byteValue(),
								((Byte) actionArgs[i].elementAt(3)).byteValue());
						break;
					case 2:
						GameCanvas.registerRole((String) actionArgs[i].elementAt(0),
								((Short) actionArgs[i].elementAt(1)).shortValue(),
								((Byte) actionArgs[i].elementAt(2)).byteValue(),
								((Byte) actionArgs[i].elementAt(3)).byteValue(),
								((Byte) actionArgs[i].elementAt(4)).byteValue(),
								((Byte) actionArgs[i].elementAt(5)).byteValue(),
								((Boolean) actionArgs[i].elementAt(6)).booleanValue());
						break;
					case 3:
						game.showInfoDialog(((Byte) actionArgs[i].elementAt(0)).byteValue(), (String) actionArgs[i].elementAt(1),
								((Byte) actionArgs[i].elementAt(2)).byteValue());
						break;
					case 4:
						game.endTalk();
						break;
					case 5:
						game.showSlotMenu(((Byte) actionArgs[i].elementAt(0)).byteValue(),
								((Byte) actionArgs[i].elementAt(1)).byteValue());
						break;
					case 6:
						game.closeMenu();
						break;
					case 7:
						game.setFlag(((Short) actionArgs[i].elementAt(0)).shortValue(),
								((Byte) actionArgs[i].elementAt(1)).byteValue());
						break;
					case 8:
						game.joinRole((String) actionArgs[i].elementAt(0), ((Byte) actionArgs[i].elementAt(1)).byteValue());
						break;
					case 9:
						((Byte) actionArgs[i].elementAt(0)).byteValue();
						break;
					case 10:
						game.addHp(((Byte) actionArgs[i].elementAt(0)).byteValue());
						break;
					case 11:
						game.addSp(((Byte) actionArgs[i].elementAt(0)).byteValue());
						break;
					case 12:
						game.playEnding();
						break;
					case 13:
						game.awardVictory();
						break;
					case 14:
						game.setActive(((Boolean) actionArgs[i].elementAt(0)).booleanValue());
						break;
					case 15:
						game.pauseFor(((Long) actionArgs[i].elementAt(0)).longValue());
						break;
					case 16:
						GameCanvas.setUnitAnimation(((Byte) actionArgs[i].elementAt(0)).byteValue(),
								((Byte) actionArgs[i].elementAt(1)).byteValue());
						break;
					case 17:
						game.playSkillAnimation(((Byte) actionArgs[i].elementAt(0)).byteValue(),
								((Byte) actionArgs[i].elementAt(1)).byteValue(),
								((Byte) actionArgs[i].elementAt(2)).byteValue(),
								((Byte) actionArgs[i].elementAt(3)).byteValue());
						break;
					case 18:
						GameCanvas.setUnitFacing(((Byte) actionArgs[i].elementAt(0)).byteValue(),
								((Byte) actionArgs[i].elementAt(1)).byteValue());
						break;
					case 19:
						game.moveStraight(((Byte) actionArgs[i].elementAt(0)).byteValue(),
								((Boolean) actionArgs[i].elementAt(1)).booleanValue(),
								((Byte) actionArgs[i].elementAt(2)).byteValue(),
								((Byte) actionArgs[i].elementAt(3)).byteValue(),
								((Byte) actionArgs[i].elementAt(4)).byteValue());
						break;
					case 20:
						GameCanvas.clearUnit(((Byte) actionArgs[i].elementAt(0)).byteValue());
						break;
					case 21:
						game.redraw();
						break;
					case 22:
						game.scrollToSprite(RoleTemplate.find(((Byte) actionArgs[i].elementAt(0)).byteValue()),
								((Byte) actionArgs[i].elementAt(1)).byteValue());
						break;
					case 23:
						game.showMessage((String) actionArgs[i].elementAt(0),
								(String) actionArgs[i].elementAt(1));
						break;
					case 24:
						game.enterWar(((Short) actionArgs[i].elementAt(0)).shortValue(), true);
						break;
					case 25:
						game.changeItemCount(((Byte) actionArgs[i].elementAt(0)).byteValue(),
								((Byte) actionArgs[i].elementAt(1)).byteValue());
						break;
					case 26:
						game.addGold(((Integer) actionArgs[i].elementAt(0)).intValue());
						break;
					case 27:
						game.moveTo(((Byte) actionArgs[i].elementAt(0)).byteValue(),
								((Boolean) actionArgs[i].elementAt(1)).booleanValue(),
								((Byte) actionArgs[i].elementAt(2)).byteValue(),
								((Byte) actionArgs[i].elementAt(3)).byteValue(),
								((Byte) actionArgs[i].elementAt(4)).byteValue());
						break;
					case 28:
						game.setTitle((String) actionArgs[i].elementAt(0));
						break;
					case 29:
						game.addRole((String) actionArgs[i].elementAt(0),
								((Byte) actionArgs[i].elementAt(1)).byteValue(),
								((Byte) actionArgs[i].elementAt(2)).byteValue(),
								((Byte) actionArgs[i].elementAt(3)).byteValue(),
								((Byte) actionArgs[i].elementAt(4)).byteValue(),
								((Byte) actionArgs[i].elementAt(5)).byteValue(),
								((Boolean) actionArgs[i].elementAt(6)).booleanValue());
						break;
					case 30:
						GameCanvas.setUnitName(((Byte) actionArgs[i].elementAt(0)).byteValue(),
								(String) actionArgs[i].elementAt(1));
						break;
					case 31:
						GameCanvas.playMusic(((Byte) actionArgs[i].elementAt(0)).byteValue(),
								((Byte) actionArgs[i].elementAt(1)).byteValue());
						break;
					case 32:
						GameCanvas.stopMusic(((Byte) actionArgs[i].elementAt(0)).byteValue());
						break;
					case 33:
						game.setUnitStat(((Byte) actionArgs[i].elementAt(0)).byteValue(),
								((Byte) actionArgs[i].elementAt(1)).byteValue(),
								((Byte) actionArgs[i].elementAt(2)).byteValue());
						break;
					case 34:
						game.removeUnit((Byte) actionArgs[i].elementAt(0));
						break;
					case 35:
						game.showMenu(((Byte) actionArgs[i].elementAt(0)).byteValue(),
								((Byte) actionArgs[i].elementAt(1)).byteValue(),
								(String) actionArgs[i].elementAt(2),
								(String) actionArgs[i].elementAt(3));
						break;
					case 36:
						GameCanvas.setUnitSprite(((Byte) actionArgs[i].elementAt(0)).byteValue(),
								((Byte) actionArgs[i].elementAt(1)).byteValue());
						break;
					case 37:
						game.setMissionResult(((Short) actionArgs[i].elementAt(0)).shortValue(),
								((Byte) actionArgs[i].elementAt(1)).byteValue(),
								((Byte) actionArgs[i].elementAt(2)).byteValue());
						break;
					case 38:
						game.endBattle();
						break;
				}

			}

		} catch (Exception e) {
			// An exception stops this rule's remaining actions; the ones already run keep their
			// effects and the type of the failing action is printed.
			System.out.println("error on funType:" + actionTypes[i]);
			e.printStackTrace();
		}

		// The result is true even when an action threw, so callers cannot tell a partial run from
		// a full one.
		return true;
	}
}
