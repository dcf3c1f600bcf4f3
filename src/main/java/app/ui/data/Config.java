package app.ui.data;

import java.io.UnsupportedEncodingException;
import java.util.Hashtable;

import app.ui.ResourceLoader;

/**
 * Text settings in UTF-8: one record a line, "key=field,field,...". The key may be empty; fields
 * are trimmed. Blank lines, lines starting with '#' and lines without '=' are skipped.
 */
public class Config
{
	private Hashtable records = new Hashtable();

	/**
	 * Reads a class-path resource given by absolute path; a missing one has no records.
	 */
	public Config(String resourcePath)
	{
		this(ResourceLoader.readBytes(resourcePath));
	}

	public Config(byte[] data)
	{
		if(data == null)
			return;
		String text;
		try
		{
			text = new String(data, "UTF-8");
		}
		catch(UnsupportedEncodingException e)
		{
			text = new String(data);
		}
		int start = 0;
		while(start < text.length())
		{
			int end = text.indexOf('\n', start);
			if(end < 0)
				end = text.length();
			String line = text.substring(start, end).trim();
			start = end + 1;
			int eq = line.indexOf('=');
			if(eq < 0 || line.startsWith("#"))
				continue;
			records.put(line.substring(0, eq).trim(), split(line.substring(eq + 1)));
		}
	}

	private static String[] split(String s)
	{
		if(s.trim().length() == 0)
			return new String[0];
		int n = 1;
		for(int i = s.indexOf(','); i >= 0; i = s.indexOf(',', i + 1))
			n++;
		String[] fields = new String[n];
		int start = 0;
		for(int i = 0; i < n; i++)
		{
			int end = s.indexOf(',', start);
			if(end < 0)
				end = s.length();
			fields[i] = s.substring(start, end).trim();
			start = end + 1;
		}
		return fields;
	}

	/**
	 * All fields of the record with that key; null when there is none.
	 */
	public String[] getStrings(String key)
	{
		return (String[])records.get(key);
	}

	/**
	 * Field index (0-based) of the record with that key.
	 */
	public String getField(String key, int index)
	{
		return getStrings(key)[index];
	}
}
