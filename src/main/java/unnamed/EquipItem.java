package unnamed;

/** 装备物品类,继承自物品类
 */
public final class EquipItem extends Item{

	public byte bonusAtk;  //提升的攻击力属性
	public byte bonusDef;  //提升的防御力属性

	public EquipItem(byte id,byte bAtk,byte bDef){
		super(getItem(id));
		bonusAtk=bAtk;
		bonusDef=bDef;
		// The copy constructor does not carry the script, so the template item's script is shared.
		script=getItem(id).script;
	}
}
