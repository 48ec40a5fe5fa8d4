/*
 * Message tagged VALUE_DISPLAY carrying one nullable Boolean, im, which the constructor receives
 * as imperial.
 */
package com.alvavia.models.api.requests;

import com.alvavia.models.commands.JsonType;

public class ValueDisplayChangeRequest extends MessageSuperObject {
    @Override
    protected JsonType setObjectType() {
        return JsonType.VALUE_DISPLAY;
    }

    private Boolean im;

    public ValueDisplayChangeRequest(Boolean imperial) {
        this.im = imperial;
    }

    public ValueDisplayChangeRequest() {

    }

    /**
     * Returns null after the empty constructor if setIm was never called, so unboxing the result
     * directly would throw.
     */
    public Boolean getImValue() {
        return im;
    }

    public void setIm(Boolean im) {
        this.im = im;
    }
}
