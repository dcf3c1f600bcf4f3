package app.ui;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.midlet.MIDlet;

import app.ui.widget.BasePanel;
import app.ui.widget.WidgetListener;

/**
 * The engine canvas: a full-screen Canvas with an off-screen buffer. Its frame loop switches
 * screens, hands the latest key to the current Callback's update, and puts the buffer on the
 * screen. It holds the panel on screen and the one queued behind it, hands keys to that panel
 * (accept, fire and back go to its WidgetListener) and paints it with the soft-key labels.
 *
 * Key codes: 1 up, 2 down, 4 left, 8 right, 16 fire, 32 left soft key, 64 right soft key; the
 * digits 2, 4, 6, 8 and 5 act as the arrows and fire, the other digits keep their codes 48-57.
 */
public class GameCanvas extends Canvas implements Runnable
{
	/** The game font, its line height and half of it. */
	public static Font font = Font.getDefaultFont();
	public static int fontHeight = font.getHeight();
	public static int halfLineHeight = fontHeight >> 1;

	/** Soft-key labels by id: 0 confirm, 1 back, 3 menu; -1 shows none. */
	private static final String[] LABELS = {"\u786e\u5b9a", "\u8fd4\u56de", "", "\u83dc\u5355"};

	/** Milliseconds per frame of the loop. */
	private static final int FRAME = 40;

	private static GameCanvas instance;
	private static boolean inputStopped;

	public int screenWidth, screenHeight;

	private MIDlet midlet;
	private Image buffer;
	private Graphics graphics, panelGraphics;

	private volatile Callback current;
	private Thread loop;
	private boolean statePending;
	private byte pendingState;

	private BasePanel top, queued;
	private boolean opened;                            // top has finished sliding open
	private byte softLeft = -1, softRight = -1;

	// held: the key that is down; pressed: the last press not yet handed on; target: the panel
	// that took keys when it was pressed (null: the press is for the screen)
	private int held, pressed;
	private BasePanel target;

	public GameCanvas(MIDlet midlet)
	{
		this.midlet = midlet;
		instance = this;
		setFullScreenMode(true);
		sizeChanged(getWidth(), getHeight());
	}

	public void setMidlet(MIDlet m)
	{
		midlet = m;
	}

	public MIDlet getMidlet()
	{
		return midlet;
	}

	/**
	 * Switches the whole screen to state -1 (splash), 0 (title menu) or 4 (game). It takes effect
	 * in the frame loop after the caller returns.
	 */
	public void setState(byte state)
	{
		pendingState = state;
		statePending = true;
		begin();
	}

	/**
	 * The screen factory of setState: -1 the splash, 0 the title menu, 4 the controller (written
	 * fully qualified, it has this class's simple name).
	 */
	protected Callback createScreen(byte state)
	{
		switch(state)
		{
			case -1:
				return new unnamed.SplashScreen();
			case 0:
				return new unnamed.MainMenu();
			case 4:
				return new unnamed.GameCanvas();
		}
		return null;
	}

	/**
	 * Starts the frame loop if it is not running yet, with no key pending.
	 */
	public void begin()
	{
		resetKeys();
		if(loop == null)
		{
			loop = new Thread(this);
			loop.start();
		}
	}

