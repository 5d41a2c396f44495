package com.android.gsl_map_lib.geometry;

import com.android.gsl_map_lib.Geometry;

import java.util.ArrayList;

/**
	The LineString class represents a Line Geometry type that has a starting point
	and an ending point and includes all points between in it's definition.
	Its components are always points.
*/
public class LineString extends Curve {

	public LineString(){
		// Runs after the superclass constructor in every constructor, so each instance ends up
		// resizable and flagged as a line type.
		init();
	}

	public LineString(String projection){
		super(projection);
		init();
	}

	public LineString(String projection, boolean drawSegments){
		super(projection, drawSegments);
		init();
	}

	public LineString(ArrayList<Geometry> components){
		super(components);
		init();
	}

	public LineString(ArrayList<Geometry> components, String projection){
		super(components, projection);
		init();
	}

	public LineString(ArrayList<Geometry> components, String projection, boolean drawSegments){
		super(components, projection, drawSegments);
		init();
	}

	public LineString(ArrayList<Geometry> components, String projection, boolean drawSegments, Geometry.GeometrySegmentStyle drawSegmentStyle){
		super(components, projection, drawSegments, drawSegmentStyle);
		init();
	}

	public LineString(ArrayList<Geometry> components, boolean drawSegments){
		super(components, drawSegments);
		init();
	}

	public LineString(boolean drawSegments){
		super(drawSegments);
		init();
	}

	// Method to clone the current LineString.
	// Without a projection the clone uses EPSG:4326.
	@Override
	public LineString clone(){
		
		// return the new cloned LineString.
		return new LineString(
			cloneComponents(_components),
			_projection!=null? new String(_projection): "EPSG:4326",
			_drawSegments,
			_drawSegmentStyle
			);
		
	}

	// Method override to determine the distance from the LineString to a Point.
	// Finding the distance between a Point and a LineString is finding the distance between
	// the Point and a line segment that make up the LineString.
	@Override
	public Double distanceTo(double x, double y, String projection) {
		
		// Loop through every segment of the LineString, determine its
		// distance to the point, and return the distance.
		ArrayList<ArrayList<Point>> segments = getSortedSegments();
		ArrayList<Point> segment = new ArrayList<Point>();
		Double distance = null, dd = null;
		int i, len = segments.size();
		for(i=0; i<len; i++){
			
			segment = segments.get(i);
			
			// Store the distance to the segment.
			distance = distanceToSegment(x,y,projection,segment);

			// If the distance is still null or is smaller than any previous, save it.
			if(dd==null || distance<dd){
			
				// Check to see if the point is on the segment.
				if(distance==0){
					
					// Zero is the smallest possible distance, so no later segment can beat it.
					dd = distance;
					break;
					
				}
				
				dd = distance;
				
			}
	
			else{
				
					// Stop once a segment starts to the right of the point
					// and spans the point's y value.
					if(segment.get(0).getX()>x && ((y>segment.get(0).getY() && y<segment.get(1).getY()) || (y<segment.get(0).getY() && y>segment.get(1).getY()))){
						
						// The segments are sorted, so the remaining ones are not checked.
						break;
						
					}

			}
		}
		
		// If no segment set dd, the last distance is returned; with no segments this is null.
		return dd!=null? dd: distance;
		
	}

