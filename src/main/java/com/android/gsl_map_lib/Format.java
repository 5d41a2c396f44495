package com.android.gsl_map_lib;

/**
 * A base class for data formatting.
 *
 */
public class Format
{
    /**
     * APIProperty: options
     * {Object} A optional object whose properties will be set on the format.
     * @type NameValueList
     */
    protected NameValueList _options = new NameValueList();
    
    public Format() {}
    
    /**
     * Constructor function.
     *
     * @param options An object containing all configurable parameters for the format.
     */
    public Format(NameValueList options) 
    {
        this._options = options;
    }
    
    // Properties.
    
    /** 
     * APIProperty: externalProjection
     * {String} The externalProjection is the projection used by the content which is passed into read or which comes out of write.
     * @type String
     */
    protected String _externalProjection = null;

    /** 
     * APIProperty: internalProjection
     * {String} The internalProjection is the projection used by the geometries which are returned by read or which are passed into write.
     * @type String
     */
    protected String _internalProjection = null;

    /**
     * APIProperty: data
     * {Object} The most recently read data, when kept.
     * @type Object
     */
    protected Object _data = null;
    
    /**
     * APIProperty: keepData
     * {boolean} Maintain a reference (<data>) to the most recently read data.
     *     Default is false.
     * @type boolean
     */
    protected boolean _keepData = false;
    
    
    // API's to be overridden in subclass.
    
    /**
     * Method: read 
     * Read the given data. The base implementation returns null.
     * 
     * Parameters:
     * data - {String | DOMElement | Object} Data to read.
     * 
     * Returns:
     * {Object} Depending on the implementation, a list of GSLFeatures, a 
     *           single GSLFeature, or an array of GSLGeometries
     */
    public Object read(Object data)
    {
        return (data instanceof String) ? read((String) data) : null;
    }
    
    public Object read(String data)
    {
        return null;
    }
    
    /**
     * Method: write 
     * Accept an object, and return a string. The base implementation returns null.
     * 
     * Parameters:
     * object - {Object} Object to be serialized
     * 
     * Returns: 
     * {String} A string representation of the object.
     */
    public String write(Object object)
    {
        return null;
    }
    
    // Override this if you want to cleanup on destroy
    public void destroy()
    {
        
    }
    
    // Truncate decimals.
    private final static double DECIMAL_MIN = Math.pow(10.0, -3.0);
    private final static double DECIMAL_MAX = Math.pow(10.0, 7.0);
    protected int _decimals = -1; // No truncated decimals.
    
    protected double formatDecimal(double n)
    {
        if (_decimals == 0) return (int) n;
        
        if (_decimals > -1)
        {
            double factor = Math.pow(10.0, _decimals);
            
            if (Math.abs(n) >= DECIMAL_MIN && n < DECIMAL_MAX)
            {
                n = Math.floor((n * factor) + 0.5)/factor;
            }
        }
        
        return n;
    }
    
    /**
     * APIMethod: getData
     * Returns the current data set.
     * 
     * Returns:
     * {Object} The data of the format. Null if no data has been kept.
     */
    public Object getData()
    {
        return this._data;
    }
    
    /**
     * APIMethod: getExternalProjection
     * 
     * Returns:
     * {String} externalProjection
     */
    public String getExternalProjection()
    {
        return this._externalProjection;
    }
    
    /**
     * APIMethod: getInternalProjection
     * 
     * Returns:
     * {String} internalProjection
     */
    public String getInternalProjection()
    {
        return this._internalProjection;
    }
    
    /**
     * APIMethod: getKeepData
     * 
     * Returns:
     * {boolean} keepData
     */
    public boolean getKeepData()
    {
        return this._keepData;
    }
    
    /**
     * APIMethod: getOption
     * Read an option of the format.
     * 
     * Returns:
     * {Object} The value of this option.
     */
    public Object getOption(String op)
    {
        return this._options.getValue(op);
    }
    
    /**
     * APIMethod: getTruncateDecimals
     * 
     * Returns:
     * {int} truncate decimals
     */
    public int getTruncateDecimals()
    {
        return this._decimals;
    }
    
    /**
     * APIMethod: setExternalProjection
     * 
     * Parameters:
     * externalProjection - {String} New externalProjection
     */
    public void setExternalProjection(String externalProjection)
    {
        this._externalProjection = externalProjection;
    }
    
    /**
     * APIMethod: setInternalProjection
     * 
     * Parameters:
     * internalProjection - {String} New internalProjection
     */
    public void setInternalProjection(String internalProjection)
    {
        this._internalProjection = internalProjection;
    }
    
    /**
     * APIMethod: setKeepData
     * Maintain a reference to the most recently read data in <data>.
     * This is false by default.
     * 
     * Parameters:
     * keepData - {boolean} Maintain a reference to the most recently read
     *                           data.
     */
    public void setKeepData(boolean keepData)
    {
        this._keepData = keepData;
    }
    
    /**
     * APIMethod: setOption
     * Save an option of the format.
     * 
     * Parameters:
     *  name  - {String} The property name
     *  value - {Object} The value that associate to the property name
     */
    public void setOption(String name, Object value)
    {
        this._options.addValue(name, value);
    }
    
    /**
     * APIMethod: setTruncateDecimals.
     * Set truncate decimals.
     * 
     * Parameters:
     * decimals - {int} The truncate decimals
     */
    public void setTruncateDecimals(int decimals)
    {
        this._decimals = decimals;
    }
}
