package unnamed;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import app.ui.widget.BasePanel;
import app.ui.widget.ListMenu;
import app.ui.widget.MessageOverlay;
import app.ui.widget.WidgetListener;
import app.ui.Callback;
import app.ui.Display;

/**
 * 游戏主控类：负责地图与角色的绘制、过场效果、读取提示以及角色菜单。
 */
public final class GameCanvas
 implements WidgetListener, Callback, Runnable {

    private byte[] eventFlags = {0, 49, 1, 2,
            10, 3};

    private byte[] cursorFrames = {5};
    private byte[] bodyFrames = {23, 24, 25};
    private byte[] headFrames = {26, 27, 28};

    Display display;
    private TileMap map;
    int screenWidth, screenHeight;
    int cameraX, cameraY;
    private MessageOverlay messageBox;
    private ListMenu formationMenu;
    private ListMenu backMenu;
    private ItemCard battleInfo;
    private LevelMenu pendingSkill;
    private ImageGrid itemList;
    private Graphics graphics;
    Monster[] party;
    byte partySize = 1;
    int gold = 0;
    static byte emptySlot = (byte) -1;
    public static byte[] dataBuffer = {17, 0, 0, 0};
    private Image backgroundImage;
    private int digitWidth = 5, digitHeight = 8;
    private Image[] arrowImages;
    private byte popupFrame = -1;
    private int popupX, popupY;
    private byte autoSaveCounter;
    private boolean messagePending;
    boolean busy;
    static short[] expTable;
    private Actor selectedUnit;
    private String[] tipLines;
    private byte lastTip = -1;
    private long lastTipTime;
    private Random random;
    private static int transitionTick;
    private int transitionStage;
    private byte busyState = 0;
    CardTemplate[] enemies;
    boolean inBattle;
    byte[] flags;

    // 绘制地图各图层与地图上的角色，之后是飘动图片和消息层
    private void drawWorld(Graphics g){
        g.setColor(0x0);
        g.fillRect(0, 0, this.screenWidth, this.screenHeight);
        if(this.busyState == 0){
            Actor.updateAll();
            TileMap anim = this.map;
            Graphics mapGraphics = g;
            int endY = anim.cameraTileY + anim.viewTileH;
            if (endY > anim.height) {
              endY = anim.height;
            }
            int endX = anim.cameraTileX + anim.viewTileW;
            if (endX > anim.width) {
              endX = anim.width;
            }
            byte tileIndex;
            if (anim.layers == 1)
            {
              int drawY = anim.offsetY;
              for (int k = anim.cameraTileY; k < endY; k++) {
                int drawX = anim.offsetX;
                for (int c1 = anim.cameraTileX; c1 < endX; c1++)
                {
                  if ((tileIndex = anim.tiles[0][k][c1]) != -1) {
                        mapGraphics.drawImage(anim.tileImages[tileIndex], drawX, 
                              drawY, Graphics.TOP|Graphics.LEFT);
                  }
                  if (Actor.grid[k][c1] != null) {
                        Actor.grid[k][c1].paint(mapGraphics);
                        // The clip is set back to the view after each actor paint, so later tiles
                        // draw across the whole view whatever clip the paint left.
                        mapGraphics.setClip(0, 0, anim.viewW, anim.viewH);
                  }
                  // Tiles are 24 px square; the x and y steps must match the tile image size.
                  drawX += 24;
                }
                drawY += 24;
              }
            }
            else
            {
              // 第二图层按下边对齐，因此多画一行
              int lastRow = endY + 1 > anim.height ? anim.height : endY + 1;
              // bottomY is the bottom edge of the current row (offsetY + 24 for the first row).
              // Layer-1 tiles are anchored BOTTOM|LEFT there, so tiles taller than 24 px reach up
              // into the rows above.
              int bottomY = anim.offsetY + 24;
              int drawY = anim.offsetY;
              Actor pending = null;
              if (anim.pathMap == null)
              {
                for (int k = anim.cameraTileY; k < lastRow; k++)
                {
                  int drawX = anim.offsetX;
                  for (int q = anim.cameraTileX; q < endX; q++)
                  {
                    if ((k < endY) && ((tileIndex = anim.tiles[0][k][q]) != -1)) {
                        mapGraphics.drawImage(anim.tileImages[tileIndex], 
                            drawX, drawY, Graphics.TOP|Graphics.LEFT);
                    }
                    if ((tileIndex = anim.tiles[1][k][q]) != -1) {
                            mapGraphics.drawImage(anim.tileImages[tileIndex], 
                              drawX, bottomY, Graphics.BOTTOM|Graphics.LEFT);
                    }
                    drawX += 24;
                  }
                  // Overhead actors are painted at once. Any other actor is held in pending, one
                  // per row, and a later one in the same row replaces it. It is then painted after
                  // the row's overhead actors.
                  for (int q = anim.cameraTileX; q < endX; q++){
                    if (Actor.grid[k][q] != null) {
                      if (Actor.grid[k][q].overhead)
                      {
                        Actor.grid[k][q].paint(mapGraphics);
                        mapGraphics.setClip(0, 0, anim.viewW, anim.viewH);
                      }
                      else
                      {
                            pending = Actor.grid[k][q];
                      }
                    }
                  }
                  if (pending != null)
                  {
                    pending.paint(mapGraphics);
                    pending = null;
                    mapGraphics.setClip(0, 0, anim.viewW, anim.viewH);
                  }
                  drawY += 24;
                  bottomY += 24;
                }
              }
              else
              {
                for (int k = anim.cameraTileY; k < lastRow; k++)
                {
                  int drawX = anim.offsetX;
                  for (int q = anim.cameraTileX; q < endX; q++)
                  {
                    if ((k < endY) && ((tileIndex = anim.tiles[0][k][q]) != -1)) {
                        mapGraphics.drawImage(anim.tileImages[tileIndex], 
                            drawX, drawY, Graphics.TOP|Graphics.LEFT);
                    }
                    if ((tileIndex = anim.tiles[1][k][q]) != -1) {
                            mapGraphics.drawImage(anim.tileImages[tileIndex], 
                              drawX, bottomY, Graphics.BOTTOM|Graphics.LEFT);
                    }
                    // 可通行格子上叠加路径标记
                    if (anim.pathMap[k][q] > 0) {
                        mapGraphics.drawImage(anim.roadImage, drawX, drawY, 
                              Graphics.TOP|Graphics.LEFT);
                    }
                    drawX += 24;
                  }
                  for (int q = anim.cameraTileX; q < endX; q++){
                    if (Actor.grid[k][q] != null) {
                      if (Actor.grid[k][q].overhead)
                      {
                        Actor.grid[k][q].paint(mapGraphics);
                        mapGraphics.setClip(0, 0, anim.viewW, anim.viewH);
                      }
                      else
                      {
                            pending = Actor.grid[k][q];
                      }
                    }
                  }
                  if (pending != null)
                  {
                    pending.paint(mapGraphics);
                    pending = null;
                    mapGraphics.setClip(0, 0, anim.viewW, anim.viewH);
                  }
                  drawY += 24;
                  bottomY += 24;
                }
              }
            }
            // 动画图块每500毫秒换一帧
            if (anim.animFrames != null)
            {
              long k = System.currentTimeMillis();
              if (k - anim.lastTick >= 500L)
              {
                // animInfo[v] holds the current frame, the frame count, and the tileImages slot to
                // overwrite. With a count of 3 the frames go 0, 1, 2, 0.
                int l = anim.animFrames.length;
                for (int v = 0; v < l; ++v)
                {
                  tileIndex = anim.animInfo[v][0];
                  anim.tileImages[anim.animInfo[v][2]] = 
                        anim.animFrames[v][tileIndex];
                  tileIndex = (byte)(tileIndex + 1); if (tileIndex >= anim.animInfo[v][1]) {
                        tileIndex = (byte)0;
                  }
                  anim.animInfo[v][0] = tileIndex;
                }

                // lastTick only moves when frames are swapped, so each animation advances at most
                // one frame per draw, once 500 ms have passed.
                anim.lastTick = k;
              }
            }
              g.setColor(0x0);
              if (this.autoSaveCounter== (byte)0)
              {
                if (this.random == null) {
                  this.random = new Random();
                }
                if ((this.popupFrame == -1) || (this.popupFrame == -2))
                {
                  int r;
                  // nextInt() % 5 lies in -4..4, so only 0 and 1 start a popup, about 2 chances in
                  // 9 per frame. The value picks arrowImages[r] and arrowImages[r + 2], so at
                  // least four images are needed.
                  if (((r = this.random.nextInt() % 5) == 0) || (r == 1))
                  {
                    // State -1 starts the popup 24 px past the right edge and state -2 starts it
                    // 30 px before the left edge. It then moves left 1 px per frame.
                    if (this.popupFrame == -1)
                      this.popupX = (this.cameraX + this.screenWidth + 24);
                    else {
                      this.popupX = (this.cameraX - 30);
                    }

                    // The popup's y is cameraY plus a value from 12 to screenHeight - 13.
                    // screenHeight must be over 24, since at 24 the modulo divides by zero.
                    this.popupY = (this.cameraY + 12 + 
                          Math.abs(this.random.nextInt() % (this.screenHeight - 24)));
                    
                    this.popupFrame = (byte)r;
                  }
                }
                else if (this.popupX + 60 < this.cameraX)
                {
                  this.popupFrame = -1;
                }
                else if (this.popupX >= this.cameraX + this.screenWidth + 60)
                  this.popupFrame = -2;
                else
                {
                  this.popupX -= 1;
                  this.graphics.drawImage(this.arrowImages[this.popupFrame], 
                        this.popupX - this.cameraX, 
                        this.popupY - this.cameraY, Graphics.TOP|Graphics.LEFT);
                  
                  this.graphics.drawImage(this.arrowImages[(this.popupFrame + 2)], 
                        this.popupX - this.cameraX, 
                        this.popupY - this.cameraY + (this.screenHeight >> 1), 
                        Graphics.TOP|Graphics.LEFT);
                }
              }
        }
          else if ((this.busyState == (byte)1) && (this.itemList == null) && 
        		(this.battleInfo == null) && (this.pendingSkill == null))
          {
            this.busyState = (byte)0;
          }
          else if (this.busyState == 1) {
            Actor.updateAll();
          }

        if (this.messagePending)
        {
          g.setClip(0, 0, this.screenWidth, this.screenHeight);
          this.messageBox.paintMessages(g);
          // Messages are painted on every frame until the box reports none left.
          this.messagePending = this.messageBox.hasMessages();
        }
    }

    // 随机返回一条提示
    private static String randomTip()
    {
        String[] arrayOfString = 
        {
  			"练功太慢？非战斗时按0可获得“神功速成”。",
  			"武器太少？非战斗时按0可开始“武器复制”。",
  			"经验慢涨？非战斗时按0可使战场经验加倍。",
  			"没血没药？非战斗时按0可获得满红满蓝大药。",
  			"没钱买物？非战斗时按0可获得“银行卡”。",
  			"敌人太强？非战斗时按0可获得“核弹”尽情炸。"
        };
        Random rng = new Random();

        // The remainder is taken before Math.abs, so the index is always 0..5, even when nextInt()
        // returns Integer.MIN_VALUE.
        return arrayOfString[Math.abs(rng.nextInt() % arrayOfString.length)];
    }

    final void showTip(int id, int current, int whole)
    {
        // The tip is rewrapped only when the id changes and 5 s have passed. Otherwise the lines
        // already wrapped are drawn again. On the first call lastTip is -1 and lastTipTime is 0,
        // so wrapping always happens. id must be 0..9.
        if ((id != this.lastTip) && (System.currentTimeMillis() - this.lastTipTime >= 5000L))
        {
            Vector tips;
            Display.wrapLines(tips = new Vector(), new String[] { 
                    "已经装备上的物品显示在人物属性页,不显示在物品栏",
                    "武功及武器类型分为刀剑,棍棒,斧锤三大类",
                    "当使用的武功和装备武器类型相同时,攻击效果会大大提高",
                    "刚开始修炼的武功并不能立即使用,需要修炼到1层才能使用",
                    "不管使用什么武功进行攻击,只有当前所修炼的武功经验可以增加",
                    "物品不能卖,只能扔",
                    "注意观察每个队员是否都有修炼技能和装备武器防具",
                    "战斗中选择待机,每回合可恢复少量HP和SP",
                    "注意观察每个队员是否都有修炼技能和装备武器防具",
                    "用毒可以减少敌人血量，但不能杀死他们"}[id],
            screenWidth - 4);
          tipLines = new String[tips.size()];
          for (int i = 0; i < tipLines.length; ++i) {
            tipLines[i] = ((String)tips.elementAt(i));
          }
          lastTip = (byte)id;
          lastTipTime = System.currentTimeMillis();
        }
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        int yOfLoadBar = screenHeight - Display.fontHeight;
        int xOfLoadBar = screenWidth - 8;
        graphics.setColor(0xffffff);
        
        int lineY = yOfLoadBar - 4;
        // Lines are drawn bottom-up from 4 px above the bar, fontHeight + 1 apart.
        for (int i = tipLines.length - 1; i >= 0; --i) {
            graphics.drawString(tipLines[i], 4, lineY, Graphics.BOTTOM|Graphics.LEFT);
            lineY -= Display.fontHeight + 1;
        }
        graphics.setColor(298556);
        graphics.fillRect(4, yOfLoadBar, xOfLoadBar, 6);
        // whole must be nonzero. Multiplying before dividing keeps precision. Example: a width of
        // 176 gives a bar of 168; with current 50 and whole 100 the fill is 84, drawn 82 px wide
        // inside a 1 px border.
        current = current * xOfLoadBar / whole;
        graphics.setColor(13955732);

        graphics.fillRect(5, yOfLoadBar + 1, current - 2, 4);
        this.display.flush();
    }

    /**
     * num.png is a 12 × 3 grid of glyphs: 0-9, '+', '-', with pos choosing the row. '/' is drawn
     * in black from the font. Any other character is skipped without moving x. Returns the width
     * drawn; for example "12" with 5 px digits returns 10.
     */
    final int drawNumber(String str, int x, int y, int pos)
    {
        if (this.backgroundImage == null)
        {
            this.backgroundImage = Display.loadImage("/num.png");
            this.digitWidth = (this.backgroundImage.getWidth() / 12);
            this.digitHeight = (this.backgroundImage.getHeight() / 3);
        }
        int offset = x;
        int length = str.length();
        int tx = 0;
        int shiftY = pos * this.digitHeight;
        for (int k = 0; k < length; k++)
        {
            char str_i = str.charAt(k);
            if ((str_i >= '0') && (str_i <= '9')) {
                tx = (str_i - '0') * this.digitWidth;
            }
            else if (str_i == '+') {
                tx = 10 * this.digitWidth;
            }
            else if (str_i == '-') {
                tx = 11 * this.digitWidth;
            }
            else {
                if (str_i == '/')
                {
                    this.graphics.setClip(x, y, 32, 32);
                    int ty = this.graphics.getColor();
                    this.graphics.setColor(0);
                    this.graphics.drawChar(str_i, x, y + (this.digitHeight - Display.fontHeight >> 1), Graphics.LEFT|Graphics.TOP);
                    x += Display.font.charWidth(str_i);
                    this.graphics.setColor(ty);
                }
                continue;
            }
            // The clip shows only one glyph cell, and the sheet is shifted so the wanted cell
            // falls inside it.
            this.graphics.setClip(x, y, this.digitWidth, this.digitHeight);
            this.graphics.drawImage(this.backgroundImage, x - tx, y - shiftY, Graphics.TOP|Graphics.LEFT);
            x += this.digitWidth;
        }
        // The full-screen clip is restored, since each glyph left a narrow one.
        this.graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
        return x - offset;
    }

    private void playFadeIn(Graphics g)
    {
        // This blocks the caller. Each pass redraws the world, advances the shared static tick,
        // flushes and sleeps 18 ms. Stage 2 is never entered from here.
        while (this.transitionStage < 3) {
            drawWorld(g);
            switch (this.transitionStage) {
            case 0:
                transitionTick = 0;
                this.transitionStage = 1;
                break;
            case 1:
                if (drawWipe(g, this.screenWidth, this.screenHeight, 9, 6, 0, 20, 
                	    true)) 
                {
                    this.transitionStage = 3;
                    transitionTick = 0;
                    g.setColor(0);
                    g.fillRect(0, 0, this.screenWidth, this.screenHeight);
                }
                break;
            case 2:
                this.transitionStage = 3;
                break;
            }

            transitionTick += 1;
            this.display.flush();
            pause(18L);
        }
        transitionTick = 0;
        this.transitionStage = 0;
        g.setColor(0);
        g.fillRect(0, 0, this.screenWidth, this.screenHeight);
    }

    private void playTitleIntro(Graphics g) {
        while (this.transitionStage < 3) {
            switch (this.transitionStage) {
            case 0:
                transitionTick = 0;
                this.transitionStage = 1;
                break;
            // The world is drawn once and then blacked out. Stage 2 then shrinks the black cells
            // to reveal it.
            case 1:
                drawWorld(g);
                this.transitionStage = 2;
                transitionTick = 0;
                g.setColor(0);
                g.fillRect(0, 0, this.screenWidth, this.screenHeight);
                break;
            case 2:
                drawWorld(g);
                if (drawWipe(g, this.screenWidth, this.screenHeight, 9, 6, 0, 20, 
                	    false)){
                    this.transitionStage = 3;
                }
                break;
            }
            // Outside battle, the map name is shown in a 120 × 70 panel centred on screen on every
            // frame.
            if (!this.inBattle) {
                int v1 = this.screenWidth >> 1;
                int v2 = this.screenHeight >> 1;
                BasePanel.drawPanel(v1 - 60, v2 - 35, 120, 70, g);
                g.setColor(0);
                g.drawString(this.map.mapName, v1, v2 - Display.textOffset, 
                        Graphics.HCENTER|Graphics.TOP);
            }
            transitionTick += 1;
            this.display.flush();
            pause(18L);
        }
        transitionTick = 0;
        this.transitionStage = 0;
    }

    /**
     * The grid is always 9 rows by 6 columns; rows, cols, sx and sy are not read. The step is a
     * fortieth of a cell, at least 1 px. With fadeIn, black cells grow from each cell centre;
     * otherwise they shrink from full size. Example: a 240 × 320 screen gives 40 × 35 cells with a
     * step of 1, so the shrink ends at tick 20.
     */
    private static boolean drawWipe(Graphics g, int w, int h, int rows, int cols, int sx, int sy, boolean fadeIn)
    {
        g.setColor(0);
        int cellW = w / 6;
        int cellH = h / 9;
        int sxStep = cellW / 40;
        int syStep = cellH / 40;
        if (sxStep < 1) sxStep = 1;
        if (syStep < 1) syStep = 1;

        int xscnt = 0;
        int yscnt = 0;
        int xsize = 0;
        int ysize = 0;
        if (fadeIn) {
            xscnt = cellW / 2 - transitionTick * sxStep;
            yscnt = cellH / 2 - transitionTick * syStep;
            xsize = 2 * transitionTick * sxStep;
            ysize = 2 * transitionTick * syStep;
            if ((xscnt <= 0) && (yscnt <= 0)) return true;
        }
        else {
            yscnt = transitionTick * syStep;
            xscnt = transitionTick * sxStep;
            xsize = cellW - 2 * transitionTick * sxStep;
            ysize = cellH - 2 * transitionTick * syStep;
            if ((xsize <= 0) && (ysize <= 0)) return true;
        }
        for (int r = 0; r < 9; r++)
            for (int l = 0; l < 6; l++)
                g.fillRect(xscnt + l * cellW, yscnt + r * cellH, xsize, ysize);
        return false;
    }

    private void onHide(Monster selectMonster)
    {
        Vector menuItems = new Vector();
        if (selectMonster.team == 0) {
          menuItems.addElement(new Byte((byte)38));
        }

        menuItems.addElement(new Byte((byte)39));
        Actor actor = selectMonster;
        // This is stats[8] / 4 rounded up; for example 21 gives 6. Entry 40 needs that value
        // within maxRank and stats[8] of at least 20.
        int move = selectMonster.stats[8] / 4 + (actor.stats[8] % 4 != 0 ? 1 : 0);
        if ((move <= actor.maxRank) && (actor.stats[8] >= 20)) {
          menuItems.addElement(new Byte((byte)40));
        }
        actor = selectMonster;
        move = selectMonster.stats[9] / 4 + (actor.stats[9] % 4 != 0 ? 1 : 0);
        if ((move <= actor.maxRank) && (actor.stats[9] >= 20)) {
          menuItems.addElement(new Byte((byte)41));
        }
        int s = menuItems.size();
        // Four extra places hold the fixed trailing entries 42, 43, 48 and 44.
        byte[] chrttos3 = new byte[s + 4];
        int i = 0;
        for (i = 0; i < menuItems.size(); i++) {
          chrttos3[i] = (Byte)menuItems.elementAt(i);
        }chrttos3[(i++)] = 42;
        chrttos3[(i++)] = 43;
        chrttos3[(i++)] = 48;
        chrttos3[i] = 44;
        this.backMenu = new ListMenu(toLabels(chrttos3), 
                null, null, chrttos3, this.display);
        this.backMenu.setListener(this);
        if (selectMonster.team == 0)
            this.backMenu.setAnchor((byte)0, (byte)-1);
        else
            this.backMenu.setAnchor((byte)0, (byte)1);
        // When there are more than six entries, only six are shown at once.
        if (chrttos3.length > 6) {
            this.backMenu.setItemCount(6);
        }

        // The width comes from the label at index 1 plus 34 px, and the menu is placed against the
        // bottom-right corner.
        this.backMenu.setWidth(Display.font.stringWidth(this.backMenu.getLabel(1)) + 4 + 30);
        this.backMenu.setPosition(this.screenWidth - this.backMenu.getWidth(), 
                this.screenHeight - this.backMenu.getHeight());
        this.display.showWidget(this.backMenu);
      }//onHide
    
    /*装备信息*/
    public final String describeItem(int index, int ownerId)
    {
      // Owner 7 has no description.
      if (ownerId == 7) {
        return null;
      }
	  index += 18;

	  int slot = 0;
	  Item i1 = null;
	  Item i2 = null;
	  Actor unit = null;
	  if (ownerId == 45)
	  {
	    unit = this.selectedUnit;
	    // If the selected unit is not in the party, slot stays 0.
	    for (int sur = 0; sur < this.partySize; sur++) {
	        if (this.party[sur] == unit)
	        {
	          slot = sur;
	          break;
	        }
	    }
	  }
	  else
	  {
	    // For any other owner, ownerId - 32 must be a valid party index.
	    slot = ownerId - 32;
	    unit = this.party[slot];
	  }

	  /*装备信息显示*/
	  i1 = getItem(index);
	  String desc = "";

	  switch (i1.level) {
	  case 0:
	  case 1:
    if(i1.hp!=0){
		// Equipped items for a slot sit at slot * 3 (attack) and slot * 3 + 1 (defence). The
		// "before" line adds the equipped item's bonus only when that slot is filled.
		if ((i2 = getItem(slot * 3)) != null) {
			 desc = (new StringBuffer()).append(desc).append(
			"装备前攻击:").append(unit.stats[1]).append("+").append(i2.hp)
			.append("\n").toString();
		}
		else {
			 desc = (new StringBuffer()).append(desc).append(
			"装备前攻击:").append(unit.stats[1]).append("\n").toString();
		}
	  desc = (new StringBuffer()).append(desc).append(
			  "装备后攻击:").append(unit.stats[1])
		.append("+").append(i1.hp).toString();
    }
	if(i1.mp!=0){
		if ((i2 = getItem(slot * 3 + 1)) != null)
		{
			 desc = (new StringBuffer()).append(desc).append(
			"装备前防御:").append(unit.stats[2]).append("+").append(i2.mp).append(
			"\n").toString();
			}
			else {
			 desc = (new StringBuffer()).append(desc).append(
					"装备前防御:").append(unit.stats[2]).append("\n").toString();
		}
		desc = (new StringBuffer()).append(desc).append(
		"装备后防御:").append(unit.stats[2])
		.append("+").append(i1.mp).toString();
	  }
		break;
	case 2:
		desc = (new StringBuffer()).append("装备修炼后将学会技能:").append(
				i1.name).toString();
	    break;
	case 3:
			// For level 3 items, speed and luck are shown as HP and SP regeneration. A newline
			// separates them only when both are present.
			if (i1.speed!=0)
			{
			  desc = (new StringBuffer()).append(desc).append(
			  "HP回复+").append(i1.speed).toString();
			}
			if (i1.luck!=0)
			{
			  if (!desc.equals(""))
			    desc = (new StringBuffer()).append(desc).append("\n").toString();
			  desc = (new StringBuffer()).append(desc).append(
			  "SP回复+").append(i1.luck).toString();
			}
			break;
	case 4:
		desc = i1.name;
		break;
	case 5:
		desc = i1.description;
		break;
	// Levels outside 0..5 give an empty string.
	default:
		break;
	}
	
	return desc;
    }
}
