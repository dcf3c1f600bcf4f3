package app.ui.widget;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import app.ui.GameCanvas;

/**
 * 屏幕底部的临时消息行：彩色前缀（系统/私聊/场景/世界），5 秒后自动消失。
 * Temporary message lines stacked at the bottom of the screen, each with a colored
 * prefix (system/private/scene/world); lines are dropped 5 seconds after being added.
 */
public final class MessageOverlay extends BasePanel
{
	/**
	 * Lines are removed only inside paint, so they expire only while the overlay is being painted.
	 */
	private long expiryMillis = 5000;

    private int prefixIndex;                              // 当前使用的前缀索引 / active prefix index
    private String[] prefixes = new String[]{"\u3010\u7cfb\u7edf\u3011: ", "\u3010\u79c1\u804a\u3011: ", "\u3010\u573a\u666f\u3011: ", "\u3010\u4e16\u754c\u3011: "};
    private int[] prefixColors = new int[]{0x00ff0000, 0x00ffff00, 0x0000ff00, 0x000000ff};
    private int prefixWidth;                              // 前缀的像素宽度 / prefix pixel width

    /**
     * messages and timestamps must stay index-aligned; every add and every removal touches both.
     */
    private Vector messages;                              // 当前待显示的消息行 / pending message lines
    private Vector timestamps;                            // 与 messages 并行的发送时刻(ms) / send times (ms) parallel to messages

    private int lineHeight;

	public MessageOverlay(GameCanvas canvas)
	{
        messages = new Vector();
        timestamps = new Vector();
		lineHeight = GameCanvas.fontHeight + 2;
		resize(canvas.screenWidth, canvas.screenHeight);
        moveTo(0, 0);
        // Measured from prefixes[0]; paint advances by this width after the system prefix.
        prefixWidth = GameCanvas.font.stringWidth(prefixes[0]);
	}

	public final void addMessage(String message, int color)
	{
        prefixIndex = 0;
        Vector lines = new Vector();
        // Wrapped to the width minus 4. Each wrapped line is timestamped in the loop, so all lines
        // of one message expire at about the same time.
        GameCanvas.wrapText(lines, new StringBuffer().append(prefixes[0]).append(message).toString(), this.width - 4);

		int lineCount = lines.size();
        for (int line = 0; line < lineCount; line++)
		{
            messages.addElement(lines.elementAt(line));
            timestamps.addElement(new Long(System.currentTimeMillis()));
		}
	}

	public final void addNamedMessage(String message, String name)
	{
        prefixIndex = 3;
        // Overwrites slot 3 with the name. paint reads each line's prefix from the line itself, so
        // a later add call does not change how earlier lines are painted.
        prefixes[prefixIndex] = name;

		message = new StringBuffer().append("\u3010").append(name).append("\u3011: ").append(message).toString();
        Vector lines = new Vector();
        GameCanvas.wrapText(lines, message, this.width - 4);

		int lineCount = lines.size();
        for (int line = 0; line < lineCount; line++)
		{
            messages.addElement(lines.elementAt(line));
            timestamps.addElement(new Long(System.currentTimeMillis()));
		}
	}

	public final void handleKey(int key){}

	public final boolean animate()
	{
		return true;
	}

	public final boolean hasMessages()
	{
		if(messages.size() > 0)
			return true;
		else
			return false;
	}

	public final void paint(Graphics g)
	{
		int next = 0;
		int count = messages.size();
		// Lines are appended in time order. Once one line is still live, every later line is too,
		// so checking stops.
		int checkExpiry = 1;
		int i = 0;
		while(i < count)
		{
			// 只从最早的一行开始清除过期消息 / expired lines are only removed from the oldest one on
			if(checkExpiry != 0)
			{
				long waited = System.currentTimeMillis() - ((Long)timestamps.elementAt(i)).longValue();
				if(waited >= this.expiryMillis)
				{
					messages.removeElementAt(i);
					timestamps.removeElementAt(i);
					count--;
					// i is not advanced, because the next line has shifted into index i.
					continue;
				}
				checkExpiry = 0;
			}

			// Removals only happen at the front, so next and i point at the same element.
			String line = (String)messages.elementAt(next++);

			int tx = x + 1;
			// Rows stack upward from the bottom edge. With height 100, lineHeight 14 and count 3,
			// line 0 gets ty = 100 - 42 = 58.
			int ty = (height - (count - i) * lineHeight);
			// Every message begins with character 0x3010. Its prefix, up to the first "\u3011: ", is
			// dropped; the system prefix, or else the name between the brackets, is drawn colored
			// in its place.
			if(line.charAt(0) == 0x3010)
			{
				int cut = line.indexOf("\u3011: ") + 3;
				int slot = line.startsWith(prefixes[0]) ? 0 : 3;
				String prefix = slot == 0 ? prefixes[0] : line.substring(1, cut - 3);
				line = line.substring(cut);
				GameCanvas.drawText(prefix, tx, ty, 0x00ffffff, prefixColors[slot], 20, g);
				tx += slot == 0 ? prefixWidth : GameCanvas.font.stringWidth(prefix);
			}
			GameCanvas.drawText(line, tx, ty, 0x00ffffff, 0x00000000, 20, g);
			i++;
		}
    }
}
