package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import framework.core.Callback;
import framework.core.ResourceLoader;
import framework.core.ScreenManager;
import framework.core.data.Config;
import app.ui.widget.ListMenu;
import app.ui.widget.MessageOverlay;
import app.ui.widget.WidgetListener;

public final class GameCanvas implements WidgetListener, Callback, Runnable {
  // Command ids of the menus
  private byte[] eventFlags = {(byte)0, (byte)49, (byte)1, (byte)2, (byte)10, (byte)3};
  private byte[] cursorFrames = {(byte)5};
  /**
   * Command ids of the options menu: save, load, sound and quit.
   */
  private byte[] buffer = {(byte)21, (byte)22, (byte)48, (byte)4};
  /**
   * Save commands 23 to 25 map to slots 0 to 2.
   */
  private byte[] bodyFrames = {(byte)23, (byte)24, (byte)25};
  /**
   * Load commands 26 to 28 map to slots 0 to 2.
   */
  private byte[] headFrames = {(byte)26, (byte)27, (byte)28};
  ScreenManager display;
  private TileMap map;
  private byte activeIndex2 = 0;

  int screenWidth;
  int screenHeight;
  int cameraX;
  int cameraY;
  private MessageOverlay messageBox;
  private ListMenu activeMenu;
  private ListMenu itemMenu;
  private ListMenu heroSprite;
  private ListMenu enemySprite;
  private ListMenu characterInfoMenu;
  private ListMenu skillMenu;
  private ListMenu dismissMenu;
  private ListMenu frameSprite;
  private ListMenu backMenu;
  private ItemCard battleInfo;
  private LevelMenu pendingSkill;
  private ImageGrid itemList;
  private Graphics graphics;
  Monster[] party;
  byte partySize = 1;
  private int[] actionQueue;
  private EquipItem[] inventory = new EquipItem[118];
  int gold = 0;
  private Vector candidates;
  static byte emptySlot = -1;
  /**
   * Index 0 is the sound flag (1 means on). Indexes 1 to 3 are set to 1 when the matching save
   * slot holds data.
   */
  public static byte[] dataBuffer = {17, 0, 0, 0};
  private byte musicTrack;
  private boolean messagePending;
  boolean busy;
  static short[] expTable;
  private RoleTemplate selectedUnit;
  private boolean inDialog;
  private Hashtable fallenMembers;
  private byte busyState = 0;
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

  private byte[] chooseRoles(Config config) {
      // aliveHeroes first holds the number of required-role rules from the config and is recounted
      // from the final selection before returning.
      this.aliveHeroes = Integer.parseInt(config.get("normal", 0));
      String[] names = this.getRoleNames();
      String[] entries = new String[this.partySize + 1];

      System.arraycopy(names, 0, entries, 0, this.partySize);
      entries[this.partySize] = "\u51fa\u6218";
      byte[] codes = this.getRoleCodes();
      byte[] values = new byte[this.partySize + 1];

      System.arraycopy(codes, 0, values, 0, this.partySize);
      // -127 marks the confirm entry, the same value getRoleCodes gives empty party slots.
      values[this.partySize] = -127;
      byte[] selected = new byte[this.partySize];
      byte[] required = new byte[this.partySize];

    for(int rule = 0; rule < this.aliveHeroes; ++rule) {
        for(int index = 0; index < values.length; ++index) {
            // Each rule rN names a code that is matched against the party levels. The first match
            // becomes selected and cannot be toggled, and a code that matches nothing is ignored.
            if (Integer.parseInt(config.get("r" + (rule + 1), 0)) == values[index]) {
                entries[index] = entries[index] + "(\u5fc5\u987b)";
                selected[index] = 1;
                required[index] = 1;
                break;
            }
        }
    }

      ListMenu menu;
      (menu = new ListMenu(entries, null, "\u9009\u62e9\u89d2\u8272", values, this.display)).setItemCount(values.length + 1);
      menu.setSoftKeys((byte)0, (byte)-1);
      menu.setListener(this);
      this.display.showPanel(menu);
      boolean confirmed = false;

    // Every member starts selected and marked with " *". The toggle below strips exactly those two
    // characters, so the marker must stay two characters long.
    for(int index = 0; index < this.partySize; ++index) {
        selected[index] = 1;
        menu.setItem(menu.getItem(index) + " *", index);
    }

      while (true) {
          int key;
          // Only these two key codes act. Any other key just lets the loop redraw.
          if ((key = this.display.nextKey()) == 32 || key == 16) {
              byte value = menu.getValue();
              int current = menu.getSelectedIndex();
              if (value != -127) {
                if (required[current] != 1) {
                    String text = menu.getSelectedItem();
                    if (selected[current] == 1) {
                        selected[current] = 0;
                        menu.setItem(text.substring(0, text.length() - 2), current);
                    } else {
                        selected[current] = 1;
                        menu.setItem(text + " *", current);
                    }
                }
            } else {
                confirmed = true;
                this.display.closePanel();
            }

              this.display.consumeKey();
          }

        // The method returns only once the panel has really closed. Until then the loop keeps
        // redrawing about every 18 ms.
        if (confirmed && this.display.currentPanel() == null) {
            this.aliveHeroes = 0;

            for(int index = 0; index < selected.length; ++index) {
                if (selected[index] == 1) {
                    ++this.aliveHeroes;
                }
            }

            // The result is indexed by party slot, and 1 means the member takes part.
            return selected;
        }

          RoleTemplate.refreshAll();
          this.drawWorld(this.graphics);
          this.display.flush();
          pause(18L);
      }
  }

