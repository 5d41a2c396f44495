/*
 * Converts between GML text and the library's Feature objects. Reading parses the text into a DOM
 * document through the inherited XML reader; read hands each gml featureMember element to
 * parseFeature, which picks one geometry for parseGeometry and collects values through
 * parseAttributes. Writing goes the other way: write wraps each createFeatureXML result in a wfs
 * FeatureCollection, and buildGeometryNode, buildGeometry and buildCoordinatesNode turn the
 * geometry into GML elements. The _regExes table, the _xy axis order and the inherited projections
 * are shared by both directions.
 */
package com.android.gsl_map_lib.format;

import com.android.gsl_map_lib.Feature;
import com.android.gsl_map_lib.Geometry;
import com.android.gsl_map_lib.NameValue;
import com.android.gsl_map_lib.NameValueList;
import com.android.gsl_map_lib.geometry.Collection;
import com.android.gsl_map_lib.geometry.Curve;
import com.android.gsl_map_lib.geometry.LineString;
import com.android.gsl_map_lib.geometry.LinearRing;
import com.android.gsl_map_lib.geometry.MultiPoint;
import com.android.gsl_map_lib.geometry.Point;
import com.android.gsl_map_lib.geometry.Rectangle;

import java.util.ArrayList;
import java.util.regex.Pattern;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/**
 * Class: GML
 * Read/Write GML.
 */
public class GML extends XML {

	/**
	 * Property: featureNS
	 * {String} Namespace URI of the features.
	 */
	protected String _featureNS = "http://mapserver.gis.umn.edu/mapserver";
	
	/**
	 * Property: featurePrefix
	 * {String} Namespace prefix (default="feature").
	 */
	protected String _featurePrefix = "feature";

	/**
	 * Property: featureName
	 * {String} Element name for features (default="featureMember")
	 */
	protected String _featureName = "featureMember";

	/**
	 * Property: layerName
	 * {String} Name of data layer (default="features").
	 */
	protected String _layerName = "features";

	/**
	 * Property: geometryName
	 * {String} Name of geometry element (default="geometry").
	 */
	protected String _geometryName = "geometry";
	
	/**
	 * Property: collectionName
	 * {String} Name of feature collection element (default="FeatureCollection")
	 */
	protected String _collectionName = "FeatureCollection";

	/**
	 * Property: gmlns
	 * {String} GML Namespace (default="http://www.opengis.net/gml").
	 */
	protected String _gmlns = "http://www.opengis.net/gml";
	
	/**
	 * Property: extractAttributes
	 * {Boolean} Extract attributes from GML.
	 */
	protected boolean _extractAttributes = true;
	
	/**
	 * Maps a name to a compiled Pattern; getRegExp hands back its source text for use with
	 * String.replaceAll and String.split.
	 */
	protected NameValueList _regExes = new NameValueList();
	
	/**
	 * Property: xy
	 * {Boolean} Order of the GML coordinate true:(x,y) or false:(y,x)
	 */
	protected boolean _xy = true;
	/**
	 * Constructor: gsl.Format.GML
	 * Create a new parser for GML.
	 */
	
	public GML (){
		super();
		// Both constructors fill the pattern table because the parsing methods look patterns up by
		// name through getRegExp.
		_initRegExes();
	}

	public GML(NameValueList options) {
		super(options);
		_initRegExes();
	}
	
	protected void _initRegExes(){
		// trimSpace strips leading and trailing whitespace (" 1 2 " becomes "1 2"), removeSpace
		// deletes all whitespace ("10, 20" becomes "10,20"), splitSpace splits on whitespace runs,
		// and trimComma drops spaces around commas ("3 , 4" becomes "3,4").
		_regExes.addValue("trimSpace", Pattern.compile("^\\s*|\\s*$"));
		_regExes.addValue("removeSpace", Pattern.compile("\\s*"));
		_regExes.addValue("splitSpace", Pattern.compile("\\s+"));
		_regExes.addValue("trimComma", Pattern.compile("\\s*,\\s*"));		
	}
	
	/**
	 * Method: read
	 * Load Features
	 */
 @Override
 public ArrayList<Feature> read(String data) {
   	ArrayList<Feature> features = new ArrayList<Feature>();
    // The inherited reader returns the parsed DOM, which is cast to a Document so its root element
    // can be searched.
    Document gmlDocument = (Document) super.read(data);
	Element root = gmlDocument.getDocumentElement();
	// Only elements named _featureName in the GML namespace count as features; by default these
	// are gml:featureMember.
	ArrayList<Node> featureNodes = getElementsByTagNameNS(root, _gmlns, _featureName);
	for(int i = 0; i < featureNodes.size(); ++i) {
		Feature feature = parseFeature((Element)featureNodes.get(i));
		if(feature != null)
			features.add(feature);
	}
   	return features;
   }

