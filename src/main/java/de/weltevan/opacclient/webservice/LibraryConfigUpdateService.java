/*
 * Fetches library configurations from a web service and writes them as files under files/bibs.
 * createWebService builds a Retrofit client whose single converter turns a JSON array into a list
 * of Library objects. onStartCommand hands that client, the preferences, a FolderOutput and the
 * search field store to the app's update handler, which runs on an RxJava io thread. Whether the
 * update succeeds or fails, the service then records the time of the try and stops itself.
 */
package de.weltevan.opacclient.webservice;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import de.weltevan.opacclient.OpacClient;
import de.weltevan.opacclient.objects.Library;
import de.weltevan.opacclient.storage.PreferenceDataSource;
import de.weltevan.opacclient.storage.SearchFieldDataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Converter;
import retrofit2.Retrofit;

/**
 * Updates the library configurations from the config web service, in the background, and
 * writes them into the app's files (bibs/), where they replace the bundled ones.
 */
public class LibraryConfigUpdateService extends Service {

    /**
     * Retrofit rejects a base URL that does not end in "/", so the trailing slash is required.
     */
    public static final String WEB_SERVICE_URL = "http://config.opac.example/";

    /**
     * Where the updated configurations are written.
     */
    public interface FileOutput {
        /**
         * The folder may be cleared before new files are written, which lets configurations from
         * an earlier run be removed.
         */
        void clearFiles();

        void writeFile(String filename, String content) throws IOException;
    }

    /**
     * Writes the configurations as files into a folder.
     */
    public static class FolderOutput implements FileOutput {

        private final File folder;

        public FolderOutput(File folder) {
            this.folder = folder;
        }

        @Override
        public void clearFiles() {
            // listFiles returns null when the folder does not exist yet; that case counts as an
            // empty folder. The results of delete are ignored, and File.delete cannot remove a
            // non-empty subfolder.
            File[] files = folder.listFiles();
            for (File file : files != null ? files : new File[0]) {
                file.delete();
            }
        }

        @Override
        public void writeFile(String filename, String content) throws IOException {
            // Creates bibs/ on the first write, because FileOutputStream fails when the parent
            // folder is missing.
            folder.mkdirs();
            // Replaces any file of the same name. try-with-resources closes the stream even when
            // the write throws.
            try (FileOutputStream out = new FileOutputStream(new File(folder, filename))) {
                out.write(content.getBytes(StandardCharsets.UTF_8));
            }
        }
    }

    /**
     * The web service at a base URL; its answer is a JSON array of library configurations.
     */
    public static WebService createWebService(String baseUrl) {
        // Reads the whole body as one string. Each array element becomes a Library, with the
        // element's "_id" string passed as the first argument. For example, [{"_id":"Ketsch",...}]
        // gives a list of one. A non-object element, a missing "_id" or text that is not an array
        // raises a JSONException, which is wrapped so callers see only IOException.
        Converter<ResponseBody, List<Library>> libraries = body -> {
            try {
                JSONArray json = new JSONArray(body.string());
                List<Library> list = new ArrayList<>();
                for (int i = 0; i < json.length(); i++) {
                    JSONObject library = json.getJSONObject(i);
                    list.add(Library.fromJSON(library.getString("_id"), library));
                }
                return list;
            } catch (JSONException e) {
                throw new IOException(e);
            }
        };
        return new Retrofit.Builder().baseUrl(baseUrl).client(new OkHttpClient())
                .addConverterFactory(new Converter.Factory() {
                    @Override
                    public Converter<ResponseBody, ?> responseBodyConverter(Type type,
                            Annotation[] annotations, Retrofit retrofit) {
                        return libraries;
                    }
                }).build().create(WebService.class);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        OpacClient app = (OpacClient) getApplication();
        PreferenceDataSource preferences = new PreferenceDataSource(this);
        // subscribeOn moves the update onto an io thread. doFinally runs after both success and
        // error, so the try time is stored even after a failure. stopSelf(startId) stops the
        // service only if no later start request has arrived.
        Completable.fromAction(() -> app.getUpdateHandler().updateConfig(
                        createWebService(WEB_SERVICE_URL), preferences,
                        new FolderOutput(new File(getFilesDir(), "bibs")),
                        new SearchFieldDataSource(this)))
                .doFinally(() -> {
                    preferences.setLastLibraryConfigUpdateTry(System.currentTimeMillis());
                    stopSelf(startId);
                })
                .subscribeOn(Schedulers.io())
                .subscribe(() -> { }, e -> Log.e("OpacClient",
                        "Library configurations could not be updated.", e));
        // The system does not restart the service if it kills it before the update ends.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is only started.
        return null;
    }
}
