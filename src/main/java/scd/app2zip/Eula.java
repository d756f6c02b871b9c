/*
 * Shows the licence terms before App2zip starts, in a CustomDialog with an accept and a refuse
 * button. Accepting stores the acceptance in the "EULA_PREFS" preferences and calls initialize;
 * refusing or cancelling finishes the activity. Once the terms are accepted, show goes straight to
 * initialize.
 */
package scd.app2zip;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

public class Eula {
	
	private static final String PREFS = "EULA_PREFS";
	private static final String ACCEPTED = "eula.accepted";
	
	public static void show(final App2zip activity) {
		final SharedPreferences prefs = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		if (prefs.getBoolean(ACCEPTED, false)) {
			activity.initialize();
			return;
		}
		
		CustomDialog dialog = new CustomDialog(activity, 1);
		dialog.setIcon(R.drawable.icon);
		dialog.setTitle("App2zip");
		dialog.setMessage(activity.getResources().getString(R.string.eula));
		dialog.setButton1("Accept", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				prefs.edit().putBoolean(ACCEPTED, true).commit();
				activity.initialize();
			}
		});
		dialog.setButton2("Refuse", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) { activity.finish(); }
		});
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) { activity.finish(); }
		});
		dialog.setCancelable(true);
		dialog.show();
	}
}
