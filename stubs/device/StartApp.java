/*
 * The start command's host, not part of the app: launches the app under Robolectric against the catalogue
 * stand-in serving stubs/sample, lets it sync and download, then browses country, category, supplier and media,
 * printing each screen. Run: mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
package device;

import static device.Device.await;
import static device.Device.shown;
import static device.Device.tap;

import android.app.Activity;

import catalog.CatalogServer;

import java.io.File;
import java.util.List;

import mobe.com.wwts.model.AppState;
import mobe.com.wwts.service.WebService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void run() throws Exception {
        CatalogServer server = new CatalogServer(new File("stubs/sample"), 0);
        try {
            WebService.CATALOG_URL = server.url();
            Activity activity = Device.launch();
            await(() -> AppState.getInstance().isDownloaded() && !shown(activity).isEmpty());
            System.out.println("Downloaded " + WebService.downloadCompleted + " of " + WebService.toDownload);
            for (String item : new String[] {"Italia", "cucina", "Alfa Cucine"}) {
                System.out.println("Screen: " + shown(activity) + " -> tap " + item);
                tap(activity, item);
            }
            List<String> media = shown(activity);
            System.out.println("Media: " + media);
            if (media.isEmpty())
                throw new AssertionError("no media shown");
        } finally {
            server.stop();
        }
    }
}
