package com.alvavia.ssoandroidconsumer.entity.sso.response;

/**
 * Reply to POST devices/adoption-key.
 */
public class AdoptionKeyResponse {
    public String adoptionKey;
}