	// Method override to determine the distance from the LineString to another Geometry.
	@Override
	public Double distanceTo(Geometry g) {

		Double distance = null;

		if(g!=null){

			// Get distance from point to linestring if input geometry is a point.
			if(g instanceof Point){

				// Loop through every segment of the LineString, determine its
				// distance to the point, and return the distance.
				ArrayList<ArrayList<Point>> segments = getSortedSegments();
				Point point = (Point)g;
				double x = point.getX();
				double y = point.getY();
				ArrayList<Point> segment = new ArrayList<Point>();
				Double dd = null, dmin = null;
				int i, len = segments.size();
				for(i=0; i<len; i++){

					segment = segments.get(i);

					// Store the distance to the segment.
					dd = distanceToSegment(point,segment);

					// If the minimum distance is still null or this one is smaller, save it.
					if(dmin==null || dd<dmin){

						// Check to see if the point is on the segment.
						if(dd==0){

							distance = dd;
							break;

						}

						dmin = dd;
						distance = dmin;

					}

					else{

							// Stop once a segment starts to the right of the point
							// and spans the point's y value.
							if(segment.get(0).getX()>x && ((y>segment.get(0).getY() && y<segment.get(1).getY()) || (y<segment.get(0).getY() && y>segment.get(1).getY()))){

								// The segments are sorted, so the remaining ones are not checked.
								break;

							}

					}
				}
				
				// distance stays null only when the loop never set it; then the last segment's
				// distance is used, or null when there were no segments.
				if(distance==null){
					
					distance = dd;
					
				}
			}

			// Determine if two line strings intersect or find the smallest
			// distance from the start points of this line's segments to the other line.
			else if(g instanceof LineString){
	
				// Loop through every segment of each LineString
				ArrayList<ArrayList<Point>> segments = getSortedSegments();
				ArrayList<ArrayList<Point>> cmp_segments = ((LineString)g).getSortedSegments();
				ArrayList<Point> s1 = null;
				ArrayList<Point> s2;
				Double dd;
				Double dmin = null;
				Double dtotal;
				boolean intersected = false;
				// l_s1 counts the other line's segments and l_s2 this line's; the outer loop runs
				// over l_s2.
				int i_s1, l_s1 = cmp_segments.size();
				int i_s2, l_s2 = segments.size();
				
				// Loop through the subject LineStrings's segments.
				for(i_s1=0; i_s1<l_s2; i_s1++){

					s1 = segments.get(i_s1);
					double s1x = s1.get(0).getX();
					double s1y = s1.get(0).getY();
					String s1p = s1.get(0).getProjection();
					
					// Loop through the comparison LineStrings's segments.
					for(i_s2=0; i_s2<l_s1; i_s2++){
						
						s2 = cmp_segments.get(i_s2);
						
						// Segments that intersect have no distance.
						if(segmentsIntersectPointArray(s1,s2,0)!=null){
							
							distance = Double.valueOf(0);
							intersected = true;
							break;
	
						}
						
						else{
							
							// Store the distance from the segment's start point to the other segment.
							dd = distanceToSegment(s1x, s1y, s1p, s2);

							if(dmin==null || dd<dmin){
								
								distance = dd;
								dmin = distance;
								
							}
							
						}

					}
					
					if(intersected){
						
						break;
						
					}

				}
				
				dtotal = intersected? Double.valueOf(0): dmin;
				
				// If there wasn't an intersection, check the distance
				// from the tail of the last segment.
				if(dtotal!=0 && s1!=null){
				
					// s1 holds the last segment visited, and its end point is not the start point
					// of any visited segment, so it is measured on its own; for segments A-B and
					// B-C only A and B were measured above, and C is measured here.
					double dtail = g.distanceTo(s1.get(1).getX(), s1.get(1).getY(), s1.get(1).getProjection());
					if(dtail<dtotal){
						
						// Returning here skips the value kept in distance.
						return dtail;
						
					}
					
				}
				
			}
			
			else{
				
				// Run the generic distance comparison.
				distance = g.distanceTo(this);
				
			}

		}

		return distance;
		
	}

	// Method override to return the vertices of a LineString.
	@Override
	public ArrayList<Point> getVertices(Boolean segmentOnly) {
		
		ArrayList<Point> vertices = new ArrayList<Point>();
		
		int i, len;
		// A null flag behaves like false and returns every vertex; true returns only the first and
		// last vertex.
		if(segmentOnly==null){
			
			len = _components.size();
			for(i=0;i<len;i++){
				// Every component must be a Point or the cast fails.
				vertices.add((Point)_components.get(i));
			}
			
		}
		
		else if(segmentOnly!=null && segmentOnly){

			// Needs at least one component.
			vertices.add((Point)_components.get(0));
			vertices.add((Point)_components.get(_components.size()-1));
			
		}
		
		else{
			
			len = _components.size();
			for(i=0;i<len;i++){
				vertices.add((Point)_components.get(i));
			}
			
		}
		
		return vertices;
	}


