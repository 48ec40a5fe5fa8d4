/*
 * Message tagged SRP_STEP1_REQUEST and marked with SrpInterface, built in one of two shapes: a
 * name alone, or a BigInteger b with salt s.
 */
package com.alvavia.models.api.requests;

import com.alvavia.models.api.eventinterface.SrpInterface;
import com.alvavia.models.commands.JsonType;

import java.math.BigInteger;

public class SrpStep1Request extends MessageSuperObject implements SrpInterface {
    private BigInteger b;
    private BigInteger s;
    private String n;

    public SrpStep1Request(String name) {
        this.n = name;
    }

    /**
     * Leaves n null, just as the name constructor leaves b and s null; nothing records or checks
     * which shape was built.
     */
    public SrpStep1Request(BigInteger gPubB, BigInteger gSalt) {
        this.b = gPubB;
        this.s = gSalt;
    }

    public SrpStep1Request() {

    }

    public BigInteger getB() {
        return b;
    }

    public BigInteger getS() {
        return s;
    }

    public String getN() {
        return n;
    }

    @Override
    protected JsonType setObjectType() {
        return JsonType.SRP_STEP1_REQUEST;
    }
}
