/*
 * Stores byte streams as files under one root directory, placing each key in two nested subfolders
 * named from the first four characters of Md5Util.md5 of the key. A write goes to a temporary file
 * in that folder and is then renamed to the key's name. Newly created entries are reported to a
 * DiskUsageTracker over the same root, limited to 100 indexed files, and trim uses that tracker to
 * delete old files. Reads and existence checks build the same path but create no directories.
 */
package com.zendelix.cache2;

import com.zendelix.framework.display.StreamUtils;
import com.zendelix.util.Md5Util;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class DiskCache
{
	protected String cacheDir;
	private DiskUsageTracker index;

	public DiskCache(String dir) {
		this.cacheDir = dir;
		this.index = new DiskUsageTracker(dir, 100);
	}

	/**
	 * If hashing throws, or the hash is shorter than four characters so substring throws, entries
	 * fall back to the root itself; a hash starting "ab12" gives cacheDir/ab/12.
	 */
	protected String shardPath(String hash) {

		try {
			String hash2 = Md5Util.md5(hash);
			return cacheDir + "/" + hash2.substring(0, 2) + "/" + hash2.substring(2, 4);
		} catch (Exception e) {
			return cacheDir;
		}
	}

	public String entryPath(String hash) {
		return shardPath(hash) + "/" + hash;
	}

	public File entryFile(String hash) {
		String path = entryPath(hash);
		return new File(path);
	}

	/**
	 * Uses the same folder as the final entry, so the rename in write stays inside one directory.
	 * mkdir must be true before opening a stream, or a missing folder makes the open fail.
	 */
	private File tempFile(String hash, boolean mkdir) {

		String shardPath = shardPath(hash);
		if (mkdir) {
			File shard = new File(shardPath);
			shard.mkdirs();
		}
		return new File(shardPath + "/" + hash + ".temp");
	}

	protected File fileFor(String hash, boolean mkdir) {

		String shardPath = shardPath(hash);
		if (mkdir) {
			File shard = new File(shardPath);
			shard.mkdirs();
		}
		return new File(shardPath + "/" + hash);
	}

	/**
	 * Returns true only if the rename succeeded; an I/O failure is printed and gives false. The
	 * finally block closes both streams again and deletes the temp file, which is already gone
	 * after a successful rename.
	 */
	public boolean write(String key, InputStream inputStream) {

		File finalFile = null;
		File tempFile = tempFile(key, true);
		OutputStream os = null;

		try {
			os = new FileOutputStream(tempFile);

			byte[] buffer = new byte[1024];
			int length;
			// Copies until read returns zero or -1.
			while ((length = inputStream.read(buffer)) > 0) {
				os.write(buffer, 0, length);
			}
			inputStream.close();
			os.close();

			finalFile = new File(entryPath(key));
			boolean existed = finalFile.exists();
			boolean renamed = tempFile.renameTo(finalFile);
			// A file that already existed is not handed to the index again, so replacing an entry
			// does not add its size a second time.
			if (!renamed || existed) {
				finalFile = null;
			}
			return renamed;

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			StreamUtils.close(os);
			StreamUtils.close(inputStream);
			tempFile.delete();
			if (finalFile != null) {
				index.addFile(finalFile);
			}
		}

		return false;
	}

	/**
	 * The caller owns the returned stream and must close it. A missing file gives null rather than
	 * an exception.
	 */
	public InputStream openStream(String key) {


		File file = fileFor(key, false);
		if (file == null || !file.exists()) {
			return null;
		}

		try {
			return new FileInputStream(file);
		} catch (FileNotFoundException e) {
			return null;
		}
	}

	public boolean writeBytes(String key, byte[] bytes) {
		InputStream inputStream = new ByteArrayInputStream(bytes);
		return write(key, inputStream);
	}

	public boolean exists(String key) {
		File file = fileFor(key, false);
		return file.exists();
	}

	/**
	 * Passes the value to trimTo unchanged, where it is compared with the tracker's running sum of
	 * File.length values.
	 */
	public void trim(long megaBytes) {
		index.trimTo(megaBytes);
	}

	public void clear() {

		if (cacheDir == null) {
			return;
		}

		File dir = new File(cacheDir);
		if (!dir.exists())
			return;

		deleteRecursively(dir);
	}

	/**
	 * Children are removed depth first because File.delete fails on a non-empty directory.
	 * listFiles returns null on an I/O error, and then nothing is deleted.
	 */
	private void deleteRecursively(File dir) {

		// remove all files and sub dirs for the current parent
		if (dir.isDirectory()) {

			if (dir.listFiles() == null)
				return;

			for (File child : dir.listFiles()) {

				if (child.isDirectory()) {
					deleteRecursively(child);
				} else {
					child.delete();
				}
			}
		}
		dir.delete();
	}

}
