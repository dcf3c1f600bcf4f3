/*
 * Runs the title and main menu screen: init loads the title images and restores the entry state,
 * update is called each frame with a key code to advance a small state machine and then redraw the
 * whole screen, and release drops the images. The state byte selects a press-a-key screen, the
 * seven-item menu or one of several exit states. States below 100 draw the animated title scene,
 * and higher ones draw black screens. Menu choices push list, pager or text panels onto the canvas
 * with this object as listener. The onHide, onSelect and onShow callbacks then read the chosen
 * item, write static fields on the game canvas and pop the panel.
 */
package unnamed;

import app.ui.widget.BasePanel;
import app.ui.widget.ListMenu;
import app.ui.widget.TextPager;
import app.ui.widget.TextPanel;
import app.ui.widget.WidgetListener;
import app.ui.Callback;
import app.ui.GameCanvas;
import app.ui.ResourceLoader;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MainMenu implements WidgetListener, Callback
{
	/**
	 * update compares these with < 100 and >= STATE_EXIT_CONFIRM, so the four exit states must
	 * stay above 100 and the confirm pair must stay the highest.
	 */
	private final static byte
	STATE_MENU_SHOW = 2,
	STATE_PRESS_KEY = 1,
	STATE_EXIT_DIALOG = 124,
	STATE_EXIT_DIALOG_QUIT = 125,
	STATE_EXIT_CONFIRM = 126,
	STATE_EXIT_CONFIRM_QUIT = 127;
	
	private GameCanvas canvas;
	
	/**
	 * Bounds the selectedIndex wraparound and the highlight loop, and must match the cases 0 to 6
	 * in the selection switch.
	 */
	private int 
	itemCount = 7;
	
	private int screenWidth, 
	screenHeight;
	
	private ListMenu loadMenu;
	
	private ListMenu soundMenu;
	
	private TextPager storyPage;
	private TextPanel exitDialog;

	/**
	 * Static, so the highlighted item survives when a new MainMenu is created.
	 */
	private static int selectedIndex;

	private Graphics graphics;
	
	private Image imgTh0, imgTh1, imgCloud, imgTitle, imgMenu, imgBanner;
	
	private byte state;
	
	/**
	 * Static, so it outlives this instance. It is only assigned while the state is
	 * STATE_PRESS_KEY, so init always reopens on the press-a-key screen.
	 */
	private static byte lastState = MainMenu.STATE_PRESS_KEY;
	
	/**
	 * Parallel arrays with one index per cloud: cloudBaseX is the fixed start x, cloudOffset the
	 * accumulated leftward drift, and cloudY the row.
	 */
	private int[] cloudBaseX = {-51,63,0,-100,36,120,80}, cloudY = {85,95,120,125, 144,166,150}, cloudOffset = {0,0,0,0,0,0,0};
	/**
	 * cloudPeriod is the milliseconds between one-pixel steps for each cloud, so a smaller value
	 * moves it faster; cloudLastTime holds the time of its last step.
	 */
	private long[] cloudPeriod = {100, 200, 50, 150, 120, 100, 130}, cloudLastTime = {0,0,0,0,0,0,0}; 
	private int titleX, titleY, menuX, menuY;
	
	private String copyright = "\u00a9 \u661f\u8fb0\u5de5\u4f5c\u5ba4 2008";
	
	private int blinkTimer;
	
	/**
	 * Starts true, so a resumeDisplay with no earlier suspendDisplay does nothing.
	 */
	private boolean musicOn = true;
	
	public MainMenu()
	{
	}
	
	/**
	 * Must run before update, which reads the images and the screen size set here.
	 */
	public final void init(GameCanvas canvas)
	{
		this.canvas = canvas;
		graphics = canvas.getGraphics();
		screenWidth = canvas.screenWidth;
		screenHeight = canvas.screenHeight;
		canvas.clearStack();
		BasePanel.reloadCursor();
		
		long time = System.currentTimeMillis();
		try
		{
			// The pack is opened, read and closed in order. If a load throws, the images after it
			// stay null and the exception is only printed.
			ResourceLoader.open("t");
			imgTh0 = ResourceLoader.loadImage("th0.png");
			imgTh1 = ResourceLoader.loadImage("th1.png");
			imgCloud = ResourceLoader.loadImage("tc.png");
			imgTitle = ResourceLoader.loadImage("ts.png");
			imgMenu = ResourceLoader.loadImage("menu.png");
			ResourceLoader.close();
			System.gc();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		state = lastState;
		unnamed.GameCanvas.playMusic((byte)1, (byte)1);
	}
	
	/**
	 * Stops the music, releases every image reference, asks for a collection and sleeps 20 ms,
	 * printing any interruption.
	 */
	public final void release()
	{
		unnamed.GameCanvas.stopMusic((byte)10);
		imgTh0 = null;
		imgTh1 = null;
		imgCloud = null;
		imgTitle = null;
		imgMenu = null;
		imgBanner = null;
		System.gc();
		try
		{
			Thread.sleep(20);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	public final void update(int key)
	{
		if( state == STATE_PRESS_KEY )
		{
			lastState = state;
			// The title is centred alone here. Any nonzero key switches to the menu and returns
			// before drawing, so that frame paints nothing.
			titleX = (screenWidth - imgTitle.getWidth()) / 2;
			titleY = (screenHeight - imgTitle.getHeight()) / 2;
			if( key != 0 )
			{
				state = STATE_MENU_SHOW;
				canvas.repaint();
				canvas.setSoftKeys((byte)0, (byte)-1);
				return;
			}
		}
		else if( state == STATE_MENU_SHOW )
		{
			// The title image, a 20 px gap and the menu image are centred as one block. For example,
			// on a 240 px screen with a 30 px title image and a 100 px menu, titleX = 45 and menuX =
			// 95.
			titleX = (screenWidth - (imgTitle.getWidth()+imgMenu.getWidth()+20)) >> 1;
			titleY = (screenHeight - imgTitle.getHeight()) >> 1;
			menuX = titleX + 20 + imgTitle.getWidth();
			menuY = (screenHeight - imgMenu.getHeight()) >> 1;
			// Key 1 decrements and key 2 increments, both wrapping: from 0, key 1 gives 6, and
			// from 6, key 2 gives 0.
			if( key == 1 )
			{
				selectedIndex--;
				if( selectedIndex < 0 )
					selectedIndex = itemCount - 1;
			}
			else if( key == 2 )
			{
				selectedIndex++;
				if( selectedIndex > itemCount - 1 )
					selectedIndex = 0;
			}
			else if( key == 16 || key == 32 )
			{
				// The label lets the slot loop in case 0 leave the whole switch on the first
				// nonzero flag, which skips the fallback below it.
				menuSwitch:
				switch(selectedIndex)
				{
					case 0:
					{
						//存档
						byte[] slotFlags = new byte[3];
						// Bytes 1 to 3 of globalData are per-slot flags. If any of them is
						// nonzero, the slot list opens; otherwise the code falls through to the
						// same path as item 1.
						System.arraycopy(unnamed.GameCanvas.globalData, 1, slotFlags, 0, slotFlags.length);
						for( int i = 0; i < slotFlags.length; i++ )
						{
							if( slotFlags[i] != 0 )
							{
								String[] items = {"\u5b58\u6863\u4e00", "\u5b58\u6863\u4e8c", "\u5b58\u6863\u4e09"};
								loadMenu = new ListMenu(items, null, "\u8f7d\u5165\u5b58\u6863", null, canvas);
								loadMenu.setVisibleRows(4);
								loadMenu.setListener(this);
								loadMenu.setSoftKeys((byte)0, (byte)1);
								canvas.showPanel(loadMenu);
								break menuSwitch;
							}
						}
						// Same as case 1: currentSlot becomes -1 and the canvas moves to state 4.
						unnamed.GameCanvas.currentSlot = -1;
						canvas.setState((byte)4);
						break;
					}
					case 1:
						unnamed.GameCanvas.currentSlot = -1;
						canvas.setState((byte)4);
						break;
					case 2:
					{
						String[] items = {"\u6253\u5f00\u58f0\u97f3", "\u5173\u95ed\u58f0\u97f3"};
						soundMenu = new ListMenu(items, null, "\u58f0\u97f3\u8bbe\u7f6e", null, canvas);
						soundMenu.setListener(this);
						soundMenu.setVisibleRows(3);
						// Flag 1 in globalData[0] preselects the first item; any other value
						// preselects the second.
						soundMenu.setSelectedIndex(unnamed.GameCanvas.globalData[0] == 1 ? 0 : 1);
						soundMenu.setSoftKeys((byte)0, (byte)1);
						canvas.showPanel(soundMenu);
						break;
					}
					// The inner catch means a failed platformRequest only prints its trace, and
					// the exit still runs.
					case 3:
						try
						{
							try
							{
								canvas.getMidlet().platformRequest("http://game.portal.example/subjectinfo.aspx?id=86&p=14");
							}
							catch(Exception e)
							{
								e.printStackTrace();
							}
							((GameMIDlet)canvas.getMidlet()).exit();
						}
						catch(Exception e)
						{
							e.printStackTrace();
						}
						break;
					// The exit dialog opens over a black screen. Choosing it through onSelect
					// returns the state to the menu.
					case 4:
						showExitDialog(); 
						state = STATE_EXIT_DIALOG;
						break;
					case 5:
					{
						// The pager shows the fixed text. The onHide and onShow callbacks turn
						// pages, and onSelect closes it.
						storyPage = new TextPager(canvas, true);
						int bg = 0;
						storyPage.setText("\u6545\u4e8b\u7b80\u4ecb\uff1a\n\u4e03\u76df\u9057\u5b64--\u5c11\u5e74\u8096\u6708\u751f\u4e3a\u4e86\u63a2\u5bfb\u81ea\u5df1\u7684\u8eab\u4e16\u800c\u8e0f\u5165\u6b66\u6797\u3002\u5728\u6f2b\u957f\u7684\u65c5\u9014\u4e2d\uff0c\u4ed6\u627e\u5230\u4e86\u8bb8\u8bb8\u591a\u591a\u4e0e\u81ea\u5df1\u5fd7\u540c\u9053\u5408\u7684\u5144\u5f1f\u59d0\u59b9\u3002\u8fd9\u4e9b\u5c11\u4fa0\u91cd\u5efa\u4e86\u7236\u8f88\u4eec\u5931\u843d\u7684\u8054\u76df\uff0c\u4e0e\u5f53\u5e74\u6740\u7236\u4ec7\u654c\u771f\u9f99\u6559\u8270\u82e6\u7684\u4f5c\u6218\u3002\n\u64cd\u4f5c\u8bf4\u660e\uff1a\n- \u5de6\u53f3\u8f6f\u952e\uff1a\n  \u5f39\u51fa/\u5173\u95ed\u6e38\u620f\u83dc\u5355\n- \u65b9\u5411\u952e\u548c2,4,6,8\u6570\u5b57\u952e\uff1a\n  \u79fb\u52a8\u4eba\u7269/\u5149\u6807\n- \u786e\u8ba4\u952e\u548c\u6570\u5b575\u952e\n  \u4ea4\u4e92/\u9009\u5b9a\n\u5236\u4f5c\uff1a\n  \u661f\u8fb0\u5de5\u4f5c\u5ba4\n\u53d1\u884c\uff1a\n  \u661f\u8fb0(http://studio.example)\n\u5ba2\u670d\u7535\u8bdd\uff1a\n  000-00000000\n\u90ae\u7bb1\uff1a\n  kefu@games.example", 8,  false);
						storyPage.setListener(this);
						storyPage.setSoftKeys((byte)-1, (byte)1);
						canvas.showPanel(storyPage);
						break;
					}
					case 6:
						((GameMIDlet)canvas.getMidlet()).exit();
						break;
				}
			}
			// Repaints after every menu frame, whether or not a key changed anything.
			canvas.repaint();
		}
		else if( state == STATE_EXIT_CONFIRM )
		{
			// In both confirm states, key 32 reopens the exit dialog. Key 64 here clears the
			// banner and panel stack and returns to the menu without drawing this frame, while in
			// the quit variant it exits.
			if( key == 32 )
			{
				showExitDialog();
			}
			else if( key == 64 )
			{
				imgBanner = null;
				canvas.clearStack();
				canvas.setSoftKeys((byte)0, (byte)-1);
				state = STATE_MENU_SHOW;
				return;
			}
		}
		else if( state == STATE_EXIT_CONFIRM_QUIT )
		{
			if( key == 32 )
			{
				showExitDialog();
			}
			else if( key == 64 )
			{
				((GameMIDlet)canvas.getMidlet()).exit();
			}
		}
		// Fetched again each frame rather than reusing the one taken in init.
		graphics = canvas.getGraphics();
		if( state < 100 )
		{
			graphics.setColor(0xffffff);
			graphics.fillRect(0, 0, screenWidth, screenHeight);
			graphics.drawImage(imgTh0, screenWidth, 0, Graphics.RIGHT|Graphics.TOP);
			long time = System.currentTimeMillis();
			long span = 0;
			// Each cloud is drawn at its current x, then moved one pixel left once its period has
			// passed. When it is fully off the left edge, the offset puts it 2 px past the right
			// edge. For example, on a 240 px screen with a 60 px cloud and base -51, the wrap
			// comes when x drops below -60; the offset becomes 293, so x is 242.
			for( int i = 0; i < cloudBaseX.length; i++ )
			{
				graphics.drawImage(imgCloud, cloudBaseX[i] + cloudOffset[i], cloudY[i], Graphics.TOP|Graphics.LEFT);
				span = time - cloudLastTime[i];
				if( span >= cloudPeriod[i] )
				{
					cloudLastTime[i] = time;
					cloudOffset[i]--;
					if( cloudOffset[i] + cloudBaseX[i] < -imgCloud.getWidth() )
					{
						cloudOffset[i] = screenWidth - cloudBaseX[i] + 2;
					}
				}
			}
			graphics.drawImage(imgTh1, 2, screenHeight, Graphics.LEFT|Graphics.BOTTOM);
			graphics.drawImage(imgTitle, titleX, titleY, Graphics.TOP|Graphics.LEFT);
			if( state == STATE_PRESS_KEY )
			{
				// blinkTimer cycles through 0 to 16, so the prompt shows for 8 frames and hides
				// for 9.
				if( blinkTimer < 8 )
					GameCanvas.drawText("\u6309\u4efb\u610f\u952e\u7ee7\u7eed", screenWidth >> 1, (screenHeight >> 1) + (screenHeight >> 2), 0xffffff, 0, Graphics.TOP | Graphics.HCENTER, graphics);
				blinkTimer++;
				if( blinkTimer > 16 )
					blinkTimer = 0;
			}
			else if( state > STATE_PRESS_KEY )
			{
				//menu
				graphics.setColor(0x555555);
				// Each row gets a 77 x 18 bar at 25 px steps, 4 px in from menuX; row 2 starts at
				// menuY + 53. The selected row uses the highlight colour and then restores grey.
				// The menu image is drawn last, over the bars.
				for(int i = 0; i < itemCount ; i++ )
				{
					if( i == selectedIndex )
					{
						graphics.setColor(0xdd0063);
						graphics.fillRect(menuX + 4, menuY + 3 + i * 25, 77, 18);
						graphics.setColor(0x555555);
					}
					else
					{
						graphics.fillRect(menuX + 4, menuY + 3 + i * 25, 77, 18);
					}
				}
				graphics.drawImage(imgMenu, menuX, menuY, Graphics.TOP | Graphics.LEFT);
			}
			// Bottom-centred, fontHeight + 2 px above the bottom edge.
			GameCanvas.drawText(copyright, screenWidth >> 1, screenHeight - GameCanvas.fontHeight - 2, 0xffffff, 0, Graphics.TOP|Graphics.HCENTER, graphics);
		}
		else if( state == STATE_EXIT_DIALOG || state == STATE_EXIT_DIALOG_QUIT )
		{
			graphics.setColor(0);
			graphics.fillRect(0, 0, screenWidth, screenHeight);
		}
		else if( state >= STATE_EXIT_CONFIRM )
		{
			graphics.setColor(0x000000);
			graphics.fillRect(0, 0, screenWidth, screenHeight);
			graphics.drawImage(null, screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER|Graphics.VCENTER);
			// Soft key labels are drawn only while no exit dialog is open. The right label differs
			// between the plain and quit confirm states.
			if( exitDialog == null )
			{
				if( state == STATE_EXIT_CONFIRM )
					GameCanvas.drawText("\u8fd4\u56de", screenWidth - 1, screenHeight - 6, 0xffffff, 0, Graphics.RIGHT | Graphics.BOTTOM, graphics);
				else
					GameCanvas.drawText("\u9000\u51fa\u6e38\u620f", screenWidth - 1, screenHeight- 6, 0xffffff, 0, Graphics.RIGHT | Graphics.BOTTOM, graphics);
				GameCanvas.drawText("\u8bbf\u95ee\u5b98\u7f51", 1, screenHeight - 6, 0xffffff, 0, Graphics.LEFT | Graphics.BOTTOM, graphics);
			}
		}
	}
	
	/**
	 * Builds the dialog once and reuses it until onSelect sets it to null. Each call pushes it
	 * onto the canvas again.
	 */
	private void showExitDialog()
	{
		if( exitDialog == null )
		{
			exitDialog = new TextPanel("\u4f60\u8981\u9000\u51fa\u6e38\u620f\u5e76\u8bbf\u95ee\u5b98\u65b9\u7f51\u7ad9\u5417\uff1f", "\u6e29\u99a8\u63d0\u793a", 3, canvas);
			exitDialog.setListener(this);
			exitDialog.setSoftKeys((byte)0, (byte)1);
		}
		canvas.showPanel(exitDialog);
	}

	public final void onHide(BasePanel panel)
	{
		if( panel == exitDialog )
		{
			// If platformRequest throws, the exit is skipped and only the trace is printed.
			try
			{
				canvas.getMidlet().platformRequest("http://www.games.example/wap/hy/?gameCode=0A07");
				((GameMIDlet)canvas.getMidlet()).exit();
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
		else if( panel == loadMenu )
		{
			// Slot n reads globalData[n + 1], so slot 2 reads globalData[3]. Only a flag of
			// exactly 1 loads the game; any other value leaves the list open and only repaints.
			byte slot = (byte)loadMenu.getSelectedIndex();
			if( unnamed.GameCanvas.globalData[slot + 1] == 1 )
			{
				unnamed.GameCanvas.currentSlot = slot;
				canvas.setState((byte)4);
			}
				
			canvas.repaint();
		}
		else if( panel == soundMenu )
		{
			// Item 0 passes 1 to setSound and item 1 passes 0. Then the menu is dropped and
			// popped.
			if( soundMenu.getSelectedIndex() == 0 )
			{
				unnamed.GameCanvas.setSound((byte)1);
			}
			else
			{
				unnamed.GameCanvas.setSound((byte)0);
			}
			soundMenu = null;
			canvas.popPanel();
			canvas.repaint();
			canvas.setSoftKeys((byte)0, (byte)-1);
		}
		else if( panel == storyPage )
		{
			storyPage.nextPage();
		}
	}

	public final void onSelect(BasePanel panel)
	{
		// For the exit dialog, the current state decides the result: the confirm states keep their
		// state and set soft keys (0, 1), the quit dialog exits, and the plain dialog returns to
		// the menu.
		if( panel == exitDialog )
		{
			exitDialog = null;
			canvas.popPanel();
			canvas.repaint();
			if( state == STATE_EXIT_CONFIRM )
			{
				canvas.setSoftKeys((byte)0, (byte)1);
			}
			else if( state == STATE_EXIT_CONFIRM_QUIT )
			{
				canvas.setSoftKeys((byte)0, (byte)1);
			}
			else if( state == STATE_EXIT_DIALOG_QUIT )
			{
				((GameMIDlet)canvas.getMidlet()).exit();
			}
			else if( state == STATE_EXIT_DIALOG )
			{
				canvas.setSoftKeys((byte)0, (byte)-1);
				state = STATE_MENU_SHOW;
			}
		}
		else if( panel == loadMenu )
		{
			loadMenu = null;
			canvas.popPanel();
			canvas.repaint();
			canvas.setSoftKeys((byte)0, (byte)-1);
		}
		else if( panel == soundMenu )
		{
			soundMenu = null;
			canvas.popPanel();
			canvas.repaint();
			canvas.setSoftKeys((byte)0, (byte)-1);
		}
		else if( panel == storyPage )
		{
			storyPage = null;
			canvas.popPanel();
			canvas.repaint();
			canvas.setSoftKeys((byte)0, (byte)-1);
		}
	}

	public final void onShow(BasePanel panel)
	{
		// The fire key (onShow) does the same as the left soft key (onHide).
		onHide(panel);
	}

	/**
	 * Acts only while musicOn is true and then clears it, so repeated calls do nothing until
	 * resumeDisplay runs.
	 */
	public final void suspendDisplay()
	{
		if( !musicOn )
			return;
		graphics = canvas.getGraphics();
		// Stopping happens only when bit 0 of globalData[0] is set. Starting in resumeDisplay is
		// unconditional.
		if( (unnamed.GameCanvas.globalData[0] & 1) != 0 )
			LoadingIndicator.stop();
		musicOn = false;
	}

	public final void resumeDisplay()
	{
		if( musicOn )
			return;
		// Runs only after a suspend has cleared musicOn, then sets it again.
		LoadingIndicator.start();
		musicOn = true;
	}
}
