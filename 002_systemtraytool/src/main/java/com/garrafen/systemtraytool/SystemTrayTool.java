/*
 * Shows an AWT system-tray icon whose popup menu lets the user pick a device, switch its output
 * mode, toggle streaming, compression and the card-reader preamble, and open the about, keybind
 * and quit actions. The static block loads the three icon images once. The constructor builds the
 * menu items and the icon, registers listeners and adds the icon to the tray. Callers use
 * clearDevices and addDevice to list devices; while nothing is connected, each added device is
 * tried. The recreatePopupMenu methods rebuild the menu and set the connected and mode flags,
 * which the toggle listeners flip and pass to the manager.
 */
package com.garrafen.systemtraytool;

import com.garrafen.proscript.Capabilities;
import com.garrafen.proscript.Device;
import com.garrafen.proscript.OutputConfiguration;

import java.awt.AWTException;
import java.awt.CheckboxMenuItem;
import java.awt.Image;
import java.awt.Menu;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.MessageFormat;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;
import javax.swing.JOptionPane;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

public class SystemTrayTool {

	private static final Logger LOGGER = Logger.getLogger(SystemTrayTool.class.getName());

	/**
	 * Manager that performs connect, disconnect and each setting change; every listener here goes
	 * through it.
	 */
	private final SystemTrayToolManager mgr;

	/**
	 * Set true only after a successful connect and reset by recreatePopupMenu(); it gates the four
	 * toggle listeners and decides whether addDevice connects on its own.
	 */
	private boolean connected = false;

	/**
	 * The four mode flags are set from the device in recreatePopupMenu(Device) and then flipped by
	 * the matching listener, so each holds what this class believes the device currently does.
	 */
	private boolean isStreaming = false;

	private boolean isCompressed = false;

	private boolean isProScript = false;

	private boolean cardReaderHasPreamble = false;

	private PopupMenu menu;

	private final KeybindFrame keybindFrame;

	private final MenuItem connectionStatus;

	private final Menu deviceConnect;

	private final MenuItem outputSwitch;

	private final MenuItem streaming;

	private final MenuItem compression;

	private final MenuItem preambleSwitch;

	private final MenuItem about;

	private final MenuItem keybind;

	private final MenuItem quit;

	private final TrayIcon icon;

	/**
	 * Lower-cased OS name, checked for "mac" to decide which mouse button opens the menu.
	 */
	private String os;

	private static final Image DISCONNECTED_IMAGE;

	private static final Image PROSCRIPT_IMAGE;

	private static final Image EASYSCRIPT_IMAGE;

	/**
	 * Width the tray gives an icon; every image is scaled to this width with height -1, which
	 * keeps its aspect ratio.
	 */
	private int trayIconWidth;

	private ResourceBundle msgs;

	static {
		// Locals start null so the final fields are assigned even when a read throws; an
		// IOException leaves the failing image and any later ones null.
		Image disconnected = null;
		Image proscript = null;
		Image easyscript = null;
		try {
			disconnected = ImageIO.read(SystemTrayTool.class.getResourceAsStream("icon-64.png"));
			proscript = ImageIO.read(SystemTrayTool.class.getResourceAsStream("proscript.png"));
			easyscript = ImageIO.read(SystemTrayTool.class.getResourceAsStream("easyscript.png"));
		} catch (IOException ex) {
			Logger.getLogger(SystemTrayTool.class.getName()).log(Level.SEVERE, null, ex);
		}
		DISCONNECTED_IMAGE = disconnected;
		PROSCRIPT_IMAGE = proscript;
		EASYSCRIPT_IMAGE = easyscript;
	}

