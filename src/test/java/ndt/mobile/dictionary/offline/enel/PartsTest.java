/*
 * Unit checks of small parts outside any screen: DictionaryUtils conversions, AppLog staying quiet
 * without its config, and how WordAdapter and FontCursorAdapter render row text.
 */
package ndt.mobile.dictionary.offline.enel;

import static org.junit.Assert.*;

import android.app.Activity;
import android.database.MatrixCursor;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

import ndt.mobile.dictionary.offline.enel.common.AppLog;
import ndt.mobile.dictionary.offline.enel.common.DictionaryUtils;
import ndt.mobile.dictionary.offline.enel.model.WordEntry;
import ndt.mobile.dictionary.offline.enel.view.adapter.FontCursorAdapter;
import ndt.mobile.dictionary.offline.enel.view.adapter.WordAdapter;

@RunWith(RobolectricTestRunner.class)
public class PartsTest {

    @Test
    public void unscrambleReversesAndDividesByLength() {
        // Reversing {318, 315, 312} gives 312, 315, 318, and dividing each by the length 3 gives
        // 104, 105, 106.
        assertArrayEquals(new int[]{104, 105, 106}, DictionaryUtils.unscramble(new int[]{318, 315, 312}));
        assertArrayEquals("hi".toCharArray(), DictionaryUtils.intsToChars(new int[]{104, 105}));
        // Only the low 16 bits survive, as with a char cast: 0x10041 becomes 0x41, 'A'.
        assertEquals('A', DictionaryUtils.intsToChars(new int[]{0x10041})[0]);
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void dpToPxUsesTheDisplayDensity() {
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        // xhdpi has a density of 2, so 16 dp becomes 32 px.
        assertEquals(32f, DictionaryUtils.dpToPx(activity, 16), 0f);
    }

    @Test
    public void logStaysSilentWithoutItsConfig() {
        AppLog.loadConfig();
        AppLog.error("PartsTest", "hidden");
        AppLog.errorWithCause("PartsTest", "hidden", new Exception());
        // AppLog writes nothing under the tag, while the direct Log.e below is captured, which
        // shows that ShadowLog is recording.
        assertTrue(ShadowLog.getLogsForTag("PartsTest").isEmpty());
        Log.e("PartsTest", "shown");
        assertEquals(1, ShadowLog.getLogsForTag("PartsTest").size());
    }

    @Test
    public void adaptersShowWordsAsUsersReadThem() {
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        FrameLayout parent = new FrameLayout(activity);
        WordAdapter words = new WordAdapter(activity, R.layout.item_word, R.id.textView1, List.of(new WordEntry(1, "don&#8242;t", "")));
        View row = words.getView(0, null, parent);
        // The numeric HTML entity in the stored word is shown as an apostrophe.
        assertEquals("don't", ((TextView) row.findViewById(R.id.textView1)).getText().toString());

        MatrixCursor cursor = new MatrixCursor(new String[]{"_id", "word"});
        cursor.addRow(new Object[]{1, null});
        FontCursorAdapter adapter = new FontCursorAdapter(activity, R.layout.item_word, cursor, new String[]{"word"}, new int[]{R.id.textView1}, 0);
        View cursorRow = adapter.getView(0, null, parent);
        // A null word cell shows as empty text.
        assertEquals("", ((TextView) cursorRow.findViewById(R.id.textView1)).getText().toString());
    }
}
