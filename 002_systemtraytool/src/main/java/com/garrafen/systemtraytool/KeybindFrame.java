/*
 * Builds a small always-on-top Swing window where the user picks a modifier combination from a
 * combo box and captures one key in a text field, then hands that choice to the manager. The
 * constructor builds the widgets and wires their listeners, then calls createCombo, which fills
 * the combo for the running OS and sets the os field that populateCurrentShortcut later reads.
 * Clicking the field arms it; keyPressed records one key code and disarms it. The save handler
 * turns the combo text into four flags and calls mgr.createHook, hiding the window on success and
 * showing an error otherwise; resetOptions clears the state so the window can be reused.
 */
package com.garrafen.systemtraytool;

import com.garrafen.keyboardshortcut.Shortcut;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTextField;

/**
 * Creates the keybind dialogue.
 * <br>
 *
 */
public class KeybindFrame extends JFrame implements KeyListener {
    /**
     * Modifier names, error texts and the no-hotkey text all come from this bundle. The title,
     * button captions and field labels are fixed English strings set in initComponents.
     */
    private final transient ResourceBundle msgs = SystemTrayToolManager.getMsgs();

    private final transient SystemTrayToolManager mgr;
    /**
     * Lowercased os.name, set by createCombo and null before it runs; populateCurrentShortcut
     * calls os.contains, so createCombo must have run first, which the constructor guarantees.
     */
    private String os;
    /**
     * Last key code captured by keyPressed. 0 means no key yet: the save handler rejects it, and
     * resetOptions sets it back to 0.
     */
    private int keyCode;
    /**
     * Records go to the logger named after SystemTrayTool, not after this class.
     */
    private static final Logger LOGGER = Logger.getLogger(SystemTrayTool.class.getName());

    //GUI stuff
    private JButton cancelButton;
    private JLabel jCurrentHotkeyLabel;

    private JLabel jCurrentHotkeyStringLabel;
    private JLabel jErrorLabel;
    private JComboBox jNewHotkeyCombo;
    private JLabel jNewHotkeyLabel;
    private JTextField jNewHotkeyTextField;
    private JLabel jPlusLabel;

    private JButton saveButton;
    //End GUI

