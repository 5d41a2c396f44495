/*
 * Parses XML text into a W3C DOM Document, queries it with namespace-aware helpers, and builds or
 * serializes elements. read stores the parsed document in _xmldoc, and createElementNS and
 * createTextNode build nodes in it, so read must run before any element is created. A
 * prefix-to-URI list in _namespaces, with _defaultPrefix as the fallback, resolves namespaces when
 * creating elements and setting attributes. readNode and writeNode use the same list in reverse,
 * mapping a URI back to its prefix before handing off to readInObject and writeFromObject. Several
 * helpers fall back to a manual scan of attributes or elements when the namespace-aware DOM call
 * throws.
 */
package com.android.gsl_map_lib.format;

import com.android.gsl_map_lib.Format;
import com.android.gsl_map_lib.NameValue;
import com.android.gsl_map_lib.NameValueList;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.InputSource;

public class XML extends Format
{
	/**
	 * Prefix-to-URI pairs, looked up by prefix when creating elements and attributes and by URI in
	 * readNode and writeNode.
	 */
	protected NameValueList _namespaces = new NameValueList();
	/**
	 * Prefix used when a name carries none; it starts as null.
	 */
	protected String _defaultPrefix=null;
	/**
	 * Set only by read, and null until a parse succeeds.
	 */
	protected Document _xmldoc = null;
	
	public XML()
	{
		super();
	}
	
	public XML(NameValueList options)
	{
		super(options);
	}
	
	/**
	 * Element children add nothing because their node value is null, while text, CDATA and comment
	 * children are joined with nothing between them. The separator is used only in place of an
	 * empty result: with no text children and separator "-", the result is "-".
	 */
	public String concatChildValues( Element node, String separator ) 
	{
		String ret = "";
		Node child = node.getFirstChild();
		while (child!=null) 
		{
			String nodeValue = child.getNodeValue();
			if (nodeValue!=null) 
				ret+=nodeValue;
			child = child.getNextSibling();
		}
		if (ret.compareTo("")==0 && separator!=null) 
			ret = separator;
		return ret;
	}
	
	/**
	* APIMethod: contentType
	* Determine the content model of the element
	* 
	* Returns: An integer representing the content type. 
	* 0 means unknown, 1 means simple content (like literal value) 
	* 2 means complex content (children) and 3 means mixed 
	* (both, but not sure that's allowed but it is used )
	*/
	public int contentType( Element node ) 
	{
		// Node type 1 is an element and 8 a comment, which is ignored. Every other type counts as
		// a value, including whitespace-only text, so children separated by indentation give 3.
		Node child = node.getFirstChild();
		boolean hasElements=false, hasValues=false;

		while (child!=null) 
		{
			switch ( child.getNodeType() ) 
			{
				case 1:
				hasElements = true;
				break;
				case 8:
				break;
				default:
				hasValues = true;
				break;
			}
			if (hasElements && hasValues) 
				return 3;
			else 
			{
				child = child.getNextSibling();
			}
		}

		if (hasElements) 
			return 2;
		else if (hasValues) 
			return 1;
		else 
			return 0;
	}
	
	/**
	* APIMethod: createElementNS
	*
	* 	Create a new node.
	*
	* 	Parameters:
	* 	uri  - {string}
	* 	name - {string}
	*
	* 	Returns:
	* 	{Element}
	*/	
	public Element createElementNS(String uri, String name) 
	{
		Element ret=null;
		// If no document has been read, doc is null and the resulting exception is caught, so the
		// method returns null.
		Document doc = _xmldoc;
		try 
		{
			ret = doc.createElementNS(uri, name);
		} 
		catch (Exception e)
		{
			e.printStackTrace();
			ret = null;
		}
		return ret;
	}
	
	/*
	* APIMethod: createElementNSPlus
	*
	* 	Shorthand for creating namespaced elements with text nodes.
	*
	* 	Parameters:
	*
	* 	Returns:
	* 	{Element}
	*/	
	public Element createElementNSPlus( String name) 
	{
		// The name must contain a colon, because the prefix is taken as the text before the first
		// one.
		String prefix = name.substring(0,name.indexOf(":"));
		Object ns = _namespaces.getValue(prefix);
		String uri = (ns!=null) ? ns.toString() : null;
		if (uri==null) 
		{
			// An unknown prefix falls back to the URI of _defaultPrefix.
			uri = _namespaces.getValue(_defaultPrefix).toString();
		}
		return createElementNS(uri, name);
	}
	
