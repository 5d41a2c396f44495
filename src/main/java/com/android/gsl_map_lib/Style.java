/*
 * Named style with a display title; it defaults to "default"/"Default", and the one-argument
 * constructor uses the name as the title too.
 */
package com.android.gsl_map_lib;

public class Style {
	private String _name = "default";
	private String _title = "Default";
	
	public Style() { }
	
	public Style(String name) {
		_name = name;
		_title = name;
	}
	
	public Style(String name, String title) {
		_name = name;
		_title = title;
	}
	
	public String getName() {
		return _name;
	}
	
	public String getTitle() {
		return _title;
	}
	
	public void setName(String name) {
		_name = name;
	}
	
	public void setTitle(String title) {
		_title = title;
	}
}
