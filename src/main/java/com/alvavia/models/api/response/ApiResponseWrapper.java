/*
 * Holds one typed API message, which is set only in the constructor, and a flag that stays false
 * until setIgnoreInBleChanel is called.
 */
package com.alvavia.models.api.response;

import com.alvavia.models.api.requests.MessageSuperObject;

/**
 * A wrapper that wraps a response returned from the API.
 */
public class ApiResponseWrapper<T extends MessageSuperObject>{

    private T response;

    private boolean ignoreInBleChanel;

    public ApiResponseWrapper(T response){
        this.response=response;
    }

    public T getResponse(){
        return response;
    }

    public boolean isIgnoreInBleChanel() {
        return ignoreInBleChanel;
    }

    public void setIgnoreInBleChanel(boolean ignoreInBleChanel) {
        this.ignoreInBleChanel = ignoreInBleChanel;
    }
}