   /**
    * Method: write
    * Accept Feature Collection, and return a string. 
    * 
    */
   public String write(ArrayList<Feature> features) {
  
	// The root is a wfs-prefixed collection element, and features are appended in list order
	// before the inherited writer serializes the tree.
	Element collection = createElementNS("http://www.opengis.net/wfs",
             "wfs:" + this._collectionName);            

	for(int i=0; i < features.size(); ++i) 
		collection.appendChild( createFeatureXML( features.get(i) ) );
       
	return super.write(collection);
  }
   
   /**
    * Method: buildCoordinatesNode
    * Build a gml:coordinates node for the geometry.
    * Parameters:
    * geometry - {Object} A gsl geometry.
    *
    */
   public Element buildCoordinatesNode(Geometry geometry) {

       Element coordinatesNode = createElementNS(_gmlns, "gml:coordinates");
       // These attributes declare the layout of the text built below: '.' as the decimal mark, ','
       // between the values of a tuple and a space between tuples.
       coordinatesNode.setAttribute("decimal", ".");
       coordinatesNode.setAttribute("cs", ",");
       coordinatesNode.setAttribute("ts", " ");
       
		ArrayList<String> coordtext = new ArrayList<String>();

		// Geometries that are not collections are written as two tuples taken from their bounds,
		// minimum corner first; bounds of minX 0, minY 1, maxX 2, maxY 5 give "0,1 2,5", with the
		// numbers in their string form.
		if (!(geometry instanceof Collection)) {
			coordtext.add(geometry.getBounds().getMinX() + ","
					+ geometry.getBounds().getMinY());
			coordtext.add(geometry.getBounds().getMaxX() + ","
					+ geometry.getBounds().getMaxY());
		} else {
			ArrayList<Point> points = new ArrayList<Point>();
			Collection collection = (Collection) geometry;
			// Each component is cast to Point, so a collection holding any other kind of geometry
			// throws ClassCastException.
			if (collection.getNumComponents() > 0) {
				int numComponents = collection.getNumComponents();
				for (int i = 0; i < numComponents; i++) {
					points.add((Point) collection.getComponent(i));
				}
			} else {
				points.add((Point) geometry);
			}
			for (int i = 0; i < points.size(); i++) {
				coordtext.add(points.get(i).getX() + ","
						+ points.get(i).getY());
			}
		}
		String txtCoord = "";
		// Tuples are joined with single spaces and no trailing space, matching the ts attribute.
		for (int i = 0, len = coordtext.size(); i < len; i++) {	
			if (i > 0) {
				txtCoord += " ";
			}
			txtCoord += coordtext.get(i);
		}
	   Text txtNode = createTextNode(txtCoord);
	   coordinatesNode.appendChild(txtNode);

      return coordinatesNode;
   }
    
    /**
     * Method: buildGeometry
     * 
     * Parameters:
     * geometry - {<com.android.gsl_map_lib.Geometry>} 
     */   
    public Element buildGeometry(String geometryType, Geometry geometry) { 

        Element gmlNode = null;
        if (geometryType.compareTo("point") == 0) {
            gmlNode = createElementNS(_gmlns, "gml:Point");
            geometry = (Point)geometry;

        } else if (geometryType.compareTo("multipoint") == 0 ) {
				// MultiPoint returns early and gets no coordinates node of its own; each component
				// is wrapped in a gml:pointMember and built recursively as a point.
				Element nodeTo = createElementNS(_gmlns, "gml:MultiPoint");
				ArrayList<Geometry> components = ((MultiPoint) geometry).getComponents();
				for (int i = 0; i < components.size(); i++) {
					Element nodeFrom = createElementNS(_gmlns, "gml:pointMember");
					nodeFrom.appendChild(buildGeometry("point",	components.get(i)));
					nodeTo.appendChild(nodeFrom);
				}
				return nodeTo;
		} else if (geometryType.compareTo("linestring") == 0 ) { 
            gmlNode = createElementNS(_gmlns, "gml:LineString");
        } else if (geometryType.compareTo("multilinestring") == 0 ) {
            // Multi-line strings, polygons and multi-polygons are not written; like unknown names,
            // they yield null.
            return null; 
        } else if (geometryType.compareTo("linearring") == 0 ) {
            gmlNode = createElementNS(_gmlns, "gml:LinearRing");
        } else if (geometryType.compareTo("polygon") == 0 ) {
            return null;
        } else if (geometryType.compareTo("multipolygon") == 0 ) { 
            return null;
        } else if (geometryType.compareTo("rectangle") == 0 ) { 
            gmlNode = createElementNS(_gmlns, "gml:Box");
        } else 
			return null;

        // Only the point, linestring, linearring and rectangle cases reach this line, each getting
        // a single coordinates child.
        gmlNode.appendChild(buildCoordinatesNode(geometry));
       
       return gmlNode;
    }
    
