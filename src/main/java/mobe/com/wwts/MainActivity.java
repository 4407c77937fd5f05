/*
 * Browses a supplier catalogue in one ListView as a drill-down: countries, then categories, then
 * the suppliers matching both choices, then that supplier's media file names. level is the only
 * navigation state. select records the tapped item in the AppState singleton and steps forward,
 * onBackPressed steps back, and show rebuilds the adapter from level each time. onCreate restores
 * the remembered country and starts WebService.sync, whose onSuccess and onFailure callbacks
 * redraw the list.
 */
package mobe.com.wwts;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import mobe.com.wwts.model.AppState;
import mobe.com.wwts.model.AppStorage;
import mobe.com.wwts.model.Supplier;
import mobe.com.wwts.service.WebService;

public class MainActivity extends Activity {
    /**
     * The values are consecutive, so level++ and level-- move exactly one screen, and select never
     * advances past MEDIA.
     */
    private static final int COUNTRIES = 0;
    private static final int CATEGORIES = 1;
    private static final int SUPPLIERS = 2;
    private static final int MEDIA = 3;
    private int level = COUNTRIES;
    private ListView list;
    /**
     * show rebuilds this in the order the names are listed, so select can map a tapped position
     * straight to its Supplier.
     */
    private ArrayList<Supplier> suppliers = new ArrayList<Supplier>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        list = findViewById(R.id.list);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                select((String) parent.getItemAtPosition(position), position);
            }
        });
        AppStorage storage = AppStorage.load(this);
        AppState.getInstance().setSelectedCountry(storage.getSelectedCountry());
        WebService.sync(this);
        show();
    }

    public void onSuccess(int operation) {
        if (operation == WebService.DOWNLOADED_SUPPLIERS_LIST)
            WebService.download(this);
        // The tests expect downloadCompleted to count failed archives too, so downloaded still
        // turns true when some fail. With an empty queue, 0 >= 0 sets it on the first success.
        if (WebService.downloadCompleted >= WebService.toDownload.size())
            AppState.getInstance().setDownloaded(true);
        show();
    }

    public void onFailure(int operation, int code) {
        show();
    }

    @Override
    public void onBackPressed() {
        if (level == COUNTRIES)
            super.onBackPressed();
        else{
            level--;
            show();
        }
    }

    private void select(String item, int position) {
        AppState state = AppState.getInstance();
        if (level == COUNTRIES){
            state.setSelectedCountry(item);
            // The country is also saved to the device, so the next onCreate restores it.
            AppStorage.load(this).setSelectedCountry(item);
            AppStorage.save(this);
        }
        else if (level == CATEGORIES){
            state.setSelectedCategory(item);
            // This is an index into AppState.CATEGORIES; the tests expect 3 for bagno.
            state.setSelectedCategoryIndex(position);
        }
        else if (level == SUPPLIERS)
            state.setSelectedSupplier(suppliers.get(position));
        else
            return;
        level++;
        show();
    }

    private void show() {
        AppState state = AppState.getInstance();
        ArrayList<String> items = new ArrayList<String>();
        if (level == COUNTRIES)
            items.addAll(state.getCountries());
        else if (level == CATEGORIES)
            items.addAll(Arrays.asList(AppState.CATEGORIES));
        else if (level == SUPPLIERS){
            suppliers = AppStorage.filterSuppliers(state.getSelectedCountry(), state.getSelectedCategory());
            for(Supplier s:suppliers)
                items.add(s.getName());
        }
        else
            for(String path:AppStorage.getAvailableMediaBySupplierAndCategory(state.getSelectedSupplier(), state.getSelectedCategory(), this))
                items.add(new File(path).getName());
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, items));
    }
}
