/*
 * Search node holding grid position, parent link, and costs with f = g + h.
 */
package unnamed;

final class PathNode{
	int gCost, hCost, fCost;
	PathNode parent;
	int x, y;

	public PathNode(TileMap tm,int x, int y, int gCost, int hCost){
		this.x = x;
		this.y = y;
		this.gCost = gCost;
		this.hCost = hCost;

		fCost = this.gCost + this.hCost;
	}
}
