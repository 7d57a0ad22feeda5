package ru.pelrevel.hfpwxgt;

import java.io.File;
import java.util.ArrayList;

/**
 * An entry of the work folder list, as FileItem gives it.
 */
public interface Item {
	File getFile();
	String getTitle();
	String getFileName();
	int getIconResource();
	ArrayList<Item> getChilds();
}
