package unnamed;

import app.ui.Animation;
import app.ui.Callback;
import app.ui.GameView;
import app.ui.widget.BasePanel;
import app.ui.widget.ListMenu;
import app.ui.widget.MessageOverlay;
import app.ui.widget.TextPager;
import app.ui.widget.TextPanel;
import app.ui.widget.WidgetListener;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameEngine implements WidgetListener, Callback, Runnable {

    private byte[] cursorFrames = new byte[]{5};
    private byte[] buffer = new byte[]{21, 22, 48, 4};
    private byte[] bodyFrames = new byte[]{23, 24, 25};
    private byte[] headFrames = new byte[]{26, 27, 28};
    GameView display;
    private TileMap map;
    private byte activeIndex = 0;
    int screenWidth;
    int screenHeight;
    int cameraX;
    int cameraY;
    private MessageOverlay message;
    private ListMenu mainMenu;
    private ListMenu activeMenu;
    private ListMenu itemMenu;
    private ListMenu heroSprite;
    private ListMenu enemySprite;
    private ListMenu characterInfoMenu;
    private ListMenu skillMenu;
    private ListMenu dismissMenu;
    private ListMenu formationMenu;
    private ListMenu forgetSkillPrompt;
    private ListMenu frameSprite;
    private ListMenu backMenu;
    private ListMenu activePanel;
    private Battle battleInfo;
    private Skill pendingSkill;
    private ItemList itemList;
    private Graphics graphics;
    Unit[] party;
    private byte[] memberIds;
    byte partySize = 1;
    int gold = 0;
    private Vector candidates;
    static byte emptySlot = -1;
    private Image backgroundImage;
    private Image[] arrowImages;
    private boolean shutdown;
    private ListMenu battleListMenu;
    private ListMenu joinMenu;
    private String[] labels;
    private byte[][] encounterTable;
    boolean busy;
    static short[] expTable;
    // Stat gains per level: {stat 1, stat 2, stat 3}
    private static byte[][] levelUpTable;
    private Actor selectedUnit;
    private Random random;
    private boolean inDialog;
    private Hashtable fallenMembers;
    private byte busyState = 0;
    Enemy[] enemies;
    boolean inBattle;
    private AiController pathFinder;

    // Returns 0 when confirmed, 1 when cancelled.
    private int showChoiceDialog(String text, byte defaultAction, byte confirmValue, boolean resetMenuOnConfirm, boolean resetMenuOnCancel, boolean renderIdle) {
        BasePanel dialog;
        // A pending inDialog flag selects panel style 5 for this one dialog and is then cleared;
        // otherwise style 3 is used.
        if (inDialog) {
            dialog = new TextPanel(text, null, 5, display);
            inDialog = false;
        } else {
            dialog = new TextPanel(text, null, 3, display);
        }
        BasePanel previous = display.getCurrentPanel();
        dialog.setListener(this);
        dialog.setLayout((byte) 0, confirmValue);
        display.showPanel(dialog);
        int res = -1;
        // This is a blocking loop. After a key decides the result, it keeps redrawing every 18 ms
        // until the display reports no pending result, then returns.
        while (true) {
            if (res == -1) {
                int key;
                if ((key = display.pollKey()) == 32 || key == 16) {
                    // Confirm returns to the previous panel. If there is none, or
                    // resetMenuOnConfirm is set, the escape menu is shown instead.
                    if (previous != null && !resetMenuOnConfirm) {
                        display.showPanel(previous);
                    } else {
                        showEscapeMenu();
                    }
                    res = 0;
                } else if (confirmValue != -1 && key == 64) {
                    if (previous != null && !resetMenuOnCancel) {
                        display.showPanel(previous);
                    } else {
                        showEscapeMenu();
                    }
                    res = 1;
                }
            } else if (display.pollResult() == null) {
                return res;
            }
            drawWorld(graphics);
            display.presentFrame();
            pause(18L);
        }
    }

    /**
     * An interruption is caught and printed, so a sleep can end early without the caller knowing.
     */
    public static void pause(long delay) {
        try {
            Thread.sleep(delay);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void openMemberPanel(Unit member) {
        // Finds the member by identity among the first six slots; nothing opens if it is not
        // there.
        for (byte i = 0; i < 6; i++) {
            if (party[i] == member) {
                openPlacementPanel(i);
                return;
            }
        }

    }

    private void openPlacementPanel(final byte index) {
        try {
            // busyState is set to 1 before the panel is built. A failure is reported through
            // showException with an empty title.
            busyState = (byte) 1;
            formationMenu = new ListMenu(new String[]{texts[9], texts[46]}, null, null, new byte[]{9, 46}, display);
            formationMenu.setListener(this);
            formationMenu.setLayout((byte) 0, (byte) 1);
            battleInfo = new Battle(this, display, screenWidth, screenHeight, formationMenu);
            boolean isBattle = inBattle;
            battleInfo.setLayout((byte) -1, (byte) 1);
            battleInfo.setListener(this);
            battleInfo.setUnit(party[index], index);
            display.showPanel(battleInfo);
        } catch (Exception ex) {
            showException("", ex);
        }
    }

    public final void onHide(BasePanel panel) {
        if (panel == mainMenu) {
            handleCommand(mainMenu.getValue());
        } else if (panel == activeMenu) {
            handleCommand(activeMenu.getValue());
            if (itemList != null) {
                itemList.dismiss();
            }
        } else if (panel == itemList) {
            itemList.confirm();
        } else if (panel == itemMenu) {
            handleCommand(itemMenu.getValue());
        } else if (panel == heroSprite) {
            handleCommand(heroSprite.getValue());
        } else if (panel == enemySprite) {
            handleCommand(enemySprite.getValue());
        } else if (panel == frameSprite) {
            // Entry 0 switches to mode 1 and entry 1 to mode 0. Any other entry asks before
            // quitting, and only a confirmed answer tears down the menu.
            if (frameSprite.getSelectedIndex() == 0) {
                setMode((byte) 1);
                showEscapeMenu();
                return;
            }

            if (frameSprite.getSelectedIndex() == 1) {
                setMode((byte) 0);
                showEscapeMenu();
            } else {
                int returnVal = showChoiceDialog("数据将丢失，你确定要退出游戏吗？", (byte) 0, (byte) 1, true, true, true);
                if (returnVal == 0) {
                    frameSprite = null;
                    display.popPanel();
                    playFadeIn(graphics);
                    setMenuState(false);
                    display.setPanelMode((byte) 0);
                }
            }
        } else if (panel == characterInfoMenu) {
            byte select;
            // -127 means the menu closed without a choice.
            if ((select = characterInfoMenu.getValue()) != -127) {
                openPlacementPanel((byte) characterInfoMenu.getSelectedIndex());
            }

        } else if (panel == skillMenu) {
            byte select;
            if ((select = skillMenu.getValue()) != -127) {
                byte index = (byte) skillMenu.getSelectedIndex();
                busyState = (byte) 1;

                Unit member = party[index];
                setCharacterLevel(member, LevelNames.currentStage(), false);
                forgetSkillPrompt = new ListMenu(new String[]{texts[47]}, null, "忘记该技能吗?", new byte[]{47}, display);
                forgetSkillPrompt.setItemCount(2);
                forgetSkillPrompt.setListener(this);
                forgetSkillPrompt.setLayout((byte) 0, (byte) 1);
                pendingSkill = new Skill(this, this.display, member, forgetSkillPrompt);
                pendingSkill.setLayout((byte) 0, (byte) 1);
                pendingSkill.setListener(this);
                display.showPanel(pendingSkill);
            }
        } else if (panel == formationMenu) {
            handleCommand(formationMenu.getValue());
            battleInfo.refresh();
        } else if (panel == battleInfo) {
            Battle battlePanel = battleInfo;
            // Only an occupied slot selects and prepares the unit; the panel stack is cleared
            // either way.
            if (battlePanel.slots[battlePanel.slotIndex] != null) {
                battlePanel.selectUnit(battlePanel.unit);
                battlePanel.unit.prepare();
                battlePanel.unit.setPanel(true, battlePanel.display);
                battlePanel.display.clearStack();
            }

            battlePanel.display.clearStack();
        } else if (panel == pendingSkill) {
            Skill skillPanel = pendingSkill;
            // The skill is applied only when the owner's flag for the selected entry is non-zero.
            if (skillPanel.owner.skillFlags[skillPanel.selectedIndex] != 0) {
                skillPanel.selectTarget(skillPanel.target);
                skillPanel.target.prepare();
                skillPanel.target.setPanel(true, skillPanel.display);
                skillPanel.display.clearStack();
            }

        } else if (panel == dismissMenu) {
            display.popPanel();
            byte select;
            // Value 0 only shows a refusal; -127 means nothing was chosen.
            if ((select = dismissMenu.getValue()) == 0) {
                showChoiceDialog("不是吧,连我你也想T?", (byte) 0, (byte) -1, true, true, true);
            } else if (select != -127) {
                // The loop starts at 1, so the member in slot 0 cannot be dismissed here.
                for (int i = 1; i < partySize; i++) {
                    if (memberIds[i] == select) {
                        String msg = "你确定要请\"" + party[i].name + "\"离开队伍吗?";
                        if (showChoiceDialog(msg, (byte) 0, (byte) 1, true, false, true) == 0) {
                            showInfoDialog(0, party[i].name + ",你先回去吧,过一段时间我再回去找你!", (byte) 0);
                            // Member i owns item slots i*3 to i*3+2. They are emptied before the
                            // member is stored and the gap is closed.
                            int index = i * 3;

                            for (int j = 0; j < 3; j++) {
                                if (getItem(index + j) != null) {
                                    clearSlot(index + j);
                                }
                            }
                            if (fallenMembers == null) {
                                fallenMembers = new Hashtable();
                            }
                            // Dismissed members are kept by id, so the same Unit object, with its
                            // stats, stays reachable after it leaves the party.
                            fallenMembers.put(new Byte(memberIds[i]), party[i]);
                            System.out.println("fall out: " + memberIds[i] + " " + party[i].name);
                            party[i] = null;
                            memberIds[i] = -127;
                            // Close the gap left by the removed member
                            int j = i;
                            // Each later member moves down into the first free slot j, and its
                            // three item slots move from k*3 to j*3, so ids and items stay
                            // aligned. Freed slots get id -127. For example, removing slot 1 of
                            // four moves slots 2 and 3 to 1 and 2.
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

                            // Exactly one member left, so the size shrinks by one.
                            --partySize;
                        }
                        // Only the first matching id is handled, whether or not the removal was
                        // confirmed.
                        break;
                    }
                }
            }

            dismissMenu = null;
            showEscapeMenu();
        } else if (panel == backMenu) {
            handleCommand(backMenu.getValue());
        } else if (panel == activePanel) {
            if (activePanel.getValue() != 0) {
                runBattleTurn(activePanel.getValue());
            }
        } else if (panel == forgetSkillPrompt) {
            handleCommand(forgetSkillPrompt.getValue());
            pendingSkill.refresh();
        } else if (panel == battleListMenu) {
            int index = battleListMenu.getSelectedIndex();
            battleListMenu = null;
            display.popPanel();
            // Each encounter row holds four bytes passed in order to loadStage. The labels and the
            // table are dropped afterwards, so they must be rebuilt before this menu opens again.
            loadStage(encounterTable[index][0], (int) encounterTable[index][1], (int) encounterTable[index][2], encounterTable[index][3]);
            labels = null;
            encounterTable = null;
        } else if (panel == joinMenu) {
            byte select = joinMenu.getValue();
            // The label is read before joinMenu is cleared, because the message needs the selected
            // item.
            String msg = "你确定要邀请" + joinMenu.getItem(joinMenu.getSelectedIndex()) + "加入队伍吗？";
            joinMenu = null;
            display.popPanel();
            joinRole(msg, select);
        }

    }

    public final void onSelect(BasePanel panel) {
        if (panel == mainMenu) {
            showEscapeMenu();
        } else if (panel == activeMenu) {
            itemList.dismiss();
        } else if (panel == itemList) {
            activeMenu = null;
            if (candidates != null) {
                candidates = null;
            }

            // A finished item list also clears busy. Otherwise, outside battle, the main menu
            // comes back.
            if (itemList.finished) {
                busy = false;
                itemList = null;
                showEscapeMenu();
            } else {
                itemList = null;
                if (inBattle) {
                    showEscapeMenu();
                } else {
                    display.showPanel(mainMenu);
                }
            }
        } else if (panel == itemMenu) {
            itemMenu = null;
            showEscapeMenu();
        } else if (panel == heroSprite) {
            showEscapeMenu();
        } else if (panel == enemySprite) {
            showEscapeMenu();
        } else if (panel == frameSprite) {
            showEscapeMenu();
        } else if (panel == characterInfoMenu) {
            display.showPanel(mainMenu);
            characterInfoMenu = null;
        } else if (panel == skillMenu) {
            display.showPanel(mainMenu);
            skillMenu = null;
        } else if (panel == formationMenu) {
            battleInfo.refresh();
        } else if (panel == battleInfo) {
            if (inBattle) {
                battleInfo = null;
                characterInfoMenu = null;
                showEscapeMenu();
            } else {
                battleInfo = null;
                display.showPanel(characterInfoMenu);
            }
        } else {
            int i;
            if (panel == pendingSkill) {
                if (!inBattle) {
                    LevelNames.clearCache();
                    pendingSkill = null;
                    display.showPanel(skillMenu);
                }
            } else if (panel == dismissMenu) {
                dismissMenu = null;
                display.showPanel(mainMenu);
            } else if (panel == backMenu) {
                // The action menu closes and the turn ends only once the unit's actionState is
                // non-zero; state 0 leaves the menu open.
                if ((i = selectedUnit.actionState) != 0) {
                    display.popPanel();
                    backMenu = null;
                    finishUnitTurn();
                }
            } else if (panel == activePanel) {
                display.showPanel(backMenu);
                activePanel = null;
            } else if (panel == forgetSkillPrompt) {
                pendingSkill.refresh();
            }
        }

    }

    public final void onShow(BasePanel panel) {
        // Pagers turn to their next page; every other panel is handled as if hidden.
        if (panel instanceof TextPager) {
            ((TextPager) panel).nextPage();
        } else {
            onHide(panel);
        }

    }

    public final void dispose() {
        releaseResources();
        if (fallenMembers != null) {
            fallenMembers.clear();
            fallenMembers = null;
        }

    }

    private void releaseResources() {
        arrowImages = null;
        random = null;
        backgroundImage = null;
        Animation.clearCache();
        shutdown = true;
        Actor.clearAll();
        ItemScript.reset();
        LevelNames.clearCache();
        // The tile arrays are cleared before the map reference is dropped, with a collection after
        // each step, so their data can be reclaimed early.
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

    public static String[] buildLabels(byte[] ids, byte[] levels) {
        String[] layers = new String[ids.length];

        int i;
        for (i = 0; i < layers.length; i++) {
            // Id 0 marks an empty entry, shown as "-". ids and levels are parallel arrays, and
            // levels must be at least as long as ids.
            if (ids[i] != 0) {
                layers[i] = LevelNames.getName(ids[i]) + " " + levels[i] + "层";
            } else {
                layers[i] = "-";
            }
        }

        return layers;
    }

    // Marks the entries the caster has too little MP for.
    private static boolean[] markTargets(Actor caster, byte[] skills, byte[] levels) {
        boolean[] disabled = new boolean[skills.length];

        for (int i = 0; i < disabled.length; i++) {
            LevelNames skill = LevelNames.find(skills[i]);
            if (skill != null) {
                // Level 1 reads entry 0, so levels must be 1 or more. An id unknown to LevelNames
                // stays enabled.
                int mpCost = skill.levelRequirements[levels[i] - 1];
                if (mpCost > caster.mp) {
                    disabled[i] = true;
                }
            }
        }

        return disabled;
    }

    private void buildRoster() {
        byte[] itemIds = new byte[selectedUnit.itemIds.length];
        byte[] itemLevels = new byte[selectedUnit.itemLevels.length];

        System.arraycopy(selectedUnit.itemIds, 0, itemIds, 0, itemIds.length);

        System.arraycopy(selectedUnit.itemLevels, 0, itemLevels, 0, itemLevels.length);

        // The equipped entry is moved to the top of the list
        if (selectedUnit.equippedItem != 0) {
            for (int i = 0; i < selectedUnit.itemIds.length; i++) {
                if (selectedUnit.itemIds[i] == selectedUnit.equippedItem) {
                    // Entries before the equipped one shift down a place. For example, ids {3, 7,
                    // 9} with 9 equipped become {9, 3, 7}, and levels move the same way. If the
                    // equipped id is absent, the order is unchanged.
                    for (int j = i; j > 0; j--) {
                        itemIds[j] = itemIds[j - 1];
                        itemLevels[j] = itemLevels[j - 1];
                    }

                    itemIds[0] = selectedUnit.equippedItem;
                    itemLevels[0] = selectedUnit.itemLevels[i];
                    break;
                }
            }
        }

        // Rows the caster cannot pay for are disabled. The menu shows four rows at half the screen
        // width in the top-left corner.
        activePanel = new ListMenu(buildLabels(itemIds, itemLevels), markTargets(selectedUnit, itemIds, itemLevels), null, null, itemIds, this.display);
        activePanel.setItemCount(4);
        activePanel.setWidth(this.screenWidth >> 1);
        activePanel.setPosition(0, 0);
        activePanel.setLayout((byte) 0, (byte) 1);
        activePanel.setListener(this);
        display.showPanel(activePanel);
    }

    private void performCure() {
        // Reach is a tenth of stats[8], and the location buffer holds 2*range*range tiles. For
        // example, stats[8] of 35 gives range 3 and 18 slots.
        int range = selectedUnit.stats[8] / 10;
        byte[][] movementTable = new byte[this.map.height][this.map.width];
        byte[][] locations = new byte[range * range << 1][2];
        pathFinder.setStrategy(2);
        pathFinder.findPath(movementTable, (byte) selectedUnit.tileX, (byte) selectedUnit.tileY, range, 4, 0, locations);
        map.setPathMap(movementTable);
        this.display.popPanel();
        Actor target = chooseTarget(false, movementTable);
        map.setPathMap((byte[][]) null);
        if (target != null) {
            byte hpBefore = target.healthPct;
            // Heals half of stats[8] as a percentage, clamped to 100. The gain shown is the amount
            // actually added after the clamp.
            target.healthPct += selectedUnit.stats[8] / 2;
            if (target.healthPct > 100) {
                target.healthPct = 100;
            }

            int hpGain = target.healthPct - hpBefore;
            // Costs stats[8]/4 rounded up, so 35 costs 9; mp does not go below 0.
            selectedUnit.mp -= selectedUnit.stats[8] / 4 + (selectedUnit.stats[8] % 4 == 0 ? 0 : 1);
            if (selectedUnit.mp < 0) {
                selectedUnit.mp = 0;
            }

            Animation healFx = Animation.load("cure", false);
            boolean fxRunning = true;
            int floatOffset = 0;

            // Play the effect, then let the gained amount float upwards
            while (fxRunning) {
                this.drawWorld(this.graphics);
                if (healFx.frame < healFx.frameCount) {
                    healFx.draw(target.tileX * 24 - this.cameraX + 12, (target.tileY + 1) * 24 - this.cameraY, this.graphics);
                    healFx.nextFrame();
                } else if (floatOffset >= 24) {
                    fxRunning = false;
                } else {
                    int labelX = target.pixelPos.x + 12 - this.cameraX;
                    int labelY = target.pixelPos.y + 12 - this.cameraY;
                    floatOffset += 2;
                    // The clip is reset so the label can be drawn anywhere on screen, whatever
                    // clip earlier drawing left.
                    this.graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
                    GameView.drawOutlinedText("+" + hpGain, labelX, labelY - floatOffset, 16777215, 16711680, 33, this.graphics);
                }

                this.display.flushFrame();
                pause(72L);
            }

            healFx.setState((byte) 0);
            deselectUnit();
        } else {
            // No target was chosen, so nothing is spent and control returns to the unit, with the
            // camera moved back to it.
            returnToUnit((Unit) selectedUnit);
            scrollToSprite(selectedUnit, 6);
        }
    }

    private void performPoison() {
        int range = selectedUnit.stats[9] / 10;
        byte[][] movementTable = new byte[this.map.height][this.map.width];
        byte[][] locations = new byte[range * range << 1][2];
        pathFinder.setStrategy(2);
        pathFinder.findPath(movementTable, (byte) selectedUnit.tileX, (byte) selectedUnit.tileY, range, 4, 0, locations);
        map.setPathMap(movementTable);
        this.display.popPanel();
        Actor target = chooseTarget(true, movementTable);
        map.setPathMap((byte[][]) null);
        // Damage is stats[9]/4 rounded down and the cost is the same rounded up. For example, 22
        // gives 5 damage for 6 MP, with a range of 2.
        int damage = selectedUnit.stats[9] >> 2;
        if (target != null) {
            // MP is spent before the damage is applied.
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
                    int labelX = target.pixelPos.x + 12 - this.cameraX;
                    int labelY = target.pixelPos.y + 12 - this.cameraY;
                    floatOffset += 2;
                    this.graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
                    GameView.drawOutlinedText("-" + damage, labelX, labelY - floatOffset, 16777215, 52224, 33, this.graphics);
                }

                this.display.flushFrame();
                pause(72L);
            }

            hitFx.setState((byte) 0);
            deselectUnit();
        } else {
            returnToUnit((Unit) selectedUnit);
            scrollToSprite(selectedUnit, 6);
        }
    }

    /**
     * Lets the player move a cursor over tiles with moveMap > 0 and pick a unit; returns null on
     * the cancel key. With allowEnemies only other factions qualify; otherwise only the caster's
     * own faction does, including the caster itself.
     */
    private Actor chooseTarget(boolean allowEnemies, byte[][] moveMap) {
        display.setInputMode((byte) 0, (byte) 1);
        display.clearStack();
        Animation cursor = BasePanel.loadAnimation();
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
                        // The cursor steps only onto reachable tiles inside the map.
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
                        Actor unit;
                        // Confirming on an empty tile or a unit of the wrong faction keeps the
                        // loop running.
                        if ((unit = Actor.grid[targetY][targetX]) != null) {
                            if (allowEnemies) {
                                if (unit.faction != selectedUnit.faction) {
                                    return unit;
                                }
                            } else if (unit.faction == selectedUnit.faction) {
                                return unit;
                            }
                        }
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
                    // A 24 px step takes four 6 px frames. drawX and drawY track how far the
                    // cursor has moved on screen from where it started. Once that reaches 48 px,
                    // the camera scrolls instead.
                    offsetX -= 6;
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
            // Drawing at the target minus the remaining offset makes the cursor slide from the old
            // tile to the new one.
            cursor.draw(targetX * 24 - this.cameraX - offsetX, targetY * 24 - this.cameraY - offsetY, this.graphics);
            cursor.advance();
            this.display.presentFrame();
            pause(18L);
        }

        return null;
    }

    /**
     * Applies pending level-ups to the unit and returns whether at least one happened.
     */
    private static boolean levelUp(Actor unit) {
        boolean leveled = false;
        System.out.println(unit.name + " exp:" + unit.exp + " , " + expTable[unit.stats[0] - 1]);

        // Several levels can be gained in one call, and the loop stops at level 30. stats[0] must
        // therefore start at 1 or more, and expTable needs an entry for each level up to 30.
        while (unit.stats[0] < 30 && unit.exp >= expTable[unit.stats[0] - 1]) {
            // Row level-1 of levelUpTable adds its three columns to stats[1], stats[2] and
            // stats[3] in that order.
            unit.stats[1] += levelUpTable[unit.stats[0] - 1][0];
            unit.stats[2] += levelUpTable[unit.stats[0] - 1][1];
            unit.stats[3] += levelUpTable[unit.stats[0] - 1][2];
            ++unit.stats[0];
            leveled = true;
            unit.exp -= expTable[unit.stats[0] - 1];
            // Exp is held at 0 or above after each level gained.
            if (unit.exp < 0) {
                unit.exp = 0;
            }
        }

        return leveled;
    }
}
