/*
 * Realm row for one sensor snapshot. It holds a date string and nullable readings for co2, co,
 * dust, humidity, temperature and voc, plus the extra co22, co23, voc2 and voc3 values. It also
 * has matching integer Q codes and control fields for mode, motor speed, rpm, selected sensor and
 * base value. Each of those fields is boxed, so it stays null until its setter runs. A row is
 * filled through the setters, checked with isFull and emptied with clear for reuse.
 */
package com.alvavia.purifylcd.db.models;

import io.realm.RealmObject;
import io.realm.annotations.Index;
import io.realm.annotations.PrimaryKey;

public class SensorDataTable extends RealmObject implements IdInterface {

    /**
     * Indexed primary key that no constructor sets; it is 0 until setId assigns it.
     */
    @PrimaryKey
    @Index
    public long id;

    public String date;
    public Double co2;
    public Integer co2Q;
    public Double co22;
    public Double co23;
    public Double co;
    public Integer coQ;
    public Double dust;
    public Integer dustQ;
    public Double humidity;
    public Integer humidQ;
    public Double temperature;
    public Integer tempQ;
    public Double voc;
    public Integer vocQ;
    public Double voc2;
    public Double voc3;
    public Integer mode;
    public Integer motorSpeed;
    public Integer rpm;
    public Integer selectedSensor;
    public Integer baseValue;

    /**
     * Returns true only when fifteen fields are non-null: the six main readings, their six Q
     * codes, mode, motorSpeed and rpm. co22, co23, voc2, voc3, selectedSensor, baseValue and date
     * are not checked, so a row lacking them still counts as full.
     */
    public boolean isFull() {
        return dust != null && humidity != null && temperature != null && voc != null && co2 != null &&
                co != null && coQ != null && dustQ != null && humidQ != null && vocQ != null && tempQ != null
                && co2Q != null && mode != null && motorSpeed != null && rpm != null;
    }

    /**
     * Nulls every reading, Q code and control field but leaves id and date alone. After this call
     * isFull returns false, while the row keeps its key and date string.
     */
    public void clear() {
        dust = null;
        humidity = null;
        temperature = null;
        voc = null;
        co2 = null;
        co22 = null;
        co23 = null;
        co = null;
        voc2 = null;
        voc3 = null;
        coQ = null;
        dustQ = null;
        humidQ = null;
        vocQ = null;
        tempQ = null;
        co2Q = null;
        mode = null;
        motorSpeed = null;
        rpm = null;
        selectedSensor = null;
        baseValue = null;
    }

    /**
     * Reading setters take a primitive double that is boxed on assignment, so they can never store
     * null; only clear resets these fields.
     */
    public void setDust(double dust) {
        this.dust = dust;
    }

    public void setHumidity(double humidity) {
        this.humidity = humidity;
    }

    public void setTemperature(double temperature) {
        this.temperature = temperature;
    }

    public void setVoc(double voc) {
        this.voc = voc;
    }

    public void setCo2(double co2) {
        this.co2 = co2;
    }

    public void setCo(double co) {
        this.co = co;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setVoc2(double voc2) {
        this.voc2 = voc2;
    }

    public void setCo22(double co22) {
        this.co22 = co22;
    }

    public void setVoc3(double voc3) {
        this.voc3 = voc3;
    }

    public void setCo23(double co23) {
        this.co23 = co23;
    }

    /**
     * Q-code and control setters take Integer, so passing null empties that field, and isFull then
     * returns false if it checks that field.
     */
    public void setCoQ(Integer coQ) {
        this.coQ = coQ;
    }

    public void setDustQ(Integer dustQ) {
        this.dustQ = dustQ;
    }

    public void setHumidQ(Integer humidQ) {
        this.humidQ = humidQ;
    }

    public void setVocQ(Integer vocQ) {
        this.vocQ = vocQ;
    }

    public void setTempQ(Integer tempQ) {
        this.tempQ = tempQ;
    }

    public void setCo2Q(Integer co2Q) {
        this.co2Q = co2Q;
    }

    public void setMode(Integer mode) {
        this.mode = mode;
    }

    public void setMotorSpeed(Integer motorSpeed) {
        this.motorSpeed = motorSpeed;
    }

    public void setRpm(Integer rpm) {
        this.rpm = rpm;
    }

    public void setSelectedSensor(Integer selectedSensor) {
        this.selectedSensor = selectedSensor;
    }

    public void setBaseValue(Integer baseValue) {
        this.baseValue = baseValue;
    }

    @Override
    public void setId(long id) {
        this.id = id;
    }

    /**
     * Getters return the boxed value as stored; unboxing a null result throws
     * NullPointerException.
     */
    public String getDate() {
        return date;
    }

    public Double getCo() {
        return co;
    }

    public Double getDust() {
        return dust;
    }

    public Double getHumidity() {
        return humidity;
    }

    public Double getVoc() {
        return voc;
    }

    public Double getTemperature() {
        return temperature;
    }

    public Double getCo2() {
        return co2;
    }

    public Integer getCoQ() {
        return coQ;
    }

    public Integer getDustQ() {
        return dustQ;
    }

    public Integer getHumidQ() {
        return humidQ;
    }

    public Integer getVocQ() {
        return vocQ;
    }

    public Integer getTempQ() {
        return tempQ;
    }

    public Integer getCo2Q() {
        return co2Q;
    }

    public Integer getMode() {
        return mode;
    }

    public Integer getMotorSpeed() {
        return motorSpeed;
    }

    public Integer getRpm() {
        return rpm;
    }

    public Integer getSelectedSensor() {
        return selectedSensor;
    }

    public Integer getBaseValue() {
        return baseValue;
    }
}
