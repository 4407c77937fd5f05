/*
 * Keeps the supplier catalogue, keyed by supplier id, as one static instance that Gson reads from
 * and writes to a JSON file in the Documents folder of external storage. load must run before
 * filterSuppliers, because filterSuppliers reads the static instance directly. save writes
 * whatever that instance holds, so callers change the map returned by getSuppliers and then call
 * save. getAvailableMediaBySupplierAndCategory looks at the unpacked files under a supplier's
 * download folder, not at the stored data.
 */
package mobe.com.wwts.model;

import android.os.Environment;
import android.util.Log;

import com.google.gson.Gson;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.LineNumberReader;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import mobe.com.wwts.MainActivity;
import mobe.com.wwts.service.WebService;

public class AppStorage implements Serializable{
    public static final String FILENAME = "wwts.ser";
    private static AppStorage appStorage = null;
    private HashMap<String,Supplier> suppliers = new HashMap<String, Supplier>();
    private String selectedCountry;

    public void setSuppliers(HashMap<String, Supplier> suppliers) {
        this.suppliers = suppliers;
    }

    public HashMap<String, Supplier> getSuppliers() {
        return suppliers;
    }

    public String getSelectedCountry() {
        return selectedCountry;
    }

    public void setSelectedCountry(String selectedCountry) {
        this.selectedCountry = selectedCountry;
    }

    /**
     * Reads the file only on the first call and returns the cached instance after that. The empty
     * instance is assigned before reading, so a missing or unreadable file leaves an empty
     * catalogue and the exception is only logged.
     */
    public static synchronized AppStorage load(MainActivity activity){
        if (appStorage == null){
            appStorage = new AppStorage();
            try{
                Log.e("WWTS", "Inizio lettura");
                File parent = new File(Environment.getExternalStorageDirectory()+"/Documents");
                if (parent.exists() || parent.mkdir()){
                    File file = new File(parent.getAbsolutePath(),FILENAME);
                    FileReader f = new FileReader(file);
                    LineNumberReader l = new LineNumberReader(f);
                    String line = null;
                    StringBuffer b = new StringBuffer();
                    line = l.readLine();
                    while (line != null){
                        b.append(line);
                        line = l.readLine();
                    }
                    l.close();
                    Gson gson = new Gson();
                    // Gson returns null for empty input, and in that case the empty instance is
                    // kept.
                    AppStorage read = gson.fromJson(b.toString(),AppStorage.class);
                    if (read != null)
                        appStorage = read;
                    Log.e("WWTS", "Fine lettura");
                }
            }
            catch(Exception e){
                Log.e("WWTS", e.getMessage());
            }
        }
        return appStorage;
    }

    private AppStorage() {
    }

    /**
     * Serialises the cached instance over the whole file. An error is logged and is not reported
     * to the caller.
     */
    public static synchronized void save(MainActivity activity){
        try{
            Log.e("WWTS","Inizio salvataggio");
            File parent = new File(Environment.getExternalStorageDirectory()+"/Documents");
            if (parent.exists() || parent.mkdir()){
                File file = new File(parent.getAbsolutePath(),FILENAME);
                Gson gson = new Gson();
                String text = gson.toJson(appStorage);
                FileWriter f = new FileWriter(file);
                f.write(text);
                f.close();
            }
            Log.e("WWTS", "Fine salvataggio");
        }
        catch(Exception e){
            Log.e("WWTS", e.getMessage());
        }
    }

    /**
     * Keeps a supplier only if its country list contains the country and its category list
     * contains the category, both compared with equals.
     */
    public static ArrayList<Supplier> filterSuppliers(String country, String category){
        ArrayList<Supplier> ret = new ArrayList<Supplier>();
        for(Supplier supplier:appStorage.suppliers.values()){
            if (supplier.getCountries().contains(country) && supplier.getCategories().contains(category))
                ret.add(supplier);
        }
        return ret;
    }

    public static ArrayList<String> getAvailableMediaBySupplierAndCategory(Supplier supplier, String category, MainActivity activity){
        ArrayList<String> ret = new ArrayList<String>();
        // Media sit in the DATA folder under the supplier's unpacked download directory, and their
        // names start with the category. A missing folder gives an empty list.
        File dir = new File(WebService.getSupplierPath(supplier.getId(), activity) + "/DATA/");
        if (dir.exists() && dir.isDirectory()){
            File[] files = dir.listFiles();
            for(File f:files){
                if (f.getName().startsWith(category))
                    ret.add(f.getAbsolutePath());
            }
        }
        // Sorts by full path, ignoring case. Every entry shares the same folder, so this orders
        // them by file name.
        Collections.sort(ret, new Comparator<String>() {
            @Override
            public int compare(String lhs, String rhs) {
                return lhs.compareToIgnoreCase(rhs);
            }
        });
        return ret;
    }

}
