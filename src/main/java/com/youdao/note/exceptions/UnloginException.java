/*
 * A checked exception with no fields that carries the IYoudaoIgnoredException marker.
 */
package com.youdao.note.exceptions;

public class UnloginException extends Exception implements IYoudaoIgnoredException{
	
	private static final long serialVersionUID = -7148369901867363370L;
	
}
