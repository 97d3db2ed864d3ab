package com.valrato.autogen.shopsearch;

import com.valrato.android.shopapp.search.SearchSession;

/**
 * Checks assumptions about the generated search classes.
 */
public class README {

	
	/**
	 * 
	 * @param query the search query to run.
	 * @throws Exception if Items does not have the expected method count
	 */
	public static void testAssumptions( String query ) throws Exception
	{
	  // Fails before any search runs when the method count differs from 54. The count comes from
	  // reflection and includes private methods but not inherited ones, and a mismatch means the
	  // query is never run.
	  if(Items.class.getDeclaredMethods().length != 54){
	    throw new Exception("Unexpected Items.class method count; " + 
	       Items.class.getDeclaredMethods().length + " != 54");
	  }
		
		// runs a search with the given query
		SearchSession.doQueryOrDie( query );
	}

}
