/*
 * Loads a layered tile map from a resource stream into tile images, animation frame lists,
 * per-layer tile ids and a bit-packed walkable grid, while a background thread reports load
 * progress. It also turns camera pixel positions into tile and offset, checks view bounds, and
 * keys path-search nodes by packed coordinates.
 */
package unnamed;

import app.ui.ResourceLoader;
import app.ui.data.ByteDecoder;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Image;

/**
 * 地图类 , 负责地图的加载
 */
public final class TileMap implements Runnable{
	
	String mapName="";
	
	int width,height;		//地图宽度,高度
	byte tiles[][][];       //地图贴图编号,每一层的地图都是一个单独的贴图编号数组
	byte walkable[][];		//地图是否可行走
	
	Image tileImages[];		//整张地图所有的贴图
	Image animFrames[][];		//动画帧
	byte	animInfo[][];		//0 是从头开始的第多少帧 ,1是动画帧数 ,2是动画开始帧在贴图数组Tiles[]中的位置
	
	int    layers; 			   //地图的层次数
	
	private   GameCanvas game;


	int cameraTileX,cameraTileY;       	//镜头所坐标的地图格子位置
	int offsetX,offsetY;				//镜头相对格子的偏移(像素)
	
	int viewTileW=8,viewTileH=8; 		//镜头视野显示的范围
	int viewW,  viewH; 		//镜头视野显示的宽度,高度(像素)
	
	int pixelWidth,pixelHeight; //地图像素大小
	
	//动画数据
	long lastAnimTime;		//记时要用到的变量
	
	byte pathMap[][];	//寻路地图
	Image roadImage;
	
	private DataInputStream		stream;
	
	int openedTile=-1;
	
	//创建一个地图
	public TileMap(String mapName,GameCanvas gameCanvas){
		try{
			game=gameCanvas;
			viewW=game.screenWidth;
			viewH=game.screenHeight;
			
			ResourceLoader.open("m");
			
			//读取地图数据
			stream=ResourceLoader.openStream(mapName+".me"); 
			
			// Started before loadMap so progress can be polled while the same stream is read; the
			// thread stops once loadMap nulls the field or the stream runs out.
			new Thread(this).start();
			
			//读取整张地图的所有贴图
			loadMap();
			
			//额外添加一张图
			Image tile=ResourceLoader.loadImage("16.png");
			// The last slot, added by mapSize+1 in loadMap, holds the extra image, and openedTile
			// keeps its index.
			int id=tileImages.length-1;
			if(tileImages!=null && id<tileImages.length)
				tileImages[id]=tile;
			
			//获取了其ID
			openedTile=tileImages.length-1;
			
			ResourceLoader.close();
			
			//设置像素宽与高
			pixelWidth  =width  * 24 ;
			pixelHeight =height * 24 ;
			
			System.out.println("地图加载完毕:"+width+" x "+height);
		}catch(IOException e){
			e.printStackTrace();
		}
	}
	
	//设置某一个格子上的贴图
	public final void setTile(int col,int row,int layer,int tileNum){
		if(layer >= layers) return;
		if(col>=0 && col<width && row>=0 && row<height)
			tiles[layer][row][col] = (byte)tileNum;
	}
	
	//移动镜头
	public final void setCamera(int pixelX,int pixelY){
		//设置镜头坐标对应的格子
		cameraTileX=pixelX / 24;
		// For pixelX 50, cameraTileX is 2 and offsetX is 48 - 50 = -2; offsets stay between 0 and
		// -23 for non-negative positions.
		cameraTileY=pixelY / 24;
		
		//计算出偏移值
		offsetX=24 * cameraTileX - pixelX;
		offsetY=24 * cameraTileY - pixelY;
		
		//移动画面
		game.cameraX=pixelX;
		game.cameraY=pixelY;
	}
	
	//镜头移动后是否超出边界
	public final boolean isInside(int x,int y){
		// True only when the whole viewport, viewW by viewH pixels starting at (x,y), fits inside
		// the map's pixel size.
		if(x<0 || x+viewW > pixelWidth ||
			y<0 || y+viewH > pixelHeight)
		return false;
		return true;
	}
	