	// Method override to initialize the Geometry as a resizable line type.
	@Override
	protected void init(){
		
		resizable = true;
		_lineType = true;
		
	}

	
	// Determines whether the LineString intersects the given point within the tolerance.
	@Override
	public boolean intersects(double x, double y, String projection, double t){

		ArrayList<ArrayList<Point>> segments = getSortedSegments();
		ArrayList<Point> s1 = new ArrayList<Point>();
		ArrayList<ArrayList<Point>> s2_segments = new ArrayList<ArrayList<Point>>();
		ArrayList<Point> s2 = new ArrayList<Point>();
		// The point is turned into a zero-length segment with the same Point at both ends, so the
		// segment-against-segment test applies to it.
		Point point = new Point(x,y,projection);
		s2.add(point);
		s2.add(point);
		s2_segments.add(s2);
		ArrayList<Point> s2a = new ArrayList<Point>();
		boolean intersect = false;
		int i1, len1 = segments.size();
		int i2, len2 = s2_segments.size();
		
		// Loop through the primary segments.
		for(i1=0; i1<len1; i1++){

			// Bounding box of the primary segment.
			s1 = segments.get(i1);
			double x11 = s1.get(0).getX();
			double x12 = s1.get(1).getX();
			double y11 = s1.get(0).getY();
			double y12 = s1.get(1).getY();
			
			// Loop through the point segments.
			for(i2=0; i2<len2; i2++){

				s2a = s2_segments.get(i2);
				double x21 = s2a.get(0).getX();
				double y21 = s2a.get(0).getY();
				
				// Move on to the next primary segment if this one starts entirely to the right.
				if(x21-t>x12){
					
					break;
					
				}
				
				// Do not check for intersection if the segment is entirely to the left.
				if(s2a.get(1).getX()+t<x11){
					
					continue;
					
				}
				
				// Do not check for intersection if the point line's segment is entirely to high or low.
				double y22 = s2a.get(1).getY();
				// Bounding boxes are widened by t on every side; with t=1, a point at y=5 against
				// a segment spanning y 0..3 is skipped because 5-1 > 3.
				if(Math.min(y21,y22)-t>Math.max(y11,y12) || Math.max(y21,y22)+t<Math.min(y11,y12)){
					
					continue;
					
				}
				
				// Test the segments for intersection.
				intersect = segmentsIntersect(s1,s2a,t);
	
				if(intersect){

					break;

				}

			}
			
			if(intersect){
				
				break;
				
			}
			
		}
		
		// Clear the local arraylists.
		s2a.clear();
		s2.clear();

		
		// Return the result.
		return intersect;
		
	}

