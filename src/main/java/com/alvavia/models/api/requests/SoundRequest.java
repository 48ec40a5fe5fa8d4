/*
 * Message tagged SOUND carrying one nullable Integer, lv; the no-argument constructor leaves it
 * null until setLv is called.
 */
package com.alvavia.models.api.requests;

import com.alvavia.models.commands.JsonType;

public class SoundRequest extends MessageSuperObject {
	@Override
	protected JsonType setObjectType() {
		return JsonType.SOUND;
	}

	private Integer lv;

	public SoundRequest(Integer lv) {
		this.lv = lv;
	}

	public SoundRequest() { }

	public Integer getLv() {
		return lv;
	}

	public void setLv(Integer lv) {
		this.lv = lv;
	}
}
