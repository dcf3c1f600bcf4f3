/*
 * Copies a loaded item definition by id, adding slot, count and shared script.
 */
package unnamed;

/** 装备物品类,继承自物品类
 */
public final class EquipItem extends Item{

	public byte slot;  //所在的格位
	public byte count;  //数量

	public EquipItem(byte id,byte slot,byte count){
		super(getItem(id));
		this.slot=slot;
		this.count=count;
		script=getItem(id).script;
	}
}
