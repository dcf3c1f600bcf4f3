package app.ui.widget;

import javax.microedition.lcdui.Graphics;

import app.ui.Animation;
import app.ui.GameCanvas;

/**
 * Base of every panel: its box, the slide flag, the soft-key labels and listener that the engine
 * canvas uses while the panel takes the keys, the overlay that takes them in its place, the
 * standard frame and the shared selection pointer.
 */
public abstract class BasePanel
{
	/** Inner padding of the panel frame. */
	protected static int padX = 4, padY = 2;

	/** The shared selection pointer drawn beside the highlighted row or cell. */
	protected static Animation cursor;

	static
	{
		loadCursor();
	}

	protected int x, y, width, height;

	/**
	 * true = slid open or sliding open; false = collapsed or sliding shut.
	 */
	public boolean visible;

	/** Soft-key labels (0 confirm, 1 back, 3 menu, -1 none) while the panel takes the keys. */
	public byte leftLabel = -1, rightLabel = -1;

	/** Gets the accept (left soft key), fire and back (right soft key) events. */
	public WidgetListener listener;

	/** Overlay menu that takes the keys while it is visible; its owner paints it. */
	public BasePanel child;

	protected void resize(int width, int height)
	{
		this.width = width;
		this.height = height;
	}

	protected void moveTo(int x, int y)
	{
		this.x = x;
		this.y = y;
	}

	public void setSoftKeys(byte left, byte right)
	{
		leftLabel = left;
		rightLabel = right;
	}

	public int getX()
	{
		return x;
	}

	public int getWidth()
	{
		return width;
	}

	public int getHeight()
	{
		return height;
	}

	/**
	 * The y the panel keeps when it is re-centred horizontally.
	 */
	protected int getY()
	{
		return y;
	}

	public void setListener(WidgetListener l)
	{
		listener = l;
	}

	/**
	 * Opens (true) or closes the panel with its slide and asks the canvas for a redraw.
	 */
	public void invalidate(boolean show, GameCanvas canvas)
	{
		visible = show;
		canvas.refresh();
	}

	public void setChild(BasePanel child)
	{
		this.child = child;
	}

	public abstract void handleKey(int key);

	/**
	 * One slide step toward open (visible) or collapsed; true only on the step that arrives.
	 */
	public abstract boolean animate();

	public abstract void paint(Graphics g);

	/**
	 * Draws the standard framed panel box.
	 */
	public static void fillBackground(int x, int y, int w, int h, Graphics g)
	{
		g.setColor(0x333333);
		g.fillRect(x, y, w, h);
		g.setColor(0xf0ead6);
		g.fillRect(x + 1, y + 1, w - 2, h - 2);
	}

	/**
	 * The shared pointer animation, loaded when needed.
	 */
	public static Animation loadCursor()
	{
		if(cursor == null)
			cursor = Animation.load("cursor", true);
		return cursor;
	}

	/**
	 * Loads the shared pointer again, after the animation cache was dropped.
	 */
	public static void reloadCursor()
	{
		cursor = null;
		loadCursor();
	}
}
