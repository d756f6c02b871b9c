/*
 * Static helpers that run commands through one long-lived shell process (su when it can start,
 * else sh), read and change file types, permissions, owners and mount modes by parsing ls -l and
 * mount output, and pack and unpack archives with java.util.zip. open must run before exec, execno
 * or any helper built on them, since they all write to the shared os, is and es streams; close
 * ends that process. The zip routines poll the static stopZip flag between entries so another
 * thread can cancel them, and the Handler variants send what 0 for progress, 1 on success and 2 on
 * failure. new2zip, add2zip and end2zip share one static output stream and must be called in that
 * order. execsu and execsh start their own short-lived processes instead of the shared shell.
 */
package scd.app2zip;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.List;
import java.util.Stack;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class Mtd {
	/**
	 * Marker echoed after every command batch; exec reads stdout until this text appears and cuts
	 * it off there, so command output that contains it ends the read early.
	 */
	public static String EOF = "*eof*";
	/**
	 * Returned by exec instead of output when more than 2 characters arrived on stderr; callers
	 * compare against it to detect failure and often retry with other flags or with the busybox
	 * prefix.
	 */
	public static String ERR = "*err*";
	/**
	 * Set by open to tell whether the shared shell was started with su; remountDirFS, restoreDirFS
	 * and getExternalStorageDir act only while it is true.
	 */
	public static boolean ROOT = false;
	public static boolean BUSY = false;
	/**
	 * The shared shell; null means none is open, which open checks so that a second call reuses
	 * the running one.
	 */
	private static Process process = null;
	/**
	 * Writer to the shell's stdin; is and es read its stdout and stderr separately
	 * (redirectErrorStream(false)) so exec can count error characters apart from output.
	 */
	private static BufferedWriter os;
	private static BufferedReader is, es;
	/**
	 * Command prefix with a trailing space, ready for an argument; open switches it to a plain
	 * busybox on the PATH when the file is missing, and setCmdDir repoints all three prefixes.
	 */
	public static String bb = "/data/data/scd.app2zip/files/busybox ";
	public static String sz = "/data/data/scd.app2zip/files/signapk-zip ";
	public static String sa = "/data/data/scd.app2zip/files/signapk ";
	/**
	 * Written by remountDirFS as device;mountpoint;type;mode of the filesystem before the remount
	 * and read by restoreDirFS; null when nothing is to be restored.
	 */
	public static String restoreInfoDirFS;
	/**
	 * Cancel flags: getInstalledApkInfo polls stopLoading and the zip routines poll stopZip; each
	 * routine resets its flag to false on entry, so a stop request only affects a run that is
	 * already going.
	 */
	public static boolean stopLoading, stopZip;
	
	/**
	 * Starts the shared shell once; with a process already running it returns true and changes
	 * nothing. With tryForRoot it starts su, writes id and polls in 100 ms steps up to 20000 ms
	 * while reply lines are empty; end of stream, timeout or an exception closes it and falls back
	 * to sh. Returns false only when sh itself can't be started.
	 */
	public static boolean open(boolean tryForRoot) {
		boolean opened = true;
		if (process == null) {
			if (!new File(bb.trim()).exists()) {
				bb = "busybox ";
			}
			boolean useRoot = tryForRoot;
			if (useRoot) {
				try {
					// Set before starting so it already reads true during the probe; the sh branch
					// below resets it to false.
					ROOT = true;
					process = new ProcessBuilder("su").redirectErrorStream(false).start();
					os = new BufferedWriter(new OutputStreamWriter(process.getOutputStream()));
					is = new BufferedReader(new InputStreamReader(process.getInputStream()));
					es = new BufferedReader(new InputStreamReader(process.getErrorStream()));
					
					// id prints a line with uid=0 under a root shell, which is what the checks
					// below look for.
					os.write("id\n");
					os.flush();

					int timeout = 20000, tmsleep = 100, timecount = 0;
					String idLine = null;
					while (timecount <= timeout) {
						idLine = is.readLine();
						if (idLine == null || idLine.length() > 0)
							break;
						Thread.sleep(tmsleep);
						timecount += tmsleep;
					}
					// Drains one pending stderr line from the probe so it isn't counted by the
					// next exec, where any stderr text over 2 characters turns the result into
					// ERR.
					if (es.ready())
						es.readLine();

					// Past the timeout or at end of stream the su shell can't be used, so it's
					// closed and useRoot false sends control into the sh branch.
					if (timecount > timeout) {
						useRoot = false;
						close();
					} else {
						if (idLine == null) {
							useRoot = false;
							close();
						} else if (idLine.contains("uid=0")) {
							useRoot = true;
						}
					}
				} catch (Exception e) {
					useRoot = false;
					close();
				}
			}
			if (!useRoot) {
				try {
					ROOT = false;
					process = new ProcessBuilder("sh").redirectErrorStream(false).start();
					os = new BufferedWriter(new OutputStreamWriter(process.getOutputStream()));
					is = new BufferedReader(new InputStreamReader(process.getInputStream()));
					es = new BufferedReader(new InputStreamReader(process.getErrorStream()));
				} catch (Exception e) {
					opened = false;
				}
			}
		}
		return opened;
	}
	
	/**
	 * Asks the shell to exit, closes all three streams and kills the process, then clears process
	 * so open can start a new one. A failure at any step, such as no shell being open, skips the
	 * rest, leaves process as it was and returns false.
	 */
	public static boolean close() {
		boolean closed = false;
		try {
			os.write("exit\n");
			os.flush();
			os.close();
			is.close();
			es.close();
			process.destroy();
			process = null;
			closed = true;
		} catch (Exception e) {}
		return closed;
	}
	
	public static boolean hasOpened() {
		return !(process == null);
	}
	
	/**
	 * Points all three prefixes at dir, adding a slash when missing; e.g. /x gives /x/busybox
	 * followed by a space.
	 */
	public static void setCmdDir(String dir) {
		bb = addSlash(dir) + "busybox ";
		sz = addSlash(dir) + "signapk-zip ";
		sa = addSlash(dir) + "signapk ";
	}

	/**
	 * Writes every command, then an echo of EOF, and gathers stdout until the marker shows up
	 * while counting stderr characters. Over 2 stderr characters make the whole result ERR;
	 * otherwise the text before the last marker is returned trimmed. Needs open first; an
	 * exception returns whatever was gathered so far.
	 */
	public static String exec(ArrayList<String> commands) {
		String s = "";
		try {
			for (String cmd : commands) {
				// A newline is added only when missing, so each command runs on its own line and
				// the echo stays separate.
				os.write(cmd.endsWith("\n") ? cmd : cmd + "\n");
			}
			os.write("echo " + EOF + "\n");
			os.flush();

			char[] buffer = new char[4096];
			int read, esCnt = 0;
			// ready() never blocks, so this loop spins until the marker arrives; a command that
			// never finishes keeps the caller waiting here.
			while (!s.contains(EOF)) {
				while (is.ready()) {
					read = is.read(buffer, 0, 4096);
					s += new String(buffer, 0, read);
				}
				while (es.ready()) {
					read = es.read(buffer, 0, 4096);
					esCnt += read;
				}
			}
			// The threshold of 2 lets a lone newline or two on stderr pass; a message such as an
			// ls error line is far longer and yields ERR.
			if (esCnt > 2) {
				s = ERR;
			} else {
				// lastIndexOf cuts the marker and everything after it; e.g. "a\nb\n*eof*\n"
				// becomes "a\nb" after trim.
				s = s.substring(0, s.lastIndexOf(EOF)).trim();
			}
		} catch (Exception e) {}
		return s;
	}

	/**
	 * Same protocol as the list form for a single command: the output before the EOF marker,
	 * trimmed, or ERR when stderr received more than 2 characters.
	 */
	public static String exec(String command) {
		String s = "";
		String cmd = command.endsWith("\n") ? command : command + "\n";
		try {
			os.write(cmd);
			os.write("echo " + EOF + "\n");
			os.flush();

			char[] buffer = new char[4096];
			int read, esCnt = 0;
			while (!s.contains(EOF)) {
				while (is.ready()) {
					read = is.read(buffer, 0, 4096);
					s += new String(buffer, 0, read);
				}
				while (es.ready()) {
					read = es.read(buffer, 0, 4096);
					esCnt += read;
				}
			}
			if (esCnt > 2) {
				s = ERR;
			} else {
				s = s.substring(0, s.lastIndexOf(EOF)).trim();
			}
		} catch (Exception e) {}
		return s;
	}

	/**
	 * Sends a command without the EOF marker and returns at once; its output stays in the shell's
	 * stdout and stderr and is read into the result of the next exec call.
	 */
	public static void execno(String command) {
		try {
			os.write(command + (command.endsWith("\n") ? "" : "\n"));
			os.flush();
		} catch (Exception e) {}
	}
	
	/**
	 * Runs busybox mount and splits each line into {device, mountpoint, fs type, rw or ro}. Lines
	 * of the form "dev on /mnt type t (opts)" are cut at their " on /" and " type " markers; where
	 * a marker is missing the next space-separated field is taken, so "dev /mnt t opts" parses
	 * too. Any line that doesn't fit throws and makes the whole result null.
	 */
	public static String[][] getFilesystemInfo(boolean sortByLength) {
		String[][] filesystems = null;
		try {
			String[] mnt = exec(bb + "mount").split("\n");
			filesystems = new String[mnt.length][4];
			for (int i = 0; i < mnt.length; i++) {
				int pos = mnt[i].indexOf(" ");
				filesystems[i][0] = mnt[i].substring(0, pos);
				// indexOf gives -1 when the marker is missing, so pos 3 (-1 + 4) means " on /"
				// wasn't found.
				pos = mnt[i].indexOf(" on /") + 4;
				if (pos == 3) pos = mnt[i].indexOf(" ") + 1;
				mnt[i] = mnt[i].substring(pos);
				pos = mnt[i].indexOf(" ");
				filesystems[i][1] = mnt[i].substring(0, pos);
				// Likewise pos 5 (-1 + 6) means " type " wasn't found.
				pos = mnt[i].indexOf(" type ") + 6;
				if (pos == 5) pos = mnt[i].indexOf(" ") + 1;
				mnt[i] = mnt[i].substring(pos);
				pos = mnt[i].indexOf(" ");
				filesystems[i][2] = mnt[i].substring(0, pos);
				// rw only when the option text contains "rw,"; every other line is marked ro.
				filesystems[i][3] = mnt[i].contains("rw,") ? "rw" : "ro";
			}
			// Longest mount points first, so a caller taking the first prefix match gets the most
			// specific mount, e.g. /data/sdext before /data before /.
			if (sortByLength) {
				class cmp implements Comparator<String[]> {
					public int compare(String[] o1, String[] o2) {
						// -1 when o1's mount point is longer puts longer paths earlier; equal
						// lengths compare as 0.
						return (o1[1].length() > o2[1].length() ? -1 : (o1[1].length() >= o2[1].length() ? 0 : 1));
					}
				}
				Arrays.sort(filesystems, new cmp());
			}
		} catch (Exception e) {
			filesystems = null;
		}
		return filesystems;
	}
	
	/**
	 * With a root shell, finds the mount whose point is a prefix of dir, the most specific first
	 * thanks to the length sort, and remounts it as ro_or_rw when its mode differs. Only then is
	 * the old state saved for restoreDirFS and true returned; a mount already in the wanted mode,
	 * no match or a failed command gives false with restoreInfoDirFS left null.
	 */
	public static boolean remountDirFS(String dir, String ro_or_rw) {
		boolean remounted = false;
		if (ROOT) {
			restoreInfoDirFS = null;
			String[][] pi = getFilesystemInfo(true);
			if (pi != null) {
				String[] info = null;
				for (String[] p : pi) {
					if (dir.startsWith(p[1])) {
						info = p;
						break;
					}
				}
				if (info != null) {
					if (!info[3].equals(ro_or_rw)) {
						// Tried first with the system mount command, then with the busybox prefix
						// when that one wrote to stderr.
						String cmd = "mount -o remount," + ro_or_rw + " -t " + info[2] + " " + info[0] + " " + info[1];
						String res = exec(cmd);
						if (res.equals(ERR)) res = exec(bb + cmd);
						if (!res.equals(ERR)) {
							// Saved with the earlier mode in the fourth field, so restoreDirFS
							// undoes exactly this remount.
							restoreInfoDirFS = info[0] + ";" + info[1] + ";" + info[2] + ";" + info[3];
							remounted = true;
						}
					}
				}
			}
		}
		return remounted;
	}
	
	/**
	 * Remounts the filesystem saved by the last successful remountDirFS back to its earlier mode.
	 * restoreInfoDirFS isn't cleared here, so a second call repeats the same remount.
	 */
	public static boolean restoreDirFS() {
		boolean restored = false;
		if (ROOT) {
			if (restoreInfoDirFS != null) {
				String[] info = restoreInfoDirFS.split(";");
				String cmd = "mount -o remount," + info[3] + " -t " + info[2] + " " + info[0] + " " + info[1];
				String res = exec(cmd);
				if (res.equals(ERR)) res = exec(bb + cmd);
				if (!res.equals(ERR)) restored = true;
			}
		}
		return restored;
	}
	
	/**
	 * Lists dir through busybox ls -a -l, or ls -l when -a is refused, and returns one string per
	 * entry: the full path, then the eight fields of splitLslOutputLine, all joined by ';'. The .
	 * and .. entries are dropped, names can be filtered by suffix, and full paths listed in
	 * exclude are removed before a case-insensitive sort. ERR or empty output gives an empty
	 * array.
	 */
	public static String[] getFileListDetailed(String dir, String fileExt, String[] exclude) {
		String[] list;
		dir = addSlash(dir);
		ArrayList<String> al = new ArrayList<String>();
		String lsl = exec(bb + "ls -a -l " + shellQuote(dir));
		if (lsl.equals(ERR))
			lsl = exec(bb + "ls -l " + shellQuote(dir));
		if (!lsl.equals(ERR) && !lsl.equals("")) {
			list = lsl.split("\n");
			if (fileExt == null || fileExt == "" || fileExt == "*") {
				for (String item : list) {
					String[] info = splitLslOutputLine(item);
					if (!info[6].equals(".") && !info[6].equals("..")) {
						al.add(dir + info[6] + ';' + info[0] + ';' + info[1] + ';' + info[2] + ";" + info[3] + ";" + info[4] + ";" + info[5] + ";" + info[6] + ";" + info[7]);
					}
				}
			} else {
				for (String item : list) {
					String[] info = splitLslOutputLine(item);
					if (!info[6].equals(".") && !info[6].equals("..") && info[6].endsWith(fileExt)) {
						al.add(dir + info[6] + ';' + info[0] + ';' + info[1] + ';' + info[2] + ";" + info[3] + ";" + info[4] + ";" + info[5] + ";" + info[6] + ";" + info[7]);
					}
				}
			}
			// Removal works on a clone so the loop over al isn't disturbed; the key compared is
			// the text before the first ';', which is the full path.
			if (exclude != null) {
				ArrayList<String> tmp = (ArrayList<String>)al.clone();
				ArrayList<String> exc = new ArrayList<String>();
				for (String item : exclude) exc.add(item);
				for (String item : al) {
					if (exc.contains(item.substring(0, item.indexOf(';')))) tmp.remove(item);
				}
				al = tmp;
			}
			list = al.toArray(new String[0]);
			Arrays.sort(list, String.CASE_INSENSITIVE_ORDER);
		} else {
			list = new String[0];
		}
		return list;
	}

	/**
	 * Cuts a fixed-column ls -l line into {type, permissions, owner, group, size, date/time, name,
	 * link target}. With tbox false it skips 16 characters (type, permissions and link count),
	 * reads owner and group as at least 8 wide, size as at least 9 wide and the date as 12
	 * characters. A line too short for some step throws inside, leaving that field and the later
	 * ones as empty strings.
	 */
	public static String[] splitLslOutputLine(String listLongLine) {
		String rest = listLongLine;
		String[] info = new String[] {"", "", "", "", "", "", "", ""};
		boolean tbox = false;
		try {
			info[0] = rest.substring(0, 1); // type: -, d, s, ...
			info[1] = rest.substring(1, 10); // permission string: rwxrwxrwx
			rest = rest.substring((tbox ? 10 + 1 : 15 + 1));
			int p = rest.indexOf(' ');
			// Widening to 8 keeps a short name such as root from stopping at its first padding
			// space; a longer name ends at its first space instead.
			if (p < 8) p = 8;
			info[2] = rest.substring(0, p).trim(); // owner
			rest = rest.substring(p + 1);
			p = rest.indexOf(' ');
			if (p < 8) p = 8;
			info[3] = rest.substring(0, p).trim(); // group
			rest = rest.substring(p + 1);
			p = rest.indexOf(' ');
			if (tbox) {
				if (p < 8) p = 8;
			} else if (p < 9) p = 9;
			info[4] = rest.substring(0, p).trim(); // size
			// An empty size column reads as 0.
			if (info[4].length() == 0) info[4] = "0";
			rest = rest.substring(p + 1);
			p = (tbox ? 10 + 6 : 12);
			info[5] = rest.substring(0, p).trim(); // date/time
			// A name is read only when text follows the 12 date characters; otherwise name and
			// link stay empty.
			if (p < rest.length()) {
				rest = rest.substring(p + 1);
				// For symlinks the "name -> target" form is split here; p + 3 skips the arrow and
				// the space after it.
				p = rest.indexOf("->");
				if (p >= 0) {
					info[6] = rest.substring(0, p).trim(); // name
					info[7] = rest.substring(p + 3).trim(); // link
				} else {
					info[6] = rest.trim(); // name
				}
			}
		} catch (Exception e) {}
		return info;
	}
	
	/**
	 * Copies the rwx bits and then owner and group from source to destination through ls, chmod
	 * and chown in the shared shell. The result reflects only the chown step: false when no owner
	 * could be read, even if chmod worked.
	 */
	public static boolean copyperm(String sourceFile, String destinationFile) {
		boolean copied = false;
		try {
			String perm = getFilePerm(sourceFile);
			if (!perm.equals(ERR)) setFilePerm(destinationFile, perm);
			String[] own = getFileOwner(sourceFile);
			copied = own[0].length() > 0 ? setFileOwner(destinationFile, own[0], own[1]) : false;
		} catch (Exception e) {}
		return copied;
	}
	
	/**
	 * Characters 1 to 9 of the ls line, e.g. rwxr-x--- from drwxr-x---; -d makes ls report a
	 * directory itself rather than its contents.
	 */
	public static String getFilePerm(String filePath) {
		// returns permission string: rwxrwxrwx
		String lsl = exec(bb + "ls -a -l -d " + shellQuote(filePath));
		if (lsl.equals(ERR))
			lsl = exec(bb + "ls -l -d " + shellQuote(filePath));
		return lsl.substring(1, 10);
	}
	
	/**
	 * Converts the rwxrwxrwx form to octal and runs busybox chmod; true unless the command wrote
	 * to stderr.
	 */
	public static boolean setFilePerm(String filePath, String permissionString) {
		// permissionString: rwxrwxrwx
		String numString = numericPermissionString(permissionString);
		String result = exec(bb + "chmod " + numString + " " + shellQuote(filePath));
		return !result.equals(ERR);
	}
	
	/**
	 * Maps each 3-character triplet to its octal digit, e.g. rwxr-xr-- gives 754.
	 */
	public static String numericPermissionString(String permissionString) {
		// permissionString: rwxrwxrwx
		String[] fields = new String[] {permissionString.substring(0, 3), permissionString.substring(3, 6), permissionString.substring(6)};
		String numeric = "";
		for (String field : fields) {
			if (field.equals("rwx")) {
				numeric += "7";
			} else if (field.equals("rw-")) {
				numeric += "6";
			} else if (field.equals("r-x")) {
				numeric += "5";
			} else if (field.equals("r--")) {
				numeric += "4";
			} else if (field.equals("-wx")) {
				numeric += "3";
			} else if (field.equals("-w-")) {
				numeric += "2";
			} else if (field.equals("--x")) {
				numeric += "1";
			} else if (field.equals("---")) {
				numeric += "0";
			}
		}
		// returns numeric permission string, e.g. 755
		return numeric;
	}
	
	/**
	 * Uses the same fixed columns as splitLslOutputLine: skip 16 characters, then owner and group,
	 * each at least 8 wide and trimmed. Returns two empty strings when ls fails, which copyperm
	 * treats as no owner.
	 */
	public static String[] getFileOwner(String filePath) {
		// returns: owner name, group name
		String[] info = new String[] {"", ""}; // {"owner", "group"}
		boolean tbox = false;
		String rest = exec(bb + "ls -a -l -d " + shellQuote(filePath));
		if (rest.equals(ERR))
			rest = exec(bb + "ls -l -d " + shellQuote(filePath));
		if (!rest.equals(ERR)) {
			rest = rest.substring((tbox ? 10 + 1 : 15 + 1));
			int p = rest.indexOf(' ');
			if (p < 8) p = 8;
			info[0] = rest.substring(0, p).trim(); // owner
			rest = rest.substring(p + 1);
			p = rest.indexOf(' ');
			if (p < 8) p = 8;
			info[1] = rest.substring(0, p).trim(); // group
		}
		return info;
	}
	
	/**
	 * Runs busybox chown in owner.group form on the quoted path; true unless the command wrote to
	 * stderr.
	 */
	public static boolean setFileOwner(String filePath, String ownerName, String groupName) {
		String result = exec(bb + "chown " + ownerName + "." + groupName + " " + shellQuote(filePath));
		return !result.equals(ERR);
	}
	
	/**
	 * add2zip, browseZip and extractFromZip branch on this character: d for a directory, - for a
	 * regular file, l for a link.
	 */
	public static String getFileType(String filePath) {
		// returns the type character of ls -l: -, d, l, ...
		String lsl = exec(bb + "ls -a -l -d " + shellQuote(filePath));
		if (lsl.equals(ERR))
			lsl = exec(bb + "ls -l -d " + shellQuote(filePath));
		return lsl.substring(0, 1);
	}
	
	/**
	 * Returns names from busybox ls -a, or plain ls when refused, each prefixed with dir as given;
	 * dir must end in a slash since none is added, e.g. /sdcard/ with a gives /sdcard/a. exclude
	 * holds full paths, and ERR or empty output gives an empty array.
	 */
	public static String[] getFileList(String dir, String fileExt, String[] exclude) {
		String ls = exec(bb + "ls -a " + shellQuote(dir));
		if (ls.equals(ERR))
			ls = exec(bb + "ls " + shellQuote(dir));
		String[] list;
		if (!ls.equals(ERR) && !ls.equals("")) {
			list = ls.split("\n");
			ArrayList<String> al = new ArrayList<String>();
			if (fileExt == null || fileExt == "" || fileExt == "*") {
				for (String item : list) {
					if (!item.equals(".") && !item.equals("..")) {
						al.add(dir + item);
					}
				}
			} else {
				for (String item : list) {
					if (!item.equals(".") && !item.equals("..") && item.endsWith(fileExt)) {
						al.add(dir + item);
					}
				}
			}
			// ArrayList.remove drops only the first equal entry for each excluded path.
			if (exclude != null) {
				for (String item : exclude) {
					al.remove(item);
				}
			}
			list = al.toArray(new String[0]);
			Arrays.sort(list, String.CASE_INSENSITIVE_ORDER);
		} else {
			list = new String[0];
		}
		return list;
	}
	
	/**
	 * Starts from the platform's external storage path; under a root shell, when busybox ls of
	 * that path writes to stderr, the shell's EXTERNAL_STORAGE variable is used instead if echo
	 * succeeds.
	 */
	public static String getExternalStorageDir() {
		String sdpath = Environment.getExternalStorageDirectory().getAbsolutePath();
		if (hasOpened() && ROOT) {
			String sdroot = exec(bb + "ls " + remSlash(sdpath));
			if (sdroot.equals(ERR)) {
				sdroot = exec(bb + "echo $EXTERNAL_STORAGE");
				if (!sdroot.equals(ERR)) {
					sdpath = sdroot;
				}
			}
		}
		return sdpath;
	}
	
	/**
	 * Removes one occurrence per item in remove and keeps source order; e.g. {a, a, b} minus {a}
	 * gives {a, b}.
	 */
	public static String[] subtractStringArray(String[] source, String[] remove) {
		ArrayList<String> al = new ArrayList<String>();
		for (String item : source) al.add(item);
		for (String item : remove) al.remove(item);
		return al.toArray(new String[0]);
	}
	
	/**
	 * Concatenates both arrays, keeping order and duplicates.
	 */
	public static String[] mergeStringArray(String[] source, String[] append) {
		ArrayList<String> al = new ArrayList<String>();
		for (String item : source) al.add(item);
		for (String item : append) al.add(item);
		return al.toArray(new String[0]);
	}

	/**
	 * Last path component, ignoring one trailing slash: /a/b/ gives b, a plain b stays b, and /
	 * stays /.
	 */
	public static String nameOnly(String path) {
		if (!path.equals("/")) {
			String result = path;
			if (result.endsWith("/")) result = result.substring(0, result.length() - 1);
			int i = result.lastIndexOf("/") + 1;
			if (i > 0) result = result.substring(i);
			path = result;
		}
		return path;
	}
	
	/**
	 * Names longer than maxLength keep maxLength - 1 characters plus "..", so the result is one
	 * longer than maxLength; e.g. maxLength 5 turns abcdefg into abcd.. (6 characters). maxLength
	 * 0 or less turns this off.
	 */
	public static String nameOnly(String path, int maxLength) {
		String result = nameOnly(path);
		if (maxLength > 0 && maxLength < result.length()) {
			result = result.substring(0, maxLength - 1) + "..";
		}
		return result;
	}
	
	/**
	 * Everything up to and including the last slash after dropping a trailing one: /a/b/ gives
	 * /a/, while a name with no slash comes back unchanged.
	 */
	public static String pathOnly(String path) {
		if (!path.equals("/")) {
			String result = path;
			if (result.endsWith("/")) result = result.substring(0, result.length() - 1);
			int i = result.lastIndexOf("/") + 1;
			if (i > 0) result = result.substring(0, i);
			path = result;
		}
		return path;
	}

	public static String addSlash(String dirPath) {
		return dirPath.endsWith("/") ? dirPath : dirPath + "/";
	}

	/**
	 * Strips one trailing slash but leaves the root / as it is.
	 */
	public static String remSlash(String dirPath) {
		return (dirPath.equals("/") || !dirPath.endsWith("/")) ? dirPath : dirPath.substring(0, dirPath.length() - 1);
	}

	public static String addQuotes(String arg) {
		return arg.startsWith("\"") ? arg : "\"" + arg + "\"";
	}

	public static String shellQuote(String arg) {
		// single quotes keep the shell from expanding anything in a file name; each inner quote
		// becomes '\'' (close, escaped quote, reopen), so it's gives 'it'\''s'
		return "'" + arg.replace("'", "'\\''") + "'";
	}

	/**
	 * Strips the first and last character only when the text starts with a double quote.
	 */
	public static String remQuotes(String arg) {
		return (!arg.startsWith("\"") ? arg : arg.substring(1, arg.length() - 1));
	}

	/**
	 * Compares canonical paths so .. segments and symlinks are resolved before the check;
	 * appending the separator keeps /x/ab from passing as inside /x/a.
	 */
	private static boolean isInsideDir(File dir, File f) throws IOException {
		String base = dir.getCanonicalPath();
		String path = f.getCanonicalPath();
		return path.equals(base) || path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
	}

	/**
	 * Extracts srcZip into a new folder under dstDir named after the archive minus its last four
	 * characters, e.g. /s/a.zip into /t gives /t/a, and returns false when that folder already
	 * exists. A ZipFile open that throws ends the method with false before the entries are
	 * streamed. Entries whose path resolves outside the folder, and file entries ending in '.',
	 * are skipped.
	 */
	public static boolean unzip(String srcZip, String dstDir) {
		stopZip = false;
		boolean unzipped = false;
		File d = new File(addSlash(dstDir) + nameOnly(srcZip.substring(0, srcZip.length() -4)));
		if (!d.exists()) {
			try {
				d.mkdirs();
				ZipFile zip = new ZipFile(srcZip);
				zip.close();
				ZipInputStream in = new ZipInputStream(new BufferedInputStream(new FileInputStream(srcZip)));
				ZipEntry entry;
				while (((entry = in.getNextEntry()) != null) && !stopZip) {
					int count;
					byte data[] = new byte[4096];
					File f = new File(d.getAbsolutePath() + File.separator + entry.getName());
					if (!isInsideDir(d, f)) continue;
					if (!f.getParentFile().exists()) f.getParentFile().mkdirs();
					if (!entry.isDirectory()) {
						String entryName = entry.getName();
						// Names ending in '.' are the placeholders zip(String, String) writes for
						// empty folders; the parent folder created above already stands for them.
						if (!entryName.endsWith(".")) {
							BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(d.getPath() + "/" + entryName),
									4096);
							while ((count = in.read(data, 0, 4096)) != -1) {
								out.write(data, 0, count);
							}
							out.flush();
							out.close();
						}
					} else {
						f.mkdirs();
					}
				}
				in.close();
				unzipped = true;
			} catch (Exception e) {}
		}
		return unzipped;
	}

	/**
	 * Same extraction as the plain unzip, with progress sent to handler: what 0 with arg1 as
	 * entries seen and arg2 as the ZipFile.size() count, then 1 with "Done" or 2 with an error
	 * text. An existing target is reported with what 2 and nothing is extracted.
	 */
	public static boolean unzip(String srcZip, String dstDir, Handler handler) {
		stopZip = false;
		File d = new File(addSlash(dstDir) + nameOnly(srcZip.substring(0, srcZip.length() -4)));
		boolean unzipped = false;
		if (d.exists()) {
			Message.obtain(handler, 2, "File or folder already exists:\n\n" + (d.isDirectory() ? "[DIR] " : "[File] ") + d.getName()).sendToTarget();
		} else {
			int tot = 0, cur = 0;
			try {
				d.mkdirs();
				Message.obtain(handler, 0, cur, tot, "Preparing...").sendToTarget();
				ZipFile zip = new ZipFile(srcZip);
				tot = zip.size();
				zip.close();
				ZipInputStream in = new ZipInputStream(new BufferedInputStream(new FileInputStream(srcZip)));
				ZipEntry entry;
				while (((entry = in.getNextEntry()) != null) && !stopZip) {
					// Sent and counted before the containment check, so skipped entries still
					// advance cur.
					Message.obtain(handler, 0, cur, tot, nameOnly(entry.getName(), 23)).sendToTarget();
					cur++;
					int count;
					byte data[] = new byte[4096];
					File f = new File(d.getAbsolutePath() + File.separator + entry.getName());
					if (!isInsideDir(d, f)) continue;
					if (!f.getParentFile().exists()) f.getParentFile().mkdirs();
					if (!entry.isDirectory()) {
						String entryName = entry.getName();
						if (!entryName.endsWith(".")) {
							BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(d.getPath() + "/" + entryName),
									4096);
							while ((count = in.read(data, 0, 4096)) != -1) {
								out.write(data, 0, count);
							}
							out.flush();
							out.close();
						}
					} else {
						f.mkdirs();
					}
				}
				in.close();
				Message.obtain(handler, 1, cur, tot, "Done").sendToTarget();
				unzipped = true;
			} catch (Exception e) {
				Message.obtain(handler, 2, cur, tot, "Could not unzip here").sendToTarget();
			}
		}
		return unzipped;
	}

	/**
	 * Treats a path like /sdcard/a.zip/res/ as a folder inside an archive: the text up to the
	 * archive name is opened as a ZipFile and the rest becomes the entry prefix. Each entry under
	 * the prefix is cut to its next path level, folders keeping a trailing slash, and listed once
	 * as archive path + prefix + level; e.g. res/a.xml and res/x/b.png give .../a.zip/res/a.xml
	 * and .../a.zip/res/x/. Failures give an empty array.
	 */
	public static String[] browseZip(String fullpath) {
		String[] list;
		int pZip = fullpath.toLowerCase().lastIndexOf(".zip/");
		// A real directory whose name merely ends in .zip is not an archive, so that match is
		// dropped.
		if (pZip > 0 && getFileType(fullpath.substring(0, pZip + 4)).equals("d")) pZip = -1;
		int pApk = fullpath.toLowerCase().lastIndexOf(".apk/");
		if (pApk > 0 && getFileType(fullpath.substring(0, pApk + 4)).equals("d")) pApk = -1;
		// When both kinds match, the earlier one wins, so the outermost archive is opened and
		// holds the rest as entry path; when only .apk/ matched it's used.
		if ((pZip < 0 && pApk > 0) || (pZip > 0 && pApk > 0 && pZip > pApk)) pZip = pApk;
		String zipPath = fullpath.substring(0, pZip + 4);
		String entryDir = fullpath.substring(pZip + 4 + 1);
		ArrayList<String> list_ = new ArrayList<String>();
		ZipFile zip = null;
		try {
			zip = new ZipFile(zipPath);
			Enumeration<? extends ZipEntry> entries = zip.entries();
			while(entries.hasMoreElements()) {
				String entryName = entries.nextElement().getName();
				if (entryName.startsWith(entryDir)) {
					// Skips the entry for the listed folder itself.
					if (addSlash(entryName).equals(entryDir)) continue;
					entryName = entryName.substring(entryDir.length());
					// p > 0 when a slash remains, meaning a deeper level; only its first component
					// is kept.
					int p = entryName.indexOf("/") + 1;
					if (p > 0) entryName = addSlash(entryName.substring(0, p));
					String item = addSlash(zipPath) + entryDir + entryName;
					if (!list_.contains(item)) list_.add(item);
				}
			}
			zip.close();
			list = list_.toArray(new String[0]);
		} catch (Exception e) {
			try { zip.close(); } catch (Exception e2) {}
			list = new String[0];
		}
		return list;
	}

	/**
	 * For each path in browseZip form, extracts the matching entries into dstDir, keeping names
	 * relative to the selected item's parent inside the archive; e.g. a.zip/res/x with entry
	 * res/x/b.png lands at dstDir/x/b.png. The first archive error stops the loop and sends what
	 * 2; otherwise what 1 follows. Progress messages here are what 0 carrying only the shortened
	 * entry name.
	 */
	public static boolean extractFromZip(String[] paths, String dstDir, Handler handler) {
		stopZip = false;
		String dirPath = addSlash(dstDir);
		boolean success = true;
		for (String path : paths) {
			if (stopZip) break;
			// remSlash makes pathOnly below drop just the selected item's own name, so that name
			// is kept in the output paths.
			path = remSlash(path);
			int count;
			BufferedInputStream zin;
			int pZip = path.toLowerCase().lastIndexOf(".zip/");
			if (pZip > 0 && getFileType(path.substring(0, pZip + 4)).equals("d")) pZip = -1;
			int pApk = path.toLowerCase().lastIndexOf(".apk/");
			if (pApk > 0 && getFileType(path.substring(0, pApk + 4)).equals("d")) pApk = -1;
			if ((pZip < 0 && pApk > 0) || (pZip > 0 && pApk > 0 && pZip > pApk)) pZip = pApk;
			String zipPath = path.substring(0, pZip + 4);
			String cntPath = path.substring(pZip + 4 + 1);
			try {
				ZipFile zip = new ZipFile(zipPath);
				Enumeration<? extends ZipEntry> entries = zip.entries();
				while(entries.hasMoreElements() && !stopZip) {
					ZipEntry entry = entries.nextElement();
					String entryName = entry.getName();
					if (entryName.startsWith(cntPath)) {
						Message.obtain(handler, 0, nameOnly(entryName, 23)).sendToTarget();
						// Without a slash the selection sits at the archive root and entry names
						// stay whole.
						if (cntPath.contains("/")) entryName = entryName.substring(pathOnly(cntPath).length());
						if (!isInsideDir(new File(dirPath), new File(dirPath + entryName))) continue;
						// Creates each parent level; a name ending in '/' is itself a folder, so
						// all of its parts are created.
						if (entryName.contains("/")) {
							String[] dirs = entryName.split("/");
							String sum = dirPath;
							int ndirs = entryName.endsWith("/") ? dirs.length : dirs.length - 1;
							for (int i = 0; i < ndirs; i++) {
								sum += dirs[i] + "/";
								new File(sum).mkdirs();
							}
						}
						// Skips the '.' placeholder entries and existing folders, which have no
						// data to write.
						if (!entryName.endsWith(".")) {
							File dest = new File(dirPath + entryName);
							if (!dest.isDirectory()) {
								zin = new BufferedInputStream(zip.getInputStream(entry));
								BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(dest));
								byte data[] = new byte[4096];
								while ((count = zin.read(data, 0, 4096)) != -1) {
									out.write(data, 0, count);
								}
								out.flush();
								out.close();
								zin.close();
							}
						}
					}
				}
				zip.close();
			} catch (Exception e) {
				success = false;
				break;
			}
		}
		if (success) {
			Message.obtain(handler, 1, "Done").sendToTarget();
		} else {
			Message.obtain(handler, 2, "Could not extract here").sendToTarget();
		}
		return success;
	}
	
	/**
	 * Stream shared by new2zip, add2zip and end2zip, so only one such archive can be built at a
	 * time.
	 */
	private static ZipOutputStream zos2zip;
	
	/**
	 * Opens zipFileName for writing, replacing any existing file, with deflate at the given level;
	 * a level Deflater doesn't accept makes setLevel throw and the method return false.
	 */
	public static boolean new2zip(String zipFileName, int compressionLevel) {
		boolean created = false;
		try {
			zos2zip = new ZipOutputStream(new FileOutputStream(zipFileName));
			zos2zip.setMethod(ZipOutputStream.DEFLATED);
			zos2zip.setLevel(compressionLevel);
			created = true;
		} catch (Exception e) {}
		return created;
	}
	
	/**
	 * Finishes the archive; closing writes the central directory, so this must follow the last
	 * add2zip for a readable file.
	 */
	public static void end2zip() {
		try {
			zos2zip.flush();
			zos2zip.close();
		} catch (Exception e) {}
	}
	
	/**
	 * Adds a file or a folder tree to the archive opened by new2zip, listing folders and reading
	 * types through the shared shell's ls. Each file is chmodded to rwxrwxrwx for the read and set
	 * back to its earlier mode in finally, even when reading fails. A link at the top level is
	 * skipped; inside folders only '-' files get entries and 'd' folders are walked, so links and
	 * empty folders produce none.
	 */
	public static void add2zip(String pathToFile, String pathToEntry) {
		// pathToEntry means zip file entry path
		stopZip = false;
		byte[] buffer = new byte[4096];
		int read = 0;
		// A leading slash is stripped so entry names are relative; a lone / is kept.
		if (pathToEntry.startsWith("/") && pathToEntry.length() > 1) {
			pathToEntry = pathToEntry.substring(1);
		}
		String type = getFileType(pathToFile);
		if (type.equals("-")) {
			try {
				String perm = getFilePerm(pathToFile);
				setFilePerm(pathToFile, "rwxrwxrwx");
				try {
					FileInputStream fis = new FileInputStream(pathToFile);
					ZipEntry ze = new ZipEntry(pathToEntry);
					zos2zip.putNextEntry(ze);
					while ((read = fis.read(buffer)) != -1) {
						zos2zip.write(buffer, 0, read);
					}
					fis.close();
				} finally {
					setFilePerm(pathToFile, perm);
				}
			} catch (Exception e) {}
		} else if (!type.equals("l")) {
			String entryDir = addSlash(pathToEntry);
			// Length of the folder path with its slash, so f.substring(split) is the part below
			// it; e.g. /a/b with entry x and file /a/b/c/d.txt gives x/c/d.txt.
			int split = addSlash(pathToFile).length();
			Stack<String> dirlist = new Stack<String>();
			dirlist.push(pathToFile);
			while (!dirlist.isEmpty()) {
				String[] list = getFileList(addSlash(dirlist.pop()), null, null);
				for (String f : list) {
					if (stopZip) break;
					type = getFileType(f);
					if (type.equals("d")) dirlist.push(f);
					if (type.equals("-")) {
						try {
							String perm = getFilePerm(f);
							setFilePerm(f, "rwxrwxrwx");
							try {
								FileInputStream fis = new FileInputStream(f);
								ZipEntry ze = new ZipEntry(entryDir + f.substring(split));
								zos2zip.putNextEntry(ze);
								while ((read = fis.read(buffer)) != -1) {
									zos2zip.write(buffer, 0, read);
								}
								fis.close();
							} finally {
								setFilePerm(f, perm);
							}
						} catch (Exception e) {}
					}
				}
			}
		}
	}
	

	/**
	 * Zips one file or a folder tree using java.io listing and refuses an existing dstZip. Entry
	 * names are paths relative to the parent of srcPath, so /s/dir gives dir/... entries, and each
	 * empty folder gets a "name/." entry that both unzip variants skip. Any exception returns
	 * false.
	 */
	public static boolean zip(String srcPath, String dstZip) {
		stopZip = false;
		File d = new File(dstZip);
		boolean zipped = false;
		if (d.exists()) {
			zipped = false;
		} else {
			try {
				ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(dstZip));
				byte[] buffer = new byte[4096];
				int read = 0;
				File first = new File(srcPath);
				if (first.isFile()) { // single file
					FileInputStream fis = new FileInputStream(first);
					ZipEntry ze = new ZipEntry(first.getName());
					zos.putNextEntry(ze);
					while ((read = fis.read(buffer)) != -1) {
						zos.write(buffer, 0, read);
					}
					fis.close();
				}
				if (first.isDirectory()) { // directory tree
					// Length of the parent path with its slash; e.g. /s/dir gives 3 for /s/, so
					// /s/dir/a.txt becomes dir/a.txt.
					int pathSplit = pathOnly(first.getPath()).length();
					Stack<File> dirlist = new Stack<File>();
					dirlist.clear();
					dirlist.push(first);
					while (!dirlist.isEmpty()) {
						File cdir = dirlist.pop();
						File[] list = cdir.listFiles(); // using listFiles() method instead of list()
						if (list.length == 0) { // empty dir
							ZipEntry ze = new ZipEntry(cdir.getPath().substring(pathSplit) + File.separator + ".");
							zos.putNextEntry(ze);
							continue;
						}
						for (File f : list) {
							if (stopZip) break;
							if (f.isFile()) { // add file
								FileInputStream fis = new FileInputStream(f);
								ZipEntry ze = new ZipEntry(f.getPath().substring(pathSplit));
								zos.putNextEntry(ze);
								while ((read = fis.read(buffer)) != -1) {
									zos.write(buffer, 0, read);
								}
								fis.close();
							} else { // subdirectory, visited later
								dirlist.push(f);
							}
						}
					}
				}
				zos.flush();
				zos.close();
				zipped = true;
			} catch (Exception e) {
				zipped = false;
			}
		}
		return zipped;
	}

	/**
	 * Counts all folders and files of every path with getDirInfo to fill arg2, then zips each path
	 * like the single-source form, sending what 0 per file, 1 at the end and 2 on failure. Empty
	 * folders here get an entry ending in the separator, the zip form of a directory entry,
	 * instead of the '.' placeholder.
	 */
	public static boolean zip(String[] paths, String dstZip, Handler handler) {
		stopZip = false;
		File d = new File(dstZip);
		if (d.exists()) {
			Message.obtain(handler, 2, "File or folder already exists:\n\n" + (d.isDirectory() ? "[DIR] " : "[File] ") + d.getName()).sendToTarget();
			return false;
		}
		int tot = 0, cur = 0;
		Message.obtain(handler, 0, cur, tot, "Preparing...").sendToTarget();
		for (String item : paths) {
			if (stopZip) break;
			int[] dirInfo = getDirInfo(item);
			tot += (dirInfo[0] + dirInfo[1]); // total directories + files (tot)
		}
		try {
			ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(dstZip));
			byte[] buffer = new byte[4096];
			int read = 0;
			File first;
			for (String item : paths) { // add zip entries

				if (stopZip) break;
				first = new File(item);
				if (first.isFile()) { // single file
					Message.obtain(handler, 0, cur, tot, nameOnly(first.getPath(), 23)).sendToTarget();
					FileInputStream fis = new FileInputStream(first);
					ZipEntry ze = new ZipEntry(first.getName());
					zos.putNextEntry(ze);
					while ((read = fis.read(buffer)) != -1) {
						zos.write(buffer, 0, read);
					}
					fis.close();
					cur++;
				}
				if (first.isDirectory()) { // directory tree
					int pathSplit = pathOnly(first.getPath()).length();
					Stack<File> dirlist = new Stack<File>();
					dirlist.clear();
					dirlist.push(first);
					while (!dirlist.isEmpty()) {
						File cdir = dirlist.pop();
						File[] list = cdir.listFiles(); // using listFiles() method instead of list()
						if (list.length == 0) { // empty dir
							ZipEntry ze = new ZipEntry(
									cdir.getPath().substring(pathSplit) + File.separator);
							zos.putNextEntry(ze);
							continue;
						}
						for (File f : list) {
							if (stopZip) break;
							if (f.isFile()) { // add file
								Message.obtain(handler, 0, cur, tot, nameOnly(f.getPath(), 23)).sendToTarget();

								FileInputStream fis = new FileInputStream(f);
								ZipEntry ze = new ZipEntry(f.getPath().substring(pathSplit));
								zos.putNextEntry(ze);
								while ((read = fis.read(buffer)) != -1) {
									zos.write(buffer, 0, read);

								}
								fis.close();
								cur++;
							} else { // subdirectory, visited later
								dirlist.push(f);
							}
						}
					}
				}
			}
			zos.flush();
			zos.close();
			Message.obtain(handler, 1, cur, tot, "Done").sendToTarget();
			return true;
		} catch (Exception e) {
			Message.obtain(handler, 2, cur, tot, "Could not zip here").sendToTarget();
			return false;
		}
	}
	
	 /**
	  * Walks the tree with a stack and counts {folders including dir itself, files, folders that
	  * couldn't be listed}; a plain file gives {0, 1, 0}. listFiles returns null for an unreadable
	  * or missing folder, and iterating that null throws into the skipped count.
	  */
	 public static int[] getDirInfo(String dir) {
			int ndirs = 0, nfiles = 0, skipped = 0;
			File[] list;
			File first = new File(dir);
			if (first.isFile()) { // dir is actually a file
				return new int[] {0, 1, 0};
			}
			ndirs++;
			Stack<File> dirlist = new Stack<File>();
			dirlist.clear();
			dirlist.push(first);
			while (!dirlist.isEmpty()) {
				try {
					File cdir = dirlist.pop();
					list = cdir.listFiles(); // using listFiles() method instead of list()
					for (File f : list) {
						if (f.isDirectory()) {
							dirlist.push(f);
							ndirs++;
						} else {
							nfiles++;
						}
					}
				} catch (Exception e) {
					skipped++;
				}
			}
			return new int[] {ndirs, nfiles, skipped};
		}
	
	/**
	 * Total and available megabytes for the data partition and the external storage, in that
	 * order; the long cast keeps block size times count from overflowing int before dividing by
	 * 1048576, e.g. 4096 × 1000000 bytes gives 3906.
	 */
	public static int[] getStorageInfo() {
		// {"main tot", "main free", "card tot", "card free"}
		StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
		int mainTotMb = (int)((long)stat.getBlockSize() * stat.getBlockCount() / 1048576);
		int mainFreeMb = (int)((long)stat.getBlockSize() * stat.getAvailableBlocks() / 1048576);
		stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
		int cardTotMb = (int)((long)stat.getBlockSize() * stat.getBlockCount() / 1048576);
		int cardFreeMb = (int)((long)stat.getBlockSize() * stat.getAvailableBlocks() / 1048576);
		return new int[] {mainTotMb, mainFreeMb, cardTotMb, cardFreeMb};
	}
	
	/**
	 * Returns "label;package;apk path;data dir" for each installed app whose apk path starts with
	 * installDir, or, when installDir begins with '-', for each app whose path doesn't start with
	 * the rest, e.g. -/system/ lists every app outside /system/. Packages named in excludePkg are
	 * dropped and the list is sorted case-insensitively, which orders it by label. Setting
	 * stopLoading during the loop returns an empty array.
	 */
	public static String[] getInstalledApkInfo(String installDir, Context context, String[] excludePkg) {
		stopLoading = false;
		String[] apkInfos;
		PackageManager pm = context.getPackageManager();
		List<ApplicationInfo> apps = pm.getInstalledApplications(0);
		ArrayList<String> al = new ArrayList<String>();
		boolean allbut = false;
		if (installDir.startsWith("-")) {
			allbut = true;
			installDir = installDir.substring(1);
		}
		for (ApplicationInfo item : apps) {
			if (stopLoading) {
				return new String[0];
			}
			try {
				String apkpath = item.sourceDir;
				if (!allbut ? apkpath.startsWith(installDir) : !apkpath.startsWith(installDir)) {
					String pkgname = item.packageName;
					String datadir = item.dataDir;
					// The label is cast from CharSequence; an exception for one app skips only
					// that app.
					String appname = (String)pm.getApplicationLabel(item);
					if (appname == null) appname = pkgname;
					al.add(appname + ";" + pkgname + ";" + apkpath + ";" + datadir);
				}
			} catch (Exception e) {}
		}
		if (excludePkg != null) {
			List<String> exc = Arrays.asList(excludePkg);
			// Iterates over a copy so entries can be removed from al; field 1 of each entry is the
			// package name.
			for (String item : al.toArray(new String[0])) {
				if (exc.contains(item.split(";")[1])) al.remove(item);
			}
		}
		apkInfos = al.toArray(new String[0]);
		Arrays.sort(apkInfos, String.CASE_INSENSITIVE_ORDER);
		return apkInfos;
	}
	
	/**
	 * Runs the commands in a fresh su process, not the shared shell, ends it with exit and returns
	 * all of its stdout trimmed; stderr isn't read. Blocks until the process exits, and any
	 * exception returns an empty string.
	 */
	public static String execsu(ArrayList<String> commands) {
		String s = "";
		try {
			Process p = Runtime.getRuntime().exec("su");
			DataOutputStream os = new DataOutputStream(p.getOutputStream());
			for (String cmd : commands) {
				os.writeBytes(cmd + "\n");
				os.flush();
			}
			os.writeBytes("exit\n");
			os.flush();
			BufferedReader br = new BufferedReader(new InputStreamReader(p.getInputStream()));
			StringBuffer output = new StringBuffer();
			int read;
			char[] buffer = new char[4096];
			while ((read = br.read(buffer)) > 0) {
				output.append(buffer, 0, read);
			}
			br.close();
			p.waitFor();
			s = output.toString().trim();
		} catch (Exception e) {}
		return s;
	}

	/**
	 * Single-command form of execsu with the same fresh su process, exit and trimmed stdout.
	 */
	public static String execsu(String command) {
		String s = "";
		String cmd = command.endsWith("\n") ? command : command + "\n";
		try {
			Process p = Runtime.getRuntime().exec("su");
			DataOutputStream os = new DataOutputStream(p.getOutputStream());
			os.writeBytes(cmd + "\n");
			os.flush();
			os.writeBytes("exit\n");
			os.flush();
			BufferedReader br = new BufferedReader(new InputStreamReader(p.getInputStream()));
			StringBuffer output = new StringBuffer();
			int read;
			char[] buffer = new char[4096];
			while ((read = br.read(buffer)) > 0) {
				output.append(buffer, 0, read);
			}
			br.close();
			p.waitFor();
			s = output.toString().trim();
		} catch (Exception e) {}
		return s;
	}

	/**
	 * Runtime.exec splits the command on whitespace and starts it without a shell, so pipes,
	 * quotes and variables aren't interpreted; returns its stdout trimmed, or an empty string on
	 * an exception.
	 */
	public static String execsh(String command) {
		String s = "";
		String cmd = command.endsWith("\n") ? command : command + "\n";
		try {
			Process p = Runtime.getRuntime().exec(cmd);
			BufferedReader br = new BufferedReader(new InputStreamReader(p.getInputStream()));
			StringBuffer output = new StringBuffer();
			int read;
			char[] buffer = new char[4096];
			while ((read = br.read(buffer)) > 0) {
				output.append(buffer, 0, read);
			}
			br.close();
			p.waitFor();
			s = output.toString().trim();
		} catch (Exception e) {}
		return s;
	}

}
