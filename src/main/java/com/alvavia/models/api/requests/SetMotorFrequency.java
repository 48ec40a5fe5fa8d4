/*
 * Message tagged SET_MOTOR_FREQUENCY with one public byte, f, defaulting to zero.
 */
package com.alvavia.models.api.requests;

import com.alvavia.models.commands.JsonType;

public class SetMotorFrequency extends MessageSuperObject {
    public byte f;

    @Override
    protected JsonType setObjectType() {
        return JsonType.SET_MOTOR_FREQUENCY;
    }
}
