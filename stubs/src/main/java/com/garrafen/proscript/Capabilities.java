/*
 * Stand-in for the device library com.garrafen.proscript: what an attached device can do, as read
 * from its file (see Device).
 */
package com.garrafen.proscript;

public class Capabilities {
    private final int supportedReports;
    private final boolean supportsScreensResources;
    private final int coordinateModes;
    private final int cardReader;

    public Capabilities(int supportedReports, boolean supportsScreensResources, int coordinateModes, int cardReader) {
        this.supportedReports = supportedReports;
        this.supportsScreensResources = supportsScreensResources;
        this.coordinateModes = coordinateModes;
        this.cardReader = cardReader;
    }

    public int getSupportedReports() {
        return supportedReports;
    }

    public boolean getSupportsScreensResources() {
        return supportsScreensResources;
    }

    public int getCoordinateModes() {
        return coordinateModes;
    }

    public int getCardReader() {
        return cardReader;
    }
}
