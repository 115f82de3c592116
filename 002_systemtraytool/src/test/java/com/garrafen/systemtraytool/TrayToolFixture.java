/*
 * Starts one tray tool for each test class and gives tests helpers to drive it the way a user
 * would. startTrayTool first deletes the saved preferences. It then writes two fake devices as
 * properties files into a new temporary folder, which proscript.devices points at. Finally it
 * builds and starts the manager on the event dispatch thread, and the static fields keep that
 * manager, its popup menu and the folder for every test. The helpers read and click menus on the
 * event thread, and poll with timeouts for state the manager changes asynchronously.
 */
package com.garrafen.systemtraytool;

import static org.junit.Assert.assertTrue;

import com.garrafen.proscript.Device;

import java.awt.CheckboxMenuItem;
import java.awt.Menu;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;

/**
 * Starts the tray tool as its main does, on a temporary devices folder, under an X display with a
 * system tray (see with-x.sh); user.home is the build folder (pom.xml). Pad A has every feature,
 * Pad B is plainer.
 */
public abstract class TrayToolFixture {
    static final String UUID_A = "uuid-a";
    static Path devices;
    static SystemTrayToolManager mgr;
    static PopupMenu menu;

    @BeforeClass
    public static void startTrayTool() throws Exception {
        // Deleting the saved preferences makes every run start from the same defaults.
        new File(System.getProperty("user.home"), ".garrafen/systemtraytool.properties").delete();
        devices = Files.createTempDirectory("devices");
        System.setProperty("proscript.devices", devices.toString());
        plug("a", "Pad A", UUID_A, "supportedReports=17", "supportsScreensResources=true",
                "coordinateModes=5", "cardReader=128", "outputReport=1", "compression=true", "magCardOutput=8");
        plug("b", "Pad B", "uuid-b", "supportedReports=1", "coordinateModes=1", "outputReport=2");
        Preferences.loadProperties();
        // invokeAndWait returns only after start has built the tray icon, so the menu read below
        // exists.
        SwingUtilities.invokeAndWait(() -> {
            mgr = new SystemTrayToolManager();
            mgr.start();
        });
        menu = SystemTray.getSystemTray().getTrayIcons()[0].getPopupMenu();
    }

    /**
     * Writes one file per device: the extra keys first, then model and uuid. The file name without
     * .properties is the name device() looks it up by.
     */
    static void plug(String name, String model, String uuid, String... keys) throws Exception {
        List<String> lines = new ArrayList<>(Arrays.asList(keys));
        lines.add("model=" + model);
        lines.add("uuid=" + uuid);
        Files.write(devices.resolve(name + ".properties"), lines);
    }

    /**
     * Finds the device again through getAttachedDevices and matches it by path. Returns null when
     * the file is gone.
     */
    static Device device(String name) throws Exception {
        String path = devices.resolve(name + ".properties").toString();
        for (Device d : Device.getAttachedDevices()) {
            if (d.getPath().equals(path)) {
                return d;
            }
        }
        return null;
    }

    /**
     * invokeAndWait returns only after the list is filled, so the caller gets every label.
     */
    static List<String> labels(Menu m) {
        List<String> labels = new ArrayList<>();
        onEventThread(() -> {
            for (int i = 0; i < m.getItemCount(); i++) {
                labels.add(m.getItem(i).getLabel());
            }
        });
        return labels;
    }

    static Menu devicesMenu() {
        return (Menu) menu.getItem(1);
    }

    /** Clicks the menu item with that label as AWT would, on the event dispatch thread. */
    static void click(Menu m, String label) {
        onEventThread(() -> {
            for (int i = 0; i < m.getItemCount(); i++) {
                MenuItem item = m.getItem(i);
                if (item.getLabel().equals(label)) {
                    // setState fires no item event, so the helper flips the state itself and
                    // passes each listener an event that carries the new state. Plain items get
                    // one action event per listener instead.
                    if (item instanceof CheckboxMenuItem) {
                        CheckboxMenuItem box = (CheckboxMenuItem) item;
                        box.setState(!box.getState());
                        for (ItemListener l : box.getItemListeners()) {
                            l.itemStateChanged(new ItemEvent(box, ItemEvent.ITEM_STATE_CHANGED, label,
                                    box.getState() ? ItemEvent.SELECTED : ItemEvent.DESELECTED));
                        }
                    } else {
                        for (ActionListener l : item.getActionListeners()) {
                            l.actionPerformed(new ActionEvent(item, ActionEvent.ACTION_PERFORMED, label));
                        }
                    }
                    return;
                }
            }
            throw new AssertionError("no menu item " + label);
        });
    }

    static void onEventThread(Runnable r) {
        // Runs directly on the event thread, where invokeAndWait would throw. Anywhere else it
        // waits, and any failure, including the task's own exception, becomes an AssertionError.
        if (SwingUtilities.isEventDispatchThread()) {
            r.run();
        } else {
            try {
                SwingUtilities.invokeAndWait(r);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }
    }

    static Properties savedPreferences() throws Exception {
        Properties p = new Properties();
        // The same file startTrayTool deleted, which the manager writes again whenever preferences
        // are saved.
        try (InputStream in = new FileInputStream(new File(System.getProperty("user.home"), ".garrafen/systemtraytool.properties"))) {
            p.load(in);
        }
        return p;
    }

    static void waitFor(String what, BooleanSupplier condition) throws Exception {
        // Checks every 100 ms for up to 8 seconds, then fails with the given description.
        long deadline = System.currentTimeMillis() + 8000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < deadline);
            Thread.sleep(100);
        }
    }

    /** Waits for a message dialog, closes it and returns its message. */
    static String closeDialog() throws Exception {
        // A one-element array, because the lambda can't assign a local variable. The last showing
        // JDialog found is the one kept.
        JDialog[] dialog = new JDialog[1];
        waitFor("a dialog", () -> {
            for (Window w : Window.getWindows()) {
                if (w instanceof JDialog && w.isShowing()) {
                    dialog[0] = (JDialog) w;
                }
            }
            return dialog[0] != null;
        });
        // A JOptionPane dialog holds the pane as the first component of its content pane.
        // Disposing it on the event thread lets the code that showed it continue.
        JOptionPane pane = (JOptionPane) dialog[0].getContentPane().getComponent(0);
        SwingUtilities.invokeAndWait(dialog[0]::dispose);
        return String.valueOf(pane.getMessage());
    }
}
