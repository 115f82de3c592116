/*
 * Static registry that maps growing integer ids to Shortcut objects, registers each one with the
 * operating system through native methods, and passes notifications on to listeners. The native
 * library is loaded once in the static initializer. If that fails, registering and unregistering
 * throw, while adding and removing listeners still works.
 */
package com.garrafen.keyboardshortcut;

import com.garrafen.keyboardshortcut.nativelib.NativeLoader;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class ShortcutManager {
    public static final Map<Integer, Shortcut> SHORTCUTS = new HashMap<>();
    public static final List<ShortcutListener> LISTENERS = new CopyOnWriteArrayList<>();
    
    /**
     * Ids start at 1 and only grow, so an id is never reused; registering an equal shortcut twice
     * creates two entries.
     */
    private static int shortcutId = 1;
    private static final boolean NATIVE_LOADED;    
    
        static {
        boolean loaded = false;
        // A missing resource, a temp file failure or a link failure all leave NATIVE_LOADED false
        // rather than failing class initialization.
        try {
            NativeLoader.load();
            loaded = true;
        } catch (IOException | UnsatisfiedLinkError ex) {
        }
        NATIVE_LOADED = loaded;
    }
    
    public static void registerShortcut(Shortcut shortcut) {
        if (!NATIVE_LOADED) {
            throw new UnsupportedOperationException("Native components for keyboard shortcuts couldn't be loaded. This feature is unavailable.");
        }
        synchronized (SHORTCUTS) {
            SHORTCUTS.put(shortcutId, shortcut);
            registerOsShortcut(shortcutId, shortcut.getModifiers(), shortcut.getKey());
            shortcutId++;
        }
    }
    
    public static void unregisterShortcut(Shortcut shortcut) {
        if (!NATIVE_LOADED) {
            throw new UnsupportedOperationException("Native components for keyboard shortcuts couldn't be loaded. This feature is unavailable.");
        }
        synchronized (SHORTCUTS) {
            // At most one matching entry is removed per call, and -1 can mean "no match" because
            // ids start at 1; a shortcut that was never registered is ignored.
            int found = -1;
            for (Map.Entry<Integer, Shortcut> entry : SHORTCUTS.entrySet()) {
                if (shortcut.equals(entry.getValue())) {
                    found = entry.getKey();
                }
            }
            if (found >= 0) {
                unregisterOsShortcut(found, shortcut.getModifiers(), shortcut.getKey());
                SHORTCUTS.remove(found);
            }
        }

    }
    
    public static void addListener(ShortcutListener listener) {
        LISTENERS.add(listener);
    }
    
    public static void removeListener(ShortcutListener listener) {
        LISTENERS.remove(listener);
    }    
    
    private static native void registerOsShortcut(int id, int modifiers, int key);
    private static native void unregisterOsShortcut(int id, int modifiers, int key);
    
    private static void notifyListeners(int id) {
        // The map lock is held while listeners run, so other threads that register or unregister
        // wait until every listener returns; an id no longer in the map is ignored.
        synchronized (SHORTCUTS) {
            Shortcut shortcut = SHORTCUTS.get(id);
            if (shortcut != null) {
                for (ShortcutListener l : LISTENERS) {
                    l.notify(shortcut);
                }
            }
        }
    }
}
