/*
 * Runs the game's map walking, turn-based battles and menus on top of the panel stack that display
 * owns. On the map, update passes keys to the leader and draws through drawWorld. A battle is
 * built by enterWar. After that, each update picks the fastest unit that has not acted this round:
 * enemies run their AI, heroes get a command menu, and runBattleTurn resolves skills, damage,
 * experience and deaths. Menu choices travel as byte command ids from the menus through onHide and
 * onSelect into handleCommand. Dialogs, animations and target choice are blocking loops that
 * redraw the world every 18 ms until their panel closes. The inventory, party arrays, flag bytes
 * and visited marks are the saved state, which saveSlot and loadSlot write and read in one fixed
 * order.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import app.ui.Animation;
import app.ui.Callback;
import app.ui.ResourceLoader;
import app.ui.data.ByteDecoder;
import app.ui.data.Config;
import app.ui.widget.BasePanel;
import app.ui.widget.ListMenu;
import app.ui.widget.MessageOverlay;
import app.ui.widget.TextPager;
import app.ui.widget.TextPanel;
import app.ui.widget.WidgetListener;

/**
 * 游戏主控类：负责地图与角色的绘制、过场效果、读取提示以及角色菜单。
 * Central game controller: it owns the party, the equipment and bag slots, the story flags and
 * cooldowns, and it builds the in-game menus. Each member has three equipment slots at member * 3
 * + kind. Bag cells are numbered from 18 up and sit at slot - 18 in the item grid.
 */
public final class GameCanvas implements WidgetListener, Callback, Runnable {
   /**
    * Display text for every menu command id. toLabels turns an id array into labels by indexing
    * this array, so every id placed in a menu must be a valid index here. The empty strings fill
    * ids that no menu shows.
    */
   private String[] menuLabels = new String[]{"人物资料", "物品", "技能", "系统", "返回主菜单", "购买", "使用", "丢弃", "装备", "卸载", "队伍", "(DEBUG)战斗", "(DEBUG)退出战斗", "", "", "", "", "", "", "", "", "保存", "载入", "存档一", "存档二", "存档三", "存档一", "存档二", "存档三", "治疗", "解毒", "离开队伍", "", "", "", "", "", "", "移动", "攻击", "治疗", "用毒", "物品", "状态", "待机", "使用", "装备信息", "忘记", "选项", "拉阔商城"};
   // Command ids of the menus
   private byte[] rootMenuIds = new byte[]{0, 49, 1, 2, 10, 3};
   /**
    * The only command of the shop grid's pop-up menu. Id 5 makes handleCommand buy the offer
    * selected in the grid.
    */
   private byte[] menuItemIds = new byte[]{5};
   /**
    * Entries of the system menu, as handled by handleCommand: 21 opens the save picker, 22 the
    * load picker, 48 the sound options, and 4 asks before quitting to display state 0.
    */
   private byte[] systemCommandIds = new byte[]{21, 22, 48, 4};
   /**
    * Save slot commands. handleCommand subtracts 23 here and 26 in the load list below, so each
    * list's three entries map to slots 0, 1 and 2.
    */
   private byte[] saveCommandIds = new byte[]{23, 24, 25};
   private byte[] loadCommandIds = new byte[]{26, 27, 28};
   /**
    * Provides the panel stack, key polling, soft keys, the graphics target and flushing. Every
    * blocking loop in this class redraws and flushes through it.
    */
   app.ui.GameCanvas display;
   private TileMap map;
   /**
    * Party index of the member who walks and acts on the map. useItem switches it for the span of
    * one item use, and enterWar resets it to 0.
    */
   private byte leaderIndex = 0;
   int screenWidth;
   int screenHeight;
   /**
    * Camera position in map pixels. A sprite's screen position is its pixel position minus these
    * values, as the drawing code computes it.
    */
   int cameraX;
   int cameraY;
   /**
    * Queues plain and named messages. drawWorld paints it on top of the map while messagePending
    * is true.
    */
   private app.ui.widget.MessageOverlay messageBox;
   private app.ui.widget.ListMenu mainMenu;
   /**
    * Pop-up command menu attached to the item grid. It is built either for the bag (use on a
    * member, discard) or for the shop (buy), and is set to null whenever the grid is dropped.
    */
   private app.ui.widget.ListMenu activeMenu;
   private app.ui.widget.ListMenu systemMenu;
   private app.ui.widget.ListMenu saveMenu;
   private app.ui.widget.ListMenu loadMenu;
   private app.ui.widget.ListMenu characterInfoMenu;
   private app.ui.widget.ListMenu skillMenu;
   private app.ui.widget.ListMenu dismissMenu;
   private app.ui.widget.ListMenu equipMenu;
   /**
    * One-entry menu under the skill panel. Its command 47 forgets the skill selected there.
    */
   private app.ui.widget.ListMenu forgetSkillPrompt;
   private app.ui.widget.ListMenu soundMenu;
   /**
    * Hero command menu for the current battle turn. returnFromMenu and cancelMove bring it back
    * instead of popping to the map.
    */
   private app.ui.widget.ListMenu actionMenu;
   /**
    * Lists the acting hero's skills for an attack. Each row's value is the skill id handed to
    * runBattleTurn, and 0 marks an empty row.
    */
   private app.ui.widget.ListMenu skillChoiceMenu;
   /**
    * Equipment card of one member. unequip updates its slot images, and onSelect drops it when the
    * card is closed.
    */
   private ItemCard memberCard;
   private LevelMenu skillPanel;
   /**
    * Image grid of bag cells or of shop offers. Being null is one of the conditions drawWorld
    * needs before it resumes map drawing from busyState 1.
    */
   private ImageGrid itemList;
   private Graphics graphics;
   /**
    * Party members by index. When members shift down, removeUnit and the dismiss handler move each
    * member's three equipment slots along with it.
    */
   Monster[] party;
   /**
    * Role id of each party index, kept parallel to party. -127 marks a free index, and index 0
    * starts at role id 0, the default hero. Role ids also select the member records 2 + id in a
    * save slot.
    */
   private byte[] memberIds;
   /**
    * Number of filled party indices. Members are kept packed at the front, so indices 0 to
    * partySize - 1 are the live entries.
    */
   byte partySize = 1;
   /**
    * Story flags indexed by flag or mission number. hasFlag, isFlagBelow and isFlagAbove read
    * them; setFlag, showMenu and setMissionResult write them; saveSlot stores all 256 in order.
    */
   private byte[] flagBytes = new byte[256];
   /**
    * Packed marks of collected tiles and beaten roles, each int laid out as stage << 24 | x << 16
    * | y << 8 | kind. Kinds 1 and 2 come from collectAt and kind 17 from pendingMark. The array
    * grows by one copy for each new mark.
    */
   private int[] visitedMarks;
   /**
    * Equipment slots 0 to 17, then bag slots 18 to 117. addItem, placeItem, lacksRoomFor and
    * hasFreeSlots look only at the bag, while findItemById also sees equipped items.
    */
   private EquipItem[] inventory = new EquipItem[118];
   int gold = 0;
   /**
    * Shop offers in the order openSlotMenu filled the grid. Buying reads element n for grid index
    * n, so this order must match the cells.
    */
   private Vector candidates;
   /**
    * Save slot 0 to 2 that this session loaded from or last saved to, or -1 for an unsaved game.
    * openSlotStream, enterMap and saveSlot read member records through it.
    */
   static byte currentSlot = -1;
   /**
    * Persistent settings. Entry 0 holds the sound flags, and bit 0 means sound on. Entries 1 to 3
    * are 1 when the matching save slot holds data. saveGlobal writes all four entries and
    * loadGlobal reads them back.
    */
   public static byte[] globalData = new byte[]{17, 0, 0, 0};
   private Image digitImage;
   /**
    * Size of one glyph. drawNumber replaces both values on first use by splitting the digit image
    * into 12 columns and 3 rows.
    */
   private int digitWidth = 5;
   private int digitHeight = 8;
   private Image[] driftImages;
   /**
    * Index of the drifting picture pair on stage 0, or -1 or -2 while no picture is moving. The
    * idle value decides whether the next picture starts beyond the right edge or just left of the
    * camera.
    */
   private byte driftIndex = -1;
   private int driftX;
   private int driftY;
   /**
    * Last tune and loop count requested through playMusic, kept so setSound can restart the tune
    * when sound is switched back on.
    */
   private static byte currentTune;
   private static byte currentTuneLoops;
   /**
    * Stage read from the save record. init and the load command enter this stage after loadSlot.
    */
   private byte savedStage;
   /**
    * Stage on screen. It forms the top byte of every visited mark, turns on the stage-0 extras in
    * drawWorld and update, and is the stage saveSlot stores.
    */
   private byte currentStage;
   /**
    * Set by releaseResources, so the next non-battle enterMap reloads the cursor and the leader's
    * sprite.
    */
   private boolean resourcesReleased;
   /**
    * Time of the last random hint on stage 0. update shows another hint once 60 seconds have
    * passed.
    */
   private long lastHintTime;
   private app.ui.widget.ListMenu sceneMenu;
   private app.ui.widget.ListMenu joinMenu;
   /**
    * Labels and target rows of the travel menu, parsed once from the m0 list by loadJumpers. Both
    * are cleared after a scene is chosen, so the next travel item parses them again.
    */
   private String[] sceneLabels;
   private byte[][] sceneTargets;
   /**
    * True from the new-game start until the first loadStage. It makes enterMap skip creating the
    * default hero, and leaveBattle reset the party.
    */
   private boolean inPrologue;
   /**
    * Keeps drawWorld painting the message box. It turns false once the box reports no more
    * messages.
    */
   private boolean messagePending;
   /**
    * Puts the shop in paid mode. Offers are built with 2 in place of the price, and buying asks
    * for payment through confirmPurchase instead of taking gold. initItemTable sets it; closing
    * the shop grid clears it.
    */
   boolean busy;
   /**
    * Experience needed to leave each level, indexed by level - 1. levelUp subtracts the entry each
    * time a level is gained.
    */
   static short[] expTable;
   // Stat gains per level: {stat 1, stat 2, stat 3}
   private static byte[][] levelUpTable;
   /**
    * Unit whose battle turn is running, hero or enemy. It is null between turns, which lets update
    * pick the next unit.
    */
   private RoleTemplate selectedUnit;
   /**
    * Wrapped lines of the loading tip. They are cached with the tip id and the time, so showTip
    * only rewraps when a new tip is due.
    */
   private String[] tipLines;
   private byte lastTip = -1;
   private long lastTipTime;
   /**
    * Random source for the drifting pictures. drawWorld creates it when needed and
    * releaseResources drops it.
    */
   private Random random;
   /**
    * Frame counter shared by the fade-out and title transitions. drawWipe reads it to size its
    * squares, and each transition resets it to 0 when done.
    */
   private static int transitionTick;
   /**
    * Transition phase: 0 starts, 1 and 2 are running phases, and 3 ends the loop. Each transition
    * sets it back to 0 at the end.
    */
   private int transitionStage;
   /**
    * Party index that addHp and addSp change outside battle, set by useItem.
    */
   private byte itemTargetIndex;
   boolean hasTarget;
   /**
    * Mark for a role matched by isInReach or isCurrentTarget, with kind 17 in its low byte.
    * awardVictory appends it to visitedMarks, so addRole skips that role when the stage is entered
    * again.
    */
   private int pendingMark = 0;
   /**
    * Makes the next showChoiceDialog use panel style 5 instead of 3. The dialog clears it as it is
    * built.
    */
   private boolean inDialog;
   private byte entryDirection;
   /**
    * Members sent away through the dismiss menu, keyed by role id as Byte. joinRole takes them
    * back with their stats, and saveSlot writes them out with the party.
    */
   private Hashtable dismissedMembers;
   /**
    * Drawing mode. 0 draws the map, 1 means a full-screen panel is open so roles only update, and
    * 2 draws nothing but black. setActive switches between 0 and 2.
    */
   private byte busyState = 0;
   /**
    * Experience pool of the battle, read from field 2 of the scene's normal entry and shared out
    * by awardVictory.
    */
   private int battleExp;
   /**
    * Enemies of the battle in config order. A defeated enemy's entry becomes null once its death
    * animation ends.
    */
   CardTemplate[] enemies;
   /**
    * Enemies still standing. On the map, addRole also counts roles into it and enterMap resets it.
    * isSideDefeated reports the enemy side beaten when it reaches 0.
    */
   private int aliveEnemies;
   boolean inBattle;
   /**
    * Per party index: 1 fights in this battle, 0 stays out, and -127 fell during it.
    */
   byte[] battleMembers;
   /**
    * Heroes still standing. resetTurnFlags adds it to aliveEnemies to find the round's end, and
    * isSideDefeated(0) checks it for 0.
    */
   private int aliveHeroes;
   /**
    * Turns started in the current round. update adds one for each unit it picks, and
    * resetTurnFlags starts a new round once this covers every living unit.
    */
   private int actedUnits;
   private AiController pathFinder;
   /**
    * Tile and facing of the hero before it moved, which cancelMove restores.
    */
   private byte moveStartX;
   private byte moveStartY;
   private byte moveStartFacing;
   /**
    * Experience and training multipliers for this battle. enterWar sets both to 1, and item 123
    * raises the experience one to 2.
    */
   private byte expMultiplier;
   private byte trainingMultiplier;
   /**
    * Leader tile and facing on the map before the battle, restored by leaveBattle.
    */
   private byte returnX;
   private byte returnY;
   private byte returnFacing;
   /**
    * Scene id of the running or requested battle. playEnding reloads its config, and awardVictory
    * skips the tip for scene 130.
    */
   private short pendingBattleId;
   /**
    * Set by the first enterWar call from the map, so the next update starts the battle.
    */
   private boolean battlePending;
   /**
    * Battle setup progress shown by the loading thread. run loops until stepsDone reaches
    * totalSteps.
    */
   private int totalSteps;
   private int stepsDone;
   /**
    * Copy of battleMembers and of aliveHeroes taken at battle start. playEnding uses them to put
    * every starting member back into the fight.
    */
   private byte[] savedBattleMembers;
   private int battleStartHeroes;
   /**
    * True between suspendDisplay and resumeDisplay. On resume the graphics target is fetched
    * again.
    */
   private boolean displaySuspended;
   private String appCode = "0";
   private String appVersion;
   /**
    * State of the purchase loop: 0x07 requests payment, 0x64 means paid, and 0x65 asks whether to
    * retry. menuRunning ends the loop.
    */
   private byte menuState = 0;
   private boolean menuRunning;

   static {
      // Loads the level tables once for the class. The number of exp values sets the level count,
      // and the attributes list must hold three values per level in order. A parse failure prints
      // the trace and leaves the tables partly filled or null.
      try {
         app.ui.data.Config config = new app.ui.data.Config("/exp.s");
         String[] expData = config.getStrings("exp");
         int count = expData.length;
         expTable = new short[count];

         for(int i = 0; i < count; ++i) {
            expTable[i] = Short.parseShort(expData[i]);
         }

         String[] attrData = config.getStrings("attributes");
         levelUpTable = new byte[count][3];
         // ptr walks the flat attributes list, so level entry i reads values 3i, 3i + 1 and 3i +
         // 2.
         int ptr = 0;

         for(int i = 0; i < count; ++i) {
            levelUpTable[i][0] = Byte.parseByte(attrData[ptr++]);
            levelUpTable[i][1] = Byte.parseByte(attrData[ptr++]);
            levelUpTable[i][2] = Byte.parseByte(attrData[ptr++]);
         }

      } catch (Exception ex) {
         ex.printStackTrace();
      }
   }

   public GameCanvas() {
      // Index 0 keeps role id 0 for the first hero. The other indices are marked free with -127,
      // the same marker getRoleCodes and the menus use.
      this.memberIds = new byte[6];

      for(int i = 1; i < 6; ++i) {
         this.memberIds[i] = -127;
      }

      // A slot chosen before construction is loaded at once, so init can enter its saved stage.
      if (currentSlot != -1) {
         this.loadSlot(currentSlot);
      }

   }

  /**
   * Shows a member picker before a battle and returns, per party index, 1 for members who fight
   * and 0 for the rest. Field 0 of the scene's normal entry says how many rules r1, r2… name role
   * ids that must fight; those rows get a marker and cannot be toggled. Every member starts
   * selected with a " *" suffix, confirm keys toggle the highlighted row, and the extra last row
   * with value -127 closes the picker. aliveHeroes ends up as the number selected.
   */
  private byte[] chooseRoles(Config config) {
      this.aliveHeroes = Integer.parseInt(config.getField("normal", 0));
      String[] names = this.getRoleNames();
      String[] entries = new String[this.partySize + 1];

      System.arraycopy(names, 0, entries, 0, this.partySize);
      entries[this.partySize] = "\u51fa\u6218";
      byte[] codes = this.getRoleCodes();
      byte[] values = new byte[this.partySize + 1];

      System.arraycopy(codes, 0, values, 0, this.partySize);
      values[this.partySize] = -127;
      byte[] selected = new byte[this.partySize];
      byte[] required = new byte[this.partySize];

    // aliveHeroes holds the rule count only while the rules are applied. It is overwritten with
    // the selected count before the method returns.
    for(int rule = 0; rule < this.aliveHeroes; ++rule) {
        // A rule whose role id matches no row changes nothing. The search stops at the first
        // matching row.
        for(int index = 0; index < values.length; ++index) {
            if (Integer.parseInt(config.getField("r" + (rule + 1), 0)) == values[index]) {
                entries[index] = entries[index] + "(\u5fc5\u987b)";
                selected[index] = 1;
                required[index] = 1;
                break;
            }
        }
    }

      ListMenu menu = new ListMenu(entries, null, "\u9009\u62e9\u89d2\u8272", values, this.display);
      menu.setVisibleRows(values.length + 1);
      menu.setSoftKeys((byte)0, (byte)-1);
      menu.setListener(this);
      this.display.showPanel(menu);
      boolean confirmed = false;

    // All members start selected, so with no changes every member fights.
    for(int index = 0; index < this.partySize; ++index) {
        selected[index] = 1;
        menu.setItem(menu.getItem(index) + " *", index);
    }

      while (true) {
          int key = this.display.pollKey();
          // Keys 32 and 16 both confirm, as in every key loop of this class.
          if (key == 32 || key == 16) {
              byte value = menu.getValue();
              int current = menu.getSelectedIndex();
              if (value != -127) {
                if (required[current] != 1) {
                    String text = menu.getSelectedItem();
                    if (selected[current] == 1) {
                        selected[current] = 0;
                        // Deselecting removes the two-character " *" suffix added when the row was
                        // selected.
                        menu.setItem(text.substring(0, text.length() - 2), current);
                    } else {
                        selected[current] = 1;
                        menu.setItem(text + " *", current);
                    }
                }
            } else {
                confirmed = true;
                this.display.popPanel();
            }

              this.display.resetKeys();
          }

        // The result is returned only after the pop has finished and the stack is empty, so battle
        // setup does not start under a closing panel.
        if (confirmed && this.display.top() == null) {
            this.aliveHeroes = 0;

            for(int index = 0; index < selected.length; ++index) {
                if (selected[index] == 1) {
                    ++this.aliveHeroes;
                }
            }

            return selected;
        }

          // Roles keep animating and the world is redrawn behind the picker while it waits for
          // keys.
          RoleTemplate.updateAll();
          this.drawWorld(this.graphics);
          this.display.flush();
          pause(18L);
      }
  }

  /**
   * Starts a new round once every living unit has had its turn, by setting fighting heroes and
   * remaining enemies back to state 0. Example: with 2 heroes and 3 enemies, the reset comes when
   * update picks a unit after the fifth turn of the round.
   */
  private void resetTurnFlags() {
    if (this.actedUnits >= this.aliveEnemies + this.aliveHeroes) {
        for(int member = 0; member < this.partySize; ++member) {
            if (this.battleMembers[member] == 1) {
                this.party[member].state = 0;
            }
        }

        for(int enemy = 0; enemy < this.enemies.length; ++enemy) {
            if (this.enemies[enemy] != null) {
                this.enemies[enemy].state = 0;
            }
        }

        this.actedUnits = 0;
    }

  }

  /**
   * Slides the camera in a straight line from (x1, y1) to (x2, y2), moving speedFactor + 2 pixels
   * along the line per 18 ms frame and redrawing each time. From (0, 0) to (30, 40) at speed 8 the
   * distance is 50 and the step 10, so five frames reach the target. Equal points give a distance
   * of 0, and no frame runs.
   */
  private void panCamera(int x1, int y1, int x2, int y2, int speedFactor) {
    int step = speedFactor + 2;

    // Integer square root of the squared distance, bit by bit
    long remainder = (x2 - x1) * (x2 - x1) + (y2 - y1) * (y2 - y1);
    long root = 0;
    // Starts at 1 << 62, the highest power of four in a long, and moves down two bits per pass, so
    // the loop always ends after 32 passes.
    long bit = 1L << 62;
    while (bit > 0) {
      if (remainder >= root + bit) {
        remainder -= root + bit;
        root = (root >> 1) + bit;
      } else {
        root >>= 1;
      }
      bit >>= 2;
    }
    int distance = (int) root;

    int travelled = 0;
    while (travelled < distance) {
        travelled += step;
        // Positions scale with travelled / distance, so both axes arrive together along a straight
        // line. The last step can pass the target, which the clamps below correct.
        int dx = (x2 - x1) * travelled / distance;
        int dy = (y2 - y1) * travelled / distance;
        int x = x1 + dx;
        int y = y1 + dy;

      // Each axis is clamped on the side it moves toward, so the final frame lands exactly on the
      // target.
      if (x1 > x2) {
        if (x < x2) x = x2;
      } else if (x > x2) {
          x = x2;
      }

      if (y1 > y2) {
        if (y < y2) y = y2;
      } else if (y > y2) {
          y = y2;
      }

        this.map.setCamera(x, y);
      this.drawWorld(this.graphics);
        this.display.repaint();
      pause(18L);
    }

  }

  /**
   * Places the camera so the sprite sits at the screen centre, with 24-pixel tiles. Near a map
   * edge the camera stops at the edge, and offsetX or offsetY records how far the sprite stands
   * from the centre, rounded toward zero to a multiple of its stepSize. A speed above 0 pans there
   * first, while speed 0 jumps. A null sprite is ignored.
   */
  public final void scrollToSprite(RoleTemplate sprite, int speed) {
    if (sprite == null) {
      return;
    }

    int pixelX = sprite.tileX * 24;
    int pixelY = sprite.tileY * 24;
    int left = pixelX - (this.screenWidth / 2 - sprite.width / 2);
    int top = pixelY - (this.screenHeight / 2 - sprite.height / 2);
    sprite.offsetX = 0;
    sprite.offsetY = 0;
    // The strict comparisons send any view that would touch or pass a map edge into the clamped
    // branch.
    if (left >= 0 && left + this.screenWidth < this.map.pixelWidth && top >= 0 && top + this.screenHeight < this.map.pixelHeight) {
      if (speed > 0) {
        this.panCamera(this.cameraX, this.cameraY, left, top, speed);
      }

      this.map.setCamera(left, top);
      sprite.setScreenX(this.screenWidth / 2 - sprite.width / 2);
      sprite.setScreenY(this.screenHeight / 2 - sprite.height / 2);
    } else {
      int cameraLeft = 0;
      int cameraTop = 0;
      int screenX = 0;
      int screenY = 0;

      // Example: screen width 240, sprite width 24 and tileX 2 give pixelX 48 and left -60. The
      // camera stays at 0, the sprite is drawn at x 48, and offsetX becomes -60.
      if (left < 0) {
        cameraLeft = 0;
        screenX = pixelX;
        sprite.offsetX = -(this.screenWidth / 2 - sprite.width / 2 - screenX);
      } else if (left + this.screenWidth >= this.map.pixelWidth) {
        cameraLeft = this.map.pixelWidth - this.screenWidth;
        sprite.offsetX = pixelX - (cameraLeft + (this.screenWidth / 2 - sprite.width / 2));
        screenX = sprite.offsetX + (this.screenWidth / 2 - sprite.width / 2);
      } else {
        cameraLeft = left;
        screenX = this.screenWidth / 2 - sprite.width / 2;
      }

      if (top < 0) {
        cameraTop = 0;
        screenY = pixelY;
        sprite.offsetY = -(this.screenHeight / 2 - sprite.height / 2 - screenY);
      } else if (top + this.screenHeight >= this.map.pixelHeight) {
        cameraTop = this.map.pixelHeight - this.screenHeight;
        sprite.offsetY = pixelY - (cameraTop + (this.screenHeight / 2 - sprite.height / 2));
        screenY = sprite.offsetY + (this.screenHeight / 2 - sprite.height / 2);
      } else {
        cameraTop = top;
        screenY = this.screenHeight / 2 - sprite.height / 2;
      }

      // Java's remainder keeps the sign, so an offset of -60 with stepSize 8 becomes -56, which
      // rounds toward zero.
      sprite.offsetX -= sprite.offsetX % sprite.stepSize;
      sprite.offsetY -= sprite.offsetY % sprite.stepSize;
      if (speed > 0) {
        this.panCamera(this.cameraX, this.cameraY, cameraLeft, cameraTop, speed);
      }

      this.map.setCamera(cameraLeft, cameraTop);
      sprite.setScreenX(screenX);
      sprite.setScreenY(screenY);
    }

  }

  /**
   * Leaves the current menu level. In battle, when the command menu exists and the selected unit
   * is a party member, that menu is shown again. Otherwise the top panel is popped, and on the map
   * the soft keys that init sets come back.
   */
  private void returnFromMenu() {
    if (this.inBattle) {
      if (this.actionMenu != null && this.selectedUnit instanceof Monster) {
          this.display.showPanel(this.actionMenu);
      } else {
          this.display.popPanel();
      }
    } else {
        this.display.popPanel();
        this.display.setSoftKeys((byte)3, (byte)-1);
    }

  }

  private void showNamedMessage(String message, String name) {
      this.messageBox.addNamedMessage(message, name);
    this.messagePending = true;
  }

  /**
   * Adds count of an item to the bag and returns the slot used, or -1 when nothing fits. The first
   * cell that is empty, or that holds a matching stackable stack with room, wins; an empty cell
   * before a matching stack therefore gets a new stack. A negative count lowers the stack the
   * search lands on, and the cell is emptied once that stack reaches 0 or below.
   */
  private int addItem(int itemId, int count) {
    // 17 is the last equipment slot, so the bag search can never yield it, and it serves as the
    // "no room" marker.
    int slot = 17;

    for(int index = 18; index < 118; ++index) {
      EquipItem existing = this.inventory[index];
      if (existing == null) {
        slot = index;
        break;
      }

      // count holds the stack count. The limit is strict: a stack of 9 with maxCount 10 cannot
      // take 1 more.
      if (existing.id == itemId && existing.stackable == 1 && existing.count + count < existing.maxCount) {
        slot = index;
        break;
      }
    }

    if (slot != 17) {
      if (this.inventory[slot] != null) {
        this.inventory[slot].count += count;
        if (this.inventory[slot].count <= 0) {
          this.inventory[slot] = null;
        }
      } else {
          EquipItem created = new EquipItem((byte)itemId, (byte)slot, (byte)count);
          this.inventory[slot] = created;
          // slot holds the item's own slot index.
          created.slot = (byte)slot;
      }
    }

    if (slot >= 18) {
      return slot;
    } else {
      return -1;
    }
  }

