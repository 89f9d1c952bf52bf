/*
 * Listens to a Bluetooth link from the Zephyr HxMBT library and forwards each heart-rate reading
 * to a handler. On Connected it wraps the client's comms in a ZephyrProtocol and registers a
 * packet listener. Only packets whose message id matches HR_SPD_DIST_PACKET are decoded, and their
 * heart rate is posted to newHandler as a message with what 0x100 and the value as a decimal
 * string under "HeartRate".
 */
package com.briviren.boatcoach;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import zephyr.android.HxMBT.BTClient;
import zephyr.android.HxMBT.ConnectListenerImpl;
import zephyr.android.HxMBT.ConnectedEvent;
import zephyr.android.HxMBT.ZephyrPacketArgs;
import zephyr.android.HxMBT.ZephyrPacketEvent;
import zephyr.android.HxMBT.ZephyrPacketListener;
import zephyr.android.HxMBT.ZephyrProtocol;

//__________________________________________________________________
public class NewConnectedListener extends ConnectListenerImpl
{
	private Handler newHandler;
	private Handler oldHandler;

	private int HR_SPD_DIST_PACKET = 0x26;
	/**
	 * The receiving handler must check for this what value to pick out heart-rate messages.
	 */
	private final int HEART_RATE = 0x100;

	private ConnectListenerImpl.HRSpeedDistPacketInfo HRSpeedDistPacket = new ConnectListenerImpl.HRSpeedDistPacketInfo();

	//__________________________________________________________________
	public NewConnectedListener(Handler handler,Handler _NewHandler) 
	{
		super(handler, null);
		oldHandler = handler;
		newHandler = _NewHandler;
	}

	//__________________________________________________________________
	@Override
	public void Connected(ConnectedEvent<BTClient> eventArgs) 
	{
		ZephyrProtocol _protocol = new ZephyrProtocol(eventArgs.getSource().getComms());
		_protocol.addZephyrPacketEventListener(new ZephyrPacketListener() 
		{
			@Override
			public void ReceivedPacket(ZephyrPacketEvent eventArgs) 
			{
				ZephyrPacketArgs msg = eventArgs.getPacket();

				msg.getNumRvcdBytes();

				// Heart rate, speed and distance packet
				if (HR_SPD_DIST_PACKET == (msg.getMsgID()))
				{
					byte[] DataArray = msg.getBytes(); 	  
					byte HRate = HRSpeedDistPacket.GetHeartRate(DataArray);

					Message heartRateMessage = newHandler.obtainMessage(HEART_RATE);

					Bundle bundle = new Bundle();
					// The byte is turned into text, so the receiver must parse it back; packets of
					// any other type are dropped silently.
					bundle.putString("HeartRate",String.valueOf(HRate));
					heartRateMessage.setData(bundle);
					newHandler.sendMessage(heartRateMessage);
				}


			}
		});

	}
};
