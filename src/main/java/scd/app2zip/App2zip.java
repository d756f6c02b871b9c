/*
 * Lists installed user and system apps with checkboxes and packs the chosen ones, with their data
 * directories, into a signed flashable zip on external storage. initialize unpacks helper files
 * and keys into the private files directory and wires the views, then loads both app lists on a
 * worker thread whose Handler fills the list. All handlers share two index-aligned pairs of info
 * and check arrays, and pick which pair is active by comparing the drawable on ivUsr with
 * iconChecked_light. A second worker thread does the backup: it adds files via Mtd.add2zip, builds
 * an updater script of permission and cache-delete commands, then closes and signs the zip,
 * reporting through Handler message codes.
 */
package scd.app2zip;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class App2zip extends Activity {

	/**
	 * No layout is set here; initialize sets it, so no view lookups may run before initialize.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		Eula.show(this);
	}
	
	/**
	 * The order matters: setCmdDir comes before Mtd.open, the assets are in place before anything
	 * runs them, setContentView comes before findViewById, and itemsList and adapter exist before
	 * loadAppDataAndList, whose Handler calls loadAppList. If Mtd.open(true) fails, only the
	 * message dialog is shown and the activity finishes when it is closed.
	 */
	public void initialize() {
		Mtd.setCmdDir(getFilesDir().getPath());
		if(!Mtd.open(true)){ showMessageAndExit(getResources().getString(R.string.no_root), "App2zip", null); }
		else {
			copyAssetsFile("busybox");
			copyAssetsFile("signapk");
			copyAssetsFile("signapk-bb");
			copyAssetsFile("signapk-key.media.pk8");
			copyAssetsFile("signapk-key.media.x509.pem");
			copyAssetsFile("signapk-key.platform.pk8");
			copyAssetsFile("signapk-key.platform.x509.pem");
			copyAssetsFile("signapk-key.shared.pk8");
			copyAssetsFile("signapk-key.shared.x509.pem");
			copyAssetsFile("signapk-key.testkey.pk8");
			copyAssetsFile("signapk-key.testkey.x509.pem");
			copyAssetsFile("signapk-openssl");
			copyAssetsFile("signapk-zip");
			copyAssetsFile("update-binary");
			
			// Holds the OUTPUT, COMPRESSION, KEY and CERT settings read by the backup code.
			pref = getSharedPreferences("A2Z_PREFS", Context.MODE_PRIVATE);
			
			setContentView(R.layout.app2zip);
			
			// Null means "not loaded yet"; cmdExec checks for it so the select-all and Go buttons
			// do nothing harmful before loading ends.
			usrApkinfoList = null;
			sysApkinfoList = null;
			
			
			iconChecked = getResources().getDrawable(R.drawable.icon_menu_selected);
			iconUnchecked = getResources().getDrawable(R.drawable.icon_menu_unselected);
			iconChecked_light = getResources().getDrawable(R.drawable.icon_menu_selected_light);
			iconUnchecked_light = getResources().getDrawable(R.drawable.icon_menu_unselected_light);
			
			itemsList = new ArrayList<App2zip_ListItem>();
			adapter = new App2zip_ListAdapter(this, itemsList);			
			listview = (ListView) findViewById(R.id.app2zip_list);
			listview.setItemsCanFocus(false);
			listview.setFastScrollEnabled(true);
			listview.setAdapter(adapter);
			
			((ImageView) findViewById(R.id.app2zip_icon)).setImageResource(R.drawable.icon_pack);
			((TextView) findViewById(R.id.app2zip_title)).setText("App2zip");
			ivBtn2 = (ImageView) findViewById(R.id.app2zip_btn2);
			ivBtn2.setOnTouchListener(btn_OnTouchListener);
			ivBtn1 = (ImageView) findViewById(R.id.app2zip_btn1);
			ivBtn1.setOnTouchListener(btn_OnTouchListener);
			ivBtn0 = (ImageView) findViewById(R.id.app2zip_btn0);
			// ivBtn0 starts as checked-light, so its first press sets every check of the current
			// tab to true and shows the unchecked icon; the next press clears them again.
			ivBtn0.setImageDrawable(iconChecked_light);
			ivBtn0.setOnTouchListener(btn_OnTouchListener);
			
			ivUsr = (ImageView) findViewById(R.id.app2zip_usercheck);
			// The light icons on ivUsr and ivSys are the tab state itself; every handler reads
			// ivUsr's drawable to tell which tab is shown.
			ivUsr.setImageDrawable(iconChecked_light);
			ivUsr.setOnTouchListener(btn_OnTouchListener);
			ivSys = (ImageView) findViewById(R.id.app2zip_systemcheck);
			ivSys.setImageDrawable(iconUnchecked_light);
			ivSys.setOnTouchListener(btn_OnTouchListener);
			
			tvUsr = (TextView) findViewById(R.id.app2zip_usertext);
			// Counts read 0/0 until the loader Handler replaces them with the real totals.
			tvUsr.setText(getResources().getString(R.string.user) + "\n0/0");
			tvSys = (TextView) findViewById(R.id.app2zip_systemtext);
			tvSys.setText(getResources().getString(R.string.system) + "\n0/0");
			tvGo = (TextView) findViewById(R.id.app2zip_go);
			tvGo.setOnTouchListener(btn_OnTouchListener);
	
			listview.setOnItemClickListener(listview_OnItemClickListener);
			loadAppDataAndList();
		}
	}

	private SharedPreferences pref;

	private List<App2zip_ListItem> itemsList;
	private App2zip_ListAdapter adapter;
	private ListView listview;
	
	private Drawable iconChecked, iconUnchecked, iconChecked_light, iconUnchecked_light;
	
	private ImageView ivBtn0, ivBtn1, ivBtn2, ivUsr, ivSys;
	private TextView tvGo, tvUsr, tvSys;
	
	/**
	 * Each entry is a semicolon-separated record: index 0 is the display name, 1 the package, 2
	 * the apk path and 3 the data directory, as doBackup reads them.
	 */
	private String[] usrApkinfoList;
	/**
	 * Same length as usrApkinfoList and indexed the same way; it is created in the loader thread
	 * right after the list.
	 */
	private boolean[] usrChecks;
	private String[] sysApkinfoList;
	private boolean[] sysChecks;
	
	/**
	 * Copies an asset into the files directory in 1 KB chunks; openFileOutput writes to the same
	 * directory as opath, so the chmod hits the new file. Any exception is swallowed, so a failed
	 * copy leaves a missing or partial file with no report.
	 */
	public void copyAssetsFile(String filename) {
		String opath = getFilesDir().getPath() + "/" + filename;
		File ofile = new File(opath);
		
		// Existing files are kept, except outdated builds of these binaries recognised by their size
		if(ofile.exists()) {
			if(filename.equals("update-binary")) {
				if(ofile.length() == 255908) { ofile.delete(); }
			} else if(filename.equals("busybox")) {
				if(ofile.length() == 441696) { ofile.delete(); }
			} else { return; }
		}
		
		AssetManager am = getAssets();
		try {
			InputStream is = am.open(filename);
			FileOutputStream fos = getBaseContext().openFileOutput(filename, Context.MODE_PRIVATE);
			
			byte[] buffer = new byte[1024];
			int l;
			// read returns -1 at end of stream, which ends the loop.
			while((l = is.read(buffer)) > 0) {
				fos.write(buffer, 0, l);
			}
			is.close();
			fos.close();
			
			// Mode 700 lets this app's user execute the copied binaries later.
			Runtime.getRuntime().exec("chmod 700 " + ofile.toString());
		}
		catch(Exception e) { }
	}
	
	/**
	 * Uses the item's stored position, not the list position, to index the current tab's check
	 * array; the new state is the inverse of the row icon. For example, an unchecked row gives
	 * checked = true, the array entry becomes true, the tab count is recounted, and the icon flips
	 * to iconChecked.
	 */
	protected AdapterView.OnItemClickListener listview_OnItemClickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        	App2zip_ListItem ali = (App2zip_ListItem) view.getTag();
        	int pos = ali.getPosition();
			boolean isUserTab = ivUsr.getDrawable().equals(iconChecked_light);
			boolean checked = ali.getIcon().equals(iconUnchecked);

			if(isUserTab) {
				usrChecks[pos] = checked;
				int c = 0;
				for (boolean b: usrChecks) if (b) { c++; }
				tvUsr.setText(getResources().getString(R.string.user)
						+ "\n" + c + "/" + usrChecks.length);
			}
			if(!isUserTab) {
				sysChecks[pos] = checked;
				int c = 0;
				for (boolean b: sysChecks) if (b) { c++; }
				tvSys.setText(getResources().getString(R.string.system)
						+ "\n" + c + "/" + sysChecks.length);
			}
			
			ali.setIcon(checked ? iconChecked : iconUnchecked);
			listview.invalidateViews();
        }
	};
	
	/**
	 * Highlights a pressed view, except the select-all and tab icons, clears the highlight when
	 * the finger leaves the view, and acts only on a release inside it. Any other action, such as
	 * a cancel, just clears the highlight. Returning true consumes every event, so these views
	 * never get ordinary click callbacks.
	 */
	View.OnTouchListener btn_OnTouchListener = new View.OnTouchListener() {
        public boolean onTouch(View v, MotionEvent event) {
	        if(event.getAction() == MotionEvent.ACTION_DOWN){
		        if(v != ivBtn0 && v != ivUsr && v != ivSys) v.setBackgroundColor(0xFFFF4000);
	        } else if(event.getAction() == MotionEvent.ACTION_MOVE){
				Rect rect = new Rect();
				v.getDrawingRect(rect);
				if(!rect.contains((int)event.getX(), (int)event.getY())) 
					v.setBackgroundColor(0x00000000);
	        } else if(event.getAction() == MotionEvent.ACTION_UP) {
	        	v.setBackgroundColor(0x00000000);
				
				Rect rect = new Rect();
				v.getDrawingRect(rect);
				// getDrawingRect gives the view's own local bounds, which match the view-relative
				// event coordinates.
				if(rect.contains((int)event.getX(), (int)event.getY())) cmdExec(v);
			} else {
				v.setBackgroundColor(0x00000000);
			}
	        
	        return true;
        }
	};

	/**
	 * Dispatches on which view was released: the settings and info screens, select-all, the two
	 * tab toggles, or Go.
	 */
	private void cmdExec(View v) {
		if(v == ivBtn2) {
			startActivity(new Intent(getApplicationContext(), Settings.class));
		} else if(v == ivBtn1) {
			startActivity(new Intent(getApplicationContext(), Info.class));
		} else if(v == ivBtn0) {
			boolean isUserTab = ivUsr.getDrawable().equals(iconChecked_light);
			boolean checked = ivBtn0.getDrawable().equals(iconChecked_light);
			
			// Does nothing while the lists are still loading.
			if(isUserTab && usrApkinfoList == null) { return; }
			if(!isUserTab && sysApkinfoList == null) { return; }

			ivBtn0.setImageDrawable(checked ? iconUnchecked_light : iconChecked_light);
			// Arrays.fill only changes the check array; loadAppList then rebuilds the rows and the
			// count text from it.
			Arrays.fill(isUserTab ? usrChecks : sysChecks, checked);
			loadAppList();
		} else if(v == ivUsr) {
			// The two tab icons are always set opposite, so exactly one tab stays active.
			boolean checked = ivUsr.getDrawable().equals(iconUnchecked_light);
			ivUsr.setImageDrawable(checked ? iconChecked_light : iconUnchecked_light);
			ivSys.setImageDrawable(checked ? iconUnchecked_light : iconChecked_light);
			loadAppList();
		} else if(v == ivSys) {
			boolean checked = ivSys.getDrawable().equals(iconUnchecked_light);
			ivSys.setImageDrawable(checked ? iconChecked_light : iconUnchecked_light);
			ivUsr.setImageDrawable(checked ? iconUnchecked_light : iconChecked_light);
			loadAppList();
		} else if(v == tvGo) {
			boolean isUserTab = ivUsr.getDrawable().equals(iconChecked_light);
			// With the list not loaded, Go closes the activity with RESULT_CANCELED instead of
			// starting a backup.
			if(isUserTab && usrApkinfoList == null) { setResult(Activity.RESULT_CANCELED); finish(); return; }
			if(!isUserTab && sysApkinfoList == null) { setResult(Activity.RESULT_CANCELED); finish(); return; }
			
			backupToZip();
		}
	}
	
	/**
	 * Shows a non-cancelable progress dialog while a worker thread fills both info and check
	 * arrays; message 1 then closes the dialog, sets the totals and shows the current tab. The two
	 * getInstalledApkInfo calls differ only in their first argument.
	 */
	private void loadAppDataAndList() {
		final CustomProgress dialog = new CustomProgress(this, ProgressDialog.STYLE_HORIZONTAL);
		dialog.setIcon(R.drawable.icon_pack);
		dialog.setTitle("App2zip");
		dialog.setMessage(getResources().getString(R.string.loading_data));
		dialog.setCancelable(false);
		dialog.show();
		// The Handler is created on the thread that calls this method, so handleMessage, and all
		// view updates in it, run there rather than on the worker.
		final Handler h = new Handler() {
		    public void handleMessage(Message msg) {
		        if(msg.what == 1) {
					dialog.dismiss();	
		        	tvUsr.setText(getResources().getString(R.string.user) + "\n0/" + usrApkinfoList.length);
		        	tvSys.setText(getResources().getString(R.string.system) + "\n0/" + sysApkinfoList.length);
		        	loadAppList();
		        }
		    }
		};
		Thread t = new Thread() {
            public void run() {
				usrApkinfoList = Mtd.getInstalledApkInfo("-/system", App2zip.this, null);
				// Each check array is sized right after its list, which keeps indexes aligned and
				// every box unchecked.
				usrChecks = new boolean[usrApkinfoList.length];
				sysApkinfoList = Mtd.getInstalledApkInfo("/system", App2zip.this, null);
				sysChecks = new boolean[sysApkinfoList.length];
		        h.sendEmptyMessage(1);
            }
		};
		t.start();
	}
		
	/**
	 * Rebuilds itemsList from the active tab's arrays and counts the checked entries for the tab
	 * label; for example, 2 of 5 checked gives "\n2/5".
	 */
	private void loadAppList() {
		itemsList.clear();
		boolean isUserTab = ivUsr.getDrawable().equals(iconChecked_light);
		int total, c;
		
		if(isUserTab) {
			total = usrApkinfoList.length;
			c = 0;
			for(int i = 0; i < total; i++) {
				itemsList.add(buildListItem(usrApkinfoList[i], usrChecks[i]));
				if(usrChecks[i]) {c++;}
			}
			listview.invalidateViews();
        	tvUsr.setText(getResources().getString(R.string.user) + "\n" + c + "/" + total);
        }
        if(!isUserTab) {
	        total = sysApkinfoList.length;
			c = 0;
			for(int i = 0; i < total; i++) {
				itemsList.add(buildListItem(sysApkinfoList[i], sysChecks[i]));
				if(sysChecks[i]) {c++;}
			}
			listview.invalidateViews();
        	tvSys.setText(getResources().getString(R.string.system) + "\n" + c + "/" + total);
		}
	}
	
	/**
	 * Splits the record on ";" and uses fields 0 to 2. An apk path under /mnt/asec gets a note
	 * added to the subtitle. If the package manager throws, the default app icon stays. For
	 * example, "Foo;com.foo;/data/app/com.foo-1.apk;/data/data/com.foo" gives name Foo, package
	 * com.foo and no note.
	 */
	private App2zip_ListItem buildListItem(String apkinfo, boolean checked) {
        String info[] = apkinfo.split(";");
        String appname = info[0];
        String pkgname = info[1];
        String apkname = info[2];
        String a2swarn = info[2].startsWith("/mnt/asec") ? "\nNOTE: APP2SD IS RESTORED TO PHONE" : "";
        
		Drawable appicon = getResources().getDrawable(R.drawable.icon);
		try { appicon = getPackageManager().getApplicationIcon(pkgname); } catch (Exception e) {}
   
        return new App2zip_ListItem(appname, pkgname, apkname + a2swarn, appicon, checked ? iconChecked : iconUnchecked);
	}
	
	/**
	 * Asks for the zip name, prefilled from OUTPUT (default update.zip). Confirm reduces the entry
	 * to a bare name with Mtd.nameOnly, saves it and starts doBackup; Cancel only dismisses.
	 */
	private void backupToZip() {
		CustomDialog dialog = new CustomDialog(this, 3);
		dialog.setIcon(R.drawable.icon);
		dialog.setTitle(getResources().getString(R.string.backup_to_zip));
		dialog.setMessage(getResources().getString(R.string.settings_enter_zipname));
		dialog.setTextbox(pref.getString("OUTPUT", "update.zip"));

		dialog.setButton1(getResources().getString(R.string.confirm),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						String zipname = ((CustomDialog) dialog).getTextbox();
						zipname = Mtd.nameOnly(zipname);
						pref.edit().putString("OUTPUT", zipname).commit();
						dialog.dismiss();
						doBackup();
					}
				});
		dialog.setButton2(getResources().getString(R.string.cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) { dialog.dismiss(); }
				});
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) { dialog.dismiss(); }
		});
		dialog.show();
	}

	/**
	 * Set by the Stop button on the UI thread and read by the backup thread before each app. The
	 * app in progress finishes, the loops stop, and the zip is still finished and signed with what
	 * was already added.
	 */
	private boolean stopBackup;

	/**
	 * Message codes for the Handler: 0 sets progress text from msg.obj, 1 means the zip is ready,
	 * 2 nothing is selected, 3 the output zip already exists, 4 the temp directory or the zip could
	 * not be created.
	 */
	private void doBackup() {
		final CustomProgress dialog = new CustomProgress(this, ProgressDialog.STYLE_HORIZONTAL);
		dialog.setIcon(R.drawable.icon_pack);
		dialog.setTitle(getResources().getString(R.string.backup_to_zip));
		dialog.setButton("Stop", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				stopBackup = true;
			}
		});
		dialog.setCancelable(false);
		dialog.show();
		final Handler h = new Handler() {
		    public void handleMessage(Message msg) {
		        if(msg.what == 0) { dialog.setMessage((String) msg.obj); }
		        if(msg.what == 1) {
					dialog.dismiss();
					showMessageDialog(getResources().getString(R.string.zip_ready), "App2zip", null);
				}
		        if(msg.what == 2) { 
					dialog.dismiss();
					showMessageDialog(getResources().getString(R.string.no_selection), "App2zip", null);
				}
		        if(msg.what == 3) {
					dialog.dismiss();
					showMessageDialog(getResources().getString(R.string.zip_exists), "App2zip", null);
		        }
		        if(msg.what == 4) {
					dialog.dismiss();
					showMessageDialog(getResources().getString(R.string.no_sdcard), "App2zip", null);
		        }
		    }
		};
		Thread t = new Thread() { public void run() {
			stopBackup = false;

			Message.obtain(h, 0, getResources().getString(R.string.preparing)).sendToTarget();
			
			ArrayList<String> usrChecked = new ArrayList<String>();
			ArrayList<String> sysChecked = new ArrayList<String>();
			// Checked apps are taken from both tabs, whichever one is on screen.
			for(int i = 0; i < usrChecks.length; i++) { if(usrChecks[i]) { usrChecked.add(usrApkinfoList[i]); } }
			for(int i = 0; i < sysChecks.length; i++) { if(sysChecks[i]) { sysChecked.add(sysApkinfoList[i]); } }
			
			if(usrChecked.size() == 0 && sysChecked.size() == 0) {
				Message.obtain(h, 2).sendToTarget();
				return;
			}
			
			String sdcard = Mtd.getExternalStorageDir();
			String destZip = sdcard + "/" + pref.getString("OUTPUT", "update.zip");
			String tempDir = sdcard + "/a2ztmp";
			String zAppDir = "data/app/";
			String zDatDir = "data/data/";
			
			String script = getResources().getString(R.string.script_part1);

			File dz = new File(destZip);
			// An existing output zip is never overwritten; the user has to pick another name.
			if(dz.exists()) {
				Message.obtain(h, 3).sendToTarget();
				return;
			}
			
			File td = new File(tempDir);
			// Any old temp directory is removed and a new one made; if it is still missing
			// afterwards, storage counts as unavailable (code 4).
			if(td.exists()) { Mtd.exec(Mtd.bb + "rm -r " + tempDir);}
			Mtd.exec(Mtd.bb + "mkdir " + tempDir);
			if(!new File(tempDir).exists()) { Message.obtain(h, 4).sendToTarget(); return; }


			if(!Mtd.new2zip(destZip, parsePrefCompressionLevel())) { Message.obtain(h, 4).sendToTarget(); return; }
            	
            if(usrChecked.size() > 0) {
            	for(String line : usrChecked) {
            		if(stopBackup) { break; }
            		String[] info = line.split(";");
            		
            		Message.obtain(h, 0, getResources().getString(R.string.in_progress) + "\n" + info[0]).sendToTarget();
            		
            		// Records with an empty package field are skipped entirely.
            		if(info[1].length() > 0) {
	            		boolean apkIsOnExtSd = info[2].startsWith("/mnt/asec");
	            		// For an apk under /mnt/asec, the apk goes to data/app/<package>.apk, the
	            		// data directory to data/data/<package>, and the lib folder beside the apk
	            		// path to data/data/<package>/lib.
	            		if(apkIsOnExtSd) {
	            			Mtd.add2zip(info[2], zAppDir + info[1] + ".apk");
	            			Mtd.add2zip(info[3], zDatDir + info[1]);
	            			Mtd.add2zip(Mtd.pathOnly(info[2]) + "lib", zDatDir + info[1] + "/lib");
	                	    
	            			script += "set_perm(1000, 1000, 0644, " + Mtd.addQuotes("/" + zAppDir + info[1] + ".apk") + ");\n";
	            		} else {
	            			// Otherwise the apk keeps its own path minus the leading slash, e.g.
	            			// /data/app/com.foo-1.apk becomes data/app/com.foo-1.apk.
	            			Mtd.add2zip(info[2], info[2].substring(1));
	                	    Mtd.add2zip(info[3], zDatDir + info[1]);
	            			
	            			script += "set_perm(1000, 1000, 0644, " + Mtd.addQuotes(info[2]) + ");\n";
	            		}
	        			
	        			// The data directory's owner and mode become a set_perm line, with "0"
	        			// prefixed to the numeric mode string.
	        			String[] ids = Mtd.getFileOwner(info[3]);
	        			String perm = "0" + Mtd.numericPermissionString(Mtd.getFilePerm(info[3]));
	        			script += "set_perm(" + ids[0] + ", " + ids[1] + ", " + perm + ", " + Mtd.addQuotes(info[3]) + ");\n";
	        			
	        			// Each listing entry is path;type;mode;uid;gid. A directory gets
	        			// set_perm_recursive with its own mode and the highest mode of its
	        			// entries, which falls back to the directory mode if nothing beats "0000";
	        			// for example, files at 0600 and 0660 give 0660.
	        			String[] list = Mtd.getFileListDetailed(info[3], null, null);
	        			for(String item : list) {
	        				String[] fields = item.split(";");
	        				ids[0] = fields[3];
	           				ids[1] = fields[4];
	           				perm = "0" + Mtd.numericPermissionString(fields[2]);
	           				if (fields[1].equals("d")) {
	               				String[] filelist = Mtd.getFileListDetailed(fields[0], null, null);
	               				String fileperm = "0000";
	               				for(String fileinfo : filelist) {
									String fiperm = "0" + Mtd.numericPermissionString(fileinfo.split(";")[2]);
		                			// compareTo on equal-length digit strings orders them like the
		                			// numbers.
		                			if(fiperm.compareTo(fileperm) > 0) {
		                				fileperm = fiperm;
		                			}
	               				}
	               				if(fileperm.equals("0000")) { fileperm = perm; }
	               				script += "set_perm_recursive(" + ids[0] + ", " + ids[1] + ", " + perm + ", " + fileperm + ", " + Mtd.addQuotes(fields[0])+ ");\n";
	           				} else {
	           					script += "set_perm(" + ids[0] + ", " + ids[1] + ", " + perm + ", " + Mtd.addQuotes(fields[0]) + ");\n";
	           				}
	           			}
	        			
	        			// Adds delete commands for this apk's dalvik-cache files, so the restored
	        			// app is optimised again.
	        			script += script_wipeCacheFor(info[2]);
            		}
     			}
            }
            	
            if(sysChecked.size() > 0) {
            	// A single extract of the zip's system folder to /system covers every system app;
            	// /system is remounted rw for the loop and restored after it.
            	script += "package_extract_dir(\"system\", \"/system\");\n";
            	Mtd.remountDirFS("/system/", "rw");
            	for(String line : sysChecked) {
            		if(stopBackup) { break; }
            		String[] info = line.split(";");

            		Message.obtain(h, 0, getResources().getString(R.string.in_progress) + "\n" + info[0]).sendToTarget();
            		
            		if(info[1].length() > 0) {
            			// Swaps the extension, e.g. /system/app/Foo.apk gives
            			// /system/app/Foo.odex.
            			String odex = info[2].substring(0,info[2].lastIndexOf(".")) + ".odex";
                	    // For an odexed app only the apk, odex and data directory are added, and
                	    // only the apk and odex get permission lines.
                	    if(new File(odex).exists()) {
		        			Mtd.add2zip(info[2], info[2].substring(1));
	                	    Mtd.add2zip(odex, odex.substring(1));
		        			Mtd.add2zip(info[3], zDatDir + info[1]);
		        			
		        			script += "set_perm(0, 0, 0644, " + Mtd.addQuotes(info[2]) + ");\n";
		        			script += "set_perm(0, 0, 0644, " + Mtd.addQuotes(odex) + ");\n";
                	    } else {
		        			Mtd.add2zip(info[2], info[2].substring(1));
	                	    Mtd.add2zip(info[3], zDatDir + info[1]);
		        			
		        			script += "set_perm(0, 0, 0644, " + Mtd.addQuotes(info[2]) + ");\n";
		        			
		        			String[] ids = Mtd.getFileOwner(info[3]);
		        			String perm= "0" + Mtd.numericPermissionString(Mtd.getFilePerm(info[3]));
		        			script += "set_perm(" + ids[0] + ", " + ids[1] + ", " + perm + ", " + Mtd.addQuotes(info[3]) + ");\n";
		        			
		        			String[] list = Mtd.getFileListDetailed(info[3], null, null);
		        			for(String item : list) {
		        				String[] fields = item.split(";");
		        				ids[0] = fields[3];
		           				ids[1] = fields[4];
		           				perm = "0" + Mtd.numericPermissionString(fields[2]);
		                		if (fields[1].equals("d")) {
		                			String[] filelist = Mtd.getFileListDetailed(fields[0], null, null);
		                			// Here the fallback check uses "000"; any "0"-prefixed mode
		                			// other than all zeros compares greater, so the directory mode
		                			// is used only when the listing gives nothing higher.
		                			String fileperm = "000";
		                			for(String fileinfo : filelist) {
		                				String fiperm = "0" + Mtd.numericPermissionString(fileinfo.split(";")[2]);
		                    			if(fiperm.compareTo(fileperm) > 0) {
		                    				fileperm = fiperm;
		                    			}
		                			}
		                			if(fileperm.equals("000")) { fileperm = perm; }
		                			script += "set_perm_recursive(" + ids[0] + ", " + ids[1] + ", " + perm + ", " + fileperm + ", " + Mtd.addQuotes(fields[0]) + ");\n";
		                		} else {
		                			script += "set_perm(" + ids[0] + ", " + ids[1] + ", " + perm + ", " + Mtd.addQuotes(fields[0]) + ");\n";
		                		}
		        			}
                	    }
	        			
	        			script += script_wipeCacheFor(info[2]);
            		}
            	}
            	Mtd.restoreDirFS();
            }

            // The script is completed with script_part2, written into the temp directory, and
            // added with the copied update-binary under META-INF/com/google/android; end2zip must
            // come after the last add2zip and before signing.
            Message.obtain(h, 0, getResources().getString(R.string.building)).sendToTarget();
			
            script += getResources().getString(R.string.script_part2);
            
			// Single quotes in file names must not end the shell quoting
			Mtd.exec(Mtd.bb + "echo " + Mtd.shellQuote(script) + " > " + tempDir + "/updater-script");
        	Mtd.exec(Mtd.bb + "cp " + Mtd.addSlash(getFilesDir().getAbsolutePath()) + "update-binary " + tempDir + "/update-binary");
        	Mtd.add2zip(tempDir + "/update-binary", "META-INF/com/google/android/update-binary");
        	Mtd.add2zip(tempDir + "/updater-script", "META-INF/com/google/android/updater-script");
        	Mtd.end2zip();
			
			Message.obtain(h, 0, getResources().getString(R.string.signing)).sendToTarget();
			
        	// Signs the finished zip with the key and certificate chosen in the preferences;
        	// destZip is shell-quoted because it may contain the user's chosen name.
        	Mtd.exec(Mtd.sa + "-k " + parsePrefKeyFile() + " -c " + parsePrefCertFile() + " -t " + tempDir + " sign " + Mtd.shellQuote(destZip));
			
			// The temp directory is removed before success is reported.
			Mtd.exec(Mtd.bb + "rm -r " + tempDir);
			
			Message.obtain(h, 1).sendToTarget();
        } };
        t.start();
	}
	
	private String script_wipeCacheFor(String pkgpath) {
		String cPkg = pkgpath.startsWith("/") ? pkgpath.substring(1) : pkgpath;
		cPkg = cPkg.replace("/","@");
		String[] cCache = Mtd.getFileList("/cache/dalvik-cache/", null, null);
		String[] cData = Mtd.getFileList("/data/dalvik-cache/", null, null);
		ArrayList<String> cPaths = new ArrayList<String>();
		if(cCache.length > 0) {
			for(String c : cCache) {
				if(Mtd.nameOnly(c).startsWith(cPkg)) { cPaths.add(c); }
			}
		}
		if(cData.length > 0) {
			for(String c : cData) {
				if(Mtd.nameOnly(c).startsWith(cPkg)) { cPaths.add(c); }
			}
		}
		
		String script = "";
		for(String p : cPaths) {
			script += "delete(" + Mtd.addQuotes(p) + ");\n";
		}
		
		return script;
	}
	
	/**
	 * "store only" (also the default) gives 0, "max speed" gives 1, and any other value gives 9.
	 */
	private int parsePrefCompressionLevel() {
		String prefLevel = pref.getString("COMPRESSION", "store only");
		return prefLevel.equals("store only") ? 0 : (prefLevel.equals("max speed") ? 1 : 9);
	}
	
	/**
	 * TestKey is the default; Platform and Shared map to their own files, and any other value
	 * falls through to the media key. The certificate is chosen separately, from CERT.
	 */
	private String parsePrefKeyFile() {
		String prefKey = pref.getString("KEY", "TestKey");
		String s = prefKey.equals("TestKey") ? "signapk-key.testkey.pk8" :
			(prefKey.equals("Platform") ? "signapk-key.platform.pk8" :
				(prefKey.equals("Shared") ? "signapk-key.shared.pk8" : "signapk-key.media.pk8"));
		return Mtd.addSlash(getFilesDir().getAbsolutePath()) + s;
	}
	
	private String parsePrefCertFile() {
		String prefCert = pref.getString("CERT", "TestKey");
		String s = prefCert.equals("TestKey") ? "signapk-key.testkey.x509.pem" :
			(prefCert.equals("Platform") ? "signapk-key.platform.x509.pem" :
				(prefCert.equals("Shared") ? "signapk-key.shared.x509.pem" : "signapk-key.media.x509.pem"));
		return Mtd.addSlash(getFilesDir().getAbsolutePath()) + s;
	}
	
	/**
	 * Uses CustomDialog type 0 without a subtitle and type 2 with one; the Ok listener is empty
	 * and the activity stays open.
	 */
	private void showMessageDialog(String text, String title, String subtitle) {
		CustomDialog dialog;
		if (subtitle == null) {
			dialog = new CustomDialog(this, 0);
		} else {
			dialog = new CustomDialog(this, 2);
			dialog.setSubtitle(subtitle);
		}
		if (title != null) {
			dialog.setIcon(R.drawable.icon_info);
			dialog.setTitle(title);
		}
		dialog.setMessage(text);
		dialog.setButton1("Ok",
				new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog, int which) { } });
		dialog.setCancelable(true);
		dialog.show();
	}

	/**
	 * Same layout as showMessageDialog, but Ok and cancel both finish the activity; it is used
	 * when initialize cannot go on.
	 */
	private void showMessageAndExit(String text, String title, String subtitle) {
		CustomDialog dialog;
		if (subtitle == null) { dialog = new CustomDialog(this, 0); }
		else { dialog = new CustomDialog(this, 2); dialog.setSubtitle(subtitle); }
		if (title != null) { dialog.setIcon(R.drawable.icon_info); dialog.setTitle(title); }
		dialog.setMessage(text);
		dialog.setButton1("Ok",
				new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog, int which) { finish(); } });
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) { finish(); }
		});
		dialog.setCancelable(true);
		dialog.show();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Adds a single menu entry with id 1.
		menu.add(0, 1, 0, R.string.option_pro);
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Every menu selection opens the upgrade page, whatever the item.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		showUpgradePage();
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Opens the store listing for the pro package through an ACTION_VIEW intent.
	 */
	public void showUpgradePage(){
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse("market://details?id=scd.app2zip.pro"));
		startActivity(intent);  
	}

}
