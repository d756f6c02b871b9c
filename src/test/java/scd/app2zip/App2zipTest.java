/*
 * Exercises the main App2zip screen under Robolectric. Each test installs three fake packages,
 * launches the activity through Driver, and reads back the terms dialog, the adapter's rows, the
 * per-tab counters and the check icons. Two packages have apk paths under /data/app and one under
 * /system, so user and system apps can be counted apart. The counters read "User\nchecked/total".
 * The last test calls the list adapter directly to check how it reuses a row view.
 */
package scd.app2zip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static scd.app2zip.Driver.*;

import android.app.Dialog;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The main screen: the terms, the app lists, checking rows, select-all and the tabs. */
@RunWith(RobolectricTestRunner.class)
public class App2zipTest {

	/**
	 * Runs before every test, so each launch sees these three packages in addition to whatever
	 * else the shadow package manager lists.
	 */
	@Before
	public void installApps() {
		install("com.alpha", "Alpha", "/data/app/com.alpha-1.apk", "/data/data/com.alpha");
		install("com.beta", "Beta", "/data/app/com.beta-1.apk", "/data/data/com.beta");
		install("com.sys", "Sys", "/system/app/Sys.apk", "/data/data/com.sys");
	}

	/**
	 * Reads rows from the adapter rather than from child views, so rows outside the visible area
	 * are counted too.
	 */
	private static List<App2zip_ListItem> rows(App2zip app) {
		ListView list = list(app);
		List<App2zip_ListItem> rows = new ArrayList<App2zip_ListItem>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) rows.add((App2zip_ListItem) list.getAdapter().getItem(i));
		return rows;
	}

	/**
	 * Takes the check icon of the first visible row; callers compare the drawable's identity
	 * before and after a tap.
	 */
	private static Drawable rowIcon(ListView list) {
		return ((ImageView) list.getChildAt(0).findViewById(R.id.app2zip_listrow_icon)).getDrawable();
	}

	/**
	 * Splits apps the same way the app's tabs do: any sourceDir not starting with "/system" counts
	 * as a user app. Assertions use this count rather than 2, because the shadow package manager
	 * may list other packages as well.
	 */
	private static int userApps(App2zip app) {
		int n = 0;
		for (android.content.pm.ApplicationInfo ai : app.getPackageManager().getInstalledApplications(0)) {
			if (!ai.sourceDir.startsWith("/system")) n++;
		}
		return n;
	}

	@Test
	public void launchShowsTheTerms() {
		launch();
		Dialog terms = ShadowDialog.getLatestDialog();
		assertTrue(terms instanceof CustomDialog && terms.isShowing());
		assertEquals(string(R.string.eula), text(terms, R.id.message));
	}

	@Test
	public void acceptingTheTermsListsTheUserApps() {
		App2zip app = launchAccepted();
		int n = userApps(app);
		assertEquals("User\n0/" + n, text(app, R.id.app2zip_usertext));
		List<App2zip_ListItem> rows = rows(app);
		assertEquals(n, rows.size());
		// The three texts of a row are the label, the package name and the apk path, in that
		// order.
		assertEquals("Alpha", rows.get(0).getText0());
		assertEquals("com.alpha", rows.get(0).getText1());
		assertEquals("/data/app/com.alpha-1.apk", rows.get(0).getText2());
		assertEquals("Beta", rows.get(n - 1).getText0());
	}

	@Test
	public void refusingTheTermsFinishes() {
		App2zip app = launch();
		// button2 is the Refuse button of the terms dialog.
		touch(ShadowDialog.getLatestDialog().findViewById(R.id.button2));
		assertTrue(app.isFinishing());
	}

	@Test
	public void aSecondStartSkipsTheTerms() {
		launchAccepted();
		// The acceptance is kept in preferences, so the second launch goes straight to loading.
		// The latest dialog is then the CustomProgress shown while the lists load, not the terms.
		App2zip again = launch();
		assertNotNull(again.findViewById(R.id.app2zip_list));
		assertTrue(ShadowDialog.getLatestDialog() instanceof CustomProgress);
	}

	@Test
	public void tappingARowChecksAndUnchecksIt() {
		App2zip app = launchAccepted();
		int n = userApps(app);
		ListView list = list(app);
		Drawable unchecked = rowIcon(list);

		// idle lets the posted UI updates run before the counter is read. The second tap gives
		// back the very same drawable instance, so the row icons switch between shared drawables.
		list.performItemClick(list.getChildAt(0), 0, 0);
		idle();
		assertEquals("User\n1/" + n, text(app, R.id.app2zip_usertext));
		assertNotSame(unchecked, rowIcon(list));

		list.performItemClick(list.getChildAt(0), 0, 0);
		idle();
		assertEquals("User\n0/" + n, text(app, R.id.app2zip_usertext));
		assertSame(unchecked, rowIcon(list));
	}

	@Test
	public void selectAllChecksTheShownTabAndASecondPressClearsIt() {
		App2zip app = launchAccepted();
		int n = userApps(app);
		// btn0 is select-all. It checks every row of the shown user tab only, which is why the
		// system counter stays at 0/1.
		touch(app.findViewById(R.id.app2zip_btn0));
		assertEquals("User\n" + n + "/" + n, text(app, R.id.app2zip_usertext));
		assertEquals("System\n0/1", text(app, R.id.app2zip_systemtext));
		App2zip_ListItem checked = rows(app).get(0);
		touch(app.findViewById(R.id.app2zip_btn0));
		assertEquals("User\n0/" + n, text(app, R.id.app2zip_usertext));
		// The icon held while everything was checked must differ from the first row's icon after
		// the second press clears the tab.
		assertNotSame(checked.getIcon(), rows(app).get(0).getIcon());
	}

	@Test
	public void theSystemTabShowsTheAppsUnderSystem() {
		App2zip app = launchAccepted();
		// The systemcheck tab switches the list to the single /system package, and usercheck
		// switches it back.
		touch(app.findViewById(R.id.app2zip_systemcheck));
		List<App2zip_ListItem> rows = rows(app);
		assertEquals(1, rows.size());
		assertEquals("Sys", rows.get(0).getText0());
		assertEquals("/system/app/Sys.apk", rows.get(0).getText2());
		assertEquals("System\n0/1", text(app, R.id.app2zip_systemtext));
		touch(app.findViewById(R.id.app2zip_usercheck));
		assertEquals(userApps(app), rows(app).size());
	}

	@Test
	public void aReusedRowShowsNoIconOfTheRowBefore() {
		// The first item has both icons and the second has null for both. Passing the first row's
		// view back as convertView for position 1 must reuse it and clear both image views, so no
		// drawable of Alpha stays visible.
		Drawable icon = RuntimeEnvironment.getApplication().getResources().getDrawable(R.drawable.icon);
		App2zip_ListAdapter adapter = new App2zip_ListAdapter(RuntimeEnvironment.getApplication(), Arrays.asList(
				new App2zip_ListItem("Alpha", "com.alpha", "/a.apk", icon, icon), new App2zip_ListItem("Beta", "com.beta", "/b.apk", null, null)));
		View row = adapter.getView(0, null, null);
		assertSame(row, adapter.getView(1, row, null));
		assertNull(((ImageView) row.findViewById(R.id.app2zip_listrow_appicon)).getDrawable());
		assertNull(((ImageView) row.findViewById(R.id.app2zip_listrow_icon)).getDrawable());
	}
}
