/*
 * Checked IOException for a file that already exists. The File constructor builds the message,
 * e.g. "File out.txt exists".
 */
package com.dalnonex.lib.common.io.file.util;

import java.io.File;
import java.io.IOException;

/**
 * Exception thrown when a file exists.
 */
public class FileExistsException extends IOException {

	private static final long serialVersionUID = 1L;

	public FileExistsException() {
		super();
	}

	public FileExistsException(String msg) {
		super(msg);
	}

	public FileExistsException(File file) {
		super("File " + file + " exists");
	}
}
