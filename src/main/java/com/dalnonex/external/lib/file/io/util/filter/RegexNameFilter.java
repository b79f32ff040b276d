package com.dalnonex.external.lib.file.io.util.filter;

import java.io.File;
import java.util.regex.Pattern;

import org.apache.commons.io.filefilter.AbstractFileFilter;

/**
 * Accepts the files whose name matches a regular expression as a whole.
 */
public class RegexNameFilter extends AbstractFileFilter {

	private final Pattern pattern;

	public RegexNameFilter(String regex) {
		this.pattern = Pattern.compile(regex);
	}

	@Override
	public boolean accept(File file) {
		return pattern.matcher(file.getName()).matches();
	}
}
