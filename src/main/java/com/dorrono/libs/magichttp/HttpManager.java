/*
 * Keeps a registry of Volley setups, one per string key, each pairing a size-limited disk cache in
 * a given directory with a network built from a pluggable stack provider. Callers build a
 * provider, for example with generateOkHttpStack, then call init for a key. Later code fetches the
 * same instance through get or getDefault and asks it for request queues, which all share that
 * instance's cache and network.
 */
package com.dorrono.libs.magichttp;

import android.content.Context;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.android.volley.Network;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HttpStack;
import com.dorrono.libs.magichttp.internal.JavaNetCookieJar;
import com.dorrono.libs.magichttp.internal.OkHttp3Stack;

import java.io.File;
import java.net.CookieManager;
import java.net.CookieStore;
import java.util.HashMap;
import java.util.Map;

import okhttp3.OkHttpClient;

public class HttpManager {

    private static Map<String, HttpManager> managers = new HashMap<>();

    /**
     * Equals 10,485,760 bytes and is used by the two init overloads that take no size.
     */
    private static final int DEFAULT_CACHE_SIZE = 10 * 1024 * 1024; //默认磁盘缓存大小10MB

    private static final String KEY_DEFAULT = "default";

    private final String mKey;
    private final Network mNetwork;
    private final File mCacheDir;
    private final DiskBasedCache mDiskCache;
    private final HttpStackProvider mHttpStackProvider;

    /**
     * Supplies the stack that each manager's BasicNetwork wraps, and lets clearCookies reach that
     * stack's cookie storage.
     */
    public interface HttpStackProvider {
        HttpStack getHttpStack();

        void clearCookies();
    }

    /**
     * With a null store, CookieManager uses its own in-memory store, and a null client means a
     * fresh default builder. A passed client is copied through newBuilder, so its other settings
     * are kept but its cookie jar is replaced. The returned provider always hands back the same
     * stack, and clearCookies empties the store held by the CookieManager.
     */
    public static HttpStackProvider generateOkHttpStack(@NonNull Context context,
                                                        @Nullable CookieStore cookieStore,
                                                        @Nullable OkHttpClient okHttpClient) {
        final OkHttpClient.Builder builder;

        if(okHttpClient == null) {
            builder = new OkHttpClient.Builder();
        }else{
            builder = okHttpClient.newBuilder();
        }

        CookieManager cookieManager = new CookieManager(cookieStore, null);
        OkHttpClient client = builder.cookieJar(JavaNetCookieJar.getCookieJar(cookieManager)).build();

        final HttpStack httpStack = new OkHttp3Stack(context, client);

        return new HttpStackProvider() {
            @Override
            public HttpStack getHttpStack() {
                return httpStack;
            }

            @Override
            public void clearCookies() {
                cookieManager.getCookieStore().removeAll();
            }
        };
    }

    @MainThread
    public static HttpManager init(
            @NonNull String key,
            @NonNull File cacheDir,
            @NonNull HttpStackProvider httpStackProvider) {
        return init(key,cacheDir, DEFAULT_CACHE_SIZE, httpStackProvider);
    }

    @MainThread
    public static HttpManager init(
            @NonNull File cacheDir,
            @NonNull HttpStackProvider httpStackProvider) {
        return init(KEY_DEFAULT,cacheDir, DEFAULT_CACHE_SIZE, httpStackProvider);
    }

    @MainThread
    public static HttpManager init(
            @NonNull String key,
            @NonNull File cacheDir,
            int maxCacheSizeInBytes,
            @NonNull HttpStackProvider httpStackProvider) {
        // When the key already exists, the stored instance is returned and the cacheDir, size and
        // provider passed this time are ignored, so only the first call for a key decides its
        // setup.
        HttpManager httpManager = managers.get(key);
        if (httpManager == null) {
            httpManager = new HttpManager(key,cacheDir, maxCacheSizeInBytes, httpStackProvider);
            managers.put(key, httpManager);
        }
        return httpManager;
    }

    public static HttpManager get(String key) {
        return managers.get(key);
    }

    public static HttpManager getDefault() {
        return get(KEY_DEFAULT);
    }

    private HttpManager(
            String key,
            File cacheDir,
            int maxCacheSizeInBytes,
            HttpStackProvider httpStackProvider) {
        this.mKey = key;
        this.mHttpStackProvider = httpStackProvider;
        // getHttpStack is called once per manager, and the network keeps that stack for the
        // manager's whole life.
        this.mNetwork = new BasicNetwork(mHttpStackProvider.getHttpStack());
        this.mCacheDir = cacheDir;
        this.mDiskCache = new DiskBasedCache(cacheDir, maxCacheSizeInBytes);
    }

    public String getKey() {
        return mKey;
    }

    public File getCacheDir() {
        return mCacheDir;
    }

    public void clearCache() {
        this.mDiskCache.clear();
    }

    public void clearCookies() {
        this.mHttpStackProvider.clearCookies();
    }

    /**
     * In Volley's DiskBasedCache, fullExpire true expires the entry entirely, while false only
     * marks it as needing a refresh.
     */
    public void invalidate(String uniqueCacheKey, boolean fullExpire) {
        this.mDiskCache.invalidate(uniqueCacheKey, fullExpire);
    }

    /**
     * Each call makes and starts a new queue with its own dispatcher threads over the shared cache
     * and network, and the caller is left to stop it.
     */
    public RequestQueue newRequestQueue() {
        RequestQueue requestQueue = new RequestQueue(mDiskCache, mNetwork);
        requestQueue.start();
        return requestQueue;
    }
}