	// Determines whether the LineString intersects the given Geometry within the tolerance.
	@Override
	public boolean intersects(Geometry g, double t){

		boolean intersect = false;
		
		if(g instanceof Rectangle){
			
			// A Rectangle runs the test itself with this line as the argument.
			intersect = g.intersects((Geometry)this,t);
			
		}

		// Line and point geometies use the same process to find intersection.
		// We just have to handle point geometry differently.
		else if(g instanceof LineString || g instanceof LinearRing || g instanceof Point){
			
			ArrayList<ArrayList<Point>> segments = getSortedSegments();
			ArrayList<ArrayList<Point>> s2_segments;
			if(g instanceof Point){

				s2_segments = new ArrayList<ArrayList<Point>>();
				ArrayList<Point> point_segment = new ArrayList<Point>();
				Point point = (Point)g;
				point_segment.add(point);
				point_segment.add(point);
				s2_segments.add(point_segment);
				
			}
			else{
				
				s2_segments = g instanceof LineString? ((LineString)g).getSortedSegments(): ((LinearRing)g).getSortedSegments();
				
			}
			ArrayList<Point> s1 = new ArrayList<Point>();
			ArrayList<Point> s2 = new ArrayList<Point>();
			int i1, len1 = segments.size();
			int i2, len2 = s2_segments.size();
			
			// Loop through the primary segments.
			for(i1=0; i1<len1; i1++){

				// Bounding box of the primary segment.
				s1 = segments.get(i1);
				double x11 = s1.get(0).getX();
				double x12 = s1.get(1).getX();
				double y11 = s1.get(0).getY();
				double y12 = s1.get(1).getY();

				// Loop through the additional segments.
				for(i2=0; i2<len2; i2++){

					s2 = s2_segments.get(i2);
					double x21 = s2.get(0).getX();
					double y21 = s2.get(0).getY();

					// Move on to the next primary segment if this one starts entirely to the right.
					if(x21-t>x12){

						break;

					}

					// Do not check for intersection if the segment is entirely to the left.
					if(s2.get(1).getX()+t<x11){

						continue;

					}

					// Do not check for intersection if the point line's segment is entirely to high or low.
					double y22 = s2.get(1).getY();
					if(Math.min(y21,y22)-t>Math.max(y11,y12) || Math.max(y21,y22)+t<Math.min(y11,y12)){

						continue;

					}

					// Test the segments for intersection.
					intersect = segmentsIntersect(s1,s2,t);

					if(intersect){

						break;

					}

				}

				if(intersect){

					break;

				}

			}

		}
		
		else{
			
			// Other geometry types run the test themselves with this line as the argument.
			intersect = g.intersects(this,t);
			
		}
		
		// Return the result.
		return intersect;
		
	}

	// Method to determine whether this geomtry is within a certain tolerance distance of
	// the input geometry.
	public boolean isWithinTolerance(Geometry g, double t){
		
		ArrayList<Point> s1 = null;
		Boolean within = true;
		Double dmin = null;
		Double distance = null;
		
		// Get distance from point to linestring if input geometry is a point.
		if(g!=null && g instanceof Point){

			// Loop through every segment of the LineString, determine its
			// distance to the point, and return the distance.
			ArrayList<ArrayList<Point>> segments = getSortedSegments();
			Point point = (Point)g;
			double x = point.getX();
			double y = point.getY();
			ArrayList<Point> segment = new ArrayList<Point>();
			Double dd = null;
			int i, len = segments.size();
			for(i=0; i<len; i++){

				segment = segments.get(i);

				// Store the distance to the segment.
				dd = distanceToSegment(point,segment);
				
				// If the distance is within the tolerance then we can end the search.
				if(dd<t){

					return true;

				}

				// If the minimum distance is still null or this one is smaller, save it.
				if(dmin==null || dd<dmin){

					// Check to see if the point is on the segment.
					if(dd==0){

						distance = dd;
						break;

					}

					// Set the minimum distance.
					dmin = dd;
					distance = dmin;

				}

				else{

					// Stop once a segment starts to the right of the point
					// and spans the point's y value.
					if(segment.get(0).getX()>x && ((y>segment.get(0).getY() && y<segment.get(1).getY()) || (y<segment.get(0).getY() && y>segment.get(1).getY()))){

						// The segments are sorted, so the remaining ones are not checked.
						break;

					}

				}
			}
			
			if(distance==null){
				
				distance = dd;
				
			}
		}

		// Determine if two line strings intersect or find the smallest
		// distance from the start points of this line's segments to the other line.
		else if(g instanceof LineString){

			// Loop through every segment of each LineString
			ArrayList<ArrayList<Point>> segments = getSortedSegments();
			ArrayList<ArrayList<Point>> cmp_segments = ((LineString)g).getSortedSegments();
			ArrayList<Point> s2;
			Point point;
			Double dd;
			Double dtotal;
			boolean intersected = false;
			int i_s1, l_s1 = cmp_segments.size();
			int i_s2, l_s2 = segments.size();

			// The object (this LineString) geometry
			for(i_s2=0; i_s2<l_s2; i_s2++){

				s1 = segments.get(i_s2);
				double s1x = s1.get(0).getX();
				double s1y = s1.get(0).getY();
				String s1p = s1.get(0).getProjection();

				// Loop through the comparison LineStrings's segments.
				for(i_s1=0; i_s1<l_s1; i_s1++){

					s2 = cmp_segments.get(i_s1);

					// Segments that intersect have no distance.
					point = segmentsIntersectPoint(s1,s2,0);
					
					if(point!=null){
						
						distance = Double.valueOf(0);
						intersected = true;
						break;

					}
					
					else{

						// Store the distance from the segment's start point to the other segment.
						dd = distanceToSegment(s1x, s1y, s1p, s2);
						
						if(dmin==null || dd<dmin){
							
							distance = dd;
							dmin = distance;
							
						}

					}

				}
				
				if(intersected){
					
					break;
					
				}
			}
			
			dtotal = intersected? Double.valueOf(0): dmin;
			
			// If there wasn't an intersection, check the distance
			// from the tail of the last segment.
			if(dtotal!=0 && s1!=null){
			
				point = new Point(
						s1.get(1).getX(),
						s1.get(1).getY(),
						s1.get(1).getProjection()
					);
				
				double dtail = g.distanceTo(point);
							
				if(dtail<dtotal){
					
					distance = dtail;

				}
				
			}
		}
		
		// Run the generic distance comparison.
		else{

			distance = g.distanceTo(this);

		}
		
		// A distance equal to the tolerance counts as within.
		within = distance<=t;

		// Return the test result.
		return within;

	}

