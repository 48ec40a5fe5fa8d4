/*
 * Message tagged SET_BLUETOOTH_STATE_REQUEST carrying one on/off flag.
 */
package com.alvavia.models.api.requests;

import com.alvavia.models.commands.JsonType;

public class SetBluetoothStateRequest extends MessageSuperObject {
    /**
     * Kept as int 1 or 0 rather than boolean, and isOn reports true only for 1.
     */
    private int on;

    public SetBluetoothStateRequest(boolean on) {
        this.on = on ? 1 : 0;
    }

    public boolean isOn() {
        return on == 1;
    }

    public void setOn(boolean on) {
        this.on = on ? 1 : 0;
    }


    @Override
    protected JsonType setObjectType() {
        return JsonType.SET_BLUETOOTH_STATE_REQUEST;
    }
}
