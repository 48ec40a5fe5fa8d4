/*
 * Message tagged SRP_STEP2_REQUEST and marked with SrpInterface, holding either a with proof m1,
 * or a single value m2, all as BigInteger.
 */
package com.alvavia.models.api.requests;

import com.alvavia.models.api.eventinterface.SrpInterface;
import com.alvavia.models.commands.JsonType;

import java.math.BigInteger;

public class SrpStep2Request extends MessageSuperObject implements SrpInterface {
    private BigInteger a;
    private BigInteger m1;
    private BigInteger m2;

    public SrpStep2Request(BigInteger gPubA, BigInteger gProofM1) {
        this.a = gPubA;
        this.m1 = gProofM1;
    }

    /**
     * Sets only m2, so a and m1 stay null, just as m2 stays null in the two-argument form; nothing
     * checks which form was built.
     */
    public SrpStep2Request(BigInteger m2) {
        this.m2 = m2;
    }

    public SrpStep2Request() {

    }

    public BigInteger getA() {
        return a;
    }

    public BigInteger getM1() {
        return m1;
    }

    public BigInteger getM2() {
        return m2;
    }

    @Override
    protected JsonType setObjectType() {
        return JsonType.SRP_STEP2_REQUEST;
    }
}