	// Method override to remove a vertex from LineStrings with more than 2 vertices.
	@Override
	public void removeComponent(Geometry g){
		
		// Only remove the vertex if the line segment
		// would not degenerate into a point.
		if(_components!=null && _components.size()>2){
			
			super.removeComponent(g);
			
		}
		
	}


	// Splits the given LineString with the segments of this LineString.
	public ArrayList<ArrayList<Geometry>> split(Geometry g, boolean keep_part, double tol){
		
		ArrayList<ArrayList<Geometry>> split_lstrs;
		ArrayList<Geometry> part_lstrs = new ArrayList<Geometry>(), final_split_lstr_array, split_parts;
		ArrayList<Point> pline_array, pline_segment;
		int len, i;
		
		// Split a LineString along the segments of this line.
		if(g instanceof LineString){
			
			pline_array = getVertices(false);
			final_split_lstr_array = new ArrayList<Geometry>();
			split_parts = new ArrayList<Geometry>();
			Point split_point;
			
			// With n vertices there are n-1 segments, so i runs 0..n-2 and i+1 stays in range; 4
			// vertices give i=0,1,2, and fewer than 2 vertices run no pass.
			len = pline_array.size()-2;
			Point prev_pnt;
			Point next_pnt = null;
			
			// Loop through polylines pts and get next and previous points to form segments.
			for(i=0; i<=len; i++){
				prev_pnt = pline_array.get(i);
				next_pnt = pline_array.get(i+1);
				
				// Get segment with two points that can then have their split point determined.
				pline_segment = new ArrayList<Point>();
				pline_segment.add(prev_pnt);
				pline_segment.add(next_pnt);
				
				// Start with the geometry to split.
				if(part_lstrs.size()==0){
					
					// The given geometry becomes the first and only part before any split.
					part_lstrs.add(g);
					
				}
				
				// If we are to record the parts of the split,
				// then let's start building them.
				if(keep_part){
					
					final_split_lstr_array.add(prev_pnt.clone());
					
				}
				
				// Loop through the parts and split each with the segment.
				// The size is read on every pass since parts are removed.
				int j;
				// The size is read on every pass because splits add parts to the list.
				for(j=0; j<part_lstrs.size(); j++){
					
					ArrayList<ArrayList<Geometry>> segment_split = ((LineString)part_lstrs.get(j)).splitWithSegment(pline_segment,tol);
					if(segment_split!=null && segment_split.size()>0){

						// Remove the parts that were split.
						ArrayList<Geometry> split_lines = segment_split.get(0);
						
						if(split_lines.size() > 0){
							
							Geometry line1 = split_lines.get(0);
							// splitWithSegment always adds a closing part after any part it adds
							// at a split, so a non-empty list holds at least two lines.
							Geometry line2 = split_lines.get(1);

							ArrayList<Geometry> split_line_array = new ArrayList<Geometry>();
							split_line_array.add(line1);
							split_line_array.add(line2);
							
							// The split part is replaced in place by its two pieces, and j skips
							// past them so the same segment does not split them again; for parts
							// [P] split at j=0 into [P1,P2], j becomes 1 and the loop moves on to
							// 2.
							part_lstrs.remove(j);
							int k, klen = split_line_array.size();
							for(k=0; k<klen; k++){
								
								part_lstrs.add(j+k, split_line_array.get(k));

							}
							
							j += split_line_array.size()-1;
							
						}
						
						// Build the parts of this line at the split points.
						if(keep_part){
							
							int l, llen = segment_split.get(1).size();
							for(l=0; l<llen; l++){
								
								split_point = (Point)segment_split.get(1).get(l);
								
								// A split at the segment's start point would close a one-point
								// part, so it is skipped.
								if(!split_point.equals(prev_pnt)){
									
									final_split_lstr_array.add(split_point);
									split_parts.add(new LineString(final_split_lstr_array));
									
									// Start collecting vertices for next segment if this segments
									// last vertex aint the same point as the split.
									final_split_lstr_array = new ArrayList<Geometry>();
									// When the split falls on next_pnt, the next segment starts
									// with that same point, so it is not added twice.
									if(!split_point.equals(next_pnt)){

										final_split_lstr_array.add(split_point.clone());

									}
								}
							}
						}
					}
				}
			}
			
			// Add the remainder of the points after the last split as a final part.
			if(keep_part && split_parts.size()>0 && final_split_lstr_array.size()>0){
				
				// Add the last point if its there.
				if(next_pnt!=null){
				
					final_split_lstr_array.add(next_pnt.clone());
					
				}
				
				split_parts.add(new LineString(final_split_lstr_array));
				
			}
			
			split_lstrs = null;
		}
		
		// Otherwise let the given geometry split this line.
		else{
			
			split_lstrs = ((LineString)g).splitWith(this,keep_part,tol);
			split_parts = null;
			
		}
		
		// g counts as split only when it ended in more than one part; otherwise an empty list is
		// returned in its place.
		boolean remainder = part_lstrs.size()>1? true: false;
		part_lstrs = !remainder? new ArrayList<Geometry>(): part_lstrs;
		
		boolean part = split_parts!=null && split_parts.size()>1? true: false;
		split_parts = !part? new ArrayList<Geometry>(): split_parts;
			
		// Populate the results.
		if(remainder || part){
			
			split_lstrs = new ArrayList<ArrayList<Geometry>>();
			if(keep_part){
				
				split_lstrs.add(split_parts);
				
			}
			split_lstrs.add(part_lstrs);
			
		}
		
		return split_lstrs;
		
	}
	
