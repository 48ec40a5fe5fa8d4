/*
 * Payload-free message whose only content is the RESET_TO_TEST type tag.
 */
package com.alvavia.models.api.requests;

import com.alvavia.models.commands.JsonType;

public class ResetToTest extends MessageSuperObject {
    @Override
    protected JsonType setObjectType() {
        return JsonType.RESET_TO_TEST;
    }
}
