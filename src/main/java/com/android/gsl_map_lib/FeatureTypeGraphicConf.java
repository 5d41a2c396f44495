package com.android.gsl_map_lib;

import android.graphics.Paint;
import android.view.View;

/**
 * An object that allows the behavior of a feature group to be customized.
 */
public class FeatureTypeGraphicConf
{
    protected Integer _resource = null;
    protected Integer _selectedResource = null;
    protected Paint _style = null;
    protected Paint _selectedStyle = null;
    protected Paint _borderStyle = null;
    protected Paint _borderSelectedStyle = null;
    protected Paint _labelStyle = null;
    protected Paint _labelSelectedStyle = null;
    protected Integer _labelSafeMargin = null;
    protected NameValueList _stylePerScaleList = null;
    protected NameValueList _selectedStylePerScaleList = null;
    protected NameValueList _borderStylePerScaleList = null;
    protected NameValueList _selectedBorderStylePerScaleList = null;
    protected NameValueList _labelStylePerScaleList = null;
    protected NameValueList _selectedLabelStylePerScaleList = null;
    protected NameValueList _stylePerZoomLevelList = null;
    protected NameValueList _selectedStylePerZoomLevelList = null;
    protected NameValueList _borderStylePerZoomLevelList = null;
    protected NameValueList _selectedBorderStylePerZoomLevelList = null;
    protected NameValueList _labelStylePerZoomLevelList = null;
    protected NameValueList _selectedLabelStylePerZoomLevelList = null;
    protected String _resourcePosition = null;
    protected Pixel _resourcePixelPosition = null;
    protected String _selectedResourcePosition = null;
    protected Pixel _selectedResourcePixelPosition = null;

    protected View _mapTipContent = null;
    protected Integer[] _mapTipOffsetValues = null;
    protected Boolean[] _mapTipOptionValues = null;

    protected Geometry.GeometrySegmentStyle drawGeometryStyle = null;
    protected Boolean drawGeometrySegments = null;
    protected Integer touchingTolerance = null;

    protected Feature.TouchPriority _touchPriority = null;
    protected Feature.MaptipPositioning _maptipPositioningMode = null;

    protected String _typeName;

    /**
     * @param typeName Name of the feature type to be customized.
     */    
    public FeatureTypeGraphicConf(String typeName)
    {
        this._typeName = typeName;
    }

    /**
     * @param typeName Name of the feature type to be customized.
     * @param style Default rendering style.
     * @param selectedStyle Style applied to features when selected.
     */    
    public FeatureTypeGraphicConf(String typeName, Paint style, Paint selectedStyle)
    {
        this._typeName = typeName;
        this._style = style;
        this._selectedStyle = selectedStyle;
    }

    /**
     * @param typeName Name of the feature type to be customized.
     * @param style Default rendering style.
     * @param selectedStyle Style applied to features when selected.
     * @param borderStyle Default border rendering style.
     * @param borderSelectedStyle Border style applied to features when selected.
     */       
    public FeatureTypeGraphicConf(String typeName, Paint style, Paint selectedStyle, Paint borderStyle, Paint borderSelectedStyle)
    {
        this._typeName = typeName;
        this._style = style;
        this._selectedStyle = selectedStyle;
        this._borderStyle = borderStyle;
        this._borderSelectedStyle = borderSelectedStyle;
    }

    /**
     * @param typeName Name of the feature type to be customized.
     * @param resource Resource ID of the image to load to render the feature.
     * @param selectedResource Resource ID of the image to load to render the selected feature.
     */    
    public FeatureTypeGraphicConf(String typeName, Integer resource, Integer selectedResource)
    {
        this._typeName = typeName;
        
        this._resource = resource;
        if (resource != null) this._resourcePosition = "BOTTOM";
        
        this._selectedResource = selectedResource;
        if (selectedResource != null) this._selectedResourcePosition = "BOTTOM";
    }

    /**
     * @param typeName Name of the feature type to be customized.
     * @param resource Resource ID of the image to load to render the feature.
     * @param selectedResource Resource ID of the image to load to render the selected feature.
     * @param style Default rendering style.
     * @param selectedStyle Style applied to features when selected.
     */            
    public FeatureTypeGraphicConf(String typeName, Integer resource, Integer selectedResource, Paint style, Paint selectedStyle)
    {
        this._typeName = typeName;
        
        this._resource = resource;
        if (resource != null) this._resourcePosition = "BOTTOM";
        
        this._selectedResource = selectedResource;
        if (selectedResource != null) this._selectedResourcePosition = "BOTTOM";
        
        this._style = style;
        this._selectedStyle = selectedStyle;
    }

