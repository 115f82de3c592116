/*
 * Callback that receives the Shortcut stored under a notified id.
 */
package com.garrafen.keyboardshortcut;

public interface ShortcutListener {
    void notify(Shortcut shortcut);
}
