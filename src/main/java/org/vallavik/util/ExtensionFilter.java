/*
 * Accepts or rejects files by name suffix, usable both as a Swing chooser filter and as a
 * FilenameFilter. Suffixes sit in one list and their accept flags, stored as the strings "true" or
 * "false", in a parallel list at the same index. The first suffix a name ends with decides, and
 * otherwise allowAll, false after construction, decides.
 */
package org.vallavik.util;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;

import javax.swing.filechooser.FileFilter;

public class ExtensionFilter extends FileFilter implements FilenameFilter {
	private boolean allowAll,directories = false;
	private ArrayList bools;
	private ArrayList extensions;
	private String description = "filters files by extension";

	public ExtensionFilter() {
		extensions = new ArrayList();
		bools = new ArrayList();
		denyAll();
	}

	public ExtensionFilter(String ext, String des) {
		this();
		addExtension(ext);
		description = des;
	}

	public ExtensionFilter(String suffix) {
		this();
		addExtension(suffix);
	}

	public void setDescription(String des) {
		description = des;
	}

	public String getDescription() {
		return description;
	}

	public String getExtensions() {
		String ext="";
		for (int i=0;i<extensions.size();i++) {
			if (i>0) ext += " ";
			ext += (String)extensions.get(i);
		}
		return ext;
	}

	public void setDirectories() {
		directories = true;
		description = "Choose a folder";
	}

	public void allowAll() {
		allowAll = true;
	}

	public void denyAll() {
		allowAll = false;
	}

	/**
	 * A space-separated value such as "jpg png" adds each part as its own accepted suffix.
	 */
	public void addExtension(String suffix) {
		if (suffix.indexOf(" ") != -1) {
			String[] parts = suffix.split(" ");
			for (int i=0;i<parts.length;i++) {
				addExtension(parts[i],true);
			}
		}
		else {
			addExtension(suffix,true);
		}
	}

	public void addExtension(String suffix,boolean b) {
		extensions.add(suffix);
		bools.add("" + b);
	}

	public boolean accept(File f) {
		// Directories always pass so a chooser can navigate; setDirectories then rejects every
		// ordinary file.
		if (f.isDirectory())
			return true;
		if (directories)
			return false;
		return accept(f, f.getName());
	}

	public boolean accept(File dir, String name) {
		for (int i = 0; i < extensions.size(); i++) {
			String ext = (String) extensions.get(i);
			String b = (String) bools.get(i);
			// Plain endsWith: no dot is added and case matters, so "img" also matches "foo.nimg"
			// but not "A.IMG".
			if (name.endsWith(ext)) return (b.equals("true"));
		}
		return allowAll;
	}

}
