/*
 * Holds item definitions read once from the /item.dat resource into a static table keyed by id;
 * lookups return the shared definition, and the copy constructor lets subclasses such as EquipItem
 * clone one and add their own fields. Each record's fields are followed directly by its ScriptRule
 * data in the same stream, so the two formats are interleaved per item.
 */
package unnamed;

import app.ui.ResourceLoader;

import java.io.DataInputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

/**
 * 物品类,用于读取物品数据文件以及化装物品信息对象
 * 装备物品可以继承将新增属性附加上去
 */
public class Item {
	
	byte id; 			//编号
	String name;		//名字
	String description;	//描述
	
	byte imageId;
	
	byte kind;			//种类
	int  price;     	//价格
	byte type;      	//类型
	static final String categoryNames[]={"拳掌类","刀剑类","棍棒类","锤斧类"};
	
	byte stackable;    	//可叠放
	byte maxCount;   	//叠放上限
	byte attackBonus;        	//攻击加成
	byte defenseBonus;        	//防御加成
	byte hpRestore;     	//HP回复
	byte spRestore;      	//SP回复
	
	private String extra;	//附加属性
	
	ScriptRule script;
	
/**
 * Keyed by Byte objects wrapping the item id; a later record with the same id replaces the earlier
 * one.
 */
private static Hashtable items=new Hashtable();
	
	private Item(byte id,byte imageId,String name,int price,byte kind,String description,
			String extra,byte type,byte stackable,byte maxCount,byte attackBonus,byte defenseBonus,byte hpRestore,byte spRestore){
		this.id=id;
		this.imageId=imageId;
		this.name=name;
		this.price=price;
		
		this.kind=kind;
		this.description=description;
		this.extra=extra;
		this.type=type;
		this.stackable=stackable;
		this.maxCount=maxCount;
		this.attackBonus=attackBonus;
		this.defenseBonus=defenseBonus;
		this.hpRestore=hpRestore;
		this.spRestore=spRestore;
	}
	
	/**
	 * Copies every field except script, which a subclass has to set itself.
	 */
	public Item(Item item){
		this(item.id,item.imageId,item.name,item.price,item.kind,item.description,item.extra,item.type,
				item.stackable,item.maxCount,item.attackBonus,item.defenseBonus,item.hpRestore,item.spRestore);
	}
	
	public final Image getImage(){
		// The image file is named by the numeric image id, so image id 5 loads 5.png.
		return ResourceLoader.loadImage(imageId+".png");
	}
	
	/**
	 * 读取物品数据
	 */
	public static void loadItems(GameCanvas g){
		// Fields are read in the private constructor's order: id, imageId, name, price as a short,
		// kind, description, extra, type, then six stat bytes.
		DataInputStream in=new DataInputStream(Item.class.getResourceAsStream("/item.dat"));
		try{
			// The count is a signed byte, so at most 127 items are read; a read failure partway
			// keeps the items already stored.
			byte num=in.readByte();
			System.out.println("ItemNum:"+num);
			Item item;
			byte id;
			for(byte i=0;i<num;i++){
				id=in.readByte();
				item=new Item(id,in.readByte(),in.readUTF(),in.readShort(),in.readByte(),in.readUTF(),
						in.readUTF(),in.readByte(),in.readByte(),in.readByte(),in.readByte(),in.readByte(),
						in.readByte(),in.readByte());
				
				System.out.println(item.name+":"+item.description+" id:"+id);
				
				item.script=new ScriptRule(g);
				item.script.readFrom(in);
				
				items.put(new Byte(id), item);
				
			}

		}catch(Exception e){
			e.printStackTrace();
		}
		try{
			in.close();
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	public static Item getItem(byte id){
		// Returns null for an id that was never loaded.
		return (Item)items.get(new Byte(id));
	}
	
	public static int getCount(){
		return items.size();
	}
	
	
}