  /**
   * Same search as addItem, for an item object that already exists. When it merges, the item's
   * count is added to the stack found and the object itself is not stored. When it lands in an
   * empty cell, the object is stored there and its slot field updated. Returns the slot or -1.
   */
  private int placeItem(EquipItem item) {
    int slot = 17;

    for(int index = 18; index < 118; ++index) {
      EquipItem existing = this.inventory[index];
      if (existing == null) {
        slot = index;
        break;
      }

      if (existing.id == item.id && existing.stackable == 1 && existing.count + item.count < existing.maxCount) {
        slot = index;
        break;
      }
    }

    if (slot != 17) {
      if (this.inventory[slot] != null) {
        this.inventory[slot].count += item.count;
      } else {
          this.inventory[slot] = item;
          item.slot = (byte)slot;
      }
    }

    if (slot >= 18) {
      return slot;
    } else {
      return -1;
    }
  }

  /**
   * Any index outside the array, including -1, gives null rather than an exception.
   */
  public final EquipItem getItem(int slot) {
    return slot >= 0 && slot < this.inventory.length ? this.inventory[slot] : null;
  }

  /**
   * Searches the equipment slots too, in slot order. An equipped item therefore counts, and the
   * first stack found is the one callers check or change.
   */
  private EquipItem findItemById(int itemId) {
    for(int slot = 0; slot < 118; ++slot) {
      if (this.inventory[slot] != null && this.inventory[slot].id == itemId) {
        return this.inventory[slot];
      }
    }

    return null;
  }

  /**
   * Mirrors addItem's search but reads stackable and maxCount from the given item. It is true only
   * when no empty cell exists and no matching stack has room for count more.
   */
  private boolean lacksRoomFor(Item item, int count) {
    for(int slot = 18; slot < 118; ++slot) {
      if (this.inventory[slot] == null) {
        return false;
      }

      if (this.inventory[slot].id == item.id && item.stackable == 1 && this.inventory[slot].count + count < item.maxCount) {
        return false;
      }
    }

    return true;
  }

  /**
   * Counts empty cells only; stacks that still have room do not count. It returns as soon as the
   * count reaches needed, so a needed of 0 or less is true at once.
   */
  private boolean hasFreeSlots(int needed) {
    int free = 0;

    for(int slot = 18; slot < 118; ++slot) {
      if (this.inventory[slot] == null) {
        ++free;
      }

      if (free >= needed) {
        return true;
      }
    }

    return false;
  }

  private void clearSlot(int slot) {
    if (slot >= 0 && slot < this.inventory.length) {
      this.inventory[slot] = null;
    }

  }

  /**
   * Moves the item at from into to, or deletes it when to is -1. An item already at to is taken
   * out first and given back through placeItem, so it may merge into a bag stack. An empty from
   * slot changes nothing.
   */
  private void moveItem(int from, int to) {
    if (from >= 0 && from < this.inventory.length) {
      if (to == -1) {
        this.inventory[from] = null;
      } else {
          EquipItem moved = this.inventory[from];
          EquipItem displaced = this.inventory[to];
        if (moved != null && to < this.inventory.length) {
            this.inventory[to] = moved;
            moved.slot = (byte)to;
            this.inventory[from] = null;
          if (displaced != null) {
              this.placeItem(displaced);
          }
        }
      }
    }

  }

  /**
   * Always six entries, so menus built from it show empty party indices as "-".
   */
  private String[] getRoleNames() {
    String[] names = new String[6];

    for(int member = 0; member < 6; ++member) {
      if (this.party[member] != null) {
        names[member] = this.party[member].name;
      } else {
        names[member] = "-";
      }
    }

    return names;
  }

  /**
   * Empty indices give -127, the value the menu handlers treat as a row with no member.
   */
  private byte[] getRoleCodes() {
    byte[] codes = new byte[6];

    for(int member = 0; member < 6; ++member) {
      if (this.party[member] != null) {
        codes[member] = (byte) this.party[member].id;
      } else {
        codes[member] = -127;
      }
    }

    return codes;
  }

  /**
   * Opens the paid shop. busy switches buying to payment, and each table entry fills grid cells 0
   * to 17 in order, which keeps candidates aligned with the cells for the buy command.
   */
  private void initItemTable() {
    this.busy = true;

    // Item id, inventory slot and count of each entry
    byte[] itemIds = {(byte)117, (byte)118, (byte)119, (byte)120, (byte)121, (byte)122, (byte)123, (byte)124, (byte)125, (byte)126, (byte)127, (byte)93, (byte)94, (byte)95, (byte)96, (byte)97, (byte)98, (byte)99};

    byte[] slots = {(byte)0, (byte)1, (byte)2, (byte)3, (byte)4, (byte)5, (byte)6, (byte)7, (byte)8, (byte)9, (byte)10, (byte)11, (byte)12, (byte)13, (byte)14, (byte)15, (byte)16, (byte)17};

    byte[] counts = {(byte)8, (byte)5, (byte)5, (byte)5, (byte)5, (byte)5, (byte)8, (byte)8, (byte)8, (byte)8, (byte)3, (byte)1, (byte)1, (byte)1, (byte)1, (byte)1, (byte)1, (byte)1};

    for(int index = 0; index < itemIds.length; ++index) {
        // openSlotMenu builds the grid, its buy menu and candidates on the first call when no grid
        // exists; later calls only add offers.
        this.openSlotMenu(itemIds[index], slots[index], counts[index]);
    }

  }

  // Runs the action of a menu command id
  private void handleCommand(byte command) {
    switch (command) {
      case 0:
        // Rows carry role ids. onHide opens the member card for any row whose value is not -127.
        this.characterInfoMenu = new ListMenu(this.getRoleNames(), null, "人物资料", this.getRoleCodes(), this.display);
        this.characterInfoMenu.setSoftKeys((byte)0, (byte)1);
        this.characterInfoMenu.setVisibleRows(5);
        this.characterInfoMenu.setListener(this);
        this.display.showPanel(this.characterInfoMenu);
        break;
      case 1: // Inventory
      case 42: {
        boolean battle = this.inBattle;

        String[] names = this.getRoleNames();
        byte[] values;
        String[] entries;
        if (!battle) {
          // Outside battle: one entry per party member, then a last entry
          values = new byte[this.partySize + 1];
          entries = new String[values.length];

          int index;
          for(index = 0; index < values.length - 1; ++index) {
            // Values 32 to 32 + partySize - 1 use the item on that party index, and handleCommand
            // subtracts 32 again. The final entry, value 7, discards.
            values[index] = (byte)(index + 32);
            entries[index] = names[index] + this.menuLabels[6];
          }

          values[index] = 7;
          entries[index] = this.menuLabels[7];
        } else {
          // In battle: a single entry
          values = new byte[1];
          entries = new String[values.length];
          values[0] = 45;
          entries[0] = this.menuLabels[45];
        }

        // busyState 1 stops map drawing while the full-screen grid is open.
        this.busyState = 1;
        this.activeMenu = new ListMenu(entries, null, null, values, this.display);
        // The pop-up menu is placed a sixteenth of the screen height from the top.
        this.activeMenu.setPosition(this.activeMenu.getX(), this.screenHeight >> 4);
        this.activeMenu.setListener(this);
        if (values.length > 5) {
          this.activeMenu.setVisibleRows(5);
        }
        if (battle) this.activeMenu.setVisibleRows(2); // one entry alone is too short to be drawn

        this.activeMenu.setSoftKeys((byte)0, (byte)1);
        int length = this.inventory.length;
        // The grid gets one cell per bag slot, 100 here, and covers three quarters of the screen
        // height.
        this.itemList = new ImageGrid(this.display, 0, 0, this.screenWidth, (this.screenHeight >> 1) + (this.screenHeight >> 2), 20, 20, length - 18, this.activeMenu, this);
        ResourceLoader.open("i");

        int slot = 18;

        // cell moves on for empty slots too, so each grid position stays tied to the same bag
        // position and the use and discard commands can add 18 to a grid index.
        for(int cell = 0; slot < length; ++slot) {
          if (this.inventory[slot] != null) {
            EquipItem item = this.inventory[slot];
            String text = item.name;
              // Kinds 0 and 2 also show the name of their category.
              if (this.inventory[slot].kind == 2 || this.inventory[slot].kind == 0) {
                  text = text + " " + Item.categoryNames[this.inventory[slot].type];
            }

            text = text + "\n" + item.description;
              this.itemList.setSlot(cell, item.getImage(), item.kind, text, item.count, item.kind);
          }

            cell++;
        }

        ResourceLoader.close();
        this.itemList.setListener(this);
        this.display.showPanel(this.itemList);
        break;
      }
      case 2: {
        // Show party member skill picker
        this.skillMenu = new ListMenu(this.getRoleNames(), null, "人物技能", this.getRoleCodes(), this.display);
        this.skillMenu.setSoftKeys((byte)0, (byte)1);
        this.skillMenu.setVisibleRows(5);
        this.skillMenu.setListener(this);
        this.display.showPanel(this.skillMenu);
        break;
      }
      case 3:
        this.systemMenu = new ListMenu(this.toLabels(this.systemCommandIds), null, null, this.systemCommandIds, this.display);
        this.systemMenu.setListener(this);
        this.systemMenu.setSoftKeys((byte)0, (byte)1);
        this.display.showPanel(this.systemMenu);
        break;
      case 4:
        // Answer 0 is confirm. The fade runs before the state change, so the map fades out first.
        if (this.showChoiceDialog("你确定要退出游戏吗?", (byte)0, (byte)1, true, true, true) == 0) {
            this.playFadeIn(this.graphics);
            this.setActive(false);
            this.display.setState((byte)0);
          } else {
            this.returnFromMenu();
          }

        break;
      case 5: {
        // Shop buy confirmation
        int index = this.itemList.getSelectedIndex();
        GameCanvas canvas = this;
        Item item = (Item)canvas.candidates.elementAt(index);
        canvas.itemList.closePopup();
        if (!canvas.lacksRoomFor(item, 1)) {
          int affordable = 0;
          String message = null;
          // Paid mode checks no gold. If the player declines, affordable stays 0, and the busy
          // check below skips the gold message.
          if (canvas.busy) {
            message = "亲爱的用户，只需要2元人民币，\"" + item.name + "\"就是您的了，"
                + "帮助您轻松过关，是否现在付费？";
            canvas.inDialog = true;
              if (canvas.showChoiceDialog(message, (byte)0, (byte)1, true, false, true) == 0) {
              canvas.itemList = null;
              canvas.activeMenu = null;
              // The grid and its menu are dropped before paying, so the count update at the end of
              // this case is skipped after a paid purchase.
              LoadingIndicator.show();

              try {
                boolean paid;
                if ((paid = canvas.confirmPurchase(3, 1, canvas.display))) {
                  // Items 117 and up come in packs. The amount is looked up by id - 117, and
                  // matches the counts initItemTable shows for those offers.
                  if (item.id >= 117) {
                    byte[] counts = {(byte)8, (byte)5, (byte)5, (byte)5, (byte)5, (byte)5, (byte)8, (byte)8, (byte)8, (byte)8, (byte)3};
                    canvas.addItem((int) item.id, (int) counts[item.id - 117]);
                  } else {
                    canvas.addItem(item.id, 1);
                  }
                }
              } catch (Exception e) {
                canvas.showException("step: ", e);
              }

              LoadingIndicator.hide();
              canvas.returnFromMenu();
              canvas.busy = false;
              break;
            }
          } else if ((affordable = canvas.gold >= item.price ? 1 : 0) == 0) {
            message = "你的游戏金钱不足!";
          }

          if (affordable == 0) {
            if (!canvas.busy) {
              canvas.showChoiceDialog(message, (byte)0, (byte)-1, false, false, true);
            }
            break;
          }

          // Reached only with affordable at 1, which means gold was at least the price; equal gold
          // is enough.
          canvas.addItem(item.id, 1);
          canvas.gold -= item.price;
          if (canvas.itemList == null) {
            break;
          }

          // Raises the owned count shown in the offer's cell by the one item just bought.
          canvas.itemList.addCount(index, 1);
        } else {
            canvas.showChoiceDialog("你的背包空间不足!", (byte)0, (byte)-1, false, false, true);
        }
        break;
      }
      case 6:
        break;
      case 7: {
        // Discard the selected item
        int slot = this.itemList.getSelectedIndex();
        slot += 18;
        EquipItem item = this.getItem(slot);
        // Items of kind 4 can never be discarded.
        if (item.kind == 4) {
            this.showChoiceDialog("该物品不能丢弃!", (byte)0, (byte)-1, false, false, true);
          break;
        }
        if (this.showChoiceDialog("你确定要丢弃\"" + item.name + "\"吗?", (byte)0, (byte)1, false, false, true) == 0) {
            this.clearSlot(slot);
            // The cell image and its count are cleared together, so the grid matches the emptied
            // slot.
            this.itemList.clearSlot(slot - 18);
            this.itemList.subtractCount(slot - 18, item.count);
        }
        break;
      }
      case 8:
        break;
      case 9:
        if (!this.inBattle) {
            // Works on the slot the member card has selected. Equipment cannot change during
            // battle.
            this.unequip(this.memberCard.getSelectedSlot());
        } else {
            this.showChoiceDialog("战斗中不能这样做！", (byte)0, (byte)-1, false, false, true);
        }
        break;
      case 10:
        // Show party dismissal picker (请离队员)
        this.dismissMenu = new ListMenu(this.getRoleNames(), null, "请离队员", this.getRoleCodes(), this.display);
        this.dismissMenu.setSoftKeys((byte)0, (byte)1);
        this.dismissMenu.setListener(this);
        this.dismissMenu.setVisibleRows(5);
        this.display.showPanel(this.dismissMenu);
        break;
      case 21:
        // Show save slot picker
        this.saveMenu = new ListMenu(this.toLabels(this.saveCommandIds), null, "保存游戏",
                this.saveCommandIds, this.display);
        this.saveMenu.setVisibleRows(this.saveMenu.getItemCount() + 1);
        this.saveMenu.setListener(this);
        this.saveMenu.setSoftKeys((byte)0, (byte)1);
        this.display.showPanel(this.saveMenu);
        break;
      case 22:
        // Show load slot picker
        this.loadMenu = new ListMenu(this.toLabels(this.loadCommandIds), null, "载入游戏",
                this.loadCommandIds, this.display);
        this.loadMenu.setVisibleRows(this.loadMenu.getItemCount() + 1);
        this.loadMenu.setListener(this);
        this.loadMenu.setSoftKeys((byte)0, (byte)1);
        this.display.showPanel(this.loadMenu);
        break;
      case 23:
      case 24:
      case 25: // Save to slot
        // Commands 23 to 25 become slots 0 to 2.
        this.saveSlot(command - 23);
        // saveSlot has written the dismissed members into the slot's records, so the table in
        // memory is dropped.
        if (this.dismissedMembers != null) {
            this.dismissedMembers.clear();
            this.dismissedMembers = null;
        }
        break;
      case 26:
      case 27:
      case 28: { // Load from slot
        byte slot = (byte)(command - 26);
          // Loads only a slot whose flag in globalData is 1. State and the inventory are cleared
          // before loadSlot so the loaded data is not wiped.
          if (GameCanvas.globalData[slot + 1] == 1) {
            this.display.popPanel();
            this.playFadeIn(this.graphics);
            this.loadMenu = null;
            this.systemMenu = null;
            // party and visitedMarks are cleared so loadSlot and enterMap rebuild them. With party
            // null, enterMap reads every member record of the newly loaded slot.
            this.party = null;
            this.visitedMarks = null;
            this.releaseResources();

          for(int index = 0; index < 118; ++index) {
              this.inventory[index] = null;
          }

            currentSlot = slot;
            this.loadSlot(slot);
            // savedStage was just read by loadSlot.
            this.enterMap(this.savedStage, false);
            this.display.setSoftKeys((byte)3, (byte)-1);
          if (this.dismissedMembers != null) {
              this.dismissedMembers.clear();
              this.dismissedMembers = null;
          }
        }
        break;
      }
      case 29:
        break;
      case 30:
        break;
      case 32:
      case 33:
      case 34:
      case 35:
      case 36:
      case 37: { // 使用物品给一号, 二号, 三号, 四号, 五号, 六号
        int index = this.itemList.getSelectedIndex();
        // The grid index plus 18 is the bag slot, and command - 32 is the party index.
        this.useItem(index + 18, command - 32);
        break;
      }
      case 38: { // Move: compute the reachable tiles
        // Move range is a tenth of stats[3]. After item 121, fullMove raises it to 10.
        int range = this.selectedUnit.stats[3] / 10;
        byte[][] reach = new byte[this.map.height][this.map.width];
        if (this.selectedUnit.fullMove) {
          range = 10;
        }

        // cells receives the reachable tiles. For range 3, span is 5 and the buffer gets ((25 >>
        // 1) + 1) << 1 = 26 rows.
        int span = (range << 1) - 1;
        byte[][] cells = new byte[(span * span >> 1) + 1 << 1][2];
        this.pathFinder.setMode(0);
        this.pathFinder.findReachable(reach, (byte)this.selectedUnit.tileX, (byte)this.selectedUnit.tileY, range, 4, 0, cells);
        this.selectedUnit.setRange(reach);
        this.map.setPathMap(reach);
        // The start tile and facing are kept so cancelMove can undo the move.
        this.moveStartX = (byte)this.selectedUnit.tileX;
        this.moveStartY = (byte)this.selectedUnit.tileY;
        this.moveStartFacing = (byte)this.selectedUnit.direction;
        // Popping the command menu hands the keys back to update, which steers the unit over the
        // marked tiles.
        this.display.popPanel();
        this.display.setSoftKeys((byte)0, (byte)1);
        break;
      }
      case 39:
        this.showSkillChoice();
        break;
      case 40:
        this.performCure();
        break;
      case 41:
        this.performPoison();
        break;
      case 43:
        this.openMemberPanel((Monster) this.selectedUnit);
        break;
      case 44:
        // Waiting heals 5 HP and 5 MP and ends the turn.
        this.healUnit(this.selectedUnit);
        this.endUnitTurn();
        break;
      case 45:
        this.useItem(this.itemList.getSelectedIndex() + 18, -1);
        break;
      case 47: // Forget the selected skill
          if (this.skillPanel.selectedIndex == 0) {
            this.skillPanel.closeOverlay();
            this.showChoiceDialog("不能忘记基本功!", (byte)0, (byte)-1, false, false, true);
          } else {
            LevelMenu skills = this.skillPanel;
            skills.member.forgetSkill(skills.selectedIndex);
            skills.refreshTexts();
          }
        break;
      case 48: // 声音设置
        if (this.inBattle) {
            // The battle version adds a third row, which onHide treats as quitting the game.
            this.soundMenu = new ListMenu(new String[]{"打开声音", "关闭声音", "退出游戏"}, null, "选项", null, this.display);
            this.soundMenu.setSoftKeys((byte)0, (byte)1);
            this.soundMenu.setVisibleRows(4);
            // Row 0 ("on") is preselected only when globalData[0] is exactly 1; any other value
            // preselects row 1.
            this.soundMenu.setSelectedIndex(GameCanvas.globalData[0] == 1 ? 0 : 1);
          } else {
            this.soundMenu = new ListMenu(new String[]{"打开声音", "关闭声音"}, null, "声音设置", null, this.display);
            this.soundMenu.setSoftKeys((byte)0, (byte)1);
            this.soundMenu.setVisibleRows(3);
            this.soundMenu.setSelectedIndex(GameCanvas.globalData[0] == 1 ? 0 : 1);
        }
          this.soundMenu.setListener(this);
          this.display.showPanel(this.soundMenu);
        break;
      case 49:
          // initItemTable adds the offers, and closeMenu then shows the finished grid.
          this.initItemTable();
          this.closeMenu();
        break;
      default:
        break;
    }

  }

