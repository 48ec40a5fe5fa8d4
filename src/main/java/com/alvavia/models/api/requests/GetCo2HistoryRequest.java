/*
 * Describes a CO2 history query under JsonType.GET_CO2_HISTORY_REQUEST and holds its answer in v.
 * A query is given either by period p and count c, or by a date range kept as seconds in s and e
 * plus count c; each constructor leaves the other form's fields null. getFd and getTd rebuild
 * Dates from s and e on first call and keep them in transient fields, and setV stores the
 * GraphValue list as given.
 */
package com.alvavia.models.api.requests;

import com.alvavia.models.api.eventinterface.DateRequestInterface;
import com.alvavia.models.api.response.GraphValue;
import com.alvavia.models.commands.JsonType;

import java.util.Date;
import java.util.List;

public class GetCo2HistoryRequest extends MessageSuperObject implements DateRequestInterface {

    /**
     * Leaves s and e null, so getFd and getTd return null for this form.
     */
    public GetCo2HistoryRequest(int period, int count) {
        this.p = period;
        this.c = count;
    }

    /**
     * Stores whole epoch seconds, the from-date in s and the to-date in e. For example,
     * 1999 ms becomes 1, so the fraction is lost. A null date throws.
     */
    public GetCo2HistoryRequest(Date toDate, Date fromDate, Integer count) {
        this.s = fromDate.getTime() / 1000;
        this.e = toDate.getTime() / 1000;
        this.c = count;
    }

    private Integer p;
    private Integer c;
    // Range bounds in epoch seconds
    private Long s;
    private Long e;
    private transient Date fd;
    private transient Date td;
    private List<GraphValue> v;

    @Override
    public Date getFd() {
        // For s = 1 this builds new Date(1000); later calls return that same object without
        // reading s again.
        if (fd == null && s != null) {
            fd = new Date(s*1000);
        }
        return fd;
    }

    @Override
    public Date getTd() {
        if (td == null && e != null) {
            td = new Date(e*1000);
        }
        return td;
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
    public void setV(List<GraphValue> v) {
        this.v = v;
    }

    @Override
    protected JsonType setObjectType() {
        return JsonType.GET_CO2_HISTORY_REQUEST;
    }
}
