/*
 * Static helpers for the client. They find OSGi component factories through this class's own
 * bundle context, format durations and elapsed times as English text, and translate user status
 * names through a ClientRootUI. timeAgo builds on timeSince, which measures against the current
 * clock.
 */
package com.evleren.panel.client;

import com.evleren.panel.lib.core.model.User;
import com.evleren.panel.lib.core.model.UserStatus;

import java.util.Collection;
import java.util.Date;

import org.osgi.framework.BundleContext;
import org.osgi.framework.Filter;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.service.component.ComponentFactory;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

public class ClientUtils {
	/**
	 * name is an OSGi filter string; bad syntax is rethrown as IllegalArgumentException. Returns
	 * null when nothing matches, and with several matches takes whichever reference the collection
	 * yields first.
	 */
	public static ComponentFactory loadFactory( String name ) {
    	BundleContext context = FrameworkUtil.getBundle( ClientUtils.class ).getBundleContext();
    	Collection<ServiceReference<ComponentFactory>> services;
    	try {
			services = context.getServiceReferences( ComponentFactory.class, name );
		} catch (InvalidSyntaxException e) {
			throw new IllegalArgumentException( "Exception loading factory:", e );
		}
    	if( services.size() == 0 ) {
    		return null;
    	}
    	ServiceReference<ComponentFactory> ref = services.iterator().next();
    	return context.getService(ref);
    }
	
	/**
	 * Formats seconds as [HH:]MM:SS. The hour part is dropped when zero and is not capped at 24.
	 * For example, 3725 gives 1 h 2 min 5 s, "01:02:05", and 65 gives "01:05".
	 */
	public static String formatTime( long secondsAbsolute ) {
		long sec = secondsAbsolute % 60;
		long min = (secondsAbsolute / 60) % 60;
        long hour = secondsAbsolute / 3600;
        
        String strSec = null;
        if( sec < 10 ) {
        	strSec = "0" + String.valueOf( sec );
        }
        else {
        	strSec = String.valueOf( sec );
        }
        
        String strMin = null;
        if( min < 10 ) {
        	strMin = "0" + String.valueOf( min ) + ":";
        }
        else {
        	strMin = String.valueOf( min ) + ":";
        }
        
        String strHr = null;
        if( hour == 0 ) {
        	strHr = "";
        }
        else if( hour < 10 ) {
        	strHr = "0" + String.valueOf( hour ) + ":";
        }
        else {
        	strHr = String.valueOf( hour ) + ":";
        }
        
        return strHr + strMin + strSec;
	}
	
	/**
	 * Truncates step by step through seconds, minutes, hours, days, 30-day months and 12-month
	 * years. For example, 90,000,000 ms becomes 90,000 s, then 1,500 min, then 25 h, then 1 day,
	 * giving "1 day ago". A future date gives a negative count such as "-5 seconds ago".
	 */
	public static String timeAgo( Date time ) {
		long timeSince = timeSince( time );
		timeSince /= 1000;
		if( timeSince < 60 ) {
			if( timeSince == 1 ) {
				return "1 second ago";
			}
			else {
				return String.valueOf( timeSince ) + " seconds ago";
			}
		}
		timeSince /= 60;
		if( timeSince < 60 ) {
			if( timeSince == 1 ) {
				return "1 minute ago";
			}
			else {
				return String.valueOf( timeSince ) + " minutes ago";
			}
		}
		timeSince /= 60;
		if( timeSince < 24 ) {
			if( timeSince == 1 ) {
				return "1 hour ago";
			}
			else {
				return String.valueOf( timeSince ) + " hours ago";
			}
		}
		timeSince /= 24;
		if( timeSince < 30 ) {
			if( timeSince == 1 ) {
				return "1 day ago";
			}
			else {
				return String.valueOf( timeSince ) + " days ago";
			}
		}
		timeSince /= 30;
		if( timeSince < 12 ) {
			if( timeSince == 1 ) {
				return "1 month ago";
			}
			else {
				return String.valueOf( timeSince ) + " months ago";
			}
		}
		timeSince /= 12;
		if( timeSince == 1 ) {
			return "1 year ago";
		}
		else {
			return String.valueOf( timeSince ) + " years ago";
		}
	}
	
	public static long timeSince( Date date ) {
		// Milliseconds from date until now; negative when date lies in the future.
		return new Date().getTime() - date.getTime();
	}
	
	public static ServiceTracker<ComponentFactory, ComponentFactory> openFactoryServiceTracker(String factoryServiceComponentFactoryName, ServiceTrackerCustomizer<ComponentFactory, ComponentFactory> serviceTrackerCustomizer) throws InvalidSyntaxException
	{
		// The name is inserted unescaped, so filter special characters in it raise
		// InvalidSyntaxException from createFilter.
		String filterStr = "(component.factory=" + factoryServiceComponentFactoryName + ")";
		
		BundleContext bundleContext = FrameworkUtil.getBundle(ClientUtils.class).getBundleContext();
		
		Filter filterObj = bundleContext.createFilter(filterStr);
		
		ServiceTracker<ComponentFactory, ComponentFactory> result = new ServiceTracker<ComponentFactory, ComponentFactory>( bundleContext, filterObj, serviceTrackerCustomizer);
		
		// The tracker is opened before it is returned; closing it is left to the caller.
		result.open();
		
		return result;
	}
    
    public static String getTranslatedUserStatusName( ClientRootUI rootUI, User user ) {
    	return getTranslatedUserStatusName(rootUI, user.getUserStatus() );
    }
    
    public static String getTranslatedUserStatusName( ClientRootUI rootUI, UserStatus userStatus ) {
    	// The key is the prefix plus the status name with spaces turned into underscores, so "On
    	// Break" looks up ...displayName.On_Break. The raw name is passed as the default.
    	return rootUI.__( ClientConstants.USER_STATUS_NAME_TRANSLATION_PREFIX + userStatus.getName().replace(" ","_"), userStatus.getName() );
    }
}
