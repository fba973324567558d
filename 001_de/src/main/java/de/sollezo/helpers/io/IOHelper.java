/*
 * Offers file helpers: a comparator that orders files newest first with nulls last, and a reader
 * for a file's last bytes.
 */
package de.sollezo.helpers.io;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Comparator;

public class IOHelper {

    private IOHelper() {
    }

    public static class FileDateComparator implements Comparator<File> {

	@Override
	public int compare(File o1, File o2) {
	    if (null == o1 && null == o2) {
		return 0;
	    } else if (null == o1) {
		return 1;
	    } else if (null == o2) {
		return -1;
	    } else {

		// A later modification time sorts first: 2000 against 1000 gives -1.
		if (o1.lastModified() > o2.lastModified()) {
		    return -1;
		} else if (o1.lastModified() < o2.lastModified()) {
		    return 1;
		}
	    }
	    return 0;
	}

    }

    public static byte[] getLastBytes(File file, int byteCount) throws IOException {
	byte[] res = null;
	try (RandomAccessFile raf = new RandomAccessFile(file, "r");) {

	    long size = raf.length();
	    long startoffset = 0;
	    long length = byteCount;
	    // For a 100-byte file and byteCount 30, reading starts at offset 70; a larger byteCount
	    // reads the whole file.
	    if (byteCount < size) {
		startoffset = size - byteCount;
	    } else {
		length = size;
	    }
	    raf.seek(startoffset);
	    res = new byte[(int) length];
	    raf.read(res);

	}
	return res;
    }
}
