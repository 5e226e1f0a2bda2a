/*
 * Loads the parameters of a program from the file named after a config: prefix, trimming each line
 * and dropping empty ones. The list is read once, in the constructor, and kept.
 */
package com.telnedor.businesscrypto.common;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.io.IOUtils;

/**
 * Reads a program's parameters from a file given as "config:&lt;file&gt;", one a line. Blank lines
 * are skipped.
 */
public class ParamsReader {

	private String[] params;

	public ParamsReader(String configParam) throws IOException {
		FileInputStream fIn = null;
		try {
			// The prefix is cut by its length, not checked: the first seven characters are dropped
			// whatever they are, so config:/tmp/p.txt opens /tmp/p.txt.
			fIn = new FileInputStream(configParam.substring("config:".length()));
			List<String> result = new LinkedList<String>();
			Iterator lines = IOUtils.readLines(fIn).iterator();
			while (lines.hasNext()) {
				String line = ((String) lines.next()).trim();
				if (line.length() > 0) {
					result.add(line);
				}
			}
			params = result.toArray(new String[result.size()]);
		} finally {
			// Closes the stream on success and on failure alike.
			IOUtils.closeQuietly(fIn);
		}
	}

	public String[] getParams() {
		return params;
	}
}
