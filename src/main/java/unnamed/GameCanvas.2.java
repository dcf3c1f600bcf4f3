package unnamed;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import app.ui.Animation;
import app.ui.Callback;
import app.ui.ScreenManager;
import app.ui.widget.ListMenu;
import app.ui.widget.MessageOverlay;
import app.ui.widget.WidgetListener;

public final class GameCanvas implements WidgetListener, Callback, Runnable {
    private byte[] buffer = {};
    private byte[] reservedIds = {26, 27, 28};
    ScreenManager display;
    private Map mapLayer;
    private byte activeIndex2 = 0;
    int screenWidth;
    int screenHeight;
    int cameraX;
    int cameraY;
    private MessageOverlay messageBox;
    private ListMenu cursorSprite;
    private ListMenu activeMenu;
    private ListMenu itemMenu;
    private ListMenu heroSprite;
    private ListMenu enemySprite;
    private ListMenu characterInfoMenu;
    private ListMenu skillMenu;
    private ListMenu formationMenu;
    private ListMenu forgetSkillPrompt;
    private ListMenu frameSprite;
    private ListMenu backMenu;
    private ListMenu activePanel;
    private Graphics graphics;
    Character[] party;
    byte partySize = 1;
    int gold = 0;
    static byte emptySlot = -1;
    public static byte[] dataBuffer = {};
    private byte autoSaveCounter;
    private long lastTickTime;
    boolean busy;
    static short[] valueTable;
    private Actor selectedUnit;
    Enemy[] enemies;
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
    private short pendingSound;
    private boolean hasPendingSound;

