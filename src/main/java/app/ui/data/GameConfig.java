package app.ui.data;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The record store: one store is open at a time; records are numbered from 1.
 */
public final class GameConfig
{
	private static RecordStore store;

	/**
	 * Opens the store, creating it and its missing records up to recordCount; the records it
	 * creates hold fill (empty when null).
	 */
	public static void open(String name, int recordCount, byte[] fill)
	{
		try
		{
			store = RecordStore.openRecordStore(name, true);
			while(store.getNumRecords() < recordCount)
				store.addRecord(fill, 0, fill == null ? 0 : fill.length);
		}
		catch(RecordStoreException e)
		{
			e.printStackTrace();
		}
	}

	public static void close()
	{
		try
		{
			if(store != null)
				store.closeRecordStore();
		}
		catch(RecordStoreException e)
		{
			e.printStackTrace();
		}
		store = null;
	}

	/**
	 * The bytes of record id; null when it is missing or empty.
	 */
	public static byte[] getRecord(int id)
	{
		try
		{
			return store.getRecord(id);
		}
		catch(RecordStoreException e)
		{
			return null;
		}
	}

	/**
	 * A stream over a copy of record id (empty when it is missing); it stays readable after close.
	 */
	public static DataInputStream getRecordStream(int id)
	{
		byte[] data = getRecord(id);
		return new DataInputStream(new ByteArrayInputStream(data == null ? new byte[0] : data));
	}

	public static void setRecord(byte[] data, int id)
	{
		try
		{
			while(store.getNextRecordID() <= id)
				store.addRecord(null, 0, 0);
			store.setRecord(id, data, 0, data.length);
		}
		catch(RecordStoreException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Creates the store afresh with recordCount empty records and leaves it open.
	 */
	public static void create(String name, int recordCount)
	{
		close();
		try
		{
			RecordStore.deleteRecordStore(name);
		}
		catch(RecordStoreException e)
		{
			// there was none
		}
		open(name, recordCount, null);
	}

	/**
	 * Copies every record of store from into a fresh store to, and leaves to open.
	 */
	public static void copy(String from, String to)
	{
		open(from, 0, null);
		byte[][] records = new byte[0][];
		try
		{
			records = new byte[store.getNextRecordID() - 1][];
		}
		catch(RecordStoreException e)
		{
			e.printStackTrace();
		}
		for(int i = 0; i < records.length; i++)
			records[i] = getRecord(i + 1);
		close();
		create(to, records.length);
		for(int i = 0; i < records.length; i++)
			if(records[i] != null)
				setRecord(records[i], i + 1);
	}
}
