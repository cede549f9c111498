/*
 * Asks the system LocationManager for updates from every provider and passes each fix on to
 * registered GeoManagerI listeners. startLocationing reads the provider list, posts a 30-second
 * timeout on a Handler, then requests updates from each provider. If no fix has arrived when the
 * timeout runs, updates are removed and every listener gets onTimeout. onLocationChanged sets the
 * first-update flag, stores the fix in m_lastLocation and notifies listeners. stopLocationing
 * removes updates and any pending timeout. Listener access is guarded by synchronizing on the list
 * itself.
 */
package com.calmevel.common.Geo;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;

import java.util.ArrayList;
import java.util.List;

public class GeoManager implements LocationListener
{
	public interface GeoManagerI
	{
		void onTimeout();
		void onLocationChanged(Location location);
	}
	
	/**
	 * Most recent fix; stays null until the first update arrives.
	 */
	public Location m_lastLocation = null;
	
	private List<GeoManagerI> m_callbacks = new ArrayList<GeoManagerI>();
	private Context m_context = null;
	private LocationManager m_locationManager = null;
	private List<String> m_providers = new ArrayList<String>();
	/**
	 * Once set it is never cleared here, so after any fix a later timeout does nothing.
	 */
	private boolean m_bReceivedFirstUpdate = false;	
	// runs the timeout, which stopLocationing cancels
	private Handler m_timeoutHandler = null;
	
	public GeoManager(Context context)
	{
		m_context = context;
	}
	
	public void addCallback(GeoManagerI callback)
	{
		synchronized (m_callbacks)
		{
			// Adding the same listener twice is ignored, so each listener is called once per
			// event.
			if (m_callbacks.contains(callback) == false)
			{
				m_callbacks.add(callback);
			}
		}
	}
	
	public void removeCallback(GeoManagerI callback)
	{
		synchronized (m_callbacks)
		{
			m_callbacks.remove(callback);
		}
	}
	
	public void clearCallbacks()
	{
		synchronized(m_callbacks)
		{
			m_callbacks.clear();
		}
	}
	
	@SuppressWarnings("deprecation")
	public boolean startLocationing()
	{
		boolean bSuccess = false;
		
		if (m_context != null)
		{
			m_locationManager = (LocationManager) m_context.getSystemService(Context.LOCATION_SERVICE);
			
			if (m_locationManager != null)
			{
				// Passing false returns all known providers, enabled or not; disabled ones may
				// throw below and are skipped.
				m_providers = m_locationManager.getProviders(false);
				
				Criteria criteria = new Criteria();
				criteria.setAccuracy(Criteria.ACCURACY_COARSE);
				criteria.setPowerRequirement(Criteria.POWER_LOW);
				
				// A Handler created this way binds to the calling thread's Looper, so
				// startLocationing must run on a thread that has one.
				final Handler handler = new Handler();
				m_timeoutHandler = handler;
				handler.postDelayed(new Runnable()
				{
					public void run()
					{
						handler.removeCallbacks(this);
						// The timeout acts only if no fix came in within 30000 ms; otherwise it
						// just ends.
						if (m_bReceivedFirstUpdate == false)
						{
							m_locationManager.removeUpdates(GeoManager.this);
							
							synchronized(m_callbacks)
							{
								for(GeoManagerI callback: m_callbacks)
								{
									callback.onTimeout();
								}
							}
						}
					}
				}, 30000);
				
				boolean bOneStarted = false;
				for(String sProvider: m_providers)
				{
					try
					{
						// Minimum interval 60000 ms and minimum movement 2000 m between updates; a
						// provider that throws is caught and the loop goes on to the next.
						m_locationManager.requestLocationUpdates(sProvider, 60000, 2000, this);
						if (bOneStarted == false)
						{
							bOneStarted = true;
						}
					}
					catch(Exception e) {}
				}
				
				// Success needs at least one accepted request; with an empty provider list this
				// returns false, though the timeout has already been posted.
				if (bOneStarted)
				{
					bSuccess = true;
				}
			}
		}
		return bSuccess;
	}
	
	public void stopLocationing()
	{
		if (m_locationManager != null)
		{
			m_locationManager.removeUpdates(this);
		}
		// no timeout after the stop
		if (m_timeoutHandler != null)
		{
			// A null token removes everything posted to this handler, including the pending
			// timeout.
			m_timeoutHandler.removeCallbacksAndMessages(null);
		}
	}
	
	@Override
	public void onLocationChanged(Location location)
	{
		if (m_bReceivedFirstUpdate == false)
		{
			m_bReceivedFirstUpdate = true;
		}
		m_lastLocation = location;
		synchronized (m_callbacks)
		{
			// Listeners run while the lock is held and the list is being iterated, so they must
			// not add or remove callbacks from inside this call.
			for(GeoManagerI callback: m_callbacks)
			{
				callback.onLocationChanged(location);
			}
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
