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
	
	byte level;			//等级
	int  price;     	//价格
	byte type;      	//类型
	static final String categoryNames[]={"拳掌类","刀剑类","棍棒类","锤斧类"};
	
	byte attack;    	//攻击力
	byte defense;   	//防御力
	byte hp;        	//hp
	byte mp;        	//mp
	byte speed;     	//速度
	byte luck;      	//机遇
	
	private String extra;	//附加属性
	
	ScriptRule script;
	
private static Hashtable items=new Hashtable();
	
	private Item(byte id,byte imageId,String name,int price,byte level,String description,
			String extra,byte type,byte attack,byte defense,byte hp,byte mp,byte speed,byte luck){
		this.id=id;
		this.imageId=imageId;
		this.name=name;
		this.price=price;
		
		this.level=level;
		this.description=description;
		this.extra=extra;
		this.type=type;
		this.attack=attack;
		this.defense=defense;
		this.hp=hp;
		this.mp=mp;
		this.speed=speed;
		this.luck=luck;
	}
	
	/**
	 * The copy leaves script unset; callers assign it themselves.
	 */
	public Item(Item item){
		this(item.id,item.imageId,item.name,item.price,item.level,item.description,item.extra,item.type,
				item.attack,item.defense,item.hp,item.mp,item.speed,item.luck);
	}
	
	public final Image getImage(){
		return ResourceLoader.loadImage(imageId+".png");
	}
	
	/**
	 * 读取物品数据
	 */
	public static void loadItems(GameCanvas g){
		// Fields are read in the private constructor's order: id, imageId, name, price as a short,
		// level, description, extra, type, then six stat bytes.
		DataInputStream in=new DataInputStream(Item.class.getResourceAsStream("/item.dat"));
		try{
			// The count is a signed byte, so a count above 127 reads as negative and no items
			// load.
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
				// Each record's script data follows its fixed fields in the same stream.
				item.script.readFrom(in);
				
				// A repeated id replaces the earlier item.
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
		return (Item)items.get(new Byte(id));
	}
	
	public static int getCount(){
		return items.size();
	}
	
	
}