    /**
     * Method: buildGeometryNode
     * 
     * Parameters:
     * geometry - {<com.android.gsl_map_lib.Geometry>} 
     */   
   public Element buildGeometryNode(Geometry geometry) {

       // The clone is reprojected, so the feature's own geometry keeps its projection.
       Geometry gClone = geometry.clone();
   	   
   	if(_externalProjection != null)
   		gClone.changeProjection(_externalProjection);

       String geometryType = null;
       
       // The first matching instanceof test decides the name, so a class that extends an
       // earlier-tested type takes the earlier name. After lowercasing, "collection" and "curve"
       // have no case in buildGeometry, which returns null for them.
       if (gClone instanceof Point) 
       		geometryType = "Point";
       else if (gClone instanceof Collection) 
       		geometryType = "Collection";
       else if (gClone instanceof Curve) 
       		geometryType = "Curve";
       else if (gClone instanceof LinearRing) 
       		geometryType = "LinearRing";
       else if (gClone instanceof LineString) 
       		geometryType = "LineString";
       else if (gClone instanceof MultiPoint) 
       		geometryType = "MultiPoint";
       else if (gClone instanceof Rectangle) 
       		geometryType = "Rectangle";
		
		// The names hold no dot, so lastIndexOf gives -1 and the whole name is kept; the effect is
		// lowercasing, e.g. "MultiPoint" becomes "multipoint", which matches buildGeometry's keys.
		geometryType = geometryType.substring(geometryType.lastIndexOf(".")+1).toLowerCase();
		
		Element geometryNode = buildGeometry(geometryType, gClone);
   	
   	
       return geometryNode; 
   }

