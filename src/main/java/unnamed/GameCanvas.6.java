package unnamed;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas
        implements app.ui.widget.WidgetListener, app.ui.Callback, Runnable {

    private byte[] startCodes = {23, 24, 25};
    app.ui.GameScreen display;
    private Map map;
    private byte activeIndex2 = 0;
    int screenWidth;
    int screenHeight;
    int cameraX;
    int cameraY;
    private app.ui.widget.ListMenu activePanel;
    private Battle battleInfo;
    private ItemList itemList;
    private Graphics graphics;
    Character[] party;
    private byte[] memberIds;
    byte partySize = 1;
    private byte[] missionIds = new byte[256];
    int gold = 0;
    static byte emptySlot = -1;
    public static byte[] dataBuffer = {};
    boolean busy;
    static short[] allExp;
    private Actor actor;
    private int pendingWin = 0;
    private byte busyState = 0;
    private int difficulty;
    Enemy[] enemies;
    private int deadEnemies;
    boolean inBattle;
    byte[] flags;
    private int deadCount;
    private int actedCount;
    private AiController pathFinder;
    private byte actLimit;
    private byte expLimit;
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


    public final void animateMove(byte who, byte frames, byte where, byte facingOffset) {
        Actor unit = Actor.find(who);
        if (unit == null) {
            return;
        }
        unit.ready = false;
        LevelNames wpn = LevelNames.find(where);
        byte[][] aFrames = null;
        if (wpn != null) {
            aFrames = wpn.buildFrames((byte) unit.tileX, (byte) unit.tileY, (byte) unit.facing, facingOffset, (byte) map.width, (byte) map.height);
            System.out.println(new StringBuffer().append(wpn.name).append(" curframe:").append(wpn.animation.currentFrame()).toString());
        }

        unit.advanceFrame();
        if (actor != null) {
            actor.ready = true;
        }
        byte frameIndex = 1;
        boolean effectDone = false;

        while (true) {
            if (unit.animation.frame >= unit.animation.frameCount - 1) {
                if (!effectDone) {
                    effectDone = true;
                }
            }
            drawWorld(graphics);

            if ((wpn != null) && (effectDone) && (wpn.animation.frame != wpn.animation.frameCount)) {
                // The effect is drawn once the unit's own animation has reached its last frame
                wpn.draw(aFrames, unit.tileX, unit.tileY, (unit.animation.screenX - cameraX) + (24 >> 1), (unit.animation.screenY - cameraY) + 24, 24, 24, graphics);
                wpn.nextFrame();

            } else {
                if (unit.action != 4) {
                    if (frameIndex == frames) {
                        unit.action = 0;
                        unit.stopAnimation();
                        unit.ready = true;

                        if (wpn != null) {
                            wpn.animation.setFrame((byte) 0);
                        }
                        return;
                    } else {
                        frameIndex++;
                        unit.advanceFrame();

                        if (wpn != null) {
                            wpn.animation.setFrame((byte) 0);
                        }
                    }
                }
            }
            display.flush();
            pause(36L);

        }
    }


    public static void setUnitFacing(byte who, byte dir) {
        Actor unit = Actor.find(who);
        unit.setFacing(dir);

    }


    /**
     * Moves a unit a number of tiles in a straight line.
     *
     * @param dir 0: x+1, 1: x-1, 2: y+1, 3: y-1
     */
    public final void moveStraight(byte who, boolean onMap, byte dir, byte steps, byte type) {
        Vector path = null;
        byte orgX = 0, orgY = 0;
        Actor unit = Actor.find(who);
        if (type < unit.moveType) {
            type = (byte) unit.moveType;
        }
        path = new Vector();
        orgX = (byte) unit.tileX;
        orgY = (byte) unit.tileY;
        int i = 0;
        switch (dir) {
            case 0:
                for (i = 0; i < steps; i++) {
                    orgX++;
                    path.addElement(new byte[]{orgX, orgY});
                }
                break;
            case 1:
                for (i = 0; i < steps; i++) {
                    orgX--;
                    path.addElement(new byte[]{orgX, orgY});
                }
                break;
            case 2: {
                for (i = 0; i < steps; i++) {
                    orgY++;
                    path.addElement(new byte[]{orgX, orgY});
                }
            }
            break;
            case 3:
                for (i = 0; i < steps; i++) {
                    orgY--;
                    path.addElement(new byte[]{orgX, orgY});
                }
                break;
            default:
                break;
        }
        int nOldType = unit.moveType;
        unit.moveType = type;
        moveUnit(null, unit, orgX, orgY, null, path, onMap);
        unit.moveType = nOldType;
    }


    /**
     * Moves a unit to the target tile along a path found with an A* search.
     */
    public final void moveTo(byte who, boolean onMap, byte targetX, byte targetY, byte type) {
        Actor unit = Actor.find(who);
        if (type < unit.moveType) {
            type = (byte) unit.moveType;
        }
        int startX = unit.tileX;
        int startY = unit.tileY;
        Hashtable open = new Hashtable();
        Hashtable closed = new Hashtable();
        Vector path = new Vector();
        Map.addNode(new PathNode(map, startX, startY, 0, (Math.abs(targetX - startX) + Math.abs(targetY - startY)) * 10), open);
        boolean found = false;
        byte[] offsets = {};
        while (open.size() > 0) {
            PathNode current = Map.lowestCost(open);
            open.remove(new Integer((current.x << 16) + current.y));
            Map.addNode(current, closed);
            if (current.x == targetX && current.y == targetY) {
                found = true;
                break;
            }
            for (int i = 0; i < 8; i += 2) {
                int ny;
                int nx;
                if ((ny = current.y + offsets[i]) >= 0 && ny < map.height && ((nx = current.x + offsets[i + 1]) != current.x || ny != current.y)
                        && nx >= 0 && nx < map.width && map.walkable[ny][nx] != 1 && Map.findNode(nx, ny, closed) == null) {
                    PathNode existing;
                    if ((existing = Map.findNode(nx, ny, open)) == null) {
                        int estimate = (Math.abs(targetX - nx) + Math.abs(targetY - ny)) * 10;
                        PathNode node;
                        if (Math.abs(nx) == Math.abs(ny)) {
                            node = new PathNode(map, nx, ny, current.cost + 14, estimate);
                        } else {
                            node = new PathNode(map, nx, ny, current.cost + 10, estimate);
                        }
                        node.parent = current;
                        Map.addNode(node, open);
                    } else {
                        int cost;
                        if (existing.x != current.x && existing.y != current.y) {
                            cost = current.cost + 14;
                        } else {
                            cost = current.cost + 10;
                        }
                        if (existing.cost > cost) {
                            existing.cost = cost;
                            existing.parent = current;
                            existing.total = existing.cost + existing.estimate;
                        }
                    }
                }
            }
        }
        Vector reversed = new Vector();
        if (found) {
            for (PathNode node = Map.findNode(targetX, targetY, closed); node != null; node = node.parent) {
                reversed.addElement(new byte[]{(byte) node.x, (byte) node.y});
            }
        }
        for (int i = reversed.size() - 1; i >= 0; i--) {
            path.addElement(reversed.elementAt(i));
        }
        int nOldType = unit.moveType;
        unit.moveType = type;
        moveUnit(null, unit, targetX, targetY, null, path, onMap);
        unit.moveType = nOldType;
    }


    public static void clearUnit(byte who) {
        Actor.remove(who);
    }


    public final void redraw() {
        drawWorld(graphics);
        display.refresh();
    }


    public final void showMessage(String msg, String title) {

        showMessage2(msg, title);

    }


    /**
     * Enters a battle scene. With {@code deepCopy} set, the first call only records the scene id.
     */
    public final void enterWar(short sceneID, boolean deepCopy) {
        if ((deepCopy) && (!hasPendingSound)) {
            hasPendingSound = true;
            pendingSound = sceneID;
            return;
        }

        try {
            inBattle = true;
            actLimit = 1;
            expLimit = 1;

            if (deepCopy) {
                savedX2 = (byte) party[activeIndex2].tileX;
                savedY2 = (byte) party[activeIndex2].tileY;
                savedFacing = (byte) party[activeIndex2].facing;
            }

            app.ui.ResourceLoader.open("");
            app.ui.data.Config cfg = new app.ui.data.Config(app.ui.ResourceLoader.readText(new StringBuffer().append("").append(sceneID).append("").toString()));
            app.ui.ResourceLoader.close();
            String[] normal = cfg.get("normal");
            difficulty = Integer.parseInt(normal[2]);
            if (deepCopy) {
                flags = loadPartyFlags(cfg);
                playFadeIn(graphics);
                System.out.println("goto war,step: 1 OK");

                Actor.clearAll();
                System.out.println("goto war,step: 2 OK");

                ItemScript.reset();
                System.out.println("goto war,step: 3 OK");

                Actor.setMap(map);
                System.out.println("goto war,step: 4 OK");

                Actor.setGame(this);
                System.out.println("goto war,step: 5 OK");
            }

            deadEnemies = Integer.parseInt(normal[1]);
            totalSteps = deadEnemies + deadCount + 4;
            stepsDone = 0;
            new Thread(this).start();
            System.gc();
            pause(200L);
            stepsDone++;

            app.ui.data.Config item = LevelNames.unitConfig();
            stepsDone++;
            System.out.println("goto war,step: 6 OK");
            String[] coords = null;
            savedRoleFlags = new byte[flags.length];
            System.arraycopy(flags, 0, savedRoleFlags, 0, flags.length);
            expCount = deadCount;
            coords = cfg.get("");
            for (int n = 0; n < partySize; n++) {
                if (flags[n] == 1) {
                    if (deepCopy) {
                        party[n].saveState();
                    }

                    applyConfig(party[n], item, true);
                    party[n].tileX = Integer.parseInt(coords[n * 3]);
                    party[n].tileY = Integer.parseInt(coords[(n * 3) + 1]);
                    party[n].refreshPosition();
                    System.out.println(new StringBuffer().append("\u6dfb\u52a0\u6218\u6597\u4eba\u7269:").append(party[n].name).append(" ").append(party[n].tileX).append(" ").append(party[n].tileY).toString());
                    Actor.add(party[n]);
                    party[n].setFacing(Integer.parseInt(coords[(n * 3) + 2]));
                    stepsDone++;
                    party[n].team = 1;
                    party[n].finished = false;
                }
            }

            System.out.println("goto war,step: 7 OK");

            enemies = new Enemy[deadEnemies];
            for (int i = 0; i < deadEnemies; i++) {
                enemies[i] = new Enemy(cfg.get(new StringBuffer().append("").append(i + 1).toString()));
                applyConfig(enemies[i], item, true);

                Actor.add(enemies[i]);
                if (deepCopy) {
                    app.ui.SpriteCache.preload(new StringBuffer().append("").append(enemies[i].spriteSet).append("_").append(enemies[i].spriteIndex).append("_0").toString(), false);
                }
                stepsDone++;
            }

            System.out.println("goto war,step: 8 OK");
            System.gc();
            pause(200L);
            stepsDone++;

            activeIndex2 = 0;
            if (!deepCopy) {
                selectUnit(party[activeIndex2], 0);
            }

            showEscapeMenu();
            actedCount = 0;
            pathFinder = new AiController((byte) map.width, (byte) map.height, map.walkable, this);
            Actor.phase = 0;
            stepsDone++;

            app.ui.ResourceLoader.open("");
            ItemScript.load(app.ui.ResourceLoader.readScript(new StringBuffer().append("").append(sceneID).append("").toString()), this);
            app.ui.ResourceLoader.close();
            System.gc();
            pause(100L);
            System.out.println("goto war,step: 9 OK");

            ItemScript.start();
            ItemScript.setMode(3);


        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void run() {
        Random r = new Random();
        int n = Math.abs(r.nextInt() % 9);
        while (stepsDone < totalSteps) {
            showTip(n, stepsDone, totalSteps);
            pause(10L);
        }

    }


    public final void applyDamage(byte itemID, byte delta) {
        if (delta < 0) {
            Item consumable = findItemById(itemID);
            if (consumable != null) {
                consumable.count += delta;

                if (consumable.count <= 0) {
                    clearSlot(consumable.slot);
                }
            }
        } else {
            addItem(itemID, delta);
        }
    }


    public final void addReward(int n) {
        gold += n;
    }


    public final void setTitle(String title) {
        map.mapName = title;
        if (busyState == 0) {
            playTitleIntro(graphics);
        }
    }

    public static void setUnitName(byte who, String name) {
        Actor unit = Actor.find(who);
        if (unit != null) {
            unit.name = name;
        }
    }


    /**
     * @param what 0 adds {@code val} to the attribute, any other value sets it
     */
    public final void setUnitStat(byte who, byte what, byte val) {
        Actor unit = null;
        for (int i = 0; i < partySize; i++) {
            if ((party[i] != null) && (party[i].id == who)) {
                unit = party[i];
                break;
            }
        }
        if (unit == null) {
            unit = Actor.find(who);
        }
        if (unit != null) {
            if (what == 0) {
                unit.attributes[3] += (val);
            } else {
                unit.attributes[3] = (val);
            }
        }
    }


    /**
     * Removes a member from the party and shifts the following members and their item slots down.
     */
    public final void removeUnit(byte who) {
        for (int i = 1; i < partySize; i++) {
            if (memberIds[i] == who) {
                String leftName = party[i] != null ? party[i].name : null;
                playFadeIn(graphics);
                int n2 = i * 3;
                for (int k = 0; k < 3; k++) {
                    if (getItem(n2 + k) != null) {
                        clearSlot2(n2 + k);
                    }
                }
                party[i] = null;
                memberIds[i] = -127;
                partySize--;
                int l = i;

                for (int j = i + 1; j < (partySize + 1); j++) {
                    if (party[j] != null) {
                        party[l] = party[j];
                        memberIds[l] = memberIds[j];
                        party[j] = null;
                        memberIds[j] = -127;
                        for (int k = 0; k < 3; k++) {
                            moveItem(j * 3 + k, l * 3 + k);
                        }
                        l++;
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
     * @param menu_items items separated by '#'
     */
    public final void showMenu(byte missionID, byte base_res_id, String menu_title, String menu_items) {
        Vector vecScripts = null;
        String[] items = null;
        int beginIndex = 0;
        int itemCount = 1;
        vecScripts = new Vector();
        for (int i = 0; i < menu_items.length(); i++) {
            if (menu_items.charAt(i) == '#') {
                itemCount++;
                vecScripts.addElement(menu_items.substring(beginIndex, i));
                beginIndex = i + 1;
            }
        }
        if (itemCount == 1) {
            vecScripts.addElement(menu_items);
        } else {
            vecScripts.addElement(menu_items.substring(beginIndex, menu_items.length()));
        }

        items = new String[itemCount];
        byte[] temp_items = new byte[itemCount];

        for (int i = 0; i < itemCount; i++) {
            items[i] = (String) vecScripts.elementAt(i);
            temp_items[i] = (byte) (base_res_id + 1 + i);
        }

        app.ui.widget.ListMenu menu = new app.ui.widget.ListMenu(items, null, menu_title, temp_items, display);
        if (itemCount < 5) {
            menu.setItemCount(itemCount + 1);
        } else {
            menu.setItemCount(5);
        }
        menu.setWidth(screenWidth);


        menu.setPosition(0, screenHeight - menu.getHeight());
        menu.setListener(this);

        menu.setSelection((byte) 0, (byte) -1);

        display.show(menu);

        int result;
        while ((display.getTopWidget() == menu) || (display.getFocusedWidget() == menu)) {
            if (((result = display.getKey()) == 32) || (result == 16)) {
                missionIds[missionID] = menu.getValue();
                display.releaseKeys();
                System.out.println(new StringBuffer().append("MissionID: ").append(missionID).append(" --> ").append(menu.getValue()).toString());
                display.closeTop();
            }

            drawWorld(graphics);
            display.flush();
            pause(18L);
        }
    }

    public static void setUnitRoute(byte who, byte direction) {

        Actor unit = Actor.find(who);
        if (unit != null) {
            unit.spriteIndex = direction;
            unit.sprite = null;
            unit.animation = null;
            unit.reloadSprite();
        }

    }


    /**
     * Stores {@code result + 2} for the mission when the gold reaches {@code value}, else {@code result + 1}.
     */
    public final void setMissionResult(short value, byte mission_id, byte result) {
        if (gold >= value) {
            missionIds[mission_id] = (byte) (result + 2);
        } else {
            missionIds[mission_id] = (byte) (result + 1);
        }
    }


    public final void endTurn() {
        actor = null;
        showChoiceDialog("", (byte) 0, (byte) -1, true, true, true);
        System.out.println(new StringBuffer().append("").append(pendingWin).toString());
        finishBattle();
    }

    public final void resumeDisplay() {
        if (displaySuspended == false) {
            return;
        }
        graphics = display.getGraphics();
        if ((dataBuffer[0] & 1) != 0) {
            LoadingIndicator.start();
        }
        displaySuspended = false;
    }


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
    private boolean confirmPurchase(int sub_index, int userScore, app.ui.GameScreen d) {
        MIDlet midlet = (GameMIDlet) d.getMidlet();
        String str_index = new StringBuffer().append(sub_index).append("").toString();
        appVersion = midlet.getAppProperty("MIDlet-Version");
        String appAuth = "";
        try {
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
        app.ui.GameScreen.stopInput();
        menuState = 0x07;
        app.ui.GameScreen.startInput();

        String apnName = "";
        menuRunning = true;
        while (menuRunning) {
            switch (menuState) {
                case 0x07: {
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
            pause(200L);
        }
        if (menuState == 0x64) {
            return true;
        } else {
            return false;
        }
    }


}