    /**
     * @param typeName Name of the feature type to be customized.
     * @param resource Resource ID of the image to load to render the feature.
     * @param selectedResource Resource ID of the image to load to render the selected feature.
     * @param style Default rendering style.
     * @param selectedStyle Style applied to features when selected.
     * @param borderStyle Default border rendering style.
     * @param borderSelectedStyle Border style applied to features when selected.
     */            
    public FeatureTypeGraphicConf(String typeName, Integer resource, Integer selectedResource, Paint style, Paint selectedStyle, Paint borderStyle, Paint borderSelectedStyle)
    {
        this._typeName = typeName;
        
        this._resource = resource;
        if (resource != null) this._resourcePosition = "BOTTOM";
        
        this._selectedResource = selectedResource;
        if (selectedResource != null) this._selectedResourcePosition = "BOTTOM";
        
        this._style = style;
        this._selectedStyle = selectedStyle;
        
        this._borderStyle = borderStyle;
        this._borderSelectedStyle = borderSelectedStyle;
    }

    /**
     * @param typeName Name of the feature type to be customized.
     * @param resource Resource ID of the image to load to render the feature.
     * @param selectedResource Resource ID of the image to load to render the selected feature.
     * @param resourcePixelPosition Position of the feature on the image used to render the feature expressed with pixel offset values to the feature identification point.
     * @param selectedResourcePixelPosition Position of the feature on the image used to render the selected feature expressed with pixel offset values to the feature identification point.
     */            
    public FeatureTypeGraphicConf(String typeName, Integer resource, Integer selectedResource, Pixel resourcePixelPosition, Pixel selectedResourcePixelPosition)
    {
        this._typeName = typeName;
        
        this._resource = resource;
        if (resourcePixelPosition != null) this._resourcePixelPosition = resourcePixelPosition;
        
        this._selectedResource = selectedResource;
        if (selectedResourcePixelPosition != null) this._selectedResourcePixelPosition = selectedResourcePixelPosition;
    }

    /**
     * @param typeName Name of the feature type to be customized.
     * @param resource Resource ID of the image to load to render the feature.
     * @param selectedResource Resource ID of the image to load to render the selected feature.
     * @param resourcePixelPosition Position of the feature on the image used to render the feature expressed with pixel offset values to the feature identification point.
     * @param selectedResourcePixelPosition Position of the feature on the image used to render the selected feature expressed with pixel offset values to the feature identification point.
     * @param style Default rendering style.
     * @param selectedStyle Style applied to features when selected.
     */                
    public FeatureTypeGraphicConf(String typeName, Integer resource, Integer selectedResource, Pixel resourcePixelPosition, Pixel selectedResourcePixelPosition, Paint style, Paint selectedStyle)
    {
        this._typeName = typeName;
        
        this._resource = resource;
        if (resourcePixelPosition != null) this._resourcePixelPosition = resourcePixelPosition;
        
        this._selectedResource = selectedResource;
        if (selectedResourcePixelPosition != null) this._selectedResourcePixelPosition = selectedResourcePixelPosition;
        
        this._style = style;
        this._selectedStyle = selectedStyle;
    }

    /**
     * @param typeName Name of the feature type to be customized.
     * @param resource Resource ID of the image to load to render the feature.
     * @param selectedResource Resource ID of the image to load to render the selected feature.
     * @param resourcePixelPosition Position of the feature on the image used to render the feature expressed with pixel offset values to the feature identification point.
     * @param selectedResourcePixelPosition Position of the feature on the image used to render the selected feature expressed with pixel offset values to the feature identification point.
     * @param style Default rendering style.
     * @param selectedStyle Style applied to features when selected.
     * @param borderStyle Default border rendering style.
     * @param borderSelectedStyle Border style applied to features when selected.
     */    
    public FeatureTypeGraphicConf(String typeName, Integer resource, Integer selectedResource, Pixel resourcePixelPosition, Pixel selectedResourcePixelPosition, Paint style, Paint selectedStyle, Paint borderStyle, Paint borderSelectedStyle)
    {
        this._typeName = typeName;
        
        this._resource = resource;
        if (resourcePixelPosition != null) this._resourcePixelPosition = resourcePixelPosition;
        
        this._selectedResource = selectedResource;
        if (selectedResourcePixelPosition != null) this._selectedResourcePixelPosition = selectedResourcePixelPosition;
        
        this._style = style;
        this._selectedStyle = selectedStyle;
        
        this._borderStyle = borderStyle;
        this._borderSelectedStyle = borderSelectedStyle;
    }

    /**
     * @param typeName Name of the feature type to be customized.
     * @param resource Resource ID of the image to load to render the feature.
     * @param selectedResource Resource ID of the image to load to render the selected feature.
     * @param resourcePosition Position of the feature on the image using <i>CENTER</i>, <i>BOTTOM</i>, <i>TOP</i>, <i>LEFT</i>, <i>RIGHT</i>, <i>TOP-LEFT</i>, <i>TOP-RIGHT</i>, <i>BOTTOM-RIGHT</i> or <i>BOTTOM-LEFT</i>.
     * @param selectedResourcePosition Position of the feature on the image used to render the selected feature using <i>CENTER</i>, <i>BOTTOM</i>, <i>TOP</i>, <i>LEFT</i>, <i>RIGHT</i>, <i>TOP-LEFT</i>, <i>TOP-RIGHT</i>, <i>BOTTOM-RIGHT</i> or <i>BOTTOM-LEFT</i>.
     */    
    public FeatureTypeGraphicConf(String typeName, Integer resource, Integer selectedResource, String resourcePosition, String selectedResourcePosition)
    {
        this._typeName = typeName;
        
        this._resource = resource;
        if (resourcePosition != null) this._resourcePosition = resourcePosition;
        else this._resourcePosition = "BOTTOM";
        
        this._selectedResource = selectedResource;
        if (selectedResourcePosition != null) this._selectedResourcePosition = selectedResourcePosition;
        else this._selectedResourcePosition = "BOTTOM";
    }

