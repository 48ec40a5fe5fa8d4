/*
 * Holds four location strings lt, ln, lc and lg under JsonType.GEO_SET_REQUEST; Lombok's @Data
 * generates the accessors and @AllArgsConstructor a constructor taking all four in field order.
 */
package com.alvavia.models.api.requests;

import com.alvavia.models.commands.JsonType;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class GeoSetRequest extends MessageSuperObject {

    private String lt;

    private String ln;

    private String lc;

    private String lg;

    /**
     * Sets only lt and ln, leaving lc and lg null.
     */
    public GeoSetRequest(String lt, String ln) {
        this.lt = lt;
        this.ln = ln;
    }

    @Override
    protected JsonType setObjectType() {
        return JsonType.GEO_SET_REQUEST;
    }

}
