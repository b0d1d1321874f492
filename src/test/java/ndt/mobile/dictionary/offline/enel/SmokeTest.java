package ndt.mobile.dictionary.offline.enel;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;
import android.widget.ListView;

import java.io.File;
import java.time.Duration;

import dictionaryhost.DictionaryHost;
import ndt.mobile.dictionary.offline.enel.view.TuDienActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void starts() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        DictionaryHost host = new DictionaryHost(new File("stubs/dicts"));
        TuDienActivity activity = Robolectric.buildActivity(TuDienActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.list_view);
        for (int i = 0; i < 300 && (list.getAdapter() == null || list.getAdapter().getCount() < 3); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        System.out.println("count " + (list.getAdapter() == null ? -1 : list.getAdapter().getCount()));
        host.stop();
    }
}