    /**
     * @param typeName Name of the feature type to be customized.
     * @param resource Resource ID of the image to load to render the feature.
     * @param selectedResource Resource ID of the image to load to render the selected feature.
     * @param resourcePosition Position of the feature on the image using <i>CENTER</i>, <i>BOTTOM</i>, <i>TOP</i>, <i>LEFT</i>, <i>RIGHT</i>, <i>TOP-LEFT</i>, <i>TOP-RIGHT</i>, <i>BOTTOM-RIGHT</i> or <i>BOTTOM-LEFT</i>.
     * @param selectedResourcePosition Position of the feature on the image used to render the selected feature using <i>CENTER</i>, <i>BOTTOM</i>, <i>TOP</i>, <i>LEFT</i>, <i>RIGHT</i>, <i>TOP-LEFT</i>, <i>TOP-RIGHT</i>, <i>BOTTOM-RIGHT</i> or <i>BOTTOM-LEFT</i>.
     * @param style Default rendering style.
     * @param selectedStyle Style applied to features when selected.
     */        
    public FeatureTypeGraphicConf(String typeName, Integer resource, Integer selectedResource, String resourcePosition, String selectedResourcePosition, Paint style, Paint selectedStyle)
    {
        this._typeName = typeName;
        
        this._resource = resource;
        if (resourcePosition != null) this._resourcePosition = resourcePosition;
        else this._resourcePosition = "BOTTOM";
        
        this._selectedResource = selectedResource;
        if (selectedResourcePosition != null) this._selectedResourcePosition = selectedResourcePosition;
        else this._selectedResourcePosition = "BOTTOM";
        
        this._style = style;
        this._selectedStyle = selectedStyle;
    }

    /**
     * @param typeName Name of the feature type to be customized.
     * @param resource Resource ID of the image to load to render the feature.
     * @param selectedResource Resource ID of the image to load to render the selected feature.
     * @param resourcePosition Position of the feature on the image using <i>CENTER</i>, <i>BOTTOM</i>, <i>TOP</i>, <i>LEFT</i>, <i>RIGHT</i>, <i>TOP-LEFT</i>, <i>TOP-RIGHT</i>, <i>BOTTOM-RIGHT</i> or <i>BOTTOM-LEFT</i>.
     * @param selectedResourcePosition Position of the feature on the image used to render the selected feature using <i>CENTER</i>, <i>BOTTOM</i>, <i>TOP</i>, <i>LEFT</i>, <i>RIGHT</i>, <i>TOP-LEFT</i>, <i>TOP-RIGHT</i>, <i>BOTTOM-RIGHT</i> or <i>BOTTOM-LEFT</i>.
     * @param style Default rendering style.
     * @param selectedStyle Style applied to features when selected.
     * @param borderStyle Default border rendering style.
     * @param borderSelectedStyle Border style applied to features when selected.
     */            
    public FeatureTypeGraphicConf(String typeName, Integer resource, Integer selectedResource, String resourcePosition, String selectedResourcePosition, Paint style, Paint selectedStyle, Paint borderStyle, Paint borderSelectedStyle)
    {
        this._typeName = typeName;
        
        this._resource = resource;
        if (resourcePosition != null) this._resourcePosition = resourcePosition;
        else this._resourcePosition = "BOTTOM";
        
        this._selectedResource = selectedResource;
        if (selectedResourcePosition != null) this._selectedResourcePosition = selectedResourcePosition;
        else this._selectedResourcePosition = "BOTTOM";
        
        this._style = style;
        this._selectedStyle = selectedStyle;
        
        this._borderStyle = borderStyle;
        this._borderSelectedStyle = borderSelectedStyle;
    }

    /**
     * Get the rendering style used for feature borders.
     * @return Paint object specifying the style used to render the feature borders.
     */
    public Paint getBorderStyle() 
    {
        return this._borderStyle;
    }
	
    /**
     * Get the rendering styles used for feature borders at different map scales.
     * @return List of Paint objects defined with the styles to be used in addition to the default value.
     */
    public NameValueList getBorderStylePerScaleList()
    {
        return this._borderStylePerScaleList;
    }
    
    /**
     * Get the rendering styles used for feature borders at different map-zoom levels.
     * @return List of Paint objects defined with the styles to be used in addition to the default value.
     */
    public NameValueList getBorderStylePerZoomLevelList()
    {
        return this._borderStylePerZoomLevelList;
    }
    
    /**
     * Get whether the geometry segments are going to be separately rendered.
     */
    public Boolean getDrawGeometrySegments()
    {
        return drawGeometrySegments;
    }
    
