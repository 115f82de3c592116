/*
 * Tests the tray menu and device handling of the manager TrayToolFixture starts. It acts only
 * through menu clicks, files in the devices folder and the preferences file. Tests may run in any
 * order, so most begin with connectA. Clicking the checkbox of a device that is already connected
 * disconnects it instead, which connectA avoids. Devices are plugged and unplugged by writing and
 * deleting property files. The manager's two-second device poll picks up these changes, so those
 * checks wait instead of asserting at once.
 */
package com.garrafen.systemtraytool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.garrafen.keyboardshortcut.Shortcut;
import com.garrafen.proscript.Device;
import com.garrafen.proscript.OutputConfiguration;

import java.awt.CheckboxMenuItem;
import java.awt.Color;
import java.awt.Label;
import java.awt.Robot;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.nio.file.Files;
import java.util.Arrays;

import javax.swing.SwingUtilities;

import org.junit.Test;

public class SystemTrayToolManagerTest extends TrayToolFixture {

    private static void connectA() throws Exception {
        // The manager reports the connected device by its properties file path, so comparing it
        // with a.properties tells whether Pad A is connected.
        if (!devices.resolve("a.properties").toString().equals(mgr.getPath())) {
            click(devicesMenu(), "Pad A");
        }
    }

    @Test
    public void startConnectsFirstDeviceAndRegistersSavedHotkey() throws Exception {
        connectA();
        assertEquals("Connected to: Pad A", labels(menu).get(0));
        assertEquals(Arrays.asList("Pad A", "Pad B"), labels(devicesMenu()));
        // Only the connected device's checkbox is ticked.
        assertTrue(((CheckboxMenuItem) devicesMenu().getItem(0)).getState());
        assertFalse(((CheckboxMenuItem) devicesMenu().getItem(1)).getState());
        assertEquals(new Shortcut(Shortcut.MOD_CTRL | Shortcut.MOD_SHIFT, KeyEvent.VK_P), mgr.getCurrentShortcut());
    }

    @Test
    public void menuItemsReachTheDevice() throws Exception {
        connectA();
        Device a = device("a");
        click(menu, "Switch to ProScript");
        assertEquals(2, a.getOutputConfiguration().getOutputReport());
        // Streaming, compression and the preamble are EasyScript's.
        assertEquals(Arrays.asList("Connected to: Pad A", "Devices", "-", "Switch to EasyScript", "-",
                "About", "Set Hotkey", "Quit"), labels(menu));
        click(menu, "Switch to EasyScript");
        assertEquals(1, a.getOutputConfiguration().getOutputReport());

        // Pad A starts with magCardOutput 8, the preamble bit. Turning it off clears that bit to
        // 0, and turning it on sets 8 again.
        click(menu, "Turn Card Reader Preamble Off");
        assertEquals(0, a.getPeripheralConfiguration().getMagCardOutput());
        click(menu, "Turn Card Reader Preamble On");
        assertEquals(8, a.getPeripheralConfiguration().getMagCardOutput());
    }

    @Test
    public void streamingAndCompressionAreSavedAndAppliedOnConnect() throws Exception {
        connectA();
        Device a = device("a");
        click(menu, "Turn Streaming Off");
        click(menu, "Turn Compression Off");
        OutputConfiguration config = a.getOutputConfiguration();
        // Output mode 1 means streaming is off. Both settings are saved under Pad A's uuid.
        assertEquals(1, config.getOutputMode());
        assertFalse(config.isCompressionEnabled());
        assertEquals("false", savedPreferences().getProperty(UUID_A + "-streaming"));
        assertEquals("false", savedPreferences().getProperty(UUID_A + "-compression"));
        assertTrue(labels(menu).containsAll(Arrays.asList("Turn Streaming On", "Turn Compression On")));

        // The device forgets its settings; connecting again applies the saved ones.
        a.setOutputConfiguration(new OutputConfiguration(1, 0, true));
        // The first click disconnects the checked Pad A. The second click connects again, and
        // connect writes the saved defaults over what the device now holds.
        click(devicesMenu(), "Pad A");
        assertNull(mgr.getPath());
        click(devicesMenu(), "Pad A");
        config = a.getOutputConfiguration();
        assertEquals(1, config.getOutputMode());
        assertFalse(config.isCompressionEnabled());

        // Switches both back on, so later tests find Pad A as the fixture set it up.
        click(menu, "Turn Streaming On");
        click(menu, "Turn Compression On");
        assertEquals("true", savedPreferences().getProperty(UUID_A + "-streaming"));
    }

