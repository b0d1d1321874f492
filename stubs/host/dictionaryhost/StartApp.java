// Starts the app as its users start it, with Robolectric as its host: TuDienActivity launched from
// the manifest on a clean device, storage permission granted and the dictionary host stand-in serving
// stubs/dicts, so the first run downloads, unzips and lists the words. Prints the words shown and
// the first word's meaning. Not a test; the README's start command runs it:
//   mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
package dictionaryhost;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.time.Duration;

import ndt.mobile.dictionary.offline.enel.R;
import ndt.mobile.dictionary.offline.enel.model.WordEntry;
import ndt.mobile.dictionary.offline.enel.view.TuDienActivity;

@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        DictionaryHost host = new DictionaryHost(new File("stubs/dicts"));
        try {
            TuDienActivity activity = Robolectric.buildActivity(TuDienActivity.class).setup().get();
            ListView list = activity.findViewById(R.id.list_view);
            WebView meaning = activity.findViewById(R.id.webview_content);
            long end = System.currentTimeMillis() + 30000;
            while ((list.getCount() <= 2 || shadowOf(meaning).getLastLoadDataWithBaseURL() == null)
                    && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
                Thread.sleep(10);
            }
            assertTrue("no words were listed", list.getCount() > 2 && shadowOf(meaning).getLastLoadDataWithBaseURL() != null);
            System.out.println("Words shown:");
            for (int position = 1; position < list.getCount() - 1; position++) {
                System.out.println("  " + ((WordEntry) list.getItemAtPosition(position)).getWord());
            }
            String page = shadowOf(meaning).getLastLoadDataWithBaseURL().data;
            System.out.println("Meaning of the first word: "
                    + page.replaceAll("<head>.*</head>", "").replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ").trim());
        } finally {
            host.stop();
        }
    }
}