    /**
     * Get the styles for geometry segments.
     */
    public Geometry.GeometrySegmentStyle getDrawGeometryStyle()
    {
        return drawGeometryStyle;
    }
    
    /**
     * Get the rendering style used for feature label texts.
     * @return Paint object specifying the style used to render the feature label text.
     */
    public Paint getLabelStyle() 
    {
        return this._labelStyle;
    }
	
    /**
     * Get the rendering styles used for feature label texts at different map scales.
     * @return List of Paint objects defined with the styles to be used in addition to the default value.
     */
    public NameValueList getLabelStylePerScaleList()
    {
        return this._labelStylePerScaleList;
    }
    
    /**
     * Get the rendering styles used for feature label texts at different map-zoom levels.
     * @return List of Paint objects defined with the styles to be used in addition to the default value.
     */
    public NameValueList getLabelStylePerZoomLevelList()
    {
        return this._labelStylePerZoomLevelList;
    }
    
    /**
     * Get the safe margin that when any part of the text label crosses it, the label is not drawn in order to avoid the text being cut.
     * @return Safe margin around the map view.
     */
    public Integer getLabelTextSafeMargin()
    {
        return this._labelSafeMargin;
    }
    
    public View getMapTipContent()
    {
        return this._mapTipContent;
    }

    /**
     * Get the Offset settings used to override the default MapTip offset on the anchor feature.
     * @return List of values with the offset values for left, top, right and bottom. If no value has been set it returns null.
     */
    public Integer[] getMapTipOffset()
    {
        return this._mapTipOffsetValues;
    }

    /**
     * Get the Options used to override the default MapTip options. See setMapTipContent() for more information about these values.
     */
    public Boolean[] getMapTipOptions()
    {
        return this._mapTipOptionValues;
    }

    /**
     * Get the positioning mode used by MapTip to position itself on the anchor feature for this feature type.
     */
    public Feature.MaptipPositioning getMaptipPositioningMode()
    {
        return this._maptipPositioningMode;
    }

    /**
     * Get Resource ID of the image to load from application's resources to render the feature.
     * @return The specified Resource ID or null if no resource is going to be used.
     */
    public Integer getResource()
    {
        return this._resource;
    }

    /**
     * Get the position of the feature on the image used to render the feature expressed as a Pixel object with pixel offset values to the feature identification point.
     * @return Pixel object that establishes the position of the feature on the image.
     */
    public Pixel getResourcePixelPosition()
    {
        return this._resourcePixelPosition;
    }

    /**
     * Get the position of the feature on the image used to render the feature expressed with the initial the initial <i>CENTER</i>, <i>BOTTOM</i>, <i>TOP</i>, <i>LEFT</i>, <i>RIGHT</i>, <i>TOP-LEFT</i>, <i>TOP-RIGHT</i>, <i>BOTTOM-RIGHT</i> or <i>BOTTOM-LEFT</i> values.
     * @return Expressed with one of the following values <i>CENTER</i>, <i>BOTTOM</i>, <i>TOP</i>, <i>LEFT</i>, <i>RIGHT</i>, <i>TOP-LEFT</i>, <i>TOP-RIGHT</i>, <i>BOTTOM-RIGHT</i> or <i>BOTTOM-LEFT</i>.
     */
    public String getResourcePosition()
    {
        return this._resourcePosition;
    }

    /**
     * Get the border rendering style used when selecting features.
     * @return Paint object defining the style used to render the borders of the selected features.
     */
    public Paint getSelectedBorderStyle()
    {
        return this._borderSelectedStyle;
    }
	
    /**
     * Get the rendering styles used when selecting features at different scales.
     * @return List of Paint objects defined with the styles to be used in addition to the default value.
     */
    public NameValueList getSelectedBorderStylePerScaleList()
    {
        return this._selectedBorderStylePerScaleList;
    }
    
    /**
     * Get the rendering styles used when selecting features at different map-zoom levels.
     * @return List of Paint objects defined with the styles to be used in addition to the default value.
     */
    public NameValueList getSelectedBorderStylePerZoomLevelList()
    {
        return this._selectedBorderStylePerZoomLevelList;
    }

    /**
     * Get the rendering style used when selecting label text.
     * @return Paint object defining the style used to render the selected label texts.
     */
    public Paint getSelectedLabelStyle() 
    {
        return this._labelSelectedStyle;
    }
	
    /**
     * Get the rendering styles used when selecting label text feature at different scales.
     * @return List of Paint objects defined with the styles to be used in addition to the default value.
     */
    public NameValueList getSelectedLabelStylePerScaleList()
    {
        return this._selectedLabelStylePerScaleList;
    }
    
    /**
     * Get the rendering styles used when selecting label text features at different map-zoom levels.
     * @return List of Paint objects defined with the styles to be used in addition to the default value.
     */
    public NameValueList getSelectedLabelStylePerZoomLevelList()
    {
        return this._selectedLabelStylePerZoomLevelList;
    }