    /**
     * Resolves one attack by the selected unit with skillId. A hero first picks a facing with the
     * direction keys. The skill's area is computed from tile, facing and level, the MP is paid,
     * and every opposing unit in the area takes damage at once. Experience and training then apply
     * for heroes, and the rest animates the attack, the rising damage numbers and the deaths
     * before the turn ends.
     */
    private void runBattleTurn(byte skillId) {
        // Waits until the skill list has fully left, so no panel covers the direction arrows.
        this.display.popPanel();
        while (this.display.top() != null) {
            this.drawWorld(this.graphics);
            this.display.flush();
            pause(18L);
        }
        int skillSlot = 0;
        if (this.selectedUnit instanceof Monster) {
            // the player picks the attack direction; key 64 cancels
            int direction = -1;
            // 24 pixels is one tile, so the four arrows sit on the tiles next to the unit.
            int baseX = this.selectedUnit.sprite.x - this.cameraX + 6;
            int baseY = this.selectedUnit.sprite.y - this.cameraY + 6;
            int upX = baseX;
            int upY = baseY - 24;
            int downX = baseX;
            int downY = baseY + 24;
            int leftX = baseX - 24;
            int leftY = baseY;
            int rightX = baseX + 24;
            int rightY = baseY;
            Animation upArrow = Animation.load("", false);
            Animation downArrow = Animation.load("", false);
            Animation leftArrow = Animation.load("", false);
            Animation rightArrow = Animation.load("", false);
            this.display.beginInput();
            this.display.setSoftKeys((byte) -1, (byte) 1);
            while (direction == -1) {
                int key = this.display.pollKey();
                if (key == 64) {
                    this.showCommandMenu((Monster) this.selectedUnit);
                    return;
                }
                int chosen;
                switch (key) {
                    // Key 1 faces y - 1 (facing 3), key 2 y + 1 (2), key 4 x - 1 (1) and key 8 x +
                    // 1 (0). These match the facing codes moveStraight uses.
                    case 1:
                        chosen = 3;
                        break;
                    case 2:
                        chosen = 2;
                        break;
                    case 4:
                        chosen = 1;
                        break;
                    case 8:
                        chosen = 0;
                        break;
                    default:
                        chosen = -1;
                        break;
                }
                direction = chosen;
                this.drawWorld(this.graphics);
                upArrow.draw(upX, upY, this.graphics);
                upArrow.nextFrame();
                downArrow.draw(downX, downY, this.graphics);
                downArrow.nextFrame();
                leftArrow.draw(leftX, leftY, this.graphics);
                leftArrow.nextFrame();
                rightArrow.draw(rightX, rightY, this.graphics);
                rightArrow.nextFrame();
                this.display.flush();
                pause(18L);
            }
            this.display.endInput();
            this.selectedUnit.setDirection(direction);
            // Finds which skill slot holds skillId to read its level. An id that is not found
            // keeps slot 0.
            for (int slot = 0; slot < this.selectedUnit.skills.length; slot++) {
                if (this.selectedUnit.skills[slot] == skillId) {
                    skillSlot = slot;
                    break;
                }
            }
            // Remembered so showSkillChoice lists this skill first the next time.
            this.selectedUnit.lastSkill = skillId;
        }
        this.selectedUnit.setRange(null);
        this.map.setPathMap(null);
        this.selectedUnit.startAttack();
        LevelNames skill = LevelNames.get(skillId);
        // Area cells are [x, y] pairs, and -1 marks a cell off the map, which the hit loop skips.
        byte[][] area = skill.computeArea((byte) this.selectedUnit.tileX, (byte) this.selectedUnit.tileY,
                (byte) this.selectedUnit.direction, (byte) (this.selectedUnit.skillLevels[skillSlot] - 1),
                (byte) this.map.width, (byte) this.map.height);
        // The MP cost is read at the skill's level, index level - 1, the same index used for
        // power.
        this.selectedUnit.mp -= skill.mpCost[this.selectedUnit.skillLevels[skillSlot] - 1];
        int expGained = 0;
        int hitCount = 0;
        RoleTemplate[] targets = new RoleTemplate[area.length];
        RoleTemplate[] defeated = new RoleTemplate[area.length];
        int defeatedCount = 0;
        boolean leveledUp = false;
        byte[] damages = new byte[area.length];
        for (int cell = 0; cell < area.length; cell++) {
            RoleTemplate target;
            // Only units of another team take hits; allies inside the area are ignored.
            if (area[cell][0] != -1 && area[cell][1] != -1
                    && (target = RoleTemplate.grid[area[cell][1]][area[cell][0]]) != null
                    && target.team != this.selectedUnit.team) {
                targets[hitCount] = target;
                RoleTemplate attacker = this.selectedUnit;
                byte level = (byte) (attacker.skillLevels[skillSlot] - 1);
                Random random = new Random();
                int attack;
                if (attacker instanceof Monster) {
                    // Looks up the attacker's party index to reach its weapon slot at index * 3.
                    int memberIndex = 0;
                    for (int member = 0; member < this.partySize; member++) {
                        if (this.party[member] == attacker) {
                            memberIndex = member;
                            break;
                        }
                    }
                    EquipItem weapon = this.getItem(memberIndex * 3);
                    // random.nextInt() % 2 is -1, 0 or 1, a small swing applied to attack and
                    // defence alike.
                    attack = attacker.stats[1] + skill.power[level] + random.nextInt() % 2;
                    if (weapon != null) {
                        attack += weapon.attackBonus;
                        if (weapon.type == skill.type) {
                            // A weapon of the skill's type adds power times the matching mastery
                            // stats[4 + type], divided by 100. Power 20 with mastery 50 adds 10.
                            attack += skill.power[level] * 10000 * attacker.stats[4 + skill.type] / 1000000;
                        }
                    } else if (skill.type == 0) {
                        // Without a weapon, only type-0 skills get the mastery bonus, read from
                        // stats[4].
                        attack += skill.power[level] * 10000 * attacker.stats[4] / 1000000;
                    }
                } else {
                    attack = attacker.stats[1] + skill.power[level] + random.nextInt() % 2;
                }
                int defense;
                if (target instanceof Monster) {
                    int memberIndex = 0;
                    for (int member = 0; member < this.partySize; member++) {
                        if (this.party[member] == target) {
                            memberIndex = member;
                            break;
                        }
                    }
                    // Armor sits in the second of the member's three slots.
                    EquipItem armor = this.getItem(memberIndex * 3 + 1);
                    defense = target.stats[2] + random.nextInt() % 2;
                    if (armor != null) {
                        defense += armor.defenseBonus;
                    }
                } else {
                    defense = target.stats[2] + random.nextInt() % 2;
                }
                // Example: attack 30, defence 18 and multiplier 1 give 12. damageMultiplier is 2
                // after item 117. Negative results become 1, and values are capped at 127 so they
                // fit the byte array.
                int damage = (attack - defense) * attacker.damageMultiplier;
                if (damage < 0) {
                    damage = 1;
                }
                if (damage > 127) {
                    damage = 127;
                }
                damages[hitCount] = (byte) damage;
                target.hp -= damages[hitCount];
                if (target.hp <= 0) {
                    // A target that already acted this round (state 3) is taken back out of
                    // actedUnits, because its death also lowers the living count that
                    // resetTurnFlags compares against.
                    if (target.state == 3) {
                        this.actedUnits--;
                    }
                    expGained += target.exp;
                    // State 5 marks it defeated for the hit loop below and for playEnding, which
                    // leaves such enemies out.
                    target.state = 5;
                    defeated[defeatedCount++] = target;
                }
                hitCount++;
            }
        }
        String message = null;
        if (this.selectedUnit instanceof Monster && hitCount > 0) {
            // Skill id -1 trains party[0]'s first skill up to level 10. Each turn with a hit adds
            // trainingMultiplier, and at 72 that skill gains a level and training restarts.
            if (skillId == -1 && this.party[0].skillLevels[0] < 10) {
                this.party[0].basicTraining += this.trainingMultiplier;
                if (this.party[0].basicTraining >= 72) {
                    this.party[0].skillLevels[0]++;
                    this.party[0].basicTraining = 0;
                    message = new StringBuffer().append(this.party[0].name).append("所修炼的武功[乱抓]升到了")
                            .append(this.party[0].skillLevels[0]).append("").toString();
                    this.party[0].raiseMastery(0, 2);
                }
            }
            // The skill being trained gains trainGain at its level times trainingMultiplier. At
            // 100, progress resets and the skill is learned at level 1 or upgraded, with a
            // message.
            if (this.selectedUnit.skillId != 0 && this.selectedUnit.skillLevel < 10) {
                LevelNames trained = LevelNames.get(this.selectedUnit.skillId);
                this.selectedUnit.trainingProgress += trained.trainGain[this.selectedUnit.skillLevel] * this.trainingMultiplier;
                if (this.selectedUnit.trainingProgress >= 100) {
                    this.selectedUnit.trainingProgress = 0;
                    if (this.selectedUnit.skillLevel == 0) {
                        this.selectedUnit.learnSkill(this.selectedUnit.skillId, (byte) 1);
                    } else {
                        this.selectedUnit.upgradeSkill(this.selectedUnit.skillId);
                    }
                    this.selectedUnit.skillLevel++;
                    if (message == null) {
                        if (this.selectedUnit.skillLevel == 1) {
                            message = new StringBuffer().append(this.selectedUnit.name).append("").append(trained.name)
                                    .append("]").toString();
                        } else {
                            message = new StringBuffer().append(this.selectedUnit.name).append("所修炼的武功[")
                                    .append(trained.name).append("").append(this.selectedUnit.skillLevel).append("")
                                    .toString();
                        }
                    } else if (this.selectedUnit.skillLevel == 1) {
                        message = new StringBuffer().append(message).append("").append(trained.name)
                                .append("]").toString();
                    } else {
                        message = new StringBuffer().append(message).append("").append(trained.name)
                                .append("").append(this.selectedUnit.skillLevel).append("").toString();
                    }
                    this.selectedUnit.raiseMastery(trained.type, 2);
                }
            }
            // Experience from defeated targets, doubled by item 123, is added before levelUp, so
            // several levels can come at once.
            this.selectedUnit.exp += expGained * this.expMultiplier;
            leveledUp = this.levelUp(this.selectedUnit);
        }
        // attack animation, then rising damage numbers, then the defeated units spin and vanish
        int risePixels = 0;
        boolean running = true;
        boolean showingNumbers = true;
        boolean hitsApplied = false;
        int deathFrames = 0;
        while (running) {
            // Damage reactions begin once the attacker's sprite reaches its last frame, and only
            // once per attack.
            if (this.selectedUnit.sprite.frame >= this.selectedUnit.sprite.frameCount - 1 && !hitsApplied) {
                hitsApplied = true;
                for (int t = 0; t < hitCount; t++) {
                    if (targets[t].state != 5) {
                        targets[t].takeHit(this.selectedUnit.direction);
                    }
                }
            }
            this.drawWorld(this.graphics);
            // The skill effect plays to its end first. The steps after it wait for the attacker's
            // state to become 3.
            if (skill.animation.frame != skill.animation.frameCount && hitsApplied) {
                skill.draw(area, this.selectedUnit.tileX, this.selectedUnit.tileY,
                        this.selectedUnit.sprite.x - this.cameraX + 12,
                        this.selectedUnit.sprite.y - this.cameraY + 24, 24, 24, this.graphics);
                skill.nextFrame();
            } else if (this.selectedUnit.state == 3) {
                if (this.selectedUnit.state == 3 && showingNumbers) {
                    // Numbers rise 2 pixels per frame for 18 frames, up to 36 pixels. A positive
                    // value is shown with a minus sign.
                    if (hitCount != 0 && risePixels < 36) {
                        risePixels += 2;
                        this.graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
                        for (int t = 0; t < hitCount; t++) {
                            int numberX = targets[t].sprite.x - this.cameraX;
                            int numberY = targets[t].sprite.y + 12 - this.cameraY;
                            if (damages[t] > 0) {
                                this.drawNumber(new StringBuffer().append("-").append(damages[t]).toString(), numberX,
                                        numberY - risePixels, 0);
                            } else {
                                this.drawNumber(new StringBuffer().append("+").append(damages[t]).toString(), numberX,
                                        numberY - risePixels, 0);
                            }
                        }
                    } else {
                        showingNumbers = false;
                    }
                } else if (defeatedCount > 0 && deathFrames < 8) {
                    // Defeated units turn through the four facings for 8 frames, with an extra 36
                    // ms per frame, before removal.
                    deathFrames++;
                    for (int d = 0; d < defeatedCount; d++) {
                        RoleTemplate fallen = defeated[d];
                        // Facings cycle 3, 1, 2, 0, so the unit spins in place.
                        if (fallen.direction == 3) {
                            fallen.showDirection(1);
                        } else if (fallen.direction == 1) {
                            fallen.showDirection(2);
                        } else if (fallen.direction == 2) {
                            fallen.showDirection(0);
                        } else if (fallen.direction == 0) {
                            fallen.showDirection(3);
                        }
                        if (deathFrames == 8) {
                            // A fallen hero is marked -127 in battleMembers and its HP is set back
                            // to 1. A fallen enemy's array entry becomes null.
                            if (defeated[d] instanceof Monster) {
                                this.aliveHeroes--;
                                for (int member = 0; member < this.partySize; member++) {
                                    if (this.party[member] == defeated[d]) {
                                        this.battleMembers[member] = -127;
                                        break;
                                    }
                                }
                                defeated[d].hp = 1;
                            } else {
                                for (int e = 0; e < this.enemies.length; e++) {
                                    if (this.enemies[e] == defeated[d]) {
                                        System.out.println(new StringBuffer().append("remove enemy:")
                                                .append(this.enemies[e].name).toString());
                                        this.enemies[e] = null;
                                        break;
                                    }
                                }
                                this.aliveEnemies--;
                            }
                            RoleTemplate.remove(defeated[d]);
                        }
                    }
                    pause(36L);
                } else {
                    running = false;
                }
            }
            this.display.flush();
            pause(18L);
        }
        // Kept before endUnitTurn clears selectedUnit, for the level-up message below.
        RoleTemplate actor = this.selectedUnit;
        this.endUnitTurn();
        skill.reset();
        if (message != null) {
            this.showChoiceDialog(message, (byte) 0, (byte) -1, true, true, true);
        }
        if (leveledUp) {
            this.showChoiceDialog(new StringBuffer().append(actor.name).append("的等级升到了").append(actor.stats[0])
                    .append("").toString(), (byte) 0, (byte) -1, true, true, true);
            // A level-up refills HP and MP to their maximum of 100.
            actor.hp = 100;
            actor.mp = 100;
        }
    }

    /**
     * Used for the wait command and for weak enemies. Both values stop at 100.
     */
    private static void healUnit(RoleTemplate unit) {
        unit.hp += 5;
        unit.mp += 5;
        if (unit.hp > 100) {
            unit.hp = 100;
        }

        if (unit.mp > 100) {
            unit.mp = 100;
        }

    }

    /**
     * Walks a unit along path one tile at a time, asking finder for a path when none is given.
     * Each step sets a facing from the tile difference and then waits, redrawing every 18 ms,
     * until the unit's state is back to 0. Entries equal to the unit's tile are skipped, so a path
     * may begin at the unit's own tile. animate also advances the unit's own update each frame.
     */
    private void moveUnit(byte[][] reach, RoleTemplate unit, byte targetX, byte targetY, AiController finder, Vector path,
            boolean animate) {
        if (path == null && finder != null) {
            path = finder.findPath(reach, (byte) unit.tileX, (byte) unit.tileY, targetX, targetY);
        }

        int size = path.size();
        for (int i = 0; i < size; i++) {
            byte[] step = (byte[]) path.elementAt(i);
            if (step[0] != unit.tileX || step[1] != unit.tileY) {
                byte fromX = (byte) unit.tileX;
                byte fromY = (byte) unit.tileY;
                byte toX = step[0];
                byte toY = step[1];
                int direction;
                if (fromX == toX) {
                    if (fromY <= toY) {
                        direction = 2;
                    } else {
                        direction = 3;
                    }
                } else if (fromY == toY) {
                    // x - 1 faces 1 and x + 1 faces 0; a diagonal step faces 3.
                    direction = fromX > toX ? 1 : 0;
                } else {
                    direction = 3;
                }

                unit.walk(direction);

                while (unit.state != 0) {
                    pause(18L);
                    if (animate) {
                        unit.update();
                    }

                    this.drawWorld(this.graphics);
                    this.display.flush();
                }
            }
        }

        // The unit is left idle in state 0 whether or not the path had any steps.
        unit.state = 0;
        unit.idle();
        pause(18L);
    }

    /**
     * Puts the hero back on its start tile and facing, clears the range display and shows the
     * command menu again, building a new one if it was dropped.
     */
    private void cancelMove() {
        RoleTemplate.place(this.selectedUnit, this.moveStartX, this.moveStartY);
        this.selectedUnit.syncPosition();
        this.selectedUnit.setDirection(this.moveStartFacing);
        this.selectedUnit.state = 0;
        this.selectedUnit.setRange(null);
        this.map.setPathMap(null);
        if (this.actionMenu == null) {
            this.scrollToSprite(this.selectedUnit, 6);
            this.showCommandMenu((Monster) this.selectedUnit);
            return;
        }
        this.scrollToSprite(this.selectedUnit, 6);
        this.display.showPanel(this.actionMenu);
    }

    /**
     * Marks the current unit as done (state 3), clears its range, drops selectedUnit and waits
     * until every panel has left, so the next update picks a new unit on a clear screen.
     */
    private void endUnitTurn() {
        this.selectedUnit.state = 3;
        this.selectedUnit.setRange(null);
        this.map.setPathMap(null);
        this.selectedUnit.setActive(false);
        this.selectedUnit.actionDone = true;
        this.selectedUnit = null;

        this.display.popPanel();
        while (this.display.top() != null) {
            this.drawWorld(this.graphics);
            this.display.flush();
            pause(18L);
        }

    }

    /**
     * One frame of play. In battle, when ScriptRule.tryActiveGroup returns false and no unit is
     * selected, the fastest unit without a turn this round is picked, poison ticks on it, and an
     * enemy runs its AI while a hero gets the command menu. With a selected unit, keys steer the
     * hero, or the enemy's turn is closed. On the map, a pending battle starts first; otherwise
     * key 32 opens the main menu, key 48 the paid shop, and other keys go to the leader.
     */
    public final void update(int key) {
        if (this.inBattle) {
            if (!ScriptRule.tryActiveGroup() && this.selectedUnit == null) {
                // the fastest unit that has not acted yet takes the next turn
                RoleTemplate next;
                // With one side down to 0, no unit is picked and selectedUnit stays null.
                if (this.aliveHeroes != 0 && this.aliveEnemies != 0) {
                    this.resetTurnFlags();
                    RoleTemplate fastest = null;
                    // Speed is stats[3]. A tie keeps the unit found first, so heroes win ties
                    // against enemies.
                    for (int i = 0; i < this.battleMembers.length; i++) {
                        if (this.battleMembers[i] == 1 && this.party[i].state != 3
                                && (fastest == null || fastest.stats[3] < this.party[i].stats[3])) {
                            fastest = this.party[i];
                        }
                    }
                    for (int i = 0; i < this.enemies.length; i++) {
                        if (this.enemies[i] != null && this.enemies[i].state != 3
                                && (fastest == null || fastest.stats[3] < this.enemies[i].stats[3])) {
                            fastest = this.enemies[i];
                        }
                    }
                    if (fastest == null) {
                        System.out.println("r=null");
                    }
                    next = fastest;
                } else {
                    next = null;
                }
                this.selectedUnit = next;
                if (this.selectedUnit != null) {
                    this.scrollToSprite(this.selectedUnit, 8);
                    RoleTemplate current = this.selectedUnit;
                    // Poison costs poisonDamage HP per turn through addHp, which targets
                    // selectedUnit in battle, and it never takes HP below 1.
                    if (current.poisonTurns > 0) {
                        this.addHp(-current.poisonDamage);
                        current.poisonTurns--;
                        if (current.poisonTurns == 0) {
                            current.poisonDamage = 0;
                        }
                        if (current.hp <= 0) {
                            current.hp = 1;
                        }
                    }
                    this.selectedUnit.actionDone = false;
                    // The turn is counted when it starts. resetTurnFlags compares the count with
                    // the living units at the next pick.
                    this.actedUnits++;
                    if (this.selectedUnit instanceof CardTemplate) {
                        this.selectedUnit.setActive(true);
                        this.drawWorld(this.graphics);
                        this.display.flush();
                        pause(18L);
                        // Enemies move up to stats[3] / 10 tiles, and their buffer gets range *
                        // range * 4 rows.
                        int range = this.selectedUnit.stats[3] / 10;
                        byte[][] reach = new byte[this.map.height][this.map.width];
                        byte[][] cells = new byte[range * range << 2][2];
                        this.pathFinder.setMode(1);
                        int cellCount = this.pathFinder.findReachable(reach, (byte) this.selectedUnit.tileX,
                                (byte) this.selectedUnit.tileY, range, 4, 0, cells);
                        this.map.setPathMap(reach);
                        this.selectedUnit.setRange(reach);
                        this.drawWorld(this.graphics);
                        this.display.flush();
                        // The enemy's range stays on screen for a second before it acts.
                        pause(1000L);
                        boolean attacked = false;
                        byte[] attackSpot = null;
                        LevelNames skill = LevelNames.get(this.selectedUnit.skills[0]);
                        // An enemy attacks only with at least 10 HP and enough MP for its first
                        // skill. Otherwise it retreats and heals.
                        if (this.selectedUnit.hp >= 10
                                && this.selectedUnit.mp >= skill.mpCost[this.selectedUnit.skillLevels[0] - 1]) {
                            // look for a reachable cell from which a foe is within the skill's range
                            for (int cell = 0; cell < cellCount; cell++) {
                                RoleTemplate self = this.selectedUnit;
                                byte cellX = cells[cell][0];
                                byte cellY = cells[cell][1];
                                byte skillRange = skill.range[this.selectedUnit.skillLevels[0] - 1];
                                RoleTemplate occupant = RoleTemplate.grid[cellY][cellX];
                                byte[] spot;
                                // A cell qualifies only when it is empty or held by the enemy
                                // itself. From it, foes are searched in straight lines up to the
                                // skill's range: up, then down, left and right.
                                if (occupant == null || occupant == self) {
                                    spot = null;
                                    search:
                                    {
                                        for (int step = 0; step < skillRange; step++) {
                                            byte y;
                                            RoleTemplate other;
                                            if ((y = (byte) (cellY - (step + 1))) >= 0
                                                    && (other = RoleTemplate.grid[y][cellX]) != null
                                                    && other.team != self.team) {
                                                // spot holds the foe's tile, then -1, then the
                                                // facing that points at the foe, which is applied
                                                // after the move.
                                                spot = new byte[]{cellX, y, -1, 3};
                                                break search;
                                            }
                                        }
                                        for (int step = 0; step < skillRange; step++) {
                                            byte y;
                                            RoleTemplate other;
                                            if ((y = (byte) (cellY + (step + 1))) < this.map.height
                                                    && (other = RoleTemplate.grid[y][cellX]) != null
                                                    && other.team != self.team) {
                                                spot = new byte[]{cellX, y, -1, 2};
                                                break search;
                                            }
                                        }
                                        for (int step = 0; step < skillRange; step++) {
                                            byte x;
                                            RoleTemplate other;
                                            if ((x = (byte) (cellX - (step + 1))) >= 0
                                                    && (other = RoleTemplate.grid[cellY][x]) != null
                                                    && other.team != self.team) {
                                                spot = new byte[]{x, cellY, -1, 1};
                                                break search;
                                            }
                                        }
                                        for (int step = 0; step < skillRange; step++) {
                                            byte x;
                                            RoleTemplate other;
                                            if ((x = (byte) (cellX + (step + 1))) < this.map.width
                                                    && (other = RoleTemplate.grid[cellY][x]) != null
                                                    && other.team != self.team) {
                                                spot = new byte[]{x, cellY, -1, 0};
                                                break search;
                                            }
                                        }
                                    }
                                } else {
                                    spot = null;
                                }
                                attackSpot = spot;
                                // The first qualifying cell in the finder's order wins, and the
                                // enemy walks there before attacking.
                                if (spot != null) {
                                    this.moveUnit(reach, this.selectedUnit, cells[cell][0], cells[cell][1],
                                            this.pathFinder, null, true);
                                    attacked = true;
                                    break;
                                }
                            }
                            if (!attacked && this.selectedUnit.aggressive) {
                                // move toward the nearest hero
                                int bestDistance = 98;
                                // bestDistance starts at 98, so only free cells with a squared
                                // distance under 98 to some fighting hero count, and the smallest
                                // wins.
                                byte bestCell = -1;
                                for (byte cell = 0; cell < cellCount; cell++) {
                                    if (RoleTemplate.grid[cells[cell][1]][cells[cell][0]] == null) {
                                        for (int member = 0; member < this.partySize; member++) {
                                            if (this.battleMembers[member] == 1) {
                                                byte heroX = (byte) this.party[member].tileX;
                                                byte heroY = (byte) this.party[member].tileY;
                                                int distance = (heroX - cells[cell][0]) * (heroX - cells[cell][0])
                                                        + (heroY - cells[cell][1]) * (heroY - cells[cell][1]);
                                                if (bestDistance > distance) {
                                                    bestDistance = distance;
                                                    bestCell = cell;
                                                }
                                            }
                                        }
                                    }
                                }
                                if (bestCell != -1) {
                                    this.moveUnit(reach, this.selectedUnit, cells[bestCell][0], cells[bestCell][1],
                                            this.pathFinder, null, true);
                                }
                            }
                            this.map.setPathMap(null);
                            this.selectedUnit.setRange(null);
                            if (attacked) {
                                this.selectedUnit.setDirection(attackSpot[3]);
                                this.runBattleTurn(this.selectedUnit.skills[0]);
                            }
                        } else {
                            // too weak to attack: retreat from the heroes and recover
                            int farthest = 2;
                            // farthest starts at 2, so the unit moves only to a free cell beyond
                            // that. The cell with the largest squared distance to any one fighting
                            // hero wins.
                            byte bestCell = -1;
                            for (byte cell = 0; cell < cellCount; cell++) {
                                if (RoleTemplate.grid[cells[cell][1]][cells[cell][0]] == null) {
                                    for (int member = 0; member < this.partySize; member++) {
                                        if (this.battleMembers[member] == 1) {
                                            byte heroX = (byte) this.party[member].tileX;
                                            byte heroY = (byte) this.party[member].tileY;
                                            int distance = (heroX - cells[cell][0]) * (heroX - cells[cell][0])
                                                    + (heroY - cells[cell][1]) * (heroY - cells[cell][1]);
                                            if (farthest < distance) {
                                                farthest = distance;
                                                bestCell = cell;
                                            }
                                        }
                                    }
                                }
                            }
                            if (bestCell != -1) {
                                this.moveUnit(reach, this.selectedUnit, cells[bestCell][0], cells[bestCell][1],
                                        this.pathFinder, null, true);
                            }
                            healUnit(this.selectedUnit);
                        }
                    } else {
                        this.selectedUnit.setActive(true);
                        this.showCommandMenu((Monster) this.selectedUnit);
                    }
                }
            } else if (this.selectedUnit != null) {
                // An enemy still selected here has finished its AI, so its turn is closed directly
                // without the panel waiting of endUnitTurn.
                if (this.selectedUnit instanceof CardTemplate) {
                    this.selectedUnit.state = 3;
                    this.selectedUnit.setActive(false);
                    this.selectedUnit.actionDone = true;
                    this.selectedUnit = null;
                } else if (key != 32 && key != 16) {
                    // Key 64 sends the hero back to its start tile.
                    if (key == 64) {
                        this.cancelMove();
                    } else {
                        ((Monster) this.selectedUnit).handleKey(key);
                    }
                } else {
                    RoleTemplate standing = RoleTemplate.grid[this.selectedUnit.tileY][this.selectedUnit.tileX];
                    // Confirm is ignored while the unit is between tiles. State 2 marks the unit
                    // as moved, which leaves Move out of the command menu.
                    if (standing.stepDelta == null) {
                        this.selectedUnit.state = 2;
                        this.showCommandMenu((Monster) this.selectedUnit);
                    }
                }
            }
            this.drawWorld(this.graphics);
            return;
        }
        if (this.battlePending) {
            // This second call, made while battlePending is set, builds the battle.
            this.enterWar(this.pendingBattleId, true);
            this.battlePending = false;
            return;
        }
        if (key == 32) {
            this.display.showPanel(this.mainMenu);
        } else if (key == 48) {
            this.handleCommand((byte) 49);
        } else {
            this.party[this.leaderIndex].handleKey(key);
        }
        ScriptRule.tryActiveGroup();
        // Stage 0 shows a hint every 60 seconds. enterMap backdates lastHintTime, so the first one
        // comes about 3 seconds after entering.
        if (this.currentStage == 0 && System.currentTimeMillis() - this.lastHintTime >= 60000L) {
            this.lastHintTime = System.currentTimeMillis();
            this.showNamedMessage(randomTip(), "");
        }
        this.drawWorld(this.graphics);
    }

