/*
 * Shows a settings screen that reads the compression, key and certificate values from the
 * "A2Z_PREFS" preferences and displays them read-only. onCreate opens the preferences before
 * initialize, which inflates the layout and fills the labels. A single shared touch listener
 * handles the three edit buttons and the bottom bar: it tints the view while pressed and calls
 * cmdExec only when the finger lifts inside the view. cmdExec shows a message dialog for the edit
 * buttons or closes the activity for the bottom bar. The options menu offers one item, and
 * selecting it opens an external store page.
 */
package scd.app2zip;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

public class Settings extends Activity {

    private SharedPreferences pref;
    private TextView tvCert, tvKey, tvComp, tvBack;
    private Button btCert, btKey, btComp;
    private View bottomBar;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        // The title bar has to be removed before setContentView runs in initialize, or requesting
        // the feature fails.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        pref = getSharedPreferences("A2Z_PREFS", Context.MODE_PRIVATE);
        initialize();

    }
    
    public void initialize(){

    	setContentView(R.layout.settings);
    	
    	TextView tvTitle = (TextView)findViewById(R.id.settings_title);
    	tvTitle.setText(getResources().getString(R.string.settings_title));
    	
    	TextView tvCompressionTitle = (TextView)findViewById(R.id.settings_tvcompression_title);
        tvCompressionTitle.setText("zip "+getResources().getString(R.string.settings_compression_title));
        
        TextView tvKeyTitle = (TextView)findViewById(R.id.settings_tvkey_title);
        tvKeyTitle.setText(getResources().getString(R.string.settings_key_title));
        
        TextView tvCertTitle = (TextView)findViewById(R.id.settings_tvcert_title);
        tvCertTitle.setText(getResources().getString(R.string.settings_cert_title));
        
        // Each stored value is only read here; nothing in this class writes it back. The defaults
        // "store only" and "TestKey" apply until another screen stores a value.
        tvComp = (TextView)findViewById(R.id.settings_tvcompression);
        tvComp.setText(pref.getString("COMPRESSION", "store only"));
        
        tvKey = (TextView)findViewById(R.id.settings_tvkey);
        tvKey.setText(pref.getString("KEY", "TestKey"));
        
        tvCert = (TextView)findViewById(R.id.settings_tvcert);
        tvCert.setText(pref.getString("CERT", "TestKey"));
        
        btComp = (Button)findViewById(R.id.settings_btcompression);
        btComp.setText(getResources().getString(R.string.edit));
        btComp.setOnTouchListener(btn_OnTouchListener);
        
        btKey = (Button)findViewById(R.id.settings_btkey);
        btKey.setText(getResources().getString(R.string.edit));
        btKey.setOnTouchListener(btn_OnTouchListener);
        
        btCert = (Button)findViewById(R.id.settings_btcert);
        btCert.setText(getResources().getString(R.string.edit));
        btCert.setOnTouchListener(btn_OnTouchListener);
        
        tvBack = (TextView)findViewById(R.id.settings_btback);
        tvBack.setText(getResources().getString(R.string.back));
        
        // The listener goes on the whole bottom bar, not on tvBack, so a touch anywhere on the bar
        // returns to the previous screen.
        bottomBar = findViewById(R.id.settings_bottombar);
        bottomBar.setOnTouchListener(btn_OnTouchListener);
    }
    
    /**
     * Matches v by identity against the stored views. Any other view does nothing.
     */
    private void cmdExec(View v){
    	
    	if(v == btComp){
    		showMessageDialog(getResources().getString(R.string.message_pro), "App2zip",null);
    	}
		if(v == btKey){
			showMessageDialog(getResources().getString(R.string.message_pro), "App2zip",null);
		}
		if(v == btCert){
			showMessageDialog(getResources().getString(R.string.message_pro), "App2zip",null);
		}
		if(v == bottomBar){
			this.finish();
		}
    	
    }
    
	/**
	 * Returning true consumes every event, so views using this listener get no standard click
	 * callbacks. The ACTION_UP and MOVE checks use the view's own drawing rect, so a press that
	 * slides off the view and is released outside restores the color without acting.
	 */
	View.OnTouchListener btn_OnTouchListener = new View.OnTouchListener()
	{
        public boolean onTouch(View v, MotionEvent event)
        {
            if (event.getAction() == MotionEvent.ACTION_DOWN)
                v.setBackgroundColor(0xFFFF4000);
            else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                Rect r = new Rect();
                v.getDrawingRect(r); 
                if (!r.contains((int)event.getX(), (int)event.getY())) 
                    v.setBackgroundColor((v == bottomBar) ? 0xD0808080 : 0x00000000);
            } else if (event.getAction() == MotionEvent.ACTION_UP){
                v.setBackgroundColor((v == bottomBar) ? 0xD0808080 : 0x00000000);
                Rect r = new Rect();
                v.getDrawingRect(r);
                if (r.contains((int)event.getX(), (int)event.getY()))
                	cmdExec(v);
            }else{
                v.setBackgroundColor((v == bottomBar) ? 0xD0808080 : 0x00000000);
            }
            return true;
        }
    };
    
    private void showMessageDialog(String s, String title, String subtitle){

    	CustomDialog dialog;
    	// Style 2 is chosen only when a subtitle is given, and setSubtitle is called only on that
    	// dialog.
    	if(subtitle == null){
    		dialog = new CustomDialog(this, 0);	
    	}else{
    		dialog = new CustomDialog(this, 2);
    		dialog.setSubtitle(subtitle);
    	}
    	
    	if(title != null){
    		dialog.setIcon(R.drawable.icon_info);
    		dialog.setTitle(title);
    	}
    	dialog.setMessage(s); 
    	// The empty handler leaves closing the dialog to the button itself.
    	dialog.setButton1("Ok", new DialogInterface.OnClickListener() {
    		public void onClick(DialogInterface dialog, int which) {
    		}
    	});
    	dialog.setCancelable(true);
    	dialog.show();
    }
    
    @Override	
    public boolean onCreateOptionsMenu(Menu menu) {		
    	menu.add(0, 1, 0, getResources().getString(R.string.option_pro));		
    	return super.onCreateOptionsMenu(menu);	
    }

    @Override	
    public boolean onOptionsItemSelected(MenuItem item) {		
    	// Every menu item opens the store page, not just id 1, though id 1 is the only item added.
    	showUpgradePage();		
    	return super.onOptionsItemSelected(item);	
    }
    
	public void showUpgradePage(){
		Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
    	intent.setData(Uri.parse("market://details?id=scd.app2zip.pro"));
    	startActivity(intent);		
	}
    
}
