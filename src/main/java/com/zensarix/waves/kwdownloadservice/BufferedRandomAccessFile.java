package com.zensarix.waves.kwdownloadservice;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.RandomAccessFile;

/**
 * The download's save file. Writes go straight to the file: DownloadManager renames the finished file and
 * starts the installer before it closes this, and the screens read the file's length as the bytes downloaded.
 */
public class BufferedRandomAccessFile extends RandomAccessFile {

	public BufferedRandomAccessFile(File file, String mode) throws FileNotFoundException {
		super(file, mode);
	}
}