	public void run()
	{
		while(true)
		{
			long start = System.currentTimeMillis();
			try
			{
				if(statePending)
				{
					statePending = false;
					if(current != null)
						current.release();
					top = queued = null;
					softLeft = softRight = -1;
					resetKeys();
					current = createScreen(pendingState);
					if(current != null)
						current.init(this);
				}
				int key = 0;
				synchronized(this)
				{
					if(pressed != 0 && target == null)
					{
						key = pressed;
						pressed = held = 0;
					}
				}
				if(current != null)
					current.update(key);
				flush();
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			long wait = FRAME - (System.currentTimeMillis() - start);
			try
			{
				Thread.sleep(wait > 5 ? wait : 5);
			}
			catch(InterruptedException e)
			{
				return;
			}
		}
	}

	public void showNotify()
	{
		if(current != null)
			current.resumeDisplay();
	}

	public void hideNotify()
	{
		if(current != null)
			current.suspendDisplay();
	}

	protected void sizeChanged(int w, int h)
	{
		if(buffer != null && buffer.getWidth() == w && buffer.getHeight() == h)
			return;
		screenWidth = w;
		screenHeight = h;
		buffer = Image.createImage(w, h);
		graphics = buffer.getGraphics();
		graphics.setFont(font);
		panelGraphics = buffer.getGraphics();
		panelGraphics.setFont(font);
	}

	/**
	 * Graphics of the off-screen buffer that every screen draws into.
	 */
	public Graphics getGraphics()
	{
		return graphics;
	}

	protected void paint(Graphics g)
	{
		g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Shows one frame now: hands a pending key to the panel that takes keys, advances and paints
	 * the panel on screen (a panel that has slid shut gives way to the queued one), paints the
	 * soft-key labels over the buffer and puts the buffer on the display.
	 */
	public void flush()
	{
		BasePanel p = null;
		int key = 0;
		synchronized(this)
		{
			if(pressed != 0 && target != null)
			{
				p = target;
				key = pressed;
				pressed = 0;
			}
		}
		if(p != null && p == keyTarget())
			dispatch(p, key);

		Graphics g = panelGraphics;
		g.setClip(0, 0, screenWidth, screenHeight);
		p = top;
		if(p != null)
		{
			boolean arrived = p.animate();
			if(p.visible)
				opened |= arrived;
			else if(arrived || !opened)
			{
				top = queued;
				queued = null;
				opened = false;
			}
			if(top != null)
			{
				top.paint(g);
				g.setClip(0, 0, screenWidth, screenHeight);
			}
		}
		byte left = softLeft, right = softRight;
		p = keyTarget();
		if(p != null)
		{
			left = p.leftLabel;
			right = p.rightLabel;
		}
		if(left >= 0)
			drawText(LABELS[left], 2, screenHeight - 1, 0xffffff, 0, Graphics.LEFT | Graphics.BOTTOM, g);
		if(right >= 0)
			drawText(LABELS[right], screenWidth - 2, screenHeight - 1, 0xffffff, 0, Graphics.RIGHT | Graphics.BOTTOM, g);
		repaint();
		serviceRepaints();
	}

	/**
	 * Asks for a redraw after a panel changed.
	 */
	public void refresh()
	{
		repaint();
	}

	/**
	 * The canvas's own soft-key labels, shown while no panel takes the keys.
	 */
	public void setSoftKeys(byte left, byte right)
	{
		softLeft = left;
		softRight = right;
	}

	/**
	 * Puts p on screen with its slide-in. A panel already on screen slides out first while p
	 * waits (getQueuedPanel).
	 */
	public void showPanel(BasePanel p)
	{
		p.visible = true;
		if(queued != null && queued != p)
			queued.visible = false;
		queued = null;
		if(top == null)
		{
			top = p;
			opened = false;
		}
		else if(top != p)
		{
			top.visible = false;
			queued = p;
		}
	}

	/**
	 * Closes the panel on screen with its slide-out (top() returns it until the slide ends) and
	 * drops the one waiting.
	 */
	public void popPanel()
	{
		if(queued != null)
			queued.visible = false;
		queued = null;
		if(top != null)
			top.visible = false;
	}

	/**
	 * Removes at once, with no slide, every panel that is not open: the one waiting and one
	 * sliding out. The open panel on screen stays.
	 */
	public void clearStack()
	{
		if(queued != null)
			queued.visible = false;
		queued = null;
		if(top != null && !top.visible)
			top = null;
	}

	/**
	 * The panel on screen (also while it slides out), null when none.
	 */
	public BasePanel top()
	{
		return top;
	}

	/**
	 * The panel waiting for the one on screen to slide out, null when none.
	 */
	public BasePanel getQueuedPanel()
	{
		return queued;
	}

	/**
	 * The panel that takes keys: the open panel on screen, or its overlay while that is visible.
	 */
	private BasePanel keyTarget()
	{
		BasePanel p = top;
		if(p == null || !p.visible)
			return null;
		if(p.child != null && p.child.visible)
			return p.child;
		return p;
	}

	private void dispatch(BasePanel p, int key)
	{
		p.handleKey(key);
		WidgetListener listener = p.listener;
		if(listener == null)
			return;
		if(key == 32 && p.leftLabel != -1)
			listener.onHide(p);
		else if(key == 16)
			listener.onShow(p);
		else if(key == 64 && p.rightLabel != -1)
			listener.onSelect(p);
	}

	/**
	 * Maps a MIDP key code to the game's code; 0 for keys the game does not use. -6 and -7 are
	 * the soft keys of MicroEmulator's default device (and most phones).
	 */
	int mapKey(int keyCode)
	{
		switch(keyCode)
		{
		case KEY_NUM2:
			return 1;
		case KEY_NUM8:
			return 2;
		case KEY_NUM4:
			return 4;
		case KEY_NUM6:
			return 8;
		case KEY_NUM5:
			return 16;
		case -6:
			return 32;
		case -7:
			return 64;
		}
		if(keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9)
			return keyCode;
		switch(getGameAction(keyCode))
		{
		case UP:
			return 1;
		case DOWN:
			return 2;
		case LEFT:
			return 4;
		case RIGHT:
			return 8;
		case FIRE:
			return 16;
		}
		return 0;
	}

	protected void keyPressed(int keyCode)
	{
		int key = mapKey(keyCode);
		if(key == 0 || inputStopped)
			return;
		synchronized(this)
		{
			held = pressed = key;
			target = keyTarget();
		}
	}

	protected void keyRepeated(int keyCode)
	{
		keyPressed(keyCode);
	}

	protected void keyReleased(int keyCode)
	{
		held = 0;
	}

	/**
	 * The latest key: a press not yet handed on, else the key held down; 0 for none. Reading does
	 * not clear a held key. A key pressed on another panel than the one that takes keys now, or
	 * on the screen before a panel took keys, reads as 0.
	 */
	public synchronized int pollKey()
	{
		int key = pressed != 0 ? pressed : held;
		if(target == null)
			pressed = 0;
		return target == keyTarget() ? key : 0;
	}

	public synchronized void resetKeys()
	{
		held = pressed = 0;
	}

	/**
	 * Opens a modal key loop (the attack direction): no earlier key carries into it.
	 */
	public void beginInput()
	{
		resetKeys();
	}

	/**
	 * Closes the modal key loop: its last key does not carry out of it.
	 */
	public void endInput()
	{
		resetKeys();
	}

	/**
	 * Stops key input and forgets pending keys, until startInput.
	 */
	public static void stopInput()
	{
		inputStopped = true;
		if(instance != null)
			instance.resetKeys();
	}

	public static void startInput()
	{
		inputStopped = false;
	}

	/**
	 * Splits text into lines no wider than maxWidth pixels in font, breaking at '\n' too, and
	 * appends them to out. Empty lines are left out.
	 */
	public static void wrapText(Vector out, String text, int maxWidth)
	{
		int start = 0, width = 0, len = text.length();
		for(int i = 0; i < len; i++)
		{
			char c = text.charAt(i);
			if(c == '\n')
			{
				if(i > start)
					out.addElement(text.substring(start, i));
				start = i + 1;
				width = 0;
				continue;
			}
			int w = font.charWidth(c);
			if(width + w > maxWidth && i > start)
			{
				out.addElement(text.substring(start, i));
				start = i;
				width = 0;
			}
			width += w;
		}
		if(start < len)
			out.addElement(text.substring(start));
	}

	/**
	 * Draws s in textColor with a 1 px outline in outlineColor.
	 */
	public static void drawText(String s, int x, int y, int outlineColor, int textColor, int anchor, Graphics g)
	{
		g.setColor(outlineColor);
		g.drawString(s, x - 1, y, anchor);
		g.drawString(s, x + 1, y, anchor);
		g.drawString(s, x, y - 1, anchor);
		g.drawString(s, x, y + 1, anchor);
		g.setColor(textColor);
		g.drawString(s, x, y, anchor);
	}

	/**
	 * Loads a PNG from the class path by absolute path; null when it is missing.
	 */
	public static Image loadImage(String path)
	{
		try
		{
			return Image.createImage(path);
		}
		catch(Exception e)
		{
			return null;
		}
	}

	/**
	 * Cuts a sheet into cells of w x h pixels, row by row.
	 */
	public static Image[] splitImage(Image src, int w, int h)
	{
		int columns = src.getWidth() / w;
		Image[] cells = new Image[columns * (src.getHeight() / h)];
		for(int i = 0; i < cells.length; i++)
			cells[i] = Image.createImage(src, i % columns * w, i / columns * h, w, h, Sprite.TRANS_NONE);
		return cells;
	}
}