    @Test
    public void checkingAnotherDeviceConnectsItAndAFailedConnectShowsTheError() throws Exception {
        connectA();
        click(devicesMenu(), "Pad B");
        assertEquals(devices.resolve("b.properties").toString(), mgr.getPath());
        // Pad B's menu has no output items, only the device list and the general entries.
        assertEquals(Arrays.asList("Connected to: Pad B", "Devices", "-", "About", "Set Hotkey", "Quit"), labels(menu));
        assertFalse(((CheckboxMenuItem) devicesMenu().getItem(0)).getState());
        click(devicesMenu(), "Pad B");
        assertNull(mgr.getPath());
        assertEquals("No device connected", labels(menu).get(0));

        // Pad B is unplugged just before it is checked: the connect fails with a dialog.
        byte[] b = Files.readAllBytes(devices.resolve("b.properties"));
        // The delete and the click run in one event-thread task, so the device poll cannot drop
        // Pad B from the menu between them. The failed connect shows a modal dialog, so the task
        // is posted with invokeLater rather than waited for.
        SwingUtilities.invokeLater(() -> {
            devices.resolve("b.properties").toFile().delete();
            click(devicesMenu(), "Pad B");
        });
        assertTrue(closeDialog().startsWith("Unable to connect to the device: "));
        assertFalse(devices.resolve("b.properties").toString().equals(mgr.getPath()));
        // Writing the saved bytes back plugs Pad B in again, and the next poll lists it.
        Files.write(devices.resolve("b.properties"), b);
        waitFor("Pad B listed again", () -> devicesMenu().getItemCount() == 2);
        connectA();
    }

    @Test
    public void devicesMenuFollowsPlugAndUnplug() throws Exception {
        connectA();
        plug("c", "Pad C", "uuid-c");
        waitFor("Pad C listed", () -> devicesMenu().getItemCount() == 3);
        assertEquals(Arrays.asList("Pad A", "Pad B", "Pad C"), labels(devicesMenu()));

        byte[] a = Files.readAllBytes(devices.resolve("a.properties"));
        // Deleting the file is an unplug. The next poll drops Pad A and, because it was connected,
        // disconnects it.
        Files.delete(devices.resolve("a.properties"));
        waitFor("Pad A disconnected", () -> mgr.getPath() == null);
        assertEquals(Arrays.asList("No device connected", "Devices", "-", "About", "Set Hotkey", "Quit"), labels(menu));
        assertEquals(Arrays.asList("Pad B", "Pad C"), labels(devicesMenu()));

        // Plugged in again, the first device is connected at once.
        Files.delete(devices.resolve("c.properties"));
        Files.write(devices.resolve("a.properties"), a);
        waitFor("Pad A connected", () -> devices.resolve("a.properties").toString().equals(mgr.getPath()));
    }

    @Test
    public void aboutShowsNameAndVersion() throws Exception {
        SwingUtilities.invokeLater(() -> click(menu, "About"));
        // The bundle's title plus the version line, as Updater builds them.
        assertEquals("Garrafen System Tray Tool\nVersion 1.0", closeDialog());
    }

    @Test
    public void leftClickOpensTheMenu() throws Exception {
        Robot robot = new Robot();
        // A popup menu can't be queried as a component, so the test compares one screen pixel near
        // the click point before and after the click.
        Color before = robot.getPixelColor(130, 310);
        TrayIcon icon = SystemTray.getSystemTray().getTrayIcons()[0];
        onEventThread(() -> {
            // A synthetic left click at screen position 100,300, handed straight to the icon's
            // listeners the way the tray would deliver it.
            MouseEvent ev = new MouseEvent(new Label(), MouseEvent.MOUSE_CLICKED, 0, 0, 100, 300, 100, 300, 1,
                    false, MouseEvent.BUTTON1);
            for (MouseListener l : icon.getMouseListeners()) {
                l.mouseClicked(ev);
            }
        });
        robot.waitForIdle();
        Thread.sleep(500);
        Color opened = robot.getPixelColor(130, 310);
        // Escape closes the opened menu so it does not cover the screen for later tests.
        robot.keyPress(KeyEvent.VK_ESCAPE);
        robot.keyRelease(KeyEvent.VK_ESCAPE);
        assertFalse("the menu drew nothing at the click", before.equals(opened));
    }
}
