/*
 * Binds the columns of each cursor row to the views of an inflated row layout, setting text in a
 * typeface loaded from the font asset. The constructor and swapCursor turn the from column names
 * into cursor indices, and bindView pairs the i-th id in to with the i-th index, so both arrays
 * must have the same length and the indices must match the cursor being bound.
 */
package ndt.mobile.dictionary.offline.enel.view.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.support.v4.widget.ResourceCursorAdapter;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class FontCursorAdapter extends ResourceCursorAdapter {

	private int textColumnIndex = -1;
	private ViewBinder viewBinder;
	
	public interface CursorFormatter {
        public CharSequence format(Cursor cursor);
    }	
    
    public interface ViewBinder {
        public boolean bind(View view, Cursor cursor, int columnIndex);
    }	

    protected int[] viewIds;
    protected int[] columnIndices;
    private CursorFormatter formatter;	
	String[] columnNames;
	private Typeface typeface;
	
	public FontCursorAdapter(Context context, int layout, Cursor c,	String[] from, int[] to,
			int flags) {
		super(context, layout, c, flags);
		
		viewIds = to;
		columnNames = from;
		
		resolveColumnIndices(columnNames);
		
		typeface = Typeface.createFromAsset(context.getAssets(), "fonts/font.ttf");
	}

    /**
     * Reuses the index array when its length still fits; a column name missing from the cursor
     * makes getColumnIndexOrThrow throw IllegalArgumentException, and a null cursor leaves the
     * indices null.
     */
    private void resolveColumnIndices(String[] from) {
        if (mCursor != null) {
        	int count = from.length;
        	if (columnIndices == null || columnIndices.length != count) {
        		columnIndices = new int[count];
        	}
        	for(int i=0; i<count; i++) {
        		columnIndices[i] = mCursor.getColumnIndexOrThrow(from[i]);
        	}
        } else {
        	columnIndices = null;
        }
    }	
    
    @Override
    public void bindView(View view, Context context, Cursor cursor) {
    	
	        final ViewBinder binder = viewBinder;
	        final int count = viewIds.length;
	        final int[] from = columnIndices;
	        final int[] to = viewIds;
    	
        for (int i = 0; i < count; i++) {
            final View v = view.findViewById(to[i]);           
            if (v != null) {
                // A binder returning true has handled the view itself, so the default text or
                // image binding is skipped.
                boolean bound = false;
                if (binder != null) {
                    bound = binder.bind(v, cursor, from[i]);
                }
                if (!bound) {
                    String text = cursor.getString(from[i]);
                    // A null column value is shown as an empty string.
                    if (text == null) {
                        text = "";
                    }
                    if (v instanceof TextView) {
                        setTextValue((TextView)v, text);
                    } else if (v instanceof ImageView) {
                        setImageValue((ImageView)v, text);
                    } else {
                        throw new IllegalStateException(v.getClass().getName() +
                                " is not a " +
                                " view that can be bounds by this SimpleCursorAdapter");
                    }
                }
            }
        }
    	
    }
	
    public void setImageValue(ImageView v, String value) {
        // A numeric value is taken as a drawable resource id; anything that fails parsing, such as
        // a file path, is loaded as a URI instead.
        try {
            v.setImageResource(Integer.parseInt(value));
        } catch (NumberFormatException nfe) {
            v.setImageURI(Uri.parse(value));
        }
    }
	
    public void setTextValue(TextView v, String text){
    	v.setTypeface(typeface);
	    v.setText(text);
    }	
	
    @Override
    public Cursor swapCursor(Cursor cursor) {
        // Swaps first so mCursor is the new cursor when indices are resolved; swapping in null
        // clears them.
        Cursor old = super.swapCursor(cursor);
        resolveColumnIndices(columnNames);
        return old;
    }
    
    @Override
    public CharSequence convertToString(Cursor cursor) {

        // A formatter wins, then a non-negative text column index, otherwise the superclass
        // conversion.
        if (formatter != null) {
            return formatter.format(cursor);
        } else if (textColumnIndex > -1) {
            return cursor.getString(textColumnIndex);
        } else {
            return super.convertToString(cursor);
        }
    }
}
