package unnamed;

import app.ui.Callback;
import app.ui.ResourceLoader;
import app.ui.ScreenManager;
import app.ui.widget.ListMenu;
import app.ui.widget.WidgetListener;
import java.io.DataInputStream;
import java.util.Vector;

/**
 * Central game controller: it owns the party, the equipment and bag slots, the story flags and
 * cooldowns, and it builds the in-game menus. Each member has three equipment slots at member * 3
 * + kind. Bag cells are numbered from 18 up and sit at slot - 18 in the item grid.
 */
public final class GameCanvas implements WidgetListener, Callback, Runnable {
    ScreenManager screen;
    private byte currentMember = 0;
    int screenWidth;
    int screenHeight;
    int tickCount;
    private ListMenu itemMenu;
    private ListMenu mainMenu;
    private ListMenu statusMenu;
    private ListMenu skillMenu;
    private ListMenu equipMenu;
    private ListMenu systemMenu;
    private ItemCard itemCard;
    private ItemGrid itemList;
    Monster[] party;
    private byte[] memberIds;
    byte partySize = 1;
    /**
     * Story flags, one signed byte each and indexed 0..255 by the hasFlag, isFlagBelow and
     * isFlagAbove checks. An index outside that range throws.
     */
    private byte[] flags = new byte[256];
    private Vector cachedList;
    static byte W_POOL_IDX = -1;
    public static byte[] rnd = new byte[] {17,0,0,0};
    private ListMenu sceneMenu;
    private ListMenu joinMenu;
    private String[] sceneNames;
    boolean flag;
    static short[] valueTable;
    private RoleTemplate selectedUnit;
    private byte lastMember;
    boolean hasTarget;
    Entity[] entities;
    private int battleCooldown;
    boolean inBattle;
    byte[] buffer;
    private int mapCooldown;
    private byte expMultiplier;

