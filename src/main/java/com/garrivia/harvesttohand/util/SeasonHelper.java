package com.garrivia.harvesttohand.util;

import java.util.Calendar;

/**
 * Static helpers only; the private constructor prevents instances.
 */
public final class SeasonHelper 
{
  private SeasonHelper() 
  {
  }
  
  /**
   * Maps 1 to spring, 2 to summer, 3 to fall and anything else to winter. Each test calls
   * currentSeasonNumber again and reads the clock afresh.
   */
  public static String currentSeasonName() 
  {
    return (currentSeasonNumber() == 1 ? "spring" : (currentSeasonNumber() == 2 ? "summer" : (currentSeasonNumber() == 3 ? "fall" : "winter")));
  }

  public static int currentSeasonNumber() 
  {
	  Calendar today = Calendar.getInstance();
	  
	  // The five Calendars are reused by every year block below, and each block overwrites the
	  // values of the one before.
	  Calendar springEquinox = Calendar.getInstance();
	  Calendar summerSolstice = Calendar.getInstance();
	  Calendar fallEquinox = Calendar.getInstance();
	  Calendar winterSolstice = Calendar.getInstance();
	  Calendar nextSpringEquinox = Calendar.getInstance();
	  int season = 0;
	
	  /*
	   * 2012
	   */
	  springEquinox.set(2012, 3, 20, 0, 0);
	  summerSolstice.set(2012, 6, 20, 0, 0);
	  fallEquinox.set(2012, 9, 22, 0, 0);
	  winterSolstice.set(2012, 12, 21, 0, 0);
	  nextSpringEquinox.set(2013, 3, 20, 0, 0);
	  
	
	  // The tests are strict. A time exactly on a boundary matches no range in this block and
	  // falls through to the next year's block.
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
	    season = 4;
	  } 
	  else 
	  {
		  /*
		   * 2013
		   */
		  springEquinox.set(2013, 3, 20, 0, 0);
		  summerSolstice.set(2013, 6, 21, 0, 0);
		  fallEquinox.set(2013, 9, 22, 0, 0);
		  winterSolstice.set(2013, 12, 21, 0, 0);
		  nextSpringEquinox.set(2014, 3, 20, 0, 0);
		 
		
		  // These are the same four ranges against the next year's boundaries. A time none of them
		  // covers drops to the next year again.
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
			  springEquinox.set(2014, 3, 20, 0, 0);
			  summerSolstice.set(2014, 6, 21, 0, 0);
			  fallEquinox.set(2014, 9, 23, 0, 0);
			  winterSolstice.set(2014, 12, 21, 0, 0);
			  nextSpringEquinox.set(2015, 3, 20, 0, 0);
			  
			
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
				  springEquinox.set(2015, 3, 20, 0, 0);
				  summerSolstice.set(2015, 6, 21, 0, 0);
				  fallEquinox.set(2015, 9, 23, 0, 0);
				  winterSolstice.set(2015, 12, 22, 0, 0);
				  nextSpringEquinox.set(2016, 3, 20, 0, 0);
				  
				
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
					 * 2016
					 */
					  springEquinox.set(2016, 3, 20, 0, 0);
					  summerSolstice.set(2016, 6, 20, 0, 0);
					  fallEquinox.set(2016, 9, 22, 0, 0);
					  winterSolstice.set(2016, 12, 21, 0, 0);
					  nextSpringEquinox.set(2017, 3, 20, 0, 0);
					  
					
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
						  springEquinox.set(2017, 3, 20, 0, 0);
						  summerSolstice.set(2017, 6, 21, 0, 0);
						  fallEquinox.set(2017, 9, 22, 0, 0);
						  winterSolstice.set(2017, 12, 21, 0, 0);
						  nextSpringEquinox.set(2018, 3, 20, 0, 0);
						  
						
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
							  springEquinox.set(2018, 3, 20, 0, 0);
							  summerSolstice.set(2018, 6, 21, 0, 0);
							  fallEquinox.set(2018, 9, 23, 0, 0);
							  winterSolstice.set(2018, 12, 21, 0, 0);
							  nextSpringEquinox.set(2019, 3, 20, 0, 0);
							  
							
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
								  springEquinox.set(2019, 3, 20, 0, 0);
								  summerSolstice.set(2019, 6, 21, 0, 0);
								  fallEquinox.set(2019, 9, 23, 0, 0);
								  winterSolstice.set(2019, 12, 22, 0, 0);
								  nextSpringEquinox.set(2020, 3, 20, 0, 0);
								  
								
								  if (today.after(springEquinox) && today.before(summerSolstice)) {
								    season = 1;
								  } else if (today.after(summerSolstice) && today.before(fallEquinox)) {
								    season = 2;
								  } else if (today.after(fallEquinox) && today.before(winterSolstice)) {
								    season = 3;
								  } else if (today.after(winterSolstice) && today.before(nextSpringEquinox)) {
								    season = 4;
								  } else {
								    //Last ditch effort if no other statement is true.
								    season = 1;
									  
								  }
							  }
						  }
				    }
				  }
			  }
		  }
	  }
	
  // The result is always 1 to 4. A time outside every range, earlier than the first block or later
  // than the last, yields 1.
  return season;
  }
	
}
