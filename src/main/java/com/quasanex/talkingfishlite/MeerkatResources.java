/*
 * Downloads the device's frame pack over HTTP into a zip under external storage and unpacks it
 * into one flat frames folder. It then lists, for each name in TalkingNewActivity.ANIMATIONS_NAME,
 * the frame files that begin with that name. downloadResource must succeed before unzipFile runs.
 * listAnimation is also filled when the class loads, so a launch after an earlier unpack finds its
 * frames without any download.
 */
package com.quasanex.talkingfishlite;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * The animation frames. A pack of them is downloaded once from the resource server and unpacked
 * under external storage, where later launches find them.
 */
public class MeerkatResources {

	/** For each action id, the paths of its frame files in frame order. */
	public static String[][] listAnimation = findAnimations();

	/** Why the last download failed, to follow the error code. */
	public static String message = "";

	private static File filesDir() {
		return new File(Environment.getExternalStorageDirectory(), "Android/data/"
				+ MeerkatResources.class.getPackage().getName() + "/files");
	}

	private static File packFile(String deviceInfo) {
		return new File(filesDir(), deviceInfo + ".zip");
	}

	private static File framesDir() {
		return new File(filesDir(), "frames");
	}

	/** Fetches this device's pack from the resource server and stores it. */
	public static boolean downloadResource(Context context, String deviceInfo) {
		// Cleared first so a success leaves no reason behind from an earlier failure.
		message = "";
		try {
			URL url = new URL(context.getString(R.string.resource_server) + "packs/" + deviceInfo + ".zip");
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			try {
				// Any status other than 200 fails without writing the file; message gets the URL
				// and status, led by a space so it can follow the error code.
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					message = " (" + url + ": HTTP " + connection.getResponseCode() + ")";
					return false;
				}
				filesDir().mkdirs();
				// copy closes both streams; if it throws, the finally still disconnects and the
				// IOException reaches the catch below.
				copy(connection.getInputStream(), new FileOutputStream(packFile(deviceInfo)));
			} finally {
				connection.disconnect();
			}
			return true;
		} catch (IOException e) {
			message = " (" + e + ")";
			return false;
		}
	}

	/** Unpacks the stored pack and finds the frames of every animation in it. */
	public static void unzipFile(Context context, String deviceInfo) throws IOException {
		File frames = framesDir();
		frames.mkdirs();
		try (ZipFile zip = new ZipFile(packFile(deviceInfo))) {
			Enumeration<? extends ZipEntry> entries = zip.entries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				if (!entry.isDirectory()) {
					// Only the last part of the entry's name is kept, so entries in subfolders
					// land directly in frames, and a file with the same name overwrites an earlier
					// one.
					File frame = new File(frames, new File(entry.getName()).getName());
					copy(zip.getInputStream(entry), new FileOutputStream(frame));
				}
			}
		}
		listAnimation = findAnimations();
		// Every animation needs at least one frame; the first empty one fails the whole unpack,
		// even though the files are already written.
		for (int id = 0; id < listAnimation.length; id++) {
			if (listAnimation[id].length == 0) {
				throw new IOException("The pack has no frames for " + TalkingNewActivity.ANIMATIONS_NAME[id]);
			}
		}
	}

	/** The stored frames of each animation: the files named after it, in name order. */
	private static String[][] findAnimations() {
		String[] names = TalkingNewActivity.ANIMATIONS_NAME;
		File[] files = framesDir().listFiles();
		// listFiles returns null while the folder doesn't exist, and then every animation gets an
		// empty list.
		if (files == null) {
			files = new File[0];
		}
		// All files are in one folder, so sorting by path is sorting by name: shot01_002 comes
		// before shot01_010.
		Arrays.sort(files);
		String[][] found = new String[names.length][];
		for (int id = 0; id < names.length; id++) {
			ArrayList<String> paths = new ArrayList<String>();
			for (File file : files) {
				if (file.getName().startsWith(names[id])) {
					paths.add(file.getPath());
				}
			}
			found[id] = paths.toArray(new String[0]);
		}
		return found;
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		try {
			byte[] buffer = new byte[8192];
			int n;
			// read returns -1 at the end of the stream, which ends the loop.
			while ((n = in.read(buffer)) > 0) {
				out.write(buffer, 0, n);
			}
		} finally {
			in.close();
			out.close();
		}
	}
}