	public SystemTrayTool(final SystemTrayToolManager mgr) {
		this.mgr = mgr;
		msgs = SystemTrayToolManager.getMsgs();
		try {
			// System look and feel so the Swing dialogs and keybind frame match the platform; any
			// failure is only logged and the default stays in place.
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		} catch (ClassNotFoundException e) {
			LOGGER.log(Level.WARNING, msgs.getString("systemtraytool.error.systemlookandfeel"), e);
		} catch (InstantiationException e) {
			LOGGER.log(Level.WARNING, msgs.getString("systemtraytool.error.systemlookandfeel"), e);
		} catch (IllegalAccessException e) {
			LOGGER.log(Level.WARNING, msgs.getString("systemtraytool.error.systemlookandfeel"), e);
		} catch (UnsupportedLookAndFeelException e) {
			LOGGER.log(Level.WARNING, msgs.getString("systemtraytool.error.systemlookandfeel"), e);
		}

		os = System.getProperty("os.name").toLowerCase();

		keybindFrame = new KeybindFrame(mgr);

		connectionStatus = new MenuItem(msgs.getString("systemtraytool.popup.nodevice"));
		deviceConnect = new Menu(msgs.getString("systemtraytool.popup.devicesmenu"));
		outputSwitch = new MenuItem(msgs.getString("systemtraytool.popup.switchproscript"));
		streaming = new MenuItem(msgs.getString("systemtraytool.popup.streamingon"));
		compression = new MenuItem(msgs.getString("systemtraytool.popup.compressionon"));
		preambleSwitch = new MenuItem(msgs.getString("systemtraytool.popup.preambleinactive"));
		about = new MenuItem(msgs.getString("systemtraytool.popup.about"));
		keybind = new MenuItem(msgs.getString("systemtraytool.popup.keybind"));
		quit = new MenuItem(msgs.getString("systemtraytool.popup.quit"));

		menu = new PopupMenu();
		menu.add(connectionStatus);
		menu.add(deviceConnect);
		menu.addSeparator();
		menu.add(outputSwitch);
		menu.addSeparator();
		menu.add(streaming);
		menu.add(compression);
		menu.add(preambleSwitch);
		menu.addSeparator();
		menu.add(about);
		menu.add(keybind);
		menu.add(quit);

		// A throwaway TrayIcon is built only to learn the size the tray assigns, before the real
		// icon is scaled to it.
		trayIconWidth = new TrayIcon(DISCONNECTED_IMAGE).getSize().width;
		icon = new TrayIcon(DISCONNECTED_IMAGE.getScaledInstance(trayIconWidth, -1, Image.SCALE_SMOOTH),
				msgs.getString("systemtraytool.popup.title"));
		icon.setPopupMenu(menu);

		// Listeners are attached before the icon enters the tray, so no click arrives before they
		// exist.
		registerListeners();

		try {
			// If the tray rejects the icon, the error is logged and the object is still fully
			// built.
			SystemTray.getSystemTray().add(icon);
		} catch (AWTException ex) {
			Logger.getLogger(SystemTrayTool.class.getName()).log(Level.SEVERE, null, ex);
		}
	}

	/**
	 * Empties only the device submenu; the connection and the connected flag are untouched.
	 */
	public void clearDevices() {
		deviceConnect.removeAll();
	}

	/**
	 * Adds one checkbox per device; the item's listener connects on tick and disconnects on
	 * untick, keeping at most one item ticked.
	 */
	public void addDevice(final String name, final Device obj) {
		final CheckboxMenuItem device = new CheckboxMenuItem(name, false);
		device.addItemListener(new ItemListener() {

			@Override
			public void itemStateChanged(ItemEvent ev) {
				try {
					// getState already reflects the click, so ticked means the user asked to
					// connect to this device.
					if (device.getState()) {
						mgr.connect(obj);
						connected = true;
						connectionStatus.setLabel("Connected to: " + obj.getModel());
						recreatePopupMenu(obj);
					} else {
						mgr.disconnect();
						connectionStatus.setLabel(msgs.getString("systemtraytool.popup.nodevice"));
						recreatePopupMenu();
					}
					// Unticks every other item so the submenu acts like a radio group; the cast
					// holds because addDevice adds only checkbox items to this submenu.
					for (int i = 0; i < deviceConnect.getItemCount(); i++) {
						CheckboxMenuItem item = (CheckboxMenuItem) deviceConnect.getItem(i);
						if (item != device) {
							item.setState(false);
						}
					}
				} catch (IOException e) {
					// On failure the item is unticked again and the dialog fills the exception
					// message into placeholder {0} of the bundle pattern.
					LOGGER.log(Level.WARNING, msgs.getString("systemtraytool.errors.connecting"), e);
					device.setState(false);
					MessageFormat fmt = new MessageFormat(
							msgs.getString("systemtraytool.errors.connectingdialog"),
							SystemTrayToolManager.getLocale());
					JOptionPane.showMessageDialog(null,
							fmt.format(new Object[]{e.getMessage()}),
							msgs.getString("systemtraytool.errors.connectingtitle"),
							JOptionPane.ERROR_MESSAGE);
				}
			}
		});
		deviceConnect.add(device);

		// When already connected, only the item whose path equals the manager's current path is
		// ticked, so re-listing after clearDevices keeps the tick on the live device.
		if (connected) {
			if (obj.getPath().equals(this.mgr.getPath())) {
				device.setState(true);
			}
		} else {
			// With no connection, this device is connected at once; if that throws, connected
			// stays false and the next added device is tried.
			try {
				this.mgr.connect(obj);
				connectionStatus.setLabel("Connected to: " + obj.getModel());
				device.setState(true);
				connected = true;
				recreatePopupMenu(obj);
			} catch (IOException e) {
				LOGGER.log(Level.WARNING, msgs.getString("systemtraytool.errors.autoconnecting"), e);
				MessageFormat fmt = new MessageFormat(msgs.getString("systemtraytool.errors.connectingdialog"),
						SystemTrayToolManager.getLocale());
				JOptionPane.showMessageDialog(null,
						fmt.format(new Object[]{e.getMessage()}),
						msgs.getString("systemtraytool.errors.connectingtitle"),
						JOptionPane.ERROR_MESSAGE);
			}
			for (int i = 0; i < deviceConnect.getItemCount(); i++) {
				CheckboxMenuItem item = (CheckboxMenuItem) deviceConnect.getItem(i);
				if (item != device) {
					item.setState(false);
				}
			}
		}

	}

