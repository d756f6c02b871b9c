/*
 * Builds dimmed, title-less panel dialogs. Modes 0 to 3 inflate one of four layouts or take a
 * supplied view, mode 4 fills an empty container with mutually exclusive radio buttons, and mode 5
 * fills it with check boxes. The view is built in the constructor but attached only in onCreate,
 * so the setters can fill title, icon, texts and buttons before showing. A shared touch listener
 * swaps button backgrounds, calls the matching listener and dismisses. Results are read through
 * getTextbox, getWhichRadioButton or getWhichCheckBoxes.
 */
package scd.app2zip;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

public class CustomDialog extends Dialog {
	private Context mContext;
	private View mView;
	/**
	 * mMode picks the layout in the first constructor and limits setSubtitle and setMessage to
	 * modes up to 3. It also decides which button drawables the touch listener uses.
	 */
	private int mMode;
	private int mIcon;
	private CharSequence mTitle, mSubtitle, mMessage, mTextbox;		
	private CharSequence mButton1, mButton2;
	private TextView mTitleView, mSubtitleView, mMessageView;
	private EditText mTextboxView;
	private TextView mButton1View, mButton2View;
	public DialogInterface.OnClickListener mListener1, mListener2;
	private ImageView mIconView;
	/**
	 * rb is created only by the radio constructor and cb only by the check box constructor; the
	 * other stays null.
	 */
	private RadioButton[] rb;
	private CheckBox[] cb;
	
	public CustomDialog(Context context, int mode) {
		super(context, android.R.style.Theme_Panel);
		mContext = context;
		mMode = mode;
		
		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Any mode other than 1, 2 or 3 falls back to the mode 0 layout; a mode of 7, for example,
		// inflates custom_dialog_0.
		mView = inflater.inflate(mMode==3 ? R.layout.custom_dialog_3 : mMode==2 ? R.layout.custom_dialog_2 : mMode==1 ? R.layout.custom_dialog_1 : R.layout.custom_dialog_0, null);
		
		// The title feature is requested here, before onCreate sets the content. A dim amount of
		// 0.5 together with FLAG_DIM_BEHIND darkens whatever lies behind the dialog.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().getAttributes().dimAmount = 0.5f;
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND, WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
	}

	/**
	 * Uses the caller's view as content as it stands, so the setters only affect views in it that
	 * carry the expected ids.
	 */
	public CustomDialog(Context context, int mode, View v) {
		super(context, android.R.style.Theme_Panel);
		mContext = context;
		mMode = mode;
		
		mView = v;
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().getAttributes().dimAmount = 0.5f;
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND, WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(mView);
		super.onCreate(savedInstanceState);
	}

	@Override
	public void setTitle(CharSequence title) {
		mTitle = title;
		// Each setter looks its view up in mView on every call and does nothing to the view when
		// the layout lacks that id.
		mTitleView = (TextView) mView.findViewById(R.id.title); 
		if (mTitleView!=null) mTitleView.setText(mTitle);
	}
	
    public void setIcon(int iconId) {
    	mIcon = iconId;
    	mIconView = (ImageView) mView.findViewById(R.id.icon);
    	if (mIconView!=null) mIconView.setImageResource(mIcon);
    }
    
	public void setSubtitle(CharSequence subtitle) {
		if (mMode<=3) {
			mSubtitle = subtitle;
			mSubtitleView = (TextView) mView.findViewById(R.id.subtitle); 
			if (mSubtitleView!=null) mSubtitleView.setText(mSubtitle);
		}
	}
	
	public void setMessage(CharSequence message) {
		if (mMode<=3) {
			mMessage = message;
			mMessageView = (TextView) mView.findViewById(R.id.message); 
			if (mMessageView!=null) mMessageView.setText(mMessage);
		}
	}
	
	/**
	 * Returns an empty string when the layout has no textbox, so callers need not check the mode
	 * first.
	 */
	public String getTextbox() {
		mTextboxView = (EditText) mView.findViewById(R.id.textbox);
		if (mTextboxView==null) return "";
		return mTextboxView.getText().toString();
	}

	public void setTextbox(CharSequence textbox) {
		mTextbox = textbox;
		mTextboxView = (EditText) mView.findViewById(R.id.textbox); 
		if (mTextboxView!=null) mTextboxView.setText(mTextbox);
	}

	/**
	 * The listener is stored only when the layout has button1. Otherwise the listener is dropped
	 * and no touch handling is attached.
	 */
	public void setButton1(CharSequence text, DialogInterface.OnClickListener listener) {
		mButton1 = text;
		mButton1View = (TextView) mView.findViewById(R.id.button1);
		if (mButton1View!=null) {
			mListener1 = listener;
			mButton1View.setText(mButton1);
			mButton1View.setOnTouchListener(touchListener);
		}
	}

	public void setButton2(CharSequence text, DialogInterface.OnClickListener listener) {
		mButton2 = text;
		mButton2View = (TextView) mView.findViewById(R.id.button2);
		if (mButton2View!=null) {
			mListener2 = listener;
			mButton2View.setText(mButton2);
			mButton2View.setOnTouchListener(touchListener);
		}
	}

