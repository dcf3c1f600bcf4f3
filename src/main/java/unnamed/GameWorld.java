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

public final class GameWorld implements app.ui.widget.WidgetListener, engine.core.Callback, Runnable {
   private String[] menuLabels = new String[]{"人物资料", "物品", "技能", "系统", "返回主菜单", "购买", "使用", "丢弃", "装备", "卸载", "队伍", "(DEBUG)战斗", "(DEBUG)退出战斗", "", "", "", "", "", "", "", "", "保存", "载入", "存档一", "存档二", "存档三", "存档一", "存档二", "存档三", "治疗", "解毒", "离开队伍", "", "", "", "", "", "", "移动", "攻击", "治疗", "用毒", "物品", "状态", "待机", "使用", "装备信息", "忘记", "选项", "拉阔商城"};
   private byte[] rootMenuIds = new byte[]{0, 49, 1, 2, 10, 3};
   private byte[] singleMenuIds = new byte[]{5};
   private byte[] subMenuIds = new byte[]{21, 22, 48, 4};
   private byte[] groupAIds = new byte[]{23, 24, 25};
   private byte[] groupBIds = new byte[]{26, 27, 28};
   engine.core.GameCanvas display;
   private TileMap map;
   private byte activeRole = 0;
   int screenWidth;
   int screenHeight;
   int cameraX;
   int cameraY;
   private app.ui.widget.MessageOverlay messageBox;
   private app.ui.widget.ListMenu rootMenu;
   private app.ui.widget.ListMenu activeMenu;
   private app.ui.widget.ListMenu itemMenu;
   private app.ui.widget.ListMenu heroSprite;
   private app.ui.widget.ListMenu enemySprite;
   private app.ui.widget.ListMenu characterInfoMenu;
   private app.ui.widget.ListMenu skillMenu;
   private app.ui.widget.ListMenu dismissMenu;
   private app.ui.widget.ListMenu formationMenu;
   private app.ui.widget.ListMenu forgetSkillPrompt;
   private app.ui.widget.ListMenu frameSprite;
   private app.ui.widget.ListMenu backMenu;
   private app.ui.widget.ListMenu activePanel;
   private ItemCard battleInfo;
   private LevelMenu pendingSkill;
   private ImageGrid itemList;
   private Graphics graphics;
   Monster[] party;
   private byte[] memberIds;
   byte partySize = 1;
   private byte[] flagBytes = new byte[256];
   private int[] boxes;
   private EquipItem[] equipment = new EquipItem[118];
   int gold = 0;
   private Vector candidates;
   static byte currentSlot = -1;
   public static byte[] globalData = new byte[]{17, 0, 0, 0};
   private Image backgroundImage;
   private int digitWidth = 5;
   private int digitHeight = 8;
   private Image[] arrowImages;
   private byte popupFrame = -1;
   private int popupX;
   private int popupY;
   private static byte pendingX;
   private static byte pendingY;
   private byte savedStage;
   private byte autoSaveCounter;
   private boolean shutdown;
   private long lastTickTime;
   private app.ui.widget.ListMenu battleListMenu;
   private app.ui.widget.ListMenu joinMenu;
   private String[] labels;
   private byte[][] encounterTable;
   private boolean pendingSkip;
   private boolean messagePending;
   boolean busy;
   static short[] expTable;
   private static byte[][] levelUpTable;
   private RoleTemplate selectedUnit;
   private String[] tipLines;
   private byte lastTip = -1;
   private long lastTipTime;
   private Random random;
   private static int transitionTick;
   private int transitionStage;
   private byte activeIndex;
   boolean hasTarget;
   private int pendingWin = 0;
   private boolean inDialog;
   private byte pendingMode;
   private Hashtable fallenMembers;
   private byte busyState = 0;
   private int difficulty;
   CardTemplate[] enemies;
   private int aliveEnemies;
   boolean inBattle;
   byte[] flags;
   private int aliveHeroes;
   private int actingUnits;
   private AiController pathFinder;
   private byte savedX;
   private byte savedY;
   private byte facing;
   private byte damageScale;
   private byte expScale;
   private byte savedX2;
   private byte savedY2;
   private byte savedFacing;
   private short pendingSound;
   private boolean hasPendingSound;
   private int totalSteps;
   private int stepsDone;
   private byte[] savedRoleFlags;
   private int expCount;
   private boolean displaySuspended;
   private String appCode = "0";
   private String appVersion;
   private byte menuState = 0;
   private boolean menuRunning;

