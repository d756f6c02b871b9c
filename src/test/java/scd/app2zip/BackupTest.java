/*
 * Runs the whole Go flow. Apps whose apk and data directory are real files in a temp folder are
 * installed, their rows are tapped, and the zip name dialog is confirmed. The test then waits on
 * the main looper for the CustomDialog that reports the result. It opens the zip written to Mtd's
 * external storage directory and checks the entries, the updater-script's set_perm lines, the
 * signature text and the removal of the working folder. Other tests cover system and asec apk
 * paths, the three refusal messages and cancelling.
 */
package scd.app2zip;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static scd.app2zip.Driver.*;

import android.app.Dialog;
import android.content.Context;
import android.os.Environment;
import android.widget.EditText;
import android.widget.ListView;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.zip.ZipFile;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Go: the zip name dialog, the backup thread, the updater-script and the signed zip. */
@RunWith(RobolectricTestRunner.class)
public class BackupTest {

	/**
	 * Gives each test a fresh folder that is deleted afterwards, so apk and data files never carry
	 * over between tests.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * The app writes its zips here; the assertions read the finished zip and the a2ztmp folder
	 * from this directory.
	 */
	private final File sdcard = new File(Mtd.getExternalStorageDir());

	/** Installs an app whose apk and data directory are real files in the temp folder. */
	private String[] installWithFiles(String pkg, String label) throws Exception {
		File apk = new File(tmp.getRoot(), "app/" + pkg + "-1.apk");
		apk.getParentFile().mkdirs();
		Files.write(apk.toPath(), ("apk of " + pkg).getBytes(StandardCharsets.UTF_8));
		File data = new File(tmp.getRoot(), "data/" + pkg);
		new File(data, "shared_prefs").mkdirs();
		Files.write(new File(data, "shared_prefs/prefs.xml").toPath(), "<map/>".getBytes(StandardCharsets.UTF_8));
		Files.write(new File(data, "state.db").toPath(), "db".getBytes(StandardCharsets.UTF_8));
		// A file whose name holds "$" must still reach the zip under its own name.
		Files.write(new File(data, "coupon$5.txt").toPath(), "5".getBytes(StandardCharsets.UTF_8));
		// These modes are what the script must reproduce. rwxr-x--x on the data folder gives 0751.
		// rwxrwx--x on shared_prefs, with rw-rw---- inside it, gives set_perm_recursive 0771/0660.
		// rw-rw---- on state.db gives 0660.
		mode(data, "rwxr-x--x");
		mode(new File(data, "shared_prefs"), "rwxrwx--x");
		mode(new File(data, "shared_prefs/prefs.xml"), "rw-rw----");
		mode(new File(data, "state.db"), "rw-rw----");
		// Registers the package with the temp paths, so the app reads and zips these real files.
		install(pkg, label, apk.getPath(), data.getPath());
		return new String[] {apk.getPath(), data.getPath()};
	}

	private static void mode(File f, String permissions) throws Exception {
		Files.setPosixFilePermissions(f.toPath(), PosixFilePermissions.fromString(permissions));
	}

	/** Taps the row that shows the label. */
	private static void check(App2zip app, String label) {
		ListView list = list(app);
		// Walks only the visible child views and reads each item from its view's tag. A label that
		// is not on screen ends in an AssertionError; the list is not scrolled to find it.
		for (int i = 0; i < list.getChildCount(); i++) {
			if (((App2zip_ListItem) list.getChildAt(i).getTag()).getText0().equals(label)) {
				list.performItemClick(list.getChildAt(i), i, i);
				idle();
				return;
			}
		}
		throw new AssertionError("no row " + label);
	}

	/** Taps Go and returns the zip name dialog. */
	private static Dialog go(App2zip app) {
		touch(app.findViewById(R.id.app2zip_go));
		return ShadowDialog.getLatestDialog();
	}

	/** Confirms the name dialog and waits for the message that ends the backup. */
	private static String confirm(Dialog nameDialog) {
		// button1 confirms the name. The backup runs on a worker thread, so the wait polls until a
		// CustomDialog other than the name dialog is showing; that dialog's message text is the
		// result.
		touch(nameDialog.findViewById(R.id.button1));
		idleUntil("the backup's message", () -> {
			Dialog d = ShadowDialog.getLatestDialog();
			return d instanceof CustomDialog && d != nameDialog && d.isShowing();
		});
		return text(ShadowDialog.getLatestDialog(), R.id.message);
	}

