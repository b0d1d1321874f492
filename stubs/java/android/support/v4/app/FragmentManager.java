// Stand-in for the support library's FragmentManager, over the platform's android.app.FragmentManager.
package android.support.v4.app;

public class FragmentManager {

    private final android.app.FragmentManager manager;

    FragmentManager(android.app.FragmentManager manager) {
        this.manager = manager;
    }

    /** The tag under which a layout's fragment with this id is added. */
    static String tagOf(int id) {
        return "layout:" + id;
    }

    public Fragment findFragmentById(int id) {
        android.app.Fragment found = manager.findFragmentById(id);
        if (found == null) {
            found = manager.findFragmentByTag(tagOf(id));
        }
        return found instanceof Fragment.Host ? ((Fragment.Host) found).fragment : null;
    }

    public FragmentTransaction beginTransaction() {
        return new FragmentTransaction(manager.beginTransaction());
    }
}
