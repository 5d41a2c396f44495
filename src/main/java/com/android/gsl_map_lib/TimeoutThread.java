/*
 * Background countdown that calls the map's _requestsTimeOut when the given time runs out, unless
 * terminateThread stops it first. The time is in milliseconds, since it is spent in Thread.sleep.
 * It sleeps in steps that are a percentage of the total, 40 by default, and drops its map
 * reference when run ends.
 */
package com.android.gsl_map_lib;

import android.util.Log;

public class TimeoutThread extends Thread {
	
	protected int _timeOutCount = 0;
	protected int _timeOutStep = 0;
	protected Map _map = null;
	protected boolean _terminated = false;
	protected int _waitPercentage = 40;
	
	public TimeoutThread( Map map, int timeOutCount )
	{
		super();
		this.setName("LoadLayerTimeOutThread_" + this.getId());
		this._map = map;
		this._timeOutCount = timeOutCount;
		// With a count of 1000 at 40%, the step is 400, and the loop sleeps three times: 1000 to
		// 600 to 200 to -200. The timeout therefore fires after 1200 ms.
		this._timeOutStep = (int)Math.round((double)timeOutCount * this.getWaitPercentage());
		this._terminated = false;	
	}
	
	private double getWaitPercentage()
	{
		return ((double)this._waitPercentage / 100);
	}
	
	public void clearThread()
	{
		this._map = null;
		try
		{
			this.finalize();
		}
		catch(Throwable t)
		{
			Log.e("[TimeoutThread]", "Error on clear Thread");
			t.printStackTrace();
		}
		
	}
	
	public boolean isTerminated()
	{
		return this._terminated;
	}
	
	public void run()
	{
		if( this._map != null )
		{
			try
			{
				// A count of zero or less skips the loop, so the timeout fires at once.
				while( this._timeOutCount > 0 && !this._terminated )
				{
					Thread.sleep(this._timeOutStep);
					this._timeOutCount -= this._timeOutStep;
				}
				
				// A termination during a sleep throws past this call; the flag check covers a
				// termination that lands after the last sleep returns.
				if( !this._terminated )
					this._map._requestsTimeOut();
			}
			catch (InterruptedException e)
			{
				// Agregado para que no lance excepcion cuando se interrumpe el hilo
			}
		
		}
		this.clearThread();
	
	}
	
	/**
	 * Accepts 1 to 100 and recomputes the step from the count still remaining, which shrinks while
	 * run is looping.
	 */
	public void setWaitPercentage( int percentage )
	{
		if(percentage > 0 && percentage <= 100)
		{
			this._waitPercentage = percentage;
			this._timeOutStep = (int)Math.round((double)this._timeOutCount * this.getWaitPercentage());
		}
		else
		{
			Log.e("[TimeoutThread]","Wrong percentage value: " + percentage);
		}
	}
	
	/**
	 * The interrupt wakes a pending sleep, so the thread ends without waiting out the step; run
	 * discards the resulting InterruptedException.
	 */
	public void terminateThread()
	{
		this._terminated = true;
		this.interrupt();
	}

}
