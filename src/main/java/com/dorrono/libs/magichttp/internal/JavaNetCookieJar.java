/*
 * Wraps a java.net CookieManager in OkHttp's JavaNetCookieJar, so an OkHttpClient stores and sends
 * cookies through that manager.
 */
package com.dorrono.libs.magichttp.internal;

import java.net.CookieManager;

import okhttp3.CookieJar;

/**
 * Hands the cookie work on to OkHttp's own jar over a {@link java.net.CookieHandler}.
 */
public class JavaNetCookieJar {

    public static CookieJar getCookieJar(CookieManager cookieManager) {
        return new okhttp3.JavaNetCookieJar(cookieManager);
    }
}