	// Splits this LineString; the given geometry is not used.
	public ArrayList<ArrayList<Geometry>> splitWith(Geometry g, boolean keep_part, double tol){
		
		// This line is passed as both the splitting line and the line to split.
		return split(this,keep_part,tol);

	}
	
	// Method that uses line segments to split a polyline into seperate pieces
	public ArrayList<ArrayList<Geometry>> splitWithSegment(ArrayList<Point> pline_segment, double tol){
		
		ArrayList<Geometry> split_lines_array = new ArrayList<Geometry>();
		ArrayList<Point> pline_array = getVertices(false);

		boolean split_occured = false;
		ArrayList<Geometry> line_part_array = new ArrayList<Geometry>();
		ArrayList<Point> split_pnt_array = new ArrayList<Point>();
		ArrayList<ArrayList<Geometry>> split_pnt_array_array = new ArrayList<ArrayList<Geometry>>();
		
		ArrayList<Point> split_line_segment;
		int len = pline_array.size()-2;
		int i, next_index;
		Point segment_start_point;
		Point segment_end_point = null;
		Point intersect_pnt;
		
		// Loop through the segments of the polyline. If the split segment intersects one,
		// close the current part at the intersection and start a new one there.
		for(i=0; i<=len; i++){
			
			segment_start_point = pline_array.get(i);
			line_part_array.add(segment_start_point.clone());

			next_index = i+1;
			segment_end_point = pline_array.get(next_index);
			
			// Get segment with two points that can then have their split point determined.
			split_line_segment = new ArrayList<Point>();
			split_line_segment.add(segment_start_point);
			split_line_segment.add(segment_end_point);
			
			// Only intersections at an end point of either segment count.
			intersect_pnt = segmentsIntersectPoint(pline_segment,split_line_segment,tol);
			// instanceof is also false when no intersection point was found.
			if(
				intersect_pnt instanceof Point
				&& ((intersect_pnt.getX()==pline_segment.get(0).getX() && intersect_pnt.getY()==pline_segment.get(0).getY())
				|| (intersect_pnt.getX()==pline_segment.get(1).getX() && intersect_pnt.getY()==pline_segment.get(1).getY())
				|| intersect_pnt.equals(segment_start_point)
				|| intersect_pnt.equals(segment_end_point))
			){				
				
				// A point that touches the end of one segment and the start of the next is found
				// twice in a row; only the first copy is kept.
				if(split_pnt_array.size()==0 || !intersect_pnt.equals((Geometry)split_pnt_array.get(split_pnt_array.size()-1))){
					
					split_pnt_array.add(intersect_pnt.clone());
					
				}
				
				// Ignore the start point of the first segment and
				// the end point of any segment.
				if((i!=0 || !intersect_pnt.equals(segment_start_point)) && !intersect_pnt.equals(segment_end_point)){

					// When the split falls on the start point, that point is already the last
					// vertex of the current part.
					if(!intersect_pnt.equals(segment_start_point)){
						line_part_array.add(intersect_pnt);
					}
					
					split_lines_array.add(new LineString(line_part_array));

					line_part_array = new ArrayList<Geometry>();
					line_part_array.add(intersect_pnt.clone());
					split_occured = true;
					
				}
			}
		}
		
		// The vertices after the last split form the closing part.
		if(split_occured){
			
			if(segment_end_point!=null){
				line_part_array.add(segment_end_point.clone());
			}
			
			split_lines_array.add(new LineString(line_part_array));
			
		}
		
		// With no split points an empty list is returned; otherwise it holds the parts and the
		// sorted split points, in that order.
		if(split_pnt_array.size()>0){

			
			// Direction of the splitting segment along each axis.
			int hor_dir = pline_segment.get(0).getX()<pline_segment.get(1).getX()? 1: -1;
			int ver_dir = pline_segment.get(0).getY()<pline_segment.get(1).getY()? 1: -1;
			
			// Order the split points by the direction of the splitting segment.
			ArrayList<Geometry> sorted_split_pnt_array = new ArrayList<Geometry>();
			Point split_pnt_to_test, split_pnt_to_compare;
			while(split_pnt_array.size()>0){

				int split_pnt_array_len = split_pnt_array.size();
				int min_pnt_index = 0;
				
				for(i = 1; i<split_pnt_array_len; i++){
					
					split_pnt_to_test = split_pnt_array.get(min_pnt_index);
					split_pnt_to_compare = split_pnt_array.get(i);
					
					// Each pass picks the point that comes first along the splitting segment's
					// direction; with hor_dir=1, points at x=5 and x=2 give 5-2>0, so x=2 is taken
					// first.
					if(split_pnt_to_test.getX()*hor_dir-hor_dir*split_pnt_to_compare.getX()>0
						|| split_pnt_to_test.getY()*ver_dir-ver_dir*split_pnt_to_compare.getY()>0){
						
						min_pnt_index = i;
						
					}
					
				}
				
				// Removing the chosen point shrinks the list, so the while loop ends after one
				// pass per split point.
				sorted_split_pnt_array.add(split_pnt_array.remove(min_pnt_index));
				
			}
			
			split_pnt_array_array.add(split_lines_array);
			split_pnt_array_array.add(sorted_split_pnt_array);
			
		}
		return split_pnt_array_array;
		
	}	
}
