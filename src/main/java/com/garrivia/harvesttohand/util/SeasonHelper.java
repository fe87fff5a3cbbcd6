/*
 * Works out the current season from the device clock, as a number from 1 for spring to 4 for
 * winter or as its name. currentSeasonNumber compares the current Calendar with fixed equinox and
 * solstice boundaries one year at a time. It starts at 2012, and each later year sits in the
 * previous year's else branch, up to 2019. When no year's ranges hold the current time, a
 * month-and-day rule with the 2019 boundaries decides. currentSeasonName maps the number to a
 * name.
 */
package com.garrivia.harvesttohand.util;

import java.util.Calendar;

public final class SeasonHelper 
{
  private SeasonHelper() 
  {
  }
  
  public static String currentSeasonName() 
  {
    // Each comparison calls currentSeasonNumber again and so reads the clock anew; 1 gives spring,
    // 2 summer, 3 fall and any other value winter.
    return (currentSeasonNumber() == 1 ? "spring" : (currentSeasonNumber() == 2 ? "summer" : (currentSeasonNumber() == 3 ? "fall" : "winter")));
  }

  public static int currentSeasonNumber() 
  {
	  Calendar today = Calendar.getInstance();
	  
	  // set(year, month, day, hour, minute) leaves each boundary's seconds and milliseconds as
	  // they were when it was created, so each boundary falls just after midnight.
	  Calendar springEquinox = Calendar.getInstance();
	  Calendar summerSolstice = Calendar.getInstance();
	  Calendar fallEquinox = Calendar.getInstance();
	  Calendar winterSolstice = Calendar.getInstance();
	  Calendar nextSpringEquinox = Calendar.getInstance();
	  // Every path below assigns a value from 1 to 4, so this 0 is never returned.
	  int season = 0;
	
	  /*
	   * 2012 (Calendar months are zero-based: 2 is March)
	   */
	  springEquinox.set(2012, 2, 20, 0, 0);
	  summerSolstice.set(2012, 5, 20, 0, 0);
	  fallEquinox.set(2012, 8, 22, 0, 0);
	  winterSolstice.set(2012, 11, 21, 0, 0);
	  nextSpringEquinox.set(2013, 2, 20, 0, 0);
	  
	
	  // after and before are both strict, so each range is open at both ends, and winter runs up
	  // to the next year's spring boundary.
	  if (today.after(springEquinox) && today.before(summerSolstice)) 
	  {
	    season = 1;
	  }
	  else if (today.after(summerSolstice) && today.before(fallEquinox)) 
	  {
	    season = 2;
	  } 
	  else if (today.after(fallEquinox) && today.before(winterSolstice)) 
	  {
	    season = 3;
	  } 
	  else if (today.after(winterSolstice) && today.before(nextSpringEquinox)) 
	  {
	    // Winter crosses the new year, so a time early in the following year, before its spring
	    // boundary, matches here and never reaches the next block.
	    season = 4;
	  } 
	  else 
	  {
		  /*
		   * 2013
		   */
		  springEquinox.set(2013, 2, 20, 0, 0);
		  // Reached only when no range above holds the time: before the 2012 spring boundary, from
		  // the 2013 spring boundary on, or exactly on a boundary. A time before 2012, or one
		  // exactly on a boundary, fails every later block as well, because it lies before each
		  // later spring boundary, and it ends in the month-and-day rule.
		  summerSolstice.set(2013, 5, 21, 0, 0);
		  fallEquinox.set(2013, 8, 22, 0, 0);
		  winterSolstice.set(2013, 11, 21, 0, 0);
		  nextSpringEquinox.set(2014, 2, 20, 0, 0);
		 
		
		  if (today.after(springEquinox) && today.before(summerSolstice)) {
		    season = 1;
		  } else if (today.after(summerSolstice) && today.before(fallEquinox)) {
		    season = 2;
		  } else if (today.after(fallEquinox) && today.before(winterSolstice)) {
		    season = 3;
		  } else if (today.after(winterSolstice) && today.before(nextSpringEquinox)) {
		    season = 4;
		  } else {
			  
			  /*
			   * 2014
			   */
			  springEquinox.set(2014, 2, 20, 0, 0);
			  summerSolstice.set(2014, 5, 21, 0, 0);
			  fallEquinox.set(2014, 8, 23, 0, 0);
			  winterSolstice.set(2014, 11, 21, 0, 0);
			  nextSpringEquinox.set(2015, 2, 20, 0, 0);
			  
			
			  if (today.after(springEquinox) && today.before(summerSolstice)) {
			    season = 1;
			  } else if (today.after(summerSolstice) && today.before(fallEquinox)) {
			    season = 2;
			  } else if (today.after(fallEquinox) && today.before(winterSolstice)) {
			    season = 3;
			  } else if (today.after(winterSolstice) && today.before(nextSpringEquinox)) {
			    season = 4;
			  } else {
			    
				  /*
				   * 2015
				   */
				  springEquinox.set(2015, 2, 20, 0, 0);
				  summerSolstice.set(2015, 5, 21, 0, 0);
				  fallEquinox.set(2015, 8, 23, 0, 0);
				  winterSolstice.set(2015, 11, 22, 0, 0);
				  nextSpringEquinox.set(2016, 2, 20, 0, 0);
				  
				
				  if (today.after(springEquinox) && today.before(summerSolstice)) {
				    season = 1;
				  } else if (today.after(summerSolstice) && today.before(fallEquinox)) {
				    // For a time between the 2015 summer boundary (month index 5, day 21) and the
				    // fall boundary (index 8, day 23), the 2012 to 2014 blocks all fail and this
				    // gives 2.
				    season = 2;
				  } else if (today.after(fallEquinox) && today.before(winterSolstice)) {
				    season = 3;
				  } else if (today.after(winterSolstice) && today.before(nextSpringEquinox)) {
				    season = 4;
				  } else {
				    
				    /*
					 * 2016
					 */
					  springEquinox.set(2016, 2, 20, 0, 0);
					  summerSolstice.set(2016, 5, 20, 0, 0);
					  fallEquinox.set(2016, 8, 22, 0, 0);
					  winterSolstice.set(2016, 11, 21, 0, 0);
					  nextSpringEquinox.set(2017, 2, 20, 0, 0);
					  
					
					  if (today.after(springEquinox) && today.before(summerSolstice)) {
					    season = 1;
					  } else if (today.after(summerSolstice) && today.before(fallEquinox)) {
					    season = 2;
					  } else if (today.after(fallEquinox) && today.before(winterSolstice)) {
					    season = 3;
					  } else if(today.after(winterSolstice) && today.before(nextSpringEquinox)) {
					    season = 4;
					  } else {
					    
					    /*
						 * 2017
						 */
						  springEquinox.set(2017, 2, 20, 0, 0);
						  summerSolstice.set(2017, 5, 21, 0, 0);
						  fallEquinox.set(2017, 8, 22, 0, 0);
						  winterSolstice.set(2017, 11, 21, 0, 0);
						  nextSpringEquinox.set(2018, 2, 20, 0, 0);
						  
						
						  if (today.after(springEquinox) && today.before(summerSolstice)) {
						    season = 1;
						  } else if (today.after(summerSolstice) && today.before(fallEquinox)) {
						    season = 2;
						  } else if(today.after(fallEquinox) && today.before(winterSolstice)) {
						    season = 3;
						  } else if(today.after(winterSolstice) && today.before(nextSpringEquinox)) {
						    season = 4;
						  } else {
						    
						    /*
						     *2018
						     */
							  springEquinox.set(2018, 2, 20, 0, 0);
							  summerSolstice.set(2018, 5, 21, 0, 0);
							  fallEquinox.set(2018, 8, 23, 0, 0);
							  winterSolstice.set(2018, 11, 21, 0, 0);
							  nextSpringEquinox.set(2019, 2, 20, 0, 0);
							  
							
							  if (today.after(springEquinox) && today.before(summerSolstice)) {
							    season = 1;
							  } else if (today.after(summerSolstice) && today.before(fallEquinox)) {
							    season = 2;
							  } else if (today.after(fallEquinox) && today.before(winterSolstice)) {
							    season = 3;
							  } else if (today.after(winterSolstice) && today.before(nextSpringEquinox)) {
							    season = 4;
							  } else {
							    
							    /*
							     * 2019
							     */
								  springEquinox.set(2019, 2, 20, 0, 0);
								  // This is the last block; the month-and-day rule below copies
								  // its boundaries.
								  summerSolstice.set(2019, 5, 21, 0, 0);
								  fallEquinox.set(2019, 8, 23, 0, 0);
								  winterSolstice.set(2019, 11, 22, 0, 0);
								  nextSpringEquinox.set(2020, 2, 20, 0, 0);
								  
								
								  if (today.after(springEquinox) && today.before(summerSolstice)) {
								    season = 1;
								  } else if (today.after(summerSolstice) && today.before(fallEquinox)) {
								    season = 2;
								  } else if (today.after(fallEquinox) && today.before(winterSolstice)) {
								    season = 3;
								  } else if (today.after(winterSolstice) && today.before(nextSpringEquinox)) {
								    season = 4;
								  } else {
								    // Outside every block, the month and day decide, with 2019's boundaries.
								    int day = today.get(Calendar.MONTH) * 100 + today.get(Calendar.DAY_OF_MONTH);
								    // Month is zero-based, so month 3 day 1 gives 301, which is at
								    // least 220 and below 521, so 1; month 11 day 25 gives 1125,
								    // which is at least 1122, so 4.
								    season = day < 220 || day >= 1122 ? 4 : (day < 521 ? 1 : (day < 823 ? 2 : 3));
									  
								  }
							  }
						  }
				    }
				  }
			  }
		  }
	  }
	
  // The result is always 1 to 4. A time earlier than the first block or later than the last takes
  // its season from its month and day.
  return season;
  }
	
}
