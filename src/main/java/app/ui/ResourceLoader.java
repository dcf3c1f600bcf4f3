package app.ui;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * Resource packs. A pack is a folder on the class path: pack "t" is /t/, and the pack named ""
 * is the class-path root. One pack is open at a time. Entries are named as the callers give
 * them, except that loadData reads the text entry <name>.s, so that the battle settings
 * (loadData) and the battle script (openStream), asked for under one name, are two files.
 */
public final class ResourceLoader
{
	/** The folder of the open pack, null while none is open. */
	public static String packFolder;

	public static void open(String pack)
	{
		packFolder = pack.length() == 0 ? "/" : "/" + pack + "/";
	}

	public static void close()
	{
		packFolder = null;
	}

	/**
	 * The image entry of the open pack; null when it is missing.
	 */
	public static Image loadImage(String entry)
	{
		return GameCanvas.loadImage(packFolder + entry);
	}

	/**
	 * The entry of the open pack as a stream over its bytes; null when it is missing.
	 */
	public static DataInputStream openStream(String entry)
	{
		byte[] data = readBytes(packFolder + entry);
		return data == null ? null : new DataInputStream(new ByteArrayInputStream(data));
	}

	/**
	 * The text entry <entry>.s of the open pack, for app.ui.data.Config; null when it is missing.
	 */
	public static byte[] loadData(String entry)
	{
		return readBytes(packFolder + entry + ".s");
	}

	/**
	 * The bytes of a class-path resource given by absolute path; null when it is missing.
	 */
	public static byte[] readBytes(String path)
	{
		InputStream in = ResourceLoader.class.getResourceAsStream(path);
		if(in == null)
			return null;
		try
		{
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] block = new byte[1024];
			int n;
			while((n = in.read(block)) > 0)
				out.write(block, 0, n);
			in.close();
			return out.toByteArray();
		}
		catch(IOException e)
		{
			return null;
		}
	}
}