   /**
    * Method: createFeatureXML
    * Build a feature member node with the feature geometry and attributes.
    *
    * Parameters:
    * feature - {<com.android.gsl_map_lib.Feature>} 
    */
    
public Element createFeatureXML(Feature feature) {

	// add feature geometry    
	Element geometryNode = buildGeometryNode( feature.getGeometry() );
	// The geometry sits inside a feature-namespace element, by default feature:geometry.
	Element geomContainer = createElementNS(this._featureNS, this._featurePrefix + ":" + this._geometryName);
	geomContainer.appendChild(geometryNode);
   
	// The output nests as gml:featureMember, then the layer element (by default feature:features),
	// then the geometry and attribute elements.
	Element fm = createElementNS( this._gmlns, "gml:" + this._featureName );
	Element featureNode = createElementNS(this._featureNS, this._featurePrefix + ":" + this._layerName);
	// A "fid" attribute, such as the one parseFeature stores, takes precedence over the feature's
	// own id.
	String fid = feature.getAttributeValue("fid") != null ? feature.getAttributeValue("fid").toString() : feature.getId();
	featureNode.setAttribute("fid", fid);
	featureNode.appendChild(geomContainer);
	
	// add feature attributes
	int attrCount = feature.getAttributeList().getSize();
	for(int i= 0;i <  attrCount;++i) {
		NameValue element = feature.getAttributeList().getElement(i);
		// Values that are NameValueLists are skipped, such as the "gml" entry parseFeature adds,
		// because they cannot become one text node.
		if (element.getValue() instanceof NameValueList)
			continue;
		String attrName = element.getName();
		// A null value becomes an empty text node.
		Text textNode = createTextNode(element.getValue() != null ? element.getValue().toString() : "");
		// Any prefix on the stored name is dropped and the feature prefix used instead, so
		// "ns:NAME" is written as feature:NAME.
		attrName = attrName.substring(attrName.lastIndexOf(":") + 1);
		Element eAttrName = createElementNS(this._featureNS, this._featurePrefix + ":" + attrName);
		eAttrName.appendChild(textNode);
		featureNode.appendChild(eAttrName);
	}
	fm.appendChild(featureNode);
	return fm;
}

public String getRegExp(String name){
	// The value is a compiled Pattern, and toString returns its source expression.
	return _regExes.getValue(name).toString();
}
/**
 * Method: parseAttributes
 */
public NameValueList parseAttributes(Element node)
{
	NameValueList attributes = new NameValueList();
	
	Node childNode;
	
	// get feature attributes
	for (childNode = node.getFirstChild();
			childNode != null;
			childNode = childNode.getNextSibling()) 
	{
		// Only the first element child of the member is read, normally the feature element itself,
		// because of the break after its children are handled.
		if (childNode.getNodeType() != Node.ELEMENT_NODE) 
			continue;
		
		String name, value;
		
		NodeList attributeNodes = childNode.getChildNodes();
		for (int i = 0; i < attributeNodes.getLength(); i++) 
		{
			Node attributeNode = attributeNodes.item(i);
			if (attributeNode.getNodeType() == Node.ELEMENT_NODE) 
			{
				NodeList valueNodes = attributeNode.getChildNodes();
				// A child with exactly one text or CDATA node gives a named value. A child with
				// zero or several nodes gives the name with a null value. A child whose single
				// node is an element is skipped.
				if (valueNodes.getLength() == 1) 
				{
					Node valueNode = valueNodes.item(0);
					if ((valueNode.getNodeType() == Node.TEXT_NODE) || 
						(valueNode.getNodeType() == Node.CDATA_SECTION_NODE)) 
					{
						String prefix = attributeNode.getPrefix();
						name = attributeNode.getNodeName();
						if (prefix != null)
							name = name.split(":")[1];

						value = valueNode.getNodeValue().replaceAll(getRegExp("trimSpace"), "");
					} 
					else
						continue;
				} 
				else 
				{ // element without a single child
					// A geometry container holding a gml:Point between whitespace text nodes has
					// three children and lands here, e.g. ("geometry", null).
					name  = attributeNode.getNodeName();
					name  = name.split(":")[name.split(":").length - 1];
					value = null;
				}
			
				attributes.addValue(name, value);
			} 
		}
		break;	 
	}
	
	return attributes;
}
  
/**
 * Method: parseFeature
 * Creates a feature with its geometry and attributes from a feature node.
 *    
 * Parameters:
 * node - {DOMElement}
 * 
 * Returns: 
 * {<com.android.gsl_map_lib.Feature>} A feature. 
 */
public Feature parseFeature(Element node) {
 // only accept one geometry per feature - look for highest "order"
	String order[] = new String[8];
	// Types are tried in this order and the first one present anywhere under the member wins. A
	// MultiPoint is therefore taken before the Point elements inside it, and only the first
	// element of that type is parsed.
	order[0]= "MultiPolygon";
	order[1]= "Polygon";
	order[2]= "MultiLineString";
	order[3]= "LineString";
	order[4]= "MultiPoint";
	order[5]= "Point";
	order[6]= "Envelope";
	order[7]= "Box";

	Geometry geom = null;
	
	String id = null;
	
	for (int i = 0; i < order.length; ++i) {
		String type = order[i];
		
		ArrayList<Node> nodeList = getElementsByTagNameNS(node, this._gmlns, type);
		if (nodeList.size() > 0) {
			// parseGeometry builds only points, multipoints and linestrings. For a Polygon,
			// Envelope or Box found first, the feature gets a null geometry, because the loop
			// still stops.
			geom = parseGeometry(type.toLowerCase(), (Element)(nodeList.get(0)));            
			// Coordinate transform
			if (geom != null && _internalProjection != null && _externalProjection != null)
				geom.changeProjection(_internalProjection);
			break;
		}
	}

	NameValueList attributes = null;
	// attributes
	try { attributes = parseAttributes(node); } 
	catch (Exception e) { attributes = new NameValueList(); }
	
	NameValueList gml_att = new NameValueList(); 
	String featureType = getChildEl(node, null, null).getNodeName();
	// Feature type, namespace and prefix are stored as a nested list under "gml". The type keeps
	// only its local name, e.g. "feature:roads" gives "roads".
	gml_att.addValue("featureType", featureType.substring(featureType.lastIndexOf(":") + 1));
	gml_att.addValue("featureNS", getChildEl(node, null, null).getNamespaceURI());
	gml_att.addValue("featureNSPrefix", getChildEl(node, null, null).getPrefix());
	attributes.addValue("gml", gml_att);

	Feature newFeature = new Feature(geom, attributes);
	newFeature.setTouchable(false);
	
	Node childNode;
	
	// look for the feature id
	for (childNode = node.getFirstChild();
			childNode != null;
			childNode = childNode.getNextSibling()) 
	{
		// The id is taken from the first element child that has a fid attribute, or failing that
		// an id attribute. hasAttribute is checked because DOM getAttribute returns an empty
		// string when the attribute is absent.
		if (childNode.getNodeType() != Node.ELEMENT_NODE) 
			continue;
		
		id = ((Element)childNode).hasAttribute("fid") ? ((Element)childNode).getAttribute("fid") : ((Element)childNode).hasAttribute("id") ? ((Element)childNode).getAttribute("id") : null;
		
		if (id != null)
			break;
	}
	
	//specify a new fid if provided
	newFeature.setAttribute("fid", id); 
	// The fid attribute is set even when no id was found, in which case its value is null.
	return newFeature;
}
  
