package com.alvavia.ssoandroidconsumer.entity.sso.response;

/**
 * One device of the SSO user (an element of the GET devices reply).
 */
public class SSODevice {
    public String id;
    public String name;
    public String type;
}
