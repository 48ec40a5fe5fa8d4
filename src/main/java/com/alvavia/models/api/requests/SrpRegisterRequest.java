/*
 * Message tagged SRP_REGISTER and marked with SrpInterface, carrying a name, a salt and a verifier
 * as strings.
 */
package com.alvavia.models.api.requests;

import com.alvavia.models.api.eventinterface.SrpInterface;
import com.alvavia.models.commands.JsonType;

public class SrpRegisterRequest extends MessageSuperObject implements SrpInterface {
    private String n;
    private String s;
    private String v;

    /**
     * Maps name to n, gSalt to s and gVerifier to v.
     */
    public SrpRegisterRequest(String name, String gSalt, String gVerifier) {
        this.n = name;
        this.s = gSalt;
        this.v = gVerifier;
    }

    /**
     * Name-only form, in which s and v stay null.
     */
    public SrpRegisterRequest(String n) {
        this.n = n;
    }

    /**
     * Leaves all three fields null.
     */
    public SrpRegisterRequest() {

    }

    public String getN() {
        return n;
    }

    public String getS() {
        return s;
    }

    public String getV() {
        return v;
    }

    @Override
    protected JsonType setObjectType() {
        return JsonType.SRP_REGISTER;
    }
}
