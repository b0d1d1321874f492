// Stand-in for the support library's ResourceCursorAdapter: the platform's own one.
package android.support.v4.widget;

import android.content.Context;
import android.database.Cursor;

public abstract class ResourceCursorAdapter extends android.widget.ResourceCursorAdapter {

    public ResourceCursorAdapter(Context context, int layout, Cursor c, int flags) {
        super(context, layout, c, flags);
    }
}
