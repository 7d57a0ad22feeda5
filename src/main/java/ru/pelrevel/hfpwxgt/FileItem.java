/*
 * Wraps a File as a list item for browsing message folders and files. getTitle and getIconResource
 * infer the time, counts and status from fixed character positions in the file name, and getText
 * appends up to the first 512 bytes of the file's content. getChilds lists a folder's entries
 * sorted by path. Counts and children are read from disk on every call, and nothing is cached.
 */
package ru.pelrevel.hfpwxgt;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Arrays;

public class FileItem implements Item {

	File file;
	ArrayList<Item> childs;

	public FileItem(File filePath) {
		file = filePath;

	}

	@Override
	public File getFile() {
		return file;
	}

	@Override
	public String getTitle() {
		String name = file.getName();
		if (file.isDirectory()) {
			// Only 14-character folder names ending in ".MSG" or "APRS.OUT" get a label, with the
			// entry count in brackets; every other folder shows "??.??.??".
			if (name.length()==14 && name.endsWith(".MSG")) name = "MESSAGES (" + getCountChilds() + ")";
			else if (name.length()==14 && name.endsWith("APRS.OUT")) name = "APRS.OUT (" + getCountChilds() + ")";
			else name = "??.??.??";
		} else {
			if (name.length() < 14 && !name.startsWith("ucfg") && !name.startsWith("hrd-")) {
				name = "??:??:??" + getText();
			} else {
				// APRS out file
				if(name.startsWith("prsout-"))
				{
					// Takes characters 30–34 and 26–28 of the name and joins them with a colon, so
					// such names need at least 35 characters.
					name = "aprs: " + name.substring(30,35)+":"+name.substring(26,29);
					return (name + getText());
				}

				// HH
				String title = name.substring(0, 2) + ":";
				// MM
				title += name.substring(2, 4) + ":";
				// SS
				title += name.substring(4, 6);
				//
				String dn = name.substring(6, 10);
				// Characters 6–9 carry the mode tag and character 11 the status. For a name
				// starting "101520-S3-" with 'P' at index 11, the title is "10:15:20  (3,OK)"; 'N'
				// gives "(3,ERR)", and the tags -S0-, -Sw-, -M0- and -Mw- give "  (0)".
				if ((dn.startsWith("-S") || dn.startsWith("-M")) && dn.endsWith("-") ) {
					char ch;
					if (dn.equals("-S0-") || dn.equals("-Sw-") || dn.equals("-M0-") || dn.equals("-Mw-")) {
						ch = '0';					
					} else {
						ch = dn.charAt(2);
					}
					char ts = name.charAt(11);
					if (ch == '0') {
						title += "  (0)";
					} else {
						if (ts == 'P') {
							title += "  (" + ch + ",OK)";
						} else if (ts == 'N') {
							title += "  (" + ch + ",ERR)";
						} else {
							title += "  (" + ch + ")";
						}
		            }
				}
				name = title + getText();
			}
		}
		return name;
	}

	@Override
	public String getFileName() {
		return file.getName();
	}

	public String getText() {
		if(file.isDirectory()) return "";
		if (file.canRead() == false) return "";

		FileInputStream is = null;
		try {
			is = new FileInputStream(file);
		} catch (Exception e1) {
			;
		}
		if(is == null) return "";

		byte[] buff = new byte[512];
		int rd = 0;
		try {
			// A single read of up to 512 bytes, so longer files show only their start.
			rd = is.read(buff);
			is.close();
		} catch (Exception e) {
			rd = 0;
		}
		if (rd < 1) {
			return "";
		}
		
		// If decoding fails this placeholder is returned; the leading CRLF puts the content on a
		// line below the title.
		String text = "????????";
		try {
			if(file.getName().startsWith("ucfg")) text = new String(buff, 0, rd, "UTF-8");
			else text = new String(buff, 0, rd, "WINDOWS-1251");
		} catch (Exception e) {
			;
		}

		return ("\r\n" + text);
	}

	@Override
	public int getIconResource() {
		int ico=R.drawable.file;

		String name = file.getName();
		if (file.isDirectory()){
			// A folder that cannot be listed counts as 0 entries and so gets the empty-folder
			// icon.
			if(getCountChilds()>0) {

				if(name.endsWith(".GPS"))ico=R.drawable.folder_gps;
				else ico=R.drawable.folder;
			}

			else ico=R.drawable.empty_folder;
		}
		else
		{
			// Short names keep the plain icon, which also keeps the substring(6, 10) below within
			// range.
			if(name.length()<15) {
				ico=R.drawable.file;
			}
			else {
				if (name.endsWith("_gps_.TXT")) {
					ico=R.drawable.file_gps;
				}
				else
				{
					String dn = name.substring(6, 10);

					if (dn.equals("-RO-"))
					{
						ico = R.drawable.file_ok;
					}
					else if (dn.equals("-RE-"))
					{
						ico = R.drawable.file_err;
					}
					else if ((dn.startsWith("-S") || dn.startsWith("-M")) && dn.endsWith("-") ) {
						char ts = name.charAt(11);
						if (ts == 'P') {
							ico = R.drawable.file_ok;
						} else if (ts == 'N') {
							ico = R.drawable.file_err;
						} else {
							ico = R.drawable.file;
						}
					}
					else
					{
						ico = R.drawable.file;
					}
				}
			}
		}

		return (ico);
	}

	@Override
	public ArrayList<Item> getChilds() {
		childs = new ArrayList<Item>();
		
		File[] file2s = file.listFiles();
		
		if (file2s != null) {
			// All entries share this folder, so sorting by path gives name order.
			Arrays.sort(file2s);

			for (File file2 : file2s) {
				childs.add(new FileItem(file2));
			}
		}
        return childs;
	}
	
    private int getCountChilds() {
    	int num=0;
    	File[] file2s = file.listFiles();
		if (file2s == null) return num;
		return file2s.length;
    }

}
