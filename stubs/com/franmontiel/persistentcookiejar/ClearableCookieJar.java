/*
 * Stand-in for com.franmontiel.persistentcookiejar.ClearableCookieJar (PersistentCookieJar, not
 * served by any registry). A plain stand-in written for this project: the cookie jar type the
 * app keeps.
 */
package com.franmontiel.persistentcookiejar;

import okhttp3.CookieJar;

public interface ClearableCookieJar extends CookieJar {
}