    /**
     * Creates this JFrame.
     * @param mgr The corresponding systray manager.
     */
    public KeybindFrame(SystemTrayToolManager mgr) {
        // Must come first, because the listener and icon calls below use fields that stay null
        // until initComponents creates them.
        initComponents();
        this.mgr = mgr;
        setFocusable(true);
        setAlwaysOnTop(true);
        // The listener sits on the text field, so keyPressed sees keys only while that field has
        // focus.
        jNewHotkeyTextField.addKeyListener(this);
        jNewHotkeyTextField.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // A click arms capture: keyPressed records a key only while the field is editable.
                jNewHotkeyTextField.setEditable(true);
            }
        });
        // Loads icon.png through the class's resource lookup, which resolves it relative to this
        // class's package.
        setIconImage(new ImageIcon(getClass().getResource("icon.png")).getImage());
        // Centers on screen. This works because pack in initComponents has already fixed the frame
        // size.
        setLocationRelativeTo(null);
        // Replaces the placeholder combo model and records the OS name.
        createCombo();
    }

    /**
     * Initializes GUI components.
     */
    private void initComponents() {

        saveButton = new JButton();
        cancelButton = new JButton();
        jCurrentHotkeyLabel = new JLabel();
        jNewHotkeyLabel = new JLabel();
        jNewHotkeyCombo = new JComboBox<>();
        jNewHotkeyTextField = new JTextField();
        jPlusLabel = new JLabel();
        jCurrentHotkeyStringLabel = new JLabel();
        jErrorLabel = new JLabel();

        setTitle("Create Hotkey");

        saveButton.setText("Save");
        saveButton.setMaximumSize(new java.awt.Dimension(65, 23));
        saveButton.setMinimumSize(new java.awt.Dimension(65, 23));
        saveButton.setPreferredSize(new java.awt.Dimension(65, 23));
        saveButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                saveButtonActionPerformed(evt);
            }
        });

        cancelButton.setText("Cancel");
        cancelButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                cancelButtonActionPerformed(evt);
            }
        });

        jCurrentHotkeyLabel.setText("Current Hotkey:");

        jNewHotkeyLabel.setText("New Hotkey:");

        // Placeholder only; createCombo overwrites this model during construction.
        jNewHotkeyCombo.setModel(new DefaultComboBoxModel<String>(new String[] { "Item1" }));
        // The handler is empty, so changing the selection has no immediate effect; the save
        // handler reads the selection instead.
        jNewHotkeyCombo.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jNewHotkeyComboActionPerformed(evt);
            }
        });

        // The field starts read-only, so keys pressed before the user clicks it are not captured.
        jNewHotkeyTextField.setEditable(false);
        jNewHotkeyTextField.setText("Press Key");
        jNewHotkeyTextField.setCursor(new java.awt.Cursor(java.awt.Cursor.TEXT_CURSOR));
        // Pressing Enter in the field arms it, just as a click does.
        jNewHotkeyTextField.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jNewHotkeyTextFieldActionPerformed(evt);
            }
        });

        jPlusLabel.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        jPlusLabel.setText("+");

        jCurrentHotkeyStringLabel.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        jCurrentHotkeyStringLabel.setText("Current Hotkey");

        // The height is fixed at 14, and the vertical layout reserves that row, so the dialog does
        // not resize when an error appears or clears.
        jErrorLabel.setForeground(new java.awt.Color(220, 0, 0));
        jErrorLabel.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        jErrorLabel.setMaximumSize(new java.awt.Dimension(176, 14));
        jErrorLabel.setMinimumSize(new java.awt.Dimension(4, 14));
        jErrorLabel.setPreferredSize(new java.awt.Dimension(176, 14));

        // Horizontally: a centered current-hotkey row, a combo (178) plus a "+" label (28) beside
        // the key field, and Save and Cancel aligned under those two columns. Vertically: error,
        // current label, current value, new label, the combo row, then a stretchable gap above the
        // buttons.
        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addGap(73, 73, 73)
                .addComponent(jCurrentHotkeyStringLabel, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addGap(72, 72, 72))
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(layout.createSequentialGroup()
                        .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addComponent(jCurrentHotkeyLabel)
                            .addComponent(jNewHotkeyLabel))
                        .addGap(0, 265, Short.MAX_VALUE))
                    .addGroup(layout.createSequentialGroup()
                        .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addComponent(saveButton, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                            .addGroup(layout.createSequentialGroup()
                                .addComponent(jNewHotkeyCombo, javax.swing.GroupLayout.PREFERRED_SIZE, 178, javax.swing.GroupLayout.PREFERRED_SIZE)
                                .addGap(18, 18, 18)
                                .addComponent(jPlusLabel, javax.swing.GroupLayout.PREFERRED_SIZE, 28, javax.swing.GroupLayout.PREFERRED_SIZE)))
                        .addGap(18, 18, 18)
                        .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addGroup(layout.createSequentialGroup()
                                .addGap(0, 0, Short.MAX_VALUE)
                                .addComponent(cancelButton))
                            .addComponent(jNewHotkeyTextField))))
                .addContainerGap())
            .addComponent(jErrorLabel, javax.swing.GroupLayout.Alignment.TRAILING, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addGap(5, 5, 5)
                .addComponent(jErrorLabel, javax.swing.GroupLayout.PREFERRED_SIZE, 14, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jCurrentHotkeyLabel)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jCurrentHotkeyStringLabel)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jNewHotkeyLabel)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jNewHotkeyCombo, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(jPlusLabel)
                    .addComponent(jNewHotkeyTextField, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, 16, Short.MAX_VALUE)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(cancelButton)
                    .addComponent(saveButton, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addContainerGap())
        );

        // Sizes the frame from the preferred sizes set above.
        pack();
    }

    /**
     * Updates this frames UI with the current shortcut. For example, <code>Ctrl + Alt + Shift + A</code>.
     */
    public void populateCurrentShortcut() {
        // With a null shortcut, the builder stays empty and the label is set to an empty string.
        Shortcut s = mgr.getCurrentShortcut();
        StringBuilder sb = new StringBuilder();
        if (s != null) {
            boolean hasMod = false;
            int mods = s.getModifiers();
            int vk = s.getKey();
            // Each flag is tested with a mask equality, so all bits of the mask must be set. Flags
            // are appended in the order Super, Ctrl, Alt, Shift, and hasMod puts " + " between
            // them. For example, Ctrl and Shift with VK_P gives "<control> + <shift> + P".
            if ((mods & Shortcut.MOD_SUPER) == Shortcut.MOD_SUPER) {
                // Chooses the Super label with the same substring tests createCombo uses, so both
                // show the same word for the same OS.
                if (os.contains("win"))
                    sb.append(msgs.getString("systemtraytool.modifiers.windows.window"));
                else if (os.contains("mac"))
                    sb.append(msgs.getString("systemtraytool.modifiers.mac.command"));
                else
                    sb.append(msgs.getString("systemtraytool.modifiers.linux.super"));
                hasMod = true;
            }
            if ((mods & Shortcut.MOD_CTRL) == Shortcut.MOD_CTRL) {
                if (hasMod)
                    sb.append(" + ");
                sb.append(msgs.getString("systemtraytool.modifiers.generic.control"));
                hasMod = true;
            }
            if ((mods & Shortcut.MOD_ALT) == Shortcut.MOD_ALT) {
                if (hasMod)
                    sb.append(" + ");
                sb.append(msgs.getString("systemtraytool.modifiers.generic.alt"));
                hasMod = true;
            }
            if ((mods & Shortcut.MOD_SHIFT) == Shortcut.MOD_SHIFT) {
                if (hasMod)
                    sb.append(" + ");
                sb.append(msgs.getString("systemtraytool.modifiers.generic.shift"));
                hasMod = true;
            }
            // Adds a separator before the key only when at least one modifier was written.
            if (hasMod)
                sb.append(" + ");
            // KeyEvent.getKeyText returns "Unknown keyCode: 0x…" for unmapped codes, such as 0. In
            // that case the modifiers already written are discarded and the no-hotkey message is
            // shown alone.
            if (KeyEvent.getKeyText(vk).toLowerCase().contains("unknown")) {
                sb.setLength(0);
                sb.append(msgs.getString("systemtraytool.keybindframe.nohotkey"));
            } else
                sb.append(KeyEvent.getKeyText(vk));
        }
        // Always updates the label, even when the text is empty.
        jCurrentHotkeyStringLabel.setText(sb.toString());
    }

    /**
     * Checks the current OS and populates the modifier combo box.
     */
    private void createCombo() {
        // Stored for populateCurrentShortcut. The "win" and "mac" substrings pick the Windows and
        // Mac lists; anything else falls through to the Linux list.
        os = System.getProperty("os.name").toLowerCase();
        if (os.contains("win")) { //Windows
            // Entries run from none, through single modifiers, pairs and triples, to all four.
            // Index 0 is the none entry, which resetOptions selects. The save handler finds flags
            // by searching these displayed strings for "Win"/"Cmd"/"Super", "Ctrl", "Alt" and
            // "Shift", so bundle texts must contain those tokens for the flags to be set.
            jNewHotkeyCombo.setModel(new DefaultComboBoxModel<>(new String[]{
                    msgs.getString("systemtraytool.modifiers.generic.none"),
                    msgs.getString("systemtraytool.modifiers.windows.window"),
                    msgs.getString("systemtraytool.modifiers.generic.control"),
                    msgs.getString("systemtraytool.modifiers.generic.alt"),
                    msgs.getString("systemtraytool.modifiers.generic.shift"),
                    msgs.getString("systemtraytool.modifiers.windows.windowcontrol"),
                    msgs.getString("systemtraytool.modifiers.windows.windowalt"),
                    msgs.getString("systemtraytool.modifiers.windows.windowshift"),
                    msgs.getString("systemtraytool.modifiers.generic.controlalt"),
                    msgs.getString("systemtraytool.modifiers.generic.controlshift"),
                    msgs.getString("systemtraytool.modifiers.generic.altshift"),
                    msgs.getString("systemtraytool.modifiers.windows.windowcontrolalt"),
                    msgs.getString("systemtraytool.modifiers.windows.windowcontrolshift"),
                    msgs.getString("systemtraytool.modifiers.windows.windowaltshift"),
                    msgs.getString("systemtraytool.modifiers.generic.controlaltshift"),
                    msgs.getString("systemtraytool.modifiers.windows.windowcontrolaltshift")
            }));
        } else if (os.contains("mac")) { //Mac OS
            jNewHotkeyCombo.setModel(new DefaultComboBoxModel<>(new String[]{
                    msgs.getString("systemtraytool.modifiers.generic.none"),
                    msgs.getString("systemtraytool.modifiers.mac.command"),
                    msgs.getString("systemtraytool.modifiers.generic.control"),
                    msgs.getString("systemtraytool.modifiers.generic.shift"),
                    msgs.getString("systemtraytool.modifiers.mac.commandcontrol"),
                    msgs.getString("systemtraytool.modifiers.mac.commandalt"),
                    msgs.getString("systemtraytool.modifiers.mac.commandshift"),
                    msgs.getString("systemtraytool.modifiers.generic.controlalt"),
                    msgs.getString("systemtraytool.modifiers.generic.controlshift"),
                    msgs.getString("systemtraytool.modifiers.generic.altshift"),
                    msgs.getString("systemtraytool.modifiers.mac.commandcontrolalt"),
                    msgs.getString("systemtraytool.modifiers.mac.commandcontrolshift"),
                    msgs.getString("systemtraytool.modifiers.mac.commandaltshift"),
                    msgs.getString("systemtraytool.modifiers.generic.controlaltshift"),
                    msgs.getString("systemtraytool.modifiers.mac.commandcontrolaltshift")
            }));
        } else { //Linux
            jNewHotkeyCombo.setModel(new DefaultComboBoxModel<>(new String[]{
                    msgs.getString("systemtraytool.modifiers.generic.none"),
                    msgs.getString("systemtraytool.modifiers.linux.super"),
                    msgs.getString("systemtraytool.modifiers.generic.control"),
                    msgs.getString("systemtraytool.modifiers.generic.alt"),
                    msgs.getString("systemtraytool.modifiers.generic.shift"),
                    msgs.getString("systemtraytool.modifiers.linux.supercontrol"),
                    msgs.getString("systemtraytool.modifiers.linux.superalt"),
                    msgs.getString("systemtraytool.modifiers.linux.supershift"),
                    msgs.getString("systemtraytool.modifiers.generic.controlalt"),
                    msgs.getString("systemtraytool.modifiers.generic.controlshift"),
                    msgs.getString("systemtraytool.modifiers.generic.altshift"),
                    msgs.getString("systemtraytool.modifiers.linux.supercontrolalt"),
                    msgs.getString("systemtraytool.modifiers.linux.supercontrolshift"),
                    msgs.getString("systemtraytool.modifiers.linux.superaltshift"),
                    msgs.getString("systemtraytool.modifiers.generic.controlaltshift"),
                    msgs.getString("systemtraytool.modifiers.linux.supercontrolaltshift")
            }));
        }
    }

    /**
     * Called when Enter is pressed in the field.
     */
    private void jNewHotkeyTextFieldActionPerformed(ActionEvent evt) {
        jNewHotkeyTextField.setEditable(true);
    }

    private void jNewHotkeyComboActionPerformed(ActionEvent evt) {
    }

    /**
     * Works only from keyCode and the combo's displayed text; the current shortcut is not
     * consulted.
     */
    private void saveButtonActionPerformed(ActionEvent evt) {
        if (keyCode != 0) {
            // String.valueOf turns a null selection into "null", which matches no token, so no
            // modifiers are set.
            String result = String.valueOf(jNewHotkeyCombo.getSelectedItem());
            boolean isSuper = false;
            boolean isShift = false;
            boolean isAlt = false;
            boolean isCtrl = false;
            // These are plain substring tests. For example, an entry reading "Ctrl + Shift" sets
            // only isCtrl and isShift.
            if (result.contains("Win") || result.contains("Cmd") || result.contains("Super"))
                isSuper = true;
            if (result.contains("Shift"))
                isShift = true;
            if (result.contains("Alt"))
                isAlt = true;
            if (result.contains("Ctrl"))
                isCtrl = true;
            try {
                // The arguments go in the order ctrl, alt, shift, super. The frame hides only when
                // createHook returns without throwing.
                mgr.createHook(isCtrl, isAlt, isShift, isSuper, keyCode);
                setVisible(false);
            } catch (IOException ex) {
                // Any IOException is reported as the key combination being in use, and the full
                // exception is logged at WARNING.
                jErrorLabel.setText(msgs.getString("systemtraytool.keybindframe.error.inuse"));
                LOGGER.log(Level.WARNING, msgs.getString("systemtraytool.errors.hookfailure"), ex);
                // Returns focus to the frame so the user can adjust the entry and save again.
                requestFocus();
            }
        } else {
            // No key has been captured since construction or the last resetOptions.
            jErrorLabel.setText(msgs.getString("systemtraytool.keybindframe.error.novirtkey"));
            requestFocus();
        }
    }

    private void cancelButtonActionPerformed(ActionEvent evt) {
        // Only hides the frame; the captured key, selection and any error text remain until
        // resetOptions runs.
        setVisible(false);
    }

    /**
     * Gets the JLabel containing any and all error messages relative to this frame.
     * @return The error JLabel.
     */
    public JLabel getJErrorLabel() {
        // Lets other code set or clear the frame's error message.
        return jErrorLabel;
    }

    /**
     * Resets the options.
     */
    public void resetOptions() {
        // With keyCode at 0, save is rejected until a new key is captured. The error label is not
        // cleared here.
        keyCode = 0;
        jNewHotkeyCombo.setSelectedIndex(0);
        jNewHotkeyTextField.setText("Press key");
    }

    @Override
    public void keyTyped(KeyEvent e) { }

    @Override
    public void keyPressed(KeyEvent e) {
        // Only an armed field records a key. A modifier pressed alone, such as Shift, is recorded
        // as the key itself, because the first press is taken.
        if (jNewHotkeyTextField.isEditable()) {
            jNewHotkeyTextField.setText(KeyEvent.getKeyText(e.getKeyCode()));
            keyCode = e.getKeyCode();
            // Disarms the field so later presses are ignored until the next click or Enter.
            jNewHotkeyTextField.setEditable(false);
            jNewHotkeyTextField.setFocusable(false); //Loses focus and then is refocused to remove cursor from text field
            jNewHotkeyTextField.setFocusable(true);
        }
        // Every key press is consumed, whether or not it was captured, so the text field's own
        // handling of that press is skipped.
        e.consume();
    }

    @Override
    public void keyReleased(KeyEvent e) { }
}