	// Modes 0 and 2 use a single bottom bar; other modes have two separate buttons.
	private OnTouchListener touchListener = new OnTouchListener() {
		// Touch handling replaces click handling. DOWN shows the pressed drawable, and MOVE
		// outside the view's bounds restores the normal one. UP restores it and, if still inside,
		// calls listener 1 or 2 with which set to 1 or 2, then dismisses. Any other action, such
		// as cancel, just restores the drawable. Returning true consumes every event.
		public boolean onTouch(View v, MotionEvent event) {
		    if (event.getAction() == MotionEvent.ACTION_DOWN) {
		    	if (mMode==0 || mMode==2) v.setBackgroundResource(R.drawable.decor_glass_dialogbottom_press);
		    	else {
		    		if (v==mButton1View) v.setBackgroundResource(R.drawable.decor_glass_dialogbutton1_press);
		    		else if (v==mButton2View) v.setBackgroundResource(R.drawable.decor_glass_dialogbutton2_press);
		    	}
		    } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
			    Rect bounds = new Rect();
			    v.getDrawingRect(bounds);
			    if(!bounds.contains((int)event.getX(), (int)event.getY())) {
			    	if (mMode==0 || mMode==2) v.setBackgroundResource(R.drawable.decor_glass_dialogbottom);
			    	else {
			    		if (v==mButton1View) v.setBackgroundResource(R.drawable.decor_glass_dialogbutton1);
			    		else if (v==mButton2View) v.setBackgroundResource(R.drawable.decor_glass_dialogbutton2);
			    	}
			    }
		    } else if (event.getAction() == MotionEvent.ACTION_UP) {
		    	if (mMode==0 || mMode==2) v.setBackgroundResource(R.drawable.decor_glass_dialogbottom);
		    	else {
		    		if (v==mButton1View) v.setBackgroundResource(R.drawable.decor_glass_dialogbutton1);
		    		else if (v==mButton2View) v.setBackgroundResource(R.drawable.decor_glass_dialogbutton2);
		    	}
			    Rect bounds = new Rect();
			    v.getDrawingRect(bounds);
			    if(bounds.contains((int)event.getX(), (int)event.getY())) {
			    	if (v==mButton1View) mListener1.onClick(CustomDialog.this, 1);
			    	else if (v==mButton2View) mListener2.onClick(CustomDialog.this, 2);
			    	// The dialog closes only after the listener has returned, so the listener can
			    	// still read the textbox or selections.
			    	dismiss();
			    }
			} else {
		    	if (mMode==0 || mMode==2) v.setBackgroundResource(R.drawable.decor_glass_dialogbottom);
		    	else {
		    		if (v==mButton1View) v.setBackgroundResource(R.drawable.decor_glass_dialogbutton1);
		    		else if (v==mButton2View) v.setBackgroundResource(R.drawable.decor_glass_dialogbutton2);
		    	}
			}
			return true;
		}
	};
	
	public CustomDialog(Context context, String[] entries, int checked) {
		super(context, android.R.style.Theme_Panel);
		mContext = context;
		mMode = 4;
		
		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mView = inflater.inflate(R.layout.custom_dialog_empty, null); 
		
		LinearLayout container = (LinearLayout) mView.findViewById(R.id.layoutcontainer);
		rb = new RadioButton[entries.length];
		for (int i=0; i<entries.length; i++) {
			rb[i] = new RadioButton(mContext);
			rb[i].setBackgroundColor(0x00000000);
			rb[i].setTextColor(0xfff0f0f0);
			rb[i].setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
			rb[i].setText(" "+entries[i]);
			// Only the entry at index checked starts selected; a value such as -1 or
			// entries.length leaves every button unchecked.
			rb[i].setChecked(i==checked);
			rb[i].setOnCheckedChangeListener(rbListener);
			container.addView(rb[i], LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		}
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().getAttributes().dimAmount = 0.5f;
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND, WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
	}
	
	// Radio buttons are not in a RadioGroup, so exclusivity is enforced here.
	private OnCheckedChangeListener rbListener = new OnCheckedChangeListener() {
		// Unchecking the others fires this listener again with isChecked false, which does
		// nothing, so there is no recursion. For example, tapping option 2 while 0 is checked
		// unchecks 0 and leaves 2 checked.
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			if (isChecked) {
				for (RadioButton b : rb) {
					if (!buttonView.equals(b)) b.setChecked(false);
				}
			}
		}
	};

	/**
	 * Returns the first checked index, or -1 when none is checked. It needs the radio constructor,
	 * because rb is null otherwise.
	 */
	public int getWhichRadioButton() {
		for (int i=0; i<rb.length; i++) {
			if (rb[i].isChecked()) return i;
		}
		return -1;
	}
	
	public CustomDialog(Context context, String[] entries, boolean[] checked) {
		super(context, android.R.style.Theme_Panel);
		mContext = context;
		mMode = 5;
		
		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mView = inflater.inflate(R.layout.custom_dialog_empty, null);
		
		LinearLayout container = (LinearLayout) mView.findViewById(R.id.layoutcontainer);
		cb = new CheckBox[entries.length];
		for (int i=0; i<entries.length; i++) {
			cb[i] = new CheckBox(mContext);
			cb[i].setBackgroundColor(0x00000000);
			cb[i].setTextColor(0xfff0f0f0);
			cb[i].setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
			cb[i].setText(" "+entries[i]);
			// checked must have at least entries.length elements. Each box starts from its own
			// flag, and the boxes change independently.
			cb[i].setChecked(checked[i]);
			container.addView(cb[i], LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		}

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().getAttributes().dimAmount = 0.5f;
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND, WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
	}
	
	/**
	 * Returns a new array of the current states in entry order. It needs the check box
	 * constructor, because cb is null otherwise.
	 */
	public boolean[] getWhichCheckBoxes() {
		boolean[] checked = new boolean[cb.length];
		for (int i=0; i<cb.length; i++) {
			checked[i] = cb[i].isChecked();
		}
		return checked;
	}
}