    /**
     * Get the Resource ID of the image to load from application's resources to render the selected feature.
     * @return The specified Resource ID or null if no resource is going to be used.
     */
    public Integer getSelectedResource() 
    {
        return this._selectedResource;
    }

    /**
     * Get the position of the feature on the image used to render the selected feature expressed as a Pixel object with pixel offset values to the feature identification point.
     * @return Pixel object that establishes the position of the feature on the image.
     */
    public Pixel getSelectedResourcePixelPosition()
    {
        return this._selectedResourcePixelPosition;
    }

    /**
     * Get Position of the feature on the image used to render the selected feature expressed with the initial the initial <i>CENTER</i>, <i>BOTTOM</i>, <i>TOP</i>, <i>LEFT</i>, <i>RIGHT</i>, <i>TOP-LEFT</i>, <i>TOP-RIGHT</i>, <i>BOTTOM-RIGHT</i> or <i>BOTTOM-LEFT</i> values.
     * @return Expressed with one of the following values <i>CENTER</i>, <i>BOTTOM</i>, <i>TOP</i>, <i>LEFT</i>, <i>RIGHT</i>, <i>TOP-LEFT</i>, <i>TOP-RIGHT</i>, <i>BOTTOM-RIGHT</i> or <i>BOTTOM-LEFT</i>.
     */
    public String getSelectedResourcePosition()
    {
        return this._selectedResourcePosition;
    }

    /**
     * Get the rendering style applied to features when selected.
     * @return Paint object defining the style applied when features are selected.
     */
    public Paint getSelectedStyle() 
    {
        return this._selectedStyle;
    }
	
    /**
     * Get the rendering styles used when selecting features at different scales.
     * @return List of Paint objects defined with the styles to be used in addition to the default value.
     */
    public NameValueList getSelectedStylePerScaleList()
    {
        return this._selectedStylePerScaleList;
    }
    
    /**
     * Get the rendering styles used when selecting features at different map-zoom levels.
     * @return List of Paint objects defined with the styles to be used in addition to the default value.
     */
    public NameValueList getSelectedStylePerZoomLevelList()
    {
        return this._selectedStylePerZoomLevelList;
    }
    
    /**
     * Get the default rendering style.
     * @return Paint object defining the default rendering style for the specified feature type.
     */
    public Paint getStyle() 
    {
        return this._style;
    }
	
    /**
     * Get the rendering styles used for different scales.
     * @return List of Paint objects defined with the styles to be used in addition to the default value.
     */
    public NameValueList getStylePerScaleList()
    {
        return this._stylePerScaleList;
    }

    /**
     * Get the rendering styles used for different map-zoom levels.
     * @return List of Paint objects defined with the styles to be used in addition to the default value.
     */
    public NameValueList getStylePerZoomLevelList()
    {
        return this._stylePerZoomLevelList;
    }

    /**
     * Get The priority in touch detection to calculate the client feature based on whether its border is used or not.
     * @return The priority value of the client feature.
     */
    public Feature.TouchPriority getTouchPriority()
    {
        return this._touchPriority;
    }
    
    /**
     * Get the tolerance used when detecting touches on features of this type.
     */
    public Integer getTouchingTolerance()
    {
        return touchingTolerance;
    }

    /**
     * Get the type name of the feature group to be identified.
     * @return Type name of the customized feature group.
     */
    public String getTypeName()
    {
        return this._typeName;
    }
    
    /**
     * Set the rendering style used for feature borders.
     * @param borderStyle Paint object specifying the style used to render the feature borders.
     */
    public void setBorderStyle(Paint borderStyle)
    {
        this._borderStyle = borderStyle;
    }

    /**
     * Set the rendering styles used for the feature borders at different map scales.
     * @param borderStylePerScaleList New value to be used in addition to the default value.
     */
    public void setBorderStylePerScaleList(NameValueList borderStylePerScaleList)
    {
        this._borderStylePerScaleList = borderStylePerScaleList;
    }
	
    /**
     * Set the rendering styles used for the feature borders at different map-zoom levels.
     * @param borderStylePerZoomLeveList New value to be used in addition to the default value.
     */
    public void setBorderStylePerZoomLevelList(NameValueList borderStylePerZoomLeveList)
    {
        this._borderStylePerZoomLevelList = borderStylePerZoomLeveList;
    }

    /**
     * Set whether the geometry segments must be separately rendered.
     * @param drawGeometrySegments TRUE if the geometry segments must be separately rendered; FALSE otherwise.
     */
    public void setDrawGeometrySegments(boolean drawGeometrySegments)
    {
        this.drawGeometrySegments = drawGeometrySegments;
    }
    
    /**
     * Set the styles for geometry segments.
     * @param drawGeometryStyle Styles of the geometry segments.
     */
    public void setDrawGeometryStyle(Geometry.GeometrySegmentStyle drawGeometryStyle)
    {
        this.drawGeometryStyle = drawGeometryStyle;
    }
    
    /**
     * Set the rendering style used for feature label texts.
     * @param labelStyle Paint object specifying the style used to render the feature label text.
     */
    public void setLabelStyle(Paint labelStyle)
    {
        this._labelStyle = labelStyle;
    }

