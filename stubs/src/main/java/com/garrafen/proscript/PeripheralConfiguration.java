/*
 * Stand-in for the device library com.garrafen.proscript: a copy of a device's peripheral
 * settings; changes reach the device through Device.setPeripheralConfiguration.
 */
package com.garrafen.proscript;

public class PeripheralConfiguration {
    private int magCardOutput;

    public PeripheralConfiguration(int magCardOutput) {
        this.magCardOutput = magCardOutput;
    }

    public int getMagCardOutput() {
        return magCardOutput;
    }

    public void setMagCardOutput(int magCardOutput) {
        this.magCardOutput = magCardOutput;
    }
}
