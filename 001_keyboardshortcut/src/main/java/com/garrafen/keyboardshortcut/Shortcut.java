/*
 * Value type for a keyboard shortcut: a bit set of modifier flags plus a key code. Equality and
 * hashing use both fields, so ShortcutManager can find a registered entry from an equal instance,
 * and toString turns flags and key code back into readable constant names.
 */
package com.garrafen.keyboardshortcut;

import java.awt.event.KeyEvent;
import java.lang.reflect.Field;

public class Shortcut {
    /**
     * The flags are distinct bits, so they combine with |; for example MOD_CTRL | MOD_SHIFT is
     * 0x06.
     */
    public static final int MOD_ALT   = 0x01;
    public static final int MOD_CTRL  = 0x02;
    public static final int MOD_SHIFT = 0x04;
    public static final int MOD_SUPER = 0x08;
    
    private int modifiers;
    private int key;
    
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("Shortcut { modifiers=");
        boolean hasMod = false;
        // Flags print in the fixed order ALT, CTRL, SHIFT, SUPER with " | " between them; bits
        // outside these four are not shown, and modifiers of 0 leaves the list empty.
        if ((modifiers & MOD_ALT) > 0) {
            sb.append("MOD_ALT");
            hasMod = true;
        }
        if ((modifiers & MOD_CTRL) > 0) {
            if (hasMod) {
                sb.append(" | ");
            }
            sb.append("MOD_CTRL");
            hasMod = true;
        }
        if ((modifiers & MOD_SHIFT) > 0) {
            if (hasMod) {
                sb.append(" | ");
            }
            sb.append("MOD_SHIFT");
            hasMod = true;
        }
        if ((modifiers & MOD_SUPER) > 0) {
            if (hasMod) {
                sb.append(" | ");
            }
            sb.append("MOD_SUPER");
        }
        sb.append(", key=");
        // The key is shown as the name of the KeyEvent VK_ constant that has the same value,
        // taking the first match in reflection order, or as the plain number when nothing matches.
        Field[] fields = KeyEvent.class.getDeclaredFields();
        boolean found = false;
        for (int i = 0; !found && i < fields.length; i++) {
            Field field = fields[i];
            if (field.getName().startsWith("VK_")) {
                try {
                    if (field.getInt(null) == key) {
                        sb.append(field.getName());
                        found = true;
                    }
                } catch(IllegalAccessException iaex) {}
            }
        }
        if (!found) {
            sb.append(key);
        }
        sb.append(" }");
        return sb.toString();
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Shortcut)) {
            return false;
        }
        Shortcut sc = (Shortcut) o;
        return (sc.modifiers == modifiers && sc.key == key);
    }

    @Override
    public int hashCode() {
        // Example: modifiers 2 and key 65 give (7*53+2)*53+65 = 19834.
        int hash = 7;
        hash = 53 * hash + this.modifiers;
        hash = 53 * hash + this.key;
        return hash;
    }    
    

    public Shortcut(int modifiers, int key) {
        this.modifiers = modifiers;
        this.key = key;
    }

    public int getModifiers() {
        return modifiers;
    }

    public void setModifiers(int modifiers) {
        this.modifiers = modifiers;
    }

    public int getKey() {
        return key;
    }

    public void setKey(int key) {
        this.key = key;
    }
}
