package app.ui.data;

/**
 * Values packed into unsigned bytes (map coordinates, counts, tile ids).
 */
public final class ByteDecoder
{
	/**
	 * v as one unsigned byte field, 0..255.
	 */
	public static int encode(int v)
	{
		return v & 0xFF;
	}

	/**
	 * A signed byte read back as 0..255.
	 */
	public static int toUnsigned(int v)
	{
		return v & 0xFF;
	}
}
