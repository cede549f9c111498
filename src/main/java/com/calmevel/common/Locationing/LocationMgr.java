/*
 * Starts location requests when a listener is added and stops them when the last one is removed. A
 * non-null m_locationManager marks an active request. The first addCallback without one fetches
 * the manager, posts a five-minute timeout and asks the network and GPS providers for updates.
 * Each fix sets m_bUpdateReceived and goes to every listener. If no fix arrives in time, updates
 * stop, the manager reference is cleared and listeners get notifyTimeout, so the next addCallback
 * starts a fresh request.
 */
package com.calmevel.common.Locationing;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;

import java.util.ArrayList;
import java.util.List;

public class LocationMgr implements LocationListener
{
	public interface LocationMgrI
	{
		void notifyTimeout();
		void onLocationChanged(Location location);
	}	
	
	private Context m_context = null;
	private LocationManager m_locationManager;
	private boolean m_bUpdateReceived = false;
	// runs the timeout of the current request, which removing the last callback cancels
	private Handler m_timeoutHandler = null;
	/**
	 * The list has no locking, so adds, removes and the location and timeout callbacks are
	 * expected to run on the same thread.
	 */
	List<LocationMgrI> m_callbacks = new ArrayList<LocationMgrI>();
	
	public LocationMgr(Context context)
	{
		m_context = context;
	}
	
	@SuppressWarnings("deprecation")
	public void addCallback(LocationMgrI callback)
	{
		// Duplicates are not filtered; a listener added twice is notified twice and needs two
		// removals.
		m_callbacks.add(callback);
		// Only an add made while no request is active starts one; later adds just join the list.
		if (m_locationManager == null)
		{
			m_locationManager = (LocationManager) m_context.getSystemService(Context.LOCATION_SERVICE);
			if (m_locationManager != null)
			{
				Criteria criteria = new Criteria();
				criteria.setAccuracy(Criteria.ACCURACY_COARSE);
				criteria.setPowerRequirement(Criteria.POWER_LOW);				
				
				// The Handler needs a Looper on the calling thread. Each request waits for a fix
				// of its own.
				m_bUpdateReceived = false;
				final Handler handler = new Handler();
				m_timeoutHandler = handler;
				handler.postDelayed(new Runnable()
				{
					public void run()
					{
						if (m_bUpdateReceived == false)
						{
							// The updates stop, and clearing the reference lets the next addCallback
							// start a new request and a new timer.
							m_locationManager.removeUpdates(LocationMgr.this);
							m_locationManager = null;
							handler.removeCallbacks(this);
							// Listeners stay registered after a timeout and are told of it one by
							// one.
							for(LocationMgrI callback: m_callbacks)
							{
								callback.notifyTimeout();
							}
						}
					}
				}, 300000);
				
				try
				{
					// 300000 ms is five minutes between updates, with 10000 m minimum movement;
					// both requests share one try, so if the network request throws, GPS is never
					// requested.
					m_locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 300000, 10000, this);
					m_locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 300000, 10000, this);
				}
				catch(Exception e)
				{
					
				}
			}
		}
	}
	
	public void removeCallback(LocationMgrI callback)
	{
		m_callbacks.remove(callback);
		// Updates stop only when the list becomes empty while a request is active;
		// m_timeoutHandler is always set in that case, because both are assigned together in
		// addCallback.
		if (m_callbacks.size() == 0 && m_locationManager != null)
		{
			m_locationManager.removeUpdates(this);
			m_locationManager = null;
			m_timeoutHandler.removeCallbacksAndMessages(null);
		}
	}

	@Override
	public void onLocationChanged(Location location)
	{
		// The flag stays true until the next request resets it, so the current timeout will not
		// fire.
		m_bUpdateReceived = true;
		for(LocationMgrI callback: m_callbacks)
		{
			callback.onLocationChanged(location);
		}
	}

	@Override
	public void onProviderDisabled(String provider)
	{
		
	}

	@Override
	public void onProviderEnabled(String provider)
	{
		
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras)
	{
		
	}
	
}
