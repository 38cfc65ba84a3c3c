/*
 * Declares the Retrofit call for the configurations endpoint. Its four arguments become query
 * parameters, and createWebService's converter turns the response into a list of Library objects.
 */
package de.weltevan.opacclient.webservice;

import de.weltevan.opacclient.objects.Library;

import java.util.List;

import org.joda.time.DateTime;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

/**
 * The config web service: the library configurations changed since a time.
 */
public interface WebService {
    /**
     * With no string converter registered, Retrofit sends since through DateTime.toString (ISO
     * 8601). A null since or fields leaves that parameter out.
     */
    @GET("androidconfigs")
    Call<List<Library>> getLibraryConfigs(@Query("modifiedSince") DateTime since,
                                          @Query("app_version") int appVersion,
                                          @Query("min_version") int minVersion,
                                          @Query("fields") String fields);
}
