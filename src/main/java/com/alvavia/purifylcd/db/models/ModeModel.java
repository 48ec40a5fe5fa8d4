/*
 * Pairs a name string with a ModeRequest.Mode value. The constructor sets both, and after that
 * they are only read.
 */
package com.alvavia.purifylcd.db.models;

import com.alvavia.models.api.requests.ModeRequest;

public class ModeModel {
    private String name;
    private ModeRequest.Mode mode;

    public ModeModel(String name, ModeRequest.Mode mode) {
        this.name = name;
        this.mode = mode;

    }

    public String getName() {
        return name;
    }

    public ModeRequest.Mode getMode() {
        return mode;
    }
}
