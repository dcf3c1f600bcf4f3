/*
 * Gives JUnit tests a GameCanvas running on a headless MicroEmulator device. The first call to
 * canvas() makes an Emu the emulator context, installs an in-memory record store manager through
 * Common, and registers a J2SEDevice with DeviceFactory. Later calls find the device already set
 * and only build a new canvas. The context methods give the device its input method, display,
 * fonts and class-path resources.
 */
package app.ui;

import java.io.InputStream;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.util.MemoryRecordStoreManager;

/** Test helper: MicroEmulator's default device, headless, with record stores in memory. */
public final class Emu implements EmulatorContext
{
	/**
	 * Made once for each Emu and returned by the getters, so the device gets the same objects
	 * every time it asks.
	 */
	private final InputMethod input = new J2SEInputMethod();
	private final DeviceDisplay display = new J2SEDeviceDisplay(this);
	private final FontManager fonts = new J2SEFontManager();

	/**
	 * Synchronized so that two callers cannot both see no device and each install one.
	 */
	public static synchronized GameCanvas canvas() throws Exception
	{
		if(DeviceFactory.getDevice() == null)
		{
			Emu emu = new Emu();
			new Common(emu).setRecordStoreManager(new MemoryRecordStoreManager());
			DeviceFactory.setDevice(DeviceImpl.create(emu, Emu.class.getClassLoader(), DeviceImpl.DEFAULT_LOCATION, J2SEDevice.class));
		}
		// Each call returns a new canvas instance, while the device stays shared between calls.
		return new GameCanvas(null);
	}

	public DisplayComponent getDisplayComponent() { return new NoUiDisplayComponent(); }
	public InputMethod getDeviceInputMethod() { return input; }
	public DeviceDisplay getDeviceDisplay() { return display; }
	public FontManager getDeviceFontManager() { return fonts; }
	public InputStream getResourceAsStream(String name) { return Emu.class.getResourceAsStream(name); }
	/**
	 * Always false, so no platform request is carried out under test.
	 */
	public boolean platformRequest(String url) { return false; }
}
