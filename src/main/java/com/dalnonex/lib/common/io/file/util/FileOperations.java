/*
 * Thin static wrappers over commons-io FileUtils that give the program one place for creating
 * directories, copying, deleting, reading and writing whole files, and filtered listing.
 */
package com.dalnonex.lib.common.io.file.util;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.IOFileFilter;

/**
 * File and directory operations, handed on to commons-io.
 */
public final class FileOperations {

	private FileOperations() {
	}

	public static void makeDirectories(File dir) throws IOException {
		// forceMkdir creates any missing parent folders and throws IOException if a plain file
		// already has that name.
		FileUtils.forceMkdir(dir);
	}

	public static void forceMkdir(File dir) throws IOException {
		FileUtils.forceMkdir(dir);
	}

	/**
	 * Overwrites dst if it already exists; by default commons-io also keeps the source's
	 * modification date.
	 */
	public static void copyFile(File src, File dst) throws IOException {
		FileUtils.copyFile(src, dst);
	}

	public static void copyFileToDirectory(File src, File dir) throws IOException {
		FileUtils.copyFileToDirectory(src, dir);
	}

	public static void copyDirectory(File src, File dst) throws IOException {
		FileUtils.copyDirectory(src, dst);
	}

	public static void copyDirectoryToDirectory(File src, File dir) throws IOException {
		FileUtils.copyDirectoryToDirectory(src, dir);
	}

	/**
	 * Copies a file or a whole directory into the given directory.
	 */
	public static void copyToDirectory(File src, File dir) throws IOException {
		FileUtils.copyToDirectory(src, dir);
	}

	public static void deleteDirectory(File dir) throws IOException {
		// Does nothing when dir does not exist, whereas forceDelete fails on a missing file.
		FileUtils.deleteDirectory(dir);
	}

	public static void forceDelete(File file) throws IOException {
		FileUtils.forceDelete(file);
	}

	public static String readFileToString(File file, String encoding) throws IOException {
		return FileUtils.readFileToString(file, encoding);
	}

	public static String readToString(File file) throws IOException {
		return FileUtils.readFileToString(file, "UTF-8");
	}

	public static List<String> readLines(File file, String encoding) throws IOException {
		return FileUtils.readLines(file, encoding);
	}

	public static void writeStringToFile(File file, CharSequence data, String encoding) throws IOException {
		// commons-io creates any missing parent directories before it writes.
		FileUtils.writeStringToFile(file, data.toString(), encoding);
	}

	/**
	 * Lists the files under dir whose names the file filter accepts, descending into the
	 * sub-directories the directory filter accepts.
	 */
	public static Collection<File> listFiles(File dir, IOFileFilter fileFilter, IOFileFilter dirFilter) {
		// With a null dirFilter only dir's own files are listed, and AcceptAllFilter as dirFilter
		// descends through every level.
		return FileUtils.listFiles(dir, fileFilter, dirFilter);
	}
}
