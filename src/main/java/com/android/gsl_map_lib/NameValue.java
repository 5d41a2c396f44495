package com.android.gsl_map_lib;

/**
 * Class: NameValue
 */

public class NameValue {

	//-------------------------------------------------------------------------
	//	properties
	//-------------------------------------------------------------------------
	/**
	 * name
	 */
	public String _name;

	
	/**
	 * value
	 */
	public Object _value;
	
	
	//-------------------------------------------------------------------------
	//	constructor
	//-------------------------------------------------------------------------
	public NameValue(String p_name, Object p_value)
	{
		_name = p_name;
		_value = p_value;
	}
	
	
	//-------------------------------------------------------------------------
	//	methods
	//-------------------------------------------------------------------------
	/**
	 * @return the name
	 */
	public String getName() {
		return _name;
	}
	/**
	 * @return the value
	 */
	public Object getValue() {
		return _value;
	}
	/**
	 * @param p_name the name to set
	 */
	public void setName(String p_name) {
		this._name = p_name;
	}
	/**
	 * @param p_value the value to set
	 */
	public void setValue(Object p_value) {
		this._value = p_value;
	}
}
