/*
 * Stand-in for the device library com.garrafen.proscript, which drives the attached input device.
 *
 * Each *.properties file in the folder named by the system property proscript.devices is one
 * attached device, and its path is the device's path: a file that appears is a device plugged in,
 * one that goes is a device unplugged. The file gives the device's state when it is first seen;
 * what is written afterwards stays on this Device object while the program runs, and the file is
 * never rewritten.
 */
package com.garrafen.proscript;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class Device {
    /**
     * One Device for a path, so the state written to it outlives a new listing.
     */
    private static final Map<String, Device> DEVICES = new HashMap<>();

    private final File file;
    private final String model;
    private final String uuid;
    private final Capabilities capabilities;
    private int outputReport;
    private int outputMode;
    private boolean compressionEnabled;
    private int magCardOutput;
    private boolean open;

    private Device(File file) throws IOException {
        Properties p = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            p.load(in);
        }
        this.file = file;
        model = p.getProperty("model", file.getName());
        uuid = p.getProperty("uuid", file.getName());
        capabilities = new Capabilities(Integer.parseInt(p.getProperty("supportedReports", "0")),
                Boolean.parseBoolean(p.getProperty("supportsScreensResources")),
                Integer.parseInt(p.getProperty("coordinateModes", "0")),
                Integer.parseInt(p.getProperty("cardReader", "0")));
        outputReport = Integer.parseInt(p.getProperty("outputReport", "0"));
        outputMode = Integer.parseInt(p.getProperty("outputMode", "0"));
        compressionEnabled = Boolean.parseBoolean(p.getProperty("compression"));
        magCardOutput = Integer.parseInt(p.getProperty("magCardOutput", "0"));
    }

    /**
     * Lists the devices attached now, ordered by path.
     */
    public static synchronized List<Device> getAttachedDevices() throws IOException {
        File[] files = new File(System.getProperty("proscript.devices", ".")).listFiles(
                (dir, name) -> name.endsWith(".properties"));
        List<Device> devices = new ArrayList<>();
        if (files != null) {
            Arrays.sort(files);
            for (File f : files) {
                Device device = DEVICES.get(f.getPath());
                if (device == null) {
                    device = new Device(f);
                    DEVICES.put(f.getPath(), device);
                }
                devices.add(device);
            }
        }
        return devices;
    }

    public String getModel() {
        return model;
    }

    public String getPath() {
        return file.getPath();
    }

    public String getUuid() {
        return uuid;
    }

    public void open() throws IOException {
        checkAttached();
        open = true;
    }

    public void close() {
        open = false;
    }

    public Capabilities getCapabilities() throws IOException {
        checkOpen();
        return capabilities;
    }

    public OutputConfiguration getOutputConfiguration() throws IOException {
        checkOpen();
        return new OutputConfiguration(outputReport, outputMode, compressionEnabled);
    }

    public void setOutputConfiguration(OutputConfiguration config) throws IOException {
        checkOpen();
        outputReport = config.getOutputReport();
        outputMode = config.getOutputMode();
        compressionEnabled = config.isCompressionEnabled();
    }

    public PeripheralConfiguration getPeripheralConfiguration() throws IOException {
        checkOpen();
        return new PeripheralConfiguration(magCardOutput);
    }

    public void setPeripheralConfiguration(PeripheralConfiguration config) throws IOException {
        checkOpen();
        magCardOutput = config.getMagCardOutput();
    }

    private void checkAttached() throws IOException {
        if (!file.exists()) {
            throw new IOException("Device " + model + " is not attached at " + file);
        }
    }

    private void checkOpen() throws IOException {
        checkAttached();
        if (!open) {
            throw new IOException("Device " + model + " is not open");
        }
    }
}