    /**
     * Set the rendering styles used for the feature label texts at different scales.
     * @param labelStylePerScaleList New value to be used in addition to the default value.
     */
    public void setLabelStylePerScaleList(NameValueList labelStylePerScaleList)
    {
        this._labelStylePerScaleList = labelStylePerScaleList;
    }
	
    /**
     * Set the rendering styles used for the feature label texts at different map-zoom levels.
     * @param labelStylePerZoomLevelList New value to be used in addition to the default value.
     */
    public void setLabelStylePerZoomLevelList(NameValueList labelStylePerZoomLevelList)
    {
        this._labelStylePerZoomLevelList = labelStylePerZoomLevelList;
    }

    /**
     * Set the safe margin that when any part of text label crosses it the label is not drawn in order to avoid the text being cut.
     * @param safeMargin Safe margin around the map view.
     */
    public void setLabelTextSafeMargin(int safeMargin)
    {
        this._labelSafeMargin = safeMargin;
    }

    /**
     * Set the last MapTip option (adjust to geometry), leaving the other options unset if none were set before.
     * @param adjustToGeometry Whether the screen coordinates are adjusted to the polygon or polyline segment of the feature's geometry.
     */
    public void setMapTipAdjustToGeometry(boolean adjustToGeometry)
    {
        if (this._mapTipOptionValues != null) this._mapTipOptionValues[4] = adjustToGeometry;
        else
        {
            this._mapTipOptionValues = new Boolean[5];
            this._mapTipOptionValues[0] = null;
            this._mapTipOptionValues[1] = null;
            this._mapTipOptionValues[2] = null;
            this._mapTipOptionValues[3] = null;
            this._mapTipOptionValues[4] = adjustToGeometry;
        }
    }  

    /**
     * Establish the View that appears on the MapTipView if the selected feature does not have MapTip content.
     * @param view The View that appears on the MapTipView.
     */
    public void setMapTipContent(View view)
    {
        this._mapTipContent = view;
    }  

    /**
     * Establish the View that appears on the MapTipView if the selected feature does not have MapTip content.
     * @param view The View that appears on the MapTipView.
     * @param leftOffset Offset value from the left border to locate the feature's identification point or anchor point.
     * @param topOffset Offset value from the top border to locate the feature's identification point or anchor point.
     * @param rightOffset Offset value from the right border to locate the feature's identification point or anchor point.
     * @param bottomOffset Offset value from the bottom border to locate the feature's identification point or anchor point.
     */
    public void setMapTipContent(View view, int leftOffset, int topOffset, int rightOffset, int bottomOffset)
    {
        this._mapTipContent = view;
        this._mapTipOffsetValues = new Integer[4];
        this._mapTipOffsetValues[0] = leftOffset;
        this._mapTipOffsetValues[1] = topOffset;
        this._mapTipOffsetValues[2] = rightOffset;
        this._mapTipOffsetValues[3] = bottomOffset;
    }

    /**
     * Establish the View that appears on the MapTipView if the selected feature does not have MapTip content.
     * @param view The View that appears on the MapTipView.
     * @param leftOffset Offset value from the left border to locate the feature's identification point or anchor point.
     * @param topOffset Offset value from the top border to locate the feature's identification point or anchor point.
     * @param rightOffset Offset value from the right border to locate the feature's identification point or anchor point.
     * @param bottomOffset Offset value from the bottom border to locate the feature's identification point or anchor point.
     * @param option1 Whether the MapTip zooms to a feature's bounds when the user clicks on its MapTip.
     * @param option2 Whether the MapTip is displayed by default when the user selects a feature.
     * @param option3 Whether the MapTip focuses on the anchor node for polygon or polyline layers.
     * @param option4 Whether to show the MapTipView fixed at the bottom of the screen on the horizontal axis.
     * @param option5 Whether the screen coordinates are adjusted to the polygon or polyline segment of the feature's geometry.
     */
    public void setMapTipContent(View view, int leftOffset, int topOffset, int rightOffset, int bottomOffset, boolean option1, boolean option2, boolean option3, boolean option4, boolean option5)
    {
        this._mapTipContent = view;
        this._mapTipOffsetValues = new Integer[4];
        this._mapTipOffsetValues[0] = leftOffset;
        this._mapTipOffsetValues[1] = topOffset;
        this._mapTipOffsetValues[2] = rightOffset;
        this._mapTipOffsetValues[3] = bottomOffset;
        this._mapTipOptionValues = new Boolean[5];
        this._mapTipOptionValues[0] = option1;
        this._mapTipOptionValues[1] = option2;
        this._mapTipOptionValues[2] = option3;
        this._mapTipOptionValues[3] = option4;
        this._mapTipOptionValues[4] = option5;
    }

