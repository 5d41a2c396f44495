/*
 * Holds a label's text, its text and background colours and its layout params, and builds an
 * Android TextView from them when attached to a parent view group. Setters store values and also
 * update the view if it already exists, so they work both before and after attachment.
 */
package com.android.gsl_map_lib.tool;

import android.graphics.Color;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.gsl_map_lib.Control;
import com.android.gsl_map_lib.Tool;

public class TextTool extends Tool
{
    protected String _text=null;
    /**
     * Text colour starts black while the background starts null, meaning no background is set on
     * the view.
     */
    protected Integer _color=Color.BLACK;
    protected Integer _bgColor=null;
    private RelativeLayout.LayoutParams _layoutParams;
    protected TextView _textView = null;
    private int _textId;
    protected boolean _isGraphic=false;
    
    public TextTool(String text) 
    {
    	super();
        _text = text;
        _generateRandomId();
    }

    public TextTool(String text,RelativeLayout.LayoutParams layoutParams)
    {
    	super();
    	_text = text;
    	_generateRandomId();
    	_layoutParams = layoutParams;
    }

    public TextTool(String text, RelativeLayout.LayoutParams layoutParams,Control control)
    {
    	super();
    	_text = text;
    	addControl(control);
    	_generateRandomId();
    	_layoutParams = layoutParams;
    }


    
    public TextTool(String text,Control control) 
    {
    	super();
        _text = text;
        addControl(control);
        _generateRandomId();
    }
    
    /**
     * Math.random is in [0, 1), so the id falls between 0 and 9999999; it becomes the TextView id.
     */
    private void _generateRandomId() 
    {
        _textId = (int)(Math.random() * 10000000);
    }
    
    public int getBgColor() 
    {
		// An unset background reads as transparent.
		return _bgColor != null ? _bgColor : Color.TRANSPARENT;
	}

	public int getColor() 
	{
		return _color;
	}

	public int getId() 
	{
        return _textId;
    }

    public RelativeLayout.LayoutParams getParams() 
    {
		return _layoutParams;
	}

	public String getText()
    {
        return _text;
    }
	
	public void setBgColor(int bgColor)
	{
		_bgColor = bgColor;
        if (_textView != null)
        	_textView.setBackgroundColor(_bgColor);
	}
	
	
	
	public void setColor(int color) 
	{
		_color = color;
        if (_textView != null)
        	_textView.setTextColor(_color);
	}

	public void setId(int id) 
    {
        _textId = id;
    }

	public void setParams(RelativeLayout.LayoutParams layoutParams) 
	{
		_layoutParams = layoutParams;
	}

	/**
	 * Does nothing and returns false when the text is null; otherwise each call creates a fresh
	 * TextView, adds it to the group and replaces the reference held in _textView.
	 */
	public boolean setParentView(ViewGroup viewGroup)
    {
    	if (_text != null)
        {
	        _textView= new TextView(viewGroup.getContext());
	        _textView.setTextColor(_color);
	        
	        if (_bgColor != null)
	        	_textView.setBackgroundColor(_bgColor);
	        // Ids from _generateRandomId are never negative, so this only skips a negative id
	        // passed to setId.
	        if (_textId > -1) _textView.setId(_textId);
	        // Without params the label is sized to wrap its content in both directions.
	        if (_layoutParams != null) _textView.setLayoutParams(_layoutParams);
	        else _textView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
	        
	        if (_textView != null)
	        	viewGroup.addView(_textView);
	        
	        _textView.setText(_text);
	        
	        return true;
        }
    	else
    		return false;


    }

    public void setText(String text)
    {
        _text = text;
        if (_textView != null)
        	_textView.setText(_text);
    }
}
