/*
 * Enemy role built either from a saved stream or from a named config record of stats, skills and
 * skill levels. act advances an attack while state is 1 and otherwise moves. save and load handle
 * the same field order, with the subtype present only for role type 0, before the base class data.
 */
package unnamed;

import app.ui.data.Config;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/* 怪物类,继承自RoleTemplate
 */
public final class Monster extends RoleTemplate {
	
	byte subType;
	
	public Monster(DataInputStream in)throws IOException{
		super(in,(byte)0);
		color=0xffffff;
	}
	
	public Monster(byte id, String name, byte subType,Config config) {
		super(id, name, subType,(byte)0, (byte)0, (byte)0, (byte)0);
		this.subType=subType;
		int i=0;
		// The record of name must hold at least 30 fields in this order: 14 attributes, 8 skills, then 8 skill
		// levels.
		String fields[] = config.getStrings(name);
		for (; i < 14; i++) {
			stats[i]=Byte.parseByte(fields[i]);
		}
		for(int j=0;j<8;j++,i++){
			skills[j]=Byte.parseByte(fields[i]);
		}
		for(int j=0;j<8;j++,i++){
			skillLevels[j]=Byte.parseByte(fields[i]);
		}
		
		// Every config-built monster starts at 100 hp and mp, which save writes as single bytes.
		hp=100;
		mp=100;
		
		color=16777215;
	}
	
	public final void act(int speed){
		if(state==1){
			advanceAttack();
		}else{
			move(speed);
		}
	}
	
	public final void save(DataOutputStream out)throws IOException{
		out.writeByte(-11);
		out.writeByte(roleType);
		out.writeUTF(name);
		
		out.writeByte(direction);
		out.writeShort(tileX);
		out.writeShort(tileY);
		
		out.writeByte(level);
		out.writeByte(rank);
		out.writeByte(hp);
		out.writeByte(mp);
		if(roleType==0)out.writeByte(subType);
		super.save(out);
	}
	
	public final void load(DataInputStream in)throws IOException{
		// Skips the marker byte that save writes first.
		in.skipBytes(1);
		roleType=in.readByte();
		name=in.readUTF();
		
		direction=in.readByte();
		tileX=in.readShort();
		tileY=in.readShort();
		
		level=in.readByte();
		rank=in.readByte();
		hp=in.readByte();
		mp=in.readByte();
		
		if(roleType==0){
			subType=in.readByte();
		}
		super.readBase(in);
		// Destination is set to the loaded tile position.
		destX=tileX;
		destY=tileY;
		
	}
}
