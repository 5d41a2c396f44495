/*
 * Makes a text tool act as a button whose click switches its attached controls and whose text and
 * background colors follow a selected state. The touch listener set in setParentView calls onClick
 * on finger-up while the tool is active, and onClick decides for each control whether to activate
 * or deactivate it. onControlActivate and onControlDeactivate set _selected and repaint with the
 * selected or the normal colors.
 */
package com.android.gsl_map_lib.tool;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.android.gsl_map_lib.Control;

public class TextButton extends TextTool
{
	/**
	 * Null means no selected color was set, so the getters fall back to the normal colors and
	 * activation leaves the view's colors as they are.
	 */
	protected Integer _selectedColor=null;
	protected Integer _selectedBgColor=null;
	protected boolean _selected;
	
	public TextButton(String text) 
	{
		super(text);
	}
	
	public TextButton(String text,RelativeLayout.LayoutParams layoutParams)
	{
		super(text,layoutParams);
	}
	
	public TextButton(String text,Control control)
	{
		super(text,control);
	
	}
	
	public TextButton(String text,RelativeLayout.LayoutParams layoutParams,Control control)
	{
		super(text,layoutParams,control);
	
	}

	public int getSelectedBgColor() 
	{
		return _selectedBgColor != null ? _selectedBgColor : getBgColor();
	}

	public int getSelectedColor() 
	{
		return _selectedColor != null ? _selectedColor : getColor();
	}

	public void onClick() 
	{
		int i;
		int size = _controls.size();
		
		for(i=0;i<size;i++)
		{
			Control c = _controls.get(i);
			// An activated toggle that is not an excluder is switched off; every other entry,
			// including a non-toggle control that is already on, is passed to activateControl by
			// its index.
			if (c != null && c.isToggle() && !c.isExcluder() && c.isActivated())
			    this.deactivateControl(i);
			else 
				this.activateControl(i);
		}
	}

	public void onControlActivate() 
	{
		_selected = true;
		
		// _selected is set even with no view yet, so setParentView can paint the matching colors
		// once the view is attached.
		if (_textView== null) 
			return;
		
		if (_selectedColor != null)
			_textView.setTextColor(_selectedColor);

		if (_selectedBgColor != null)
			_textView.setBackgroundColor(_selectedBgColor);
	}

	public void onControlDeactivate() 
	{
		_selected = false;
		
		if (_textView== null) 
			return;
		
		if (_color != null)
			_textView.setTextColor(_color);

		if (_bgColor != null)
			_textView.setBackgroundColor(_bgColor);
	}

	public void setBgColor(int bgColor)
	{
		_bgColor = bgColor;
		// Repaints only while unselected, so setting the normal color does not overwrite a
		// selected color on screen.
		if(_textView!=null&&_active&&!_selected)
			_textView.setBackgroundColor(_bgColor);
	}
	
	
	
	public void setColor(int color) 
	{
		_color = color;
		if(_textView!=null&&_active&&!_selected)
			_textView.setTextColor(_color);
	}

	public boolean setParentView(final ViewGroup viewGroup) 
	{
		// The listener and first colors are set only when the parent call succeeds, since
		// _textView is used here without a null check.
		if (super.setParentView(viewGroup))
		{
	        _textView.setOnTouchListener(new View.OnTouchListener() 
	        {
	            public boolean onTouch(View arg0, MotionEvent arg1) 
	            {
	                if (arg1.getAction() == MotionEvent.ACTION_DOWN) 
	                {
	            		if (_active) 
	            		{
	            		}
	                } 
	                else if (arg1.getAction() == MotionEvent.ACTION_UP) 
	                {
	            		if (_active) 
	            		{
	            			onClick();
	            		}
	                } 

	                // Returning true consumes every touch, so the view keeps receiving events
	                // through ACTION_UP.
	                return true;
	            }
	        });
	
	   		if (_selected)
	   		{
	   			if (_selectedColor != null)
	   				_textView.setTextColor(_selectedColor);
	   			if (_selectedBgColor != null)
	   				_textView.setBackgroundColor(_selectedBgColor);
	   		}
	   		else
	   		{
	   			if (_color != null)
	   				_textView.setTextColor(_color);
	   			if (_bgColor != null)
	   				_textView.setBackgroundColor(_bgColor);
	   		}
	   		
	   		return true;
		}
		else return false;
	}

	public void setSelectedBgColor(int selectedBgColor) 
	{
		_selectedBgColor = selectedBgColor;
		if (_textView != null && _active && _selected)
			_textView.setBackgroundColor(_selectedBgColor);
	}
	

	public void setSelectedColor(int selectedColor) 
	{
		_selectedColor = selectedColor;
		if (_textView != null && _active && _selected)
			_textView.setTextColor(_selectedColor);
	}

	
	
}
