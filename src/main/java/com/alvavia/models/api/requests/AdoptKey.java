/*
 * Wraps one key string in the public field k, set by the constructor, and reports its type as
 * JsonType.ADOPT_KEY.
 */
package com.alvavia.models.api.requests;

import com.alvavia.models.commands.JsonType;

public class AdoptKey extends MessageSuperObject {
    public AdoptKey(String key) {
        this.k = key;
    }

    public String getK() {
        return k;
    }

    public String k;
    @Override
    protected JsonType setObjectType() {
        return JsonType.ADOPT_KEY;
    }
}
