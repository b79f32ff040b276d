package com.dalnonex.external.lib.file.io.util.filter;

import java.io.File;

import org.apache.commons.io.filefilter.AbstractFileFilter;

/**
 * Accepts every file; as a directory filter it makes a listing recursive.
 */
public class AcceptAllFilter extends AbstractFileFilter {

	public static final AcceptAllFilter INSTANCE = new AcceptAllFilter();

	@Override
	public boolean accept(File file) {
		return true;
	}
}
