/*
 * Calls Mtd's static helpers directly, after opening its shell with open(true) before each test.
 * The helpers covered are permission strings to octal digits, splitting busybox ls -l lines and
 * paths, zipping a folder, reading it back through browseZip, extractFromZip and unzip, putting a
 * file's mode back in add2zip, and filtering the installed-package list. Files are written into a
 * temporary folder.
 */
package scd.app2zip;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The helpers of Mtd that the backup rests on and that the app's own screens don't reach. */
@RunWith(RobolectricTestRunner.class)
public class MtdTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Before
	public void openShell() {
		// Fails the test early if the shell can't be opened, before any helper that depends on it
		// runs.
		assertTrue(Mtd.open(true));
	}

	private File file(String path, String content) throws Exception {
		File f = new File(tmp.getRoot(), path);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), content.getBytes(StandardCharsets.UTF_8));
		return f;
	}

	private static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}

	@Test
	public void numericPermissionStringGivesOneDigitAField() {
		// Each three-letter field gives one octal digit from r=4, w=2 and x=1: rwx is 7, r-x is 5
		// and --- is 0, giving "750".
		assertEquals("750", Mtd.numericPermissionString("rwxr-x---"));
		assertEquals("664", Mtd.numericPermissionString("rw-rw-r--"));
		assertEquals("321", Mtd.numericPermissionString("-wx-w---x"));
	}

	@Test
	public void splitLslOutputLineReadsBusyboxLongListings() {
		// The result always has eight fields: type, permissions, owner, group, size, date, name
		// and link target. The link count is dropped, a name with a space stays whole, and the
		// target is empty unless the line holds "->". The second line checks the date form with a
		// year and double spaces.
		assertArrayEquals(new String[] {"-", "rw-r--r--", "root", "sdcard", "1234", "Dec 18 10:49", "my notes.txt", ""},
				Mtd.splitLslOutputLine("-rw-r--r--    1 root     sdcard        1234 Dec 18 10:49 my notes.txt"));
		assertArrayEquals(new String[] {"d", "rwxr-x--x", "10023", "10023", "4096", "Jan  2  2011", "shared_prefs", ""},
				Mtd.splitLslOutputLine("drwxr-x--x    2 10023    10023         4096 Jan  2  2011 shared_prefs"));
		assertArrayEquals(new String[] {"l", "rwxrwxrwx", "system", "system", "18", "Dec 18 10:49", "lib", "/data/app-lib/foo"},
				Mtd.splitLslOutputLine("lrwxrwxrwx    1 system   system          18 Dec 18 10:49 lib -> /data/app-lib/foo"));
	}

	@Test
	public void nameOnlyAndPathOnlySplitAPath() {
		// nameOnly returns the last segment and pathOnly returns everything before it, up to and
		// including the slash. A trailing slash is ignored when the segment is chosen, a path
		// without a slash is its own name, and "/" stays "/".
		assertEquals("mine.zip", Mtd.nameOnly("/sdcard/backups/mine.zip"));
		assertEquals("/sdcard/backups/", Mtd.pathOnly("/sdcard/backups/mine.zip"));
		assertEquals("backups", Mtd.nameOnly("/sdcard/backups/"));
		assertEquals("/sdcard/", Mtd.pathOnly("/sdcard/backups/"));
		assertEquals("mine.zip", Mtd.nameOnly("mine.zip"));
		assertEquals("/", Mtd.nameOnly("/"));
	}

	@Test
	public void zipThenBrowseAndExtractGivesTheFilesBack() throws Exception {
		file("src/a.txt", "alpha");
		file("src/sub/b.txt", "beta");
		String zip = tmp.getRoot() + "/out.zip";
		assertTrue(Mtd.zip(tmp.getRoot() + "/src", zip));
		// The second call returns false because out.zip now exists.
		assertFalse(Mtd.zip(tmp.getRoot() + "/src", zip));

		// browseZip takes the zip's path followed by a folder inside it and returns that folder's
		// direct children with the same prefix, with sub-folders ending in "/". The entries start
		// with "src/" because the zipped folder's own name is kept. The result is sorted first
		// because its order is not fixed.
		String[] listed = Mtd.browseZip(zip + "/src/");
		Arrays.sort(listed);
		assertArrayEquals(new String[] {zip + "/src/a.txt", zip + "/src/sub/"}, listed);
		// A hand-made zip with an explicit "dir/" entry checks that the folder entry is not listed
		// as its own child.
		File folders = new File(tmp.getRoot(), "folders.zip");
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(folders))) {
			out.putNextEntry(new ZipEntry("dir/"));
			out.putNextEntry(new ZipEntry("dir/c.txt"));
			out.write(3);
		}
		assertArrayEquals(new String[] {folders + "/dir/c.txt"}, Mtd.browseZip(folders + "/dir/"));

		// The handler keeps the what of the last message that extractFromZip posts; after idling
		// it must be 1.
		final int[] last = {-1};
		Handler handler = new Handler(Looper.getMainLooper()) {
			public void handleMessage(Message msg) { last[0] = msg.what; }
		};
		File dst = tmp.newFolder("dst");
		// Only the named entry is extracted, and it lands flat in dst without its sub/ folder.
		assertTrue(Mtd.extractFromZip(new String[] {zip + "/src/sub/b.txt"}, dst.getPath(), handler));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, last[0]);
		assertEquals("beta", read(new File(dst, "b.txt")));
	}

	@Test
	public void unzipRestoresTheTreeOnceAndStaysInsideItsFolder() throws Exception {
		file("src/a.txt", "alpha");
		new File(tmp.getRoot(), "src/empty").mkdirs();
		String zip = tmp.getRoot() + "/src.zip";
		assertTrue(Mtd.zip(tmp.getRoot() + "/src", zip));
		File dst = tmp.newFolder("dst");
		// Unzipping puts the contents under a folder named after the zip (src), and the entries
		// themselves start with src/, hence src/src/a.txt. The empty folder is recreated as well.
		assertTrue(Mtd.unzip(zip, dst.getPath()));
		assertEquals("alpha", read(new File(dst, "src/src/a.txt")));
		assertTrue(new File(dst, "src/src/empty").isDirectory());
		// A second unzip into the same destination returns false.
		assertFalse(Mtd.unzip(zip, dst.getPath()));

		File evil = new File(tmp.getRoot(), "evil.zip");
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(evil))) {
			out.putNextEntry(new ZipEntry("../escaped.txt"));
			out.write(1);
			out.putNextEntry(new ZipEntry("kept.txt"));
			out.write(2);
		}
		// An entry whose name climbs up with "../" is not written outside the target folder. The
		// other entry still lands in evil/kept.txt, and the call reports success.
		assertTrue(Mtd.unzip(evil.getPath(), dst.getPath()));
		assertFalse(new File(dst, "escaped.txt").exists());
		assertTrue(new File(dst, "evil/kept.txt").exists());
	}

	@Test
	public void add2zipPutsTheModeBackWhenAFileCannotBeAdded() throws Exception {
		File f = file("data/state.db", "db");
		Files.setPosixFilePermissions(f.toPath(), PosixFilePermissions.fromString("rw-------"));
		// end2zip runs first, so no zip is open. add2zip is then called on the file and on its
		// folder, and afterwards the file must still have mode rw-------.
		Mtd.end2zip();
		Mtd.add2zip(f.getPath(), "state.db");
		Mtd.add2zip(f.getParent(), "data");
		assertEquals("rw-------", PosixFilePermissions.toString(Files.getPosixFilePermissions(f.toPath())));
	}

	@Test
	public void getInstalledApkInfoLeavesOutTheExcludedPackages() {
		Driver.install("com.alpha", "Alpha", "/data/app/com.alpha-1.apk", "/data/data/com.alpha");
		Driver.install("com.beta", "Beta", "/data/app/com.beta-1.apk", "/data/data/com.beta");
		// Each entry reads label;package;apk path;data dir. A package named in the exclusion array
		// is left out even though its apk is under /data/app.
		assertArrayEquals(new String[] {"Alpha;com.alpha;/data/app/com.alpha-1.apk;/data/data/com.alpha"},
				Mtd.getInstalledApkInfo("/data/app", RuntimeEnvironment.getApplication(), new String[] {"com.beta"}));
	}
}