 /**
  * APIMethod: parseGeometry
  * Given a DOM element, returns a gsl geometry. 
  * Parameters:
  * node - {DOMElement}
  *
  * Returns: 
  * {<com.android.gsl_map_lib.Geometry>}
  */
public Geometry parseGeometry(String nodeName, Element node) {
	// Without the ring flag, a linestring is built as a LineString, not a LinearRing.
	return parseGeometry(nodeName, node, false);	
}
  
 /**
  * APIMethod: parseGeometry
  * Given a DOM element, returns a gsl geometry. 
  * Parameters:
  * node - {DOMElement}
  *
  * Returns: 
  * {<com.android.gsl_map_lib.Geometry>}
  */
public Geometry parseGeometry(String nodeName, Element node, boolean ring) {
	String[] coordArray;
	ArrayList<Node> nodeList;
	
	if (nodeName.compareTo("point") == 0 ) {
			
		// The sources are tried in turn, GML 3 pos first, and each later one only while no
		// coordinates have been found.
		coordArray = new String[0];
			
		//look for gml:pos (GML 3)
		nodeList = getElementsByTagNameNS(node, this._gmlns, "pos");
		if (nodeList.size() > 0) {
			String tmpNode = ((Element)(nodeList.get(0))).getFirstChild().getNodeValue();
			tmpNode = tmpNode.replaceAll(this.getRegExp("trimSpace"), "");

			// A trimmed " 10 20 " splits into ["10", "20"]; a third value becomes z.
			coordArray = tmpNode.split(this.getRegExp("splitSpace"));
			
		}

		//look for gml:coordinates (GML 2)
		if (coordArray.length == 0) {
				
			nodeList = getElementsByTagNameNS(node, this._gmlns, "coordinates");
				
			if (nodeList.size() > 0) {

				String tmpNode = ((Element)(nodeList.get(0))).getFirstChild().getNodeValue();
				// All whitespace is removed before splitting on commas, so "10, 20" gives ["10",
				// "20"].
				tmpNode = tmpNode.replaceAll(this.getRegExp("removeSpace"), "");
				coordArray = tmpNode.split(",");
			}
		} 

		// look for gml:coord (GML 2)
		if (coordArray.length == 0) {
			nodeList = getElementsByTagNameNS(node, this._gmlns, "coord");
			if (nodeList.size() > 0) {
				ArrayList<Node> xList = getElementsByTagNameNS((Element)(nodeList.get(0)), this._gmlns, "X");
				ArrayList<Node> yList = getElementsByTagNameNS((Element)(nodeList.get(0)), this._gmlns, "Y");

				if (xList.size() > 0 && yList.size() > 0) {    
					coordArray = new String[2];
					coordArray[0] = xList.get(0).getFirstChild().getNodeValue();
					coordArray[1] = yList.get(0).getFirstChild().getNodeValue();
				}
			} 
		}
		
		// preserve third dimension
		if (_xy) {
			// With _xy false the first two values are swapped, so ["10", "20"] gives a point at x
			// 20, y 10. If no source gave at least two values, the indexing throws
			// ArrayIndexOutOfBoundsException.
			return (coordArray.length == 2) ? new Point(new Double(coordArray[0]), new Double(coordArray[1]), _externalProjection) : new Point(new Double(coordArray[0]), new Double(coordArray[1]),
					new Double(coordArray[2]), _externalProjection);
		} else {
			return (coordArray.length == 2) ? new Point(new Double(coordArray[1]), new Double(coordArray[0]), _externalProjection) : new Point(new Double(coordArray[1]), new Double(coordArray[0]),
					new Double(coordArray[2]), _externalProjection);
		}
	} 
	else if (nodeName.compareTo("multipoint") == 0 ) {

		// Every gml:Point under the node is parsed, at any depth; with none, an empty MultiPoint
		// is returned.
		nodeList = getElementsByTagNameNS(node, this._gmlns, "Point");
		
		Point point;
		ArrayList<Geometry> points = new ArrayList<Geometry>();
			
		if (nodeList.size() > 0) {
			// LOOP THROUGH POINT ELEMENTS
			for (int j = 0; j < nodeList.size(); ++j) {
				point = (Point) parseGeometry("point", (Element)(nodeList.get(j)));
				if(point != null)
					points.add(point);
			}
		} 

		return new MultiPoint(points);   
	} else if (nodeName.compareTo("linestring") == 0 ) {
		
		ArrayList<Geometry> lines = new ArrayList<Geometry>();
		
		//look for gml:posList (GML version 3)
		nodeList = getElementsByTagNameNS(node, this._gmlns, "posList");
		coordArray = new String[0];
		
		if (nodeList.size() > 0) {

			// The text is trimmed and split on whitespace into a flat list of numbers. A present
			// posList always gives at least one entry, since splitting an empty string returns one
			// element.
			coordArray = getChildValue( (Element)(nodeList.get(0))).replaceAll(this.getRegExp("trimSpace"), "").split(this.getRegExp("splitSpace"));
			String dimAttr = ((Element)(nodeList.get(0))).getAttribute("dimension");
			// A missing dimension attribute reads as an empty string and defaults to 2. For "1 2 3
			// 4 5 6", dimension 2 gives (1,2), (3,4), (5,6) and dimension 3 gives (1,2,3),
			// (4,5,6). Integer division drops a trailing incomplete tuple.
			int dim = (dimAttr != null && dimAttr.length() > 0) ? Integer.parseInt(dimAttr) : 2;
			Point p;				
			int j;
				
			for(int k=0; k<(coordArray.length / dim); ++k) {
				j = k * dim;
				double x = new Double(coordArray[j]);
				double y = new Double(coordArray[j+1]);
				Double z = (dim == 2) ? null : new Double(coordArray[j+2]);

				p = (z == null) ? (_xy ? new Point(x, y, _externalProjection) : new Point(y, x, _externalProjection)) :
					_xy ? new Point(x, y, z, _externalProjection) : 
						  new Point(y, x, z, _externalProjection);
						  
				lines.add(p);
			}
		} 

		// look for gml:coordinates (GML version 2)              
		if (coordArray != null && coordArray.length == 0) {
			nodeList = getElementsByTagNameNS(node, this._gmlns, "coordinates");
			
			if (nodeList.size() > 0) {    
				
				String coordString = getChildValue( (Element)(nodeList.get(0))).replaceAll(this.getRegExp("trimSpace"), "");
				coordString = coordString.replaceAll(this.getRegExp("trimComma"), ",");
				// " 1,2  3 , 4 " is trimmed, then its comma spacing is removed, and it splits into
				// "1,2" and "3,4", giving points (1,2) and (3,4).
				String[] coords2 =  coordString.split(this.getRegExp("splitSpace"));

				for (int i=0; i < coords2.length; ++i) {
					String[] coordArray2 = coords2[i].split(",");                       
					// preserve third dimension
					if (_xy) {
						lines.add((coordArray2.length == 2) ? new Point(new Double(coordArray2[0]), new Double(coordArray2[1]), _externalProjection) : new Point(new Double(coordArray2[0]), new Double(coordArray2[1]),
								new Double(coordArray2[2]), _externalProjection));
					} else {
						lines.add((coordArray2.length == 2) ? new Point(new Double(coordArray2[1]), new Double(coordArray2[0]), _externalProjection) : new Point(new Double(coordArray2[1]), new Double(coordArray2[0]),
								new Double(coordArray2[2]), _externalProjection));                            
					}
				}   
			}
		}
			
		// With no points parsed, control falls through and null is returned.
		if(lines.size() > 0)
			return ring? new LinearRing(lines) : new LineString(lines);
	}
	// Names other than point, multipoint and linestring, such as "polygon" or "box", yield null.
	return null;

}
 
}
