package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.ui.Animation;

/**
 * 角色模板: 队员(Monster), 敌人(CardTemplate)与地图人物(SavedCard)的基类.
 * 静态部分登记当前地图上的角色, 并按格子记录在 grid 中.
 * Directions: 0 right (x+1), 1 left (x-1), 2 down (y+1), 3 up (y-1).
 * Sprites are the animations "<spriteSet>_<spriteIndex>_<n>": n = direction for standing and
 * walking, 4 + direction for attacking.
 */
public abstract class RoleTemplate {

	/** Tile step of each direction, {dx, dy}. */
	static final byte[][] STEPS = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};

	static RoleTemplate[][] grid;	//每个格子上的角色, [tileY][tileX]
	static int phase;				//帧计数
	private static Vector roles = new Vector();
	private static TileMap map;
	private static GameCanvas world;
	private static RoleTemplate player;	//玩家操纵行走的角色

	int id;
	String name;
	byte roleType;		//0 队员, 2 地图人物, 3 敌人
	byte type;			//同 roleType, 脚本条件 9 读取
	byte portraitId;	//头像编号, -1 为无

	int tileX, tileY;	//所在格子
	int destX, destY;	//正在走向的格子
	int homeX, homeY;	//出生格子
	int width = 24, height = 24;
	int offsetX, offsetY;	//镜头到边时离屏幕中心的偏移
	int stepSize = 6;		//每帧移动的像素
	int screenX, screenY;
	int direction;

	byte[] stats = new byte[14];	//0 等级,1 攻,2 防,3 速度,4-7 各类武器熟练,8 治疗,9 用毒
	byte hp, mp;		//百分比
	int exp;
	byte level, rank;
	byte[] skills = new byte[8];
	byte[] skillLevels = new byte[8];
	byte lastSkill;	//上次使用的技能
	byte skillId;		//正在修炼的技能
	byte skillLevel;	//修炼的层数
	int trainingProgress;
	int basicTraining;	//基本功的修炼进度

	byte team;
	byte state;			//0 待命, 2 已移动, 3 已行动, 4 行走或动画中, 5 倒下
	boolean actionDone;
	boolean ready;
	boolean active;		//自己播放动画
	boolean fullMove;
	int damageMultiplier = 1;
	int poisonTurns, poisonDamage;
	boolean aggressive = true;
	int moveType;		//速度档
	int mode;
	RoleTemplate talkPartner;	//正在交谈的人物
	byte[] stepDelta;			//正在走的一步 {dx, dy}, 站立时为 null
	boolean overhead = true;	//按行立即绘制
	boolean placed;
	boolean solid;
	int color;

	Animation sprite;
	Animation[] spriteSheet;
	byte spriteSet, spriteIndex;

	private byte[][] reach;
	private int cellX, cellY;
	private int hitTimer;
	private boolean attacking;

	RoleTemplate(int id, String name, byte portraitId, byte tileX, byte tileY, byte direction, byte roleType) {
		this.id = id;
		this.name = name;
		this.portraitId = spriteIndex = portraitId;
		this.tileX = homeX = tileX;
		this.tileY = homeY = tileY;
		this.direction = direction;
		this.roleType = type = spriteSet = roleType;
		reloadSprite();
	}

	/**
	 * load() is the subclass's, so Monster.load reads its own prefix and then readBase.
	 */
	RoleTemplate(DataInputStream in, byte roleType) throws IOException {
		this.roleType = roleType;
		load(in);
		type = spriteSet = this.roleType;
		reloadSprite();
	}

	public abstract void load(DataInputStream in) throws IOException;

	/**
	 * The common part, written after the subclass's prefix; readBase reads it in this order.
	 */
	public void save(DataOutputStream out) throws IOException {
		out.writeInt(id);
		out.writeByte(portraitId);
		out.writeByte(spriteIndex);
		out.write(stats);
		out.write(skills);
		out.write(skillLevels);
		out.writeInt(exp);
		out.writeByte(skillId);
		out.writeByte(skillLevel);
		out.writeInt(trainingProgress);
		out.writeInt(basicTraining);
	}

	void readBase(DataInputStream in) throws IOException {
		id = in.readInt();
		portraitId = in.readByte();
		spriteIndex = in.readByte();
		in.readFully(stats);
		in.readFully(skills);
		in.readFully(skillLevels);
		exp = in.readInt();
		skillId = in.readByte();
		skillLevel = in.readByte();
		trainingProgress = in.readInt();
		basicTraining = in.readInt();
	}

	//---------------- 登记 ----------------

	static RoleTemplate find(int id) {
		for (int i = 0; i < roles.size(); i++) {
			RoleTemplate r = (RoleTemplate) roles.elementAt(i);
			if (r.id == id) return r;
		}
		return null;
	}

	static void add(RoleTemplate r) {
		if (!roles.contains(r)) roles.addElement(r);
		r.syncPosition();
		put(r);
	}

	static void remove(RoleTemplate r) {
		roles.removeElement(r);
		if (r.placed && grid[r.cellY][r.cellX] == r) grid[r.cellY][r.cellX] = null;
		r.placed = false;
	}

	static void remove(int id) {
		RoleTemplate r = find(id);
		if (r != null) remove(r);
	}

	/**
	 * Moves the role in the grid only; the caller moves its sprite.
	 */
	static void place(RoleTemplate r, int x, int y) {
		r.tileX = x;
		r.tileY = y;
		put(r);
	}

	private static void put(RoleTemplate r) {
		if (r.placed && grid[r.cellY][r.cellX] == r) grid[r.cellY][r.cellX] = null;
		if (grid[r.tileY][r.tileX] == null) grid[r.tileY][r.tileX] = r;	//路过别人的格子不占用
		r.cellX = r.tileX;
		r.cellY = r.tileY;
		r.placed = true;
	}

	static void clearAll() {
		for (int i = 0; i < roles.size(); i++) ((RoleTemplate) roles.elementAt(i)).placed = false;
		roles.removeAllElements();
		grid = map == null ? null : new RoleTemplate[map.height][map.width];
		if (player != null) player.overhead = true;
		player = null;
	}

	/**
	 * A new map starts with no roles on it.
	 */
	static void setMap(TileMap m) {
		map = m;
		clearAll();
	}

	static void setWorld(GameCanvas game) {
		world = game;
	}

	/**
	 * The player's role is painted after the others of its row, and the camera follows it.
	 */
	static void setPlayer(RoleTemplate r) {
		if (player != null) player.overhead = true;
		player = r;
		r.overhead = false;
		add(r);
	}

	static void updateAll() {
		phase++;
		for (int i = 0; i < roles.size(); i++) ((RoleTemplate) roles.elementAt(i)).update();
	}

	//---------------- 位置与方向 ----------------

	final void setScreenX(int x) {
		screenX = x;
	}

	final void setScreenY(int y) {
		screenY = y;
	}

	final void syncPosition() {
		sprite.setX(tileX * 24);
		sprite.setY(tileY * 24);
	}

	final void setDirection(int d) {
		direction = d;
		setAnimation(spriteSheet[d]);
	}

	final void showDirection(int d) {
		setDirection(d);
	}

	final void setRange(byte[][] reach) {
		this.reach = reach;
	}

	final void setActive(boolean on) {
		active = on;
	}

	//---------------- 技能 ----------------

	final void learnSkill(byte id, byte level) {
		for (int i = 0; i < skills.length; i++) {
			if (skills[i] == 0) {
				skills[i] = id;
				skillLevels[i] = level;
				return;
			}
		}
	}

	final void upgradeSkill(byte id) {
		for (int i = 0; i < skills.length; i++) {
			if (skills[i] == id) skillLevels[i]++;
		}
	}

	final byte getSkillLevel(byte id) {
		for (int i = 0; i < skills.length; i++) {
			if (skills[i] == id) return skillLevels[i];
		}
		return 0;
	}

	/** Adds to the mastery of weapon type 0..3. */
	final void raiseMastery(int type, int amount) {
		stats[4 + type] += amount;
	}

	/** Forgets the skill in that slot. */
	final void forgetSkill(int slot) {
		skills[slot] = 0;
		skillLevels[slot] = 0;
	}

	//---------------- 战斗 ----------------

	/** Clears what the last battle left: state, poison, the doubled damage and the full move. */
	final void resetBattleState() {
		state = 0;
		poisonTurns = poisonDamage = 0;
		damageMultiplier = 1;
		fullMove = false;
	}

	/** Turns to the attacker and blinks for a few frames. */
	final void takeHit(int fromDirection) {
		setDirection(fromDirection ^ 1);
		hitTimer = 6;
	}

	/** Poison: the damage now and for three more turns; it leaves at least 1 hp. */
	final void takeDamage(int amount) {
		hp = (byte) (hp - amount < 1 ? 1 : hp - amount);
		poisonDamage = amount;
		poisonTurns = 3;
	}

	/** Starts the attack animation; state is 4 until its last frame, then 3. */
	final void startAttack() {
		state = 4;
		attacking = true;
		setAnimation(spriteSheet[4 + direction]);
		sprite.setFrame((byte) 0);
	}

	final void advanceAttack() {
		if (sprite.frame >= sprite.frameCount - 1) {
			state = 3;
		} else {
			sprite.nextFrame();
		}
	}

	final void idle() {
		attacking = false;
		setAnimation(spriteSheet[direction]);
		sprite.setFrame((byte) 0);
	}

	//---------------- 行走 ----------------

	/** Starts a one-tile step; state stays 4 until update finishes it. */
	final void walk(int d) {
		setDirection(d);
		stepDelta = STEPS[d];
		destX = tileX + stepDelta[0];
		destY = tileY + stepDelta[1];
		state = 4;
	}

	/** One frame of the step, speed pixels; the role takes its new tile on arrival. */
	final void move(int speed) {
		int left = Math.abs(destX * 24 - sprite.x + destY * 24 - sprite.y);
		int step = speed < left ? speed : left;
		int dx = stepDelta[0] * step;
		int dy = stepDelta[1] * step;
		sprite.setX(sprite.x + dx);
		sprite.setY(sprite.y + dy);
		if (this == player) follow(dx, dy);
		cycle();
		if (step == left) {
			tileX = destX;
			tileY = destY;
			if (placed) put(this);
			stepDelta = null;
			state = 0;
			if (this == player) world.hasTarget = true;
		}
	}

	/**
	 * The camera moves with the player, but not past a map edge; the offset holds how far the
	 * centred camera (camera + offset) would lie beyond the edge.
	 */
	private void follow(int dx, int dy) {
		int x = world.cameraX + offsetX + dx;
		int y = world.cameraY + offsetY + dy;
		int cameraX = Math.max(0, Math.min(x, map.pixelWidth - world.screenWidth));
		int cameraY = Math.max(0, Math.min(y, map.pixelHeight - world.screenHeight));
		offsetX = x - cameraX;
		offsetY = y - cameraY;
		map.setCamera(cameraX, cameraY);
	}

	/**
	 * Arrows walk on free walkable tiles (in battle only inside the reach map); fire talks to the
	 * person in front.
	 */
	final void handleKey(int key) {
		if (stepDelta != null || state == 4) return;
		int d;
		switch (key) {
			case 1: d = 3; break;
			case 2: d = 2; break;
			case 4: d = 1; break;
			case 8: d = 0; break;
			case 16: talk(); return;
			default: return;
		}
		if (world.inBattle && reach == null) return;
		setDirection(d);
		int x = tileX + STEPS[d][0];
		int y = tileY + STEPS[d][1];
		if (inside(x, y) && map.walkable[y][x] != 1 && grid[y][x] == null
				&& (reach == null || reach[y][x] > 0)) {
			walk(d);
		}
	}

	private void talk() {
		int x = tileX + STEPS[direction][0];
		int y = tileY + STEPS[direction][1];
		if (!inside(x, y)) return;
		RoleTemplate r = grid[y][x];
		if (r instanceof SavedCard && r != talkPartner) {
			if (talkPartner != null) ((SavedCard) talkPartner).restore();
			talkPartner = r;
			((SavedCard) r).flipDirection(direction);
		}
	}

	private static boolean inside(int x, int y) {
		return x >= 0 && y >= 0 && x < map.width && y < map.height;
	}

	//---------------- 动画与绘制 ----------------

	final void update() {
		if (hitTimer > 0) hitTimer--;
		if (stepDelta != null) {
			move(stepSize * (moveType + 1));
		} else if (state == 4 && attacking) {
			advanceAttack();
		} else if (attacking) {
			idle();
		} else if (active && (phase & 3) == 0) {
			cycle();
		}
	}

	private void cycle() {
		sprite.nextFrame();
		if (sprite.frame >= sprite.frameCount) sprite.setFrame((byte) 0);
	}

	/** Drawn with its hotspot at the centre of the tile's bottom edge. */
	final void paint(Graphics g) {
		if ((hitTimer & 1) == 0) {
			sprite.draw(sprite.x - world.cameraX + 12, sprite.y - world.cameraY + 24, g);
		}
	}

	final void setAnimation(Animation a) {
		a.setX(sprite.x);
		a.setY(sprite.y);
		sprite = a;
	}

	final void reloadSprite() {
		spriteSheet = new Animation[8];
		for (int i = 0; i < 8; i++) {
			spriteSheet[i] = Animation.load(spriteSet + "_" + spriteIndex + "_" + i, false);
		}
		sprite = spriteSheet[direction];
		attacking = false;
		syncPosition();
	}

	final Image getPortrait() {
		return portraitId < 0 ? null : app.ui.GameCanvas.loadImage("/f" + portraitId + ".png");
	}
}
