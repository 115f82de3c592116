/*
 * Stand-in for the device library com.garrafen.proscript: a copy of a device's output settings;
 * changes reach the device through Device.setOutputConfiguration.
 */
package com.garrafen.proscript;

public class OutputConfiguration {
    private int outputReport;
    private int outputMode;
    private boolean compressionEnabled;

    public OutputConfiguration(int outputReport, int outputMode, boolean compressionEnabled) {
        this.outputReport = outputReport;
        this.outputMode = outputMode;
        this.compressionEnabled = compressionEnabled;
    }

    public int getOutputReport() {
        return outputReport;
    }

    public void setOutputReport(int outputReport) {
        this.outputReport = outputReport;
    }

    public int getOutputMode() {
        return outputMode;
    }

    public void setOutputMode(int outputMode) {
        this.outputMode = outputMode;
    }

    public boolean isCompressionEnabled() {
        return compressionEnabled;
    }

    public void setCompressionEnabled(boolean compressionEnabled) {
        this.compressionEnabled = compressionEnabled;
    }
}