  private void resetTurnFlags() {
    // A round ends once every living unit has acted. Move counts are then reset for flagged
    // members and all present enemies, and the counter starts over.
    if (this.actingUnits >= this.aliveEnemies + this.aliveHeroes) {
        for(int member = 0; member < this.partySize; ++member) {
            if (this.flags[member] == 1) {
                this.party[member].moveCount = 0;
            }
        }

        for(int enemy = 0; enemy < this.enemies.length; ++enemy) {
            if (this.enemies[enemy] != null) {
                this.enemies[enemy].moveCount = 0;
            }
        }

        this.actingUnits = 0;
    }

  }

  private void animateLine(int x1, int y1, int x2, int y2, int speedFactor) {
    int step = speedFactor + 2;

    // Integer square root of the squared distance, bit by bit
    long remainder = (x2 - x1) * (x2 - x1) + (y2 - y1) * (y2 - y1);
    long root = 0;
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
    // A distance of 0 skips the loop and leaves the camera untouched. With step = speedFactor + 2,
    // distance 50 and speedFactor 1 take 17 frames; the last step reaches 51, so the clamps below
    // pin the camera to the target instead of overshooting.
    while (travelled < distance) {
        travelled += step;
        int dx = (x2 - x1) * travelled / distance;
        int dy = (y2 - y1) * travelled / distance;
        int x = x1 + dx;
        int y = y1 + dy;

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

  public final void scrollToSprite(RoleTemplate sprite, int speed) {
    if (sprite == null) {
      return;
    }

    int pixelX = sprite.tileX * 24;
    int pixelY = sprite.tileY * 24;
    // Camera left that centres the sprite, e.g. tile 10 is pixel 240, and with a 176-wide screen
    // and a 24-wide sprite left = 240 - (88 - 12) = 164.
    int left = pixelX - (this.screenWidth / 2 - sprite.width / 2);
    int top = pixelY - (this.screenHeight / 2 - sprite.height / 2);
    // Offsets are cleared first so the centred case leaves them at zero.
    sprite.offsetX = 0;
    sprite.offsetY = 0;
    // The sprite is centred only when the centred view lies fully inside the map. A view ending
    // exactly on the map edge takes the clamped branch, which yields the same camera position.
    if (left >= 0 && left + this.screenWidth < this.map.pixelWidth && top >= 0 && top + this.screenHeight < this.map.pixelHeight) {
      if (speed > 0) {
        this.animateLine(this.cameraX, this.cameraY, left, top, speed);
      }

      this.map.setCamera(left, top);
      sprite.setScreenX(this.screenWidth / 2 - sprite.width / 2);
      sprite.setScreenY(this.screenHeight / 2 - sprite.height / 2);
    } else {
      int cameraLeft = 0;
      int cameraTop = 0;
      int screenX = 0;
      int screenY = 0;

      // At the left edge the camera stays at 0 and the sprite is drawn at its own pixel x, so
      // offsetX is its negative distance from the centre column.
      if (left < 0) {
        cameraLeft = 0;
        screenX = pixelX;
        sprite.offsetX = -(this.screenWidth / 2 - sprite.width / 2 - screenX);
      } else if (left + this.screenWidth >= this.map.pixelWidth) {
        // At the right edge the camera is pinned to the last full screen, and offsetX is the
        // positive shift from the centre column.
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

      // Rounds each offset toward zero to a multiple of stepSize, since Java's % keeps the
      // dividend's sign: -50 with step 8 gives -50 % 8 = -2, so -48. stepSize must not be zero.
      sprite.offsetX -= sprite.offsetX % sprite.stepSize;
      sprite.offsetY -= sprite.offsetY % sprite.stepSize;
      if (speed > 0) {
        this.animateLine(this.cameraX, this.cameraY, cameraLeft, cameraTop, speed);
      }

      this.map.setCamera(cameraLeft, cameraTop);
      sprite.setScreenX(screenX);
      sprite.setScreenY(screenY);
    }

  }

  private void showEscapeMenu() {
    if (this.inBattle) {
      // In battle the back menu reopens only while a Monster is selected.
      if (this.backMenu != null && this.selectedUnit instanceof Monster) {
          this.display.showPanel(this.backMenu);
      } else {
          this.display.closePanel();
      }
    } else {
        this.display.closePanel();
        this.display.setScreen((byte)3, (byte)-1);
    }

  }

  private void showMessage2(String name, String message) {
      this.messageBox.addNamedMessage(name, message);
    this.messagePending = true;
  }

  private int addItem(int itemId, int count) {
    // Slots 0 to 17 hold the fixed entries from initItemTable, and the bag is slots 18 to 117.
    // Slot 17 here means nothing was found, and the method then returns -1.
    int slot = 17;

    // The first empty slot or the first stack with room wins, whichever comes first, so an empty
    // slot ahead of a matching stack gets a new stack.
    for(int index = 18; index < 118; ++index) {
      EquipItem existing;
      if ((existing = this.inventory[index]) == null) {
        slot = index;
        break;
      }

      // bonusDef holds the stack count. The limit is strict: a stack of 9 with maxCount 10 cannot
      // take 1 more.
      if (existing.id == itemId && existing.stackable == 1 && existing.bonusDef + count < existing.maxCount) {
        slot = index;
        break;
      }
    }

    if (slot != 17) {
      EquipItem created;
      if (this.inventory[slot] != null) {
        this.inventory[slot].bonusDef += count;
        // A negative count can drain a stack, and a stack at zero or below is removed.
        if (this.inventory[slot].bonusDef <= 0) {
          this.inventory[slot] = null;
        }
      } else {
          created = new EquipItem((byte)itemId, (byte)slot, (byte)count);
          this.inventory[slot] = created;
          // bonusAtk holds the item's own slot index.
          created.bonusAtk = (byte)slot;
      }
    }

    if (slot >= 18) {
      return slot;
    } else {
      return -1;
    }
  }

  private int placeItem(EquipItem item) {
    int slot = 17;

    for(int index = 18; index < 118; ++index) {
      EquipItem existing;
      if ((existing = this.inventory[index]) == null) {
        slot = index;
        break;
      }

      if (existing.id == item.id && existing.stackable == 1 && existing.bonusDef + item.bonusDef < existing.maxCount) {
        slot = index;
        break;
      }
    }

    if (slot != 17) {
      if (this.inventory[slot] != null) {
        // Merging only adds the count; the passed object itself is not stored.
        this.inventory[slot].bonusDef += item.bonusDef;
      } else {
          this.inventory[slot] = item;
          item.bonusAtk = (byte)slot;
      }
    }

    if (slot >= 18) {
      return slot;
    } else {
      return -1;
    }
  }

  public final EquipItem getItem(int slot) {
    return slot >= 0 && slot < this.inventory.length ? this.inventory[slot] : null;
  }

  private EquipItem findItemById(int itemId) {
    for(int slot = 0; slot < 118; ++slot) {
      if (this.inventory[slot] != null && this.inventory[slot].id == itemId) {
        return this.inventory[slot];
      }
    }

    return null;
  }

  private boolean lacksRoomFor(Item item, int count) {
    for(int slot = 18; slot < 118; ++slot) {
      if (this.inventory[slot] == null) {
        return false;
      }

      // Repeats the slot search of addItem, using the incoming item's stackable and maxCount.
      if (this.inventory[slot].id == item.id && item.stackable == 1 && this.inventory[slot].bonusDef + count < item.maxCount) {
        return false;
      }
    }

    return true;
  }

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

  private void moveItem(int from, int to) {
    if (from >= 0 && from < this.inventory.length) {
      if (to == -1) {
        this.inventory[from] = null;
      } else {
          EquipItem moved = this.inventory[from];
          EquipItem displaced = this.inventory[to];
        if (moved != null && to < this.inventory.length) {
            this.inventory[to] = moved;
            moved.bonusAtk = (byte)to;
            this.inventory[from] = null;
          if (displaced != null) {
              // The item that held the destination is placed again through the normal search,
              // which may merge it into a stack or put it in the slot just vacated.
              this.placeItem(displaced);
          }
        }
      }
    }

  }

  private String[] getRoleNames() {
    // Always six entries, so party must have at least six elements.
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

  private byte[] getRoleCodes() {
    byte[] codes = new byte[6];

    for(int member = 0; member < 6; ++member) {
      if (this.party[member] != null) {
        codes[member] = (byte) this.party[member].level;
      } else {
        codes[member] = -127;
      }
    }

    return codes;
  }

  private void initItemTable() {
    // busy decides in command 5 whether a purchase goes through the paid path.
    this.busy = true;

    // Item id, inventory slot and count of each entry
    byte[] itemIds = {(byte)117, (byte)118, (byte)119, (byte)120, (byte)121, (byte)122, (byte)123, (byte)124, (byte)125, (byte)126, (byte)127, (byte)93, (byte)94, (byte)95, (byte)96, (byte)97, (byte)98, (byte)99};

    byte[] slots = {(byte)0, (byte)1, (byte)2, (byte)3, (byte)4, (byte)5, (byte)6, (byte)7, (byte)8, (byte)9, (byte)10, (byte)11, (byte)12, (byte)13, (byte)14, (byte)15, (byte)16, (byte)17};

    // The first eleven counts must stay equal to the counts table in command 5, which is indexed
    // by id - 117.
    byte[] counts = {(byte)8, (byte)5, (byte)5, (byte)5, (byte)5, (byte)5, (byte)8, (byte)8, (byte)8, (byte)8, (byte)3, (byte)1, (byte)1, (byte)1, (byte)1, (byte)1, (byte)1, (byte)1};

    for(int index = 0; index < itemIds.length; ++index) {
        this.registerItem(itemIds[index], slots[index], counts[index]);
    }

  }

  // Runs the action of a menu command id
  private void handleCommand(byte command) {
    switch (command) {
      case 0:
        this.characterInfoMenu = new ListMenu(this.getRoleNames(), null, "人物资料", this.getRoleCodes(), this.display);
        this.characterInfoMenu.setSoftKeys((byte)0, (byte)1);
        this.characterInfoMenu.setItemCount(5);
        this.characterInfoMenu.setListener(this);
        this.display.showPanel(this.characterInfoMenu);
        break;
      case 1: // Inventory
      case 42: {
        boolean battle = this.inBattle;
        GameCanvas canvas = this;

        String[] names = canvas.getRoleNames();
        byte[] values;
        String[] entries;
        if (!battle) {
          // Outside battle: one entry per party member, then a last entry
          entries = new String[(values = new byte[canvas.partySize + 1]).length];

          int index;
          for(index = 0; index < values.length - 1; ++index) {
            // Values 32 onward run commands 32 to 37, using the item on that party member, and the
            // last value, 7, discards.
            values[index] = (byte)(index + 32);
            entries[index] = names[index] + canvas.labels[6];
          }

          values[index] = 7;
          entries[index] = canvas.labels[7];
        } else {
          // In battle: a single entry
          entries = new String[(values = new byte[1]).length];
          values[0] = 45;
          entries[0] = canvas.labels[45];
        }

        canvas.busyState = 1;
        canvas.activeMenu = new ListMenu(entries, null, null, values, canvas.display);
        // The menu is placed one sixteenth of the screen height from the top. The grid below is
        // three quarters of the screen tall, e.g. 208 gives 104 + 52 = 156.
        canvas.activeMenu.setPosition(canvas.activeMenu.getX(), canvas.screenHeight >> 4);
        canvas.activeMenu.setListener(canvas);
        if (values.length > 5) {
          canvas.activeMenu.setItemCount(5);
        }

        canvas.activeMenu.setSoftKeys((byte)0, (byte)1);
        int length = canvas.inventory.length;
        canvas.itemList = new ImageGrid(canvas.display, 0, 0, canvas.screenWidth, (canvas.screenHeight >> 1) + (canvas.screenHeight >> 2), 20, 20, length - 18, canvas.activeMenu, canvas);
        ResourceLoader.begin("i");

        int slot = 18;

        // The cell advances for empty slots too, so grid cell n always shows inventory slot n +
        // 18; commands 7, 32 to 37 and 45 rely on this mapping.
        for(int cell = 0; slot < length; ++slot) {
          if (canvas.inventory[slot] != null) {
            EquipItem item = canvas.inventory[slot];
            String text = item.name;
              if (canvas.inventory[slot].kind == 2 || canvas.inventory[slot].kind == 0) {
                  text = text + " " + Item.categoryNames[canvas.inventory[slot].type];
            }

            text = text + "\n" + item.description;
              canvas.itemList.setSlot(cell, item.getImage(), item.kind, text, item.bonusDef, item.kind);
          }

            cell++;
        }

        ResourceLoader.end();
        canvas.itemList.setListener(canvas);
        canvas.display.showPanel(canvas.itemList);
        break;
      }
      case 2: {
        // Show party member skill picker
        this.skillMenu = new ListMenu(this.getRoleNames(), null, "人物技能", this.getRoleCodes(), this.display);
        this.skillMenu.setSoftKeys((byte)0, (byte)1);
        this.skillMenu.setItemCount(5);
        this.skillMenu.setListener(this);
        this.display.showPanel(this.skillMenu);
        break;
      }
      case 3:
        this.itemMenu = new ListMenu(this.labelsOf(this.buffer), null, null, this.buffer, this.display);
        this.itemMenu.setListener(this);
        this.itemMenu.setSoftKeys((byte)0, (byte)1);
        this.display.showPanel(this.itemMenu);
        break;
      case 4:
        if (this.showChoiceDialog("你确定要退出游戏吗?", (byte)0, (byte)1, true, true, true) == 0) {
            this.playFadeIn(this.graphics);
            this.setMenuState(false);
            this.display.setState((byte)0);
          } else {
            this.showEscapeMenu();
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
          if (canvas.busy) {
            message = "亲爱的用户，只需要2元人民币，\"" + item.name + "\"就是您的了，"
                + "帮助您轻松过关，是否现在付费？";
            canvas.inDialog = true;
              if (canvas.showChoiceDialog(message, (byte)0, (byte)1, true, false, true) == 0) {
              // Cleared while paying, so the check after the purchase skips the grid update.
              canvas.itemList = null;
              canvas.activeMenu = null;
              LoadingIndicator.show();

              try {
                boolean paid;
                if ((paid = canvas.runPurchase(3, 1, canvas.display))) {
                  if (item.id >= 117) {
                    byte[] counts = {(byte)8, (byte)5, (byte)5, (byte)5, (byte)5, (byte)5, (byte)8, (byte)8, (byte)8, (byte)8, (byte)3};
                    // The count comes from the table by id, e.g. id 117 gives 8 and id 127 gives
                    // 3.
                    canvas.addItem((int) item.id, (int) counts[item.id - 117]);
                  } else {
                    canvas.addItem(item.id, 1);
                  }
                }
              } catch (Exception e) {
                canvas.showException("step: ", e);
              }

              LoadingIndicator.hide();
              canvas.showEscapeMenu();
              canvas.busy = false;
              break;
            }
          } else if ((affordable = canvas.gold >= item.price ? 1 : 0) == 0) {
            message = "你的游戏金钱不足!";
          }

          // When busy is set and the payment is declined, affordable stays 0 and the command ends
          // without a message.
          if (affordable == 0) {
            if (!canvas.busy) {
              canvas.showChoiceDialog(message, (byte)0, (byte)-1, false, false, true);
            }
            break;
          }

          canvas.addItem(item.id, 1);
          // E.g. 100 gold and a price of 30 leave 70.
          canvas.gold -= item.price;
          if (canvas.itemList == null) {
            break;
          }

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
        // The grid index plus 18 gives the inventory slot. The selected cell must hold an item.
        slot += 18;
        GameCanvas canvas = this;
        EquipItem item;
        // Items of kind 4 cannot be dropped.
        if ((item = canvas.getItem(slot)).kind == 4) {
            canvas.showChoiceDialog("该物品不能丢弃!", (byte)0, (byte)-1, false, false, true);
          break;
        }
        if (canvas.showChoiceDialog("你确定要丢弃\"" + item.name + "\"吗?", (byte)0, (byte)1, false, false, true) == 0) {
            canvas.clearSlot(slot);
            canvas.itemList.clearSlot(slot - 18);
            canvas.itemList.subtractCount(slot, item.bonusDef);
        }
        break;
      }
      case 8:
        break;
      case 9:
        if (!this.inBattle) {
            this.clearSlot2(this.battleInfo.getSelectedSlot());
        } else {
            this.showChoiceDialog("战斗中不能这样做！", (byte)0, (byte)-1, false, false, true);
        }
        break;
      case 10:
        // Show party dismissal picker (请离队员)
        this.dismissMenu = new ListMenu(this.getRoleNames(), null, "请离队员", this.getRoleCodes(), this.display);
        this.dismissMenu.setSoftKeys((byte)0, (byte)1);
        this.dismissMenu.setListener(this);
        this.dismissMenu.setItemCount(5);
        this.display.showPanel(this.dismissMenu);
        break;
      case 21:
        // Show save slot picker
        this.heroSprite = new ListMenu(this.labelsOf(this.bodyFrames), null, "保存游戏",
                this.bodyFrames, this.display);
        this.heroSprite.setItemCount(this.heroSprite.getItemCount() + 1);
        this.heroSprite.setListener(this);
        this.heroSprite.setSoftKeys((byte)0, (byte)1);
        this.display.showPanel(this.heroSprite);
        break;
      case 22:
        // Show load slot picker
        this.enemySprite = new ListMenu(this.labelsOf(this.headFrames), null, "载入游戏",
                this.headFrames, this.display);
        this.enemySprite.setItemCount(this.enemySprite.getItemCount() + 1);
        this.enemySprite.setListener(this);
        this.enemySprite.setSoftKeys((byte)0, (byte)1);
        this.display.showPanel(this.enemySprite);
        break;
      case 23:
      case 24:
      case 25: // Save to slot
        this.selectSlot(command - 23);
        if (this.fallenMembers != null) {
            this.fallenMembers.clear();
            this.fallenMembers = null;
        }
        break;
      case 26:
      case 27:
      case 28: { // Load from slot
        byte slot;
          // Loads only a slot whose flag in dataBuffer is 1. State and the inventory are cleared
          // before loadSlot so the loaded data is not wiped.
          if (GameCanvas.dataBuffer[(slot = (byte)(command - 26)) + 1] == 1) {
            this.display.closePanel();
            this.playFadeIn(this.graphics);
            this.enemySprite = null;
            this.itemMenu = null;
            this.party = null;
            this.actionQueue = null;
            this.releaseResources();

          for(int index = 0; index < 118; ++index) {
              this.inventory[index] = null;
          }

            emptySlot = slot;
            this.loadSlot((int) slot);
            this.setRoleActive(this.musicTrack, false);
            this.display.setScreen((byte)3, (byte)-1);
          if (this.fallenMembers != null) {
              this.fallenMembers.clear();
              this.fallenMembers = null;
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
        this.useItem(index + 18, command - 32);
        break;
      }
      case 38: { // Move: compute the reachable tiles
        GameCanvas canvas = this;
        // Range is a tenth of stats[3], or 10 for long-range units.
        int range = canvas.selectedUnit.stats[3] / 10;
        byte[][] reach = new byte[canvas.map.height][canvas.map.width];
        if (canvas.selectedUnit.longRange) {
          range = 10;
        }

        int span = (range << 1) - 1;
        // Shifts bind looser than +, so capacity is ((span² >> 1) + 1) << 1: range 3 gives span 5
        // and 26 entries.
        byte[][] moves = new byte[(span * span >> 1) + 1 << 1][2];
        canvas.pathFinder.setMode(0);
        canvas.pathFinder.computeMoves(reach, (byte)canvas.selectedUnit.tileX, (byte)canvas.selectedUnit.tileY, range, 4, 0, moves);
        canvas.selectedUnit.setReachMap(reach);
        canvas.map.setPathMap(reach);
        // Records the starting tile and facing before the move begins.
        canvas.savedX = (byte)canvas.selectedUnit.tileX;
        canvas.savedY = (byte)canvas.selectedUnit.tileY;
        canvas.facing = (byte)canvas.selectedUnit.facing;
        this.display.closePanel();
        this.display.setScreen((byte)0, (byte)1);
        break;
      }
      case 39:
        this.buildRoster();
        break;
      case 40:
        this.performCure();
        break;
      case 41:
        this.performPoison();
        break;
      case 43:
        this.onShow((Monster) this.selectedUnit);
        break;
      case 44:
        this.healUnit(this.selectedUnit);
        this.deselectUnit();
        break;
      case 45:
        this.useItem(this.itemList.getSelectedIndex() + 18, -1);
        break;
      case 47: // Forget the selected skill
          // Index 0 is the basic skill and cannot be forgotten.
          if (this.pendingSkill.selectedIndex == 0) {
            this.pendingSkill.confirm();
            this.showChoiceDialog("不能忘记基本功!", (byte)0, (byte)-1, false, false, true);
          } else {
            LevelMenu skills;
            (skills = this.pendingSkill).stageData.setLevel((int) skills.selectedIndex);
            skills.refreshTexts();
          }
        break;
      case 48: // 声音设置
        // In battle the options menu gains a quit entry. The initial selection follows the sound
        // flag.
        if (this.inBattle) {
            this.frameSprite = new ListMenu(new String[]{"打开声音", "关闭声音", "退出游戏"}, null, "选项", null, this.display);
            this.frameSprite.setSoftKeys((byte)0, (byte)1);
            this.frameSprite.setItemCount(4);
            this.frameSprite.setSelectedIndex(GameCanvas.dataBuffer[0] == 1 ? 0 : 1);
          } else {
            this.frameSprite = new ListMenu(new String[]{"打开声音", "关闭声音"}, null, "声音设置", null, this.display);
            this.frameSprite.setSoftKeys((byte)0, (byte)1);
            this.frameSprite.setItemCount(3);
            this.frameSprite.setSelectedIndex(GameCanvas.dataBuffer[0] == 1 ? 0 : 1);
        }
          this.frameSprite.setListener(this);
          this.display.showPanel(this.frameSprite);
        break;
      case 49:
          this.initItemTable();
          this.closeMenu();
        break;
      default:
        break;
    }

  }
}
