package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

import app.ui.Animation;
import app.ui.data.Config;

/**
 * 技能数据: 名称, 类别, 每层的攻击力, 体力消耗, 攻击距离和修炼增益, 以及技能的效果动画.
 * /skill.s holds one record per skill, keyed by its id: name, type (0..3), effect animation
 * name, then n powers, n MP costs, n ranges and n training gains, n = (fields - 3) / 4.
 * Level l reads index l - 1.
 */
public final class LevelNames {

	private static Config config;
	private static Hashtable cache = new Hashtable();

	String name;		//名称
	byte type;			//类别, 同武器类别
	byte[] power;		//攻击力
	byte[] mpCost;		//体力消耗
	byte[] range;		//攻击距离
	byte[] trainGain;	//每次攻击的修炼增益
	Animation animation;	//效果动画
	private String animationName;

	static Config getConfig() {
		if (config == null) config = new Config("/skill.s");
		return config;
	}

	/**
	 * Caches the skill. keep is true when a battle is prepared: it also loads the effect
	 * animation, which the menus do not need.
	 */
	static void load(int id, Config config, boolean keep) {
		LevelNames skill = get(id);
		if (skill == null) {
			String[] fields = config.getStrings("" + id);
			int n = (fields.length - 3) / 4;
			skill = new LevelNames();
			skill.name = fields[0];
			skill.type = Byte.parseByte(fields[1]);
			skill.animationName = fields[2];
			skill.power = levels(fields, 3, n);
			skill.mpCost = levels(fields, 3 + n, n);
			skill.range = levels(fields, 3 + 2 * n, n);
			skill.trainGain = levels(fields, 3 + 3 * n, n);
			cache.put(new Integer(id), skill);
		}
		if (keep && skill.animation == null) {
			skill.animation = Animation.load(skill.animationName, false);
		}
	}

	private static byte[] levels(String[] fields, int from, int n) {
		byte[] values = new byte[n];
		for (int i = 0; i < n; i++) {
			values[i] = Byte.parseByte(fields[from + i]);
		}
		return values;
	}

	/** null when the skill is not loaded. */
	static LevelNames get(int id) {
		return (LevelNames) cache.get(new Integer(id));
	}

	static String getName(int id) {
		LevelNames skill = get(id);
		return skill == null ? null : skill.name;
	}

	static void clearCache() {
		cache.clear();
	}

	/**
	 * The cells hit from (x,y) facing direction: the line of range[level] tiles ahead. A cell
	 * outside the map is {-1, -1}.
	 */
	byte[][] computeArea(int x, int y, int direction, int level, int mapWidth, int mapHeight) {
		byte[][] area = new byte[range[level]][2];
		for (int i = 0; i < area.length; i++) {
			int cx = x + RoleTemplate.STEPS[direction][0] * (i + 1);
			int cy = y + RoleTemplate.STEPS[direction][1] * (i + 1);
			if (cx < 0 || cy < 0 || cx >= mapWidth || cy >= mapHeight) {
				cx = cy = -1;
			}
			area[i][0] = (byte) cx;
			area[i][1] = (byte) cy;
		}
		return area;
	}

	/**
	 * Draws the current effect frame on each cell; (screenX, screenY) is the caster's tile
	 * (tileX, tileY) on screen, at the centre of its bottom edge.
	 */
	void draw(byte[][] area, int tileX, int tileY, int screenX, int screenY, int cellW, int cellH, Graphics g) {
		for (int i = 0; i < area.length; i++) {
			if (area[i][0] != -1) {
				animation.draw(screenX + (area[i][0] - tileX) * cellW, screenY + (area[i][1] - tileY) * cellH, g);
			}
		}
	}

	void nextFrame() {
		animation.nextFrame();
	}

	void reset() {
		animation.setFrame((byte) 0);
	}
}
