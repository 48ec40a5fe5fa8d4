package com.alvavia.ssoandroidconsumer.entity.sso.response;

/**
 * The logged-in SSO user (reply to the token logins and to user/self).
 */
public class SSOUser {
    public String id;
    public String name;
    public String email;
}
