/*
 * Lays out a row of graphic tools in a bar kept outside the map, each placed to the right of the
 * one added before it. Tools are collected with addTool, then setParentView attaches them all
 * through generateView and, when none of them starts activated, activates the default tool. A tab
 * group set later registers tab-change listeners on the buttons that ask to be deactivated when
 * tabs change.
 */
package com.android.gsl_map_lib.tool;

import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.android.gsl_map_lib.Map;

import java.util.ArrayList;

public class ToolBar extends OutOfMapBar
{
    private ArrayList<GraphicTool> _toolList = new ArrayList<GraphicTool>();
    private int _defaultSelected=-1;
    private int _toolsSpace=0;
    private int _toolsTopMargin=0;
    private int _toolsLeftMargin=0;
    private TabGroup _tabGroup=null;
    
    public ToolBar() {}

    
	public ToolBar(boolean doubleSided)
    {
	    super(doubleSided);
    }

    /**
     * Spacing, top margin and left margin are read now, so their setters must run before the tools
     * are added. Only the first tool gets the left margin; each later one is anchored RIGHT_OF the
     * id the previous tool reports at this moment.
     */
    public void addTool(GraphicTool t) 
    {
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);       
        if (_toolList.size() > 0)
        {
            layoutParams.addRule(RelativeLayout.RIGHT_OF,_toolList.get(_toolList.size() - 1).getId());
        }
        else
        {
            layoutParams.leftMargin = _toolsLeftMargin;
        }
        
        layoutParams.rightMargin=_toolsSpace;
        layoutParams.topMargin = _toolsTopMargin;
        t.setParams(layoutParams);
        
        _toolList.add(t);
    }

    /**
     * Returns at the first activated tool; an empty bar gives false.
     */
    public boolean anyToolSelected()
	{
		for (int i=0;i<_toolList.size();i++)
            if (_toolList.get(i).isActivated())
                return true;
		
		return false;
	}

    @Override
	public void asignToMap(Map _map)
	{
	    super.asignToMap(_map);
	}

    public void clearToolList()
    {
        _toolList.clear();
    }

    public void generateView()
    {
    	boolean anyToolActivated = false;
    	
    	// Nothing is built while _view is null.
    	if (_view != null)
    	{
	        for (int i=0;i<_toolList.size();i++)
	        {
	            _toolList.get(i).setParentView(_view);
	            if (anyToolActivated || _toolList.get(i).isControlActivated())
	            {
	            	anyToolActivated = true;
	            }
	
	        }
	        
	        // For example, with three tools, none activated and _defaultSelected at 1, the second
	        // tool has its controls activated; an index of -1 or past the end leaves all of them
	        // off.
	        if (!anyToolActivated && _defaultSelected >= 0 && _defaultSelected < _toolList.size())
            {
        		_toolList.get(_defaultSelected).activateControls();
            }
    	}
    }
    
    public int getNumTools()
	{
    	return _toolList.size();
	}

	public TabGroup getTabGroup() 
	{
		return _tabGroup;
	}

	public GraphicTool getTool(int index)
    {
    	if (index >= 0 && index < _toolList.size())
    	{
        	return _toolList.get(index);
    	}
    	else 
    	{
    		return null;
    	}
    }
    
    public GraphicTool getToolListElement(int i)
    {
    	// Only the upper bound is checked, so a negative index reaches ArrayList.get and throws
    	// IndexOutOfBoundsException.
    	if(i<_toolList.size())
    		return _toolList.get(i);
    	return null;
    }
    
    public int getToolListSize()
    {
    	return _toolList.size();
    }
    
    public void removeTool(GraphicTool tool)
    {
    	int index = _toolList.indexOf(tool);
    	if (index >= 0)
    	{
    		_toolList.remove(_toolList.get(index));
    	}
    }

	public void setDefaultSelected(int index)
	{
		_defaultSelected = index;
	}

    @Override
    public void setParentView(ViewGroup view, ViewGroup.LayoutParams layoutParams) 
    {
        super.setParentView(view, layoutParams);
        // Tools must be added before this call, since generateView attaches only the tools already
        // in the list.
        generateView();
    }

	public void setTabGroup(TabGroup tabGroup)
	{
		// Only the first non-null group is kept; later calls are ignored, and tools added
		// afterwards are never registered.
		if (_tabGroup == null)
		{
			_tabGroup = tabGroup;
			int tools = _toolList.size(); 
			for (int i=0;i<tools; i++)
			{
				if (_toolList.get(i) instanceof Button)
				{
					if (((Button)_toolList.get(i)).isDeactivateOnTabChange())
					{
						_tabGroup.getEvents().register((Button)_toolList.get(i), "tabselected");
						_tabGroup.getEvents().register((Button)_toolList.get(i), "tabunselected");
					}
				}
				else if (_toolList.get(i) instanceof DesplegableButton)
				{
					if (((DesplegableButton)_toolList.get(i)).isDeactivateOnTabChange())
					{
						_tabGroup.getEvents().register((DesplegableButton)_toolList.get(i), "tabselected");
						_tabGroup.getEvents().register((DesplegableButton)_toolList.get(i), "tabunselected");
					}
				}
			}
		}
		
	}

	public void setToolSelected(int index)
	{
		if (_toolList.size() > 0 && index >= 0 && index < _toolList.size())
        {
    		_toolList.get(index).activateControls();
        }
	}
    
    public void setToolsLeftMargin(int marginLeft)
    {
    	_toolsLeftMargin=marginLeft;
    }
    
    
    public void setToolsSpace(int space)
    {
    	_toolsSpace=space;
    }
    
    public void setToolsTopMargin(int marginTop)
    {
    	_toolsTopMargin=marginTop;
    }

  
}
