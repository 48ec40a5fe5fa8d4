/*
 * Declares Realm accessor pairs for one row with a long id and a String date. Each of the Double
 * readings voc, co, dust, humidity, temperature and co2 has a Q-suffixed Integer beside it. The
 * row also has further Integers (mode, rpm, motorSpeed, selectedSensor and baseValue) and the
 * extra Doubles voc2, voc3, co22 and co23.
 */
package io.realm;

public interface SensorDataTableRealmProxyInterface {
    /**
     * Every field except id is a boxed type or String, so any of them may be null and callers must
     * check before unboxing.
     */
    public Integer realmGet$mode();
    public void realmSet$mode(Integer value);
    /**
     * date is stored as a String rather than a Date, so sorting or comparing by it works on text,
     * not on time.
     */
    public String realmGet$date();
    public void realmSet$date(String value);
    public Integer realmGet$rpm();
    public void realmSet$rpm(Integer value);
    public Integer realmGet$vocQ();
    public void realmSet$vocQ(Integer value);
    public Integer realmGet$coQ();
    public void realmSet$coQ(Integer value);
    public Integer realmGet$dustQ();
    public void realmSet$dustQ(Integer value);
    public Integer realmGet$humidQ();
    public void realmSet$humidQ(Integer value);
    public Integer realmGet$tempQ();
    public void realmSet$tempQ(Integer value);
    public Integer realmGet$co2Q();
    public void realmSet$co2Q(Integer value);
    public Double realmGet$voc();
    public void realmSet$voc(Double value);
    public Double realmGet$co();
    public void realmSet$co(Double value);
    public Double realmGet$dust();
    public void realmSet$dust(Double value);
    public Double realmGet$humidity();
    public void realmSet$humidity(Double value);
    public Double realmGet$temperature();
    public void realmSet$temperature(Double value);
    public Double realmGet$co2();
    public void realmSet$co2(Double value);
    /**
     * id is the only primitive field, so it can never be null.
     */
    public long realmGet$id();
    public void realmSet$id(long value);
    public Integer realmGet$motorSpeed();
    public void realmSet$motorSpeed(Integer value);
    /**
     * voc2 and voc3 sit beside voc, and co22 and co23 beside co2, with each one read and written
     * through its own accessor pair.
     */
    public Double realmGet$voc2();
    public void realmSet$voc2(Double value);
    public Double realmGet$voc3();
    public void realmSet$voc3(Double value);
    public Double realmGet$co22();
    public void realmSet$co22(Double value);
    public Double realmGet$co23();
    public void realmSet$co23(Double value);
    public Integer realmGet$selectedSensor();
    public void realmSet$selectedSensor(Integer value);
    public Integer realmGet$baseValue();
    public void realmSet$baseValue(Integer value);
}
