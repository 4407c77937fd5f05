/*
 * Robolectric tests that drive MainActivity end to end against a CatalogServer serving a temporary
 * catalogue folder. setUp resets the AppState and AppStorage singletons, writes a two-supplier
 * catalogue with media for alfa only, and points WebService.CATALOG_URL at the server. Each test
 * launches the app through Device and idles the main looper until sync or download is done. It
 * then checks the listed items, WebService's queue and counter, and what AppStorage keeps.
 */
package mobe.com.wwts;

import static device.Device.await;
import static device.Device.shown;
import static device.Device.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Environment;

import catalog.CatalogServer;
import device.Device;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import mobe.com.wwts.model.AppState;
import mobe.com.wwts.model.AppStorage;
import mobe.com.wwts.service.WebService;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * alfa is in Italia and Francia with cucina and bagno; beta is only in Spagna with cucina.
     */
    private static final String CATALOGUE = "[{\"id\":\"alfa\",\"name\":\"Alfa\",\"stati\":[\"Italia\",\"Francia\"],"
            + "\"categorie\":[\"cucina\",\"bagno\"]},"
            + "{\"id\":\"beta\",\"name\":\"Beta\",\"stati\":[\"Spagna\"],\"categorie\":[\"cucina\"]}]";

    @Rule
    public TemporaryFolder catalogue = new TemporaryFolder();
    private CatalogServer server;

    @Before
    public void setUp() throws Exception {
        // AppState and AppStorage live on from one test to the next in the same sandbox
        forget(AppState.class, "instance");
        // Nulling both statics makes the next getInstance or load start over, from the device file
        // if one exists.
        forget(AppStorage.class, "appStorage");
        write("suppliers.json", CATALOGUE);
        // These are written out of order, yet the offline test still expects cucina_1.jpg before
        // cucina_2.jpg. beta gets no folder, so its archive request is a 404.
        write("alfa/DATA/cucina_2.jpg", "x");
        write("alfa/DATA/cucina_1.jpg", "x");
        write("alfa/DATA/bagno_1.jpg", "x");
        server = new CatalogServer(catalogue.getRoot(), 0);
        WebService.CATALOG_URL = server.url();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void startSyncsCataloguesCountriesAndKeepsRememberedCountry() throws Exception {
        // This is asserted before any await, so the country can come only from this file and not
        // from the sync.
        storeOnDevice("{\"selectedCountry\":\"Spagna\",\"suppliers\":{}}");
        Activity activity = Device.launch();
        assertEquals("Spagna", AppState.getInstance().getSelectedCountry());
        await(() -> !shown(activity).isEmpty());
        // The list is expected sorted and without repeats: alfa's Italia and Francia plus beta's
        // Spagna give Francia, Italia, Spagna.
        assertEquals(Arrays.asList("Francia", "Italia", "Spagna"), shown(activity));
        assertEquals(Arrays.asList("alfa", "beta"), WebService.toDownload);
    }

    @Test
    public void emptyStoredFileStartsWithAFreshCatalogue() throws Exception {
        storeOnDevice("");
        Activity activity = Device.launch();
        await(() -> !shown(activity).isEmpty());
        assertEquals(Arrays.asList("Francia", "Italia", "Spagna"), shown(activity));
    }

    @Test
    public void downloadUnpacksQueuedSuppliersAndCountsFailures() throws Exception {
        MainActivity activity = (MainActivity) Device.launch();
        await(() -> AppState.getInstance().isDownloaded());
        assertEquals(2, WebService.downloadCompleted); // beta has no archive: 404
        assertTrue(new File(WebService.getPath(activity), "alfa/DATA/cucina_1.jpg").isFile());
        assertFalse(new File(WebService.getPath(activity), "alfa.zip").exists());
        assertNotNull(AppStorage.load(null).getSuppliers().get("alfa").getLastUpdate());
        assertNull(AppStorage.load(null).getSuppliers().get("beta").getLastUpdate());
    }

    @Test
    public void offlineShowsStoredCatalogueAndItsMedia() throws Exception {
        Device.launch();
        await(() -> AppState.getInstance().isDownloaded());
        // Stopping the server and forgetting both singletons imitates an offline restart: the
        // second launch has only the saved file and the unpacked media.
        server.stop();
        forget(AppState.class, "instance");
        forget(AppStorage.class, "appStorage");
        Activity activity = Device.launch();
        await(() -> !shown(activity).isEmpty());
        assertEquals(Arrays.asList("Francia", "Italia", "Spagna"), shown(activity));
        tap(activity, "Francia");
        tap(activity, "cucina");
        tap(activity, "Alfa");
        assertEquals(Arrays.asList("cucina_1.jpg", "cucina_2.jpg"), shown(activity));
    }

    @Test
    public void browseCountryCategorySupplierMediaAndBack() throws Exception {
        Activity activity = Device.launch();
        await(() -> AppState.getInstance().isDownloaded());
        tap(activity, "Italia");
        // Forgetting AppStorage before reading forces a reload from the device, which proves that
        // select saved Italia.
        assertEquals(Arrays.asList(AppState.CATEGORIES), shown(activity));
        forget(AppStorage.class, "appStorage");
        assertEquals("Italia", AppStorage.load(null).getSelectedCountry());
        tap(activity, "bagno");
        assertEquals(3, AppState.getInstance().getSelectedCategoryIndex());
        assertEquals(Arrays.asList("Alfa"), shown(activity));
        tap(activity, "Alfa");
        assertEquals("alfa", AppState.getInstance().getSelectedSupplier().getId());
        assertEquals(Arrays.asList("bagno_1.jpg"), shown(activity));
        activity.onBackPressed();
        activity.onBackPressed();
        assertEquals(Arrays.asList(AppState.CATEGORIES), shown(activity));
        activity.onBackPressed();
        assertEquals(Arrays.asList("Francia", "Italia", "Spagna"), shown(activity));
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void syncQueuesOnlySuppliersWithNewOrUnknownMedia() throws Exception {
        // On the first launch, each of these four ids gets Italia and a media file; new, appended
        // last, gets neither.
        String[] ids = {"none", "garbage", "newer", "older"};
        StringBuilder json = new StringBuilder("[");
        for (String id : ids) {
            json.append("{\"id\":\"").append(id).append("\",\"stati\":[\"Italia\"]},");
            write(id + "/DATA/cucina_1.jpg", "x");
        }
        write("suppliers.json", json.append("{\"id\":\"new\"}]").toString());
        Device.launch();
        await(() -> AppState.getInstance().isDownloaded());
        SimpleDateFormat day = new SimpleDateFormat("yyMMdd");
        String later = day.format(new Date(System.currentTimeMillis() + 2 * 86400000L));
        String earlier = day.format(new Date(System.currentTimeMillis() - 2 * 86400000L));
        write("suppliers.json", "[{\"id\":\"none\",\"stati\":[\"Italia\"]},{\"id\":\"garbage\",\"lastUpdate\":\"soon\"},"
                + "{\"id\":\"newer\",\"lastUpdate\":\"" + later + "\"},{\"id\":\"older\",\"lastUpdate\":\"" + earlier
                + "\"},{\"id\":\"new\",\"lastUpdate\":\"" + earlier + "\"}]");
        Device.launch();
        // isDownloaded is still true from the first launch, since AppState is not forgotten here,
        // so the wait is on the counter reaching the queue size.
        await(() -> !WebService.toDownload.isEmpty() && WebService.downloadCompleted == WebService.toDownload.size());
        // Trace: none has no lastUpdate, garbage has an unreadable one, newer has a date after the
        // first download, and new is unknown, so all four are queued. older's date comes before
        // and is left out.
        assertEquals(Arrays.asList("none", "garbage", "newer", "new"), WebService.toDownload);
        assertEquals(Arrays.asList("Italia"), AppStorage.load(null).getSuppliers().get("none").getCountries());
    }

    @Test
    public void idLeavingDownloadsFolderIsSkippedYetCounted() throws Exception {
        // An id with ../ would put its archive outside the downloads folder. It must not be
        // written there, yet it still counts, so the two entries make 2.
        write("suppliers.json", "[{\"id\":\"../escape\"},{\"id\":\"alfa\"}]");
        MainActivity activity = (MainActivity) Device.launch();
        await(() -> AppState.getInstance().isDownloaded());
        assertEquals(2, WebService.downloadCompleted);
        assertTrue(new File(WebService.getPath(activity), "alfa/DATA/cucina_1.jpg").isFile());
        assertFalse(new File(new File(WebService.getPath(activity)).getParentFile(), "escape.zip").exists());
    }

    private void write(String name, String text) throws Exception {
        File file = new File(catalogue.getRoot(), name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes());
    }

    private static void storeOnDevice(String text) throws Exception {
        // The app is expected to read its stored state from Documents/ on external storage under
        // AppStorage.FILENAME.
        File stored = new File(Environment.getExternalStorageDirectory(), "Documents/" + AppStorage.FILENAME);
        stored.getParentFile().mkdirs();
        Files.write(stored.toPath(), text.getBytes());
    }

    /**
     * The field is static, so the null target works, and setAccessible reaches private fields.
     */
    private static void forget(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }
}
