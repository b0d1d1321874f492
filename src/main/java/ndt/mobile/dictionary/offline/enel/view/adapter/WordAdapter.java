/*
 * Shows a list of WordEntry items as rows whose text view displays the word in the font loaded
 * from the asset, recycling convertView and inflating layoutId only when there is none to reuse.
 */
package ndt.mobile.dictionary.offline.enel.view.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import ndt.mobile.dictionary.offline.enel.R;
import ndt.mobile.dictionary.offline.enel.model.WordEntry;

public class WordAdapter extends ArrayAdapter<WordEntry> { 
	private int textViewId;
	private int layoutId;
	private Typeface typeface;
	private Context context;
	
	public WordAdapter(Context context, int resource, int textViewId, List<WordEntry> wordList) {
		super(context, resource, textViewId, wordList);
		
		this.textViewId = textViewId;
		this.layoutId = resource;
		this.context = context;
		typeface = Typeface.createFromAsset(context.getAssets(), "fonts/font.ttf");
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(layoutId, null);
		}

		WordEntry word = getItem(position);

		// A null item leaves whatever text a recycled row held; otherwise the HTML entity &#8242;
		// in the word is replaced by an apostrophe, so don&#8242;t shows as don't.
		if(word != null){
			((TextView) convertView.findViewById(textViewId)).setText(word.getWord().replaceAll("&#8242;", "'"));
			((TextView) convertView.findViewById(textViewId)).setTypeface(typeface);					
		}
		
		// Applied to every row, recycled or newly inflated.
		convertView.setBackgroundResource(R.drawable.bg_btn_007);
		return convertView;
	}
}
