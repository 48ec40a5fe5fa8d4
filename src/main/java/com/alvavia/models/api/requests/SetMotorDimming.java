/*
 * Message tagged SET_MOTOR_DIMMING holding one public short, d; the empty constructor leaves d at
 * zero.
 */
package com.alvavia.models.api.requests;

import com.alvavia.models.commands.JsonType;

public class SetMotorDimming extends MessageSuperObject {
    public short d;

    public SetMotorDimming(short d) {
        this.d = d;
    }
    public SetMotorDimming() {
        
    }

    @Override
    protected JsonType setObjectType() {
        return JsonType.SET_MOTOR_DIMMING;
    }
}
