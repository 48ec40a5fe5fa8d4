/*
 * Holds one sensor message as nullable Integer fields: twelve readings, twelve settings that the
 * long constructor fills from its ...Min and ...Max parameters, and four percent fields.
 * checkEqualsAddNew is the core. The receiving instance keeps the last known values, and each
 * incoming GetSensor is merged into it. Unchanged fields are stripped from the incoming object, so
 * what is returned carries only the differences. setObjectType gives the superclass the
 * JsonType.GET_SENSOR constant.
 */
package com.alvavia.models.api.requests;

import com.alvavia.models.commands.JsonType;

/**
 * model for readings and settings of a sensor
 */
public class GetSensor extends MessageSuperObject{

    //readings
    public Integer co;
    /**
     * Reading fields stay null until a constructor, a setter or checkEqualsAddNew assigns them. A
     * null stored field accepts any incoming value in the merge.
     */
    public Integer tp;
    public Integer tpip;
    public Integer hd;
    public Integer c2;
    public Integer vc;
    public Integer dl;
    public Integer lx;
    public Integer rm;
    public Integer ax;
    public Integer aq;
    public Integer et;


    //settings
    public Integer tpsn;
    /**
     * The twelve-argument constructor leaves these fields null, so the first merge into such an
     * instance copies whatever settings arrive.
     */
    public Integer tpsx;
    public Integer hdsn;
    public Integer hdsx;
    public Integer c2sn;
    public Integer c2sx;
    public Integer vcsn;
    public Integer vcsx;
    public Integer dlsn;
    public Integer dlsx;
    public Integer lxsn;
    public Integer lxsx;

    /**
     * Leaves every field null, so the first checkEqualsAddNew call on this instance copies all
     * incoming fields and strips none of them.
     */
    public GetSensor(){}

    //constructor without settings
    public GetSensor(Integer carbonMonoxide,
                     Integer temperature,
                     Integer temperatureIp,
                     Integer humidity,
                     Integer carbonDioxide,
                     Integer voc,
                     Integer dust,
                     Integer lux,
                     Integer rpm,
                     Integer accelX,
                     Integer airQuality,
                     Integer eventTime){
        // Sets the twelve readings in parameter order, while the settings and the four percent
        // fields stay null.
        this.co = carbonMonoxide;
        this.tp = temperature;
        this.tpip = temperatureIp;
        this.hd = humidity;
        this.c2 = carbonDioxide;
        this.vc = voc;
        this.dl = dust;
        this.lx = lux;
        this.rm = rpm;
        this.ax = accelX;
        this.aq = airQuality;
        this.et = eventTime;
    }

    //constructor with settings
    public GetSensor(Integer carbonMonoxide,
                     Integer temperature,
                     Integer temperatureIp,
                     Integer humidity,
                     Integer carbonDioxide,
                     Integer voc,
                     Integer dust,
                     Integer lux,
                     Integer rpm,
                     Integer accelX,
                     Integer airQuality,
                     Integer eventTime,
                     Integer temperatureMin,
                     Integer temperatureMax,
                     Integer humidityMin,
                     Integer humidityMax,
                     Integer carbonDioxideMin,
                     Integer carbonDioxideMax,
                     Integer vocMin,
                     Integer vocMax,
                     Integer dustMin, Integer dustMax, Integer luxMin, Integer luxMax, Integer dustPercent, Integer vocPercent, Integer coPercent, Integer co2Percent) {
        // All 28 parameters are Integer, so a swapped pair of arguments still compiles and
        // silently lands in the wrong field.
        this.co = carbonMonoxide;
        this.tp = temperature;
        this.tpip = temperatureIp;
        this.hd = humidity;
        this.c2 = carbonDioxide;
        this.vc = voc;
        this.dl = dust;
        this.lx = lux;
        this.rm = rpm;
        this.ax = accelX;
        this.aq = airQuality;
        this.et = eventTime;
        this.tpsn = temperatureMin;
        this.tpsx = temperatureMax;
        this.hdsn = humidityMin;
        this.hdsx = humidityMax;
        this.c2sn = carbonDioxideMin;
        this.c2sx = carbonDioxideMax;
        this.vcsn = vocMin;
        this.vcsx = vocMax;
        this.dlsn = dustMin;
        this.dlsx = dustMax;
        this.lxsn = luxMin;
        this.lxsx = luxMax;
        // The last four parameters go to dP, vP, cP and c2P in that order, and those fields are
        // declared further down the class.
        this.dP = dustPercent;
        this.vP = vocPercent;
        this.cP = coPercent;
        this.c2P = co2Percent;
    }

    public Integer getTp() {
        return tp;
    }

    public Integer getHd() {
        return hd;
    }

    public Integer getC2() {
        return c2;
    }

    public Integer getVc() {
        return vc;
    }

    public Integer getDl() {
        return dl;
    }

    public Integer getLx() {
        return lx;
    }

