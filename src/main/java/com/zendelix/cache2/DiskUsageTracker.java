/*
 * Keeps a running total of file sizes and an index of at most maxFiles files ordered by
 * last-modified time, oldest first. The constructor seeds both by a recursive scan, and DiskCache
 * adds new files through addFile. trimTo walks the index from the oldest entry, deleting each file
 * and subtracting its size until the total is at or below the target.
 */
package com.zendelix.cache2;

import java.io.File;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;

public class DiskUsageTracker
{
	private long totalSize;
	private int maxFiles;
	private ConcurrentSkipListMap<File, Long> fileIndex;
	private File directory;

	public DiskUsageTracker(String directory, int maxFiles) {

		this.maxFiles = maxFiles;

		// Never returns zero, so files with equal timestamps stay as separate keys instead of
		// replacing each other.
		this.fileIndex = new ConcurrentSkipListMap<File, Long>(new Comparator<File>()
		{
			@Override
			public int compare(File f1, File f2) {

				return compareByModified(f1, f2);
			}

			public int compareByModified(File f1, File f2) {

				if (f1.lastModified() > f2.lastModified())
					return 1;
				return -1;
			}
		});

		this.directory = new File(directory);
		scanDirectory(this.directory);
	}

	void scanDirectory(File dir) {

		if (dir == null || !dir.exists()) {
			return;
		}

		for (File file : dir.listFiles()) {
			if (file.isDirectory()) {
				scanDirectory(file);
			} else {
				addFile(file);
			}
		}
	}

	/**
	 * Once the index is full, a file replaces the newest entry only when it is older than that
	 * entry, yet its size is added to the total either way. With 100 entries whose newest is at
	 * time T, a file modified after T is counted but never indexed.
	 */
	void addFile(File file) {

		if (fileIndex.size() < maxFiles) {
			fileIndex.put(file, file.lastModified());
			totalSize += file.length();
		} else {
			Long lastModified = fileIndex.lastEntry().getValue();
			if (file.lastModified() < lastModified) {
				fileIndex.pollLastEntry();
				fileIndex.put(file, file.lastModified());
			}
			totalSize += file.length();
		}
	}


	public void trimTo(long targetSize) {

		if (directory == null || !directory.exists()) {
			return;
		}

		if (fileIndex == null) {
			scanDirectory(directory);
		}

		if (totalSize > 0 && totalSize > targetSize) {

			Iterator<Map.Entry<File, Long>> iterator = fileIndex.entrySet().iterator();

			// delete the oldest files
			while (iterator.hasNext() && totalSize > targetSize) {

				// The size is read before deleting, since length of a removed file is 0.
				// pollFirstEntry drops the head, which is the entry the ascending iterator just
				// returned.
				File f = iterator.next().getKey();
				long fileSize = f.length();
				f.delete();
				fileIndex.pollFirstEntry();
				totalSize -= fileSize;
			}
		}
	}

}
