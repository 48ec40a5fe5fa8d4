/*
 * Carries minimum and maximum bounds for eight sensor readings as a message tagged RANGE_REQUEST.
 * The public setValues(byte) fills them by passing fixed constants to the private sixteen-argument
 * setValues. Each getter returns its bound as stored, with no check that it was set, so any of
 * them may return null.
 */
package com.alvavia.models.api.requests;

import com.alvavia.models.commands.JsonType;

public class RangeRequest extends MessageSuperObject {
    /**
     * Fields come in pairs, minimum first and maximum second: the first name of each pair ends in
     * n and the second in x, in the same order as the private setValues arguments.
     */
    private Integer rpn, rpx;
    private Integer dln, dlx;
    private Integer c2n, c2x;
    private Integer vcn, vcx;
    private Integer tpn, tpx;
    private Integer hdn, hdx;
    private Integer con, cox;
    private Integer lxn, lxx;


    /**
     * Arguments go minimum then maximum for each pair, in the same order as the field
     * declarations. All are Integer, so swapping two arguments silently swaps bounds.
     */
    private void setValues(Integer rpmMin, Integer rpmMax, Integer dMin, Integer dMax, Integer co2Min, Integer co2Max, Integer voc2Min, Integer voc2Max, Integer tMin, Integer tMax, Integer hMin, Integer hMax, Integer coMin, Integer coMax, Integer lMin, Integer lMax) {
        this.rpn = rpmMin;
        this.rpx = rpmMax;
        this.dln = dMin;
        this.dlx = dMax;
        this.c2n = co2Min;
        this.c2x = co2Max;
        this.vcn = voc2Min;
        this.vcx = voc2Max;
        this.tpn = tMin;
        this.tpx = tMax;
        this.hdn = hMin;
        this.hdx = hMax;
        this.con = coMin;
        this.cox = coMax;
        this.lxn = lMin;
        this.lxx = lMax;
    }

    // Only model 1 has known sensor ranges; other models leave all values unset.
    public void setValues(byte purifiModel) {
        if(purifiModel == 1) {
            // The fifth pair (tpn, tpx) is the only one with a negative bound, -4000 to 10000. The
            // last pair (lxn, lxx) spans the widest range, 0 to 128000.
            setValues(0, 6000, 0, 30000, 0, 10000, 0, 10000, -4000, 10000, 0, 10000, 0, 10000, 0, 128000);
        }
    }

    @Override
    protected JsonType setObjectType() {
        return JsonType.RANGE_REQUEST;
    }

    public Integer getTpn() {
        return tpn;
    }

    public Integer getHdn() {
        return hdn;
    }

    public Integer getC2n() {
        return c2n;
    }

    public Integer getVcn() {
        return vcn;
    }

    public Integer getDln() {
        return dln;
    }

    public Integer getLxn() {
        return lxn;
    }

    public Integer getRpn() {
        return rpn;
    }

    public Integer getTpx() {
        return tpx;
    }

    public Integer getHdx() {
        return hdx;
    }

    public Integer getC2x() {
        return c2x;
    }

    public Integer getVcx() {
        return vcx;
    }

    public Integer getDlx() {
        return dlx;
    }

    public Integer getLxx() {
        return lxx;
    }

    public Integer getRpx() {
        return rpx;
    }

    public Integer getCon() {
        return con;
    }

    public Integer getCox() {
        return cox;
    }
}