    /**
     * Establish the View that appears on the MapTipView if the selected feature does not have MapTip content.
     * @param view The View that appears on the MapTipView.
     * @param adjustToGeometry Whether the screen coordinates are adjusted to the polygon or polyline segment of the feature's geometry.
     */
    public void setMapTipContent(View view, boolean adjustToGeometry)
    {
        this._mapTipContent = view;
        this._mapTipOptionValues = new Boolean[5];
        this._mapTipOptionValues[0] = null;
        this._mapTipOptionValues[1] = null;
        this._mapTipOptionValues[2] = null;
        this._mapTipOptionValues[3] = null;
        this._mapTipOptionValues[4] = adjustToGeometry;
    }

    /**
     * Establish the View that appears on the MapTipView if the selected feature does not have MapTip content.
     * @param view The View that appears on the MapTipView.
     * @param option1 Whether the MapTip zooms to a feature's bounds when the user clicks on its MapTip.
     * @param option2 Whether the MapTip is displayed by default when the user selects a feature.
     * @param option3 Whether the MapTip focuses on the anchor node for polygon or polyline layers.
     * @param option4 Whether to show the MapTipView fixed at the bottom of the screen on the horizontal axis.
     * @param option5 Whether the screen coordinates are adjusted to the polygon or polyline segment of the feature's geometry.
     */
    public void setMapTipContent(View view, boolean option1, boolean option2, boolean option3, boolean option4, boolean option5)
    {
        this._mapTipContent = view;
        this._mapTipOptionValues = new Boolean[5];
        this._mapTipOptionValues[0] = option1;
        this._mapTipOptionValues[1] = option2;
        this._mapTipOptionValues[2] = option3;
        this._mapTipOptionValues[3] = option4;
        this._mapTipOptionValues[4] = option5;
    }

    /**
     * Establish the offset settings used to override the default MapTip offset on the anchor feature.
     * @param leftOffset Offset value from the left border to locate the feature's identification point or anchor point.
     * @param topOffset Offset value from the top border to locate the feature's identification point or anchor point.
     * @param rightOffset Offset value from the right border to locate the feature's identification point or anchor point.
     * @param bottomOffset Offset value from the bottom border to locate the feature's identification point or anchor point.
     */
    public void setMapTipOffset(int leftOffset, int topOffset, int rightOffset, int bottomOffset)
    {
        if (this._mapTipOffsetValues != null)
        {
            this._mapTipOffsetValues[0] = leftOffset;
            this._mapTipOffsetValues[1] = topOffset;
            this._mapTipOffsetValues[2] = rightOffset;
            this._mapTipOffsetValues[3] = bottomOffset;
        }
        else
        {
            this._mapTipOffsetValues = new Integer[4];
            this._mapTipOffsetValues[0] = leftOffset;
            this._mapTipOffsetValues[1] = topOffset;
            this._mapTipOffsetValues[2] = rightOffset;
            this._mapTipOffsetValues[3] = bottomOffset;
        }
    }

    /**
     * Establish the positioning mode used by the MapTip to position itself on the anchor point this feature.
     * @param maptipPositioningMode Positioning mode used by the MapTip to position itself on the anchor point of each feature.
     */
    public void setMaptipPositioningMode(Feature.MaptipPositioning maptipPositioningMode)
    {
        this._maptipPositioningMode = maptipPositioningMode;
    }

    /**
     * Establish the Resource ID of the image to load from application's resources to render the feature.
     * @param resource The Resource ID to use to render the feature.
     */
    public void setResource(Integer resource)
    {
        this._resource = resource;
    }

    /**
     * Establish the position of the feature on the image it is associated with. It is expressed as a Pixel object with pixel offset values to the feature identification point.
     * @param pixel Pixel object that establishes the position of the feature on the image.
     */
    public void setResourcePixelPosition(Pixel pixel)
    {
        this._resourcePixelPosition = pixel;
    }

    /**
     * Establish the position of the feature on the image it is associated with. Use the initial values that represent the center, top, bottom, left, right, top-left, top-right, bottom-right or bottom-left position of the anchor point on the image.
     * @param position Expressed with one of the following values <i>CENTER</i>, <i>BOTTOM</i>, <i>TOP</i>, <i>LEFT</i>, <i>RIGHT</i>, <i>TOP-LEFT</i>, <i>TOP-RIGHT</i>, <i>BOTTOM-RIGHT</i> or <i>BOTTOM-LEFT</i>.
     */
    public void setResourcePosition(String position)
    {
        this._resourcePosition = position;
    }

    /**
     * Establish the border rendering style used when selecting features.
     * @param borderSelectedStyle Paint object defining the style used to render the borders of the selected features.
     */
    public void setSelectedBorderStyle(Paint borderSelectedStyle)
    {
        this._borderSelectedStyle = borderSelectedStyle;
    }
	
    /**
     * Establish the rendering styles used when selecting features at different scales.
     * @param borderSelectedStylePerScaleList New value to be used in addition to the default value.
     */
    public void setSelectedBorderStylePerScaleList(NameValueList borderSelectedStylePerScaleList)
    {
        this._selectedBorderStylePerScaleList = borderSelectedStylePerScaleList;
    }
	
