package com.alvavia.models.api.eventinterface;

import com.alvavia.models.api.response.GraphValue;

import java.util.Date;
import java.util.List;

/**
 * A sensor history request: either a period p with a count c, or a date range (from/to); the
 * answer values go into v.
 */
public interface DateRequestInterface {

    Date getFd();

    Date getTd();

    Integer getP();

    Integer getC();

    List<GraphValue> getV();

    void setV(List<GraphValue> v);
}
