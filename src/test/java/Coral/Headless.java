/*
 * Sets up MicroEmulator once per JVM, with no window and an in-memory record store, for tests that
 * need lcdui or RecordStore. start is synchronized and returns at once after the first successful
 * call, so every test class can call it freely.
 */
package Coral;

import java.util.ArrayList;
import java.util.List;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Test host: sets up MicroEmulator's default device without a window (java.awt.headless) and an
 * in-memory record store, so lcdui images, canvases and RecordStore work inside JUnit.
 */
public final class Headless
{
    private static boolean started;

    public static synchronized void start()
    {
        if (started)
            return;
        // The headless property is set before any emulator object is built.
        System.setProperty("java.awt.headless", "true");
        // The context gives the emulator a display component with no window plus J2SE input,
        // display and fonts. Resources are looked up through Headless's own class, and platform
        // requests always return false.
        EmulatorContext context = new EmulatorContext() {
            private final DisplayComponent display = new NoUiDisplayComponent();
            private final InputMethod input = new J2SEInputMethod();
            private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            private final FontManager fonts = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() { return display; }
            public InputMethod getDeviceInputMethod() { return input; }
            public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
            public FontManager getDeviceFontManager() { return fonts; }
            public java.io.InputStream getResourceAsStream(String name) { return Headless.class.getResourceAsStream(name); }
            public boolean platformRequest(String url) { return false; }
        };
        Common emulator = new Common(context);
        List<String> params = new ArrayList<String>();
        // "--rms memory" selects the in-memory record store, so saved records last only as long as
        // this JVM.
        params.add("--rms");
        params.add("memory");
        emulator.initParams(params, new DeviceEntry("Default device", null,
            "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        MIDletBridge.setMicroEmulator(emulator);
        // started is set only after registration with MIDletBridge, so a start that throws can be
        // tried again.
        started = true;
    }
}
