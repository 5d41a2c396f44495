package com.android.gsl_map_lib;

public interface ActionListener {

    /**
     *
     * @param evt [Event] event to be triggered
     * @return True if the event is consumed and must not reach other listeners, false otherwise
     */
	public boolean actionPerformed(Event evt);

}
