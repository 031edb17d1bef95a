/*
 * Retrofit endpoints relative to WatsonApi's base address, each returning an RxJava Observable of
 * parsed JSON.
 */
package ch.garnefen.watson.api;

import ch.garnefen.watson.RemoteEnvironment;
import ch.garnefen.watson.model.AppSettings;
import ch.garnefen.watson.model.Weather;

import io.reactivex.Observable;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface ApiService {

    @GET(RemoteEnvironment.SETTINGS_FILENAME)
    Observable<AppSettings> getAppSettings();

    /**
     * getWeather(8000, 3) requests api/1.0/weather.json?plz=8000&days=3.
     */
    @GET("api/1.0/weather.json")
    Observable<Weather> getWeather(@Query("plz") int plz, @Query("days") int days);
}
