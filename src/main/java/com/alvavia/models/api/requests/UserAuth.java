/*
 * Message tagged USER_AUTH built from pw, with rp and cp booleans that default to false and can be
 * set afterwards.
 */
package com.alvavia.models.api.requests;

import com.alvavia.models.commands.JsonType;

public class UserAuth extends MessageSuperObject {
    @Override
    protected JsonType setObjectType() {
        return JsonType.USER_AUTH;
    }

    /**
     * Sets only pw, so nPw stays null and rp and cp stay false.
     */
    public UserAuth(String pw) {
        this.pw = pw;
    }

    private String pw;
    private String nPw;
    private boolean rp;
    private boolean cp;

    public String getPw() {
        return pw;
    }

    public String getnPw() {
        return nPw;
    }

    public boolean isRp() {
        return rp;
    }

    public boolean isCp() {
        return cp;
    }

    public void setRp(boolean rp) {
        this.rp = rp;
    }

    public void setCp(boolean cp) {
        this.cp = cp;
    }
}
