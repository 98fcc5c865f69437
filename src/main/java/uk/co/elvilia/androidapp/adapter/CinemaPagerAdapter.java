/*
 * Supplies COUNT_OF_DAYS pages of cinema listings, where page i covers the day i days after today.
 * getItem builds a CinemaPage whose arguments carry the shared title, that day's timestamp with
 * its time part cleared, the page index and whether the page covers a single day. getPageTitle
 * labels the first page as today and the last as the advanced page. Every page in between is
 * labelled with its date, formatted by the supplied pattern.
 */
package uk.co.elvilia.androidapp.adapter;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

import uk.co.elvilia.androidapp.fragment.CinemaPage;
import uk.co.elvilia.androidapp.util.common.PerformanceHelper;

/**
 * Pager adapter to provide pages with listings and performances/times of movies from the cinema.
 * It provides one page per day starting from the current date, the last page not being
 * limited to a single day.
 */
public class CinemaPagerAdapter extends
		FragmentStatePagerAdapter {

	private final String titleMain;
	private final String titleToday;
	private final String titleAdvanced;
	private final String titleSimpleDateFormat;
	
	public CinemaPagerAdapter(FragmentManager fm, String titleMain,
			String titleToday, String titleAdvanced, String titleSimpleDateFormat) {
		super(fm);
		this.titleMain = titleMain;
		this.titleToday = titleToday;
		this.titleAdvanced = titleAdvanced;
		this.titleSimpleDateFormat = titleSimpleDateFormat;
	}

	/**
	 * Pages 0 to 9 each cover one day; page 10 is the advanced page that is not limited to a
	 * single day.
	 */
	public static final int COUNT_OF_DAYS = 11;
	
	@Override
	public Fragment getItem(int i) {

		Fragment fragment;
		
	    fragment = new CinemaPage();
	    Bundle b = new Bundle();
	    
	    Calendar todayDate = GregorianCalendar.getInstance(Locale.ENGLISH);
        // Adding to the day of the year carries over month and year boundaries, so a page near
        // year end still gets the correct date.
        todayDate.add(Calendar.DAY_OF_YEAR, i);
	    
	    b.putString("title", this.titleMain);
	    b.putLong("dayTimestamp", PerformanceHelper.deleteTimeData(todayDate.getTimeInMillis()));
	    // True for every page but the last: i = 9 gives 9 < 10, true; i = 10 gives false.
	    b.putBoolean("onlyForOneDay", i<COUNT_OF_DAYS-1);
	    b.putInt("page", i);
	    
	    fragment.setArguments(b);
		
		return fragment;
	}

	@Override
	public CharSequence getPageTitle(int position) {
		String title;
		
		if(position == 0) {
			title = this.titleToday;
		}
		else if(position == COUNT_OF_DAYS-1) {
			title = this.titleAdvanced;
		}
		else {
			// Uses the same day offset as getItem, so a page's title date matches the day its
			// fragment shows.
			Calendar todayDate = GregorianCalendar.getInstance(Locale.ENGLISH);
			todayDate.add(Calendar.DAY_OF_YEAR, position);
			title = new SimpleDateFormat(this.titleSimpleDateFormat, Locale.ENGLISH).format(todayDate.getTime());
		} 
		
		return title;
	}

	@Override
	public int getCount() {
		return COUNT_OF_DAYS;
	}
}
