/*
 * Shows a static info page whose title, overview, notes and about sections are all filled from
 * string resources. A touch listener on the bottom bar colours it while pressed and finishes the
 * activity when the touch is released inside it. The options menu offers one item, which opens a
 * store page through an ACTION_VIEW intent.
 */
package scd.app2zip;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.widget.TextView;

public class Info extends Activity {

	private TextView tvBack;
	private View bottomBar;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    // requestWindowFeature runs before initialize calls setContentView, which the platform
	    // requires for window features.
	    requestWindowFeature(Window.FEATURE_NO_TITLE); 		
		
		initialize();
	}
	
	public void initialize() {
		setContentView(R.layout.info);
		
		TextView tvTitle = (TextView) findViewById(R.id.info_title);
		tvTitle.setText(getResources().getString(R.string.info_title));
		
		TextView tvOverviewTitle = (TextView) findViewById(R.id.info_tvoverview_title);
		tvOverviewTitle.setText(getResources().getString(R.string.info_overview_title));
		
		TextView tvOverviewContent = (TextView) findViewById(R.id.info_tvoverview);
		tvOverviewContent.setText(getResources().getString(R.string.info_overview));
		
		TextView tvNotesTitle = (TextView) findViewById(R.id.info_tvnotes_title);
		tvNotesTitle.setText(getResources().getString(R.string.info_notes_title));
		
		TextView tvNotesContent = (TextView) findViewById(R.id.info_tvnotes);
		tvNotesContent.setText(getResources().getString(R.string.info_notes));
		
		TextView tvAboutTitle = (TextView) findViewById(R.id.info_tvabout_title);
		tvAboutTitle.setText(getResources().getString(R.string.info_about_title));
		
		TextView tvAboutContent = (TextView) findViewById(R.id.info_tvabout);
		tvAboutContent.setText(getResources().getString(R.string.info_about));
		
		tvBack = (TextView) findViewById(R.id.info_btback);
		tvBack.setText(getResources().getString(R.string.back));

		// The touch listener sits on the whole bar, not on tvBack, so a release anywhere inside
		// the bar closes the page.
		bottomBar = findViewById(R.id.info_bottombar);
		bottomBar.setOnTouchListener(btn_OnTouchListener);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, 1, 0, getResources().getString(R.string.option_pro));
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Any selected item opens the upgrade page, since the menu holds only the item with id 1.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		showUpgradePage();
		return super.onOptionsItemSelected(item);
	}
	
	public void showUpgradePage() {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse("market://details?id=scd.app2zip.pro"));
		startActivity(intent);
	}

	
	OnTouchListener btn_OnTouchListener = new OnTouchListener() {
		// Pressing colours the bar. Moving outside it, or any action other than down and up,
		// restores the default shade. Releasing inside the bar's own bounds finishes the activity,
		// and returning true consumes the events.
		public boolean onTouch(View v, MotionEvent event) {
		    if (event.getAction() == MotionEvent.ACTION_DOWN) {
		    	v.setBackgroundColor(0xffff4000);
		    } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
			    Rect bounds = new Rect();
			    v.getDrawingRect(bounds);
			    if(!bounds.contains((int)event.getX(), (int)event.getY())) {
			    	v.setBackgroundColor(0xd0808080);
			    }
		    } else if (event.getAction() == MotionEvent.ACTION_UP) {
		    	v.setBackgroundColor(0xd0808080);
			    Rect bounds = new Rect();
			    v.getDrawingRect(bounds);
			    if(bounds.contains((int)event.getX(), (int)event.getY())) {
					Info.this.finish();
				}
			} else {
		    	v.setBackgroundColor(0xd0808080);
			}
			return true;
		}
	};
}