	/*
	* APIMethod: createElementNSPlus
	*
	* 	Shorthand for creating namespaced elements with text nodes.
	*
	* 	Parameters:
	*
	* 	Returns:
	* 	{Element}
	*/
	public Element createElementNSPlus(String name, String uri, NameValueList attributes, String value, String qualifiedName) 
	{
		// The URI is resolved in order: the uri argument, then qualifiedName as a key, then the
		// prefix of name, then _defaultPrefix.
		if (uri==null) 
		{
			uri = _namespaces.getValue(qualifiedName).toString();
		}
		if (uri==null) 
		{
			String prefix = name.substring(0,name.indexOf(":"));
			uri = _namespaces.getValue(prefix).toString();
		}
		if (uri==null) 
		{
			uri = _namespaces.getValue(_defaultPrefix).toString();
		}
		Element elem = createElementNS(uri, name);
		if (attributes!=null) 
		{
			this.setAttributes(elem, attributes);
		}
		if (value!=null) 
		{
			elem.appendChild(createTextNode(value));
		}
		return elem;
	}
	
	public Text createTextNode(String text)
	{
		Document doc = _xmldoc;
		Text ret=null;
		try {
			ret = doc.createTextNode(text);
		} catch (Exception e) {
			e.printStackTrace();
			ret = null;
		}
		return ret;
	}
	
	public String getAttributeNS(Element node, String uri, String name)
	{
		// The result is "" rather than null when the attribute is absent.
		String ret="";
		try {
			ret = node.getAttributeNS(uri, name);
			if(ret==null)
				ret="";
		} catch (Exception e) {
			Node attrNode = getAttributeNodeNS(node, uri, name);
			if(attrNode!=null)
				ret = attrNode.getNodeValue();
		}
		return ret;
	}
	
	public Node getAttributeNodeNS(Element node, String uri, String name)
	{
		Node attrNode=null;
		try {
			attrNode = node.getAttributeNodeNS(uri, name);
		} catch (Exception e) {
			// The fallback scan matches an attribute whose namespace URI equals uri and whose node
			// name equals prefix:name, or the bare name when it has no prefix; for example, name
			// "href" matches "xlink:href" in the xlink namespace.
			NamedNodeMap atts = node.getAttributes();
			int nAtts = atts.getLength();
			for (int i = 0; i<nAtts; ++i) 
			{
				attrNode = atts.item(i);
				if (attrNode.getNamespaceURI().compareTo(uri)==0) 
				{
					String qName = attrNode.getPrefix();
					String type = "";
					if(qName!=null && qName.compareTo("")!=0)
						type = qName+":";
					type +=  name;
					if (type.compareTo(attrNode.getNodeName())==0)
						break; // match
				}
				// Reset on each non-match so that a loop ending without a match returns null.
				attrNode = null;
			}
		}
		return attrNode;
	}
	
	public Element getChildEl(Element node, String name, String uri)
	{
		// Only the first element child is tested, because getThisOrNextEl stops at the first
		// element it meets.
		return ((node!=null) ? getThisOrNextEl(node.getFirstChild(), name, uri) : null);
	}
	
	public String getChildValue(Element node)
	{
		return getChildValue(node, null);
	}
	
	/**
	 * Text (3) and CDATA (4) children are appended to value, which acts as a starting prefix, with
	 * null treated as empty; element children are not descended into.
	 */
	public String getChildValue(Element node, String value)
	{
		if (value==null) 
		{
			value = "";
		}
		if ( node!=null ) 
		{
			Node nodeChild = node.getFirstChild();
			while ( nodeChild!=null ) 
			{
				switch (nodeChild.getNodeType()) 
				{
					case 3: //text
					case 4:	//cdata
					value += nodeChild.getNodeValue();
				}
				nodeChild = nodeChild.getNextSibling();
			}
		}
		return value;
	}

	public ArrayList<Node> getElementsByTagNameNS(Element node, String uri, String name)
	{
		ArrayList<Node> nodes = new ArrayList<Node>();
		try
		{
			// Covers all descendants, in document order.
			NodeList nl = node.getElementsByTagNameNS(uri, name);
			for (int i = 0, len = nl.getLength(); i<len; ++i) 
			{
				nodes.add(nl.item(i));
			}
		} 
		catch (Exception e)
		{
			// The fallback filters every descendant element: "*" matches any name or URI, and
			// otherwise the name is compared as prefix:name against the node name.
			NodeList nl = node.getElementsByTagName("*");
			for (int i = 0, len = nl.getLength(); i<len; ++i) 
			{
				Node n = nl.item(i);

				String qnOrNType = n.getPrefix();
				String nType = "";
				if(qnOrNType!=null && qnOrNType.compareTo("")!=0)
					nType = qnOrNType+":";
				nType +=  name;
				
				boolean match = (((name.compareTo("*")==0) || (nType.compareTo(n.getNodeName()))==0) 
						&& ((uri.compareTo("*")==0) || (uri.compareTo(n.getNamespaceURI())==0)));
				if (match) 
					nodes.add(n);
			}
		}
		return nodes;
	}
		