    /**
     * Establish the rendering styles used when selecting features at different map-zoom levels.
     * @param borderSelectedStylePerZoomLevelList New value to be used in addition to the default value.
     */
    public void setSelectedBorderStylePerZoomLevelList(NameValueList borderSelectedStylePerZoomLevelList)
    {
        this._selectedBorderStylePerZoomLevelList = borderSelectedStylePerZoomLevelList;
    }

    /**
     * Establish the rendering style used when selecting label text.
     * @param labelSelectedStyle Paint object defining the style used to render the selected label text.
     */
    public void setSelectedLabelStyle(Paint labelSelectedStyle) 
    {
        this._labelSelectedStyle = labelSelectedStyle;
    }
	
    /**
     * Establish the rendering styles used when selecting label texts features at different scales.
     * @param labelSelectedStylePerScaleList New value to be used in addition to the default value.
     */
    public void setSelectedLabelStylePerScaleList(NameValueList labelSelectedStylePerScaleList)
    {
        this._selectedLabelStylePerScaleList = labelSelectedStylePerScaleList;
    }
	
    /**
     * Establish the rendering styles used when selecting label texts at different map-zoom levels.
     * @param labelSelectedStylePerZoomLevelList New value to be used in addition to the default value.
     */
    public void setSelectedLabelStylePerZoomLevelList(NameValueList labelSelectedStylePerZoomLevelList)
    {
        this._selectedLabelStylePerZoomLevelList = labelSelectedStylePerZoomLevelList;
    }

    /**
     * Establish the Resource ID of the image to load from application's resources to render the selected feature.
     * @param selectedResource The Resource ID to use to render the selected feature.
     */
    public void setSelectedResource(Integer selectedResource)
    {
        this._selectedResource = selectedResource;
    }

    /**
     * Establish the position of the feature on the image used to render the selected features. It is expressed as a Pixel object with pixel offset values to the feature identification point.
     * @param pixel Pixel object that establishes the position of the feature on the image.
     */
    public void setSelectedResourcePixelPosition(Pixel pixel)
    {
        this._selectedResourcePixelPosition = pixel;
    }

    /**
     * Establish the position of the feature on the image used to render the selected feature. Use the initial values that represent the center, top, bottom, left, right, top-left, top-right, bottom-right or bottom-left position of the anchor point on the image.
     * @param position Expressed with one of the following values <i>CENTER</i>, <i>BOTTOM</i>, <i>TOP</i>, <i>LEFT</i>, <i>RIGHT</i>, <i>TOP-LEFT</i>, <i>TOP-RIGHT</i>, <i>BOTTOM-RIGHT</i> or <i>BOTTOM-LEFT</i>.
     */
    public void setSelectedResourcePosition(String position)
    {
        this._selectedResourcePosition = position;
    }

    /**
     * Establish the rendering style to be applied when features are selected.
     * @param selectedStyle Paint object defining the style applied when features are selected.
     */
    public void setSelectedStyle(Paint selectedStyle)
    {
        this._selectedStyle = selectedStyle;
    }

    /**
     * Establish the rendering styles used when selecting features at different scales.
     * @param selectedStylePerScaleList List of Paint objects defined with the styles to be used in addition to the default value.
     */
    public void setSelectedStylePerScaleList(NameValueList selectedStylePerScaleList)
    {
        this._selectedStylePerScaleList = selectedStylePerScaleList;
    }

    /**
     * Establish the rendering styles used when selecting features at different map-zoom levels.
     * @param selectedStylePerZoomLevelList List of Paint objects defined with the styles to be used in addition to the default value.
     */
    public void setSelectedStylePerZoomLevelList(NameValueList selectedStylePerZoomLevelList)
    {
        this._selectedStylePerZoomLevelList = selectedStylePerZoomLevelList;
    }

    /**
     * Establish the default rendering style.
     * @param style Paint object defining the style used by default to render features of the specified type.
     */
    public void setStyle(Paint style)
    {
        this._style = style;
    }

    /**
     * Establish the rendering styles used for different scales.
     * @param stylePerScaleList List of Paint objects defined with the styles to be used in addition to the default value.
     */
    public void setStylePerScaleList(NameValueList stylePerScaleList)
    {
        this._stylePerScaleList = stylePerScaleList;
    }

    /**
     * Establish the rendering styles used for different map-zoom levels.
     * @param stylePerZoomLevelList List of Paint objects defined with the styles to be used in addition to the default value.
     */
    public void setStylePerZoomLevelList(NameValueList stylePerZoomLevelList)
    {
        this._stylePerZoomLevelList = stylePerZoomLevelList;
    }

    /**
     * Establish the priority in touch detection of the client feature based on whether its border is used or not.
     * @param touchPriority Priority value of the client feature.
     */
    public void setTouchPriority(Feature.TouchPriority touchPriority)
    {
        this._touchPriority = touchPriority;
    }
    
    /**
     * Set the tolerance used when detecting touches on features of this type.
     * @param touchingTolerance Touching tolerance value.
     */
    public void setTouchingTolerance(Integer touchingTolerance)
    {
        this.touchingTolerance = touchingTolerance;
    }
}