    private void runBattleTurn(byte skillId) {
        this.display.startClosing();
        while (this.display.top() != null) {
            this.drawWorld(this.graphics);
            this.display.updateClosing();
            pause(18L);
        }
        int skillSlot = 0;
        if (this.selectedUnit instanceof Character) {
            // the player picks the attack direction; key 64 cancels
            int direction = -1;
            int baseX = this.selectedUnit.sprite.pixelX - this.cameraX + 6;
            int baseY = this.selectedUnit.sprite.pixelY - this.cameraY + 6;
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
            this.display.setKeyMode((byte) -1, (byte) 1);
            while (direction == -1) {
                int key;
                if ((key = this.display.readKey()) == 64) {
                    this.onHide((Character) this.selectedUnit);
                    return;
                }
                int chosen;
                switch (key) {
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
            this.selectedUnit.face(direction);
            for (int slot = 0; slot < this.selectedUnit.skills.length; slot++) {
                if (this.selectedUnit.skills[slot] == skillId) {
                    skillSlot = slot;
                    break;
                }
            }
            this.selectedUnit.lastSkill = skillId;
        }
        this.selectedUnit.setRange((byte[][]) null);
        this.mapLayer.setRange((byte[][]) null);
        this.selectedUnit.startAttack();
        LevelNames skill = LevelNames.get(skillId);
        byte[][] area = skill.computeArea((byte) this.selectedUnit.tileX, (byte) this.selectedUnit.tileY,
                (byte) this.selectedUnit.direction, (byte) (this.selectedUnit.skillLevels[skillSlot] - 1),
                (byte) this.mapLayer.width, (byte) this.mapLayer.height);
        this.selectedUnit.mp -= skill.mpCost[this.selectedUnit.skillLevels[skillSlot] - 1];
        int expGained = 0;
        int hitCount = 0;
        Actor[] targets = new Actor[area.length];
        Actor[] defeated = new Actor[area.length];
        int defeatedCount = 0;
        boolean leveledUp = false;
        byte[] damages = new byte[area.length];
        for (int cell = 0; cell < area.length; cell++) {
            Actor target;
            if (area[cell][0] != -1 && area[cell][1] != -1
                    && (target = Actor.grid[area[cell][1]][area[cell][0]]) != null
                    && target.team != this.selectedUnit.team) {
                targets[hitCount] = target;
                Actor attacker = this.selectedUnit;
                byte level = (byte) (attacker.skillLevels[skillSlot] - 1);
                Random random = new Random();
                int attack;
                if (attacker instanceof Character) {
                    int memberIndex = 0;
                    for (int member = 0; member < this.partySize; member++) {
                        if (this.party[member] == attacker) {
                            memberIndex = member;
                            break;
                        }
                    }
                    ShopItem weapon = this.getEquippedItem(memberIndex * 3);
                    attack = attacker.stats[1] + skill.power[level] + random.nextInt() % 2;
                    if (weapon != null) {
                        attack += weapon.attackBonus;
                        if (weapon.skillType == skill.type) {
                            attack += skill.power[level] * 10000 * attacker.stats[4 + skill.type] / 1000000;
                        }
                    } else if (skill.type == 0) {
                        attack += skill.power[level] * 10000 * attacker.stats[4] / 1000000;
                    }
                } else {
                    attack = attacker.stats[1] + skill.power[level] + random.nextInt() % 2;
                }
                int defense;
                if (target instanceof Character) {
                    int memberIndex = 0;
                    for (int member = 0; member < this.partySize; member++) {
                        if (this.party[member] == target) {
                            memberIndex = member;
                            break;
                        }
                    }
                    ShopItem armor = this.getEquippedItem(memberIndex * 3 + 1);
                    defense = target.stats[2] + random.nextInt() % 2;
                    if (armor != null) {
                        defense += armor.defenseBonus;
                    }
                } else {
                    defense = target.stats[2] + random.nextInt() % 2;
                }
                int damage;
                if ((damage = (attack - defense) * attacker.damageFactor) < 0) {
                    damage = 1;
                }
                if (damage > 127) {
                    damage = 127;
                }
                damages[hitCount] = (byte) damage;
                target.hp -= damages[hitCount];
                if (target.hp <= 0) {
                    if (target.state == 3) {
                        this.actingUnits--;
                    }
                    expGained += target.exp;
                    target.state = 5;
                    defeated[defeatedCount++] = target;
                }
                hitCount++;
            }
        }
        String message = null;
        if (this.selectedUnit instanceof Character && hitCount > 0) {
            if (skillId == -1 && this.party[0].skillLevels[0] < 10) {
                this.party[0].basicTraining += this.expScale;
                if (this.party[0].basicTraining >= 72) {
                    this.party[0].skillLevels[0]++;
                    this.party[0].basicTraining = 0;
                    message = new StringBuffer().append(this.party[0].name).append("所修炼的武功[乱抓]升到了")
                            .append(this.party[0].skillLevels[0]).append("").toString();
                    this.party[0].raiseMastery(0, 2);
                }
            }
            if (this.selectedUnit.trainingSkill != 0 && this.selectedUnit.trainingLevel < 10) {
                LevelNames trained = LevelNames.get(this.selectedUnit.trainingSkill);
                this.selectedUnit.trainingProgress += trained.trainGain[this.selectedUnit.trainingLevel] * this.expScale;
                if (this.selectedUnit.trainingProgress >= 100) {
                    this.selectedUnit.trainingProgress = 0;
                    if (this.selectedUnit.trainingLevel == 0) {
                        this.selectedUnit.learnSkill(this.selectedUnit.trainingSkill, (byte) 1);
                    } else {
                        this.selectedUnit.upgradeSkill(this.selectedUnit.trainingSkill);
                    }
                    this.selectedUnit.trainingLevel++;
                    if (message == null) {
                        if (this.selectedUnit.trainingLevel == 1) {
                            message = new StringBuffer().append(this.selectedUnit.name).append("").append(trained.name)
                                    .append("]").toString();
                        } else {
                            message = new StringBuffer().append(this.selectedUnit.name).append("所修炼的武功[")
                                    .append(trained.name).append("").append(this.selectedUnit.trainingLevel).append("")
                                    .toString();
                        }
                    } else if (this.selectedUnit.trainingLevel == 1) {
                        message = new StringBuffer().append(message).append("").append(trained.name)
                                .append("]").toString();
                    } else {
                        message = new StringBuffer().append(message).append("").append(trained.name)
                                .append("").append(this.selectedUnit.trainingLevel).append("").toString();
                    }
                    this.selectedUnit.raiseMastery(trained.type, 2);
                }
            }
            this.selectedUnit.exp += expGained * this.damageScale;
            leveledUp = this.levelUpCheck(this.selectedUnit);
        }
        // attack animation, then rising damage numbers, then the defeated units spin and vanish
        int risePixels = 0;
        boolean running = true;
        boolean showingNumbers = true;
        boolean hitsApplied = false;
        int deathFrames = 0;
        while (running) {
            if (this.selectedUnit.sprite.frame >= this.selectedUnit.sprite.frameCount - 1 && !hitsApplied) {
                hitsApplied = true;
                for (int t = 0; t < hitCount; t++) {
                    if (targets[t].state != 5) {
                        targets[t].takeHit(this.selectedUnit.direction);
                    }
                }
            }
            this.drawWorld(this.graphics);
            if (skill.animation.frame != skill.animation.frameCount && hitsApplied) {
                skill.draw(area, this.selectedUnit.tileX, this.selectedUnit.tileY,
                        this.selectedUnit.sprite.pixelX - this.cameraX + 12,
                        this.selectedUnit.sprite.pixelY - this.cameraY + 24, 24, 24, this.graphics);
                skill.nextFrame();
            } else if (this.selectedUnit.state == 3) {
                if (this.selectedUnit.state == 3 && showingNumbers) {
                    if (hitCount != 0 && risePixels < 36) {
                        risePixels += 2;
                        this.graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
                        for (int t = 0; t < hitCount; t++) {
                            int numberX = targets[t].sprite.pixelX - this.cameraX;
                            int numberY = targets[t].sprite.pixelY + 12 - this.cameraY;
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
                    deathFrames++;
                    for (int d = 0; d < defeatedCount; d++) {
                        Actor fallen = defeated[d];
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
                            if (defeated[d] instanceof Character) {
                                this.aliveHeroes--;
                                for (int member = 0; member < this.partySize; member++) {
                                    if (this.party[member] == defeated[d]) {
                                        this.flags[member] = -127;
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
                            Actor.removeFromGrid(defeated[d]);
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
        Actor actor = this.selectedUnit;
        this.deselectUnit();
        skill.reset();
        if (message != null) {
            this.showChoiceDialog(message, (byte) 0, (byte) -1, true, true, true);
        }
        if (leveledUp) {
            this.showChoiceDialog(new StringBuffer().append(actor.name).append("的等级升到了").append(actor.stats[0])
                    .append("").toString(), (byte) 0, (byte) -1, true, true, true);
            actor.hp = 100;
            actor.mp = 100;
        }
    }

    private static void healUnit(Actor unit) {
        unit.hp += 5;
        unit.mp += 5;
        if (unit.hp > 100) {
            unit.hp = 100;
        }

        if (unit.mp > 100) {
            unit.mp = 100;
        }

    }

    private void moveUnit(byte[][] range, Actor unit, byte targetX, byte targetY, AiController finder, Vector path,
            boolean animate) {
        if (path == null && finder != null) {
            path = finder.findPath(range, (byte) unit.tileX, (byte) unit.tileY, targetX, targetY);
        }

        int size = path.size();
        for (int i = 0; i < size; i++) {
            byte[] step;
            if ((step = (byte[]) path.elementAt(i))[0] != unit.tileX || step[1] != unit.tileY) {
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

        unit.state = 0;
        unit.idle();
        pause(18L);
    }

    private void finishUnitTurn() {
        Actor.placeAt(this.selectedUnit, this.savedX, this.savedY);
        this.selectedUnit.syncPosition();
        this.selectedUnit.face(this.facing);
        this.selectedUnit.state = 0;
        this.selectedUnit.setRange((byte[][]) null);
        this.mapLayer.setRange((byte[][]) null);
        if (this.backMenu == null) {
            this.scrollToSprite(this.selectedUnit, 6);
            this.onHide((Character) this.selectedUnit);
            return;
        }
        this.scrollToSprite(this.selectedUnit, 6);
        this.display.show(this.backMenu);
    }

    private void deselectUnit() {
        this.selectedUnit.state = 3;
        this.selectedUnit.setRange((byte[][]) null);
        this.mapLayer.setRange((byte[][]) null);
        this.selectedUnit.setActive(false);
        this.selectedUnit.actionDone = true;
        this.selectedUnit = null;

        this.display.startClosing();
        while (this.display.top() != null) {
            this.drawWorld(this.graphics);
            this.display.updateClosing();
            pause(18L);
        }

    }

    public final void handleKeyPress(int key) {
        if (this.inBattle) {
            if (!ItemScript.process() && this.selectedUnit == null) {
                // the fastest unit that has not acted yet takes the next turn
                Actor next;
                if (this.aliveHeroes != 0 && this.aliveEnemies != 0) {
                    this.prepareNextUnit();
                    Actor fastest = null;
                    for (int i = 0; i < this.flags.length; i++) {
                        if (this.flags[i] == 1 && this.party[i].state != 3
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
                    Actor current = this.selectedUnit;
                    if (current.poisonTurns > 0) {
                        this.addHp(-current.poisonDamage);
                        current.poisonTurns--;
                        if (current.poisonTurns == 0) {
                            current.poisonDamage = 0;
                        }
                        if (current.hp < 0) {
                            current.hp = 1;
                        }
                    }
                    this.selectedUnit.actionDone = false;
                    this.actingUnits++;
                    if (this.selectedUnit instanceof Enemy) {
                        ((Enemy) this.selectedUnit).setActive(true);
                        this.drawWorld(this.graphics);
                        this.display.flush();
                        pause(18L);
                        int reach = this.selectedUnit.stats[3] / 10;
                        byte[][] range = new byte[this.mapLayer.height][this.mapLayer.width];
                        byte[][] cells = new byte[reach * reach << 2][2];
                        this.pathFinder.setMode(1);
                        int cellCount = this.pathFinder.findReachable(range, (byte) this.selectedUnit.tileX,
                                (byte) this.selectedUnit.tileY, reach, 4, 0, cells);
                        this.mapLayer.setRange(range);
                        this.selectedUnit.setRange(range);
                        this.drawWorld(this.graphics);
                        this.display.flush();
                        pause(1000L);
                        boolean attacked = false;
                        byte[] attackSpot = null;
                        LevelNames skill = LevelNames.get(this.selectedUnit.skills[0]);
                        if (this.selectedUnit.hp >= 10
                                && this.selectedUnit.mp >= skill.mpCost[this.selectedUnit.skillLevels[0]]) {
                            // look for a reachable cell from which a foe is within the skill's range
                            for (int cell = 0; cell < cellCount; cell++) {
                                Actor self = (Enemy) this.selectedUnit;
                                byte cellX = cells[cell][0];
                                byte cellY = cells[cell][1];
                                byte skillRange = skill.range[this.selectedUnit.skillLevels[0] - 1];
                                Actor occupant;
                                byte[] spot;
                                if ((occupant = Actor.grid[cellY][cellX]) == null || occupant == self) {
                                    spot = null;
                                    search:
                                    {
                                        for (int step = 0; step < skillRange; step++) {
                                            byte y;
                                            Actor other;
                                            if ((y = (byte) (cellY - (step + 1))) >= 0
                                                    && (other = Actor.grid[y][cellX]) != null
                                                    && other.team != self.team) {
                                                spot = new byte[]{cellX, y, -1, 3};
                                                break search;
                                            }
                                        }
                                        for (int step = 0; step < skillRange; step++) {
                                            byte y;
                                            Actor other;
                                            if ((y = (byte) (cellY + (step + 1))) < this.mapLayer.height
                                                    && (other = Actor.grid[y][cellX]) != null
                                                    && other.team != self.team) {
                                                spot = new byte[]{cellX, y, -1, 2};
                                                break search;
                                            }
                                        }
                                        for (int step = 0; step < skillRange; step++) {
                                            byte x;
                                            Actor other;
                                            if ((x = (byte) (cellX - (step + 1))) >= 0
                                                    && (other = Actor.grid[cellY][x]) != null
                                                    && other.team != self.team) {
                                                spot = new byte[]{x, cellY, -1, 1};
                                                break search;
                                            }
                                        }
                                        for (int step = 0; step < skillRange; step++) {
                                            byte x;
                                            Actor other;
                                            if ((x = (byte) (cellX + (step + 1))) < this.mapLayer.width
                                                    && (other = Actor.grid[cellY][x]) != null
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
                                if (spot != null) {
                                    this.moveUnit(range, this.selectedUnit, cells[cell][0], cells[cell][1],
                                            this.pathFinder, null, true);
                                    attacked = true;
                                    break;
                                }
                            }
                            if (!attacked && this.selectedUnit.aggressive) {
                                // move toward the nearest hero
                                int bestDistance = 98;
                                byte bestCell = -1;
                                for (byte cell = 0; cell < cellCount; cell++) {
                                    if (Actor.grid[cells[cell][1]][cells[cell][0]] == null) {
                                        for (int member = 0; member < this.partySize; member++) {
                                            if (this.flags[member] == 1) {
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
                                    this.moveUnit(range, this.selectedUnit, cells[bestCell][0], cells[bestCell][1],
                                            this.pathFinder, null, true);
                                }
                            }
                            this.mapLayer.setRange((byte[][]) null);
                            this.selectedUnit.setRange((byte[][]) null);
                            if (attacked) {
                                this.selectedUnit.face(attackSpot[3]);
                                this.runBattleTurn(this.selectedUnit.skills[0]);
                            }
                        } else {
                            // too weak to attack: retreat from the heroes and recover
                            int farthest = 2;
                            byte bestCell = -1;
                            for (byte cell = 0; cell < cellCount; cell++) {
                                if (Actor.grid[cells[cell][1]][cells[cell][0]] == null) {
                                    for (int member = 0; member < this.partySize; member++) {
                                        if (this.flags[member] == 1) {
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
                                this.moveUnit(range, this.selectedUnit, cells[bestCell][0], cells[bestCell][1],
                                        this.pathFinder, null, true);
                            }
                            healUnit(this.selectedUnit);
                        }
                    } else {
                        ((Character) this.selectedUnit).setActive(true);
                        this.onHide((Character) this.selectedUnit);
                    }
                }
            } else if (this.selectedUnit != null) {
                if (this.selectedUnit instanceof Enemy) {
                    this.selectedUnit.state = 3;
                    this.selectedUnit.setActive(false);
                    this.selectedUnit.actionDone = true;
                    this.selectedUnit = null;
                } else if (key != 32 && key != 16) {
                    if (key == 64) {
                        this.finishUnitTurn();
                    } else {
                        ((Character) this.selectedUnit).handleKey(key);
                    }
                } else {
                    Actor standing;
                    if ((standing = Actor.grid[this.selectedUnit.tileY][this.selectedUnit.tileX]).trigger == null) {
                        this.selectedUnit.state = 2;
                        this.onHide((Character) this.selectedUnit);
                    }
                }
            }
            this.drawWorld(this.graphics);
            return;
        }
        if (this.hasPendingSound) {
            this.enterWar(this.pendingSound, true);
            this.hasPendingSound = false;
            return;
        }
        if (key == 32) {
            this.display.show(this.cursorSprite);
        } else if (key == 48) {
            this.handleCommand((byte) 49);
        } else {
            this.party[this.activeIndex2].handleKey(key);
        }
        ItemScript.process();
        if (this.autoSaveCounter == 0 && System.currentTimeMillis() - this.lastTickTime >= 60000L) {
            this.lastTickTime = System.currentTimeMillis();
            this.showMessage2(randomTip(), "");
        }
        this.drawWorld(this.graphics);
    }
}