	public Element getNextEl(Element node, String name, String uri)
	{
		if (node==null)
			return null;
		// The search starts at the following sibling, so the node itself is never returned.
		return getThisOrNextEl(node.getNextSibling(), name, uri);
	}
	
	/**
	 * Whitespace-only text and unlisted types such as comments are skipped. At the first element
	 * the search ends, returning it on a match or null otherwise. A null name or uri matches
	 * anything, and the local name is the text after the last colon of the node name.
	 */
	public Element getThisOrNextEl(Node node, String name, String uri) 
	{
		while (node != null) 
		{
			switch (node.getNodeType()) 
			{
				case 1: // Node.ELEMENT_NODE
				{
					String[] a = node.getNodeName().split(":");
					String nName = ((a.length>1) ? a[a.length-1] : node.getLocalName());
					boolean nameTest = (name==null) || name.equals(nName);
					boolean uriTest = (uri==null) || uri.equals(node.getNamespaceURI());
					boolean match = nameTest && uriTest;
					if (match)
						return (Element)node;
					return null;
				}
				
				case 3: // Node.TEXT_NODE
				{
					// Blank text is skipped; non-blank text falls through to return null.
					Pattern rspaces = Pattern.compile("^\\s*$");
					if (rspaces.matcher(node.getNodeValue()).matches())
						break;
				}
				// non-blank text stops the search like the node types below
				case 4: // Node.CDATA_SECTION_NODE
				case 6: // Node.ENTITY_NODE 
				case 10: // Node.DOCUMENT_TYPE_NODE
				case 11: // Node.DOCUMENT_FRAGMENT_NODE
				case 12: // Node.NOTATION_NODE
					return null;
			}
			node = node.getNextSibling();
		}
		// Reached only when node is null.
		return (Element)node;
	}
	
	public boolean hasAttributeNS(Element node, String uri, String name)
	{
		boolean found = false;
		try {
			found = node.hasAttributeNS(uri, name);
		} catch (Exception e) {
			// The fallback uses the manual attribute scan.
			found = (getAttributeNodeNS(node, uri, name)!=null);
		}
		return found;
	}
	
	public boolean isSimpleContent(Element node)
	{
		// Only element children make content non-simple, so an empty element or one holding only
		// text or comments returns true.
		Node child = node.getFirstChild();
		while (child!=null) {			
			if (child.getNodeType()==1) 
				return false; //node.ELEMENT_NODE
			child = child.getNextSibling();
		}
		return true;
	}
	
	public String lookupNamespaceURI(Element node, String prefix)
	{
		String uri = null;
        return uri;
	}
	