    /**
     * getRp and setRp read and write the field rm.
     */
    public Integer getRp() {
        return rm;
    }

    public Integer getTpsn() {
        return tpsn;
    }

    public Integer getTpsx() {
        return tpsx;
    }

    public Integer getHdsn() {
        return hdsn;
    }

    public Integer getHdsx() {
        return hdsx;
    }

    public Integer getC2sn() {
        return c2sn;
    }

    public Integer getC2sx() {
        return c2sx;
    }

    public Integer getVcsn() {
        return vcsn;
    }

    public Integer getVcsx() {
        return vcsx;
    }

    public Integer getDlsn() {
        return dlsn;
    }

    public Integer getDlsx() {
        return dlsx;
    }

    public Integer getLxsn() {
        return lxsn;
    }

    public Integer getLxsx() {
        return lxsx;
    }

    /**
     * Setters write fields directly without merging, so a later checkEqualsAddNew compares against
     * whatever was set here.
     */
    public void setTp(Integer temperature) {
        this.tp = temperature;
    }

    public void setHd(Integer humidity) {
        this.hd = humidity;
    }

    public void setC2(Integer carbonDioxide) {
        this.c2 = carbonDioxide;
    }

    public void setVc(Integer voc) {
        this.vc = voc;
    }

    public void setDl(Integer dust) {
        this.dl = dust;
    }

    public void setLx(Integer lux) {
        this.lx = lux;
    }

    public void setRp(Integer rpm) {
        this.rm = rpm;
    }

    public void setTpsn(Integer temperatureMin) {
        this.tpsn = temperatureMin;
    }

    public void setTpsx(Integer temperatureMax) {
        this.tpsx = temperatureMax;
    }

    public void setHdsn(Integer humidityMin) {
        this.hdsn = humidityMin;
    }

    public void setHdsx(Integer humidityMax) {
        this.hdsx = humidityMax;
    }

    public void setC2sn(Integer carbonDioxideMin) {
        this.c2sn = carbonDioxideMin;
    }

    public void setC2sx(Integer carbonDioxideMax) {
        this.c2sx = carbonDioxideMax;
    }

    public void setVcsn(Integer vocMin) {
        this.vcsn = vocMin;
    }

    public void setVcsx(Integer vocMax) {
        this.vcsx = vocMax;
    }

    public void setDlsn(Integer dustMin) {
        this.dlsn = dustMin;
    }

    public void setDlsx(Integer dustMax) {
        this.dlsx = dustMax;
    }

    public void setLxsn(Integer luxMin) {
        this.lxsn = luxMin;
    }

    public void setLxsx(Integer luxMax) {
        this.lxsx = luxMax;
    }

    public Integer getAx() {
        return ax;
    }

    public Integer getAq() {
        return aq;
    }

    public Integer getEt() {
        return et;
    }

    public Integer getCo() {
        return co;
    }

    /**
     * These fields belong to the same state as the ones above and take part in checkEqualsAddNew,
     * but they have no getters or setters.
     */
    public Integer vP;
    public Integer dP;
    public Integer cP;
    public Integer c2P;

