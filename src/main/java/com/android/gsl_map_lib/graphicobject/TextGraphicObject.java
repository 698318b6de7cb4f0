package com.android.gsl_map_lib.graphicobject;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.android.gsl_map_lib.GraphicObject;

import java.util.ArrayList;

/**
 * The class TextGraphicObject aims to provide an instance of the graphic object-extended GraphicObject which is able to handle text. 
 * 
 * In fact properly instantiating GraphicObject in relation to the string handling which must be drawn on the canvas 
 * we get a TextGraphicObject made to run in all respects the methods of GraphicObject and managed events defined by the user.
 * 
 * @see GraphicObject
 * 
 *
 */
public class TextGraphicObject extends GraphicObject {
	
	/**
	 * The paint used to draw characters on the canvas (Required by the Canvas class )
	 * 
	 * @see Canvas
	 * 
	 */
	protected Paint paint;
	/**
	 * ArrayList which stores string to be drawn on canvas
	 * 
	 * One string is added to the ArrayList every when encountered lineSeparator character in the text of the object
	 * 
	 * @see lineSeparator
	 */
	private ArrayList<String> lines = new ArrayList<String>();
	
	/**String used to separate the text lines of the object text**/
	private String lineSeparator = "\n";
	
	/**
	 * This is the constructor method of the TextGraphicObject class
	 * 
	 * Call the parent constructor method, and calls two other methods.
	 * one called "initPaint()" that instantiates the paint with the text to be written on the canvas
	 * one called "splitLines(String text)" to separate within the text string the occurrence of lineseparator characters
	 * 
	 * @see GraphicObject
	 * 
	 * @param text The text to be included in the graphic object
	 * @param toolX Coordinate on the x-axis where the text must be drawn. 
	 * @param toolY Coordinate on the y-axis where the text must be drawn.
	 */

	public TextGraphicObject(String text, int toolX, int toolY) {
		// The bitmap is null; the text is drawn by drawLines instead.
		super(null, toolX, toolY);
		
		// splitLines must run before any draw, because draw reads lines.
		splitLines(text);
		// Paint must exist before drawLines uses it, so initPaint has to run before the first
		// draw.
		initPaint();
	}
	
	/**
	 * This method is used to initialize the instance of the paint
	 */
	protected void initPaint() {
		paint = new Paint();
		paint.setColor(Color.BLACK);
		// The STROKE style draws outlined glyphs with width 1.
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(1);
		paint.setTextSize(15);
	}
	
	/**
	 * This method draw the various strings on the canvas with the appropriate y coordinates.
	 * 
	 * Every time a string is drawn on the canvas the current y coordinate is increased by an amount equal to the size of the
	 * text so that it can draw an ArrayList of strings as written with multiple lines as we insert the string on our object text.
	 * 
	 * The x coordinate, however, remained the same
	 * 
	 * @param canvas The canvas on which is to draw
	 * @param x coordinate away from the left margin of the canvas on which you want to draw
	 * @param y coordinate away from the top margin of the canvas on which you want to draw
	 */
	protected void drawLines(Canvas canvas, int x, int y) {
		int i;
		int size = lines.size();
		
		
		// Each line is drawn one text size plus 5 below the last; with size 15, lines fall at y,
		// y+20, y+40.
		for(i=0; i<size; i++) {
			// Draw text on the Canvas object
			synchronized (canvas) {
				canvas.drawText(lines.get(i), x, y, paint);
			}
			// Increase y position for next line
			y += paint.getTextSize() + 5;
		}
	}
	
	/**
	 * The purpose of this method is to create an ArrayList of strings that can be drawn on multiple lines depending on the occurrence of the character \n
	 * 
	 * @see drawLines(Canvas canvas, int x, int y)
	 * 
	 * @param text The text to be displayed on the canvas
	 */
	protected void splitLines(String text){
		// Temp strings
		String str = null;
		String restStr = null;
		
		// Only the first separator is split here; the loop below handles the rest.
		if(text.indexOf( lineSeparator) >= 0) {
			str = text.substring( 0, text.indexOf( lineSeparator ) );
			restStr = text.substring( text.indexOf( lineSeparator ) + this.lineSeparator.length(), text.length() );
		}
		else 
			str = text;
		
		// The != comparisons test reference identity, not content. An empty line stops the loop,
		// because substring returns an empty string that is not identical to the literal, so text
		// after a blank line may still be added or cut depending on the run.
		while( str != null && str != "" ){
			this.lines.add( str );
			
			// When no separator is left, the remainder becomes the last line and the loop ends on
			// the next pass.
			if( restStr != null && restStr != "" && restStr.indexOf( lineSeparator ) >= 0 ) {
				str = restStr.substring( 0, restStr.indexOf( lineSeparator ) );
				restStr = restStr.substring( restStr.indexOf( lineSeparator ) + this.lineSeparator.length(), restStr.length() );
			}	
			else {
				str = restStr;
				restStr = null;
			}
		}
	}
	
	/**
	 * The method invokes the "GraphicObject.draw(canvas)" and drawsLines with the instatiated coordinates of the TextGraphicObject instance
	 * 
	 * @see drawLines(Canvas canvas, int lastX, int lastY) 
	 * 
	 * @see GraphicObject
	 */
   @Override
   public void draw(Canvas canvas) {
		
		// The parent draw runs first, then the text is drawn over its output.
		super.draw(canvas);
		drawLines(canvas, pixel.getX(), pixel.getY());
	}
   
   /**
	 * The method invokes the "GraphicObject.draw(canvas)" and drawsLines with lastX and lastY coordinates increased 
	 * instantiated coordinates of the TextGraphicObject instance
	 * 
	 * @see drawLines(Canvas canvas, int lastX, int lastY) 
	 * 
	 * @see GraphicObject
	 * 
	 * @param lastX coordinate away from the left margin of the canvas on which you want to draw
	 * @param lastY coordinate away from the top margin of the canvas on which you want to draw
	 */
	@Override
	public void draw(Canvas canvas, int lastX, int lastY) {
		
		super.draw(canvas, lastX, lastY);
		// Text is offset by lastX and lastY in the same way as the parent overload.
		drawLines(canvas, (pixel.getX() + lastX), (pixel.getY() + lastY));
	}
}
