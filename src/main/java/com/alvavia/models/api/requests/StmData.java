/*
 * Message tagged GET_STM_DATA that holds nine byte values: a product id, hardware and firmware
 * version bytes for two parts named stm and co, and coCalib. All are set once in the constructor
 * and read through getters, with no setters.
 */
package com.alvavia.models.api.requests;

import com.alvavia.models.commands.JsonType;

public class StmData extends MessageSuperObject {
    public StmData(byte productId, byte stmHwv, byte stmFwMajor, byte stmFwMinor, byte coHwConf, byte coPcbVers, byte coFwMajor, byte coFwMinor, byte coCalib) {
        // productId is stored in pId, which getProductId returns. Every other argument goes into
        // the field of the same name.
        this.pId = productId;
        this.stmHwv = stmHwv;
        this.stmFwMajor = stmFwMajor;
        this.stmFwMinor = stmFwMinor;
        this.coHwConf = coHwConf;
        this.coPcbVers = coPcbVers;
        this.coFwMajor = coFwMajor;
        this.coFwMinor = coFwMinor;
        this.coCalib = coCalib;
    }
    /**
     * Java bytes are signed, so a value above 127 reads back negative (for example 200 reads as
     * -56), and a caller wanting the unsigned value must mask with 0xFF.
     */
    private byte stmHwv;
    private byte stmFwMajor;
    private byte stmFwMinor;
    private byte coHwConf;
    private byte coPcbVers;
    private byte coFwMajor;
    private byte coFwMinor;

    public byte getCoCalib() {
        return coCalib;
    }

    private byte coCalib;
    private byte pId;

    public byte getStmHwv() {
        return stmHwv;
    }

    public byte getStmFwMajor() {
        return stmFwMajor;
    }

    public byte getStmFwMinor() {
        return stmFwMinor;
    }

    public byte getCoHwConf() {
        return coHwConf;
    }

    public byte getCoPcbVers() {
        return coPcbVers;
    }

    public byte getCoFwMajor() {
        return coFwMajor;
    }

    public byte getCoFwMinor() {
        return coFwMinor;
    }

    public byte getProductId() {
        return pId;
    }

    @Override
    protected JsonType setObjectType() {
        return JsonType.GET_STM_DATA;
    }
}
