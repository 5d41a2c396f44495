/*
 * Keeps name-value pairs in insertion order, with each name stored once: addValue overwrites an
 * existing name's value or appends a new pair. Lookups go by name using exact compareTo equality,
 * by position, or by value using reference identity.
 */
package com.android.gsl_map_lib;

import java.util.ArrayList;

/**
 * Class: NameValueList
 */
public class NameValueList 
{
	/**
	*  constructor
	*/
	public NameValueList()
	{
		this._list = new ArrayList<NameValue>();		
	}
	
	//-------------------------------------------------------------------------
	//	properties
	//-------------------------------------------------------------------------
	/**
	*  name - value list
	*/
	protected ArrayList<NameValue> _list = null;

	
	//-------------------------------------------------------------------------
	//	constructor
	//-------------------------------------------------------------------------
	public  NameValueList(String name, Object value)
	{
		this._list = new ArrayList<NameValue>();
		this._list.add(new NameValue(name, value));
	}
	
	
	//-------------------------------------------------------------------------
	//	methods
	//-------------------------------------------------------------------------
	public void addValue(String name, Object val)
	{
		int ii = this._list.size();
		boolean add = true;
		
		// The loop stops at the first name match, so that pair is updated in place and keeps its
		// position; adding "a" twice leaves size 1.
		for(int i=0; i<ii & add == true; i++)
		{
			if( this._list.get(i).getName().compareTo(name) == 0 )
			{
				this._list.get(i).setValue(val);
				add = false;
			}
		}
		
		if (add == true)
		{
			this._list.add(new NameValue(name, val));	
		}
	}
	
	public void clear()
	{
		this._list.clear();
	}
	
	public NameValue getElement(int index)
	{
		NameValue v = null;
		// A negative or too-large index returns null instead of throwing.
		if (index>=0 && index <this._list.size()) {
			v =  this._list.get(index);
		}
		return v;
	}
	
	public String getNameFromValue(Object value) {
		int length =this._list.size();   
		String result = null;
		int ii = length;
		for(int i=0; i<ii; i++)
		{
			// Compares references, not equals; the whole list is scanned, so the last match wins,
			// and null means no match.
			if( this._list.get(i).getValue() == value ) 
			{
				result = this._list.get(i).getName();
			}
		}
		return result;
	}
	
	public int getSize()
	{
		return this._list.size();
	}
	
	
	public Object getValue(String name)
	{
		Object result = null;
		int ii = this.getSize();
		for (int i=0; i<ii; i++)
		{
			// A null result means either an unknown name or a stored null value.
			if (this._list.get(i).getName().compareTo(name) == 0)
			{
				result = this._list.get(i).getValue();
			}
		}
		return result;
	}	

}