	private static String script(ZipFile zip) throws Exception {
		try (InputStream in = zip.getInputStream(zip.getEntry("META-INF/com/google/android/updater-script"))) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	@Test
	public void goBacksUpTheCheckedAppsIntoASignedZip() throws Exception {
		String[] alpha = installWithFiles("com.alpha", "Alpha");
		String[] beta = installWithFiles("com.beta", "Beta");
		App2zip app = launchAccepted();
		check(app, "Alpha");
		check(app, "Beta");
		Dialog name = go(app);
		// update.zip is the name offered when no output name has been stored yet.
		assertEquals("update.zip", ((EditText) name.findViewById(R.id.textbox)).getText().toString());

		assertEquals(string(R.string.zip_ready), confirm(name));

		File out = new File(sdcard, "update.zip");
		try (ZipFile zip = new ZipFile(out)) {
			for (String[] a : new String[][] {alpha, beta}) {
				String pkg = new File(a[1]).getName();
				// substring(1) drops the leading slash, so an apk entry mirrors the absolute apk
				// path without its first "/". Data files go under data/data/<package> whatever
				// their real directory is.
				assertNotNull(zip.getEntry(a[0].substring(1)));
				assertNotNull(zip.getEntry("data/data/" + pkg + "/state.db"));
				assertNotNull(zip.getEntry("data/data/" + pkg + "/coupon$5.txt"));
				assertNotNull(zip.getEntry("data/data/" + pkg + "/shared_prefs/prefs.xml"));
			}
			assertNotNull(zip.getEntry("META-INF/com/google/android/update-binary"));
			String script = script(zip);
			// The script is script_part1, then the per-app lines, then script_part2. trim on the
			// end ignores trailing whitespace.
			assertTrue(script.startsWith(string(R.string.script_part1)));
			assertTrue(script.trim().endsWith(string(R.string.script_part2).trim()));
			for (String[] a : new String[][] {alpha, beta}) {
				// The apk gets owner 1000:1000 and mode 0644. The data paths get root ownership,
				// with modes taken from the permissions set above.
				assertTrue(script.contains("set_perm(1000, 1000, 0644, \"" + a[0] + "\");\n"));
				assertTrue(script.contains("set_perm(root, root, 0751, \"" + a[1] + "\");\n"));
				assertTrue(script.contains("set_perm(root, root, 0660, \"" + a[1] + "/state.db\");\n"));
				assertTrue(script.contains("set_perm_recursive(root, root, 0771, 0660, \"" + a[1] + "/shared_prefs\");\n"));
			}
		}
		// ISO-8859-1 maps every byte to one char, so the signer's text can be found among the
		// binary zip bytes.
		assertTrue(new String(Files.readAllBytes(out.toPath()), StandardCharsets.ISO_8859_1).contains("signed by SignApk"));
		// The a2ztmp working folder must be gone once the zip is ready.
		assertFalse(new File(sdcard, "a2ztmp").exists());
	}

	@Test
	public void systemAndAsecAppsGetTheirScriptLines() throws Exception {
		String[] sys = installWithFiles("com.sys", "Sys");
		// Installing the same package again replaces its apk path with a /system one while keeping
		// the real data directory; the asec app below is set up the same way.
		install("com.sys", "Sys", "/system/app/Sys.apk", sys[1]);
		String[] asec = installWithFiles("com.asec", "Asec");
		install("com.asec", "Asec", "/mnt/asec/com.asec-1/pkg.apk", asec[1]);
		App2zip app = launchAccepted();
		check(app, "Asec");
		// Sys is on the other tab, so the tabs are switched before it is tapped. The checks from
		// both tabs go into the one zip.
		touch(app.findViewById(R.id.app2zip_systemcheck));
		check(app, "Sys");

		assertEquals(string(R.string.zip_ready), confirm(go(app)));

		try (ZipFile zip = new ZipFile(new File(sdcard, "update.zip"))) {
			String script = script(zip);
			// A system apk is restored by extracting the zip's system folder to /system and then
			// setting 0644 for uid 0. An apk under /mnt/asec is restored as
			// /data/app/<package>.apk.
			assertTrue(script.contains("package_extract_dir(\"system\", \"/system\");\nset_perm(0, 0, 0644, \"/system/app/Sys.apk\");\n"));
			assertTrue(script.contains("set_perm(1000, 1000, 0644, \"/data/app/com.asec.apk\");\n"));
			assertNotNull(zip.getEntry("data/data/com.asec/state.db"));
		}
	}

	@Test
	public void goRefusesAnEmptySelectionAnExistingZipAndOneItCannotCreate() throws Exception {
		installWithFiles("com.alpha", "Alpha");
		App2zip app = launchAccepted();
		Dialog name = go(app);
		((EditText) name.findViewById(R.id.textbox)).setText("/sdcard/backups/mine.zip");
		// With no row checked, confirming reports no_selection, yet the typed name is still
		// stored.
		assertEquals(string(R.string.no_selection), confirm(name));
		assertEquals("mine.zip", app.getSharedPreferences("A2Z_PREFS", Context.MODE_PRIVATE).getString("OUTPUT", null));

		byte[] old = "an older zip".getBytes(StandardCharsets.UTF_8);
		// A file already at the chosen name must give zip_exists, and its bytes must stay
		// unchanged.
		Files.write(new File(sdcard, "mine.zip").toPath(), old);
		check(app, "Alpha");
		name = go(app);
		assertEquals("mine.zip", ((EditText) name.findViewById(R.id.textbox)).getText().toString());
		assertEquals(string(R.string.zip_exists), confirm(name));
		assertArrayEquals(old, Files.readAllBytes(new File(sdcard, "mine.zip").toPath()));

		name = go(app);
		((EditText) name.findViewById(R.id.textbox)).setText("x".repeat(300) + ".zip");
		assertEquals(string(R.string.no_sdcard), confirm(name));
	}

	@Test
	public void cancelInTheNameDialogStartsNothing() throws Exception {
		installWithFiles("com.alpha", "Alpha");
		App2zip app = launchAccepted();
		check(app, "Alpha");
		Dialog name = go(app);
		touch(name.findViewById(R.id.button2));
		// The sleep gives any worker thread time to start. The name dialog must stay the latest
		// dialog, and no update.zip may appear.
		Thread.sleep(500);
		idle();
		assertFalse(name.isShowing());
		assertSame(name, ShadowDialog.getLatestDialog());
		assertFalse(new File(sdcard, "update.zip").exists());
	}
}
