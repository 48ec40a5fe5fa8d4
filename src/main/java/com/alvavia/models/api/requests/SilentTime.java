/*
 * Message tagged SILENT_TIME holding fr and to as nullable Integers, plus an on value.
 */
package com.alvavia.models.api.requests;

import com.alvavia.models.commands.JsonType;

public class SilentTime extends MessageSuperObject {
	private Integer fr;
	private Integer to;
    /**
     * Neither constructor sets this field, so it stays null until setOn is called.
     */
    private Integer on;

	/**
	 * Leaves fr, to and on all null.
	 */
	public SilentTime() {

	}

	public SilentTime(Integer fr, Integer to) {
		this.fr = fr;
		this.to = to;
	}

    public Integer getOn() {
        return on;
    }

    public void setOn(Integer on) {
        this.on = on;
    }

    @Override
    protected JsonType setObjectType() {
        return JsonType.SILENT_TIME;
    }

    public Integer getFr() {
        return fr;
    }

    public void setFr(Integer fr) {
        this.fr = fr;
    }

    public Integer getTo() {
        return to;
    }

    public void setTo(Integer to) {
        this.to = to;
    }

}
