/*
 * Shows a dimmed, title-less progress panel, using custom_progress_1 for mode 1 and
 * custom_progress_0 for any other mode. The view is built in the constructor and attached in
 * onCreate. Setters write title, icon, message, secondary text and a single button into that view,
 * skipping any id the layout lacks. The button's touch listener switches between pressed and
 * normal backgrounds and reports a release inside the button to the stored listener.
 */
package scd.app2zip;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

public class CustomProgress extends Dialog {
	private Context mContext;
	private View mView;
	private int mMode;
	private int mIcon;
	private CharSequence mTitle, mMessage;
	private CharSequence mSecondary;
	private CharSequence mButton;
	private TextView mTitleView, mMessageView;
	private TextView mSecondaryView;
	private TextView mButtonView;
	public DialogInterface.OnClickListener mListener;
	private ImageView mIconView;
	
	public CustomProgress(Context context, int mode) {
		super(context, android.R.style.Theme_Panel);
		mContext = context;
		mMode = mode;
		
		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mView = inflater.inflate(mMode==1 ? R.layout.custom_progress_1 : R.layout.custom_progress_0, null); 
		
		// The title feature is requested before onCreate sets the content. Unlike CustomDialog, no
		// soft input mode is set here.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().getAttributes().dimAmount = 0.5f;
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND, WindowManager.LayoutParams.FLAG_DIM_BEHIND);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(mView);
		super.onCreate(savedInstanceState);
	}

	@Override
	public void setTitle(CharSequence title) {
		mTitle = title;
		mTitleView = (TextView) mView.findViewById(R.id.title); 
		if (mTitleView!=null) mTitleView.setText(mTitle);
	}
	
    public void setIcon(int iconId) {
    	mIcon = iconId;
    	mIconView = (ImageView) mView.findViewById(R.id.icon);
    	if (mIconView!=null) mIconView.setImageResource(mIcon);
    }

	public void setMessage(CharSequence message) {
		mMessage = message;
		mMessageView = (TextView) mView.findViewById(R.id.message); 
		if (mMessageView!=null) mMessageView.setText(mMessage);
	}
	
	/**
	 * Can be called repeatedly while the panel is showing; each call overwrites the previous text.
	 */
	public void setSecondary(CharSequence message) {
		mSecondary = message;
		mSecondaryView = (TextView) mView.findViewById(R.id.secondary); 
		if (mSecondaryView!=null) mSecondaryView.setText(mSecondary);
	}

	/**
	 * Uses the button1 id. The listener is stored only when that view exists; otherwise nothing is
	 * attached.
	 */
	public void setButton(CharSequence text, DialogInterface.OnClickListener listener) {
		mButton = text;
		mButtonView = (TextView) mView.findViewById(R.id.button1);
		if (mButtonView!=null) {
			mListener = listener;
			mButtonView.setText(mButton);
			mButtonView.setOnTouchListener(touchListener);
		}
	}

	private OnTouchListener touchListener = new OnTouchListener() {
		// Tracks presses like CustomDialog's listener but with the single bottom-bar drawable. A
		// release inside the button calls the listener with which 1 and does not dismiss, so
		// closing is left to the listener. Returning true consumes all events.
		public boolean onTouch(View v, MotionEvent event) {
		    if (event.getAction() == MotionEvent.ACTION_DOWN) {
		    	v.setBackgroundResource(R.drawable.decor_glass_dialogbottom_press);
		    } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
			    Rect bounds = new Rect();
			    v.getDrawingRect(bounds);
			    if(!bounds.contains((int)event.getX(), (int)event.getY())) {
			    	v.setBackgroundResource(R.drawable.decor_glass_dialogbottom);
			    }
		    } else if (event.getAction() == MotionEvent.ACTION_UP) {
		    	v.setBackgroundResource(R.drawable.decor_glass_dialogbottom);
			    Rect bounds = new Rect();
			    v.getDrawingRect(bounds);
			    if(bounds.contains((int)event.getX(), (int)event.getY())) {
			    	mListener.onClick(CustomProgress.this, 1);
			    }
			} else {
		    	v.setBackgroundResource(R.drawable.decor_glass_dialogbottom);
			}
			return true;
		}
	};
}
