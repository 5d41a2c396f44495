/*
 * Places vertices evenly on a circle around an origin, wraps them in one outer ring, and keeps the
 * parameters so clone can rebuild the shape.
 */
package com.android.gsl_map_lib.geometry;

import com.android.gsl_map_lib.Coordinates;
import com.android.gsl_map_lib.Geometry;

import java.util.ArrayList;

public class RegularPolygon extends Polygon {

	Coordinates mOrigin = null;
	Double mRadius = null;
	Integer mSides = null;
	Double mRotation = null;
	
	public RegularPolygon (Coordinates origin, double radius, int sides, double rotation) {
			
		mOrigin = origin;
		mRadius = radius;
		mSides = sides;
		mRotation = rotation;
		
		// integer division
		double startDegree = 1 / sides;
		double startAngle = startDegree * Math.PI;
		if (rotation > 0){
			// Rotation is in degrees and is converted to radians; 90 adds π/2.
			startAngle += rotation / 180 * Math.PI;
		}
		
		
		ArrayList<Geometry> componentes = new ArrayList<Geometry>();
		String projection = origin.getProjection();
		for (int i=0;i<sides;i++) {
			
			// With a start angle of 0, 4 sides, radius 1 and origin (0,0), the vertices fall at
			// (1,0), (0,1), (-1,0) and (0,-1).
			double angle = startAngle + i * 2 * Math.PI / sides;
			
			double x = origin.getX() + Math.cos(angle) * radius;
			double y = origin.getY() + Math.sin(angle) * radius;
			
			// Each vertex takes the origin's projection.
			componentes.add(new Point(x, y, projection));
		}
		LinearRing externLinearRing = new LinearRing(componentes);
		
		componentes = new ArrayList<Geometry>();
		componentes.add(externLinearRing);
		
		this.addComponents(componentes);
		
		this.init();
		
		
	}

	@Override
	protected void init(){
		this.resizable = true;
	}

	@Override
	public RegularPolygon clone(){
		// Rebuilds the vertices from the stored parameters.
		return new RegularPolygon(mOrigin,mRadius,mSides,mRotation);
	}

	
}