    // 绘制地图各图层与地图上的角色，之后是飘动图片和消息层
    private void drawWorld(Graphics g){
        // The screen is cleared to black every frame, which is all that shows in busyState 2.
        g.setColor(0x0);
        g.fillRect(0, 0, this.screenWidth, this.screenHeight);
        if(this.busyState == 0){
            RoleTemplate.updateAll();
            TileMap tileMap = this.map;
            // Only the visible window of tiles is drawn, stopped at the map's last row and column.
            int endY = tileMap.cameraTileY + tileMap.viewTileH;
            if (endY > tileMap.height) {
              endY = tileMap.height;
            }
            int endX = tileMap.cameraTileX + tileMap.viewTileW;
            if (endX > tileMap.width) {
              endX = tileMap.width;
            }
            byte tileIndex;
            if (tileMap.layers == 1)
            {
              int drawY = tileMap.offsetY;
              for (int row = tileMap.cameraTileY; row < endY; row++) {
                int drawX = tileMap.offsetX;
                for (int col = tileMap.cameraTileX; col < endX; col++)
                {
                  if ((tileIndex = tileMap.tiles[0][row][col]) != -1) {
                        g.drawImage(tileMap.tileImages[tileIndex & 0xff], drawX, 
                              drawY, Graphics.TOP|Graphics.LEFT);
                  }
                  // Each role is painted in the same pass as its tile, so it covers tiles to its
                  // left and above but not those drawn after it.
                  if (RoleTemplate.grid[row][col] != null) {
                        RoleTemplate.grid[row][col].paint(g);
                        g.setClip(0, 0, tileMap.viewW, tileMap.viewH);
                  }
                  drawX += 24;
                }
                drawY += 24;
              }
            }
            else
            {
              // 第二图层按下边对齐，因此多画一行
              int lastRow = endY + 1 > tileMap.height ? tileMap.height : endY + 1;
              // Layer-1 images are anchored at the bottom of their row, so taller pieces reach up
              // over the rows above.
              int bottomY = tileMap.offsetY + 24;
              int drawY = tileMap.offsetY;
              RoleTemplate pending = null;
              if (tileMap.pathMap == null)
              {
                for (int row = tileMap.cameraTileY; row < lastRow; row++)
                {
                  int drawX = tileMap.offsetX;
                  for (int col = tileMap.cameraTileX; col < endX; col++)
                  {
                    // The extra row only draws layer 1; layer 0 stops at the visible end.
                    if ((row < endY) && ((tileIndex = tileMap.tiles[0][row][col]) != -1)) {
                        g.drawImage(tileMap.tileImages[tileIndex & 0xff], 
                            drawX, drawY, Graphics.TOP|Graphics.LEFT);
                    }
                    if ((tileIndex = tileMap.tiles[1][row][col]) != -1) {
                            g.drawImage(tileMap.tileImages[tileIndex & 0xff], 
                              drawX, bottomY, Graphics.BOTTOM|Graphics.LEFT);
                    }
                    drawX += 24;
                  }
                  for (int col = tileMap.cameraTileX; col < endX; col++){
                    if (RoleTemplate.grid[row][col] != null) {
                      // Overhead roles are painted at once. A role without the flag is held and
                      // painted after the rest of the row's roles.
                      if (RoleTemplate.grid[row][col].overhead)
                      {
                        RoleTemplate.grid[row][col].paint(g);
                        g.setClip(0, 0, tileMap.viewW, tileMap.viewH);
                      }
                      else
                      {
                            pending = RoleTemplate.grid[row][col];
                      }
                    }
                  }
                  if (pending != null)
                  {
                    pending.paint(g);
                    pending = null;
                    g.setClip(0, 0, tileMap.viewW, tileMap.viewH);
                  }
                  drawY += 24;
                  bottomY += 24;
                }
              }
              else
              {
                for (int row = tileMap.cameraTileY; row < lastRow; row++)
                {
                  int drawX = tileMap.offsetX;
                  for (int col = tileMap.cameraTileX; col < endX; col++)
                  {
                    if ((row < endY) && ((tileIndex = tileMap.tiles[0][row][col]) != -1)) {
                        g.drawImage(tileMap.tileImages[tileIndex & 0xff], 
                            drawX, drawY, Graphics.TOP|Graphics.LEFT);
                    }
                    if ((tileIndex = tileMap.tiles[1][row][col]) != -1) {
                            g.drawImage(tileMap.tileImages[tileIndex & 0xff], 
                              drawX, bottomY, Graphics.BOTTOM|Graphics.LEFT);
                    }
                    // 可通行格子上叠加路径标记
                    if (tileMap.pathMap[row][col] > 0) {
                        g.drawImage(tileMap.roadImage, drawX, drawY, 
                              Graphics.TOP|Graphics.LEFT);
                    }
                    drawX += 24;
                  }
                  for (int col = tileMap.cameraTileX; col < endX; col++){
                    if (RoleTemplate.grid[row][col] != null) {
                      if (RoleTemplate.grid[row][col].overhead)
                      {
                        RoleTemplate.grid[row][col].paint(g);
                        g.setClip(0, 0, tileMap.viewW, tileMap.viewH);
                      }
                      else
                      {
                            pending = RoleTemplate.grid[row][col];
                      }
                    }
                  }
                  if (pending != null)
                  {
                    pending.paint(g);
                    pending = null;
                    g.setClip(0, 0, tileMap.viewW, tileMap.viewH);
                  }
                  drawY += 24;
                  bottomY += 24;
                }
              }
            }
            // 动画图块每500毫秒换一帧
            if (tileMap.animFrames != null)
            {
              long now = System.currentTimeMillis();
              if (now - tileMap.lastAnimTime >= 500L)
              {
                // animInfo[i] holds the current frame, the frame count, and the tileImages slot to
                // overwrite. With a count of 3 the frames go 0, 1, 2, 0.
                int count = tileMap.animFrames.length;
                for (int i = 0; i < count; ++i)
                {
                  byte frame = tileMap.animInfo[i][0];
                  tileMap.tileImages[tileMap.animInfo[i][2] & 0xff] = 
                        tileMap.animFrames[i][frame];
                  frame = (byte)(frame + 1); if (frame >= tileMap.animInfo[i][1]) {
                        frame = 0;
                  }
                  tileMap.animInfo[i][0] = frame;
                }

                // lastAnimTime only moves when frames are swapped, so each animation advances at most
                // one frame per draw, once 500 ms have passed.
                tileMap.lastAnimTime = now;
              }
            }
              g.setColor(0x0);
              if (this.currentStage== 0)
              {
                // Created here when needed, since releaseResources drops it.
                if (this.random == null) {
                  this.random = new Random();
                }
                if ((this.driftIndex == -1) || (this.driftIndex == -2))
                {
                  // nextInt() % 5 lies in -4..4, so only 0 and 1 start a popup, about 2 chances in
                  // 9 per frame. The value picks driftImages[pick] and driftImages[pick + 2], so at
                  // least four images are needed.
                  int pick = this.random.nextInt() % 5;
                  if ((pick == 0) || (pick == 1))
                  {
                    // State -1 starts the picture just past the right edge of the screen, and -2
                    // starts it 30 pixels left of the camera.
                    if (this.driftIndex == -1)
                      this.driftX = (this.cameraX + this.screenWidth + 24);
                    else {
                      this.driftX = (this.cameraX - 30);
                    }

                    this.driftY = (this.cameraY + 12 + 
                          Math.abs(this.random.nextInt() % (this.screenHeight - 24)));
                    
                    this.driftIndex = (byte)pick;
                  }
                }
                else if (this.driftX + 60 < this.cameraX)
                {
                  // Once a picture is 60 pixels past either edge the pair stops, and the idle
                  // value set here picks the next start side.
                  this.driftIndex = -1;
                }
                else if (this.driftX >= this.cameraX + this.screenWidth + 60)
                  this.driftIndex = -2;
                else
                {
                  // Pictures move one pixel left per frame, and the second image of each pair is
                  // drawn half a screen lower.
                  this.driftX -= 1;
                  this.graphics.drawImage(this.driftImages[this.driftIndex], 
                        this.driftX - this.cameraX, 
                        this.driftY - this.cameraY, Graphics.TOP|Graphics.LEFT);
                  
                  this.graphics.drawImage(this.driftImages[(this.driftIndex + 2)], 
                        this.driftX - this.cameraX, 
                        this.driftY - this.cameraY + (this.screenHeight >> 1), 
                        Graphics.TOP|Graphics.LEFT);
                }
              }
        }
          else if ((this.busyState == 1) && (this.itemList == null) && 
        		(this.memberCard == null) && (this.skillPanel == null))
          {
            // Once every full-screen panel is gone, map drawing resumes from the next frame.
            this.busyState = 0;
          }
          else if (this.busyState == 1) {
            RoleTemplate.updateAll();
          }

        // The message box is drawn last, so it lies over the map and roles.
        if (this.messagePending)
        {
          g.setClip(0, 0, this.screenWidth, this.screenHeight);
          this.messageBox.paint(g);
          this.messagePending = this.messageBox.hasMessages();
        }
    }

    // 随机返回一条提示
    private static String randomTip()
    {
        String[] tips = 
        {
  			"练功太慢？非战斗时按0可获得“神功速成”。",
  			"武器太少？非战斗时按0可开始“武器复制”。",
  			"经验慢涨？非战斗时按0可使战场经验加倍。",
  			"没血没药？非战斗时按0可获得满红满蓝大药。",
  			"没钱买物？非战斗时按0可获得“银行卡”。",
  			"敌人太强？非战斗时按0可获得“核弹”尽情炸。"
        };
        Random rng = new Random();

        // The absolute value of nextInt % 6 picks a tip from 0 to 5, each about equally often.
        return tips[Math.abs(rng.nextInt() % tips.length)];
    }

    /**
     * Draws the loading screen: the text of tip id, wrapped to the screen width, above a bar
     * filled current / whole. Lines are rewrapped only for a new id, and only 5 seconds after the
     * last wrap; otherwise the cached lines stay. Example: current 3 of 12 with a 232-pixel bar
     * fills 58 pixels, drawn 2 pixels shorter inside the frame.
     */
    final void showTip(int id, int current, int whole)
    {
        if ((id != this.lastTip) && (System.currentTimeMillis() - this.lastTipTime >= 5000L))
        {
            Vector tips = new Vector();
            app.ui.GameCanvas.wrapText(tips, new String[] { 
                    "已经装备上的物品显示在人物属性页,不显示在物品栏",
                    "武功及武器类型分为刀剑,棍棒,斧锤三大类",
                    "当使用的武功和装备武器类型相同时,攻击效果会大大提高",
                    "刚开始修炼的武功并不能立即使用,需要修炼到1层才能使用",
                    "不管使用什么武功进行攻击,只有当前所修炼的武功经验可以增加",
                    "物品不能卖,只能扔",
                    "注意观察每个队员是否都有修炼技能和装备武器防具",
                    "战斗中选择待机,每回合可恢复少量HP和SP",
                    "注意观察每个队员是否都有修炼技能和装备武器防具",
                    "用毒可以减少敌人血量，但不能杀死他们"}[id],
            screenWidth - 4);
          tipLines = new String[tips.size()];
          for (int i = 0; i < tipLines.length; ++i) {
            tipLines[i] = ((String)tips.elementAt(i));
          }
          lastTip = (byte)id;
          lastTipTime = System.currentTimeMillis();
        }
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        // The bar sits one font height above the bottom, and the text lines stack upward from just
        // above it.
        int barY = screenHeight - app.ui.GameCanvas.fontHeight;
        int barWidth = screenWidth - 8;
        graphics.setColor(0xffffff);
        
        int lineY = barY - 4;
        for (int i = tipLines.length - 1; i >= 0; --i) {
            graphics.drawString(tipLines[i], 4, lineY, Graphics.BOTTOM|Graphics.LEFT);
            lineY -= app.ui.GameCanvas.fontHeight + 1;
        }
        graphics.setColor(298556);
        graphics.fillRect(4, barY, barWidth, 6);
        current = current * barWidth / whole;
        graphics.setColor(13955732);

        graphics.fillRect(5, barY + 1, current - 2, 4);
        this.display.flush();
    }

    /**
     * Draws digits, '+' and '-' from the glyph sheet at x, y and returns the width used; pos picks
     * the sheet's row. Each glyph is shown by clipping to one cell and offsetting the whole image.
     * '/' is drawn as a font character in black, and any other character is skipped. Example:
     * "-12" with 5-pixel glyphs uses columns 11, 1 and 2 and returns 15.
     */
    final int drawNumber(String str, int x, int y, int pos)
    {
        if (this.digitImage == null)
        {
            this.digitImage = app.ui.GameCanvas.loadImage("/num.png");
            this.digitWidth = (this.digitImage.getWidth() / 12);
            this.digitHeight = (this.digitImage.getHeight() / 3);
        }
        int startX = x;
        int length = str.length();
        int glyphX = 0;
        int shiftY = pos * this.digitHeight;
        for (int k = 0; k < length; k++)
        {
            char c = str.charAt(k);
            if ((c >= '0') && (c <= '9')) {
                glyphX = (c - '0') * this.digitWidth;
            }
            else if (c == '+') {
                glyphX = 10 * this.digitWidth;
            }
            else if (c == '-') {
                glyphX = 11 * this.digitWidth;
            }
            else {
                if (c == '/')
                {
                    this.graphics.setClip(x, y, 32, 32);
                    int color = this.graphics.getColor();
                    this.graphics.setColor(0);
                    this.graphics.drawChar(c, x, y + (this.digitHeight - app.ui.GameCanvas.fontHeight >> 1), Graphics.LEFT|Graphics.TOP);
                    x += app.ui.GameCanvas.font.charWidth(c);
                    this.graphics.setColor(color);
                }
                continue;
            }
            this.graphics.setClip(x, y, this.digitWidth, this.digitHeight);
            this.graphics.drawImage(this.digitImage, x - glyphX, y - shiftY, Graphics.TOP|Graphics.LEFT);
            x += this.digitWidth;
        }
        // The clip is restored to the full screen for the caller.
        this.graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
        return x - startX;
    }

    /**
     * Covers the map with growing black squares, redrawing the world under them each frame, and
     * leaves the screen black. Phase 0 resets the tick, phase 1 grows the squares until drawWipe
     * reports full cover, and phase 3 ends the loop. Both counters are reset afterward so the next
     * transition starts fresh.
     */
    private void playFadeIn(Graphics g)
    {
        while (this.transitionStage < 3) {
            drawWorld(g);
            switch (this.transitionStage) {
            case 0:
                transitionTick = 0;
                this.transitionStage = 1;
                break;
            case 1:
                if (drawWipe(g, this.screenWidth, this.screenHeight, 9, 6, 0, 20, 
                	    true)) 
                {
                    this.transitionStage = 3;
                    transitionTick = 0;
                    g.setColor(0);
                    g.fillRect(0, 0, this.screenWidth, this.screenHeight);
                }
                break;
            case 2:
                this.transitionStage = 3;
                break;
            }

            transitionTick += 1;
            this.display.flush();
            pause(18L);
        }
        transitionTick = 0;
        this.transitionStage = 0;
        g.setColor(0);
        g.fillRect(0, 0, this.screenWidth, this.screenHeight);
    }

    /**
     * Reveals the map with shrinking black squares. Phase 1 draws the world once and blacks it
     * out, and phase 2 shrinks the squares over a fresh frame each tick until drawWipe is done.
     * Outside battle, the map name box stays centred on top in every frame.
     */
    private void playTitleIntro(Graphics g) {
        while (this.transitionStage < 3) {
            switch (this.transitionStage) {
            case 0:
                transitionTick = 0;
                this.transitionStage = 1;
                break;
            case 1:
                drawWorld(g);
                this.transitionStage = 2;
                transitionTick = 0;
                g.setColor(0);
                g.fillRect(0, 0, this.screenWidth, this.screenHeight);
                break;
            case 2:
                drawWorld(g);
                if (drawWipe(g, this.screenWidth, this.screenHeight, 9, 6, 0, 20, 
                	    false)){
                    this.transitionStage = 3;
                }
                break;
            }
            if (!this.inBattle) {
                int centerX = this.screenWidth >> 1;
                int centerY = this.screenHeight >> 1;
                BasePanel.fillBackground(centerX - 60, centerY - 35, 120, 70, g);
                g.setColor(0);
                g.drawString(this.map.mapName, centerX, centerY - app.ui.GameCanvas.halfLineHeight, 
                        Graphics.HCENTER|Graphics.TOP);
            }
            transitionTick += 1;
            this.display.flush();
            pause(18L);
        }
        transitionTick = 0;
        this.transitionStage = 0;
    }

    /**
     * The grid is always 9 rows by 6 columns; rows, cols, sx and sy are not read. The step is a
     * fortieth of a cell, at least 1 px. With grow, black cells grow from each cell centre;
     * otherwise they shrink from full size. Example: a 240 × 320 screen gives 40 × 35 cells with a
     * step of 1, so the shrink ends at tick 20.
     */
    private static boolean drawWipe(Graphics g, int w, int h, int rows, int cols, int sx, int sy, boolean grow)
    {
        g.setColor(0);
        int cellW = w / 6;
        int cellH = h / 9;
        int sxStep = cellW / 40;
        int syStep = cellH / 40;
        if (sxStep < 1) sxStep = 1;
        if (syStep < 1) syStep = 1;

        int insetX = 0;
        int insetY = 0;
        int xsize = 0;
        int ysize = 0;
        if (grow) {
            // Growing squares stay centred in their cell: the inset shrinks by one step and the
            // size grows by two steps per tick.
            insetX = cellW / 2 - transitionTick * sxStep;
            insetY = cellH / 2 - transitionTick * syStep;
            xsize = 2 * transitionTick * sxStep;
            ysize = 2 * transitionTick * syStep;
            if ((insetX <= 0) && (insetY <= 0)) return true;
        }
        else {
            insetY = transitionTick * syStep;
            insetX = transitionTick * sxStep;
            xsize = cellW - 2 * transitionTick * sxStep;
            ysize = cellH - 2 * transitionTick * syStep;
            if ((xsize <= 0) && (ysize <= 0)) return true;
        }
        for (int r = 0; r < 9; r++)
            for (int c = 0; c < 6; c++)
                g.fillRect(insetX + c * cellW, insetY + r * cellH, xsize, ysize);
        return false;
    }

    /**
     * Builds the hero command menu from the unit's state and stats. Move appears only before
     * moving (state 0) and attack always; cure and poison follow the rule below; item, status,
     * options and wait close the list. Before moving, the back key is off. After moving it is on,
     * and onSelect then undoes the move.
     */
    private void showCommandMenu(Monster unit)
    {
        Vector menuItems = new Vector();
        if (unit.state == 0) {
          menuItems.addElement(new Byte((byte)38));
        }

        menuItems.addElement(new Byte((byte)39));
        // This is stats[8] / 4 rounded up; for example 21 gives 6. Entry 40 needs that value
        // within mp and stats[8] of at least 20.
        int cost = unit.stats[8] / 4 + (unit.stats[8] % 4 != 0 ? 1 : 0);
        if ((cost <= unit.mp) && (unit.stats[8] >= 20)) {
          menuItems.addElement(new Byte((byte)40));
        }
        cost = unit.stats[9] / 4 + (unit.stats[9] % 4 != 0 ? 1 : 0);
        if ((cost <= unit.mp) && (unit.stats[9] >= 20)) {
          menuItems.addElement(new Byte((byte)41));
        }
        int count = menuItems.size();
        // Four fixed entries follow the variable ones, so the array needs count + 4 places.
        byte[] menuIds = new byte[count + 4];
        int i = 0;
        for (i = 0; i < menuItems.size(); i++) {
          menuIds[i] = (Byte)menuItems.elementAt(i);
        }menuIds[(i++)] = 42;
        menuIds[(i++)] = 43;
        menuIds[(i++)] = 48;
        menuIds[i] = 44;
        this.actionMenu = new ListMenu(toLabels(menuIds), 
                null, null, menuIds, this.display);
        this.actionMenu.setListener(this);
        if (unit.state == 0)
            this.actionMenu.setSoftKeys((byte)0, (byte)-1);
        else
            this.actionMenu.setSoftKeys((byte)0, (byte)1);
        // More than six entries scroll in a six-row window.
        if (menuIds.length > 6) {
            this.actionMenu.setVisibleRows(6);
        }

        // The width follows the label of entry 1, which is always attack, plus 34 pixels, and the
        // menu sits in the bottom-right corner.
        this.actionMenu.setWidth(app.ui.GameCanvas.font.stringWidth(this.actionMenu.getItem(1)) + 4 + 30);
        this.actionMenu.setPosition(this.screenWidth - this.actionMenu.getWidth(), 
                this.screenHeight - this.actionMenu.getHeight());
        this.display.showPanel(this.actionMenu);
      }
    
    /*装备信息*/
    public final String describeItem(int index, int ownerId)
    {
      // Builds the text shown for a bag item used on a member. Owner 7 is the discard row, which
      // gets no text.
      if (ownerId == 7) {
        return null;
      }
	  // The grid index becomes the bag slot.
	  index += 18;

	  int slot = 0;
	  Item item = null;
	  Item equipped = null;
	  RoleTemplate unit = null;
	  // Owner 45 is the battle item row, so the member is the acting hero. Owners 32 to 37 give
	  // the party index directly.
	  if (ownerId == 45)
	  {
	    unit = this.selectedUnit;
	    for (int i = 0; i < this.partySize; i++) {
	        if (this.party[i] == unit)
	        {
	          slot = i;
	          break;
	        }
	    }
	  }
	  else
	  {
	    slot = ownerId - 32;
	    unit = this.party[slot];
	  }

	  /*装备信息显示*/
	  item = getItem(index);
	  String desc = "";

	  switch (item.kind) {
	  case 0:
	  case 1:
    // Weapons and armor compare the member's current value, with any equipped bonus, to the value
    // with the new item. Example: attack 20 with a +5 weapon equipped and a new +8 weapon gives a
    // before line with 20+5 and an after line with 20+8.
    if(item.attackBonus!=0){
		if ((equipped = getItem(slot * 3)) != null) {
			 desc = (new StringBuffer()).append(desc).append(
			"装备前攻击:").append(unit.stats[1]).append("+").append(equipped.attackBonus)
			.append("\n").toString();
		}
		else {
			 desc = (new StringBuffer()).append(desc).append(
			"装备前攻击:").append(unit.stats[1]).append("\n").toString();
		}
	  desc = (new StringBuffer()).append(desc).append(
			  "装备后攻击:").append(unit.stats[1])
		.append("+").append(item.attackBonus).toString();
    }
	if(item.defenseBonus!=0){
		// A newline separates the attack and defence parts only when an attack part was written.
		if (!desc.equals(""))
			desc = desc + "\n";
		if ((equipped = getItem(slot * 3 + 1)) != null)
		{
			 desc = (new StringBuffer()).append(desc).append(
			"装备前防御:").append(unit.stats[2]).append("+").append(equipped.defenseBonus).append(
			"\n").toString();
			}
			else {
			 desc = (new StringBuffer()).append(desc).append(
					"装备前防御:").append(unit.stats[2]).append("\n").toString();
		}
		desc = (new StringBuffer()).append(desc).append(
		"装备后防御:").append(unit.stats[2])
		.append("+").append(item.defenseBonus).toString();
	  }
		break;
	case 2:
		desc = (new StringBuffer()).append("装备修炼后将学会技能:").append(
				item.name).toString();
	    break;
	case 3:
			// For level 3 items, hpRestore and spRestore are shown as HP and SP regeneration. A newline
			// separates them only when both are present.
			if (item.hpRestore!=0)
			{
			  desc = (new StringBuffer()).append(desc).append(
			  "HP回复+").append(item.hpRestore).toString();
			}
			if (item.spRestore!=0)
			{
			  if (!desc.equals(""))
			    desc = (new StringBuffer()).append(desc).append("\n").toString();
			  desc = (new StringBuffer()).append(desc).append(
			  "SP回复+").append(item.spRestore).toString();
			}
			break;
	case 4:
		desc = item.name;
		break;
	case 5:
		desc = item.description;
		break;
	default:
		break;
	}
	
	return desc;
    }

