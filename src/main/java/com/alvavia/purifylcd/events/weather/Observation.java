/*
 * Gson-mapped weather observation that pairs descriptive fields, such as times, wind direction,
 * icon and UV codes and text phrases, with a nested Metric holding the numeric readings. Parsing
 * fills every field through its SerializedName key, and the class offers only getters, so values
 * stay as Gson set them.
 */
package com.alvavia.purifylcd.events.weather;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Observation {

    /**
     * Named _class because class is a Java keyword; SerializedName maps it back to the JSON key
     * class.
     */
    @SerializedName("class")
    @Expose
    private String _class;
    /**
     * expire_time_gmt and obs_time are Integer, so a JSON number with a fraction or beyond the int
     * range makes Gson fail parsing instead of truncating it.
     */
    @SerializedName("expire_time_gmt")
    @Expose
    private Integer expireTimeGmt;
    @SerializedName("obs_time")
    @Expose
    private Integer obsTime;
    /**
     * obs_time_local, sunrise and sunset stay raw strings; nothing here parses them into dates.
     */
    @SerializedName("obs_time_local")
    @Expose
    private String obsTimeLocal;
    /**
     * Numeric wind direction; its text form is wdirCardinal, and either can be null on its own.
     */
    @SerializedName("wdir")
    @Expose
    private Integer wdir;
    @SerializedName("icon_code")
    @Expose
    private Integer iconCode;
    @SerializedName("icon_extd")
    @Expose
    private Integer iconExtd;
    @SerializedName("sunrise")
    @Expose
    private String sunrise;
    @SerializedName("sunset")
    @Expose
    private String sunset;
    @SerializedName("day_ind")
    @Expose
    private String dayInd;
    @SerializedName("uv_index")
    @Expose
    private Integer uvIndex;
    @SerializedName("uv_warning")
    @Expose
    private Integer uvWarning;
    @SerializedName("wxman")
    @Expose
    private String wxman;
    /**
     * Object, like obsQualifierSeverity, so its type follows the JSON: null stays null, a number
     * becomes a Double, a string a String.
     */
    @SerializedName("obs_qualifier_code")
    @Expose
    private Object obsQualifierCode;
    @SerializedName("ptend_code")
    @Expose
    private Integer ptendCode;
    @SerializedName("dow")
    @Expose
    private String dow;
    @SerializedName("wdir_cardinal")
    @Expose
    private String wdirCardinal;
    @SerializedName("uv_desc")
    @Expose
    private String uvDesc;
    @SerializedName("phrase_12char")
    @Expose
    private String phrase12char;
    @SerializedName("phrase_22char")
    @Expose
    private String phrase22char;
    @SerializedName("phrase_32char")
    @Expose
    private String phrase32char;
    @SerializedName("ptend_desc")
    @Expose
    private String ptendDesc;
    @SerializedName("sky_cover")
    @Expose
    private String skyCover;
    @SerializedName("clds")
    @Expose
    private String clds;
    @SerializedName("obs_qualifier_severity")
    @Expose
    private Object obsQualifierSeverity;
    @SerializedName("vocal_key")
    @Expose
    private String vocalKey;
    /**
     * Nested object parsed into Metric; if the key is missing, this stays null and every reading
     * behind it is unreachable until checked.
     */
    @SerializedName("metric")
    @Expose
    private Metric metric;

    public String get_class() {
        return _class;
    }

    public Integer getExpireTimeGmt() {
        return expireTimeGmt;
    }

    public Integer getObsTime() {
        return obsTime;
    }

    public String getObsTimeLocal() {
        return obsTimeLocal;
    }

    public Integer getWdir() {
        return wdir;
    }

    public Integer getIconCode() {
        return iconCode;
    }

    public Integer getIconExtd() {
        return iconExtd;
    }

    public String getSunrise() {
        return sunrise;
    }

    public String getSunset() {
        return sunset;
    }

    public String getDayInd() {
        return dayInd;
    }

    public Integer getUvIndex() {
        return uvIndex;
    }

    public Integer getUvWarning() {
        return uvWarning;
    }

    public String getWxman() {
        return wxman;
    }

    public Object getObsQualifierCode() {
        return obsQualifierCode;
    }

    public Integer getPtendCode() {
        return ptendCode;
    }

    public String getDow() {
        return dow;
    }

    public String getWdirCardinal() {
        return wdirCardinal;
    }

    public String getUvDesc() {
        return uvDesc;
    }

    public String getPhrase12char() {
        return phrase12char;
    }

    public String getPhrase22char() {
        return phrase22char;
    }

    public String getPhrase32char() {
        return phrase32char;
    }

    public String getPtendDesc() {
        return ptendDesc;
    }

    public String getSkyCover() {
        return skyCover;
    }

    public String getClds() {
        return clds;
    }

    public Object getObsQualifierSeverity() {
        return obsQualifierSeverity;
    }

    public String getVocalKey() {
        return vocalKey;
    }

    /**
     * Returns the held Metric itself, not a copy, so callers share one instance and must
     * null-check it first.
     */
    public Metric getMetric() {
        return metric;
    }

}
