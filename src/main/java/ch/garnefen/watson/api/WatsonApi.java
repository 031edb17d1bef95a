/*
 * Builds the Retrofit client once, on first use, with RxJava 2 call adapters and Gson conversion.
 * The context argument is not read.
 */
package ch.garnefen.watson.api;

import android.content.Context;

import ch.garnefen.watson.WUtils;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * The one Retrofit client on the site's address.
 */
public class WatsonApi {
    private static Retrofit retrofit;

    /**
     * synchronized, so two first calls cannot build two clients.
     */
    public static synchronized Retrofit getClient(Context context) {
        if (retrofit == null) {
            // Retrofit requires a base URL ending in "/", and relative paths such as
            // "api/1.0/weather.json" are appended after it.
            retrofit = new Retrofit.Builder()
                    .baseUrl(WUtils.getUrl() + "/")
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();
        }
        return retrofit;
    }
}
