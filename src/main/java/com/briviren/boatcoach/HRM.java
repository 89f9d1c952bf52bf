/*
 * Holds a Bluetooth adapter and a MAC ID string, fixed by private setters in the constructor and
 * read through getters.
 */
package com.briviren.boatcoach;

import android.bluetooth.BluetoothAdapter;

public class HRM 
{
	private BluetoothAdapter adapter; 
    private String bhMacID;
    
	public HRM(BluetoothAdapter adapter, String bhMacID) 
	{
		setAdapter(adapter);
		setBhMacID(bhMacID);
	}
	
	private void setAdapter(BluetoothAdapter adapter)
	{
		this.adapter = adapter;
	}

	
	public BluetoothAdapter getAdapter() {
		return adapter;
	}

	private void setBhMacID(String bhMacID) {
		this.bhMacID = bhMacID;
	}

	public String getbhMacID() {
		return bhMacID;
	}
    

}
