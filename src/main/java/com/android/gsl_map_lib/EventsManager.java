/*
 * Keeps listeners in a list parallel to their event types, so each index pairs one listener with
 * the type it was registered for. trigger calls the matches for an event's type in registration
 * order until one returns true. The unregister methods remove pairs from both lists together.
 */
package com.android.gsl_map_lib;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * This class handles the events generated in the MAP
 */

public class EventsManager {
	/**
	 * Guarded, together with _eventTypeList, by locking this list; both lists must stay the same
	 * length.
	 */
	private ArrayList<ActionListener> _listeners = new ArrayList<ActionListener>();
	
	private ArrayList<String> _eventTypeList = new ArrayList<String>();
	
	public void destroy(){
		unregisterAll();
		_listeners = null;
		_eventTypeList = null;
	}
	
	/**
	 * Registering the same listener twice adds two pairs, so it is called twice per event.
	 */
	public void register(ActionListener l, String eventType){
		
		synchronized(_listeners){
			_listeners.add(l);
			_eventTypeList.add(eventType);
		}
	}
	
	/**
	 * Dispatches the event to the listeners registered for its type, in registration order
	 * @param evt Event to dispatch
	 * @return True if a listener consumed the event, which stops the dispatch; false otherwise
	 */
	public boolean trigger(Event evt){
		boolean handled = false;
		
		synchronized(_listeners){
			try {
				String eventType = evt.getType();
				int index = _eventTypeList.indexOf(eventType);
				
				if(index >-1 && index < _listeners.size()){
					if(_listeners.get(index) != null){
							try {
								// A listener that throws is logged and counts as not having
								// handled the event.
								handled = _listeners.get(index).actionPerformed(evt);
							} 
							catch (Exception e) {
								e.printStackTrace();
								if(e.getMessage() != null) Log.e("[EventsManager]", evt.getType() + ": " + e.getMessage());
								else Log.e("[EventsManager]", evt.getType() + ": Unspecified error.");
							} 
						
						if(!handled && (index < (_listeners.size()-1))){
							// Searches only past the last called index; the sublist offset is
							// added to currIndex to get an absolute position.
							List<String> subList = _eventTypeList.subList(index+1, _eventTypeList.size());
							int currIndex = index + 1;
							// For types [a, b, a] with a first at 0, sublist [b, a] yields 1, so
							// listener 2 is called. currIndex then becomes 3, and the check 1+3 <
							// 3 fails, ending the loop.
							while((index = subList.indexOf(eventType)) > -1 && ((index+currIndex) < _listeners.size())){
								currIndex = index + currIndex;
								
								try {
									if(handled = _listeners.get(currIndex).actionPerformed(evt)){
										break;
									}
								} catch (Exception e) {
									e.printStackTrace();
									if(e.getMessage() != null) Log.e("[EventsManager]", evt.getType() + ": " + e.getMessage());
									else Log.e("[EventsManager]", evt.getType() + ": Unspecified error.");
								}
								
								currIndex += 1;
								if((index>-1) && ((currIndex) < (_listeners.size()))) subList = _eventTypeList.subList(currIndex, _eventTypeList.size());
							}
						}
					}
				}
			} 
			catch (Exception e) {
				e.printStackTrace();
				if(e.getMessage() != null) Log.e("[EventsManager]", e.getMessage());
				else Log.e("[EventsManager]", evt.getType() + ": Unspecified error.");
				return false;
			}
		}
		
		return handled;
	}
	
	public void unregister(ActionListener listener){
		synchronized(_listeners){
			int index = -1;
			// Removes every pair holding this listener, whatever its event type.
			while((index = _listeners.indexOf(listener)) >=0){
				_listeners.remove(index);
				_eventTypeList.remove(index);
			}
		}
	}
	
	public void unregister(ActionListener listener, String eventType){
		synchronized(_listeners){
			if(_listeners.indexOf(listener)>=0){
				List<Integer> removeIndexes = new ArrayList<Integer>();
	
				// Indexes are gathered from the end, so removing the higher ones first keeps the
				// lower ones valid; matches at 1 and 3 are removed as 3, then 1.
				for(int i=_listeners.size()-1; i>=0; i--){
					if(_listeners.get(i).equals(listener) && _eventTypeList.get(i).equals(eventType)) removeIndexes.add(i);
				}
				
				for(int k: removeIndexes){
					_listeners.remove(k);
					_eventTypeList.remove(k);
				}
				
				removeIndexes.clear();
			}
		}
	}
	
	public void unregisterAll(){
		synchronized(_listeners){
			if(_listeners != null){
				_listeners.clear();
				_eventTypeList.clear();
			}
		}
	}
}
