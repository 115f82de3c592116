/*
 * Checked exception that carries only a text message.
 */
package com.garrafen.keyboardshortcut;

public class ShortcutException extends Exception {
    public ShortcutException(String msg) {
        super(msg);
    }
}
