/*
 * Builds a temperature history request for a channel, selected either by period or by a from/to
 * range kept as epoch seconds. It also holds the graph values set into it. The Date getters
 * rebuild Date objects from those seconds and cache them.
 */
package com.alvavia.models.api.requests;

import com.alvavia.models.api.eventinterface.DateRequestInterface;
import com.alvavia.models.api.response.GraphValue;
import com.alvavia.models.commands.JsonType;

import java.util.Date;
import java.util.List;

/**
 * model for the temperature history request
 */
public class GetTempHistoryRequest extends MessageSuperObject implements DateRequestInterface {

    private Integer p = null;
    private Integer c = null;
    private Long s = null;
    private Long e = null;
    private transient Date toDate= null;
    private transient Date fromDate= null;
    private List<GraphValue> v = null;

    public GetTempHistoryRequest(int period,int channel){
        this.p = period;
        this.c = channel;
    }
    public GetTempHistoryRequest(Date toDate, Date fromDate, Integer channel){
        // Integer division by 1000 drops milliseconds, so 1,500,123 ms becomes 1500 and getFd
        // later yields 1,500,000 ms. toDate comes first in the parameter list, and a null date
        // throws NullPointerException.
        this.s = fromDate.getTime() / 1000L;
        this.e = toDate.getTime() /1000L;
        this.c = channel;
    }

    @Override
    public Date getFd() {
        // Builds the Date once from s and caches it in a transient field that serialization skips.
        // With the period constructor s is null, so this returns null.
        return fromDate == null && s != null ? fromDate = new Date(s * 1000L) : fromDate;
    }

    @Override
    public Date getTd() {
        return toDate == null && e != null ? toDate = new Date(e * 1000L) : toDate;
    }

    @Override
    public Integer getP() {
        return p;
    }

    @Override
    public Integer getC() {
        return c;
    }

    @Override
    public List<GraphValue> getV() {
        return v;
    }

    @Override
    public void setV(List<GraphValue> values) {
        this.v = values;
    }

    @Override
    protected JsonType setObjectType() {
        return JsonType.GET_TEMP_HISTORY_REQUEST;
    }
}