   static {
      try {
         engine.core.io.Config config = new engine.core.io.Config("/exp.s");
         String[] expData = config.getStrings("exp");
         int count = expData.length;
         expTable = new short[count];

         for(int i = 0; i < count; ++i) {
            expTable[i] = Short.parseShort(expData[i]);
         }

         String[] attrData = config.getStrings("attributes");
         // The attribute list holds three values per level, so it must have at least three times
         // as many entries as the exp list.
         levelUpTable = new byte[count][3];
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

   /**
    * Slot 0 keeps member id 0. Slots 1 to 5 get -127, the marker for an empty member slot.
    */
   public GameWorld() {
      this.memberIds = new byte[6];

      for(int i = 1; i < 6; ++i) {
         this.memberIds[i] = -127;
      }

      // With a slot chosen, base data is read here, before init, so init can re-enter the saved
      // stage.
      if (currentSlot != -1) {
         this.loadSlot(currentSlot);
      }

   }

   /**
    * Only version 11 is read. Any other version rewrites the store with the current globalData
    * defaults. The stored count must not exceed globalData's four entries.
    */
   public static void loadGlobal(DataInputStream in) {
      try {
         byte version = in.readByte();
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
    * the global store open; see applyGlobalFlags.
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

         engine.core.io.GameConfig.setRecord(byteOut.toByteArray(), 1);
      } catch (Exception ex) {
         ex.printStackTrace();
      }

   }

   /**
    * The new flags are persisted before they take effect. Bit 0 decides whether the indicator
    * follows the last pending position or switches to mode 10.
    */
   public static void applyGlobalFlags(byte flags) {
      globalData[0] = flags;
      engine.core.io.GameConfig.open("global000", 1, null);
      saveGlobal();
      engine.core.io.GameConfig.close();
      if ((globalData[0] & 1) != 0) {
         setPendingPosition(pendingX, pendingY);
      } else {
         LoadingIndicator.setMode(10);
      }

   }

   /**
    * The position is always remembered, even when bit 0 is clear. That way applyGlobalFlags can
    * replay it when the bit is turned on later.
    */
   public static void setPendingPosition(byte x, byte y) {
      pendingX = x;
      pendingY = y;
      if ((globalData[0] & 1) != 0) {
         LoadingIndicator.setPosition(x, y);
      }

   }

   public static void showIndicator(byte flag) {
      LoadingIndicator.setMode(flag);
   }

   /**
    * Reads record 1 in exactly the order saveSlot writes it. The byte stored as the stage comes
    * from autoSaveCounter.
    */
   private void loadSlot(int slotIndex) {
      try {
         engine.core.io.GameConfig.open("slot" + slotIndex, 21, null);
         DataInputStream inStream = engine.core.io.GameConfig.getRecordStream(1);
         byte version = inStream.readByte();
         if (version == 1) {
            this.savedStage = inStream.readByte();
            int flagLength = this.flagBytes.length;

            for(int i = 0; i < flagLength; ++i) {
               this.flagBytes[i] = inStream.readByte();
            }

            // EquipItem creation below may depend on the item table, so it is loaded first if
            // still empty.
            if (Item.getCount() == 0) {
               Item.loadItems(this);
            }

            for(int i = 0; i < 118; ++i) {
               byte itemId = inStream.readByte();
               // -127 marks an empty equipment slot and is stored with no quantity or status bytes
               // after it.
               if (itemId != -127) {
                  byte quantity = inStream.readByte();
                  byte status = inStream.readByte();
                  this.equipment[i] = new EquipItem(itemId, quantity, status);
               }
            }

            this.partySize = inStream.readByte();

            for(int i = 0; i < this.partySize; ++i) {
               this.memberIds[i] = inStream.readByte();
            }

            // The box count is written through ByteDecoder.encode and must be decoded the same
            // way. With zero boxes, any earlier boxes array is left untouched.
            int boxCount = engine.core.io.ByteDecoder.decode(inStream.readByte());
            System.out.println("boxNum: " + boxCount);
            if (boxCount > 0) {
               this.boxes = new int[boxCount];

               for(int i = 0; i < boxCount; ++i) {
                  this.boxes[i] = inStream.readInt();
               }
            }

            this.gold = inStream.readInt();
         } else {
            System.out.println("invalid base rms version,skiped!");
            currentSlot = -1;
         }

         engine.core.io.GameConfig.close();
      } catch (Exception ex) {
         ex.printStackTrace();
      }

   }

   /**
    * Returns null when no slot is loaded, or when record 2+dataId is missing, is one byte or
    * shorter, or has a first byte above -11. The store is closed before returning, so the stream
    * reads only the fetched byte array.
    */
   private static DataInputStream openSlotStream(byte dataId) {
      if (currentSlot == -1) {
         return null;
      } else {
         engine.core.io.GameConfig.open("slot" + currentSlot, 21, null);
         byte[] recordData = engine.core.io.GameConfig.getRecord(2 + dataId);
         engine.core.io.GameConfig.close();
         return recordData == null || recordData.length <= 1 || recordData[0] > -11 ? null : new DataInputStream(new ByteArrayInputStream(recordData));
      }
   }

   private void saveSlot(int slotIndex) {
      // A globalData entry of 1 means the slot is already used. Answer 1 to the overwrite prompt
      // cancels the save.
      if (globalData[slotIndex + 1] == 1 && this.showMessage("要覆盖原来的记录吗?", (byte)0, (byte)1, true, false, true) == 1) {
         return;
      }

      try {
         // Saving into a different slot copies the current store first. Member records not
         // rewritten below still carry over.
         if (currentSlot == -1) {
            engine.core.io.GameConfig.create("slot" + slotIndex, 21);
         } else if (currentSlot != slotIndex) {
            engine.core.io.GameConfig.copy("slot" + currentSlot, "slot" + slotIndex);
         } else {
            engine.core.io.GameConfig.open("slot" + slotIndex, 21, null);
         }

         ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
         DataOutputStream baseData = new DataOutputStream(byteOut);
         baseData.writeByte(1);
         baseData.writeByte(this.autoSaveCounter);

         int i;
         for(i = 0; i < this.flagBytes.length; ++i) {
            baseData.writeByte(this.flagBytes[i]);
         }

         for(i = 0; i < 118; ++i) {
            if (this.equipment[i] != null) {
               baseData.writeByte(this.equipment[i].id);
               baseData.writeByte(this.equipment[i].quantity);
               baseData.writeByte(this.equipment[i].status);
            } else {
               baseData.writeByte(-127);
            }
         }

         baseData.writeByte(this.partySize);

         for(i = 0; i < this.partySize; ++i) {
            baseData.writeByte(this.memberIds[i]);
         }

         if (this.boxes != null) {
            baseData.writeByte(engine.core.io.ByteDecoder.encode(this.boxes.length));

            for(i = 0; i < this.boxes.length; ++i) {
               baseData.writeInt(this.boxes[i]);
            }
         } else {
            baseData.writeByte(0);
         }

         baseData.writeInt(this.gold);
         // Record 1 is the base data. Each member then goes to record 2+recordId, which must equal
         // the member id loadSlot and enterMap use to read it back.
         engine.core.io.GameConfig.setRecord(byteOut.toByteArray(), 1);

         Monster member;
         for(i = 0; i < this.partySize; ++i) {
            ByteArrayOutputStream byteOut2 = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(byteOut2);
            this.party[i].save(out);
            engine.core.io.GameConfig.setRecord(byteOut2.toByteArray(), 2 + this.party[i].recordId);
         }

         // Fallen members are not in party, but their records are refreshed too so the slot stays
         // complete.
         if (this.fallenMembers != null) {
            Enumeration fallenEnum = this.fallenMembers.elements();

            while(fallenEnum.hasMoreElements()) {
               member = (Monster)fallenEnum.nextElement();
               ByteArrayOutputStream byteOut2 = new ByteArrayOutputStream();
               DataOutputStream out = new DataOutputStream(byteOut2);
               member.save(out);
               engine.core.io.GameConfig.setRecord(byteOut2.toByteArray(), 2 + member.recordId);
            }
         }

         engine.core.io.GameConfig.close();
         // The slot is marked used and becomes current only after every record is written. A
         // failure leaves the previous slot active.
         globalData[slotIndex + 1] = 1;
         engine.core.io.GameConfig.open("global000", 1, null);
         saveGlobal();
         engine.core.io.GameConfig.close();
         this.showMessage("记录已经保存!", (byte)0, (byte)-1, true, true, true);
         currentSlot = (byte)slotIndex;
      } catch (Exception ex) {
         ex.printStackTrace();
      }

   }

   public final void init(engine.core.GameCanvas display) {
      this.display = display;
      this.graphics = display.getBufferGraphics();
      this.screenWidth = display.width;
      this.screenHeight = display.height;
      this.messageBox = new app.ui.widget.MessageOverlay(display);
      this.rootMenu = new app.ui.widget.ListMenu(this.toLabels(this.rootMenuIds), null, null, this.rootMenuIds, display);
      // Shows at most six entries at once.
      this.rootMenu.setVisibleCount(this.rootMenu.getItemCount() > 6 ? 6 : this.rootMenu.getItemCount());
      this.rootMenu.setListener(this);
      if (Item.getCount() == 0) {
         Item.loadItems(this);
      }

      if (this.map == null) {
         if (currentSlot == -1) {
            try {
               // pendingSkip keeps enterMap from creating the default hero. The prologue party
               // fills slots 1 and 2 while slot 0 stays null.
               this.pendingSkip = true;
               this.enterMap((byte)13, true);
               engine.core.io.Config config = new engine.core.io.Config("/role.s");
               this.party[this.partySize] = new Monster((byte)19, "柳飞花", (byte)21, config);
               this.memberIds[this.partySize] = 19;
               ++this.partySize;
               this.party[this.partySize] = new Monster((byte)18, "飞天道长", (byte)23, config);
               this.memberIds[this.partySize] = 18;
               ++this.partySize;
               System.gc();
               this.aliveHeroes = 2;
               // Only member slots 1 and 2 are flagged, matching the two prologue heroes counted
               // in aliveHeroes.
               this.flags = new byte[6];
               this.flags[1] = 1;
               this.flags[2] = 1;
               this.enterWar((short)130, false);
            } catch (Exception ex) {
               ex.printStackTrace();
            }
         } else {
            this.enterMap(this.savedStage, false);
         }
      }

      display.activate();
      display.setState((byte)3, (byte)-1);
   }

   private String[] toLabels(byte[] ids) {
      String[] labels = new String[ids.length];

      for(int i = 0; i < labels.length; ++i) {
         labels[i] = this.menuLabels[ids[i]];
      }

      return labels;
   }

   private void enterMap(byte stage, boolean isBattle) {
      LoadingIndicator.setMode(2);
      this.aliveEnemies = 0;
      this.cameraX = this.cameraY = 0;
      // autoSaveCounter holds the current stage, and saveSlot stores it as the stage to reload.
      this.autoSaveCounter = stage;
      String resName = stage + "";
      this.map = new TileMap(resName, this);
      System.gc();
      pause(50L);
      // visible tile count in each direction, with a margin of two tiles
      this.map.viewCols = this.screenWidth / 24 + 2;
      this.map.viewRows = this.screenHeight / 24 + 2;
      RoleTemplate.setWorld(this);
      RoleTemplate.setMap(this.map);
      // The party is built only once. Later map changes keep the existing members.
      if (this.party == null) {
         this.party = new Monster[6];
         if (currentSlot == -1) {
            if (!this.pendingSkip) {
               try {
                  System.out.println("new game,create a new player!");
                  engine.core.io.Config attrConfig = new engine.core.io.Config("/role.s");
                  this.party[0] = new Monster((byte)0, "肖狗胜", (byte)0, attrConfig);
                  this.party[0].posX = 12;
                  this.party[0].posY = 5;
                  this.party[0].setDirection(1);
               } catch (Exception ex) {
                  ex.printStackTrace();
               }
            }
         } else {
            try {
               System.out.println("read player from slot" + currentSlot + " memberNum:" + this.partySize);
               engine.core.io.GameConfig.open("slot" + currentSlot, 21, null);

               for(int i = 0; i < this.partySize; ++i) {
                  // Member records are keyed by member id, so memberIds must be loaded (loadSlot)
                  // before this runs.
                  DataInputStream recordData = engine.core.io.GameConfig.getRecordStream(2 + this.memberIds[i]);
                  this.party[i] = new Monster(recordData);
               }

               engine.core.io.GameConfig.close();
            } catch (Exception ex) {
               ex.printStackTrace();
            }
         }
      }

      // Sprites dropped on shutdown are rebuilt only when entering a normal map, not a battle.
      if (!isBattle && this.shutdown) {
         System.out.println("从新加载Sprite");
         app.ui.widget.BasePanel.clearCache();
         this.party[0].reloadSprite();
         this.party[0].setDirection(this.party[0].direction);
         this.shutdown = false;
      }

      engine.core.ImageCache.load("faces", false);
      if (!isBattle) {
         RoleTemplate.setPlayer(this.party[this.activeRole]);
         this.centerOn(this.party[this.activeRole], 0);
      }

      if (stage == 0) {
         this.arrowImages = new Image[4];
         this.arrowImages[0] = engine.core.GameCanvas.loadImage("/c0.png");
         this.arrowImages[1] = engine.core.GameCanvas.loadImage("/c1.png");
         this.arrowImages[2] = engine.core.GameCanvas.loadImage("/c2.png");
         this.arrowImages[3] = engine.core.GameCanvas.loadImage("/c3.png");
      }

      // Restores opened boxes on the new map before its scripts run.
      this.applyTiles();
      if (!isBattle) {
         engine.core.ResourceLoader.open("ms");
         // Stage scripts are parsed first. The jumper rules are then appended to group 3 between
         // prepare and finish.
         ScriptRule.parse(engine.core.ResourceLoader.read("s" + stage + ".dat"), this);
         engine.core.ResourceLoader.close();
         ScriptRule.prepare(3);
         this.loadMapScripts(stage);
         ScriptRule.finish();
         this.hasTarget = false;
      }

      // Stage 0 backdates the tick clock by 57000 ms, so elapsed-time checks against it start 57 s
      // along.
      if (this.autoSaveCounter == 0) {
         this.lastTickTime = System.currentTimeMillis() - 57000L;
      }

   }

   /**
    * Parses /jumper.s only once. Each m0 entry spans 7 fields after the count: fields 2-5 go to
    * encounterTable and field 6 is the label.
    */
   private void loadJumpers() {
      try {
         if (this.labels == null) {
            engine.core.io.Config config = new engine.core.io.Config("/jumper.s");
            String[] entries = config.getStrings("m0");
            int count = Integer.parseInt(entries[0]);
            this.labels = new String[count];
            this.encounterTable = new byte[count][4];

            for(int i = 0; i < count; ++i) {
               this.labels[i] = entries[1 + i * 7 + 6];
               this.encounterTable[i][0] = Byte.parseByte(entries[1 + i * 7 + 2]);
               this.encounterTable[i][1] = Byte.parseByte(entries[1 + i * 7 + 3]);
               this.encounterTable[i][2] = Byte.parseByte(entries[1 + i * 7 + 4]);
               this.encounterTable[i][3] = Byte.parseByte(entries[1 + i * 7 + 5]);
            }
         }

      } catch (Exception ex) {
         ex.printStackTrace();
      }
   }

   /**
    * Appends one rule per jumper entry to ScriptRule.rules[3]. That group must already exist, so
    * this runs after parse and prepare. For example, 3 existing rules plus 2 entries give 5.
    */
   private void loadMapScripts(int stage) {
      try {
         String key = "m" + stage;
         engine.core.io.Config config = new engine.core.io.Config("/jumper.s");
         String[] entries = config.getStrings(key);
         int count = Integer.parseInt(entries[0]);
         ScriptRule[] rules = new ScriptRule[count];
         // Stage 0 entries carry an extra label field, so their stride is 7 instead of 6.
         int stride = stage == 0 ? 7 : 6;

         for(int i = 0; i < count; ++i) {
            int[] conditionCounts = {1};
            Vector preconditions = new Vector();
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

   /**
    * Only boxes whose high byte equals the current stage and whose low byte is 1 are redrawn.
    */
   private void applyTiles() {
      if (this.boxes != null && this.boxes.length > 0) {
         int pattern = this.autoSaveCounter << 24 & -16777216 | 1;

         // each entry packs stage (bits 24-31), x (16-23), y (8-15) and a state flag (0-7)
         for(int i = 0; i < this.boxes.length; ++i) {
            System.out.println(Integer.toBinaryString(this.boxes[i]) + " , " + Integer.toBinaryString(pattern));
            if (this.boxes[i] >>> 24 == this.autoSaveCounter && (this.boxes[i] & 255) == 1) {
               int x = this.boxes[i] >> 16 & 255;
               x = engine.core.io.ByteDecoder.decode(x);
               int y = this.boxes[i] >> 8 & 255;
               y = engine.core.io.ByteDecoder.decode(y);
               // A single-layer map has no layer 1, so the tile is replaced on layer 0.
               if (this.map.layers == 1) {
                  this.map.setTile(x, y, 0, this.map.lastTile);
               } else {
                  this.map.setTile(x, y, 1, this.map.lastTile);
               }
            }
         }

      }
   }

   private void restartGame() {
      this.inBattle = false;
      this.hasPendingSound = false;
      this.display.resetInput();
      this.clearScreen(this.graphics);
      this.resetState();
      // In the prologue, party and members are reset so the next enterMap builds a new party
      // around the default hero.
      if (this.pendingSkip) {
         this.party = null;
         this.memberIds = null;
         this.memberIds = new byte[6];

         for(int i = 1; i < 6; ++i) {
            this.memberIds[i] = -127;
         }

         this.partySize = 1;
         pause(500L);
         this.graphics.setColor(16777215);
         // Anchor 17 centres the text horizontally with its top at mid-screen.
         this.graphics.drawString("十七年后", this.screenWidth >> 1, this.screenHeight >> 1, 17);
         this.display.flushScreen();
         pause(2000L);
      } else {
         // The position and facing saved before the battle are restored before the map reloads, so
         // the camera centres on them.
         this.party[this.activeRole].posX = this.savedX2;
         this.party[this.activeRole].posY = this.savedY2;
         this.party[this.activeRole].setActive(false);
         this.party[this.activeRole].setDirection(this.savedFacing);
         this.enterMap(this.autoSaveCounter, false);

         for(int i = 0; i < this.partySize; ++i) {
            if (this.party[i] != null) {
               this.party[i].actionState = 0;
            }
         }

         // The selected unit's marks are cleared and the unit released, so no highlight carries
         // back onto the map.
         if (this.selectedUnit != null) {
            this.selectedUnit.setMarks((byte[][])null);
            this.selectedUnit.released = true;
            this.selectedUnit = null;
         }

         this.resumeMap();
      }
   }

   private static void loadActorAssets(RoleTemplate actor, engine.core.io.Config config, boolean keep) {
      for(int i = 0; i < actor.assetIds.length; ++i) {
         // An asset id of 0 means no asset and is skipped.
         if (actor.assetIds[i] != 0) {
            LevelNames.load(actor.assetIds[i], config, keep);
         }
      }

      if (actor.extraAssetId != 0) {
         LevelNames.load(actor.extraAssetId, config, keep);
      }

   }

}