    /**
     * Applies the item in the given slot to a party member. In battle, the member index is
     * replaced by the position of selectedUnit in the party. If selectedUnit is not in the party,
     * the passed index stays. currentMember is switched for the duration so getItem and the item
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
        byte prev = currentMember;
        currentMember = (byte) member;
        EquipItem ei = getItem(slot);
        lastMember = (byte) member;

        // The item's level field selects its handling: 0 and 1 are equipment kinds, 2 is a skill,
        // 3 is a consumable and 5 is a special item chosen by id. Any other value does nothing.
        switch (ei.level) {
            case 0:
            case 1:
                boolean dress = ei.script.canUse();
                if (dress) {
                    // Target equipment slot for this kind. For example, kind 1 for member 2 gives
                    // 1 + 2 * 3 = 7.
                    int s = ei.level + member * 3;
                    EquipItem l = getItem(s);
                    // The item already in the target slot is read before the move. After the move
                    // it goes back to the grid at its bonusAtk - 18 cell.
                    moveItem(slot, s);
                    itemList.clearSlot(slot - 18);
                    ResourceLoader.beginLoad("i");
                    if (l != null) {
                        itemList.setSlot(l.bonusAtk - 18, l.getImage(), l.level, l.name + "\n" + l.description, l.bonusDef, ei.level);
                    }
                    ResourceLoader.endLoad();
                } else {
                    showChoiceDialog("你不能装备该物品", ((byte) 0), ((byte) -1), false, false, true);
                }

                break;

            case 2:
                boolean canStudy = ei.script.canUse();
                if (canStudy) {
                    // A skill item uses slot kind 2 of the member. Equipping it resets skill
                    // experience and picks up the level the member already has in that skill.
                    int ss = ei.level + member * 3;
                    EquipItem img = getItem(ss);
                    moveItem(slot, ss);
                    itemList.clearSlot(slot - 18);
                    ResourceLoader.beginLoad("i");
                    if (img != null) {
                        itemList.setSlot(img.bonusAtk - 18, img.getImage(), img.level, img.name + "\n" + img.description, img.bonusDef, ei.level);
                    }
                    ResourceLoader.endLoad();
                    party[member].skillExp = 0;
                    party[member].skillId = ei.id;
                    party[member].skillLevel = party[member].getSkillLevel(ei.id);
                } else {
                    showChoiceDialog("此人能力不够,不适合修炼该技能!", (byte)0, (byte) -1, false, false, true);
                }

                break;

            case 3:
                itemList = null;
                itemMenu = null;

                if (cachedList != null) cachedList = null;
                // speed restores HP and luck restores SP. A zero value skips that call.
                if (ei.speed != 0) addHp((int) ei.speed);
                if (ei.luck != 0) addSp((int) ei.luck);

                // bonusDef is the stack count here. One use is taken off, and the slot is emptied
                // when the last one goes. Every case below follows this rule.
                if (ei.bonusDef > 1) ei.bonusDef--;
                else clearSlot(slot);
                if (!inBattle) showEscapeMenu();
                else deselectUnit();

                break;

            case 5:
                switch (ei.id) {
                    case 93://飞机票
                        itemList = null;
                        itemMenu = null;
                        // The free-slot count asked for matches the number of distinct items
                        // granted below. Without enough room, nothing is consumed or granted.
                        if (hasFreeSlots(2)) {
                            if (ei.bonusDef > 1) ei.bonusDef--;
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
                        itemMenu = null;
                        if (hasFreeSlots(4)) {
                            if (ei.bonusDef > 1) ei.bonusDef--;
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
                        itemMenu = null;
                        if (hasFreeSlots(2)) {
                            if (ei.bonusDef > 1) ei.bonusDef--;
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
                        itemMenu = null;
                        if (hasFreeSlots(3)) {
                            if (ei.bonusDef > 1) ei.bonusDef--;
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
                        itemMenu = null;

                        if (hasFreeSlots(4)) {
                            if (ei.bonusDef > 1) ei.bonusDef--;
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
                        itemMenu = null;
                        // Seven items are granted, so seven free slots are needed.
                        if (hasFreeSlots(7)) {
                            if (ei.bonusDef > 1) ei.bonusDef--;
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
                        itemMenu = null;
                        if (hasFreeSlots(3)) {
                            if (ei.bonusDef > 1) ei.bonusDef--;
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
                        itemMenu = null;
                        if(inBattle){
                            if(ei.bonusDef>1)ei.bonusDef--;
                            else clearSlot(slot);
                            // The multiplier is set on the member's own object. Outside battle
                            // only a message is shown.
                            party[member].damageMultiplier = 2;
                            showChoiceDialog(party[member].name+"的攻击输出加倍！", ((byte) 0), (byte) -1, true, true, true);
                        }else{
                            showChoiceDialog("战斗中才能使用该物品！", ((byte) 0), (byte) -1, true, true, true);
                        }
                        break;

                    case 118:
                        itemList = null;
                        itemMenu = null;
                        if(!inBattle){
                            if(partySize<6){
                                Vector names = new Vector();
                                Vector cardsKey = new Vector();
                                // Lists role ids 1..8 that are not yet in the party. A role whose
                                // stream cannot be opened is skipped, and so is one whose read
                                // throws.
                                for (byte roleId = 1; roleId<=8 ; roleId++) {
                                    if(!containsMember(roleId)){
                                        DataInputStream role = openRoleStream(roleId);
                                        if(role==null)continue;
                                        try{
                                            // Each role record starts with 2 bytes before its UTF
                                            // name.
                                            role.skipBytes(2);
                                            String name = role.readUTF();
                                            names.addElement(name);
                                            cardsKey.addElement(new Byte(roleId));
                                        }catch(Exception e){
                                            e.printStackTrace();
                                        }
                                    }
                                }

                                if(names.size() > 0){
                                    String[] items = new String[names.size()];
                                    names.copyInto(items);
                                    // menuKeys runs parallel to items, so the chosen row maps back
                                    // to its role id.
                                    byte[] menuKeys = new byte[cardsKey.size()];
                                    for (int j = 0; j <cardsKey.size() ; j++) {
                                        menuKeys[j] = (Byte) cardsKey.elementAt(j);
                                    }
                                    joinMenu = new ListMenu(items, null, "选择入队角色",menuKeys,screen);
                                    // At most 6 rows are shown. Shorter lists get one row more
                                    // than their entry count, so 3 names give 4 rows.
                                    if(items.length>4){
                                        joinMenu.setItemCount(6);
                                    }else{
                                        joinMenu.setItemCount(items.length+1);
                                    }
                                    joinMenu.setListener(this);
                                    joinMenu.setAlign((byte) 0, (byte) -1);
                                    screen.openMenu(joinMenu);
                                    // The item is used up when the menu opens, before any role is
                                    // picked.
                                    if(ei.bonusDef>1)ei.bonusDef--;
                                    else clearSlot(slot);
                                }else{
                                    showChoiceDialog("暂时没有任何角色可以加入队伍！", ((byte) 0), (byte) -1, true, true, true);
                                }
                            }else{
                                showChoiceDialog("你的队伍已满，不能加入其它队员了！", ((byte) 0), (byte) -1, true, true, true);
                                return;
                            }
                        }else{
                            showChoiceDialog("战斗中不能使用该物品！", ((byte) 0), (byte) -1, true, true, true);
                        }
                        break;

                    case 119: //防具复制卡
                        itemList = null;
                        itemMenu = null;
                        if(!inBattle){
                            // Slot kind 1 of the member, the one the armour message refers to.
                            Item it = getItem(1 + member*3);
                            if(it!=null){
                                if(!hasRoomFor(it,1)){
                                    if(ei.bonusDef > 1) ei.bonusDef--;
                                    else clearSlot(slot);
                                    addItem(it.id, 1);
                                    showChoiceDialog("你获得"+ it.name +"一件!" ,((byte) 0),   (byte) -1, true, true, true);
                                }else showChoiceDialog("背包空间不足，无法复制！", ((byte) 0), (byte) -1, true, true, true);
                            }else showChoiceDialog("你选择的角色没有装备任何防具，无法复制！", ((byte) 0), (byte) -1, true, true, true);
                        }else showChoiceDialog("战斗中不能使用该物品！", ((byte) 0), (byte) -1, true, true, true);
                        break;

                    case 120:
                        itemList = null;
                        itemMenu = null;
                        RoleTemplate selectedMonster = party[member];
                        if(selectedMonster.skillId!=0){
                            // Skill levels stop at 10. spendCost runs before the level goes up.
                            if(selectedMonster.skillLevel < 10){
                                spendCost(selectedMonster, Skill.getConfig(), false);
                                if(ei.bonusDef>1) ei.bonusDef--;
                                else clearSlot(slot);
                                Skill ps = Skill.forId(selectedMonster.skillId);
                                selectedMonster.skillLevel++;
                                // Reaching level 1 means the skill is learned for the first time.
                                // Higher levels upgrade the existing one.
                                if(selectedMonster.skillLevel == 1){
                                    selectedMonster.learnSkill(selectedMonster.skillId, (byte) 1);
                                    showChoiceDialog(selectedMonster.name + "学会了" + ps.name, ((byte) 0),   (byte) -1, true, true, true);
                                }
                                else {
                                    selectedMonster.upgradeSkill(selectedMonster.skillId);
                                    showChoiceDialog(selectedMonster.name + "所修炼的技能" + ps.name + "升到了" + selectedMonster.skillLevel + "层", ((byte) 0), (byte) -1, true, true, true);
                                }

                                selectedMonster.applyEffect(ps.effect, 2);

                            }
                            else showChoiceDialog(selectedMonster.name+"正修炼技能的技能已经是最高级了，无法再提高！", ((byte) 0), (byte) -1, true, true, true);
                        }else showChoiceDialog(selectedMonster.name+"尚未修炼任何技能！", ((byte) 0), (byte) -1, true, true, true);
                        break;
                    case 121:
                        itemList = null;
                        itemMenu = null;
                        if(inBattle){
                            // This acts on selectedUnit directly, not on party[member].
                            selectedUnit.fullMove = true;
                            if(ei.bonusDef>1) ei.bonusDef--;
                            else clearSlot(slot);
                            showChoiceDialog(selectedUnit.name + "的移动力变为100", ((byte) 0),   (byte) -1, true, true, true);
                        }else showChoiceDialog("战斗中才能使用该物品！", ((byte) 0), (byte) -1, true, true, true);
                        break;
                    case 122:
                        itemList = null;
                        itemMenu = null;
                        if(!inBattle){
                            Item bit =  getItem(member*3);
                            if(bit!=null){
                                if(!hasRoomFor(bit, 1)){
                                    if(ei.bonusDef > 1) ei.bonusDef--;
                                    else clearSlot(slot);
                                    addItem(bit.id, 1);
                                    showChoiceDialog("你获得"+bit.name +"一把!",((byte) 0),   (byte) -1, true, true, true);
                                }else showChoiceDialog("背包空间不足，无法复制！", ((byte) 0), (byte) -1, true, true, true);
                            }else showChoiceDialog("你选择的角色没有装备任何武器，无法复制！", ((byte) 0), (byte) -1, true, true, true);
                        }else showChoiceDialog("战斗中不能使用该物品！", ((byte) 0), (byte) -1, true, true, true);
                        break;
                    case 123://战场经验翻倍
                        // Outside battle nothing happens: no message is shown and nothing is
                        // consumed.
                        if(inBattle){
                            if(ei.bonusDef>1) ei.bonusDef--;
                            else clearSlot(slot);
                            expMultiplier = 2;
                            itemList = null;
                            itemMenu = null;
                            showChoiceDialog("该场战斗所有人获得经验加倍！",((byte) 0),   (byte) -1, true, true, true);
                        }
                        break;
                    case 124://飞机票
                        if(!inBattle){
                            itemList =null;
                            itemMenu = null;
                            loadSceneNames();
                            sceneMenu = new ListMenu(sceneNames, null, "选择场景", null, screen);
                            sceneMenu.setItemCount(6);
                            sceneMenu.setListener(this);
                            sceneMenu.setAlign((byte) 0, (byte) -1);
                            screen.openMenu(sceneMenu);
                            if(ei.bonusDef>1) ei.bonusDef--;
                            else clearSlot(slot);
                        }
                        break;
                    case 125://红蓝罐
                        if(inBattle) deselectUnit();
                        for(int i = 0; i < partySize; i++){
                            if(party[i] == null) continue;
                            // HP and MP are set to a fixed 100 for every present member.
                            party[i].hp = 100;
                            party[i].mp = 100;
                        }
                        if(ei.bonusDef>1) ei.bonusDef--;
                        else clearSlot(slot);
                        itemList =null;
                        itemMenu = null;
                        showChoiceDialog("所有队员生命和体力已全满！",((byte) 0),(byte) -1, true, true, true);
                        break;
                    case 126://银行卡
                        if(inBattle) deselectUnit();
                        if(ei.bonusDef>1) ei.bonusDef--;
                        else clearSlot(slot);
                        itemList = null;
                        itemMenu = null;
                        addReward(100);
                        showChoiceDialog("获得金钱100", ((byte) 0),(byte) -1, true, true, true);
                        break;

                    case 127://核弹
                        if(inBattle){
                            if (ei.bonusDef>1)ei.bonusDef--;
                            else {
                                // The grid cell is cleared only when the last one in the stack is
                                // used. This happens before itemList is dropped below.
                                clearSlot(slot);
                                itemList.clearSlot(slot-18);
                            }
                            // Resets the battle cooldown that isCooldownReady checks for any
                            // nonzero argument.
                            battleCooldown = 0;
                            itemList = null;
                            itemMenu = null;
                            deselectUnit();
                        }
                        break;
                }
                break;
        }
        currentMember = prev;
    }

    /**
     * Moves the item in an equipment slot back into the bag. Removing a skill, kind 2, also clears
     * that member's skill id and level. Slot / 3 gives the member, so slot 7 belongs to member 2.
     */
    private void unequip(int mIndex) {
        EquipItem ei = null;
        ei = getItem(mIndex);
        clearSlot(mIndex);
        placeItem(ei);
        // The item is read before clearSlot. A slot that is empty when this runs fails here.
        if (ei.level == 2) {
            int si = mIndex / 3;
            party[si].skillId = 0;
            party[si].skillLevel = 0;
        }

        if (itemCard != null) {
            ItemCard ic = itemCard;
            // Refreshes the open item card only when its selection falls inside its own group of
            // three slots.
            int mi = ic.getSelectedSlot() - ic.group;
            if (mi >= 0 && mi < 3) {
                ic.slotImages[mi] = null;
                ic.setCard((Monster) ic.card, ic.group);
            }
        }
    }

