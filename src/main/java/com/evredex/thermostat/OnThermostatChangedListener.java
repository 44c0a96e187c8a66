/*
 * Receives thermostat control events, where onValueChanged gets 0 for the day target, 1 for the
 * night target and 2 for the mode.
 */
package com.evredex.thermostat;

public interface OnThermostatChangedListener 
{
	public void onValueChanged(int type);
	public void onPressed();
}
