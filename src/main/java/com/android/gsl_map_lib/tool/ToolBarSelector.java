/*
 * Stacks several ToolBar views in one frame under a row of tabs and shows the one whose tab is
 * selected. Toolbars and their tabs are added first. asignToMap then builds the frame, attaches
 * every toolbar hidden, places the TabGroup above it, subscribes to its tabselected and
 * tabunselected events and picks a starting tab. actionPerformed turns those events into
 * showToolBar and hideToolBar calls by tab index, so list order must match tab order. Tab height,
 * colors and the default tab only matter if set before asignToMap.
 */
package com.android.gsl_map_lib.tool;

import android.graphics.Color;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.android.gsl_map_lib.ActionListener;
import com.android.gsl_map_lib.Event;
import com.android.gsl_map_lib.Map;

import java.util.ArrayList;

public class ToolBarSelector extends OutOfMapBar implements ActionListener
{
	private ArrayList<ToolBar> _toolBarList = new ArrayList<ToolBar>();
	private TabGroup _myTabGroup=new TabGroup();
	/**
	 * The one-argument addToolBar passes this as both text and icon resource;
	 * setDefaultTabResource only affects tabs added after it.
	 */
	private int _defaulTabtResource=-1;
	
	private int _tabHeight=50;
	
	private int _defaultSelectedTab = 0;
	
		
	private int _tabGroupBgColor=Color.parseColor("#000000");
	
	
	public ToolBarSelector()
	{
		
	}
	
	public void addToolBar(ToolBar newToolBar)
	{
		_toolBarList.add(newToolBar);
		// Adding the tab in the same call keeps tab i paired with _toolBarList index i.
		_myTabGroup.addTab(_defaulTabtResource, _defaulTabtResource);
		newToolBar.setTabGroup(_myTabGroup);
	}
	
	public void addToolBar(ToolBar newToolBar, int textResouce, int iconResource)
	{

		_toolBarList.add(newToolBar);
		_myTabGroup.addTab(textResouce, iconResource);
		newToolBar.setTabGroup(_myTabGroup);
	}
	
	@Override
	public void asignToMap(Map map)
	{

		super.asignToMap(map);
		
		if (_view != null)
		{

			
			FrameLayout fl=new FrameLayout(_view.getContext());
			fl.setBackgroundColor(_bgColor);
			fl.setId(android.R.id.tabcontent);
			RelativeLayout.LayoutParams params=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			// Leaves room at the top of the bar for the tab row, which is given this same height.
			params.topMargin=_tabHeight;
			_view.addView(fl, params);
			

			for (int i=0;i<_toolBarList.size();i++)
			{
				_toolBarList.get(i).setParentView(fl, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
				_toolBarList.get(i)._view.setVisibility(View.INVISIBLE);
			}

			RelativeLayout.LayoutParams tabGroupParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			tabGroupParams.height=_tabHeight;
			_myTabGroup.setBgColor(_tabGroupBgColor);
			_myTabGroup.setParentView(_view,tabGroupParams);
			// Registering before the initial selection lets that selection reach actionPerformed
			// and show its toolbar.
			_myTabGroup.getEvents().register(this, "tabselected");
			_myTabGroup.getEvents().register(this, "tabunselected");
			

			
			// With three toolbars and a default of 5, the else branch selects tab 0. With no
			// toolbars, no tab is selected.
			if (_defaultSelectedTab >= 0 && _defaultSelectedTab < _toolBarList.size())
	        {

				
	        	_myTabGroup.selectTab(-1);
	        	_myTabGroup.selectTab(_defaultSelectedTab);
	        	
	        }
	        else if (_toolBarList.size() > 0)
	        {

	        	_myTabGroup.selectTab(-1);
	        	_myTabGroup.selectTab(0);
	        }
	       
			
		}
		
	}
	
	@Override
	public boolean actionPerformed(Event event) 
	{
		if (event != null)
		{
			if (event.getType().compareTo("tabselected") == 0)
			{
				// The event object is taken as the tab index and unboxed from Integer, so a null
				// object would throw here.
				showToolBar((Integer)event.getObject());
			}
			else if (event.getType().compareTo("tabunselected") == 0)
			{
				hideToolBar((Integer)event.getObject());
			}
				
		}
		return false;
	}

	public TabGroup getTabGroup()
	{
		return _myTabGroup;
	}
	
	public View getView()
	{
		return _view;
	}

	public void hideToolBar(int tabIdx) 
	{
		// Out-of-range indexes, including -1, are ignored, as in showToolBar.
		if (tabIdx >= 0 && tabIdx < _toolBarList.size())
			_toolBarList.get(tabIdx)._view.setVisibility(View.INVISIBLE);
	}

	
	public void setDeafaultSelectedTab(int deafaultSelectedTab)
	{
		_defaultSelectedTab = deafaultSelectedTab;
	}
	
	public void setDefaultTabResource(int defaulTabtResource) 
	{
		this._defaulTabtResource = defaulTabtResource;
	}
	
	
	
	
public void setTabGroupBgColor(int tabGroupBgColor) {
		_tabGroupBgColor = tabGroupBgColor;
	}

	public void setTabHeight(int tabHeight) 
	{
		this._tabHeight = tabHeight;
	}

	public void showToolBar(int tabIdx) 
	{
		if (tabIdx >= 0 && tabIdx < _toolBarList.size())
			_toolBarList.get(tabIdx)._view.setVisibility(View.VISIBLE);
	}

	
	
	

	
	
}
