/*
 * Carries an error text as a message object whose type is always ERROR.
 */
package com.alvavia.models.api.response;

import com.alvavia.models.api.requests.MessageSuperObject;
import com.alvavia.models.commands.JsonType;

/**
 * Indicate error response.
 * {@link com.alvavia.models.commands.JsonType#ERROR}
 */
public class ErrorResponse extends MessageSuperObject {

    private String m;

    public ErrorResponse(String message) {
        this.m = message;
        // Every ErrorResponse is built with r set to 1, which ErrorBoardResponse does not do.
        setR(1);
    }

    public String getM() {
        return m;
    }

    /**
     * @return {@link com.alvavia.models.commands.JsonType#ERROR}
     */
    @Override protected JsonType setObjectType() {
        return JsonType.ERROR;
    }
}
