package com.garrafen.systemtraytool;

import com.garrafen.keyboardshortcut.Shortcut;
import com.garrafen.keyboardshortcut.ShortcutListener;
import com.garrafen.keyboardshortcut.ShortcutManager;
import com.garrafen.proscript.Device;
import com.garrafen.proscript.OutputConfiguration;
import com.garrafen.proscript.PeripheralConfiguration;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * The tray tool's start: owns the tray, the connected device and the hotkey.
 */
public class SystemTrayToolManager implements ShortcutListener {
    private static final Logger LOGGER = Logger.getLogger(SystemTrayToolManager.class.getName());

    private static final ResourceBundle MSGS = ResourceBundle.getBundle("com.garrafen.systemtraytool.messages", getLocale());

    private static final Updater UPDATER = new Updater();

    /**
     * How often the attached devices are listed again, in milliseconds.
     */
    private static final int DEVICE_POLL_DELAY = 2000;

    private final SystemTrayTool tray;

    /**
     * The connected device, null when none.
     */
    private Device device;

    /**
     * The registered hotkey, null when none could be registered.
     */
    private Shortcut shortcut;

    private List<String> devicePaths = new ArrayList<>();

    public SystemTrayToolManager() {
        tray = new SystemTrayTool(this);
    }

    public static void main(String[] args) {
        Preferences.loadProperties();
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                new SystemTrayToolManager().start();
            }
        });
    }

    /**
     * Registers the saved hotkey, lists the attached devices and follows them from then on.
     */
    public void start() {
        ShortcutManager.addListener(this);
        Shortcut saved = new Shortcut(Preferences.getModifiers(), Preferences.getVirtKey());
        try {
            ShortcutManager.registerShortcut(saved);
            shortcut = saved;
        } catch (Exception e) {
            // The native side throws ShortcutException, undeclared, when the grab is refused.
            LOGGER.log(Level.WARNING, MSGS.getString("systemtraytool.errors.hookfailure"), e);
        }
        updateDevices();
        new Timer(DEVICE_POLL_DELAY, new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                updateDevices();
            }
        }).start();
    }

    /**
     * Rebuilds the Devices menu when the attached devices have changed, and disconnects the
     * connected device when it is gone.
     */
    private void updateDevices() {
        List<Device> devices;
        try {
            devices = Device.getAttachedDevices();
        } catch (IOException e) {
            LOGGER.log(Level.WARNING, "Unable to list the attached devices.", e);
            return;
        }
        List<String> paths = new ArrayList<>();
        for (Device d : devices) {
            paths.add(d.getPath());
        }
        if (paths.equals(devicePaths)) {
            return;
        }
        devicePaths = paths;
        tray.clearDevices();
        for (Device d : devices) {
            tray.addDevice(d.getModel(), d);
        }
        if (device != null && !paths.contains(device.getPath())) {
            disconnect();
            tray.recreatePopupMenu();
        }
    }

    public static ResourceBundle getMsgs() {
        return MSGS;
    }

    public static Locale getLocale() {
        return Locale.getDefault();
    }

    public static Updater getUpdater() {
        return UPDATER;
    }

    /**
     * Opens the device, disconnecting any earlier one, and applies its saved streaming and
     * compression defaults.
     */
    public void connect(Device obj) throws IOException {
        disconnect();
        obj.open();
        String uuid = obj.getUuid();
        OutputConfiguration config = obj.getOutputConfiguration();
        config.setOutputMode(Preferences.getStreaming(uuid) ? 0 : 1);
        config.setCompressionEnabled(Preferences.getCompression(uuid));
        obj.setOutputConfiguration(config);
        device = obj;
        Preferences.saveProperties();
    }

    public void disconnect() {
        if (device != null) {
            device.close();
            device = null;
        }
    }

    /**
     * @return the connected device's path, null when none is connected.
     */
    public String getPath() {
        return device != null ? device.getPath() : null;
    }

    public void setProScriptOutput(boolean proScript) throws IOException {
        OutputConfiguration config = device.getOutputConfiguration();
        config.setOutputReport(proScript ? 2 : 1);
        device.setOutputConfiguration(config);
        tray.recreatePopupMenu(device);
    }

    public void setStreaming(boolean streaming) throws IOException {
        OutputConfiguration config = device.getOutputConfiguration();
        config.setOutputMode(streaming ? 0 : 1);
        saveOutputConfiguration(config);
    }

    public void setCompression(boolean compression) throws IOException {
        OutputConfiguration config = device.getOutputConfiguration();
        config.setCompressionEnabled(compression);
        saveOutputConfiguration(config);
    }

    /**
     * Writes the configuration and keeps its streaming and compression as the device's defaults.
     */
    private void saveOutputConfiguration(OutputConfiguration config) throws IOException {
        device.setOutputConfiguration(config);
        Preferences.updateDevicePreferences(device.getUuid(), config.isCompressionEnabled(), config.getOutputMode() == 0);
        Preferences.saveProperties();
        tray.recreatePopupMenu(device);
    }

    public void setCardReaderPreamble(boolean preamble) throws IOException {
        PeripheralConfiguration config = device.getPeripheralConfiguration();
        if (preamble) {
            config.setMagCardOutput(config.getMagCardOutput() | 0x08);
        } else {
            config.setMagCardOutput(config.getMagCardOutput() & ~0x08);
        }
        device.setPeripheralConfiguration(config);
        tray.recreatePopupMenu(device);
    }

    public Shortcut getCurrentShortcut() {
        return shortcut;
    }

    /**
     * Replaces the hotkey. If the new one can't be registered, the old one is registered again.
     *
     * @throws IOException if the new hotkey can't be registered, e.g. another program holds it.
     */
    public void createHook(boolean ctrl, boolean alt, boolean shift, boolean superKey, int keyCode) throws IOException {
        int modifiers = (ctrl ? Shortcut.MOD_CTRL : 0) | (alt ? Shortcut.MOD_ALT : 0)
                | (shift ? Shortcut.MOD_SHIFT : 0) | (superKey ? Shortcut.MOD_SUPER : 0);
        Shortcut hook = new Shortcut(modifiers, keyCode);
        try {
            if (shortcut != null) {
                ShortcutManager.unregisterShortcut(shortcut);
            }
            ShortcutManager.registerShortcut(hook);
        } catch (Exception e) {
            if (shortcut != null) {
                ShortcutManager.registerShortcut(shortcut);
            }
            throw new IOException(e.getMessage(), e);
        }
        shortcut = hook;
        Preferences.setModifiers(modifiers);
        Preferences.setVirtKey(keyCode);
        Preferences.saveProperties();
    }

    /**
     * The hotkey switches the connected device between ProScript and EasyScript output. It is
     * called on the native thread, so the work goes to the event dispatch thread.
     */
    @Override
    public void notify(Shortcut pressed) {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                switchOutput();
            }
        });
    }

    private void switchOutput() {
        if (device == null) {
            return;
        }
        try {
            int report = device.getOutputConfiguration().getOutputReport();
            // Bit 2 and 0 both read as ProScript, as in SystemTrayTool.recreatePopupMenu.
            boolean proScript = !((report & 2) == 2 || report == 0);
            if (proScript) {
                LOGGER.log(Level.INFO, MSGS.getString("systemtraytool.cli.switchproscript"));
            } else {
                LOGGER.log(Level.INFO, MSGS.getString("systemtraytool.cli.switcheasyscript"));
            }
            setProScriptOutput(proScript);
        } catch (IOException e) {
            LOGGER.log(Level.WARNING, MSGS.getString("systemtraytool.errors.proscripteasyscript"), e);
        }
    }

    /**
     * Releases the hotkey and closes the device; called by Quit before the program exits.
     */
    public void unregister() {
        if (shortcut != null) {
            ShortcutManager.unregisterShortcut(shortcut);
            shortcut = null;
        }
        ShortcutManager.removeListener(this);
        disconnect();
    }
}
