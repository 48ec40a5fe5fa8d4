/*
 * Carries an error text as a message object whose type is always ERROR_NO_CONNECTION_TO_BOARD.
 */
package com.alvavia.models.api.response;

import com.alvavia.models.api.requests.MessageSuperObject;
import com.alvavia.models.commands.JsonType;

/**
 * Indicate error response from board.
 * {@link com.alvavia.models.commands.JsonType#ERROR_NO_CONNECTION_TO_BOARD}
 */
public class ErrorBoardResponse extends MessageSuperObject {

    private String m;

    public ErrorBoardResponse(String message) {
        this.m = message;
    }

    public String getM() {
        return m;
    }

    /**
     * @return {@link com.alvavia.models.commands.JsonType#ERROR_NO_CONNECTION_TO_BOARD}
     */
    @Override protected JsonType setObjectType() {
        // Unlike ErrorResponse, the constructor does not call setR, so r keeps whatever value
        // MessageSuperObject gives it.
        return JsonType.ERROR_NO_CONNECTION_TO_BOARD;
    }
}
