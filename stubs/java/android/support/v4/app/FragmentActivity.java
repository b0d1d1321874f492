// Stand-in for the support library's FragmentActivity: a platform Activity whose support fragments
// live in the platform FragmentManager through their hosts.
package android.support.v4.app;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class FragmentActivity extends Activity {

    private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";

    public FragmentManager getSupportFragmentManager() {
        return new FragmentManager(getFragmentManager());
    }

    /**
     * Takes a layout's fragment tag: makes the support fragment named by its class, adds its host
     * under the tag's id and builds the fragment's view at once, so it can be found right after
     * setContentView.
     */
    @Override
    public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
        if (!"fragment".equals(name)) {
            return super.onCreateView(parent, name, context, attrs);
        }
        int id = attrs.getAttributeResourceValue(ANDROID_NS, "id", View.NO_ID);
        Fragment fragment;
        try {
            // Only the class attribute is read, unlike the library, which also takes android:name.
            fragment = (Fragment) Class.forName(attrs.getAttributeValue(null, "class")).newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Can't make the fragment of the layout", e);
        }
        fragment.host.inLayout = true;
        getFragmentManager().beginTransaction().add(fragment.host, FragmentManager.tagOf(id)).commitNow();
        View view = fragment.onCreateView(getLayoutInflater(), (ViewGroup) parent, null);
        view.setId(id);
        return view;
    }
}
