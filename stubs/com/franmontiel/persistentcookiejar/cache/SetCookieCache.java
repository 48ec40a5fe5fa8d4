/*
 * Stand-in for com.franmontiel.persistentcookiejar.cache.SetCookieCache (PersistentCookieJar, not
 * served by any registry). A plain stand-in written for this project: an in-memory set of
 * cookies in which a cookie replaces the one with the same name, domain and path.
 */
package com.franmontiel.persistentcookiejar.cache;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.Cookie;

public class SetCookieCache implements Iterable<Cookie> {
    private final Map<String, Cookie> cookies = new LinkedHashMap<>();

    /** Identity of a cookie: name, domain and path (RFC 6265 5.3 step 11). */
    public static String key(Cookie cookie) {
        return cookie.domain() + cookie.path() + "|" + cookie.name();
    }

    public void addAll(Collection<Cookie> newCookies) {
        for (Cookie cookie : newCookies) {
            cookies.put(key(cookie), cookie);
        }
    }

    @Override
    public Iterator<Cookie> iterator() {
        return cookies.values().iterator();
    }
}