	/**
	 * Builds the disconnected layout: status, device submenu, then about, keybind and quit, so the
	 * mode toggles cannot be reached.
	 */
	public void recreatePopupMenu() {

		menu.removeAll();

		connected = false;
		connectionStatus.setLabel(msgs.getString("systemtraytool.popup.nodevice"));
		// Disabled so the status line serves as a label and cannot be clicked.
		connectionStatus.setEnabled(false);
		updateIcon(DISCONNECTED_IMAGE);
		menu.add(connectionStatus);

		menu.add(deviceConnect);

		menu.addSeparator();

		menu.add(about);
		menu.add(keybind);
		menu.add(quit);

	}

	private void updateIcon(Image image) {
		icon.setImage(image.getScaledInstance(trayIconWidth, -1, Image.SCALE_SMOOTH));
	}

	/**
	 * Builds the connected layout from the device's capabilities and output configuration; later
	 * checks overwrite the icon and isProScript chosen by earlier ones, so the order of the blocks
	 * decides the final mode.
	 */
	public void recreatePopupMenu(final Device obj) {

		menu.removeAll();
		connectionStatus.setEnabled(false);

		try {
			// Starts from the disconnected image so a read that throws below does not leave an
			// earlier device's mode icon showing.
			updateIcon(DISCONNECTED_IMAGE);
			menu.add(connectionStatus);
			menu.add(deviceConnect);

			Capabilities deviceCapabilities = obj.getCapabilities();
			OutputConfiguration outputConfig = obj.getOutputConfiguration();

			// The output switch is offered only when the reports value is exactly 17 and screens
			// resources are supported; its label names the mode a click would switch to.
			if (deviceCapabilities.getSupportedReports() == 17) {
				if (deviceCapabilities.getSupportsScreensResources()) {
					if ((outputConfig.getOutputReport() & 2) == 2) {
						outputSwitch.setLabel(msgs.getString("systemtraytool.popup.switcheasyscript"));
						updateIcon(PROSCRIPT_IMAGE);
						isProScript = true;
					} else {
						outputSwitch.setLabel(msgs.getString("systemtraytool.popup.switchproscript"));
						updateIcon(EASYSCRIPT_IMAGE);
						isProScript = false;
					}
					menu.addSeparator();
					menu.add(outputSwitch);
				}
			}

			// This test overrides the one above: output report 0 gives ProScript here but
			// EasyScript above, 1 gives EasyScript and 3 gives ProScript.
			if ((outputConfig.getOutputReport() & 2) == 2 || outputConfig.getOutputReport() == 0) {
				updateIcon(PROSCRIPT_IMAGE);
				isProScript = true;
			} else {
				updateIcon(EASYSCRIPT_IMAGE);
				isProScript = false;
			}

			// With report bit 2 clear and coordinate-mode bits 4 and 1 both set, EasyScript is
			// forced again and streaming and compression are offered; output mode 0 sets
			// isStreaming true and labels the item to turn streaming off.
			if (!((outputConfig.getOutputReport() & 2) == 2)) {
				if ((deviceCapabilities.getCoordinateModes() & 4) == 4 && (deviceCapabilities.getCoordinateModes() & 1) == 1) {
					updateIcon(EASYSCRIPT_IMAGE);
					isProScript = false;
					if (outputConfig.getOutputMode() == 0) {
						streaming.setLabel(msgs.getString("systemtraytool.popup.streamingoff"));
						isStreaming = true;
					} else {
						streaming.setLabel(msgs.getString("systemtraytool.popup.streamingon"));
						isStreaming = false;
					}
					if (outputConfig.isCompressionEnabled()) {
						compression.setLabel(msgs.getString("systemtraytool.popup.compressionoff"));
						isCompressed = true;
					} else {
						compression.setLabel(msgs.getString("systemtraytool.popup.compressionon"));
						isCompressed = false;
					}
					menu.addSeparator();
					menu.add(streaming);
					menu.add(compression);
				}
			}

			// The preamble item appears only with report bit 2 clear and card-reader bit 0x80 set;
			// mag-card output bit 0x08 set means cardReaderHasPreamble is true.
			if (!((outputConfig.getOutputReport() & 2) == 2)) {
				if ((deviceCapabilities.getCardReader() & 0x80) == 0x80) {
					if (((obj.getPeripheralConfiguration().getMagCardOutput() & 0x08) == 0x08)) {
						preambleSwitch.setLabel(msgs.getString("systemtraytool.popup.preambleinactive"));
						cardReaderHasPreamble = true;
					} else {
						preambleSwitch.setLabel(msgs.getString("systemtraytool.popup.preambleactive"));
						cardReaderHasPreamble = false;
					}
					menu.add(preambleSwitch);
				}
			}
		} catch (Exception ex) {
			// Any exception while reading the device leaves a partial menu; the return still runs
			// the finally block first.
			LOGGER.log(Level.WARNING, "Unable to recreate Popup Menu.", ex);
			return;
		}

		finally {
			// Runs on both the normal and the failing path, so the menu always ends with about,
			// keybind and quit.
			menu.addSeparator();
			menu.add(about);
			menu.add(keybind);
			menu.add(quit);
		}
	}

