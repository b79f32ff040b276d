/*
 * Reads the archive once, entry by entry, writing each file entry to the same relative path under
 * the destination directory.
 */
package com.dalnonex.common.misc;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Zip archive helpers.
 */
public final class ZipUtils
{
	private ZipUtils()
	{
	}

	/**
	 * Extracts every entry of the archive under the destination directory, keeping the entries'
	 * paths.
	 */
	public static void unzip(String zipFile, String destDir) throws IOException
	{
		File dest = new File(destDir);
		try (ZipInputStream in = new ZipInputStream(new FileInputStream(zipFile)))
		{
			ZipEntry entry;
			while ((entry = in.getNextEntry()) != null)
			{
				File target = new File(dest, entry.getName());
				if (entry.isDirectory())
				{
					target.mkdirs();
					continue;
				}
				// Parent folders are made here too, since an archive may list a file without a
				// directory entry for its folder.
				target.getParentFile().mkdirs();
				try (OutputStream out = new FileOutputStream(target))
				{
					// Copies only the current entry's bytes, because ZipInputStream reports end of
					// stream at the entry's end.
					in.transferTo(out);
				}
			}
		}
	}
}