    /**
     * Applies the item in the given slot to a party member. In battle, the member index is
     * replaced by the position of selectedUnit in the party. If selectedUnit is not in the party,
     * the passed index stays. leaderIndex is switched for the duration so getItem and the item
     * scripts resolve against this member, then it is put back at the end.
     */
    private void useItem(int slot, int member){
        if (inBattle) {
            for (int i = 0; i < partySize; i++) {
                if (selectedUnit == party[i]) {
                    member = i;
                    break;
                }
            }
        }
        byte prev = leaderIndex;
        leaderIndex = (byte) member;
        EquipItem item = getItem(slot);
        // itemTargetIndex lets addHp and addSp find this member outside battle.
        itemTargetIndex = (byte) member;

        switch (item.kind) {
            case 0:
            case 1:
                // The item's own script decides whether this member may equip it.
                boolean canEquip = item.script.check();
                if (canEquip) {
                    // Example: armor used on member 2 lands in slot 1 + 6 = 7.
                    int target = item.kind + member * 3;
                    EquipItem replaced = getItem(target);
                    // The item already in the target slot is read before the move. After the move
                    // it goes back to the grid at its slot - 18 cell.
                    moveItem(slot, target);
                    // The grid cell the item came from is emptied.
                    itemList.clearSlot(slot - 18);
                    ResourceLoader.open("i");
                    if (replaced != null) {
                        itemList.setSlot(replaced.slot - 18, replaced.getImage(), replaced.kind, replaced.name + "\n" + replaced.description, replaced.count, item.kind);
                    }
                    ResourceLoader.close();
                } else {
                    showChoiceDialog("你不能装备该物品", ((byte) 0), ((byte) -1), false, false, true);
                }

                break;

            case 2:
                boolean canStudy = item.script.check();
                if (canStudy) {
                    // Skill books go to the member's third slot. Training restarts for the book's
                    // skill at the level the member already has in it.
                    int target = item.kind + member * 3;
                    EquipItem replaced = getItem(target);
                    moveItem(slot, target);
                    itemList.clearSlot(slot - 18);
                    ResourceLoader.open("i");
                    if (replaced != null) {
                        itemList.setSlot(replaced.slot - 18, replaced.getImage(), replaced.kind, replaced.name + "\n" + replaced.description, replaced.count, item.kind);
                    }
                    ResourceLoader.close();
                    party[member].trainingProgress = 0;
                    party[member].skillId = item.id;
                    party[member].skillLevel = party[member].getSkillLevel(item.id);
                } else {
                    showChoiceDialog("此人能力不够,不适合修炼该技能!", (byte)0, (byte) -1, false, false, true);
                }

                break;

            case 3:
                // Consumables close the grid. The HP and SP calls pop the panel and animate the
                // gain.
                itemList = null;
                activeMenu = null;

                if (candidates != null) candidates = null;
                // hpRestore restores HP and spRestore restores SP. A zero value skips that call.
                if (item.hpRestore != 0) addHp((int) item.hpRestore);
                if (item.spRestore != 0) addSp((int) item.spRestore);

                // count is the stack count here. One use is taken off, and the slot is emptied
                // when the last one goes. Every case below follows this rule.
                if (item.count > 1) item.count--;
                else clearSlot(slot);
                // Outside battle the menu level is left. In battle, using the item costs the turn.
                if (!inBattle) returnFromMenu();
                else endUnitTurn();

                break;

            case 5:
                switch (item.id) {
                    case 93://飞机票
                        itemList = null;
                        activeMenu = null;
                        // Each pack needs one empty cell per kind of item it grants before one
                        // pack is taken.
                        if (hasFreeSlots(2)) {
                            if (item.count > 1) item.count--;
                            else clearSlot(slot);
                            addItem(124,5);
                            addItem(125,5);
                            showChoiceDialog("获得飞机票5个、红蓝罐5个！", ((byte) 0),(byte) -1, true, true, true);
                        }else{
                            showChoiceDialog("背包空间不足，无法使用该物品！", ((byte) 0), (byte) -1, true, true, true);
                        }
                        break;
                    case 94:
                        itemList = null;
                        activeMenu = null;
                        if (hasFreeSlots(4)) {
                            if (item.count > 1) item.count--;
                            else clearSlot(slot);
                            addItem(120,1);
                            addItem(121,2);
                            addItem(122,2);
                            addItem(123,2);
                            showChoiceDialog("获得神功速成1个、战场瞬移2个、武器复制2个、战场经验翻倍2个！", ((byte) 0),(byte) -1, true, true, true);
                        }else{
                            showChoiceDialog("背包空间不足，无法使用该物品！", ((byte) 0), (byte) -1, true, true, true);
                        }
                        break;
                    case 95:
                        itemList = null;
                        activeMenu = null;
                        if (hasFreeSlots(2)) {
                            if (item.count > 1) item.count--;
                            else clearSlot(slot);
                            addItem(118,3);
                            addItem(119,3);
                            showChoiceDialog("获得天手3个、防具复制3个！", ((byte) 0),(byte) -1, true, true, true);
                        }else{
                            showChoiceDialog("背包空间不足，无法使用该物品！", ((byte) 0), (byte) -1, true, true, true);
                        }
                        break;
                    case 96:
                        itemList = null;
                        activeMenu = null;
                        if (hasFreeSlots(3)) {
                            if (item.count > 1) item.count--;
                            else clearSlot(slot);
                            addItem(117,5);
                            addItem(120,1);
                            addItem(127,1);
                            showChoiceDialog("获得脑黑金5个、神功速成1个、核弹1个！", ((byte) 0),(byte) -1, true, true, true);
                        } else {
                            showChoiceDialog("背包空间不足，无法使用该物品！", ((byte) 0), (byte) -1, true, true, true);
                        }
                        break;
                    case 97:
                        itemList = null;
                        activeMenu = null;

                        if (hasFreeSlots(4)) {
                            if (item.count > 1) item.count--;
                            else clearSlot(slot);
                            addItem(126,1);
                            addItem(4,5);
                            addItem(15,5);
                            addItem(16,5);
                            showChoiceDialog("获得银行卡一张，擎天香丹、人参果、灵芝草各10颗！", ((byte) 0),(byte) -1, true, true, true);
                        }else{
                            showChoiceDialog("背包空间不足，无法使用该物品！", ((byte) 0), (byte) -1, true, true, true);
                        }
                        break;
                    case 98:
                        itemList = null;
                        activeMenu = null;
                        if (hasFreeSlots(7)) {
                            if (item.count > 1) item.count--;
                            else clearSlot(slot);
                            addItem(-3, 1);
                            addItem(-4, 1);
                            addItem(-5, 1);
                            addItem(-6, 1);
                            addItem(-7, 1);
                            addItem(-8, 1);
                            addItem(-13, 1);
                            showChoiceDialog("获得七步杀、兰花指、猩劈、七佛棍法、卧龙刀法、小英剑谱、银针指气各一本！", ((byte) 0), (byte) -1, true, true, true);
                        }else{
                            showChoiceDialog("背包空间不足，无法使用该物品！", ((byte) 0), (byte) -1, true, true, true);
                        }
                        break;
                    case 99:
                        itemList = null;
                        activeMenu = null;
                        if (hasFreeSlots(3)) {
                            if (item.count > 1) item.count--;
                            else clearSlot(slot);
                            addItem(-2, 1);
                            addItem(-9, 1);
                            addItem(-10, 1);
                            showChoiceDialog("获得阴风飞花手、剑岚、七溪剑法各一本！", ((byte) 0), (byte) -1, true, true, true);
                        }else{
                            showChoiceDialog("背包空间不足，无法使用该物品！", ((byte) 0), (byte) -1, true, true, true);
                        }
                        break;

                    case 117://脑黑金

                        itemList = null;
                        activeMenu = null;
                        if(inBattle){
                            if(item.count>1)item.count--;
                            else clearSlot(slot);
                            // Doubles this member's damage in runBattleTurn. In battle, member is
                            // the acting hero.
                            party[member].damageMultiplier = 2;
                            showChoiceDialog(party[member].name+"的攻击输出加倍！", ((byte) 0), (byte) -1, true, true, true);
                        }else{
                            showChoiceDialog("战斗中才能使用该物品！", ((byte) 0), (byte) -1, true, true, true);
                        }
                        break;

                    case 118:
                        itemList = null;
                        activeMenu = null;
                        if(!inBattle){
                            if(partySize<6){
                                Vector names = new Vector();
                                Vector roleIds = new Vector();
                                // Offers role ids 1 to 8 that are not in the party and have a
                                // record in the current save slot. With no slot, openSlotStream
                                // gives null and nothing is offered.
                                for (byte roleId = 1; roleId<=8 ; roleId++) {
                                    if(!containsMember(roleId)){
                                        DataInputStream in = openSlotStream(roleId);
                                        if(in==null)continue;
                                        try{
                                            // The role's name follows the first two bytes of its
                                            // record.
                                            in.skipBytes(2);
                                            String name = in.readUTF();
                                            names.addElement(name);
                                            roleIds.addElement(new Byte(roleId));
                                        }catch(Exception e){
                                            e.printStackTrace();
                                        }
                                    }
                                }

                                if(names.size() > 0){
                                    String[] choices = new String[names.size()];
                                    names.copyInto(choices);
                                    // menuKeys runs parallel to choices, so the chosen row maps back
                                    // to its role id.
                                    byte[] menuKeys = new byte[roleIds.size()];
                                    for (int j = 0; j <roleIds.size() ; j++) {
                                        menuKeys[j] = (Byte) roleIds.elementAt(j);
                                    }
                                    joinMenu = new ListMenu(choices, null, "选择入队角色",menuKeys,display);
                                    if(choices.length>4){
                                        joinMenu.setVisibleRows(6);
                                    }else{
                                        joinMenu.setVisibleRows(choices.length+1);
                                    }
                                    joinMenu.setListener(this);
                                    joinMenu.setSoftKeys((byte) 0, (byte) -1);
                                    display.showPanel(joinMenu);
                                    // The card is used up once the choice menu opens, before a
                                    // role is picked.
                                    if(item.count>1)item.count--;
                                    else clearSlot(slot);
                                }else{
                                    showChoiceDialog("暂时没有任何角色可以加入队伍！", ((byte) 0), (byte) -1, true, true, true);
                                }
                            }else{
                                showChoiceDialog("你的队伍已满，不能加入其它队员了！", ((byte) 0), (byte) -1, true, true, true);
                                // This path returns early, so it must restore leaderIndex itself.
                                leaderIndex = prev;
                                return;
                            }
                        }else{
                            showChoiceDialog("战斗中不能使用该物品！", ((byte) 0), (byte) -1, true, true, true);
                        }
                        break;

                    case 119: //防具复制卡
                        itemList = null;
                        activeMenu = null;
                        if(!inBattle){
                            // Reads the member's armor slot. Copying it needs room for one more
                            // such item.
                            Item armour = getItem(1 + member*3);
                            if(armour!=null){
                                if(!lacksRoomFor(armour,1)){
                                    if(item.count > 1) item.count--;
                                    else clearSlot(slot);
                                    addItem(armour.id, 1);
                                    showChoiceDialog("你获得"+ armour.name +"一件!" ,((byte) 0),   (byte) -1, true, true, true);
                                }else showChoiceDialog("背包空间不足，无法复制！", ((byte) 0), (byte) -1, true, true, true);
                            }else showChoiceDialog("你选择的角色没有装备任何防具，无法复制！", ((byte) 0), (byte) -1, true, true, true);
                        }else showChoiceDialog("战斗中不能使用该物品！", ((byte) 0), (byte) -1, true, true, true);
                        break;

                    case 120:
                        itemList = null;
                        activeMenu = null;
                        RoleTemplate role = party[member];
                        if(role.skillId!=0){
                            // Skill levels stop at 10. loadActorAssets runs before the level goes up.
                            if(role.skillLevel < 10){
                                loadActorAssets(role, LevelNames.getConfig(), false);
                                if(item.count>1) item.count--;
                                else clearSlot(slot);
                                LevelNames skill = LevelNames.get(role.skillId);
                                role.skillLevel++;
                                if(role.skillLevel == 1){
                                    role.learnSkill(role.skillId, (byte) 1);
                                    showChoiceDialog(role.name + "学会了" + skill.name, ((byte) 0),   (byte) -1, true, true, true);
                                }
                                else {
                                    role.upgradeSkill(role.skillId);
                                    showChoiceDialog(role.name + "所修炼的技能" + skill.name + "升到了" + role.skillLevel + "层", ((byte) 0), (byte) -1, true, true, true);
                                }

                                // Each new level also raises the member's mastery of the skill's
                                // type by 2.
                                role.raiseMastery(skill.type, 2);

                            }
                            else showChoiceDialog(role.name+"正修炼技能的技能已经是最高级了，无法再提高！", ((byte) 0), (byte) -1, true, true, true);
                        }else showChoiceDialog(role.name+"尚未修炼任何技能！", ((byte) 0), (byte) -1, true, true, true);
                        break;
                    case 121:
                        itemList = null;
                        activeMenu = null;
                        if(inBattle){
                            // fullMove makes handleCommand's move range 10 for this unit.
                            selectedUnit.fullMove = true;
                            if(item.count>1) item.count--;
                            else clearSlot(slot);
                            showChoiceDialog(selectedUnit.name + "的移动力变为100", ((byte) 0),   (byte) -1, true, true, true);
                        }else showChoiceDialog("战斗中才能使用该物品！", ((byte) 0), (byte) -1, true, true, true);
                        break;
                    case 122:
                        itemList = null;
                        activeMenu = null;
                        if(!inBattle){
                            Item weapon =  getItem(member*3);
                            if(weapon!=null){
                                if(!lacksRoomFor(weapon, 1)){
                                    if(item.count > 1) item.count--;
                                    else clearSlot(slot);
                                    addItem(weapon.id, 1);
                                    showChoiceDialog("你获得"+weapon.name +"一把!",((byte) 0),   (byte) -1, true, true, true);
                                }else showChoiceDialog("背包空间不足，无法复制！", ((byte) 0), (byte) -1, true, true, true);
                            }else showChoiceDialog("你选择的角色没有装备任何武器，无法复制！", ((byte) 0), (byte) -1, true, true, true);
                        }else showChoiceDialog("战斗中不能使用该物品！", ((byte) 0), (byte) -1, true, true, true);
                        break;
                    case 123://战场经验翻倍
                        if(inBattle){
                            if(item.count>1) item.count--;
                            else clearSlot(slot);
                            // Doubles the experience from hits and from victory for the rest of
                            // this battle.
                            expMultiplier = 2;
                            itemList = null;
                            activeMenu = null;
                            showChoiceDialog("该场战斗所有人获得经验加倍！",((byte) 0),   (byte) -1, true, true, true);
                        }
                        break;
                    case 124://飞机票
                        if(!inBattle){
                            itemList =null;
                            activeMenu = null;
                            // Parses the scene list if needed. The item is used up once the menu
                            // shows.
                            loadJumpers();
                            sceneMenu = new ListMenu(sceneLabels, null, "选择场景", null, display);
                            sceneMenu.setVisibleRows(6);
                            sceneMenu.setListener(this);
                            sceneMenu.setSoftKeys((byte) 0, (byte) -1);
                            display.showPanel(sceneMenu);
                            if(item.count>1) item.count--;
                            else clearSlot(slot);
                        }
                        break;
                    case 125://红蓝罐
                        // In battle the refill ends the turn first. Then every member goes to 100
                        // HP and MP.
                        if(inBattle) endUnitTurn();
                        for(int i = 0; i < partySize; i++){
                            if(party[i] == null) continue;
                            party[i].hp = 100;
                            party[i].mp = 100;
                        }
                        if(item.count>1) item.count--;
                        else clearSlot(slot);
                        itemList =null;
                        activeMenu = null;
                        showChoiceDialog("所有队员生命和体力已全满！",((byte) 0),(byte) -1, true, true, true);
                        break;
                    case 126://银行卡
                        if(inBattle) endUnitTurn();
                        if(item.count>1) item.count--;
                        else clearSlot(slot);
                        itemList = null;
                        activeMenu = null;
                        // Gold is added directly, and in battle the turn ends first.
                        addGold(100);
                        showChoiceDialog("获得金钱100", ((byte) 0),(byte) -1, true, true, true);
                        break;

                    case 127://核弹
                        if(inBattle){
                            if (item.count>1)item.count--;
                            else {
                                clearSlot(slot);
                                itemList.clearSlot(slot-18);
                            }
                            // Counts every enemy as gone, which isSideDefeated checks for any
                            // nonzero argument.
                            aliveEnemies = 0;
                            itemList = null;
                            activeMenu = null;
                            endUnitTurn();
                        }
                        break;
                }
                break;
        }
        // leaderIndex goes back to the leader after every path except the early return above,
        // which restores it itself.
        leaderIndex = prev;
    }

    /**
     * Sends the item in an equipment slot back to the bag. Removing a skill book also stops that
     * member's training. An open member card clears the image of the matching slot and redraws.
     */
    private void unequip(int slot) {
        EquipItem item = getItem(slot);
        clearSlot(slot);
        placeItem(item);
        if (item.kind == 2) {
            int member = slot / 3;
            party[member].skillId = 0;
            party[member].skillLevel = 0;
        }

        if (memberCard != null) {
            ItemCard ic = memberCard;
            // The card's selected slot is turned into a position from 0 to 2 within its member.
            int index = ic.getSelectedSlot() - ic.memberIndex * 3;
            if (index >= 0 && index < 3) {
                ic.slotImages[index] = null;
                ic.setCard((Monster) ic.card, ic.memberIndex);
            }
        }
    }

    /**
     * True when hasTarget is set and the leader stands on x, y. enterMap clears hasTarget.
     */
    public final boolean isTargetAt(int x, int y) {
        return hasTarget && party[leaderIndex].tileX == x && party[leaderIndex].tileY == y;
    }

    /**
     * True when the leader's talk partner is the map role with this id.
     */
    public final boolean isTalkingTo(byte type) {
        SavedCard card = (SavedCard) RoleTemplate.find(type);
        return card != null && party[leaderIndex].talkPartner == card;
    }

    /**
     * True for the confirm answer, false for cancel.
     */
    public final boolean isDialogConfirmed(String question) {
        boolean r = false;

        if (showChoiceDialog(question, (byte) 0, (byte) 1, false, false, true) == 0)
            r = true;

        return r;
    }

    public final boolean hasFlag(int slot, byte val) {
        return flagBytes[slot] == val;
    }

    /**
     * Only filled party indices are checked.
     */
    public final boolean containsMember(byte type) {
        boolean has = false;

        for (int i = 0; i < partySize; i++) {
            if (memberIds[i] == type) {
                has = true;
                break;
            }
        }
        return has;
    }

    /**
     * A role that is not on the map counts as true.
     */
    public static boolean isHpAtMost(byte type, byte v) {
        RoleTemplate role = RoleTemplate.find(type);
        if (role == null){
            return true;
        }

        if (role.hp <= v){
            return true;
        }
        return false;
    }

    /**
     * An argument of 0 is true once no hero is left alive; any other value once no enemy is left.
     */
    public final boolean isSideDefeated(byte v) {
        if (v == 0) {
            if (aliveHeroes == 0)
                return true;
        } else if (aliveEnemies == 0)
            return true;

        return false;
    }

    /**
     * Compares a map role's type with v.
     */
    public static boolean isSameType(byte type, byte v) {
        RoleTemplate role = RoleTemplate.find(type);

        if (role.type == v)
            return true;
        return false;
    }

    public final boolean isFlagBelow(int slot, byte val) {
        return flagBytes[slot] < val;
    }

    public final boolean isFlagAbove(int slot, byte val) {
        return flagBytes[slot] > val;
    }

	/**
	 * Collects from the tile in front of party[0]. When x, y is the tile it faces, gold or an item
	 * is granted once and a mark is stored. Every path returns false.
	 */
	public final boolean collectAt(int x, int y, byte action, short itemId, int count) {
		int frontX = this.party[0].tileX;
		int frontY = this.party[0].tileY;
		int direction;
		// Facing 3 looks at y - 1, 2 at y + 1, 1 at x - 1 and 0 at x + 1. A front tile off the map
		// ends the call.
		if ((direction = this.party[0].direction) == 3) {
			if (--frontY < 0) {
				return false;
			}
		} else if (direction == 2) {
			frontY++;
			if (frontY >= map.height) {
				return false;
			}
		} else if (direction == 1) {
			if (--frontX < 0) {
				return false;
			}
		} else if (direction == 0) {
			frontX++;
			if (frontX >= map.width) {
				return false;
			}
		}
		if (x == frontX && y == frontY) {
			// map id, tile position and marker kind packed into one int
			int key = currentStage << 24 | ByteDecoder.encode(x) << 16 | ByteDecoder.encode(y) << 8;
			if (visitedMarks != null) {
				// A mark of kind 1 or 2 on this tile means it was already collected.
				int key2 = key | 1;
				int key3 = key | 2;
				for (int i = 0; i < visitedMarks.length; i++) {
					if (visitedMarks[i] == key2 || visitedMarks[i] == key3) {
						return false;
					}
				}
				int[] marks = new int[visitedMarks.length + 1];
				System.arraycopy(visitedMarks, 0, marks, 0, visitedMarks.length);
				// The new mark keeps this call's action in its low byte. applyTiles reopens kind-1
				// tiles when the stage is entered again.
				marks[marks.length - 1] = key | action;
				visitedMarks = marks;
			} else {
				visitedMarks = new int[1];
				visitedMarks[0] = key | action;
			}
			String itemTip = "";
			String text;
			if (itemId == 0) {
				// Item id 0 grants count gold instead of an item.
				gold += count;
				text = itemTip + "" + count;
			} else {
				Item item = Item.getItem((byte) itemId);
				addItem(itemId, count);
				text = itemTip + item.name + count + "";
			}
			if (action == 1) {
				// The opened tile goes on layer 0 of one-layer maps and on layer 1 otherwise, as
				// applyTiles does.
				if (map.layers == 1) {
					map.setTile(x, y, 0, map.openedTile);
				} else {
					map.setTile(x, y, 1, map.openedTile);
				}
			}
			showChoiceDialog(
					text,
					(byte) 0, (byte) -1, false, false, true);
		}
		return false;
	}

	/**
	 * True when the role stands within one tile of the leader in any direction, diagonals
	 * included. It also prepares pendingMark from the role's home tile with kind 17 for
	 * awardVictory.
	 */
	public final boolean isInReach(byte roleId)
	{
		RoleTemplate role = RoleTemplate.find(roleId);
		if (role != null)
		{
			RoleTemplate leader = this.party[this.leaderIndex];
			if (role.tileX >= leader.tileX - 1 && role.tileX <= leader.tileX + 1 && role.tileY >= leader.tileY - 1 && role.tileY <= leader.tileY + 1)
			{
				pendingMark = 0;
				pendingMark = this.currentStage << 24;
				pendingMark |= ByteDecoder.encode(role.homeX) << 16;
				pendingMark |= ByteDecoder.encode(role.homeY) << 8;
				pendingMark |= 0x11;
				return true;
			}
		}
		return false;
	}

	/**
	 * Checks only the first stack with this id, equipped items included.
	 */
	public final boolean hasItemCount(byte itemId, byte count)
	{
		EquipItem owned = findItemById((int) itemId);
		if (owned != null && owned.count >= count)
		{
			return true;
		}
		return false;
	}

	/**
	 * Builds the same mark as isInReach, but the role must be the leader's talk partner.
	 */
	public final boolean isCurrentTarget(byte roleId)
	{
		RoleTemplate role = (SavedCard) RoleTemplate.find(roleId);
		if (role != null && this.party[this.leaderIndex].talkPartner == role)
		{
			pendingMark = 0;
			pendingMark = this.currentStage << 24;
			pendingMark |= ByteDecoder.encode(role.homeX) << 16;
			pendingMark |= ByteDecoder.encode(role.homeY) << 8;
			pendingMark |= 0x11;
			return true;
		}
		return false;
	}

	/**
	 * A count of 0 asks for no such item at all. Any other count asks for at least that many in
	 * the first stack found.
	 */
	public final boolean checkItemCount(byte itemId, byte count)
	{
		EquipItem owned = findItemById((int) itemId);
		if (count == 0)
		{
			if (owned == null)
			{
				return true;
			}
		}
		else
		{
			if (owned != null)
			{
				if (owned.count >= count)
				{
					return true;
				}
				return false;
			}
		}
		return false;
	}

	/**
	 * Looks at the three equipment slots of each member with this role id.
	 */
	public final boolean hasRoleWithItem(byte roleId, byte itemId) {
		for (int i = 0; i < this.partySize; i++) {
			if (this.party[i] != null && this.party[i].id == roleId) {
				int first = i * 3;
				for (int j = first; j < first + 3; j++) {
					Item item;
					if ((item = getItem(j)) != null && item.id == itemId) {
						return true;
					}
				}
			}
		}
		return false;
	}

	public final boolean partyAtLeast(byte count)
	{
		if (this.partySize >= count)
		{
			return true;
		}
		return false;
	}

	public final boolean partyBelow(byte count)
	{
		if (this.partySize < count)
		{
			return true;
		}
		return false;
	}

	/**
	 * Asks with a style-5 dialog. On confirm it runs the purchase loop for mapIndex and returns
	 * whether it succeeded; declining gives false.
	 */
	public final boolean confirmAndStart(String prompt, byte mapIndex) {
		inDialog = true;
		if (showChoiceDialog(prompt,
				(byte) 0, (byte) 1, true, true, true) == 0) {
			BusyLock.acquire();
			boolean done1 = confirmPurchase(mapIndex, 0, display);
			BusyLock.release();
			return done1;
		}
		return false;
	}

	public final void showMessage(String text) {
		messageBox.addMessage(text, 0);
		messagePending = true;
	}

	/**
	 * Moves to stage id with the leader at x, y facing direction. It leaves a running battle
	 * first, then fades out, frees the old map and waits briefly before enterMap. The call made
	 * during the new-game start only clears inPrologue and leaves positions as they are.
	 */
	public final void loadStage(byte id, int x, int y, byte direction)
	{
		if (inBattle)
		{
			leaveBattle();
		}
		this.entryDirection = direction;
		if (!inPrologue)
		{
			this.display.resetKeys();
			playFadeIn(this.graphics);
			releaseResources();
			System.gc();
			pause(250L);
			this.party[leaderIndex].tileX = x;
			this.party[leaderIndex].tileY = y;
			this.party[leaderIndex].setDirection(this.entryDirection);
		}
		else
		{
			inPrologue = false;
		}
		enterMap(id, false);
		returnFromMenu();
	}

	/**
	 * Adds a role to the map. Portrait -1 makes it inactive.
	 */
	public static void registerRole(String name, int id, byte portraitId, byte tileX, byte tileY, byte direction, boolean active)
	{
		RoleTemplate role = new SavedCard(name, id, portraitId, tileX, tileY, direction, active);
		if (portraitId == -1)
		{
			role.active = false;
		}
		RoleTemplate.add(role);
		System.out.println("" + role.name);
	}

	/**
	 * Adds a map role unless a kind-17 mark on this stage sits on its tile, as awardVictory
	 * records after the role is beaten. Each added role counts in aliveEnemies.
	 */
	public final void addRole(String name, int id, byte portraitId, byte tileX, byte tileY, byte direction, boolean active)
	{
		if (this.visitedMarks != null && this.visitedMarks.length > 0)
		{
			for (int j = 0; j < this.visitedMarks.length; j++)
			{
				if (this.visitedMarks[j] >>> 24 == this.currentStage && (this.visitedMarks[j] & 0xff) == 17)
				{
					int markX = ByteDecoder.toUnsigned(this.visitedMarks[j] >> 16 & 0xff);
					int markY = ByteDecoder.toUnsigned(this.visitedMarks[j] >> 8 & 0xff);
					if (markX == tileX && markY == tileY)
					{
						System.out.println("return");
						return;
					}
				}
			}
		}
		RoleTemplate.add(new SavedCard(name, id, portraitId, tileX, tileY, direction, active));
		this.aliveEnemies++;
	}

	/**
	 * Shows text paged under the role's name, with its portrait when one loads, and redraws until
	 * the pager shuts. A missing role skips straight to leaving the menu.
	 */
	public final void showInfoDialog(int roleId, String text, byte iconAlign)
	{
		RoleTemplate role = RoleTemplate.find(roleId);
		if (role != null)
		{
			TextPager pager = new TextPager(this.display, true);
			pager.setListener(this);
			pager.setText("#" + role.name + ":\n" + text, 3, true);
			Image img;
			if (role.portraitId != -1 && (img = role.getPortrait()) != null)
			{
				pager.setIcon(img, iconAlign);
			}
			this.display.showPanel(pager);
			while (!pager.isShut())
			{
				this.drawWorld(this.graphics);
				this.display.flush();
				if (pager.finished)
				{
					pager.finished = false;
					this.display.popPanel();
				}
				try
				{
					Thread.sleep(18L);
				}
				catch (final Exception ex)
				{
					ex.printStackTrace();
				}
			}
		}
		returnFromMenu();
	}

	/**
	 * Restores the talk partner's own state and clears the link before leaving the menu.
	 */
	public final void endTalk()
	{
		if (this.party[this.leaderIndex].talkPartner != null)
		{
			((SavedCard) this.party[this.leaderIndex].talkPartner).restore();
			this.party[this.leaderIndex].talkPartner = null;
		}
		returnFromMenu();
	}

	public final void showSlotMenu(int itemId, int slot)
	{
		openSlotMenu(itemId, slot, 1);
	}

	/**
	 * Adds item n as a shop offer in grid cell n2. The cell is labelled with n3 in paid mode or
	 * with the price otherwise, and also shows the count already owned. The first call, made while
	 * no grid exists, builds a 30-cell grid, its buy menu and the candidates list. An unknown id
	 * adds nothing.
	 */
	private void openSlotMenu(final int n, final int n2, final int n3) {
		try {
			if (itemList == null) {
				activeMenu = new ListMenu(toLabels(menuItemIds), null, null, menuItemIds, display);
				// One entry alone is too short to be drawn: two rows, as other one-entry menus.
				activeMenu.setVisibleRows(2);
				activeMenu.setListener(this);
				activeMenu.setSoftKeys((byte) 0, (byte) 1);
				itemList = new ImageGrid(display, 0, 0, display.screenWidth, (display.screenHeight >> 1) + (display.screenHeight >> 2), 20, 20, 30, activeMenu, this);
				// expandPaths marks the grid as the shop, which onSelect checks when the grid is
				// closed.
				itemList.expandPaths = true;
				candidates = new Vector();
			}
			final Item item;
			if ((item = Item.getItem((byte) n)) != null) {
				final EquipItem b1;
				final byte b2 = ((b1 = findItemById(n)) == null) ? 0 : b1.count;
				// The pack is opened only if none is open. closeMenu closes it after the offers
				// are added.
				if (ResourceLoader.packFolder == null) {
					ResourceLoader.open("");
				}
				if (busy) {
					itemList.setSlot(n2, ResourceLoader.loadImage(item.imageId + ".png"), 2,
							"#" + item.name + "" + n3 + "" + "$\n" + item.description, b2, item.kind);
				}
				else {
					itemList.setSlot(n2, ResourceLoader.loadImage(item.imageId + ".png"), item.price,
							"#" + item.name + "" + item.price + "" + "$\n" + item.description, b2, item.kind);
				}
				candidates.addElement(item);
			}
		}
		catch (Exception ex) {
			showException("", ex);
		}
	}

	/**
	 * Shows the shop grid built by openSlotMenu, blocks map drawing with busyState 1 and closes
	 * the resource pack.
	 */
	public final void closeMenu() {
		try {
			if (itemList != null) {
				itemList.setSoftKeys((byte) 0, (byte) 1);
				itemList.setListener(this);
				display.showPanel(itemList);
			}
			busyState = 1;
			ResourceLoader.close();
		}
		catch (Exception ex) {
			showException("", ex);
		}
	}

	private void showException(String prefix, Exception ex) {
		showChoiceDialog(prefix + "" + ex.getMessage() + "\n" + ex.toString(), (byte) 0, (byte) -1, true, true, true);
	}

	public final void setFlag(int slot, byte value) {
		this.flagBytes[slot] = value;
	}

