/*
 * Builds the list of weekly deals once, at construction. It reads the "weekly_specials" settings
 * table, or falls back to a bundled JSON file, keeping only entries that parse with a url.
 * getActiveDeal then picks a deal whose date window contains the current time, or else the deal
 * named "default".
 */
package com.telvator.bfglib;

import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

public class bfgpromodashboardWeeklyDealManager {
	Vector<bfgpromodashboardWeeklyDeal> deals;
	
	public bfgpromodashboardWeeklyDealManager() {
		loadDeals();
	}
	
	
	private boolean loadDeals() {
		deals = new Vector<bfgpromodashboardWeeklyDeal>();
		
		
		// Settings take precedence; the JSON file is read only when that key is absent.
		Hashtable<String,Object> weeklyDeals = (Hashtable<String,Object>)bfgSettings.get("weekly_specials");
		if( weeklyDeals == null ) {
			weeklyDeals = (Hashtable<String,Object>)bfgIconManager.sharedInstance().loadJSONUseDefaultOnException("weeklyspecial.json");
		}
		
		if ( weeklyDeals != null && weeklyDeals.size() > 0) {
			Set<String> setKeys = weeklyDeals.keySet();
			Iterator<String> iterator = setKeys.iterator();
			while( iterator.hasNext() ) {
				String strKey = iterator.next();
				Object objValue = weeklyDeals.get(strKey);
				// Entries whose value is not a table are skipped, and deals without a url are
				// dropped.
				if(objValue instanceof Hashtable) {
					Hashtable<String,Object> nextDeal = (Hashtable<String,Object>) objValue;
					bfgpromodashboardWeeklyDeal deal = new bfgpromodashboardWeeklyDeal();
					deal.initFromDictionary(nextDeal, strKey);
					if ( deal.url != null ) deals.add(deal);
				}
			}
		}
		
		// The constructor ignores this result, so an empty list simply makes getActiveDeal return
		// null.
		return (deals.size() > 0);
	}
	
	/**
	 * The first dated deal found whose window contains now wins, but Hashtable order is
	 * unspecified, so among overlapping windows the choice is not fixed.
	 */
	public bfgpromodashboardWeeklyDeal getActiveDeal() {
		bfgpromodashboardWeeklyDeal defaultDeal = null;
		Date today = new Date();
		Iterator<bfgpromodashboardWeeklyDeal> iterator = deals.iterator();
		while( iterator.hasNext() ) {
			bfgpromodashboardWeeklyDeal deal = iterator.next();
			if ( deal.symbolicname.compareTo("default") == 0 ) {
				defaultDeal = deal;
			}
			else {
				if ( deal.start != null && deal.end != null ) {
					Date startDate = deal.start;
					Date endDate = deal.end;
					// Both bounds are exclusive, so a time exactly equal to the start or the end
					// does not match.
					if (today.compareTo(startDate) > 0 && today.compareTo(endDate) < 0 ) {
						return deal;
					}
				}
			}			
		}
		// If several deals are named "default", the last one iterated is returned; if there are
		// none, the result is null.
		return defaultDeal;		
	}

}