	public Object read(String text_xml)
	{
		int i=0;
		// Drops any characters before the first '<'. Text that starts with '<' or contains none is
		// left unchanged.
		if((i=text_xml.indexOf('<'))>0)
		{
			text_xml = text_xml.substring(i);
		}
		// Cleared first so that a failed parse returns null rather than an earlier document.
		_xmldoc=null;
        try {
			DocumentBuilderFactory domFactory = DocumentBuilderFactory.newInstance();
			// Namespace awareness fills in getNamespaceURI and getLocalName, which the lookup
			// helpers compare against.
			domFactory.setNamespaceAware(true);
			// refuse external entities where the parser supports it
			try {
				domFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				domFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (ParserConfigurationException e) {
				// feature not supported by this parser
			}
			DocumentBuilder builder = domFactory.newDocumentBuilder();
			InputSource is = new InputSource();
		  	is.setCharacterStream(new StringReader(text_xml));
		  	_xmldoc = builder.parse(is);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if(_keepData) 
		{
			// When _keepData is set, _data receives the parsed document, or null after a failed
			// parse.
			_data = _xmldoc;
		}
        return _xmldoc;
	}
	
	public Object readChildNodes(Element node, Object obj)
	{
		// Only element children are passed to readNode, all sharing the same obj.
		if(obj==null) obj = new Object();
		NodeList nl = node.getChildNodes();
		int nLen = nl.getLength();
		for (int i = 0; i<nLen; ++i) 
		{
			Node n = nl.item(i);
			if (n.getNodeType()==1) //Node.ELEMENT_NODE
			{
				this.readNode(n, obj);
			}
		}
		return obj;
	}
	
	public void readInObject(String nsp, String name, Element node, Object obj)
	{
		
	}
	
	public Object readNode(Node node, Object obj)
	{
		if(obj==null) obj = new Object();
		String nType;
		String uri = node.getNamespaceURI();
		// The prefix is found by a reverse lookup of the element's namespace URI.
		String nsp = _namespaces.getNameFromValue(uri);
		if(node.getLocalName()!=null)
		{
			nType = node.getLocalName();
		}
		else
		{
			// Without a local name, the text after the last colon of the node name is used, so
			// "gml:Point" gives "Point".
			int index = node.getNodeName().split(":").length-1;
			nType = node.getNodeName().split(":")[index];
		}
        
        readInObject(nsp, nType, (Element)node, obj);
		
		return obj;
	}
	
	public void setAttributeNS(Element node, String uri, String name, String value)
	{
		try
		{
			node.setAttributeNS(uri, name, value);
		}
		catch (Exception e)
		{
			// The fallback builds the attribute node explicitly when a URI is known, and otherwise
			// sets a plain attribute.
			if((uri!=null))
			{
				Attr attNode = node.getOwnerDocument().createAttributeNS(uri, name);
				attNode.setNodeValue(value);
				node.setAttributeNode(attNode);
			}
			else
				node.setAttribute(name,value);
		}
	}
		
	public void setAttributes(Element node, NameValueList attributes)
	{
		int count = attributes.getSize();
		for (int i=0; i<count; i++) 
		{
			NameValue attr = attributes.getElement(i);
			String name = attr.getName();
			if (name!=null) 
			{
				// A prefix is taken only when the colon is past position 0. For "xlink:href" the
				// URI registered for "xlink" is used, while "id" gets a null URI.
				int pos = name.indexOf(":");
				String prefix = (pos>0) ? name.substring(0, pos) : null;
				Object ns = (prefix!=null) ? _namespaces.getValue(prefix) : null;
				String uri = (ns!=null) ? ns.toString() : null;
				String value = attr.getValue().toString();
				setAttributeNS(node, uri, name, value);
			}
		}
	}
	
	public void setNamespace(String prefix, String uri)
	{
		_namespaces.addValue(prefix, uri);
	}
	
	public void setNamespaces(NameValueList namespaces)
	{
		// Keeps the caller's list itself, so later setNamespace calls add entries to that list.
		_namespaces = namespaces;
	}
	
	public String write(Object obj)
	{
		// Only a Document is serialized; any other object, or a transform failure, yields "".
		String ret="";
		try { 
			if((obj instanceof Document)) {
				StringWriter sw = new StringWriter();
				// A transformer with no stylesheet copies the tree unchanged into the writer.
				TransformerFactory.newInstance().newTransformer().transform(new DOMSource((Document)obj), new StreamResult(sw));
				ret = sw.toString();
			}
		} catch (Exception e) {
			//ignore
		}
		return ret;
	}
	
	public Element writeFromObject(String nsp, String name, Object obj)
	{
		return null;
	}
	
	public Element writeNode(String name, Object obj)
	{	
		String nsp = null;
		// "ows:Title" splits into prefix "ows" and name "Title". With no colon, or one at index 0,
		// the full name is kept and _defaultPrefix is used.
		int pos = name.indexOf(":");
		if(pos > 0)
		{
			nsp = name.substring(0, pos);
			name = name.substring(pos+1);
		}
		else
			nsp = _defaultPrefix;
		return writeFromObject(nsp, name, obj);
	}
	
	public Element writeNode(String name, Object obj, Element parent)
	{
		String nsp=null;
		// The prefix is taken from the name, then from the parent's namespace URI mapped back to a
		// prefix, then from _defaultPrefix.
		int pos = name.indexOf(":");
		if(pos > 0)
		{
			nsp = name.substring(0, pos);
			name = name.substring(pos+1);
		}
		else if (parent!=null)
		{
			String uri = parent.getNamespaceURI();
			nsp = _namespaces.getNameFromValue(uri);
		}
		else
			nsp = _defaultPrefix;
        
		Element node = writeFromObject(nsp, name, obj);
		// The new element is appended to parent only when one is given.
		if (parent!=null) 
			parent.appendChild(node);
		return node;
	}
}
