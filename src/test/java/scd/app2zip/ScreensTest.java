/*
 * Covers the screens opened from the main title bar and CustomDialog's list and button forms. open
 * releases a title button, takes the Intent the activity recorded and builds that screen from it.
 * Settings and Info are checked for their texts and for closing from the bottom bar. Each of the
 * three activities offers a menu item that opens the pro app's store page. CustomDialog built with
 * labels and an int gives radio buttons, and with a boolean array it gives check boxes.
 */
package scd.app2zip;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static scd.app2zip.Driver.*;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import java.util.concurrent.atomic.AtomicReference;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

/** The Settings and Info screens, the pro menu item, and CustomDialog's list forms. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

	/** Releases the title bar button and starts the screen that it asked for. */
	private static <T extends Activity> T open(App2zip app, int button, Class<T> screen) {
		// The title buttons act on a release inside their bounds, hence touch rather than
		// performClick.
		touch(app.findViewById(button));
		// Robolectric records started activities instead of running them, so the recorded Intent
		// is turned into an activity by hand.
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(screen.getName(), started.getComponent().getClassName());
		return Robolectric.buildActivity(screen, started).setup().get();
	}

	@Test
	public void settingsShowsTheValuesAndThePaidMessage() {
		App2zip app = launchAccepted();
		Settings settings = open(app, R.id.app2zip_btn2, Settings.class);
		// With nothing stored, the screen shows "store only" compression and TestKey for both the
		// key and the certificate.
		assertEquals("store only", text(settings, R.id.settings_tvcompression));
		assertEquals("TestKey", text(settings, R.id.settings_tvkey));
		assertEquals("TestKey", text(settings, R.id.settings_tvcert));

		// The key button only shows the message_pro dialog, and that dialog's button1 closes it.
		touch(settings.findViewById(R.id.settings_btkey));
		Dialog message = ShadowDialog.getLatestDialog();
		assertEquals(string(R.string.message_pro), text(message, R.id.message));
		touch(message.findViewById(R.id.button1));
		assertFalse(message.isShowing());

		touch(settings.findViewById(R.id.settings_bottombar));
		assertTrue(settings.isFinishing());

		// A value stored under COMPRESSION in A2Z_PREFS is read when the screen is created, so a
		// newly built Settings shows it.
		app.getSharedPreferences("A2Z_PREFS", 0).edit().putString("COMPRESSION", "max speed").commit();
		settings = Robolectric.buildActivity(Settings.class).setup().get();
		assertEquals("max speed", text(settings, R.id.settings_tvcompression));
	}

	@Test
	public void infoShowsItsTextsAndTheBarClosesIt() {
		Info info = open(launchAccepted(), R.id.app2zip_btn1, Info.class);
		assertEquals(string(R.string.info_title), text(info, R.id.info_title));
		assertEquals(string(R.string.info_overview), text(info, R.id.info_tvoverview));
		assertEquals(string(R.string.info_notes), text(info, R.id.info_tvnotes));
		assertEquals(string(R.string.info_about), text(info, R.id.info_tvabout));
		// The overview text sits two levels below a ScrollView, so long text can scroll.
		assertTrue(info.findViewById(R.id.info_tvoverview).getParent().getParent() instanceof ScrollView);

		touch(info.findViewById(R.id.info_bottombar));
		assertTrue(info.isFinishing());
	}

	@Test
	public void theMenuItemOpensTheProPageInEachScreen() {
		// Each activity is built on its own, without the terms flow. Its first menu item must read
		// option_pro and start a view intent for the pro app's store page.
		for (Class<? extends Activity> screen : new Class[] {App2zip.class, Settings.class, Info.class}) {
			Activity activity = Robolectric.buildActivity(screen).setup().get();
			RoboMenu menu = new RoboMenu(activity);
			activity.onCreateOptionsMenu(menu);
			assertEquals(string(R.string.option_pro), menu.getItem(0).getTitle().toString());
			activity.onOptionsItemSelected(menu.getItem(0));
			Intent started = shadowOf(activity).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, started.getAction());
			assertEquals(Uri.parse("market://details?id=scd.app2zip.pro"), started.getData());
		}
	}

	@Test
	public void theRadioDialogKeepsOneChoiceAndReportsIt() {
		// The int after the labels selects the radio button checked at first, here "store only".
		final CustomDialog dialog = new CustomDialog(RuntimeEnvironment.getApplication(), new String[] {"store only", "max speed", "max size"}, 0);
		final AtomicReference<Integer> chosen = new AtomicReference<Integer>();
		dialog.setButton1("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface d, int which) { chosen.set(dialog.getWhichRadioButton()); }
		});
		dialog.show();
		idle();
		LinearLayout container = (LinearLayout) dialog.findViewById(R.id.layoutcontainer);
		// Clicking the third button unchecks the first. button1's listener then reads index 2
		// through getWhichRadioButton, and the dialog closes after the listener runs.
		container.getChildAt(2).performClick();
		assertFalse(((android.widget.RadioButton) container.getChildAt(0)).isChecked());
		touch(dialog.findViewById(R.id.button1));
		assertEquals(Integer.valueOf(2), chosen.get());
		assertFalse(dialog.isShowing());
	}

	@Test
	public void theCheckBoxDialogReportsEachBox() {
		// The boolean array sets each box's starting state. A click toggles one box, so clicking b
		// and c turns {true,false,true} into {true,true,false}.
		CustomDialog dialog = new CustomDialog(RuntimeEnvironment.getApplication(), new String[] {"a", "b", "c"}, new boolean[] {true, false, true});
		dialog.show();
		idle();
		LinearLayout container = (LinearLayout) dialog.findViewById(R.id.layoutcontainer);
		container.getChildAt(1).performClick();
		container.getChildAt(2).performClick();
		assertArrayEquals(new boolean[] {true, true, false}, dialog.getWhichCheckBoxes());
	}

	@Test
	public void aButtonReleasedOutsideItDoesNothing() {
		CustomDialog dialog = new CustomDialog(RuntimeEnvironment.getApplication(), 1);
		final boolean[] called = {false};
		dialog.setButton1("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface d, int which) { called[0] = true; }
		});
		dialog.show();
		idle();
		View button = dialog.findViewById(R.id.button1);
		// The release point lies 10 px beyond the button's width and height, so the touch ends
		// outside it. The listener must not run, and the dialog stays open.
		release(button, button.getWidth() + 10, button.getHeight() + 10);
		assertFalse(called[0]);
		assertTrue(dialog.isShowing());
	}
}
