/*
 * Shows the About dialog: the tool's title and the fixed version in an information box, with
 * strings taken from the manager's shared resource bundle.
 */
package com.garrafen.systemtraytool;

import java.util.ResourceBundle;

import javax.swing.JOptionPane;

/**
 * Shows what this tool is and which version runs.
 */
public class Updater {
    private static final String VERSION = "1.0";

    public void showAboutDialog() {
        ResourceBundle msgs = SystemTrayToolManager.getMsgs();
        JOptionPane.showMessageDialog(null,
                msgs.getString("systemtraytool.popup.title") + "\nVersion " + VERSION,
                msgs.getString("systemtraytool.popup.about"),
                JOptionPane.INFORMATION_MESSAGE);
    }
}
