/*
 * Serializable tree node holding a name and child locations; children stays null unless assigned.
 */
package com.youdao.note.data;

import java.io.Serializable;
import java.util.ArrayList;

public class LocationData implements Serializable {

	private static final long serialVersionUID = -1579174244724627838L;

	public String name;
	public ArrayList<LocationData> children;
}
