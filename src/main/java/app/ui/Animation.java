package app.ui;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.ui.data.Config;

/**
 * A frame animation. /anim.s (a Config) has one line per animation name:
 * name=sheet,cellWidth,cellHeight,hotX,hotY,ticks: the PNG sheet is cut into cells row by row,
 * one frame each; (hotX, hotY) is the point of a frame put at the position given to draw; each
 * frame lasts ticks calls of nextFrame. A name without a line loads with no frames.
 */
public final class Animation
{
	private static Config index;
	private static Hashtable cache = new Hashtable();

	private Image[] frames = new Image[0];
	private int hotX, hotY, ticks = 1;
	private boolean loop;

	public int frame, frameCount;
	/** Calls of nextFrame spent on the current frame. */
	public byte counter;
	/** World position in pixels, for the sprites of roles. */
	public int x, y;

	/**
	 * A new animation over the cached frames of name. With loop it starts again after the last
	 * frame; without it it stops at frame == frameCount.
	 */
	public static Animation load(String name, boolean loop)
	{
		Animation base = (Animation)cache.get(name);
		if(base == null)
		{
			base = new Animation();
			if(index == null)
				index = new Config("/anim.s");
			String[] fields = index.getStrings(name);
			Image sheet = fields == null ? null : GameCanvas.loadImage(fields[0]);
			if(sheet != null)
			{
				base.frames = GameCanvas.splitImage(sheet, Integer.parseInt(fields[1]), Integer.parseInt(fields[2]));
				base.hotX = Integer.parseInt(fields[3]);
				base.hotY = Integer.parseInt(fields[4]);
				base.ticks = Integer.parseInt(fields[5]);
			}
			cache.put(name, base);
		}
		Animation a = new Animation();
		a.frames = base.frames;
		a.frameCount = base.frames.length;
		a.hotX = base.hotX;
		a.hotY = base.hotY;
		a.ticks = base.ticks;
		a.loop = loop;
		return a;
	}

	public static void clearCache()
	{
		cache.clear();
		index = null;
	}

	/**
	 * Draws the current frame with its hotspot at (x, y).
	 */
	public void draw(int x, int y, Graphics g)
	{
		if(frame < frameCount)
			g.drawImage(frames[frame], x - hotX, y - hotY, Graphics.TOP | Graphics.LEFT);
	}

	public void nextFrame()
	{
		if(frame < frameCount && ++counter >= ticks)
		{
			counter = 0;
			if(++frame == frameCount && loop)
				frame = 0;
		}
	}

	public int getFrame()
	{
		return frame;
	}

	public void setFrame(byte f)
	{
		frame = f;
		counter = 0;
	}

	public void setX(int x)
	{
		this.x = x;
	}

	public void setY(int y)
	{
		this.y = y;
	}
}