	//设置寻路地图
	public final void setPathMap(byte map[][]){
		// The road image is loaded on the first call; if loading fails it stays null and the path
		// map is still set.
		if(roadImage==null){
			try{
				roadImage=Image.createImage("/road.png");
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		pathMap=map;
	}
	
	static void putNode(PathNode node,Hashtable nodes){
		// Packs x into the high 16 bits and adds y, so (3,5) becomes 196613; keys stay distinct
		// while both coordinates are within 0 to 65535.
		nodes.put(new Integer((node.x<<16)+node.y), node);
	}
	
	static PathNode getNode(int x,int y,Hashtable nodes){
		return (PathNode)nodes.get(new Integer((x<<16)+y));
	}
	
	static PathNode findMinNode(Hashtable nodes){
		PathNode node,minNode=null;
		Enumeration e=nodes.elements();
		while(e.hasMoreElements()){
			node=(PathNode)e.nextElement();
			if(minNode==null){
				minNode=node;
			}else if(minNode.fCost >= node.fCost){
				minNode=node;
			}
		}
		
		return minNode;
	}
	
	public final void run() {
		try {
			// 显示读取进度
			Random random=new Random();
			int tip=Math
					.abs(random.nextInt()%9);
			// loadMap nulls the field, so the stream is read through a copy.
			DataInputStream in = stream;
			int total = in.available();
			int loaded;
			while (stream != null && in.available() != 0) {
				// Progress is total minus bytes still available, so 1000 total with 250 available
				// reports 750 loaded.
				loaded = total - in.available();
				game.showTip(tip, loaded, total);
				GameCanvas.pause(10L);
			}

			game.showTip(tip, total, total);
			GameCanvas.pause(10L);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void loadMap() throws IOException{
		//层数
		layers = ByteDecoder.toUnsigned( stream.readByte() );
		
		//宽度,高度
		width  = ByteDecoder.toUnsigned( stream.readByte() ) + 1 ;      //宽,高
		// Stored dimensions are one less than actual, so a stored 0 means 1 tile and 255 means
		// 256.
		height = ByteDecoder.toUnsigned( stream.readByte() ) + 1 ;
		//地表数量
		stream.readByte();
		//动画数量
		stream.readByte();

		//贴图组数
		int groups=ByteDecoder.toUnsigned(stream.readByte());
		int mapSize=ByteDecoder.toUnsigned(stream.readByte());
		
		//贴图数组
		int pos=0;
		tileImages=new Image[mapSize+1];
		int tileGroupW, tileGroupH;
		for(int i=0;i<groups;i++){
			tileGroupW=ByteDecoder.toUnsigned(stream.readByte());
			tileGroupH=ByteDecoder.toUnsigned(stream.readByte());
			String path=stream.readUTF();
			// Each group image is split using its two dimension bytes and its pieces are appended
			// consecutively, so tile ids run across groups in file order.
			Image groupTiles[]=app.ui.GameCanvas.splitImage(ResourceLoader.loadImage(path+".png"),tileGroupW,tileGroupH);
			
			System.arraycopy(groupTiles, 0,tileImages,pos, groupTiles.length);
			pos+=groupTiles.length;
			
		}
		
		//读取动画图标数组
		int animNum=stream.readByte();
		// Zero or a negative count leaves animFrames and animInfo null.
		if(animNum > 0){
			animFrames=new Image[animNum][];
			animInfo=new byte[animNum][3];
			for(int i=0, frames=0, index=0;i<animNum;i++){
				index=ByteDecoder.toUnsigned(stream.readByte());   //动画开始帧在贴图数组中起始的位置
				frames=stream.readByte();  //动画帧数多少
				animInfo[i][0]=0;
				animInfo[i][1]=(byte)frames;
				animInfo[i][2]=(byte)index;
				
				animFrames[i]=new Image[frames];
				for(int n=0;n<frames;n++){
					animFrames[i][n]=tileImages[index+n];
				}
			}
		}
		
		//读取图层数据
		tiles=new byte[layers][height][width];
		for(int layer=0;layer<layers;layer++){
			for(int row=0;row<height;row++){
				for(int col=0;col<width;col++){
					int tileNum=ByteDecoder.toUnsigned(stream.readByte());
					if(tileNum==255) tiles[layer][row][col]=-1;
					else tiles[layer][row][col]=(byte)tileNum;
				}
			}
		}
		
		//读取行走数据,每个格子占一位
		int cellCount=width * height;
		// One bit per cell rounded up to whole longs; a 10 by 10 map has 100 cells and needs 2
		// longs.
		long bits[]=new long[cellCount / 64 + (cellCount % 64 >0 ? 1 : 0)];

		for(int i=0,len=bits.length;i<len;i++) bits[i]=stream.readLong();
		walkable=new byte[height][width];
		for(int i=0,row,col;i<width*height;i++){
			row=i/width;
			col=i%width;
			// Cell i, in row-major order, is bit i%64 of long i/64 counted from the least
			// significant bit; cell 70 reads bit 6 of the second long.
			walkable[row][col]=(byte)(bits[i/64] >> (i%64) & 1);
		}
		stream.close();
		stream=null;
        //以上读取的都是标准的J2ME提供的类型:int,byte,long,String等,这些类型是与体系无关的,
		//不需要考虑大端小端
	}

	

}
