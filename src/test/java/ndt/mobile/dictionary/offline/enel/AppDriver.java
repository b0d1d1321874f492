/*
 * Helpers that drive TuDienActivity through Robolectric the way a user would, shared by the app
 * tests through a static import. Setup helpers place the sample dictionaries in the app's external
 * dicts folder, grant storage, cut the network or write zips of an exact length. launch then
 * starts the activity, and idle or waitFor run the main looper until work settles. Read helpers
 * inspect the list and the meaning web view. Action helpers tap views, pick menu items and answer
 * dialogs or permission requests, and each idles afterward so the test sees the result.
 */
package ndt.mobile.dictionary.offline.enel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import org.apache.commons.io.IOUtils;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import ndt.mobile.dictionary.offline.enel.model.WordEntry;
import ndt.mobile.dictionary.offline.enel.view.TuDienActivity;

/** Drives the app as a user would, on Robolectric's device. */
final class AppDriver {

    /**
     * Sample zip, resolved against the working directory, holding enel.dict and elen.dict;
     * installDictionaries, zipWithPadding and the tests' hosts all read it.
     */
    static final File SAMPLE_ZIP = new File("stubs/dicts/enel.zip");

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Folder where the tests expect the app's dictionary files; tests also use its parent to place
     * a cached tmp/enel.zip.
     */
    static File dicts() {
        return new File(Environment.getExternalStorageDirectory(), "Android/data/" + app().getPackageName() + "/dicts");
    }

    /** Puts the sample dictionaries where a finished first run leaves them. */
    static void installDictionaries() throws IOException {
        // The folder must exist first, because each FileOutputStream below fails when its parent
        // is missing.
        dicts().mkdirs();
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(SAMPLE_ZIP))) {
            // Each entry is written flat into dicts under its own name, and IOUtils.copy stops at
            // the end of the current entry, so each file gets only its own bytes.
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                try (OutputStream out = new FileOutputStream(new File(dicts(), entry.getName()))) {
                    IOUtils.copy(zip, out);
                }
            }
        }
    }

    static void grantStorage() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    static void networkOff() {
        ConnectivityManager manager = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network is how these tests model having no connection.
        shadowOf(manager).setActiveNetworkInfo(null);
    }

    static ActivityController<TuDienActivity> launch() {
        // setup runs create, start and resume; the idle afterward lets posted work run before the
        // test looks at any view.
        ActivityController<TuDienActivity> controller = Robolectric.buildActivity(TuDienActivity.class).setup();
        idle();
        return controller;
    }

    /** Runs the main looper and lets background tasks finish until done holds, for 10 s at most. */
    static void waitFor(BooleanSupplier done) {
        // The deadline uses wall-clock time because background tasks run on real threads that
        // idling the looper alone does not wait for.
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // The condition is checked once more after the loop, so it still counts if it turns true
        // right at the deadline.
        assertTrue("timed out", done.getAsBoolean());
    }

    static void idle() {
        // Advances the main looper's clock by 200 ms, running every task posted with a delay
        // inside that window.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    static ListView list(TuDienActivity activity) {
        return activity.findViewById(R.id.list_view);
    }

    /** The list's rows without its header and footer. */
    static int rows(TuDienActivity activity) {
        ListView list = list(activity);
        // The header and footer take positions 0 and count - 1, so 14 words give a count of 16 and
        // this returns 14. A list with no adapter yet counts as empty.
        return list.getAdapter() == null ? 0 : list.getAdapter().getCount() - 2;
    }

    static String shownMeaning(TuDienActivity activity) {
        WebView webView = activity.findViewById(R.id.webview_content);
        // Returns an empty string when nothing has been loaded, so tests can call contains or
        // equals without a null check.
        return shadowOf(webView).getLastLoadDataWithBaseURL() == null ? "" : shadowOf(webView).getLastLoadDataWithBaseURL().data;
    }

    static void tap(TuDienActivity activity, int id) {
        View view = activity.findViewById(id);
        view.performClick();
        idle();
    }

    /** Opens the options menu with the tab bar's change button and picks an item of it. */
    static void pickMenuItem(TuDienActivity activity, int itemId) {
        tap(activity, R.id.changeDict);
        Menu menu = shadowOf(activity).getOptionsMenu();
        menu.performIdentifierAction(itemId, 0);
        idle();
    }

    static String wordAt(TuDienActivity activity, int position) {
        // Position 0 is the header, so position 1 is the first word. The cast only fits lists
        // backed by WordEntry items; search results are Cursor rows.
        return ((ndt.mobile.dictionary.offline.enel.model.WordEntry) list(activity).getItemAtPosition(position)).getWord();
    }

    /** Waits until the latest dialog shows the message of that string resource. */
    static void waitForDialog(TuDienActivity activity, int messageId) {
        // String.valueOf turns a null message into text that never matches, so the wait keeps
        // polling instead of throwing.
        waitFor(() -> activity.getString(messageId).equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
    }

    /** Answers the pending storage permission request. */
    static void answerPermission(ShadowActivity shadow, int result) {
        // Robolectric records a permission request as an activity started for result; it is taken
        // off the queue here.
        ShadowActivity.IntentForResult request = shadow.getNextStartedActivityForResult();
        assertNotNull("storage permission asked", request);
        Intent answer = new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE})
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{result});
        // Sending the names and results back through receiveResult reaches the activity's
        // permission callback as a real answer would.
        shadow.receiveResult(request.intent, Activity.RESULT_OK, answer);
        idle();
    }

    /** Answers the latest dialog with its positive button. */
    static void answerYes() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** A zip holding the sample dictionaries, padded with a stored entry to exactly size bytes. */
    static void writeZipOfSize(File target, long size) throws Exception {
        // A zip with no padding gives the base length. Because the pad entry's size and CRC are
        // set ahead, its headers have a fixed length, so padding of size - base makes the file
        // exactly size bytes. A size below the base gives a negative array length and fails.
        byte[] entries = zipWithPadding(0);
        target.getParentFile().mkdirs();
        Files.write(target.toPath(), zipWithPadding((int) (size - entries.length)));
        assertEquals(size, target.length());
    }

    private static byte[] zipWithPadding(int padding) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes); ZipFile sample = new ZipFile(SAMPLE_ZIP)) {
            for (String name : new String[]{"enel.dict", "elen.dict"}) {
                zip.putNextEntry(new ZipEntry(name));
                IOUtils.copy(sample.getInputStream(sample.getEntry(name)), zip);
            }
            ZipEntry pad = new ZipEntry("pad");
            // ZipOutputStream needs the size and CRC of a STORED entry before putNextEntry, so the
            // CRC of the zero bytes is computed first.
            pad.setMethod(ZipEntry.STORED);
            pad.setSize(padding);
            CRC32 crc = new CRC32();
            crc.update(new byte[padding]);
            pad.setCrc(crc.getValue());
            zip.putNextEntry(pad);
            zip.write(new byte[padding]);
        }
        return bytes.toByteArray();
    }
}
