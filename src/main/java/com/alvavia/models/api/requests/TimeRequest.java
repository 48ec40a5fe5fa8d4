/*
 * Message tagged TIME carrying a Unix time and a time zone id string.
 */
package com.alvavia.models.api.requests;

import com.alvavia.models.commands.JsonType;

import java.util.TimeZone;

public class TimeRequest extends MessageSuperObject {
	private String tZ;
	private Long uT;

	@Override
	protected JsonType setObjectType() {
		return JsonType.TIME;
	}

	public TimeRequest() {	}

	public Long getUnixTime() { return uT;	}
	public String getTimeZoneId() {	
		String tz = null;
		if (tZ != null) {
			// TimeZone.getTimeZone falls back to GMT for an id it does not recognise, so an
			// unknown name comes back as "GMT". Null is returned only when no zone was set.
			TimeZone tmpTz = TimeZone.getTimeZone(tZ); 
			if (tmpTz != null) {
				tz = tmpTz.getID();
			}
		}
		return tz;	
	}

	public void setUnixTime(Long uT) {
		this.uT = uT;
	}
	
	public void setTimeZone(String tzDb) {
		this.tZ = tzDb;
	}
}
