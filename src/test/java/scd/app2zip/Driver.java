package scd.app2zip;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Drives App2zip as a person would: touches, the terms dialog, the package manager. */
final class Driver {

	private Driver() {}

	/** Presses and releases inside the view, as the app's touch listeners expect. */
	static void touch(View v) {
		release(v, v.getWidth() / 2f, v.getHeight() / 2f);
	}

	static void release(View v, float upX, float upY) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, v.getWidth() / 2f, v.getHeight() / 2f, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, upX, upY, 0));
		idle();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds, for the app's worker threads. */
	static void idleUntil(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 60000;
		while (System.currentTimeMillis() < end) {
			idle();
			if (condition.getAsBoolean()) return;
			try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
		}
		fail("timed out waiting for " + what);
	}

	static void install(String pkg, String label, String apkPath, String dataDir) {
		PackageInfo pi = new PackageInfo();
		pi.packageName = pkg;
		pi.applicationInfo = new ApplicationInfo();
		pi.applicationInfo.packageName = pkg;
		pi.applicationInfo.nonLocalizedLabel = label;
		pi.applicationInfo.sourceDir = apkPath;
		pi.applicationInfo.dataDir = dataDir;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(pi);
	}

	/** Starts App2zip from its launcher intent; the terms dialog is then the latest dialog. */
	static App2zip launch() {
		Intent launcher = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("scd.app2zip");
		return Robolectric.buildActivity(App2zip.class, launcher).setup().get();
	}

	/** Starts App2zip, accepts the terms and waits until both app lists are loaded. */
	static App2zip launchAccepted() {
		App2zip app = launch();
		touch(ShadowDialog.getLatestDialog().findViewById(R.id.button1));
		idleUntil("the app lists", () -> !ShadowDialog.getLatestDialog().isShowing());
		return app;
	}

	static ListView list(App2zip app) {
		return (ListView) app.findViewById(R.id.app2zip_list);
	}

	static String text(Object dialogOrActivity, int id) {
		View v = dialogOrActivity instanceof Dialog ? ((Dialog) dialogOrActivity).findViewById(id) : ((android.app.Activity) dialogOrActivity).findViewById(id);
		return ((TextView) v).getText().toString();
	}

	static String string(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}
}
