/*
 * Holds one workout's recording details as fixed values: the constructor sets every field once and
 * only getters follow, so a Metadata object never changes after it is built. It is matched to its
 * workout by dateLong, the same key the logbook pieces and graph samples of that workout carry.
 */
package com.briviren.data;

//___________________________________________________________________________
// Where a workout was recorded (app, monitor, phone), a row of the metadata table. The workout
// is found by dateLong.
public class Metadata {
	/**
	 * Set by the constructor but without a getter, so id cannot be read back from outside the
	 * class.
	 */
	private int id;
	private String date;
	private long dateLong;
	private String clientVersion;
	private String pmVersion;
	private String firmwareVersion;
	private String device;
	private String deviceOS;
	private String deviceOSVersion;
	/**
	 * A free String with no format imposed by this class; whatever the caller passes is returned
	 * unchanged.
	 */
	private String other;
	//_______________________________________________________________________
	public String getDate() {
		return date;
	}
	//_______________________________________________________________________
	public long getDateLong() {
		return dateLong;
	}
	//_______________________________________________________________________
	public String getClientVersion() {
		return clientVersion;
	}
	//_______________________________________________________________________
	public String getPmVersion() {
		return pmVersion;
	}
	//_______________________________________________________________________
	public String getFirmwareVersion() {
		return firmwareVersion;
	}
	//_______________________________________________________________________
	public String getDevice() {
		return device;
	}
	//_______________________________________________________________________
	public String getDeviceOS() {
		return deviceOS;
	}
	//_______________________________________________________________________
	public String getDeviceOSVersion() {
		return deviceOSVersion;
	}
	//_______________________________________________________________________
	public String getOther() {
		return other;
	}
	//_______________________________________________________________________
	public Metadata(int id,
					String date,
					long dateLong,
					String clientVersion,
					String pmVersion,
					String firmwareVersion,
					String device,
					String deviceOS,
					String deviceOSVersion,
					String other) {
		// Arguments are stored as given, without checks, so null or empty Strings pass straight
		// through to the getters.
		this.id = id;
		this.date = date;
		this.dateLong = dateLong;
		this.clientVersion = clientVersion;
		this.pmVersion = pmVersion;
		this.firmwareVersion = firmwareVersion;
		this.device = device;
		this.deviceOS = deviceOS;
		this.deviceOSVersion = deviceOSVersion;
		this.other = other;
	}
}
