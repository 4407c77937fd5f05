package mobe.com.wwts.service;

import android.os.Environment;
import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.FileAsyncHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.SyncHttpClient;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import mobe.com.wwts.MainActivity;
import mobe.com.wwts.model.AppState;
import mobe.com.wwts.model.AppStorage;
import mobe.com.wwts.model.Supplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.zeroturnaround.zip.ZipUtil;

public class WebService {
    public static final int DEFAULT_TIMEOUT = 15000;
    public static final int DOWNLOADED_SUPPLIERS_LIST = 0;
    public static final int DOWNLOAD_MEDIA = 1;
    private static final String BASE_URL = "http://api.example:9000/";
    public static String CATALOG_URL = "http://catalog.example/app/";
    /**
     * Holds the ids queued by the last sync. It is replaced at the start of each sync and walked
     * in order by download.
     */
    public static ArrayList<String> toDownload = new ArrayList<String>();
    public static int downloadCompleted = 0;
    public static int AAA = 0;


    /**
     * Synchronized because the increment is a read followed by a write, and it can run from the
     * download thread.
     */
    public static synchronized void addDownloadCompleted(){
        downloadCompleted ++;
    }

    /**
     * Builds downloads/id/DATA/object, the same folder that AppStorage lists media from.
     */
    public static String getSupplierFilePath(Supplier s,String object,MainActivity activity){
        try{
            File f = new File(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)+"/"+s.getId()+"/DATA/"+object);
            return f.getAbsolutePath();
        }
        catch(Exception e){
            Log.e("WWTS", e.getMessage());
        }
        return null;
    }

    /**
     * getExternalFilesDir returns null when external storage is not available. The exception that
     * follows is logged, and null is returned.
     */
    public static String getPath(MainActivity activity){
        try{
            File path = activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
            return path.getAbsolutePath();
        }
        catch(Exception e){
            Log.e("WWTS", e.getMessage());
        }
        return null;
    }

    public static String getSupplierZip(String supplierId,MainActivity activity){
        return getPath(activity)+"/"+supplierId+".zip";
    }

    public static String getSupplierPath(String supplierId,MainActivity activity){
        return getPath(activity)+"/"+supplierId;
    }

    /**
     * Resets the counter and the queue before the request, so a new sync never adds to an earlier
     * queue. The client is asynchronous, so this returns at once and results arrive through the
     * handler.
     */
    public static void sync(final MainActivity activity){
        try{
            downloadCompleted = 0;
            toDownload = new ArrayList<String>();
            AsyncHttpClient client = new AsyncHttpClient();
            client.setTimeout(DEFAULT_TIMEOUT);
            client.post(CATALOG_URL+"suppliers.json", null, new JsonHttpResponseHandler() {

                @Override
                public void onSuccess(int status, Header[] headers, JSONArray array) {
                    try{
                        // Dates are six digits, two each for year, month and day, and parse to
                        // midnight of that day.
                        SimpleDateFormat sdf = new SimpleDateFormat("yyMMdd");
                        AppStorage storage = AppStorage.load(activity);
                        // A fresh map replaces the stored one at the end, so suppliers missing
                        // from the response are dropped. Known suppliers are reused so that they
                        // keep their stored lastUpdate.
                        HashMap<String,Supplier> suppliers = new HashMap<String,Supplier>();
                        AppState state = AppState.getInstance();
                        for (int i = 0; i < array.length(); i++) {
                            try {
                                JSONObject obj = array.getJSONObject(i);
                                Supplier supplier = null;
                                // Without an id the supplier stays null, so a later use in this
                                // entry throws, and the inner catch logs the error and skips the
                                // entry.
                                if (obj.has("id")){
                                    String id = obj.getString("id");
                                    if (storage.getSuppliers().containsKey(id))
                                        supplier = storage.getSuppliers().get(id);
                                    else{
                                        supplier = new Supplier();
                                        supplier.setId(id);
                                    }
                                    suppliers.put(id,supplier);
                                }
                                if (obj.has("name"))
                                    supplier.setName(obj.getString("name"));
                                if (obj.has("logoUrl"))
                                    supplier.setLogoUrl(obj.getString("logoUrl"));
                                if (obj.has("stati")){
                                    JSONArray countries = obj.getJSONArray("stati");
                                    // Countries and categories are cleared and replaced with the
                                    // server's lists rather than merged.
                                    supplier.getCountries().clear();
                                    for(int j=0;j<countries.length();j++)
                                        supplier.getCountries().add(countries.getString(j));
                                }
                                if (obj.has("categorie")){
                                    JSONArray categories = obj.getJSONArray("categorie");
                                    supplier.getCategories().clear();
                                    for(int j=0;j<categories.length();j++)
                                        supplier.getCategories().add(categories.getString(j));
                                }
                                // Queue the supplier when it has no date, an unparsable one, or newer data than stored
                                if (!obj.has("lastUpdate"))
                                    toDownload.add(supplier.getId());
                                else{
                                    String lastUpdate = obj.getString("lastUpdate");
                                    try{
                                        Date d = sdf.parse(lastUpdate);
                                        // The stored value is the moment of the last download and
                                        // the listed date is midnight, so a download made on the
                                        // listed day itself is not repeated, while a later listed
                                        // day queues the supplier again.
                                        if (supplier.getLastUpdate() == null || d == null || supplier.getLastUpdate().before(d))
                                            toDownload.add(supplier.getId());
                                    }
                                    catch(Exception ee){
                                        toDownload.add(supplier.getId());
                                    }
                                }
                                if (obj.has("languages")){
                                    JSONObject languages = obj.getJSONObject("languages");
                                    // Languages are merged into the existing map, unlike
                                    // countries, so keys missing from the response are kept.
                                    for(Iterator<String> it = languages.keys();it.hasNext();){
                                        String key = it.next();
                                        supplier.getLanguages().put(key,languages.getString(key));
                                    }
                                }
                                // Adds each country only once to the shared list. The list is
                                // sorted once, after the loop.
                                for(String c:supplier.getCountries())
                                    if (!state.getCountries().contains(c))
                                        state.getCountries().add(c);
                            }
                            catch(Exception e2){
                                Log.e("WWTS", e2.getMessage());
                            }
                        }
                        Collections.sort(state.getCountries(), new Comparator<String>() {
                            @Override
                            public int compare(String lhs, String rhs) {
                                return lhs.compareToIgnoreCase(rhs);
                            }
                        });
                        // Saves after replacing the map, so the file matches the new catalogue
                        // before the activity is told.
                        storage.setSuppliers(suppliers);
                        AppStorage.save(activity);
                        activity.onSuccess(DOWNLOADED_SUPPLIERS_LIST);
                    }
                    catch(Exception e){
                        // Any error outside a single entry, including a failed save, reports
                        // failure with 0 as the second argument.
                        activity.onFailure(DOWNLOADED_SUPPLIERS_LIST, 0);
                    }
                }

                @Override
                public void onFailure(int status, Header[] headers, Throwable e, JSONObject response) {
                    // On a network failure the country list is rebuilt from the stored suppliers,
                    // so countries from the saved catalogue stay available, and then failure is
                    // reported.
                    AppStorage storage = AppStorage.load(activity);
                    AppState state = AppState.getInstance();
                    for(Supplier s:storage.getSuppliers().values())
                        for(String c:s.getCountries())
                            if (!state.getCountries().contains(c))
                                state.getCountries().add(c);
                    Collections.sort(state.getCountries(), new Comparator<String>() {
                        @Override
                        public int compare(String lhs, String rhs) {
                            return lhs.compareToIgnoreCase(rhs);
                        }
                    });
                    activity.onFailure(DOWNLOADED_SUPPLIERS_LIST,0);
                }
            });
        }
        catch(Exception e){
            Log.e("WWTS", e.getMessage());
        }
    }

    /**
     * Starts one background thread that works through the queue in order. SyncHttpClient runs each
     * request and its callbacks on that thread, so suppliers are fetched one at a time. Every
     * supplier that finishes or is skipped increments downloadCompleted and posts
     * onSuccess(DOWNLOAD_MEDIA) to the UI thread.
     */
    public static synchronized void download(final MainActivity activity){
        try{
            new Thread(){
                @Override
                public void run() {
                    try{
                        for(final String supplierId:toDownload){
                            try{
                                SyncHttpClient client = new SyncHttpClient();
                                client.setTimeout(DEFAULT_TIMEOUT);
                                final File file = new File(getSupplierZip(supplierId, activity));
                                File base = new File(getPath(activity));
                                // Both the zip and the extract folder must resolve under the
                                // downloads folder. An id such as ../x would resolve outside it,
                                // so that supplier is counted as done and skipped without a
                                // request.
                                if (!isInside(base, file) || !isInside(base, new File(getSupplierPath(supplierId, activity)))){
                                    Log.e("WWTS","Percorso non valido: "+supplierId);
                                    addDownloadCompleted();
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            activity.onSuccess(DOWNLOAD_MEDIA);
                                        }
                                    });
                                    continue;
                                }
                                // The handler writes the response body into the zip file before
                                // onSuccess runs.
                                client.get(CATALOG_URL+supplierId+".zip", null, new FileAsyncHttpResponseHandler(file) {
                                    @Override
                                    public void onFailure(int i, Header[] headers, Throwable throwable, File entries) {
                                        // A failed download still counts as finished, so the count
                                        // can still reach the size of the queue.
                                        Log.e("WWTS","Errore download: "+i);
                                        addDownloadCompleted();
                                        activity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                activity.onSuccess(DOWNLOAD_MEDIA);
                                            }
                                        });
                                    }

                                    @Override
                                    public void onSuccess(int i, Header[] headers, final File entries) {
                                        try{
                                            // Removes the old folder first, so files dropped from
                                            // the new archive do not remain.
                                            delete(new File(getSupplierPath(supplierId,activity)));
                                            // Entries are extracted relative to the downloads
                                            // folder, so media lookups under id/DATA only find
                                            // files that the archive places in that folder.
                                            ZipUtil.unpack(file,new File(getPath(activity)));
                                            delete(file);
                                            AppStorage storage = AppStorage.load(activity);
                                            HashMap<String,Supplier> suppliers = storage.getSuppliers();
                                            if (suppliers.containsKey(supplierId))
                                                suppliers.get(supplierId).setLastUpdate(new Date());
                                            AppStorage.save(activity);
                                        }
                                        catch(Exception e){
                                            Log.e("WWTS",e.getMessage());
                                        }
                                        // Reached even when unpacking failed, so the count still
                                        // moves forward.
                                        addDownloadCompleted();
                                        activity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                activity.onSuccess(DOWNLOAD_MEDIA);
                                            }
                                        });
                                    }
                                });
                            }
                            catch(Exception e){
                                Log.e("WWTS", e.getMessage());
                            }
                        }
                    }
                    catch(Exception e){
                        Log.e("WWTS",e.getMessage());
                    }
                }
            }.start();

        }
        catch(Exception e){
            Log.e("WWTS",e.getMessage());
        }
    }

    /**
     * Canonical paths resolve .. and symbolic links before the prefix test. The added separator
     * stops a sibling such as base/../dl2 from matching a base named dl, and it makes the base
     * itself count as outside.
     */
    private static boolean isInside(File base, File file) throws IOException {
        String basePath = base.getCanonicalPath();
        return file.getCanonicalPath().startsWith(basePath + File.separator);
    }

    /**
     * Deletes children depth-first, because File.delete leaves a non-empty directory in place.
     */
    private static void delete(File file){
        if (file.exists()){
            if (file.isDirectory()){
                for(File f:file.listFiles()){
                    delete(f);
                }
                file.delete();
            }
            else
                file.delete();
        }
    }
}