    /**
     * True only while hasTarget is set and the current member stands exactly on the given tile.
     */
    public final boolean isTargetAt(int x, int y) {
        return hasTarget && party[currentMember].tileX == x && party[currentMember].tileY == y;
    }

    /**
     * Compares by identity against the role object registered for type. An unknown type gives
     * false.
     */
    public final boolean isCurrentWeapon(byte type) {
        SavedCard card = (SavedCard) RoleTemplate.findRole(type);
        return card != null && party[currentMember].weapon == card;
    }

    /**
     * Choice 0 is the first option, taken as yes.
     */
    public final boolean isDialogConfirmed(String question) {
        boolean r = false;

        if (showChoiceDialog(question, (byte) 0, (byte) 1, false, false, true) == 0)
            r = true;

        return r;
    }

    public final boolean hasFlag(int slot, byte val) {
        return flags[slot] == val;
    }

    /**
     * Only the first partySize entries count. Ids left past that point are ignored.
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
     * A role id that cannot be found counts as within the limit. Otherwise the role's hp field is
     * compared against v.
     */
    public static boolean isLevelWithin(byte type, byte v) {
        RoleTemplate c = RoleTemplate.findRole(type);
        if (c == null){
            return true;
        }

        if (c.hp <= v){
            return true;
        }
        return false;
    }

    /**
     * An argument of 0 checks the map cooldown. Any other value checks the battle cooldown.
     */
    public final boolean isCooldownReady(byte v) {
        if (v == 0) {
            if (mapCooldown == 0)
                return true;
        } else if (battleCooldown == 0)
            return true;

        return false;
    }

    /**
     * type must name an existing role. A lookup that returns null throws here.
     */
    public static boolean isSameType(byte type, byte v) {
        RoleTemplate c = RoleTemplate.findRole(type);

        if (c.type == v)
            return true;
        return false;
    }

    /**
     * Signed byte comparison, so stored values range from -128 to 127.
     */
    public final boolean isFlagBelow(int slot, byte val) {
        return flags[slot] < val;
    }

    public final boolean isFlagAbove(int slot, byte val) {
        return flags[slot] > val;
    }

}
