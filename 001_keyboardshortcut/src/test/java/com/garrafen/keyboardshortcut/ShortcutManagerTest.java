/*
 * Drives ShortcutManager with real key presses from java.awt.Robot and checks what reaches a
 * listener. Each test's listener puts every notified Shortcut into a blocking queue. A test can
 * then wait, with a timeout, for a press to arrive, or prove by a null poll that none did. The
 * last test starts a second JVM that holds a grab, so the refusal can be seen.
 */
package com.garrafen.keyboardshortcut;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.awt.Robot;
import java.awt.event.KeyEvent;
import java.io.File;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Needs an X display (see with-x.sh): Robot's key presses reach the passive grabs.
 */
public class ShortcutManagerTest {
    /**
     * Filled by the thread that delivers notifications and drained by the test thread.
     * LinkedBlockingQueue lets poll wait with a timeout across the two.
     */
    private final BlockingQueue<Shortcut> received = new LinkedBlockingQueue<>();
    private final ShortcutListener listener = received::add;
    private Robot robot;

    @Before
    public void setUp() throws Exception {
        robot = new Robot();
        robot.setAutoDelay(20);
        ShortcutManager.addListener(listener);
    }

    @After
    public void tearDown() {
        ShortcutManager.removeListener(listener);
    }

    /**
     * Presses the keys in order and releases them in reverse. Modifiers go down first and come up
     * last: CONTROL, SHIFT, F7 are released as F7, SHIFT, CONTROL.
     */
    private void press(int... keys) {
        for (int key : keys) {
            robot.keyPress(key);
        }
        for (int i = keys.length - 1; i >= 0; i--) {
            robot.keyRelease(keys[i]);
        }
    }

    @Test
    public void pressNotifiesListenersUntilUnregistered() throws Exception {
        Shortcut shortcut = new Shortcut(Shortcut.MOD_CTRL | Shortcut.MOD_SHIFT, KeyEvent.VK_F7);
        ShortcutManager.registerShortcut(shortcut);
        press(KeyEvent.VK_CONTROL, KeyEvent.VK_SHIFT, KeyEvent.VK_F7);
        Shortcut got = received.poll(5, TimeUnit.SECONDS);
        assertEquals(shortcut, got);
        assertEquals("Shortcut { modifiers=MOD_CTRL | MOD_SHIFT, key=VK_F7 }", got.toString());

        // The same key without its modifiers is not the shortcut.
        press(KeyEvent.VK_F7);
        // A half-second wait is enough here, because a wrong notification would arrive as fast as
        // the right one did above.
        assertNull(received.poll(500, TimeUnit.MILLISECONDS));

        ShortcutManager.unregisterShortcut(shortcut);
        press(KeyEvent.VK_CONTROL, KeyEvent.VK_SHIFT, KeyEvent.VK_F7);
        assertNull(received.poll(1, TimeUnit.SECONDS));
    }

    @Test
    public void keyWithoutXMappingIsRefused() {
        Exception e = assertThrows(ShortcutException.class,
                () -> ShortcutManager.registerShortcut(new Shortcut(0, KeyEvent.VK_COMMA)));
        assertTrue(e.getMessage(), e.getMessage().contains("No X key"));
    }

    @Test
    public void combinationHeldByAnotherProgramIsRefused() throws Exception {
        // ShortcutTest, in a process of its own, grabs Scroll Lock.
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        Process other = new ProcessBuilder(java, "-cp", new File("target/classes").getAbsolutePath(),
                ShortcutTest.class.getName()).inheritIO().start();
        try {
            Shortcut scrollLock = new Shortcut(0, KeyEvent.VK_SCROLL_LOCK);
            // Tries for up to 20 seconds, since the other JVM needs time to start and take its
            // grab.
            long deadline = System.currentTimeMillis() + 20000;
            ShortcutException refused = null;
            while (refused == null && System.currentTimeMillis() < deadline) {
                try {
                    // If this succeeds, the grab is still free, so it is given back at once before
                    // the next try.
                    ShortcutManager.registerShortcut(scrollLock);
                    // The other process hasn't grabbed it yet.
                    ShortcutManager.unregisterShortcut(scrollLock);
                    Thread.sleep(200);
                } catch (Exception e) {
                    // The cast also asserts that the failure is a ShortcutException; any other
                    // type fails the test here.
                    refused = (ShortcutException) e;
                }
            }
            assertTrue("no refusal while another program holds Scroll Lock", refused != null);
            assertTrue(refused.getMessage(), refused.getMessage().contains("another program holds it"));
        } finally {
            // Runs even when an assertion fails, so the other process and its grab do not outlive
            // the test.
            other.destroy();
        }
    }
}
