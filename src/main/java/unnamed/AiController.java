package unnamed;

import java.util.Hashtable;
import java.util.Vector;

/**
 * 战斗地图上的寻路: 一定步数内可到达的格子, 以及到某一格子的路径.
 * Modes: 0 the player's move, 1 an enemy's move (tiles that hold a role block both), 2 the reach
 * of cure and poison (tiles that hold a role count as reached).
 */
final class AiController {

	private int width, height;
	private byte[][] walkable;	//1 为不可通行
	private int mode;

	AiController(byte width, byte height, byte[][] walkable, GameCanvas owner) {
		this.width = width & 0xff;
		this.height = height & 0xff;
		this.walkable = walkable;
	}

	void setMode(int mode) {
		this.mode = mode;
	}

	/**
	 * Fills reach from (x,y) over walkable tiles: the start gets range - cost + 1, each further
	 * step one less, so a reached tile is > 0. The first dirs directions are searched. The tiles
	 * are listed in out as {x, y}, nearest first, as many as out holds; returns how many.
	 */
	int findReachable(byte[][] reach, byte x, byte y, int range, int dirs, int cost, byte[][] out) {
		int[] queue = new int[width * height];
		int head = 0, tail = 0, count = 0;
		reach[y][x] = (byte) (range - cost + 1);
		queue[tail++] = y * width + x;
		while (head < tail) {
			int cx = queue[head] % width;
			int cy = queue[head++] / width;
			if (count < out.length) {
				out[count][0] = (byte) cx;
				out[count][1] = (byte) cy;
				count++;
			}
			int left = reach[cy][cx] - 1;
			for (int d = 0; d < dirs && left > 0; d++) {
				int nx = cx + RoleTemplate.STEPS[d][0];
				int ny = cy + RoleTemplate.STEPS[d][1];
				if (nx < 0 || ny < 0 || nx >= width || ny >= height || reach[ny][nx] != 0
						|| walkable[ny][nx] == 1 || (mode != 2 && RoleTemplate.grid[ny][nx] != null)) {
					continue;
				}
				reach[ny][nx] = (byte) left;
				queue[tail++] = ny * width + nx;
			}
		}
		return count;
	}

	/**
	 * A* over the tiles with reach > 0. The path starts with the start tile; it is empty when the
	 * target cannot be reached.
	 */
	Vector findPath(byte[][] reach, byte fromX, byte fromY, byte toX, byte toY) {
		Hashtable open = new Hashtable();
		Hashtable closed = new Hashtable();
		Vector path = new Vector();
		TileMap.putNode(new PathNode(null, fromX, fromY, 0, Math.abs(toX - fromX) + Math.abs(toY - fromY)), open);
		while (open.size() > 0) {
			PathNode current = TileMap.findMinNode(open);
			open.remove(new Integer((current.x << 16) + current.y));
			TileMap.putNode(current, closed);
			if (current.x == toX && current.y == toY) {
				for (PathNode node = current; node != null; node = node.parent) {
					path.insertElementAt(new byte[]{(byte) node.x, (byte) node.y}, 0);
				}
				break;
			}
			for (int d = 0; d < 4; d++) {
				int nx = current.x + RoleTemplate.STEPS[d][0];
				int ny = current.y + RoleTemplate.STEPS[d][1];
				if (nx < 0 || ny < 0 || nx >= width || ny >= height || reach[ny][nx] <= 0
						|| TileMap.getNode(nx, ny, closed) != null) {
					continue;
				}
				PathNode node = TileMap.getNode(nx, ny, open);
				if (node == null) {
					node = new PathNode(null, nx, ny, current.gCost + 1, Math.abs(toX - nx) + Math.abs(toY - ny));
					node.parent = current;
					TileMap.putNode(node, open);
				} else if (node.gCost > current.gCost + 1) {
					node.gCost = current.gCost + 1;
					node.fCost = node.gCost + node.hCost;
					node.parent = current;
				}
			}
		}
		return path;
	}
}
