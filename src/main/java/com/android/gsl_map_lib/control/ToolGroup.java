package com.android.gsl_map_lib.control;

import com.android.gsl_map_lib.ActionListener;
import com.android.gsl_map_lib.Control;
import com.android.gsl_map_lib.Event;
import com.android.gsl_map_lib.Map;
import com.android.gsl_map_lib.Tool;
import com.android.gsl_map_lib.tool.GraphicTool;

import java.util.ArrayList;

/**
 * Class ToolGroup <br/>
 * This class represents a group of tools and
 * works like an interface to manage associated visual objects as one,
 * automatically dealing with the changes caused by controls' activations/deactivations
 * or due to map changes along the application's life.
 * Currently the only tools that this class works as interface for are graphic tools.
 */
public class ToolGroup extends Control {
    /**
     * The list of tools
     */
    protected ArrayList<Tool> _toolList = new ArrayList<Tool>();

    /**
     * If true, will bring the graphic tools' images to front every time an element is added to the map view overlay
     */
    protected boolean _alwaysOnTop = true;

    /**
     * Default constructor
     */
    public ToolGroup() {
        _isToggle = true;
    }

    /**
     * Constructor
     *
     * @param toolList The list of tools to add to the group
     */
    public ToolGroup(ArrayList<Tool> toolList) {
        _toolList = toolList;
        _isToggle = true;
    }

    /**
     * Constructor
     *
     * @param visible Sets the visibility of the control
     */
    public ToolGroup(boolean visible) {
        super(visible);
        _isToggle = true;
    }

    /**
     * Constructor
     *
     * @param visible  Sets the visibility of the control
     * @param toolList The list of tools to add to the group
     */
    public ToolGroup(boolean visible, ArrayList<Tool> toolList) {
        super(visible);
        _toolList = toolList;
        _isToggle = true;
    }

    /**
     * Activates the control<br/>
     * When activated, the visual objects of all the graphic tools of the group are made visible
     * (It is obvious to assume that only graphic tools have visual objects linked to them)
     */
    @Override
    public void activate() {
        super.activate();
        int size = _toolList.size();
        for (int i = 0; i < size; ++i) {
            Tool t = _toolList.get(i);
            if (t instanceof GraphicTool) {
                ((GraphicTool) t).setVisibility(true);
            }
        }
    }

    /**
     * Deactivates the control<br/>
     * When deactivated, the visual objects of all the graphic tools of the group are made invisible
     * (It is obvious to assume that only graphic tools have visual objects linked to them)
     */
    @Override
    public void deactivate() {
        super.deactivate();
        int size = _toolList.size();
        for (int i = 0; i < size; ++i) {
            Tool t = _toolList.get(i);
            if (t instanceof GraphicTool) {
                ((GraphicTool) t).setVisibility(false);
            }
        }
    }

    /**
     * Inserts a new tool into the group.<br/>
     * If not already present, the tool is added to the list.
     * If a map is set and the tool is a graphic tool, its visibility follows the control's active state
     *
     * @param t The tool to be added to the group
     */
    public void insertTool(Tool t) {
        if (_toolList.indexOf(t) < 0) {
            _toolList.add(t);

            if (_map != null) {
                if (t instanceof GraphicTool) {
                    ((GraphicTool) t).setVisibility(_active);
                }
            }
        }
    }

    /**
     * Sets the "always on top" property of the group tools
     *
     * @param bOnTop The value to be set
     */
    public void setAlwaysOnTop(boolean bOnTop) {
        _alwaysOnTop = bOnTop;
    }

    /**
     * The map attached to the control.<br/>
     * In this override, if the "always on top" property is true, the images of each GraphicTool
     * of the group are brought to front when an object is overlayed.
     *
     * @param map The map to attach to the control
     */
    @Override
    public void setMap(Map map) {
        super.setMap(map);

        if (_alwaysOnTop) {
            ActionListener listener = new ActionListener() {

                @Override
                public boolean actionPerformed(Event evt) {

                    if (evt.getType().compareTo("addoverlayedelement") == 0) {
                        int size = _toolList.size();
                        for (int i = 0; i < size; ++i) {
                            Tool t = _toolList.get(i);
                            if (t instanceof GraphicTool) {
                                ((GraphicTool) t).getImageView().bringToFront();
                            }
                        }
                    }
                    return false;
                }

            };
            _map.getEvents().register(listener, "addoverlayedelement");
        }
    }
}
