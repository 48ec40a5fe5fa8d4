/*
 * LED setup message holding one nullable Boolean e, which is also public. isE returns the boxed
 * value, so a null e comes back as null.
 */
package com.alvavia.models.api.requests;

import com.alvavia.models.commands.JsonType;

public class LedSetupRequest extends MessageSuperObject {

    public Boolean e;

    public LedSetupRequest(Boolean set) {
        this.e = set;
    }

    public Boolean isE() {
        return e;
    }

    public void setE(Boolean e) {
        this.e = e;
    }

    @Override
    protected JsonType setObjectType() {
        return JsonType.SETUP_LED;
    }

}