	/**
	 * On confirm, adds role roleId to the end of the party, up to six members. A dismissed member
	 * comes back as it left. Otherwise its record in the current save slot is read, or else a new
	 * member is built from /role.s and gets the starting items in fields 30 to 33, with counts in
	 * fields 34 to 37. The map role with that id is removed first.
	 */
	public final void joinRole(String prompt, byte roleId) {
		if (showChoiceDialog(prompt,
				(byte) 0, (byte) 1, false, false, true) == 0) {
			System.out.println("One role join,id:" + roleId);
			if (this.partySize == 6) {
				showChoiceDialog("\u4f60\u7684\u961f\u4f0d\u4eba\u6570\u592a\u591a,\u4e0d\u80fd\u518d\u52a0\u5165\u65b0\u6210\u5458\u4e86!",
						(byte) 0, (byte) -1, false, false, true);
				return;
			}
			try {
				playFadeIn(this.graphics);
				RoleTemplate role;
				if ((role = RoleTemplate.find(roleId)) != null) {
					RoleTemplate.remove(role);
					System.out.println("" + role.name);
				}
				String[] fields = null;
				if (this.dismissedMembers != null && this.dismissedMembers.containsKey(new Byte(roleId))) {
					this.party[this.partySize] = (Monster) this.dismissedMembers.get(new Byte(roleId));
					this.dismissedMembers.remove(new Byte(roleId));
					role = this.party[this.partySize];
					System.out.println("here1?");
				}
				else {
					DataInputStream in = openSlotStream(roleId);
					if (in != null) {
						this.party[this.partySize] = new Monster(in);
						role = this.party[this.partySize];
						in.close();
						System.out.println("here2");
					}
					else {
						Config config = new Config("/role.s");
						this.party[this.partySize] = new Monster((byte) role.id, role.name, role.portraitId, config);
						fields = config.getStrings(this.party[this.partySize].name);
						System.out.println("here3?");
					}
				}
				// memberIds stays parallel to party, so saveSlot stores this role id.
				this.memberIds[this.partySize] = roleId;
				this.partySize++;
				pause(300L);
				playTitleIntro(this.graphics);
				showChoiceDialog(role.name + "\u5df2\u52a0\u5165\u4f60\u7684\u961f\u4f0d!", (byte) 0, (byte) -1, false, false, true);
				if (fields != null) {
					for (int i = 30; i < 34; i++) {
						byte itemId;
						if ((itemId = Byte.parseByte(fields[i])) != 0) {
							byte count = Byte.parseByte(fields[i + 4]);
							this.addItem((int) itemId, (int) count);
							Item item = Item.getItem(itemId);
							String text = "" + item.name + count;
							text = ((item.kind == 2) ? (text + "") : (text + ""));
							showChoiceDialog(text,
									(byte) 0, (byte) -1, false, false, true);
						}
					}
				}
			}
			catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Adds amount HP to the acting unit in battle, or to the member picked by useItem outside it,
	 * capped at 100. It then floats the actual change for 24 frames, over party[0]'s sprite when
	 * outside battle. Example: 90 HP plus 25 shows +10. A negative amount shows its own minus
	 * sign.
	 */
	public final void addHp(int amount) {
		System.out.println("addHp:" + amount);
		RoleTemplate role;
		if (this.inBattle) {
			role = this.selectedUnit;
		}
		else {
			role = this.party[this.itemTargetIndex];
		}
		// Pops the item panel and waits for the stack to empty before animating.
		this.display.popPanel();
		while (this.display.top() != null) {
			this.drawWorld(this.graphics);
			this.display.flush();
			pause(18L);
		}
		int newHp;
		if ((newHp = role.hp + amount) > 100) {
			newHp = 100;
		}
		int gain = newHp - role.hp;
		role.hp += gain;
		if (!this.inBattle) {
			role = this.party[0];
		}
		int frame = 0;
		boolean running = true;
		while (running) {
			this.drawWorld(this.graphics);
			if (frame >= 24) {
				running = false;
			}
			else {
				int textX = role.sprite.x + 12 - this.cameraX;
				int textY = role.sprite.y + 12 - this.cameraY;
				++frame;
				this.graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
				String text;
				if (gain > 0) {
					text = "+" + gain;
				}
				else {
					text = "" + gain;
				}
				app.ui.GameCanvas.drawText(text, textX, textY - frame, 16777215, 16711680, Graphics.HCENTER|Graphics.BOTTOM, this.graphics);
			}
			this.display.flush();
			pause(18L);
		}
	}

	/**
	 * Same as addHp for MP, in another colour. The text always gets a plus sign.
	 */
	public final void addSp(int amount)
	{
		System.out.println("addSp:" + amount);
		RoleTemplate role;
		if (this.inBattle)
		{
			role = this.selectedUnit;
		}
		else
		{
			role = this.party[this.itemTargetIndex];
		}
		this.display.popPanel();
		while (this.display.top() != null)
		{
			this.drawWorld(this.graphics);
			this.display.flush();
			pause(18L);
		}
		int newMp;
		if ((newMp = role.mp + amount) > 100)
		{
			newMp = 100;
		}
		int gain = newMp - role.mp;
		role.mp += gain;
		if (!this.inBattle)
		{
			role = this.party[0];
		}
		int frame = 0;
		boolean running = true;
		while (running)
		{
			this.drawWorld(this.graphics);
			if (frame >= 24)
			{
				running = false;
			}
			else
			{
				int textX = role.sprite.x + 12 - this.cameraX;
				int textY = role.sprite.y + 12 - this.cameraY;
				++frame;
				this.graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
				app.ui.GameCanvas.drawText("+" + gain, textX, textY - frame, 16777215, 52224, Graphics.HCENTER|Graphics.BOTTOM, this.graphics);
			}
			this.display.flush();
			pause(18L);
		}
	}

	/**
	 * Shows text lines and then offers a paid revival of the battle. Text appears one character
	 * per 80 ms; a confirm key shows the last line in full, and a second confirm ends the text.
	 * After payment the battle restarts from its saved start: starting members on their config
	 * tiles with full HP and MP, and remaining enemies on their start tiles. Declining returns to
	 * display state 0.
	 */
	public final void playEnding()
	{
		showChoiceDialog("", (byte)0, (byte)-1, true, true, true);
		playMusic((byte)1, (byte)-1);
		this.display.setSoftKeys((byte)0, (byte)-1);
		String[] lines = { "", "", "", "" };
		int line = 0;
		int shown = 0;
		// The four lines with 30-pixel spacing, 90 pixels in all, are centred vertically.
		int top = (this.screenHeight - ((app.ui.GameCanvas.fontHeight << 2) + 90) >> 1) + app.ui.GameCanvas.halfLineHeight;
		this.display.resetKeys();
		int curtain = 0;
		while (true)
		{
			int y = top;
			this.graphics.setColor(0);
			// Black lines every second pixel spread down the screen 10 rows per frame.
			for (int i = 0; i < curtain; i += 2)
			{
				this.graphics.drawLine(0, i, this.screenWidth, i);
			}
			if (curtain <= this.screenHeight + 10)
			{
				curtain += 10;
			}
			this.graphics.setColor(16777215);
			for (int j = 0; j <= line; ++j)
			{
				if (j == line)
				{
					this.graphics.setColor(0);
					this.graphics.fillRect(0, y, this.screenWidth, app.ui.GameCanvas.fontHeight);
					this.graphics.setColor(16777215);
					this.graphics.drawString(lines[j].substring(0, shown), this.screenWidth - app.ui.GameCanvas.font.stringWidth(lines[j]) >> 1, y, Graphics.TOP|Graphics.LEFT);
				}
				else
				{
					this.graphics.setColor(0);
					this.graphics.fillRect(0, y, this.screenWidth, app.ui.GameCanvas.fontHeight);
					this.graphics.setColor(16777215);
					this.graphics.drawString(lines[j], this.screenWidth - app.ui.GameCanvas.font.stringWidth(lines[j]) >> 1, y, Graphics.TOP|Graphics.LEFT);
				}
				y += 30;
			}
			int key = this.display.pollKey();
			if (key == 32 || key == 16)
			{
				if (line >= 3)
				{
					break;
				}
				line = 3;
				shown = lines[3].length();
				this.display.resetKeys();
			}
			else
			{
				if (line < 3)
				{
					if (++shown >= lines[line].length())
					{
						++line;
						shown = 0;
					}
				}
				else if (shown < lines[line].length())
				{
					++shown;
				}
				this.display.flush();
				pause(80L);
			}
		}
		this.setActive(false);
		if (this.confirmAndStart("\u8fd8\u6709\u5e0c\u671b\uff01\u4ed8\u8d392\u5143\u5373\u53ef\u5f53\u573a\u590d\u6d3b\u6240\u6709\u89d2\u8272\uff0c\u52a0\u6ee1\u7ea2\u84dd\uff0c\u8fd8\u9644\u8d605\u4e2a\u7ea2\u84dd\u7f50\uff0c\u591a\u723d\u554a\uff01\u540c\u610f\u4ed8\u8d39\u5417\uff1f",
				(byte)4))
		{
			try
			{
				ResourceLoader.open("");
				final Config config = new Config(ResourceLoader.loadData("" + this.pendingBattleId + ""));
				ResourceLoader.close();
				this.aliveHeroes = this.battleStartHeroes;
				// The member list and hero count from battle start undo the losses of this
				// attempt.
				System.arraycopy(this.savedBattleMembers, 0, this.battleMembers, 0, this.savedBattleMembers.length);
				final String[] array2 = config.getStrings("");
				for (int num5 = 0; num5 < this.partySize; ++num5)
				{
					if (this.battleMembers[num5] == 1)
					{
						this.party[num5].tileX = Integer.parseInt(array2[num5 * 3]);
						this.party[num5].tileY = Integer.parseInt(array2[num5 * 3 + 1]);
						this.party[num5].setDirection(Integer.parseInt(array2[num5 * 3 + 2]));
						this.party[num5].sprite.setX(this.party[num5].tileX * 24);
						this.party[num5].sprite.setY(this.party[num5].tileY * 24);
						this.party[num5].hp = 100;
						this.party[num5].mp = 100;
						RoleTemplate.add(this.party[num5]);
					}
				}
				for (int n11 = 0; n11 < this.enemies.length; ++n11)
				{
					// Enemies in state 5, defeated but still in the array, are left out.
					if (this.enemies[n11] != null && this.enemies[n11].state != 5)
					{
						final String string = "" + (n11 + 1);
						this.enemies[n11].sprite.setX(this.enemies[n11].tileX * 24);
						this.enemies[n11].sprite.setY(this.enemies[n11].tileY * 24);
						RoleTemplate.place(this.enemies[n11], Integer.parseInt(config.getField(string, 3)), Integer.parseInt(config.getField(string, 4)));
					}
				}
				if (!this.lacksRoomFor(Item.getItem((byte)125), 5))
				{
					this.addItem(125, 5);
					this.showChoiceDialog("\u83b7\u5f975\u4e2a\u7ea2\u84dd\u7f50", (byte)0, (byte)-1, true, true, true);
				}
				// 100 is more than any living unit count, so resetTurnFlags starts a fresh round.
				this.actedUnits = 100;
				this.resetTurnFlags();
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
			this.setActive(true);
			this.showChoiceDialog("\u6240\u6709\u89d2\u8272\u5df2\u7ecf\u590d\u6d3b\uff01", (byte)0, (byte)-1, true, true, true);
			return;
		}
		this.showChoiceDialog("\u89d2\u8272\u5df2\u6b7b\uff0c\u5927\u4fa0\u8bf7\u63d0\u8fdb\u5ea6", (byte)0, (byte)-1, true, true, true);
		this.display.setState((byte)0);
	}

	/**
	 * Shares battleExp among surviving heroes as battleExp * (1 + n) / (2n) * expMultiplier for n
	 * survivors. With 100 and two survivors each gets 75; one survivor gets 100. Level-ups refill
	 * HP and MP. A pending role mark is stored before the battle is left.
	 */
	public final void awardVictory() {
		this.selectedUnit = null;
		showChoiceDialog("", (byte) 0, (byte) -1, true, true, true);
		if (pendingBattleId != 130) {
			showChoiceDialog(randomTip(), (byte) 0, (byte) -1, true, true, true);
		}
		int expGain = battleExp * (1 + aliveHeroes) / (2 * aliveHeroes) * expMultiplier;
		for (int i = 0; i < battleMembers.length; i++) {
			if (battleMembers[i] == 1) {
				party[i].exp += expGain;
				scrollToSprite(party[i], 6);
				String text = party[i].name + "" + expGain + "";
				if (levelUp(party[i])) {
					text = text + "\n\u7b49\u7ea7\u63d0\u5347\u5230\u4e86" + party[i].stats[0] + "";
					party[i].hp = 100;
					party[i].mp = 100;
				}
				showChoiceDialog(text, (byte) 0, (byte) -1, true, true, true);
			}
		}
		System.out.println("win: " + pendingMark);
		if (pendingMark != 0) {
			if (visitedMarks == null) {
				visitedMarks = new int[1];
				visitedMarks[0] = pendingMark;
			}
			else {
				int[] marks = new int[visitedMarks.length + 1];
				System.arraycopy(visitedMarks, 0, marks, 0, visitedMarks.length);
				marks[marks.length - 1] = pendingMark;
				visitedMarks = marks;
			}
			pendingMark = 0;
		}
		leaveBattle();
	}

	/**
	 * false sets busyState 2, which blanks the screen. true resumes drawing and plays the title
	 * transition.
	 */
	public final void setActive(final boolean active) {
		this.busyState = (byte) (active ? 0 : 2);
		if (this.busyState == 0) {
			playTitleIntro(this.graphics);
		}
	}

	/**
	 * Draws one frame and then sleeps for millis.
	 */
	public final void pauseFor(final long millis) {
		try {
			this.drawWorld(this.graphics);
			this.display.flush();
			Thread.sleep(millis);
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public static void setUnitAnimation(final byte who, final byte animationId) {
		RoleTemplate.find(who).setAnimation(Animation.load("" + animationId, false));
	}


    /**
     * Plays a unit's attack animation frames times, each play followed by the skill effect when
     * skillId has data. The unit is marked not ready until the last play ends, and then it idles.
     * An unknown role is ignored.
     */
    public final void playSkillAnimation(byte who, byte frames, byte skillId, byte level) {
        RoleTemplate unit = RoleTemplate.find(who);
        if (unit == null) {
            return;
        }
        unit.ready = false;
        LevelNames skill = LevelNames.get(skillId);
        byte[][] area = null;
        if (skill != null) {
            area = skill.computeArea((byte) unit.tileX, (byte) unit.tileY, (byte) unit.direction, level, (byte) map.width, (byte) map.height);
            System.out.println(new StringBuffer().append(skill.name).append(" curframe:").append(skill.animation.getFrame()).toString());
        }

        unit.startAttack();
        if (selectedUnit != null) {
            selectedUnit.ready = true;
        }
        byte frameIndex = 1;
        boolean effectDone = false;

        while (true) {
            if (unit.sprite.frame >= unit.sprite.frameCount - 1) {
                if (!effectDone) {
                    effectDone = true;
                }
            }
            drawWorld(graphics);

            if ((skill != null) && (effectDone) && (skill.animation.frame != skill.animation.frameCount)) {
                // The effect is drawn once the unit's own animation has reached its last frame
                skill.draw(area, unit.tileX, unit.tileY, (unit.sprite.x - cameraX) + (24 >> 1), (unit.sprite.y - cameraY) + 24, 24, 24, graphics);
                skill.nextFrame();

            } else {
                // While the unit's state is 4 the play is still running. Once it ends, the last
                // play finishes, or the attack and the effect start over.
                if (unit.state != 4) {
                    if (frameIndex == frames) {
                        unit.state = 0;
                        unit.idle();
                        unit.ready = true;

                        if (skill != null) {
                            skill.animation.setFrame((byte) 0);
                        }
                        return;
                    } else {
                        frameIndex++;
                        unit.startAttack();

                        if (skill != null) {
                            skill.animation.setFrame((byte) 0);
                        }
                    }
                }
            }
            display.flush();
            pause(36L);

        }
    }


    public static void setUnitFacing(byte who, byte dir) {
        RoleTemplate unit = RoleTemplate.find(who);
        unit.setDirection(dir);

    }


    /**
     * Moves a unit a number of tiles in a straight line.
     *
     * @param dir 0: x+1, 1: x-1, 2: y+1, 3: y-1
     */
    public final void moveStraight(byte who, boolean onMap, byte dir, byte steps, byte type) {
        Vector path = null;
        byte x = 0, y = 0;
        RoleTemplate unit = RoleTemplate.find(who);
        // The given move type cannot be lower than the unit's own. The unit's type is put back
        // after the walk.
        if (type < unit.moveType) {
            type = (byte) unit.moveType;
        }
        path = new Vector();
        x = (byte) unit.tileX;
        y = (byte) unit.tileY;
        int i = 0;
        switch (dir) {
            // The tiles are listed step by step, so moveUnit walks them without a path finder. A
            // dir outside 0 to 3 gives an empty path.
            case 0:
                for (i = 0; i < steps; i++) {
                    x++;
                    path.addElement(new byte[]{x, y});
                }
                break;
            case 1:
                for (i = 0; i < steps; i++) {
                    x--;
                    path.addElement(new byte[]{x, y});
                }
                break;
            case 2: {
                for (i = 0; i < steps; i++) {
                    y++;
                    path.addElement(new byte[]{x, y});
                }
            }
            break;
            case 3:
                for (i = 0; i < steps; i++) {
                    y--;
                    path.addElement(new byte[]{x, y});
                }
                break;
            default:
                break;
        }
        int oldMoveType = unit.moveType;
        unit.moveType = type;
        moveUnit(null, unit, x, y, null, path, onMap);
        unit.moveType = oldMoveType;
    }


    /**
     * Moves a unit to the target tile along a path found with an A* search.
     */
    public final void moveTo(byte who, boolean onMap, byte targetX, byte targetY, byte type) {
        RoleTemplate unit = RoleTemplate.find(who);
        if (type < unit.moveType) {
            type = (byte) unit.moveType;
        }
        int startX = unit.tileX;
        int startY = unit.tileY;
        Hashtable open = new Hashtable();
        Hashtable closed = new Hashtable();
        Vector path = new Vector();
        // Nodes are keyed by (x << 16) + y. The estimate is the Manhattan distance times 10.
        TileMap.putNode(new PathNode(map, startX, startY, 0, (Math.abs(targetX - startX) + Math.abs(targetY - startY)) * 10), open);
        boolean found = false;
        // Pairs of (dy, dx): up, down, left and right, each costing 10.
        byte[] offsets = {-1, 0, 1, 0, 0, -1, 0, 1};
        while (open.size() > 0) {
            PathNode current = TileMap.findMinNode(open);
            open.remove(new Integer((current.x << 16) + current.y));
            TileMap.putNode(current, closed);
            if (current.x == targetX && current.y == targetY) {
                found = true;
                break;
            }
            for (int i = 0; i < 8; i += 2) {
                int ny;
                int nx;
                // Cells whose walkable value is 1 are blocked. Other units are not checked.
                if ((ny = current.y + offsets[i]) >= 0 && ny < map.height && ((nx = current.x + offsets[i + 1]) != current.x || ny != current.y)
                        && nx >= 0 && nx < map.width && map.walkable[ny][nx] != 1 && TileMap.getNode(nx, ny, closed) == null) {
                    PathNode existing;
                    if ((existing = TileMap.getNode(nx, ny, open)) == null) {
                        int estimate = (Math.abs(targetX - nx) + Math.abs(targetY - ny)) * 10;
                        PathNode node;
                        if (nx != current.x && ny != current.y) {
                            node = new PathNode(map, nx, ny, current.gCost + 14, estimate);
                        } else {
                            node = new PathNode(map, nx, ny, current.gCost + 10, estimate);
                        }
                        node.parent = current;
                        TileMap.putNode(node, open);
                    } else {
                        int cost;
                        if (existing.x != current.x && existing.y != current.y) {
                            cost = current.gCost + 14;
                        } else {
                            cost = current.gCost + 10;
                        }
                        if (existing.gCost > cost) {
                            existing.gCost = cost;
                            existing.parent = current;
                            existing.fCost = existing.gCost + existing.hCost;
                        }
                    }
                }
            }
        }
        Vector reversed = new Vector();
        // With no path found the list stays empty, and the unit stays where it is.
        if (found) {
            // Parents run back from the target, so the list is reversed afterward. It begins at
            // the unit's own tile, which moveUnit skips.
            for (PathNode node = TileMap.getNode(targetX, targetY, closed); node != null; node = node.parent) {
                reversed.addElement(new byte[]{(byte) node.x, (byte) node.y});
            }
        }
        for (int i = reversed.size() - 1; i >= 0; i--) {
            path.addElement(reversed.elementAt(i));
        }
        int oldMoveType = unit.moveType;
        unit.moveType = type;
        moveUnit(null, unit, targetX, targetY, null, path, onMap);
        unit.moveType = oldMoveType;
    }


    public static void clearUnit(byte who) {
        RoleTemplate.remove(who);
    }


    public final void redraw() {
        drawWorld(graphics);
        display.refresh();
    }


    public final void showMessage(String msg, String speaker) {

        showNamedMessage(msg, speaker);

    }


    /**
     * Enters a battle scene. With {@code fromMap} set, the first call only records the scene id.
     */
    public final void enterWar(short sceneID, boolean fromMap) {
        if ((fromMap) && (!battlePending)) {
            // update sees battlePending and calls again, and that second call builds the battle.
            battlePending = true;
            pendingBattleId = sceneID;
            return;
        }

        try {
            inBattle = true;
            pendingBattleId = sceneID;
            expMultiplier = 1;
            trainingMultiplier = 1;

            if (fromMap) {
                returnX = (byte) party[leaderIndex].tileX;
                returnY = (byte) party[leaderIndex].tileY;
                returnFacing = (byte) party[leaderIndex].direction;
            }

            app.ui.ResourceLoader.open("");
            app.ui.data.Config cfg = new app.ui.data.Config(app.ui.ResourceLoader.loadData(new StringBuffer().append("").append(sceneID).append("").toString()));
            app.ui.ResourceLoader.close();
            String[] normal = cfg.getStrings("normal");
            // Field 1 of the normal entry gives the enemy count and field 2 the experience pool.
            battleExp = Integer.parseInt(normal[2]);
            if (fromMap) {
                // Only battles from the map let the player choose members. The other path keeps
                // the battleMembers set before the call, as init does.
                battleMembers = chooseRoles(cfg);
                playFadeIn(graphics);
                System.out.println("goto war,step: 1 OK");

                RoleTemplate.clearAll();
                System.out.println("goto war,step: 2 OK");

                ScriptRule.unload();
                System.out.println("goto war,step: 3 OK");

                RoleTemplate.setMap(map);
                System.out.println("goto war,step: 4 OK");

                RoleTemplate.setWorld(this);
                System.out.println("goto war,step: 5 OK");
            }

            aliveEnemies = Integer.parseInt(normal[1]);
            // Setup steps are one per hero and one per enemy plus four fixed ones. The stepsDone
            // increments below add up to the same total, so run ends. Example: 2 heroes and 3
            // enemies make 9.
            totalSteps = aliveEnemies + aliveHeroes + 4;
            stepsDone = 0;
            // run draws the loading screen on its own thread while setup continues here.
            new Thread(this).start();
            System.gc();
            pause(200L);
            stepsDone++;

            app.ui.data.Config skillConfig = LevelNames.getConfig();
            stepsDone++;
            System.out.println("goto war,step: 6 OK");
            String[] coords = null;
            // Saved so playEnding can restart with the starting members.
            savedBattleMembers = new byte[battleMembers.length];
            System.arraycopy(battleMembers, 0, savedBattleMembers, 0, battleMembers.length);
            battleStartHeroes = aliveHeroes;
            coords = cfg.getStrings("");
            for (int i = 0; i < partySize; i++) {
                if (battleMembers[i] == 1) {
                    if (fromMap) {
                        party[i].resetBattleState();
                    }

                    loadActorAssets(party[i], skillConfig, true);
                    // Hero i takes fields 3i, 3i + 1 and 3i + 2 of the position list as x, y and
                    // facing.
                    party[i].tileX = Integer.parseInt(coords[i * 3]);
                    party[i].tileY = Integer.parseInt(coords[(i * 3) + 1]);
                    party[i].syncPosition();
                    System.out.println(new StringBuffer().append("\u6dfb\u52a0\u6218\u6597\u4eba\u7269:").append(party[i].name).append(" ").append(party[i].tileX).append(" ").append(party[i].tileY).toString());
                    RoleTemplate.add(party[i]);
                    party[i].setDirection(Integer.parseInt(coords[(i * 3) + 2]));
                    stepsDone++;
                    // Team 1 marks heroes. Attacks and target choice compare teams.
                    party[i].team = 1;
                    party[i].actionDone = false;
                }
            }

            System.out.println("goto war,step: 7 OK");

            enemies = new CardTemplate[aliveEnemies];
            for (int i = 0; i < aliveEnemies; i++) {
                // Enemy i is built from the entry named i + 1.
                enemies[i] = new CardTemplate(cfg.getStrings(new StringBuffer().append("").append(i + 1).toString()));
                loadActorAssets(enemies[i], skillConfig, true);

                RoleTemplate.add(enemies[i]);
                if (fromMap) {
                    app.ui.Animation.load(new StringBuffer().append("").append(enemies[i].spriteSet).append("_").append(enemies[i].spriteIndex).append("_0").toString(), false);
                }
                stepsDone++;
            }

            System.out.println("goto war,step: 8 OK");
            System.gc();
            pause(200L);
            stepsDone++;

            leaderIndex = 0;
            if (!fromMap) {
                // In the prologue party[0] is null, which scrollToSprite ignores.
                scrollToSprite(party[leaderIndex], 0);
            }

            returnFromMenu();
            actedUnits = 0;
            // The path finder works on this map's walkable table.
            pathFinder = new AiController((byte) map.width, (byte) map.height, map.walkable, this);
            RoleTemplate.phase = 0;
            stepsDone++;

            app.ui.ResourceLoader.open("");
            ScriptRule.load(app.ui.ResourceLoader.openStream(new StringBuffer().append("").append(sceneID).append("").toString()), this);
            app.ui.ResourceLoader.close();
            System.gc();
            pause(100L);
            System.out.println("goto war,step: 9 OK");

            // The scene's first rule group runs, then group 3 is made active.
            ScriptRule.runFirstGroup();
            ScriptRule.resetActiveGroup(3);


        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Loading screen thread. The tip index is picked once, from 0 to 8.
     */
    public final void run() {
        Random r = new Random();
        int tipIndex = Math.abs(r.nextInt() % 9);
        while (stepsDone < totalSteps) {
            showTip(tipIndex, stepsDone, totalSteps);
            pause(10L);
        }

    }


    /**
     * A negative delta lowers the first stack with this id, equipped ones included, and clears it
     * at 0 or below. A positive delta goes through addItem.
     */
    public final void changeItemCount(byte itemID, byte delta) {
        if (delta < 0) {
            EquipItem item = findItemById(itemID);
            if (item != null) {
                item.count += delta;

                if (item.count <= 0) {
                    clearSlot(item.slot);
                }
            }
        } else {
            addItem(itemID, delta);
        }
    }


    public final void addGold(int amount) {
        gold += amount;
    }


    /**
     * While the map is active, the title transition shows the new name at once.
     */
    public final void setTitle(String title) {
        map.mapName = title;
        if (busyState == 0) {
            playTitleIntro(graphics);
        }
    }

    public static void setUnitName(byte who, String name) {
        RoleTemplate unit = RoleTemplate.find(who);
        if (unit != null) {
            unit.name = name;
        }
    }


    /**
     * @param mode 0 adds {@code val} to the attribute, any other value sets it
     */
    public final void setUnitStat(byte who, byte mode, byte val) {
        RoleTemplate unit = null;
        for (int i = 0; i < partySize; i++) {
            if ((party[i] != null) && (party[i].id == who)) {
                unit = party[i];
                break;
            }
        }
        if (unit == null) {
            unit = RoleTemplate.find(who);
        }
        if (unit != null) {
            if (mode == 0) {
                unit.stats[3] += (val);
            } else {
                unit.stats[3] = (val);
            }
        }
    }


    /**
     * Removes a member from the party and shifts the following members and their item slots down.
     */
    public final void removeUnit(byte who) {
        // Starts at 1, so the leader at index 0 is never removed.
        for (int i = 1; i < partySize; i++) {
            if (memberIds[i] == who) {
                String leftName = party[i] != null ? party[i].name : null;
                playFadeIn(graphics);
                int firstSlot = i * 3;
                // Equipment goes back to the bag before the member is removed.
                for (int k = 0; k < 3; k++) {
                    if (getItem(firstSlot + k) != null) {
                        unequip(firstSlot + k);
                    }
                }
                party[i] = null;
                memberIds[i] = -127;
                partySize--;
                int free = i;

                // partySize has already been lowered, so partySize + 1 is the old size and every
                // later index is visited.
                for (int j = i + 1; j < (partySize + 1); j++) {
                    if (party[j] != null) {
                        party[free] = party[j];
                        memberIds[free] = memberIds[j];
                        party[j] = null;
                        memberIds[j] = -127;
                        for (int k = 0; k < 3; k++) {
                            moveItem(j * 3 + k, free * 3 + k);
                        }
                        free++;
                    }
                }
                playTitleIntro(graphics);

                showChoiceDialog(new StringBuffer().append(leftName).append("").toString(), (byte) 0, (byte) -1, true, true, true);

            }
        }

    }


    /**
     * Shows a choice menu and stores the chosen value for the mission.
     *
     * @param menuItems items separated by '#'
     */
    public final void showMenu(byte missionId, byte baseValue, String title, String menuItems) {
        Vector parts = null;
        String[] items = null;
        int beginIndex = 0;
        int itemCount = 1;
        parts = new Vector();
        // Each '#' ends an entry. "A#B#C" with baseValue 10 gives values 11, 12 and 13, and a
        // trailing '#' adds an empty last entry.
        for (int i = 0; i < menuItems.length(); i++) {
            if (menuItems.charAt(i) == '#') {
                itemCount++;
                parts.addElement(menuItems.substring(beginIndex, i));
                beginIndex = i + 1;
            }
        }
        if (itemCount == 1) {
            parts.addElement(menuItems);
        } else {
            parts.addElement(menuItems.substring(beginIndex, menuItems.length()));
        }

        items = new String[itemCount];
        byte[] values = new byte[itemCount];

        for (int i = 0; i < itemCount; i++) {
            items[i] = (String) parts.elementAt(i);
            values[i] = (byte) (baseValue + 1 + i);
        }

        app.ui.widget.ListMenu menu = new app.ui.widget.ListMenu(items, null, title, values, display);
        if (itemCount < 5) {
            menu.setVisibleRows(itemCount + 1);
        } else {
            menu.setVisibleRows(5);
        }
        menu.setWidth(screenWidth);


        menu.setPosition(0, screenHeight - menu.getHeight());
        menu.setListener(this);

        menu.setSoftKeys((byte) 0, (byte) -1);

        display.showPanel(menu);

        int key;
        // The loop also runs while the menu waits in the queue, so a menu not yet on top still
        // waits for its choice.
        while ((display.top() == menu) || (display.getQueuedPanel() == menu)) {
            if (((key = display.pollKey()) == 32) || (key == 16)) {
                // The chosen value goes straight into the flag for missionId.
                flagBytes[missionId] = menu.getValue();
                display.resetKeys();
                System.out.println(new StringBuffer().append("MissionID: ").append(missionId).append(" --> ").append(menu.getValue()).toString());
                display.popPanel();
            }

            drawWorld(graphics);
            display.flush();
            pause(18L);
        }
    }

    public static void setUnitSprite(byte who, byte spriteIndex) {

        RoleTemplate unit = RoleTemplate.find(who);
        if (unit != null) {
            // Clearing the sheet and sprite makes reloadSprite build them again from spriteIndex.
            unit.spriteIndex = spriteIndex;
            unit.spriteSheet = null;
            unit.sprite = null;
            unit.reloadSprite();
        }

    }


    /**
     * Stores {@code result + 2} for the mission when the gold reaches {@code requiredGold}, else {@code result + 1}.
     */
    public final void setMissionResult(short requiredGold, byte missionId, byte result) {
        // Example: result 4 stores 6 with enough gold and 5 otherwise.
        if (gold >= requiredGold) {
            flagBytes[missionId] = (byte) (result + 2);
        } else {
            flagBytes[missionId] = (byte) (result + 1);
        }
    }


    /**
     * Leaves the battle after a message, without awarding experience or storing a mark.
     */
    public final void endBattle() {
        selectedUnit = null;
        showChoiceDialog("", (byte) 0, (byte) -1, true, true, true);
        System.out.println(new StringBuffer().append("").append(pendingMark).toString());
        leaveBattle();
    }

    /**
     * Gets the graphics target again and restarts LoadingIndicator when bit 0 of globalData[0] is
     * set. It does nothing if the display is not suspended.
     */
    public final void resumeDisplay() {
        if (displaySuspended == false) {
            return;
        }
        graphics = display.getGraphics();
        if ((globalData[0] & 1) != 0) {
            LoadingIndicator.start();
        }
        displaySuspended = false;
    }


    /**
     * Stops LoadingIndicator once. A second call while suspended does nothing.
     */
    public final void suspendDisplay() {
        if (displaySuspended == true) {
            return;
        }
        LoadingIndicator.stop();
        displaySuspended = true;
    }


    /**
     * Runs the purchase dialog loop and returns whether the payment succeeded.
     */
    private boolean confirmPurchase(int sub_index, int userScore, app.ui.GameCanvas d) {
        MIDlet midlet = (GameMIDlet) d.getMidlet();
        String str_index = new StringBuffer().append(sub_index).append("").toString();
        // A missing or empty version becomes "1".
        appVersion = midlet.getAppProperty("MIDlet-Version");
        String appAuth = "";
        try {
            // The property value, or "0" when it is missing or blank, is kept in appCode.
            appAuth = midlet.getAppProperty("").trim();
        } catch (Exception e) {
        }
        if (appAuth != null) {
            if (appAuth.equals("")) {
                appAuth = "0";
            }
        } else {
            appAuth = "0";
        }
        appCode = appAuth;
        if (appVersion == null || appVersion.equals("")) {
            appVersion = "1";
        }

        display = d;
        app.ui.GameCanvas.stopInput();
        // The loop starts in the payment request state.
        menuState = 0x07;
        app.ui.GameCanvas.startInput();

        String apnName = "";
        menuRunning = true;
        while (menuRunning) {
            switch (menuState) {
                case 0x07: {
                    // Existing credit or a successful request both reset the stored credit for
                    // this index and lead to the success state.
                    boolean hasKeyInfo = billing.PurchaseService.hasCredit(str_index, 200);
                    if (hasKeyInfo || billing.PurchaseService.requestPayment(midlet, d, "", "", str_index, str_index, 200)) {
                        billing.PurchaseService.setCredit(str_index, 0);
                        menuState = 0x64;
                    } else {
                        menuState = 0x65;
                    }

                    break;
                }
                case 0x64: {
                    String str = "付费成功，请注意保存您的游戏进度以免数据丢失！";
                    menuRunning = false;
                    showChoiceDialog(str, (byte) 0, (byte) -1, true, true, true);
                    break;
                }

                case 0x65: {
                    // Retrying returns to the request state. Declining ends the loop in state
                    // 0x65, so the method returns false.
                    int n = showChoiceDialog(new StringBuffer().append("付费失败，可能是网络不稳定，是否再试一次？\n").append(apnName).toString(), (byte) 0, (byte) 1, true, true, true);
                    if (n == 0) {
                        menuState = 0x07;
                    } else {
                        menuRunning = false;
                    }
                    break;
                }
                default:
                    break;
            }
            // 200 ms pass between state steps.
            pause(200L);
        }
        if (menuState == 0x64) {
            return true;
        } else {
            return false;
        }
    }

    // Returns 0 when confirmed, 1 when cancelled.
    private int showChoiceDialog(String text, byte defaultAction, byte cancelKey, boolean resetMenuOnConfirm, boolean resetMenuOnCancel, boolean renderIdle) {
        BasePanel dialog;
        if (inDialog) {
            // Style 5 is used once for each time inDialog was set.
            dialog = new TextPanel(text, null, 5, display);
            inDialog = false;
        } else {
            dialog = new TextPanel(text, null, 3, display);
        }
        BasePanel previous = display.top();
        // A panel still sliding out after a pop is not brought back.
        if (previous != null && !previous.visible) {
            previous = null;
        }
        dialog.setListener(this);
        dialog.setSoftKeys((byte) 0, cancelKey);
        display.showPanel(dialog);
        int result = -1;
        while (true) {
            if (result == -1) {
                int key;
                if ((key = display.pollKey()) == 32 || key == 16) {
                    // On confirm, the previous panel comes back unless resetMenuOnConfirm asks to
                    // leave the menu level instead. Cancel does the same with its own flag.
                    if (previous != null && !resetMenuOnConfirm) {
                        display.showPanel(previous);
                    } else {
                        returnFromMenu();
                    }
                    result = 0;
                } else if (cancelKey != -1 && key == 64) {
                    if (previous != null && !resetMenuOnCancel) {
                        display.showPanel(previous);
                    } else {
                        returnFromMenu();
                    }
                    result = 1;
                }
            } else if (display.getQueuedPanel() == null) {
                return result;
            }
            drawWorld(graphics);
            display.flush();
            pause(18L);
        }
    }

    /**
     * Sleeps for delay ms and prints any interruption.
     */
    public static void pause(long delay) {
        try {
            Thread.sleep(delay);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Opens the card of the party index holding member. A unit outside the party opens nothing.
     */
    private void openMemberPanel(Monster member) {
        for (byte i = 0; i < 6; i++) {
            if (party[i] == member) {
                openMemberCard(i);
                return;
            }
        }

    }

    /**
     * Opens the equipment card of a party index with an unequip and info menu. busyState 1 stops
     * map drawing behind it.
     */
    private void openMemberCard(final byte index) {
        try {
            busyState = (byte) 1;
            equipMenu = new ListMenu(new String[]{menuLabels[9], menuLabels[46]}, null, null, new byte[]{9, 46}, display);
            equipMenu.setListener(this);
            equipMenu.setSoftKeys((byte) 0, (byte) 1);
            memberCard = new ItemCard(this, display, screenWidth, screenHeight, equipMenu);
            boolean isBattle = inBattle;
            memberCard.setSoftKeys((byte) -1, (byte) 1);
            memberCard.setListener(this);
            memberCard.setCard(party[index], index);
            display.showPanel(memberCard);
        } catch (Exception ex) {
            showException("", ex);
        }
    }

    /**
     * Acts on the value chosen in a panel. Plain menus run their command through handleCommand,
     * and the item grid opens its pop-up. The sound, party picker, skill, travel and join panels
     * run their own steps.
     */
    public final void onHide(BasePanel panel) {
        if (panel == mainMenu) {
            handleCommand(mainMenu.getValue());
        } else if (panel == activeMenu) {
            handleCommand(activeMenu.getValue());
            if (itemList != null) {
                itemList.closePopup();
            }
        } else if (panel == itemList) {
            itemList.openPopup();
        } else if (panel == systemMenu) {
            handleCommand(systemMenu.getValue());
        } else if (panel == saveMenu) {
            handleCommand(saveMenu.getValue());
        } else if (panel == loadMenu) {
            handleCommand(loadMenu.getValue());
        } else if (panel == soundMenu) {
            // Row 0 turns sound on and row 1 turns it off. Row 2, shown only in battle, asks
            // before quitting to display state 0.
            if (soundMenu.getSelectedIndex() == 0) {
                setSound((byte) 1);
                returnFromMenu();
                return;
            }

            if (soundMenu.getSelectedIndex() == 1) {
                setSound((byte) 0);
                returnFromMenu();
            } else {
                int returnVal = showChoiceDialog("数据将丢失，你确定要退出游戏吗？", (byte) 0, (byte) 1, true, true, true);
                if (returnVal == 0) {
                    soundMenu = null;
                    display.popPanel();
                    playFadeIn(graphics);
                    setActive(false);
                    display.setState((byte) 0);
                }
            }
        } else if (panel == characterInfoMenu) {
            // A -127 row has no member.
            if (characterInfoMenu.getValue() != -127) {
                openMemberCard((byte) characterInfoMenu.getSelectedIndex());
            }

        } else if (panel == skillMenu) {
            if (skillMenu.getValue() != -127) {
                byte index = (byte) skillMenu.getSelectedIndex();
                busyState = (byte) 1;

                Monster member = party[index];
                // The member's skill data is loaded before LevelMenu shows it.
                loadActorAssets(member, LevelNames.getConfig(), false);
                forgetSkillPrompt = new ListMenu(new String[]{menuLabels[47]}, null, "忘记该技能吗?", new byte[]{47}, display);
                forgetSkillPrompt.setVisibleRows(2);
                forgetSkillPrompt.setListener(this);
                forgetSkillPrompt.setSoftKeys((byte) 0, (byte) 1);
                skillPanel = new LevelMenu(this, this.display, member, forgetSkillPrompt);
                skillPanel.setSoftKeys((byte) 0, (byte) 1);
                skillPanel.setListener(this);
                display.showPanel(skillPanel);
            }
        } else if (panel == equipMenu) {
            handleCommand(equipMenu.getValue());
            memberCard.closeOverlay();
        } else if (panel == memberCard) {
            ItemCard battlePanel = memberCard;
            // The card opens its sub-menu only when the selected slot shows an item.
            if (battlePanel.slotImages[battlePanel.selectedSlot] != null) {
                battlePanel.setChild(battlePanel.subMenu);
                battlePanel.subMenu.resetSlide();
                battlePanel.subMenu.invalidate(true, battlePanel.canvas);
                battlePanel.canvas.clearStack();
            }

            battlePanel.canvas.clearStack();
        } else if (panel == skillPanel) {
            LevelMenu skills = skillPanel;
            // Skill id 0 is an empty row, which opens no overlay.
            if (skills.member.skills[skills.selectedIndex] != 0) {
                skills.setChild(skills.overlay);
                skills.overlay.resetSlide();
                skills.overlay.invalidate(true, skills.parentWindow);
                skills.parentWindow.clearStack();
            }

        } else if (panel == dismissMenu) {
            display.popPanel();
            byte select;
            // Role id 0 is the first hero, who cannot leave.
            if ((select = dismissMenu.getValue()) == 0) {
                showChoiceDialog("不是吧,连我你也想T?", (byte) 0, (byte) -1, true, true, true);
            } else if (select != -127) {
                for (int i = 1; i < partySize; i++) {
                    if (memberIds[i] == select) {
                        String msg = "你确定要请\"" + party[i].name + "\"离开队伍吗?";
                        // Confirm leaves the menu level, while cancel restores the previous panel.
                        if (showChoiceDialog(msg, (byte) 0, (byte) 1, true, false, true) == 0) {
                            showInfoDialog(0, party[i].name + ",你先回去吧,过一段时间我再回去找你!", (byte) 0);
                            // Member i owns item slots i*3 to i*3+2. Their items go back to the bag
                            // before the member is stored and the gap is closed.
                            int firstSlot = i * 3;

                            for (int j = 0; j < 3; j++) {
                                if (getItem(firstSlot + j) != null) {
                                    unequip(firstSlot + j);
                                }
                            }
                            if (dismissedMembers == null) {
                                dismissedMembers = new Hashtable();
                            }
                            // Stored by role id, so joinRole can bring back the same member with
                            // its stats.
                            dismissedMembers.put(new Byte(memberIds[i]), party[i]);
                            System.out.println("fall out: " + memberIds[i] + " " + party[i].name);
                            party[i] = null;
                            memberIds[i] = -127;
                            // Close the gap left by the removed member
                            int j = i;
                            // Later members move down one index with their three slots. k stops at
                            // the old partySize because the count is lowered only afterward.
                            for (int k = i + 1; k < partySize; k++) {
                                if (party[k] != null) {
                                    party[j] = party[k];
                                    memberIds[j] = memberIds[k];
                                    party[k] = null;
                                    memberIds[k] = -127;

                                    for (int l = 0; l < 3; l++) {
                                        moveItem(k * 3 + l, j * 3 + l);
                                    }

                                    j++;
                                }
                            }

                            --partySize;
                        }
                        break;
                    }
                }
            }

            dismissMenu = null;
            returnFromMenu();
        } else if (panel == actionMenu) {
            handleCommand(actionMenu.getValue());
        } else if (panel == skillChoiceMenu) {
            // Value 0 is an empty skill row and starts no attack.
            if (skillChoiceMenu.getValue() != 0) {
                runBattleTurn(skillChoiceMenu.getValue());
            }
        } else if (panel == forgetSkillPrompt) {
            handleCommand(forgetSkillPrompt.getValue());
            skillPanel.closeOverlay();
        } else if (panel == sceneMenu) {
            int index = sceneMenu.getSelectedIndex();
            sceneMenu = null;
            display.popPanel();
            // Each scene target row holds four bytes passed in order to loadStage. The labels and the
            // table are dropped afterwards, so they must be rebuilt before this menu opens again.
            loadStage(sceneTargets[index][0], (int) sceneTargets[index][1], (int) sceneTargets[index][2], sceneTargets[index][3]);
            sceneLabels = null;
            sceneTargets = null;
        } else if (panel == joinMenu) {
            // The row's value is the role id to invite.
            byte select = joinMenu.getValue();
            String msg = "你确定要邀请" + joinMenu.getItem(joinMenu.getSelectedIndex()) + "加入队伍吗？";
            joinMenu = null;
            display.popPanel();
            joinRole(msg, select);
        }

    }

    /**
     * Goes back one level from a panel and drops the panel's reference, so a fresh one is built
     * next time.
     */
    public final void onSelect(BasePanel panel) {
        if (panel == mainMenu) {
            returnFromMenu();
        } else if (panel == activeMenu) {
            itemList.closePopup();
        } else if (panel == itemList) {
            activeMenu = null;
            if (candidates != null) {
                candidates = null;
            }

            // Closing the shop grid ends paid mode and leaves the menu. Closing the bag grid
            // returns to the main menu, or in battle to the command menu.
            if (itemList.expandPaths) {
                busy = false;
                itemList = null;
                returnFromMenu();
            } else {
                itemList = null;
                if (inBattle) {
                    returnFromMenu();
                } else {
                    display.showPanel(mainMenu);
                }
            }
        } else if (panel == systemMenu) {
            systemMenu = null;
            returnFromMenu();
        } else if (panel == saveMenu) {
            returnFromMenu();
        } else if (panel == loadMenu) {
            returnFromMenu();
        } else if (panel == soundMenu) {
            returnFromMenu();
        } else if (panel == characterInfoMenu) {
            display.showPanel(mainMenu);
            characterInfoMenu = null;
        } else if (panel == skillMenu) {
            display.showPanel(mainMenu);
            skillMenu = null;
        } else if (panel == equipMenu) {
            memberCard.closeOverlay();
        } else if (panel == memberCard) {
            if (inBattle) {
                memberCard = null;
                characterInfoMenu = null;
                returnFromMenu();
            } else {
                memberCard = null;
                display.showPanel(characterInfoMenu);
            }
        } else {
            // In battle the skill panel is not closed this way.
            if (panel == skillPanel) {
                if (!inBattle) {
                    LevelNames.clearCache();
                    skillPanel = null;
                    display.showPanel(skillMenu);
                }
            } else if (panel == dismissMenu) {
                dismissMenu = null;
                display.showPanel(mainMenu);
            } else if (panel == actionMenu) {
                // The action menu closes and the turn ends only once the unit's state is
                // non-zero; state 0 leaves the menu open.
                if (selectedUnit.state != 0) {
                    display.popPanel();
                    actionMenu = null;
                    cancelMove();
                }
            } else if (panel == skillChoiceMenu) {
                // Backing out of the skill list returns to the command menu.
                display.showPanel(actionMenu);
                skillChoiceMenu = null;
            } else if (panel == forgetSkillPrompt) {
                skillPanel.closeOverlay();
            }
        }

    }

    /**
     * A text pager turns to its next page. Any other panel is handled as in onHide.
     */
    public final void onShow(BasePanel panel) {
        if (panel instanceof TextPager) {
            ((TextPager) panel).nextPage();
        } else {
            onHide(panel);
        }

    }

    /**
     * Frees map data and forgets dismissed members.
     */
    public final void release() {
        releaseResources();
        if (dismissedMembers != null) {
            dismissedMembers.clear();
            dismissedMembers = null;
        }

    }

    /**
     * Frees images, caches, roles, scripts and the tile data, then drops the map. drawWorld reads
     * the map in busyState 0, so enterMap must run before the next map frame. resourcesReleased
     * tells it to reload the cursor and the leader's sprite.
     */
    private void releaseResources() {
        driftImages = null;
        random = null;
        digitImage = null;
        Animation.clearCache();
        resourcesReleased = true;
        RoleTemplate.clearAll();
        ScriptRule.unload();
        LevelNames.clearCache();
        TileMap tileMap = this.map;
        tileMap.tileImages = null;
        tileMap.tiles = null;
        tileMap.walkable = null;
        tileMap.animFrames = null;
        tileMap.animInfo = null;
        System.gc();
        this.map = null;
        System.gc();
    }

    /**
     * Labels skills with their levels. Id 0 shows "-".
     */
    public static String[] buildLabels(byte[] ids, byte[] levels) {
        String[] names = new String[ids.length];

        int i;
        for (i = 0; i < names.length; i++) {
            if (ids[i] != 0) {
                names[i] = LevelNames.getName(ids[i]) + " " + levels[i] + "层";
            } else {
                names[i] = "-";
            }
        }

        return names;
    }

    // Marks the entries the caster has too little MP for.
    private static boolean[] markUnaffordable(RoleTemplate caster, byte[] skills, byte[] levels) {
        boolean[] disabled = new boolean[skills.length];

        for (int i = 0; i < disabled.length; i++) {
            LevelNames skill = LevelNames.get(skills[i]);
            // Ids with no data, such as 0, stay enabled.
            if (skill != null) {
                int mpCost = skill.mpCost[levels[i] - 1];
                if (mpCost > caster.mp) {
                    disabled[i] = true;
                }
            }
        }

        return disabled;
    }

    /**
     * Opens the acting hero's skill list, half a screen wide in the top-left corner, with skills
     * it cannot pay for marked disabled. Example: skills 5, 7 and 9 with 9 used last are listed as
     * 9, 5, 7.
     */
    private void showSkillChoice() {
        byte[] skillIds = new byte[selectedUnit.skills.length];
        byte[] skillLevels = new byte[selectedUnit.skillLevels.length];

        System.arraycopy(selectedUnit.skills, 0, skillIds, 0, skillIds.length);

        System.arraycopy(selectedUnit.skillLevels, 0, skillLevels, 0, skillLevels.length);

        // The equipped entry is moved to the top of the list
        if (selectedUnit.lastSkill != 0) {
            for (int i = 0; i < selectedUnit.skills.length; i++) {
                if (selectedUnit.skills[i] == selectedUnit.lastSkill) {
                    for (int j = i; j > 0; j--) {
                        skillIds[j] = skillIds[j - 1];
                        skillLevels[j] = skillLevels[j - 1];
                    }

                    skillIds[0] = selectedUnit.lastSkill;
                    skillLevels[0] = selectedUnit.skillLevels[i];
                    break;
                }
            }
        }

        skillChoiceMenu = new ListMenu(buildLabels(skillIds, skillLevels), markUnaffordable(selectedUnit, skillIds, skillLevels), null, null, skillIds, this.display);
        skillChoiceMenu.setVisibleRows(4);
        skillChoiceMenu.setWidth(this.screenWidth >> 1);
        skillChoiceMenu.setPosition(0, 0);
        skillChoiceMenu.setSoftKeys((byte) 0, (byte) 1);
        skillChoiceMenu.setListener(this);
        display.showPanel(skillChoiceMenu);
    }

    /**
     * Heals an ally within stats[8] / 10 tiles by stats[8] / 2, capped at 100, for stats[8] / 4 MP
     * rounded up. Example: stats[8] of 30 gives range 3, a heal of 15 and a cost of 8. Cancelling
     * the target returns to the command menu.
     */
    private void performCure() {
        int range = selectedUnit.stats[8] / 10;
        byte[][] movementTable = new byte[this.map.height][this.map.width];
        // The buffer holds range * range * 2 tiles.
        byte[][] locations = new byte[range * range << 1][2];
        pathFinder.setMode(2);
        pathFinder.findReachable(movementTable, (byte) selectedUnit.tileX, (byte) selectedUnit.tileY, range, 4, 0, locations);
        map.setPathMap(movementTable);
        this.display.popPanel();
        RoleTemplate target = chooseTarget(false, movementTable);
        map.setPathMap(null);
        if (target != null) {
            byte hpBefore = target.hp;
            target.hp += selectedUnit.stats[8] / 2;
            if (target.hp > 100) {
                target.hp = 100;
            }

            int hpGain = target.hp - hpBefore;
            selectedUnit.mp -= selectedUnit.stats[8] / 4 + (selectedUnit.stats[8] % 4 == 0 ? 0 : 1);
            if (selectedUnit.mp < 0) {
                selectedUnit.mp = 0;
            }

            Animation healFx = Animation.load("cure", false);
            boolean fxRunning = true;
            int floatOffset = 0;

            // Play the effect, then let the gained amount float upwards
            while (fxRunning) {
                // The effect frames play first. Then the gain rises 2 pixels per frame up to 24.
                this.drawWorld(this.graphics);
                if (healFx.frame < healFx.frameCount) {
                    healFx.draw(target.tileX * 24 - this.cameraX + 12, (target.tileY + 1) * 24 - this.cameraY, this.graphics);
                    healFx.nextFrame();
                } else if (floatOffset >= 24) {
                    fxRunning = false;
                } else {
                    int labelX = target.sprite.x + 12 - this.cameraX;
                    int labelY = target.sprite.y + 12 - this.cameraY;
                    floatOffset += 2;
                    this.graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
                    app.ui.GameCanvas.drawText("+" + hpGain, labelX, labelY - floatOffset, 16777215, 16711680, 33, this.graphics);
                }

                this.display.flush();
                pause(72L);
            }

            healFx.setFrame((byte) 0);
            endUnitTurn();
        } else {
            showCommandMenu((Monster) selectedUnit);
            scrollToSprite(selectedUnit, 6);
        }
    }

    /**
     * Deals stats[9] / 4 through takeDamage to an enemy within stats[9] / 10 tiles, for stats[9] /
     * 4 MP rounded up. Example: stats[9] of 22 gives damage 5, range 2 and a cost of 6.
     */
    private void performPoison() {
        int range = selectedUnit.stats[9] / 10;
        byte[][] movementTable = new byte[this.map.height][this.map.width];
        byte[][] locations = new byte[range * range << 1][2];
        pathFinder.setMode(2);
        pathFinder.findReachable(movementTable, (byte) selectedUnit.tileX, (byte) selectedUnit.tileY, range, 4, 0, locations);
        map.setPathMap(movementTable);
        this.display.popPanel();
        RoleTemplate target = chooseTarget(true, movementTable);
        map.setPathMap(null);
        int damage = selectedUnit.stats[9] >> 2;
        if (target != null) {
            selectedUnit.mp -= selectedUnit.stats[9] / 4 + (selectedUnit.stats[9] % 4 == 0 ? 0 : 1);
            if (selectedUnit.mp < 0) {
                selectedUnit.mp = 0;
            }

            target.takeDamage(damage);
            Animation hitFx = Animation.load("poison", false);
            boolean fxRunning = true;
            int floatOffset = 0;

            while (fxRunning) {
                this.drawWorld(this.graphics);
                if (hitFx.frame < hitFx.frameCount) {
                    hitFx.draw(target.tileX * 24 - this.cameraX + 12, target.tileY * 24 - this.cameraY + 24, this.graphics);
                    hitFx.nextFrame();
                } else if (floatOffset >= 24) {
                    fxRunning = false;
                } else {
                    int labelX = target.sprite.x + 12 - this.cameraX;
                    int labelY = target.sprite.y + 12 - this.cameraY;
                    floatOffset += 2;
                    this.graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
                    app.ui.GameCanvas.drawText("-" + damage, labelX, labelY - floatOffset, 16777215, 52224, 33, this.graphics);
                }

                this.display.flush();
                pause(72L);
            }

            hitFx.setFrame((byte) 0);
            endUnitTurn();
        } else {
            showCommandMenu((Monster) selectedUnit);
            scrollToSprite(selectedUnit, 6);
        }
    }

    /**
     * Moves a cursor over tiles marked in moveMap and returns the unit under it on confirm when
     * its team fits allowEnemies. Key 64 returns null. Each move slides 6 pixels per frame, four
     * frames per tile.
     */
    private RoleTemplate chooseTarget(boolean allowEnemies, byte[][] moveMap) {
        display.setSoftKeys((byte) 0, (byte) 1);
        display.clearStack();
        Animation cursor = BasePanel.loadCursor();
        int targetX = selectedUnit.tileX;
        int targetY = selectedUnit.tileY;
        int offsetX = 0;
        int offsetY = 0;
        int drawX = 0;
        int drawY = 0;
        boolean active = true;

        while (active) {
            if (offsetX == 0 && offsetY == 0) {
                // A direction key starts a step and skips this pass's redraw
                switch (display.pollKey()) {
                    case 1:
                        // Only tiles with a positive moveMap value can be entered.
                        if (targetY - 1 >= 0 && moveMap[targetY - 1][targetX] > 0) {
                            offsetY = -24;
                            --targetY;
                        }
                        continue;
                    case 2:
                        if (targetY + 1 < map.height && moveMap[targetY + 1][targetX] > 0) {
                            offsetY = 24;
                            ++targetY;
                        }
                        continue;
                    case 4:
                        if (targetX - 1 >= 0 && moveMap[targetY][targetX - 1] > 0) {
                            offsetX = -24;
                            --targetX;
                        }
                        continue;
                    case 8:
                        if (targetX + 1 < map.width && moveMap[targetY][targetX + 1] > 0) {
                            offsetX = 24;
                            ++targetX;
                        }
                        continue;
                    case 16:
                    case 32: {
                        RoleTemplate unit;
                        if ((unit = RoleTemplate.grid[targetY][targetX]) != null) {
                            if (allowEnemies) {
                                if (unit.team != selectedUnit.team) {
                                    return unit;
                                }
                            } else if (unit.team == selectedUnit.team) {
                                return unit;
                            }
                        }
                        // A tile without a fitting unit keeps the cursor active.
                        break;
                    }
                    case 64:
                        active = false;
                        break;
                    default:
                        break;
                }
            } else {
                // Slide the cursor; past two tiles the camera follows instead
                if (offsetX > 0) {
                    offsetX -= 6;
                    // drawX tracks how far the cursor has slid from its start. Beyond two tiles,
                    // 48 pixels, the camera scrolls instead.
                    if (drawX >= 48) {
                        this.map.setCamera(this.cameraX + 6, this.cameraY);
                    } else {
                        drawX += 6;
                    }
                } else if (offsetX < 0) {
                    offsetX += 6;
                    if (drawX <= -48) {
                        this.map.setCamera(this.cameraX - 6, this.cameraY);
                    } else {
                        drawX -= 6;
                    }
                }

                if (offsetY > 0) {
                    offsetY -= 6;
                    if (drawY >= 48) {
                        this.map.setCamera(this.cameraX, this.cameraY + 6);
                    } else {
                        drawY += 6;
                    }
                } else if (offsetY < 0) {
                    offsetY += 6;
                    if (drawY <= -48) {
                        this.map.setCamera(this.cameraX, this.cameraY - 6);
                    } else {
                        drawY -= 6;
                    }
                }
            }

            drawWorld(graphics);
            cursor.draw(targetX * 24 - this.cameraX - offsetX, targetY * 24 - this.cameraY - offsetY, this.graphics);
            cursor.nextFrame();
            this.display.flush();
            pause(18L);
        }

        return null;
    }

    /**
     * Raises the unit as long as its experience covers expTable for its level, up to level 30.
     * Each gain adds the attribute gains of the level left behind and subtracts that entry.
     * Example: level 3 with 250 exp and expTable[2] of 200 gives level 4 with 50 left. Returns
     * whether any level was gained.
     */
    private static boolean levelUp(RoleTemplate unit) {
        boolean leveled = false;
        System.out.println(unit.name + " exp:" + unit.exp + " , " + expTable[unit.stats[0] - 1]);

        while (unit.stats[0] < 30 && unit.exp >= expTable[unit.stats[0] - 1]) {
            unit.stats[1] += levelUpTable[unit.stats[0] - 1][0];
            unit.stats[2] += levelUpTable[unit.stats[0] - 1][1];
            unit.stats[3] += levelUpTable[unit.stats[0] - 1][2];
            ++unit.stats[0];
            leveled = true;
            // stats[0] has already gone up, so index stats[0] - 2 is the level just left.
            unit.exp -= expTable[unit.stats[0] - 2];
            if (unit.exp < 0) {
                unit.exp = 0;
            }
        }

        return leveled;
    }

   /**
    * Only version 11 is read. Any other version, or a missing or empty record (read as -1),
    * rewrites the store with the current globalData defaults. The stored count must not exceed
    * globalData's four entries.
    */
   public static void loadGlobal(DataInputStream in) {
      try {
         byte version = (byte)in.read();
         byte count;
         if (version == 11) {
            count = in.readByte();

            for(int i = 0; i < count; ++i) {
               globalData[i] = in.readByte();
            }
         } else {
            System.out.println("invalid global rms version! save new data");
            saveGlobal();
         }

      } catch (Exception ex) {
         ex.printStackTrace();
      }
   }

   /**
    * Record layout is version 11, then the length, then one byte per entry. The caller must have
    * the global store open; see setSound.
    */
   private static void saveGlobal() {
      try {
         ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
         DataOutputStream out = new DataOutputStream(byteOut);
         out.writeByte(11);
         out.writeByte(globalData.length);

         for(int i = 0; i < globalData.length; ++i) {
            out.writeByte(globalData[i]);
         }

         app.ui.data.GameConfig.setRecord(byteOut.toByteArray(), 1);
      } catch (Exception ex) {
         ex.printStackTrace();
      }

   }

   /**
    * The new flags are persisted before they take effect. Bit 0 (sound) decides whether the last
    * requested tune is played again or the music is stopped with code 10.
    */
   public static void setSound(byte flags) {
      globalData[0] = flags;
      app.ui.data.GameConfig.open("global000", 1, null);
      saveGlobal();
      app.ui.data.GameConfig.close();
      if ((globalData[0] & 1) != 0) {
         playMusic(currentTune, currentTuneLoops);
      } else {
         LoadingIndicator.silence(10);
      }

   }

   /**
    * The tune is always remembered, even when bit 0 is clear. That way setSound can
    * replay it when the bit is turned on later.
    */
   public static void playMusic(byte tune, byte loop) {
      currentTune = tune;
      currentTuneLoops = loop;
      if ((globalData[0] & 1) != 0) {
         LoadingIndicator.play(tune, loop);
      }

   }

   public static void stopMusic(byte mode) {
      LoadingIndicator.silence(mode);
   }

   /**
    * Reads record 1 in exactly the order saveSlot writes it. The byte stored as the stage comes
    * from currentStage.
    */
   private void loadSlot(int slotIndex) {
      try {
         app.ui.data.GameConfig.open("slot" + slotIndex, 21, null);
         DataInputStream inStream = app.ui.data.GameConfig.getRecordStream(1);
         byte version = inStream.readByte();
         if (version == 1) {
            this.savedStage = inStream.readByte();
            int flagLength = this.flagBytes.length;

            for(int i = 0; i < flagLength; ++i) {
               this.flagBytes[i] = inStream.readByte();
            }

            // Item data is loaded before any EquipItem is built from the record.
            if (Item.getCount() == 0) {
               Item.loadItems(this);
            }

            for(int i = 0; i < 118; ++i) {
               byte itemId = inStream.readByte();
               // -127 marks an empty equipment slot and is stored with no slot or count bytes
               // after it.
               if (itemId != -127) {
                  byte slot = inStream.readByte();
                  byte count = inStream.readByte();
                  this.inventory[i] = new EquipItem(itemId, slot, count);
               }
            }

            // Only member ids are read here. enterMap reads the members themselves from records 2
            // + id.
            this.partySize = inStream.readByte();

            for(int i = 0; i < this.partySize; ++i) {
               this.memberIds[i] = inStream.readByte();
            }

            // The mark count is one byte, read as unsigned.
            int boxCount = app.ui.data.ByteDecoder.toUnsigned(inStream.readByte());
            System.out.println("boxNum: " + boxCount);
            if (boxCount > 0) {
               this.visitedMarks = new int[boxCount];

               for(int i = 0; i < boxCount; ++i) {
                  this.visitedMarks[i] = inStream.readInt();
               }
            }

            this.gold = inStream.readInt();
         } else {
            System.out.println("invalid base rms version,skiped!");
            // A bad version makes the game continue as an unsaved one.
            currentSlot = -1;
         }

         app.ui.data.GameConfig.close();
      } catch (Exception ex) {
         ex.printStackTrace();
         // The store is closed on failure as well.
         app.ui.data.GameConfig.close();
      }

   }

   /**
    * Reads role dataId's record 2 + dataId from the current save slot. It gives null when there is
    * no slot or the record cannot be used.
    */
   private static DataInputStream openSlotStream(byte dataId) {
      if (currentSlot == -1) {
         return null;
      } else {
         app.ui.data.GameConfig.open("slot" + currentSlot, 21, null);
         byte[] recordData = app.ui.data.GameConfig.getRecord(2 + dataId);
         app.ui.data.GameConfig.close();
         return recordData == null || recordData.length <= 1 || recordData[0] > -11 ? null : new DataInputStream(new ByteArrayInputStream(recordData));
      }
   }

   /**
    * Writes the game into slot slotIndex, asking first before overwriting. An unsaved game creates
    * the slot store, a different current slot is copied first so records of roles outside the
    * party carry over, and the same slot is reopened. Record 1 holds the base data, and party and
    * dismissed members follow in their own records. The slot is then flagged used in the global
    * store and becomes current.
    */
   private void saveSlot(int slotIndex) {
      // A used slot asks first. Answer 1, cancel, leaves without saving.
      if (globalData[slotIndex + 1] == 1 && this.showChoiceDialog("要覆盖原来的记录吗?", (byte)0, (byte)1, true, false, true) == 1) {
         return;
      }

      try {
         if (currentSlot == -1) {
            app.ui.data.GameConfig.create("slot" + slotIndex, 21);
         } else if (currentSlot != slotIndex) {
            app.ui.data.GameConfig.copy("slot" + currentSlot, "slot" + slotIndex);
         } else {
            app.ui.data.GameConfig.open("slot" + slotIndex, 21, null);
         }

         ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
         DataOutputStream baseData = new DataOutputStream(byteOut);
         baseData.writeByte(1);
         baseData.writeByte(this.currentStage);

         int i;
         for(i = 0; i < this.flagBytes.length; ++i) {
            baseData.writeByte(this.flagBytes[i]);
         }

         for(i = 0; i < 118; ++i) {
            if (this.inventory[i] != null) {
               baseData.writeByte(this.inventory[i].id);
               baseData.writeByte(this.inventory[i].slot);
               baseData.writeByte(this.inventory[i].count);
            } else {
               // An empty slot stores -127 alone, which loadSlot reads the same way.
               baseData.writeByte(-127);
            }
         }

         baseData.writeByte(this.partySize);

         for(i = 0; i < this.partySize; ++i) {
            baseData.writeByte(this.memberIds[i]);
         }

         if (this.visitedMarks != null) {
            // The mark count is written as one byte.
            baseData.writeByte(app.ui.data.ByteDecoder.encode(this.visitedMarks.length));

            for(i = 0; i < this.visitedMarks.length; ++i) {
               baseData.writeInt(this.visitedMarks[i]);
            }
         } else {
            baseData.writeByte(0);
         }

         baseData.writeInt(this.gold);
         // Record 1 is the base data. Each member then goes to record 2+id, which must equal
         // the member id loadSlot and enterMap use to read it back.
         app.ui.data.GameConfig.setRecord(byteOut.toByteArray(), 1);

         Monster member;
         for(i = 0; i < this.partySize; ++i) {
            ByteArrayOutputStream memberBytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(memberBytes);
            this.party[i].save(out);
            app.ui.data.GameConfig.setRecord(memberBytes.toByteArray(), 2 + this.party[i].id);
         }

         if (this.dismissedMembers != null) {
            Enumeration fallenEnum = this.dismissedMembers.elements();

            while(fallenEnum.hasMoreElements()) {
               member = (Monster)fallenEnum.nextElement();
               ByteArrayOutputStream memberBytes = new ByteArrayOutputStream();
               DataOutputStream out = new DataOutputStream(memberBytes);
               member.save(out);
               app.ui.data.GameConfig.setRecord(memberBytes.toByteArray(), 2 + member.id);
            }
         }

         app.ui.data.GameConfig.close();
         globalData[slotIndex + 1] = 1;
         app.ui.data.GameConfig.open("global000", 1, null);
         saveGlobal();
         app.ui.data.GameConfig.close();
         this.showChoiceDialog("记录已经保存!", (byte)0, (byte)-1, true, true, true);
         currentSlot = (byte)slotIndex;
      } catch (Exception ex) {
         ex.printStackTrace();
         app.ui.data.GameConfig.close();
      }

   }

   /**
    * Attaches to the display, builds the main menu and loads the item table. It then enters the
    * new-game prologue or the saved stage, and starts the display.
    */
   public final void init(app.ui.GameCanvas display) {
      this.display = display;
      this.graphics = display.getGraphics();
      this.screenWidth = display.screenWidth;
      this.screenHeight = display.screenHeight;
      this.messageBox = new app.ui.widget.MessageOverlay(display);
      this.mainMenu = new app.ui.widget.ListMenu(this.toLabels(this.rootMenuIds), null, null, this.rootMenuIds, display);
      // The main menu shows at most six rows.
      this.mainMenu.setVisibleRows(this.mainMenu.getItemCount() > 6 ? 6 : this.mainMenu.getItemCount());
      this.mainMenu.setListener(this);
      if (Item.getCount() == 0) {
         Item.loadItems(this);
      }

      if (this.map == null) {
         if (currentSlot == -1) {
            try {
               // inPrologue keeps enterMap from creating the default hero. The prologue party
               // fills slots 1 and 2 while slot 0 stays null.
               this.inPrologue = true;
               // The prologue map loads with isBattle true, so no map scripts run and the camera
               // is not moved before the battle.
               this.enterMap((byte)13, true);
               app.ui.data.Config config = new app.ui.data.Config("/role.s");
               this.party[this.partySize] = new Monster((byte)19, "柳飞花", (byte)21, config);
               this.memberIds[this.partySize] = 19;
               ++this.partySize;
               this.party[this.partySize] = new Monster((byte)18, "飞天道长", (byte)23, config);
               this.memberIds[this.partySize] = 18;
               ++this.partySize;
               System.gc();
               // The two prologue members fight battle 130, for which awardVictory skips the tip.
               this.aliveHeroes = 2;
               this.battleMembers = new byte[6];
               this.battleMembers[1] = 1;
               this.battleMembers[2] = 1;
               this.enterWar((short)130, false);
            } catch (Exception ex) {
               ex.printStackTrace();
            }
         } else {
            this.enterMap(this.savedStage, false);
         }
      }

      display.begin();
      display.setSoftKeys((byte)3, (byte)-1);
   }

   private String[] toLabels(byte[] ids) {
      String[] labels = new String[ids.length];

      for(int i = 0; i < labels.length; ++i) {
         labels[i] = this.menuLabels[ids[i]];
      }

      return labels;
   }

   private void enterMap(byte stage, boolean isBattle) {
      LoadingIndicator.silence(2);
      this.aliveEnemies = 0;
      // aliveEnemies restarts at 0 for the roles addRole adds on this stage.
      this.cameraX = this.cameraY = 0;
      // currentStage holds the current stage, and saveSlot stores it as the stage to reload.
      this.currentStage = stage;
      String resName = stage + "";
      this.map = new TileMap(resName, this);
      System.gc();
      pause(50L);
      // visible tile count in each direction, with a margin of two tiles
      this.map.viewTileW = this.screenWidth / 24 + 2;
      this.map.viewTileH = this.screenHeight / 24 + 2;
      RoleTemplate.setWorld(this);
      RoleTemplate.setMap(this.map);
      // The party is built only when missing: for a new game, the default hero at tile 12, 5
      // unless in the prologue; for a loaded game, every member record of the current slot.
      if (this.party == null) {
         this.party = new Monster[6];
         if (currentSlot == -1) {
            if (!this.inPrologue) {
               try {
                  System.out.println("new game,create a new player!");
                  app.ui.data.Config attrConfig = new app.ui.data.Config("/role.s");
                  this.party[0] = new Monster((byte)0, "肖狗胜", (byte)0, attrConfig);
                  this.party[0].tileX = 12;
                  this.party[0].tileY = 5;
                  this.party[0].setDirection(1);
               } catch (Exception ex) {
                  ex.printStackTrace();
               }
            }
         } else {
            try {
               System.out.println("read player from slot" + currentSlot + " memberNum:" + this.partySize);
               app.ui.data.GameConfig.open("slot" + currentSlot, 21, null);

               for(int i = 0; i < this.partySize; ++i) {
                  DataInputStream recordStream = app.ui.data.GameConfig.getRecordStream(2 + this.memberIds[i]);
                  this.party[i] = new Monster(recordStream);
               }

               app.ui.data.GameConfig.close();
            } catch (Exception ex) {
               ex.printStackTrace();
            }
         }
      }

      // After releaseResources, the cursor and the leader's sprite must be loaded again.
      if (!isBattle && this.resourcesReleased) {
         System.out.println("从新加载Sprite");
         app.ui.widget.BasePanel.reloadCursor();
         this.party[0].reloadSprite();
         this.party[0].setDirection(this.party[0].direction);
         this.resourcesReleased = false;
      }

      app.ui.Animation.load("faces", false);
      if (!isBattle) {
         RoleTemplate.setPlayer(this.party[this.leaderIndex]);
         this.scrollToSprite(this.party[this.leaderIndex], 0);
      }

      // Only stage 0 has the drifting pictures, four of them.
      if (stage == 0) {
         this.driftImages = new Image[4];
         this.driftImages[0] = app.ui.GameCanvas.loadImage("/c0.png");
         this.driftImages[1] = app.ui.GameCanvas.loadImage("/c1.png");
         this.driftImages[2] = app.ui.GameCanvas.loadImage("/c2.png");
         this.driftImages[3] = app.ui.GameCanvas.loadImage("/c3.png");
      }

      // Collected tiles of this stage are shown open before the scripts run.
      this.applyTiles();
      if (!isBattle) {
         app.ui.ResourceLoader.open("ms");
         ScriptRule.load(app.ui.ResourceLoader.openStream("s" + stage + ".dat"), this);
         app.ui.ResourceLoader.close();
         // Group 3 is set up before loadMapScripts appends to it.
         ScriptRule.resetActiveGroup(3);
         this.loadMapScripts(stage);
         ScriptRule.runFirstGroup();
         this.hasTarget = false;
      }

      if (this.currentStage == 0) {
         this.lastHintTime = System.currentTimeMillis() - 57000L;
      }

   }

   /**
    * Parses /jumper.s only once. Each m0 entry spans 7 fields after the count: fields 2-5 go to
    * sceneTargets and field 6 is the label.
    */
   private void loadJumpers() {
      try {
         if (this.sceneLabels == null) {
            app.ui.data.Config config = new app.ui.data.Config("/jumper.s");
            String[] entries = config.getStrings("m0");
            int count = Integer.parseInt(entries[0]);
            this.sceneLabels = new String[count];
            this.sceneTargets = new byte[count][4];

            for(int i = 0; i < count; ++i) {
               this.sceneLabels[i] = entries[1 + i * 7 + 6];
               this.sceneTargets[i][0] = Byte.parseByte(entries[1 + i * 7 + 2]);
               this.sceneTargets[i][1] = Byte.parseByte(entries[1 + i * 7 + 3]);
               this.sceneTargets[i][2] = Byte.parseByte(entries[1 + i * 7 + 4]);
               this.sceneTargets[i][3] = Byte.parseByte(entries[1 + i * 7 + 5]);
            }
         }

      } catch (Exception ex) {
         ex.printStackTrace();
      }
   }

   /**
    * Appends one rule per jumper entry to ScriptRule.rules[3]. That group must already exist, so
    * this runs after load and resetActiveGroup. For example, 3 existing rules plus 2 entries give 5.
    */
   private void loadMapScripts(int stage) {
      try {
         String key = "m" + stage;
         app.ui.data.Config config = new app.ui.data.Config("/jumper.s");
         String[] entries = config.getStrings(key);
         int count = Integer.parseInt(entries[0]);
         ScriptRule[] rules = new ScriptRule[count];
         // Stage 0 entries carry an extra label field, seven per entry as loadJumpers reads them.
         // Other stages use six.
         int stride = stage == 0 ? 7 : 6;

         for(int i = 0; i < count; ++i) {
            int[] conditionCounts = {1};
            Vector preconditions = new Vector();
            // Fields 0 and 1 form the rule's condition. Fields 2 to 5, the same four loadJumpers
            // keeps for travel, form its action.
            preconditions.addElement(new Integer(Integer.parseInt(entries[1 + i * stride])));
            preconditions.addElement(new Integer(Integer.parseInt(entries[1 + i * stride + 1])));
            int[] actionCounts = {1};
            Vector actions = new Vector();
            actions.addElement(new Byte(Byte.parseByte(entries[1 + i * stride + 2])));
            actions.addElement(new Byte(Byte.parseByte(entries[1 + i * stride + 3])));
            actions.addElement(new Byte(Byte.parseByte(entries[1 + i * stride + 4])));
            actions.addElement(new Byte(Byte.parseByte(entries[1 + i * stride + 5])));
            rules[i] = new ScriptRule(conditionCounts, new Vector[]{preconditions}, actionCounts, new Vector[]{actions}, this);
         }

         ScriptRule[] existing = ScriptRule.rules[3];
         int oldLength = existing.length;
         ScriptRule[] merged = new ScriptRule[oldLength + count];
         System.arraycopy(existing, 0, merged, 0, oldLength);
         System.arraycopy(rules, 0, merged, oldLength, count);
         ScriptRule.rules[3] = merged;
      } catch (Exception ex) {
         ex.printStackTrace();
      }

   }

   private void applyTiles() {
      if (this.visitedMarks != null && this.visitedMarks.length > 0) {
         // pattern is only printed below.
         int pattern = this.currentStage << 24 & -16777216 | 1;

         // each entry packs stage (bits 24-31), x (16-23), y (8-15) and a state flag (0-7)
         for(int i = 0; i < this.visitedMarks.length; ++i) {
            System.out.println(Integer.toBinaryString(this.visitedMarks[i]) + " , " + Integer.toBinaryString(pattern));
            // Only kind-1 marks of this stage reopen their tile.
            if (this.visitedMarks[i] >>> 24 == this.currentStage && (this.visitedMarks[i] & 255) == 1) {
               int x = this.visitedMarks[i] >> 16 & 255;
               x = app.ui.data.ByteDecoder.toUnsigned(x);
               int y = this.visitedMarks[i] >> 8 & 255;
               y = app.ui.data.ByteDecoder.toUnsigned(y);
               if (this.map.layers == 1) {
                  this.map.setTile(x, y, 0, this.map.openedTile);
               } else {
                  this.map.setTile(x, y, 1, this.map.openedTile);
               }
            }
         }

      }
   }

   /**
    * Ends battle mode, fades out and frees the battle map. After the prologue, the party is reset
    * to one empty index and a centred text shows for 2 seconds. Otherwise the leader goes back to
    * its pre-battle tile, the map is entered again, and all unit states and the selection are
    * cleared.
    */
   private void leaveBattle() {
      this.inBattle = false;
      this.battlePending = false;
      this.display.resetKeys();
      this.playFadeIn(this.graphics);
      this.releaseResources();
      if (this.inPrologue) {
         // With party null, the next enterMap creates the default hero.
         this.party = null;
         this.memberIds = null;
         this.memberIds = new byte[6];

         for(int i = 1; i < 6; ++i) {
            this.memberIds[i] = -127;
         }

         this.partySize = 1;
         pause(500L);
         this.graphics.setColor(16777215);
         this.graphics.drawString("十七年后", this.screenWidth >> 1, this.screenHeight >> 1, 17);
         this.display.flush();
         pause(2000L);
      } else {
         this.party[this.leaderIndex].tileX = this.returnX;
         this.party[this.leaderIndex].tileY = this.returnY;
         this.party[this.leaderIndex].setActive(false);
         this.party[this.leaderIndex].setDirection(this.returnFacing);
         this.enterMap(this.currentStage, false);

         for(int i = 0; i < this.partySize; ++i) {
            if (this.party[i] != null) {
               this.party[i].state = 0;
            }
         }

         if (this.selectedUnit != null) {
            this.selectedUnit.setRange(null);
            this.selectedUnit.actionDone = true;
            this.selectedUnit = null;
         }

         this.returnFromMenu();
      }
   }

   /**
    * Loads the data of every skill the actor knows, and of the skill it trains, into LevelNames,
    * passing keep along.
    */
   private static void loadActorAssets(RoleTemplate actor, app.ui.data.Config config, boolean keep) {
      for(int i = 0; i < actor.skills.length; ++i) {
         if (actor.skills[i] != 0) {
            LevelNames.load(actor.skills[i], config, keep);
         }
      }

      if (actor.skillId != 0) {
         LevelNames.load(actor.skillId, config, keep);
      }

   }
}
