package com.android.gsl_map_lib.tool;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.android.gsl_map_lib.Event;
import com.android.gsl_map_lib.EventsManager;

import java.util.ArrayList;

/**
 * TabGroup
 * 
 * Tab Group
 * 
 */
public class TabGroup extends OutOfMapBar {
	
	private ArrayList<ImageView> _tabViewList = new ArrayList<ImageView>();
	
	private ArrayList<Integer> _stableTabResourceList = new ArrayList<Integer>();
	private ArrayList<Integer> _selectedTabResourceList = new ArrayList<Integer>();
	
	private int _defaultSelectedTab = 0;
	private int _selectedTab = -1; // 0-based
	
	private boolean _alignTabsToTop = false;

	//Manages the events
	private EventsManager _events = new EventsManager();
	
	/**
	 * Creates a view
	 * 
	 * @param i Index
	 */
	private void _createTab(int i) {
	
		if(i == _tabViewList.size()){
			
			ImageView tab = new ImageView(_view.getContext());
			tab.setId((int)(Math.random()*10000000));
			tab.setImageResource(_stableTabResourceList.get(i));
			tab.setAdjustViewBounds(true);
			
			tab.setOnTouchListener(new View.OnTouchListener() {				
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (event.getAction() == MotionEvent.ACTION_UP) {
						selectTab(_tabViewList.indexOf(v));
					}					
					return true;
				}
			});
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			if (i > 0) {
				params.addRule(RelativeLayout.RIGHT_OF,_tabViewList.get(i-1).getId());
			}
			if(!_alignTabsToTop){
				params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			}
			_tabViewList.add(tab);
			_view.addView(tab, params);
		
		}

	}
	
	/**
	 * Adds a tab
	 * 
	 * @param touchIconResource stable resource
	 * @param selectedIconResource selected resource
	 */
	public void addTab(int touchIconResource, int selectedIconResource) {
		_stableTabResourceList.add(touchIconResource);
		_selectedTabResourceList.add(selectedIconResource);
		
		if(_view != null) {
			_createTab(_stableTabResourceList.size()-1);
		}
	}	
	
	/**
	 * Deselect a tab
	 * 
	 * @param t Tab index
	 */
	public void deselectTab(int t) {		
		_tabViewList.get(t).setImageResource(_stableTabResourceList.get(t));
		_events.trigger(new Event("tabunselected", Integer.valueOf(t)));
	}
	
	/**
	 * Gets the events manager
	 * 
	 * @return EventManager
	 */
	public EventsManager getEvents() {
		return _events;
	}
	
	/**
	 * Selects a tab
	 * 
	 * @param t tab index
	 */
	public void selectTab(int t) {
		if (t == _selectedTab) {
			return;
		}else {
			// De-select last tab
			if (_selectedTab >= 0) {
				deselectTab(_selectedTab);
			}
		}

		_selectedTab = t;

		if (_selectedTab >= 0) {
			_tabViewList.get(_selectedTab).setImageResource(_selectedTabResourceList.get(_selectedTab));
		}

		_events.trigger(new Event("tabselected", Integer.valueOf(_selectedTab)));
	}
	
	/**
	 * Sets if the tabs are aling to top
	 * 
	 * @param b aligntotop
	 */
	public void setAsignTabsToTop(boolean b){
		_alignTabsToTop = b;
	}

	/**
	 * Creates and sets the parent view
	 * 
	 * @see com.android.gsl_map_lib.tool.OutOfMapBar#setParentView(android.view.ViewGroup, ViewGroup.LayoutParams)
	 */
	public void setParentView(ViewGroup vg, ViewGroup.LayoutParams params) {
		super.setParentView(vg, params);
		for (int i = 0; i < _stableTabResourceList.size(); i++) {
			_createTab(i);
		}

		if (_tabViewList.size() > 0) {
			selectTab(Math.max(_defaultSelectedTab, 0));
		}
	}
	
}
