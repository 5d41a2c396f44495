/*
 * Draws multi-line text at the object's pixel position. The constructor splits the text into
 * _lines on the newline sequence once, and each draw paints one line per row. Unless a Paint is
 * supplied, a default black stroke paint with text size 15 is used. Because splitting happens only
 * in the constructor, setNewLineSequence has no effect on lines already split.
 */
package com.android.gsl_map_lib.graphicobject;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.android.gsl_map_lib.GraphicObject;

import java.util.ArrayList;

public class TextGraphicObject extends GraphicObject {

	private ArrayList<String> _lines = new ArrayList<String>();
	private String _newLine = "\n";
	protected Paint _paint;
	
	public TextGraphicObject(String text){
		super(null);
		_initLines(text);
		_initPaint();
	}

	public TextGraphicObject(String text, int x, int y){
		super(null, x, y);
		_initLines(text);
		_initPaint();
	}

	public TextGraphicObject(String text, int x, int y, Paint pnt){
		super(null, x, y);
		_initLines(text);
		_paint = pnt;
	}
	
	public TextGraphicObject(String text, Paint pnt){
		super(null);
		_initLines(text);
		_paint = pnt;
	}
	
	protected void _drawText(Canvas cnv, int radialCenterX, int radialCenterY){

		int numLines = _lines.size();
		// The y coordinate is a baseline for Canvas.drawText. Rows are spaced by text size plus 5,
		// so with size 15 the lines land at y, y+20 and y+40.
		int curTop = radialCenterY;
		
		for(int i=0; i<numLines; i++){
	    	synchronized (cnv) {
				String curLine = _lines.get(i);				
				cnv.drawText(curLine, radialCenterX, curTop, _paint);
	    	}
		
			// Update the top position
			curTop += ((5) + _paint.getTextSize());
		}
	}
	
	/**
	 * Peels off one line at a time up to each separator: "a\nb\nc" yields a, b and c. The last
	 * piece, which has no separator, becomes the final line.
	 */
	protected void _initLines(String text){
		String curLine = null;
		String followingText = null;
		
		if( text.indexOf(_newLine) < 0 ){
			curLine = text;
		}else{
			curLine = text.substring( 0, text.indexOf(_newLine) );
			followingText = text.substring( text.indexOf(_newLine) + _newLine.length(), text.length() );
		}
		
		do{
			if( curLine == null || curLine == "" )
				break;

			_lines.add(curLine);
			
			if( followingText == null || followingText == "" || followingText.indexOf(_newLine) < 0 ){
				curLine = followingText;
				followingText = null;
			}else{
				curLine = followingText.substring( 0, followingText.indexOf(_newLine) );
				followingText = followingText.substring( followingText.indexOf(_newLine) + _newLine.length(), followingText.length() );
			}
			
		}while( true );
	}
	
	protected void _initPaint(){
		_paint = new Paint();
		_paint.setColor(Color.BLACK);
		_paint.setStyle(Paint.Style.STROKE);
		_paint.setStrokeWidth(1);
		_paint.setTextSize(15);
	}
	
	@Override
	public void destroy() {
		
		super.destroy();
		
		if(_lines != null)
			_lines.clear();
			
		_lines = null;
		_newLine = null;
		_paint = null;
	}
	
	@Override
	public void draw(Canvas canvas){
		
		super.draw(canvas);
	
		_drawText(canvas, _pixel.getX(), _pixel.getY());
	}
	
	@Override
	public void draw(Canvas canvas, int radialCenterX, int radialCenterY){
		
		super.draw(canvas, radialCenterX, radialCenterY);
	
		// The radial center shifts the object's own pixel position; it is not an absolute
		// position.
		_drawText(canvas, _pixel.getX() + radialCenterX, _pixel.getY() + radialCenterY);
	}
	
	public void setNewLineSequence(String newSequence){
		_newLine = newSequence;
	}
}
