/*
 * Groups device identification and hardware and firmware details into one object, and the
 * constructor copies its twelve arguments into the matching private fields in order. Some values
 * are Strings and others ints, so stmHwv is an int while stmSwv is a String.
 */
package com.alvavia.purifylcd.events;

public class GrafanaAnalyticsObject {
    private String mac;
    private String uuid;
    private String bt;
    private String aHwv;
    private int stmHwv;
    private int coHwConf;
    private int coPcbVers;
    private int coFwMajor;
    private int coFwMinor;
    private int coCalib;
    private String stmSwv;
    private String inc;

    /**
     * Argument order matters: stmHwv through coCalib are six adjacent int parameters, so swapping
     * two of them still compiles and stores the values in the wrong fields.
     */
    public GrafanaAnalyticsObject(String mac,
                                  String uuid,
                                  String bt,
                                  String aHwv,
                                  int stmHwv,
                                  int coHwConf,
                                  int coPcbVers,
                                  int coFwMajor,
                                  int coFwMinor,
                                  int coCalib,
                                  String stmSwv,
                                  String inc) {
        this.mac = mac;
        this.uuid = uuid;
        this.bt = bt;
        this.aHwv = aHwv;
        this.stmHwv = stmHwv;
        this.coHwConf = coHwConf;
        this.coPcbVers = coPcbVers;
        this.coFwMajor = coFwMajor;
        this.coFwMinor = coFwMinor;
        this.coCalib = coCalib;
        this.stmSwv = stmSwv;
        this.inc = inc;
    }
}
