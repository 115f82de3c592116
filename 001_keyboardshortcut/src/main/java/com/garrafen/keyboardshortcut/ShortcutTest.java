/*
 * Demo that prints every notified shortcut after registering Scroll Lock with no modifiers.
 */
package com.garrafen.keyboardshortcut;

import java.awt.event.KeyEvent;

public class ShortcutTest implements ShortcutListener{
    public ShortcutTest() {
        ShortcutManager.addListener(this);
        ShortcutManager.registerShortcut(new Shortcut(0, KeyEvent.VK_SCROLL_LOCK));
    }

    @Override
    public void notify(Shortcut shortcut) {
        System.out.println("Got shortcut: " + shortcut);
    }

    public static void main(String[] args) {
        new ShortcutTest();
        // Sleeps forever so the process stays alive to print notifications; interrupts are
        // ignored.
        while (true) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException ex) {

            }
        }
    } 
}
