/*
 * Stand-in for com.franmontiel.persistentcookiejar.persistence.SharedPrefsCookiePersistor
 * (PersistentCookieJar, not served by any registry). A plain stand-in written for this project:
 * each cookie is stored in SharedPreferences as its Set-Cookie text, keyed by its identity;
 * expired or unreadable entries are dropped on load.
 */
package com.franmontiel.persistentcookiejar.persistence;

import android.content.Context;
import android.content.SharedPreferences;

import com.franmontiel.persistentcookiejar.cache.SetCookieCache;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import okhttp3.Cookie;
import okhttp3.HttpUrl;

public class SharedPrefsCookiePersistor {
    private static final String PREFS_NAME = "CookiePersistence";
    private final SharedPreferences prefs;

    public SharedPrefsCookiePersistor(Context context) {
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public List<Cookie> loadAll() {
        List<Cookie> cookies = new ArrayList<>();
        SharedPreferences.Editor editor = prefs.edit();
        long now = System.currentTimeMillis();
        for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
            Cookie cookie = decode(entry.getKey(), String.valueOf(entry.getValue()));
            if (cookie == null || cookie.expiresAt() < now) {
                editor.remove(entry.getKey());
            } else {
                cookies.add(cookie);
            }
        }
        editor.apply();
        return cookies;
    }

    public void saveAll(Collection<Cookie> cookies) {
        SharedPreferences.Editor editor = prefs.edit();
        for (Cookie cookie : cookies) {
            editor.putString(SetCookieCache.key(cookie), cookie.toString());
        }
        editor.apply();
    }

    public void removeAll(Collection<Cookie> cookies) {
        SharedPreferences.Editor editor = prefs.edit();
        for (Cookie cookie : cookies) {
            editor.remove(SetCookieCache.key(cookie));
        }
        editor.apply();
    }

    /** The key starts with the cookie's domain; the Set-Cookie text is parsed against that host. */
    private static Cookie decode(String key, String setCookie) {
        int slash = key.indexOf('/');
        if (slash <= 0) {
            return null;
        }
        HttpUrl url = HttpUrl.parse("https://" + key.substring(0, slash) + "/");
        return url == null ? null : Cookie.parse(url, setCookie);
    }
}
