/*
 * Adapts a list of App2zip_ListItem entries to ListView rows. Each call inflates a row view or
 * reuses one, then fills its three text views and two icons from the entry at that position.
 */
package scd.app2zip;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class App2zip_ListAdapter extends BaseAdapter {
	
	private Context context;
	private List<App2zip_ListItem> itemsList;
	
	public App2zip_ListAdapter(Context context, List<App2zip_ListItem> itemsList) {
		this.context = context;
		this.itemsList = itemsList;
	}

	public int getCount() {
		return itemsList.size();
	}

	public Object getItem(int position) {
		return itemsList.get(position);
	}

	/**
	 * The position doubles as the id, so ids change whenever the backing list is reordered.
	 */
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		App2zip_ListItem entry = itemsList.get(position);
		// Each call records the row's current position on the entry, and the row is tagged with
		// the entry below. Code holding only the row view can then reach both the entry and its
		// index.
		entry.setPosition(position);
		if (convertView==null)	convertView = ( (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) ).inflate(R.layout.app2zip_listrow,null);
		convertView.setTag(entry);
		TextView tvText0 = (TextView) convertView.findViewById(R.id.app2zip_listrow_text0);
		tvText0.setText(entry.getText0());
		TextView tvText1 = (TextView) convertView.findViewById(R.id.app2zip_listrow_text1);
		tvText1.setText(entry.getText1());
		TextView tvText2 = (TextView) convertView.findViewById(R.id.app2zip_listrow_text2);
		tvText2.setText(entry.getText2());
		// A null icon clears the image, so a recycled view shows no icon of the last row.
		Drawable appicon = entry.getAppIcon();
		ImageView ivAppIcon = (ImageView) convertView.findViewById(R.id.app2zip_listrow_appicon);
		ivAppIcon.setImageDrawable(appicon);
		Drawable icon = entry.getIcon();
		ImageView ivIcon = (ImageView) convertView.findViewById(R.id.app2zip_listrow_icon);
		ivIcon.setImageDrawable(icon);
		
		// Rows alternate shades by parity: position 3 gives 3 % 2 = 1 and so the second colour.
		// The colour is set on every call because a recycled view still carries the last row's
		// colour.
		convertView.setBackgroundColor((position % 2 == 0) ? 0xFF282828 : 0xFF2F2F2F);
		
		return convertView;
	}
}
