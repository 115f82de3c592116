package com.garrafen.systemtraytool;

import java.awt.event.KeyEvent;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Class saves any and all preferences needed to be stored.
 * <br>
 * <br>
 *
 */
public class Preferences {
    private static final Logger LOGGER = Logger.getLogger(Preferences.class.getName());
    /**
     * This is null if the file could not be created at class load.
     */
    private static File preferencesFile;

    /**
     * Values are always Boolean. Keys are "<uuid>-compression" or "<uuid>-streaming", plus any
     * other non-hotkey key read from the file.
     */
    private static HashMap uuidDefaults = new HashMap();

    /**
     * Stays 0 until properties are loaded or set.
     */
    private static int modifiers = 0;

    private static int virtKey = 0;

    static {
        // Runs at class load and may create the preferences directory and an empty file as a side
        // effect.
        preferencesFile = Preferences.getDefaultPreferencesFile();
    }

    /**
     * Static-only holder; any instantiation attempt throws.
     */
    private Preferences() {
        throw new IllegalStateException("Utility class");
    }

    /**
     * Loads properties from a file.
     * @param file The file to load from.
     */
    public static void loadProperties(File file) {
        InputStream in = null;
        FileInputStream fIn = null;

        try {
            // fIn is held separately so the file is still closed if wrapping it fails. Closing it
            // again after the buffered stream is harmless.
            fIn = new FileInputStream(file);
            in = new BufferedInputStream(fIn);
            LOGGER.log(Level.INFO, "Loading properties from {0}", file);
            Properties p = new Properties();
            // The file created empty at class load yields no keys here, so the defaults in
            // loadProperties(Properties) apply.
            p.load(in);

            loadProperties(p);
        } catch (IOException e) {
            LOGGER.log(Level.WARNING, "Unable to load preferences from " + file + ": ", e);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    LOGGER.log(Level.WARNING, "Unable to close properties input stream.", e);
                }
            }
            if (fIn != null) {
                try {
                    fIn.close();
                } catch (IOException e) {
                    LOGGER.log(Level.WARNING, "Unable to close properties input stream.", e);
                }
            }
        }
    }

    /**
     * Loads properties from the default preferences file.
     */
    public static void loadProperties() {
        loadProperties(preferencesFile);
    }

    /**
     * Saves the current program properties to disk.
     */
    public static void saveProperties() {
        OutputStream out = null;
        FileOutputStream fOut = null;

        try {
            // Opening truncates the file. Everything is rewritten from the in-memory values below.
            fOut = new FileOutputStream(preferencesFile);
            out = new BufferedOutputStream(fOut);
            LOGGER.log(Level.INFO, "Saving properties to {0}", preferencesFile);
            Properties p = new Properties();

            p.setProperty("garrafen.systemtraytool.modifiers", Integer.toString(modifiers));
            p.setProperty("garrafen.systemtraytool.virtualkey", Integer.toString(virtKey));

            Set<Object> keys = uuidDefaults.keySet();
            for (Object o : keys) {
                String key = o.toString();
                // The cast holds because every put into uuidDefaults stores a Boolean.
                boolean value = (boolean)uuidDefaults.get(key);
                p.setProperty(key, Boolean.toString(value));
            }
            // A null comment still makes Properties.store write its timestamp comment line.
            p.store(out, null);
        } catch (IOException e) {
            LOGGER.log(Level.WARNING, "Unable to save preferences to " + preferencesFile + ": ", e);
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    LOGGER.log(Level.WARNING, "Unable to close output stream for properties file.", e);
                }
            }
            if (fOut != null) {
                try {
                    fOut.close();
                } catch (IOException e) {
                    LOGGER.log(Level.WARNING, "Unable to close output stream for properties file.", e);
                }
            }
        }
    }

    /**
     * Loads properties from a <code>Properties</code> object.
     * @param p The <code>Properties</code> object to load from.
     */
    private static void loadProperties(Properties p) {
        // Defaults are 6 (bits 2 and 4, shown as Control and Shift by KeybindFrame) and
        // KeyEvent.VK_P. A non-integer value throws NumberFormatException, which is not caught
        // here.
        modifiers = p.getProperty("garrafen.systemtraytool.modifiers") != null ? Integer.parseInt(p.getProperty("garrafen.systemtraytool.modifiers")) : 6;
        virtKey = p.getProperty("garrafen.systemtraytool.virtualkey") != null ? Integer.parseInt(p.getProperty("garrafen.systemtraytool.virtualkey")) : KeyEvent.VK_P;

        // Entries are merged into the existing map. Keys absent from the file keep their current
        // values. Any value other than "true" (case-insensitive) loads as false.
        Set<Object> keys = p.keySet();
        for (Object o : keys) {
            String key = o.toString();
            if (!"garrafen.systemtraytool.modifiers".equalsIgnoreCase(key) && !"garrafen.systemtraytool.virtualkey".equalsIgnoreCase(key))
                uuidDefaults.put(key, Boolean.parseBoolean(p.getProperty(key)));
        }
    }

    /**
     * Gets the default preferences file.
     * @return The preferences <code>File</code>.
     */
    private static File getDefaultPreferencesFile() {
        File dir = Preferences.getPreferencesDirectory();
        File file = new File(dir.getAbsolutePath() + "/systemtraytool.properties");
        if (!file.exists()) {
            try {
                // A false return (the file appeared meanwhile or cannot be created) is treated
                // like an I/O failure, and the method returns null.
                if (!file.createNewFile())
                    throw new IOException();
            } catch (IOException e) {
                LOGGER.log(Level.WARNING, "Problem identifying the default preferences directory: ", e);
                return null;
            }
        }

        return file;
    }

    /**
     * Gets the default preferences directory.
     * @return The preferences directory.
     */
    private static File getPreferencesDirectory() {
        File prefDir;
        if (System.getProperty("os.name").toLowerCase().contains("win")) { //Windows
            String appData = System.getenv("APPDATA");
            if (appData != null) { //Default to /User/AppData/Garrafen if APPDATA exists.
                File dataDir = new File(appData);
                prefDir = new File(dataDir.getAbsolutePath() + "/Garrafen");
            } else { //Default to /User/Garrafen on Windows if APPDATA does not exist
                File homeDir = new File(System.getProperty("user.home"));
                prefDir = new File(homeDir.getAbsolutePath() + "/Garrafen");
            }
        } else { //Default to /Home/.garrafen on Linux/Macintosh
            File homeDir = new File(System.getProperty("user.home"));
            prefDir = new File(homeDir.getAbsolutePath() + "/.garrafen");
        }
        // mkdir creates only the last level and its result is ignored. A failure surfaces later
        // when the file cannot be created.
        if (!prefDir.exists())
            prefDir.mkdir();

        return prefDir;
    }

    /**
     * Gets the default compression setting for the specified UUID.If it doesn't exist, it creates the property first.
     * @param uuid The UUID to get the default compression setting for.
     * @return compression The default compression setting.
     */
    public static boolean getCompression(String uuid) {
        String key = uuid + "-compression";
        // An unknown UUID gets true and is added to the map, so the next save persists it.
        if (uuidDefaults.containsKey(key)) {
            return (boolean)uuidDefaults.get(key);
        } else {
            uuidDefaults.put(key, true);
            return true;
        }
    }

    /**
     * Gets the default streaming setting for the specified UUID.
     * @param uuid The UUID to get the default streaming setting for.
     * @return streaming The default streaming setting.
     */
    public static boolean getStreaming(String uuid) {
        String key = uuid + "-streaming";
        // Same rule as compression: a missing entry is created as true.
        if (uuidDefaults.containsKey(key)) {
            return (boolean)uuidDefaults.get(key);
        } else {
            uuidDefaults.put(key, true);
            return true;
        }
    }

    /**
     * Sets the default compression and streaming settings for the specified UUID.
     * @param uuid The UUID to set the default preferences for.
     * @param isCompression The compression setting.
     * @param isStreaming The streaming setting.
     */
    public static void updateDevicePreferences(String uuid, boolean isCompression, boolean isStreaming) {
        String keyCompression = uuid + "-compression";
        String keyStreaming = uuid + "-streaming";
        uuidDefaults.put(keyCompression, isCompression);
        uuidDefaults.put(keyStreaming, isStreaming);
    }

    /**
     * Get the current modifier keys defined by this config.
     *
     * @return The modifiers.
     */
    public static int getModifiers() {
        return modifiers;
    }

    /**
     * Alter the current modifier keys defined by this config.
     *
     * @param nModifiers The new modifiers.
     */
    public static void setModifiers(int nModifiers) {
        modifiers = nModifiers;
    }

    /**
     * Get the virtual key for this config.
     *
     * @return The virtual key.
     */
    public static int getVirtKey() {
        return virtKey;
    }

    /**
     * Alter the current virtual key.
     *
     * @param nVirtKey The new virtual key.
     */
    public static void setVirtKey(int nVirtKey) {
        virtKey = nVirtKey;
    }
}