    // check if current values are different from new, set it
    // return GetSensor containing only new values
    public GetSensor checkEqualsAddNew(GetSensor tempSensor){

        // Each of the 28 blocks follows one rule. If the stored field is null, or the incoming
        // field is non-null and differs by equals, the stored field takes the incoming value and
        // the incoming field is kept; otherwise the incoming field is nulled. Example with stored
        // tp 21: an incoming 21 becomes null, an incoming 22 updates the stored value to 22 and
        // stays 22, and an incoming null leaves 21 stored and stays null.
        if(co == null || (tempSensor.co != null && !co.equals(tempSensor.co))){
            co = tempSensor.co;
        }else{
            tempSensor.co = null;
        }
        // equals is needed instead of == because boxed Integers outside the small cached range are
        // distinct objects even when equal in value.
        if(tp == null || (tempSensor.tp != null && !tp.equals(tempSensor.tp))){
            tp = tempSensor.tp;
        }else
            tempSensor.tp = null;

        if(tpip == null || (tempSensor.tpip != null && !tpip.equals(tempSensor.tpip))){
            tpip = tempSensor.tpip;
        }else
            tempSensor.tpip = null;

        if(hd == null || (tempSensor.hd != null && !hd.equals(tempSensor.hd))){
            hd = tempSensor.hd;
        }else
            tempSensor.hd = null;

        if(c2 == null || (tempSensor.c2 != null && !c2.equals(tempSensor.c2))){
            c2 = tempSensor.c2;
        }else
            tempSensor.c2 = null;

        if(vc == null || (tempSensor.vc != null && !vc.equals(tempSensor.vc))){
            vc = tempSensor.vc;
        }else
            tempSensor.vc = null;

        if(dl == null || (tempSensor.dl != null && !dl.equals(tempSensor.dl))){
            dl = tempSensor.dl;
        }else
            tempSensor.dl = null;

        if(lx == null || (tempSensor.lx != null && !lx.equals(tempSensor.lx))){
            lx = tempSensor.lx;
        }else
            tempSensor.lx = null;

        if(rm == null || (tempSensor.rm != null && !rm.equals(tempSensor.rm))){
            rm = tempSensor.rm;
        }else
            tempSensor.rm = null;

        // Settings follow the same rule, so an incoming null never clears a stored limit, and once
        // set a field cannot be reset to null through this method.
        if(tpsn == null || (tempSensor.tpsn != null && !tpsn.equals(tempSensor.tpsn))){
            tpsn = tempSensor.tpsn;
        }else
            tempSensor.tpsn = null;

        if(tpsx == null || (tempSensor.tpsx != null && !tpsx.equals(tempSensor.tpsx))){
            tpsx = tempSensor.tpsx;
        }else
            tempSensor.tpsx = null;

        if(hdsn == null || (tempSensor.hdsn != null && !hdsn.equals(tempSensor.hdsn))){
            hdsn = tempSensor.hdsn;
        }else
            tempSensor.hdsn = null;

        if(hdsx == null || (tempSensor.hdsx != null && !hdsx.equals(tempSensor.hdsx))){
            hdsx = tempSensor.hdsx;
        }else
            tempSensor.hdsx = null;

        if(c2sn == null || (tempSensor.c2sn != null && !c2sn.equals(tempSensor.c2sn))){
            c2sn = tempSensor.c2sn;
        }else
            tempSensor.c2sn = null;

        if(c2sx == null || (tempSensor.c2sx != null && !c2sx.equals(tempSensor.c2sx))){
            c2sx = tempSensor.c2sx;
        }else
            tempSensor.c2sx = null;

        if(vcsn == null || (tempSensor.vcsn != null && !vcsn.equals(tempSensor.vcsn))){
            vcsn = tempSensor.vcsn;
        }else
            tempSensor.vcsn = null;

        if(vcsx == null || (tempSensor.vcsx != null && !vcsx.equals(tempSensor.vcsx))){
            vcsx = tempSensor.vcsx;
        }else
            tempSensor.vcsx = null;

        if(dlsn == null || (tempSensor.dlsn != null && !dlsn.equals(tempSensor.dlsn))){
            dlsn = tempSensor.dlsn;
        }else
            tempSensor.dlsn = null;

        if(dlsx == null || (tempSensor.dlsx != null && !dlsx.equals(tempSensor.dlsx))){
            dlsx = tempSensor.dlsx;
        }else
            tempSensor.dlsx = null;

        if(lxsn == null || (tempSensor.lxsn != null && !lxsn.equals(tempSensor.lxsn))){
            lxsn = tempSensor.lxsn;
        }else
            tempSensor.lxsn = null;

        if(lxsx == null || (tempSensor.lxsx != null && !lxsx.equals(tempSensor.lxsx))){
            lxsx = tempSensor.lxsx;
        }else
            tempSensor.lxsx = null;

        // When both the stored and the incoming field are null, the first branch copies null over
        // null and the incoming field stays null, which gives the same result as stripping it.
        if(ax == null || (tempSensor.ax != null && !ax.equals(tempSensor.ax))){

            ax = tempSensor.ax;
        } else {
            tempSensor.ax = null;
        }

        if(aq == null || (tempSensor.aq != null && !aq.equals(tempSensor.aq))){

            aq = tempSensor.aq;
        }else
            tempSensor.aq = null;

        if(et == null || (tempSensor.et != null && !et.equals(tempSensor.et))){
            et = tempSensor.et;
        }else
            tempSensor.et = null;

        // The percent fields are merged the same way, so the long constructor's last four values
        // also count as changes.
        if(dP == null || (tempSensor.dP != null && !dP.equals(tempSensor.dP))){
            dP = tempSensor.dP;
        }else
            tempSensor.dP = null;

        if(vP == null || (tempSensor.vP != null && !vP.equals(tempSensor.vP))){
            vP = tempSensor.vP;
        }else
            tempSensor.vP = null;

        if(cP == null || (tempSensor.cP != null && !cP.equals(tempSensor.cP))){
            cP = tempSensor.cP;
        }else
            tempSensor.cP = null;

        if(c2P == null || (tempSensor.c2P != null && !c2P.equals(tempSensor.c2P))){
            c2P = tempSensor.c2P;
        }else
            tempSensor.c2P = null;

        // Returns the same object that was passed in, now mutated, so the caller's reference sees
        // the stripping too. A null tempSensor throws NullPointerException at the first block.
        return tempSensor;
    }

    /**
     * Hands the superclass the JsonType constant that marks this model as GET_SENSOR.
     */
    @Override
    protected JsonType setObjectType() {
        return JsonType.GET_SENSOR;
    }
}
