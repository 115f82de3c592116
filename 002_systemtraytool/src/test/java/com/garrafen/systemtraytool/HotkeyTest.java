/*
 * Tests the global hotkey end to end on the manager TrayToolFixture starts. Real key presses from
 * Robot must flip device a's output report between 1 (EasyScript) and 2 (ProScript). The
 * KeybindFrame opened from Set Hotkey must save a new hotkey, refuse one that is taken, or keep
 * the current one. All tests share one manager and one preferences file, so each relies on the
 * hotkey the test before it, in name order, left behind. In that order, the refusal test runs
 * while Ctrl+Shift+P is still set, and the quit test runs after Ctrl+Alt+K was saved.
 */
package com.garrafen.systemtraytool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.garrafen.keyboardshortcut.Shortcut;
import com.garrafen.proscript.Device;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Robot;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.File;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTextField;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The tests run in name order: the hotkey is the default Ctrl+Shift+P until keybindFrameSaves...
 * changes it, and the last one quits.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class HotkeyTest extends TrayToolFixture {

    /**
     * Looks device a up again each time and reads its configuration, so the value is what the
     * device holds, not what the manager last set.
     */
    private static int outputReport() throws Exception {
        return device("a").getOutputConfiguration().getOutputReport();
    }

    /** Presses the keys with Robot and tells whether the device's output switched. */
    private static boolean pressSwitches(int... keys) throws Exception {
        // Taken before the presses, so a change in either direction counts as a switch.
        int before = outputReport();
        Robot robot = new Robot();
        robot.setAutoDelay(20);
        for (int key : keys) {
            robot.keyPress(key);
        }
        for (int i = keys.length - 1; i >= 0; i--) {
            robot.keyRelease(keys[i]);
        }
        // The switch is asynchronous: the native thread notifies the manager, which posts the work
        // to the event dispatch thread. So this polls every 50 ms for up to 3 seconds before
        // deciding that nothing happened.
        long deadline = System.currentTimeMillis() + 3000;
        while (outputReport() == before && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
        }
        return outputReport() != before;
    }

    /**
     * The click runs on the event thread and is waited for, so the frame is already showing when
     * the frames are searched.
     */
    private static KeybindFrame openKeybindFrame() {
        click(menu, "Set Hotkey");
        for (Frame f : Frame.getFrames()) {
            if (f instanceof KeybindFrame && f.isVisible()) {
                return (KeybindFrame) f;
            }
        }
        throw new AssertionError("Set Hotkey showed no KeybindFrame");
    }

    /**
     * Depth-first search for the first component of that type. When text is given, the component's
     * text must match, read as a JLabel or an AbstractButton.
     */
    private static <T extends Component> T find(Container c, Class<T> type, String text) {
        for (Component child : c.getComponents()) {
            if (type.isInstance(child) && (text == null
                    || text.equals(child instanceof JLabel ? ((JLabel) child).getText() : ((AbstractButton) child).getText()))) {
                return type.cast(child);
            }
            if (child instanceof Container) {
                T found = find((Container) child, type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Clicks the key field, presses the key and saves, as a user does. */
    private static void save(KeybindFrame frame, String modifiers, int key) {
        onEventThread(() -> {
            find(frame, JComboBox.class, null).setSelectedItem(modifiers);
            JTextField field = find(frame, JTextField.class, null);
            field.dispatchEvent(new MouseEvent(field, MouseEvent.MOUSE_CLICKED, 0, 0, 5, 5, 1, false, MouseEvent.BUTTON1));
            field.dispatchEvent(new KeyEvent(field, KeyEvent.KEY_PRESSED, 0, 0, key, KeyEvent.CHAR_UNDEFINED));
            find(frame, AbstractButton.class, "Save").doClick();
        });
    }

    @Test
    public void hotkeySwitchesTheConnectedDevicesOutput() throws Exception {
        // Device a starts with outputReport=1. One press moves it to 2, and a second press brings
        // it back.
        assertEquals(1, outputReport());
        assertTrue(pressSwitches(KeyEvent.VK_CONTROL, KeyEvent.VK_SHIFT, KeyEvent.VK_P));
        assertEquals(2, outputReport());
        // Index 3 of the tray menu is the output switch, and its label follows the new report.
        assertEquals("Switch to EasyScript", labels(menu).get(3));
        assertTrue(pressSwitches(KeyEvent.VK_CONTROL, KeyEvent.VK_SHIFT, KeyEvent.VK_P));
        assertEquals(1, outputReport());
    }

    @Test
    public void keybindFrameSavesANewHotkey() throws Exception {
        KeybindFrame frame = openKeybindFrame();
        assertEquals("Ctrl + Shift + P", find(frame, JLabel.class, "Ctrl + Shift + P").getText());

        // Saving before any key is pressed keeps the frame open with an error and leaves the Ctrl
        // + Shift + P hotkey, which this assertion writes as modifiers 6.
        onEventThread(() -> find(frame, AbstractButton.class, "Save").doClick());
        assertEquals("Click the field and press a key first.", frame.getJErrorLabel().getText());
        assertEquals(new Shortcut(6, KeyEvent.VK_P), mgr.getCurrentShortcut());

        save(frame, "Ctrl + Alt", KeyEvent.VK_K);
        assertFalse(frame.isVisible());
        assertEquals(new Shortcut(Shortcut.MOD_CTRL | Shortcut.MOD_ALT, KeyEvent.VK_K), mgr.getCurrentShortcut());
        // Ctrl plus Alt is stored as mask 3, and VK_K as its key code 75.
        assertEquals("3", savedPreferences().getProperty("garrafen.systemtraytool.modifiers"));
        assertEquals("75", savedPreferences().getProperty("garrafen.systemtraytool.virtualkey"));
        assertTrue(pressSwitches(KeyEvent.VK_CONTROL, KeyEvent.VK_ALT, KeyEvent.VK_K));
        // Once replaced, the old Ctrl+Shift+P switches nothing.
        assertFalse(pressSwitches(KeyEvent.VK_CONTROL, KeyEvent.VK_SHIFT, KeyEvent.VK_P));
    }

    @Test
    public void keybindFrameRefusesAHotkeyHeldByAnotherProgram() throws Exception {
        Shortcut current = mgr.getCurrentShortcut();
        // ShortcutTest, in a process of its own, grabs Scroll Lock.
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        Process other = new ProcessBuilder(java, "-cp", new File("../001_keyboardshortcut/target/classes").getAbsolutePath(),
                "com.garrafen.keyboardshortcut.ShortcutTest").inheritIO().start();
        try {
            // Gives the other JVM three seconds to start and grab Scroll Lock before Save tries
            // it.
            Thread.sleep(3000);
            KeybindFrame frame = openKeybindFrame();
            save(frame, "None", KeyEvent.VK_SCROLL_LOCK);
            assertEquals("That hotkey is in use.", frame.getJErrorLabel().getText());
            assertEquals(current, mgr.getCurrentShortcut());
            onEventThread(() -> find(frame, AbstractButton.class, "Cancel").doClick());
            assertFalse(frame.isVisible());
        } finally {
            other.destroy();
        }
        // The old hotkey, still the saved default here, works on.
        assertTrue(pressSwitches(KeyEvent.VK_CONTROL, KeyEvent.VK_SHIFT, KeyEvent.VK_P));
    }

    @Test
    public void quitReleasesTheHotkeyAndTheDevice() throws Exception {
        Device a = device("a");
        int before = outputReport();
        mgr.unregister();
        assertNull(mgr.getCurrentShortcut());
        assertNull(mgr.getPath());
        a.open();
        // Ctrl+Alt+K is the hotkey left by keybindFrameSavesANewHotkey. After unregister it must
        // leave the report unchanged.
        assertFalse(pressSwitches(KeyEvent.VK_CONTROL, KeyEvent.VK_ALT, KeyEvent.VK_K));
        assertEquals(before, outputReport());
    }
}