	private void registerListeners() {
		icon.addMouseListener(new MouseAdapter() {

			@Override
			public void mouseClicked(MouseEvent ev) {
				try {
					// Off a Mac the left button opens the menu; on a Mac any other button does,
					// through the reflective call.
					if (ev.getButton() == MouseEvent.BUTTON1) {
						if (!os.contains("mac")) {
							showPopupMenuHaxxor(icon, ev.getXOnScreen(), ev.getYOnScreen());
						}
					}
					if (ev.getButton() != MouseEvent.BUTTON1) {
						if (os.contains("mac")) {
							showPopupMenuHaxxor(icon, ev.getXOnScreen(), ev.getYOnScreen());
						}
					}
				} catch (Exception e) {
					// Catches every failure of the reflective call, including those
					// showPopupMenuHaxxor does not catch itself.
					LOGGER.log(Level.WARNING, msgs.getString("systemtraytool.errors.mousehack"), e);
				}
			}
		});
		// The icon changes only after the manager call returns, so a failed switch keeps the old
		// icon along with the restored flag.
		outputSwitch.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				if (connected) {
					// The flag is flipped first and then passed to the manager, so it holds the
					// requested mode; a failed switch flips it back.
					isProScript = !isProScript;
					try {
						if (isProScript) {
							LOGGER.log(Level.INFO, msgs.getString("systemtraytool.cli.switchproscript"));
							mgr.setProScriptOutput(isProScript);
							updateIcon(PROSCRIPT_IMAGE);
						} else {
							LOGGER.log(Level.INFO, msgs.getString("systemtraytool.cli.switcheasyscript"));
							mgr.setProScriptOutput(isProScript);
							updateIcon(EASYSCRIPT_IMAGE);
						}
					} catch (Exception ex) {
						isProScript = !isProScript;
						LOGGER.log(Level.WARNING, msgs.getString("systemtraytool.errors.proscripteasyscript"), ex);
					}
				}
			}
		});
		// Same flip, call and roll-back pattern as the output switch; any Exception from the
		// manager restores the flag.
		streaming.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				if (connected) {
					isStreaming = !isStreaming;
					if (isStreaming) {
						LOGGER.log(Level.INFO, msgs.getString("systemtraytool.cli.onstreaming"));
					} else {
						LOGGER.log(Level.INFO, msgs.getString("systemtraytool.cli.offstreaming"));
					}
					try {
						mgr.setStreaming(isStreaming);
					} catch (Exception ex) {
						isStreaming = !isStreaming;
						LOGGER.log(Level.WARNING, msgs.getString("systemtraytool.error.streaming"), ex);
					}
				}
			}
		});
		// Only an IOException from the manager restores the compression flag.
		compression.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				if (connected) {
					isCompressed = !isCompressed;

					if (isCompressed) {
						LOGGER.log(Level.INFO, msgs.getString("systemtraytool.cli.oncompression"));
					} else {
						LOGGER.log(Level.INFO, msgs.getString("systemtraytool.cli.offcompression"));
					}

					try {
						mgr.setCompression(isCompressed);
					} catch (IOException ex) {
						isCompressed = !isCompressed;
						LOGGER.log(Level.WARNING, msgs.getString("systemtraytool.error.compression"), ex);
					}
				}
			}
		});
		// Same pattern for the card-reader preamble; only an IOException restores the flag.
		preambleSwitch.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				if (connected) {
					cardReaderHasPreamble = !cardReaderHasPreamble;
					if (cardReaderHasPreamble) {
						LOGGER.log(Level.INFO, msgs.getString("systemtraytool.cli.onpreamble"));
					} else {
						LOGGER.log(Level.INFO, msgs.getString("systemtraytool.cli.offpreamble"));
					}
					try {
						mgr.setCardReaderPreamble(cardReaderHasPreamble);
					} catch (IOException ex) {
						cardReaderHasPreamble = !cardReaderHasPreamble;
						LOGGER.log(Level.WARNING, msgs.getString("systemtraytool.error.preamble"), ex);
					}
				}
			}
		});

		// The about dialog is shown by the manager's updater.
		about.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				SystemTrayToolManager.getUpdater().showAboutDialog();
			}
		});
		
		keybind.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				// Options, current shortcut and error text are reset before showing, so each
				// opening starts from the stored shortcut.
				keybindFrame.resetOptions();
				keybindFrame.populateCurrentShortcut();
				keybindFrame.getJErrorLabel().setText("");
				keybindFrame.setVisible(true);
				keybindFrame.requestFocus();
			}
		});
		
		quit.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				// The manager is unregistered before the JVM exits, since System.exit ends the
				// process at once.
				mgr.unregister();
				System.exit(0);
			}
		});
	}

	/**
	 * Opens the tray icon's popup menu at the given screen position by calling the
	 * AWT peer's showPopupMenu method through reflection.
	 */
	private static void showPopupMenuHaxxor(TrayIcon icon, int x, int y) throws IllegalAccessException {
		// Exceptions not caught here, such as the declared IllegalAccessException, propagate to
		// the mouse listener, which logs them.
		try {

			// The private peer field holds the native peer object that owns showPopupMenu(int,
			// int).
			Field field = TrayIcon.class.getDeclaredField("peer");
			field.setAccessible(true);
			Object peer = field.get(icon);

			Class[] args = new Class[]{int.class, int.class};
			// getDeclaredMethod looks only at the peer's own class, so the method must be declared
			// there, not inherited.
			Method method = peer.getClass().getDeclaredMethod("showPopupMenu", args);
			method.setAccessible(true);
			method.invoke(peer, x, y);

		} catch (NoSuchFieldException e) {
			LOGGER.log(Level.WARNING, SystemTrayToolManager.getMsgs().getString("systemtraytool.errors.cannotleftclick"), e);
		} catch (IllegalArgumentException e) {
			LOGGER.log(Level.WARNING, SystemTrayToolManager.getMsgs().getString("systemtraytool.errors.cannotleftclick"), e);
		} catch (NoSuchMethodException e) {
			LOGGER.log(Level.WARNING, SystemTrayToolManager.getMsgs().getString("systemtraytool.errors.cannotleftclick"), e);
		} catch (InvocationTargetException e) {
			LOGGER.log(Level.WARNING, SystemTrayToolManager.getMsgs().getString("systemtraytool.errors.cannotleftclick"), e);
		}
	}
}
