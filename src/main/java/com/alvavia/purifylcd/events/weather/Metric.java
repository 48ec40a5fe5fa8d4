/*
 * Gson-mapped block of numeric weather readings, held by an Observation through its metric field.
 * Each field is bound to its JSON key by SerializedName and is read only through a getter, with no
 * setters or conversion. Wrapper types are used throughout, so any key absent from the JSON, or
 * sent as null, leaves its field null rather than zero.
 */
package com.alvavia.purifylcd.events.weather;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Metric {

    /**
     * Every field carries Expose, so a Gson built to skip unexposed fields still maps the whole
     * class; without that setting the annotation changes nothing.
     */
    @SerializedName("wspd")
    @Expose
    private Double wspd;
    /**
     * Typed Object, so Gson keeps whatever JSON shape arrives: null stays null, a number becomes a
     * Double, a string a String and an object a map, and callers must check the type before
     * casting.
     */
    @SerializedName("gust")
    @Expose
    private Object gust;
    @SerializedName("vis")
    @Expose
    private Double vis;
    @SerializedName("mslp")
    @Expose
    private Double mslp;
    @SerializedName("altimeter")
    @Expose
    private Double altimeter;
    @SerializedName("temp")
    @Expose
    private Double temp;
    @SerializedName("dewpt")
    @Expose
    private Double dewpt;
    @SerializedName("rh")
    @Expose
    private Double rh;
    @SerializedName("wc")
    @Expose
    private Double wc;
    @SerializedName("hi")
    @Expose
    private Double hi;
    @SerializedName("temp_change_24hour")
    @Expose
    private Double tempChange24hour;
    @SerializedName("temp_max_24hour")
    @Expose
    private Double tempMax24hour;
    @SerializedName("temp_min_24hour")
    @Expose
    private Double tempMin24hour;
    @SerializedName("pchange")
    @Expose
    private Double pchange;
    @SerializedName("feels_like")
    @Expose
    private Double feelsLike;
    @SerializedName("snow_1hour")
    @Expose
    private Double snow1hour;
    @SerializedName("snow_6hour")
    @Expose
    private Double snow6hour;
    @SerializedName("snow_24hour")
    @Expose
    private Double snow24hour;
    /**
     * The month, season, year and multi-day snow totals are Object while the 1, 6 and 24 hour
     * totals are Double; the precipitation fields below follow the same split, so only the
     * short-period totals can be read without a type check.
     */
    @SerializedName("snow_mtd")
    @Expose
    private Object snowMtd;
    @SerializedName("snow_season")
    @Expose
    private Object snowSeason;
    @SerializedName("snow_ytd")
    @Expose
    private Object snowYtd;
    @SerializedName("snow_2day")
    @Expose
    private Object snow2day;
    @SerializedName("snow_3day")
    @Expose
    private Object snow3day;
    @SerializedName("snow_7day")
    @Expose
    private Object snow7day;
    /**
     * Also Object, so its runtime type depends on what the JSON sends for ceiling.
     */
    @SerializedName("ceiling")
    @Expose
    private Object ceiling;
    @SerializedName("precip_1hour")
    @Expose
    private Double precip1hour;
    @SerializedName("precip_6hour")
    @Expose
    private Double precip6hour;
    @SerializedName("precip_24hour")
    @Expose
    private Double precip24hour;
    @SerializedName("precip_mtd")
    @Expose
    private Object precipMtd;
    @SerializedName("precip_ytd")
    @Expose
    private Object precipYtd;
    @SerializedName("precip_2day")
    @Expose
    private Object precip2day;
    @SerializedName("precip_3day")
    @Expose
    private Object precip3day;
    @SerializedName("precip_7day")
    @Expose
    private Object precip7day;
    /**
     * The three obs_qualifier fields are Object as well; when the JSON gives null or omits them
     * they stay null.
     */
    @SerializedName("obs_qualifier_100char")
    @Expose
    private Object obsQualifier100char;
    @SerializedName("obs_qualifier_50char")
    @Expose
    private Object obsQualifier50char;
    @SerializedName("obs_qualifier_32char")
    @Expose
    private Object obsQualifier32char;

    /**
     * Getters return the stored wrapper as is; unboxing a null result, for example double t =
     * getTemp() when temp was absent, throws NullPointerException.
     */
    public Double getWspd() {
        return wspd;
    }

    /**
     * Returns the raw parsed value; if the JSON held 12, this comes back as the Double 12.0, not
     * an Integer.
     */
    public Object getGust() {
        return gust;
    }

    public Double getVis() {
        return vis;
    }

    public Double getMslp() {
        return mslp;
    }

    public Double getAltimeter() {
        return altimeter;
    }

    public Double getTemp() {
        return temp;
    }

    public Double getDewpt() {
        return dewpt;
    }

    public Double getRh() {
        return rh;
    }

    public Double getWc() {
        return wc;
    }

    public Double getHi() {
        return hi;
    }

    public Double getTempChange24hour() {
        return tempChange24hour;
    }

    public Double getTempMax24hour() {
        return tempMax24hour;
    }

    public Double getTempMin24hour() {
        return tempMin24hour;
    }

    public Double getPchange() {
        return pchange;
    }

    public Double getFeelsLike() {
        return feelsLike;
    }

    public Double getSnow1hour() {
        return snow1hour;
    }

    public Double getSnow6hour() {
        return snow6hour;
    }

    public Double getSnow24hour() {
        return snow24hour;
    }

    /**
     * Same raw Object handling as gust, so a numeric total must be cast from Double.
     */
    public Object getSnowMtd() {
        return snowMtd;
    }

    public Object getSnowSeason() {
        return snowSeason;
    }

    public Object getSnowYtd() {
        return snowYtd;
    }

    public Object getSnow2day() {
        return snow2day;
    }

    public Object getSnow3day() {
        return snow3day;
    }

    public Object getSnow7day() {
        return snow7day;
    }

    public Object getCeiling() {
        return ceiling;
    }

    public Double getPrecip1hour() {
        return precip1hour;
    }

    public Double getPrecip6hour() {
        return precip6hour;
    }

    public Double getPrecip24hour() {
        return precip24hour;
    }

    public Object getPrecipMtd() {
        return precipMtd;
    }

    public Object getPrecipYtd() {
        return precipYtd;
    }

    public Object getPrecip2day() {
        return precip2day;
    }

    public Object getPrecip3day() {
        return precip3day;
    }

    public Object getPrecip7day() {
        return precip7day;
    }

    public Object getObsQualifier100char() {
        return obsQualifier100char;
    }

    public Object getObsQualifier50char() {
        return obsQualifier50char;
    }

    /**
     * Like the other Object getters, this may return null or a parsed value of any JSON type.
     */
    public Object getObsQualifier32char() {
        return obsQualifier32char;
    }

}
