/*
 * Builds a string map of optional event fields, an Android id and a stud count, then sends it as
 * one custom analytics event through the Kontagent library.
 */
package com.synotra.LEGOgame;

import com.kontagent.Kontagent;
import com.wb.goog.legobdc.GameActivity;

import java.util.HashMap;
import java.util.Map;

public class GameKontagent 
{

    private static String TAG = "Kontagent";

	/**
	 * st1, st2 and st3 are added only when non-null and non-empty, and v only when value is
	 * positive, so 0 or less is left out; the JSON and data entries are always added.
	 */
	public static void Kontagent_SendEvent(String eventName,String st1,String st2,String st3,int value, int studCount)
	{

		Map<String, String> params = new HashMap<String, String>();		

		// st1
		if(st1 != null && !st1.isEmpty())
		{
			params.put("st1", st1);
		}
			
		// st2
		if(st2 != null && !st2.isEmpty())
		{
			params.put("st2", st2);
		}
		
		// st3
		if(st3 != null && !st3.isEmpty())
		{
			params.put("st3", st3);
		}
		
				
		// v - value parameter
		if(value > 0)
		{
			params.put("v", Integer.toString(value));
		}

		// json - androidid 
		
		params.put("JSON", String.format("{\"androidid\": \"%s\"}", ((GameActivity)GameActivity.sActivity).getAndroidId()));

		// stud count
		params.put("data", String.format("{\"sc\": \"%d\"}", studCount));
			
		
		// SEND
		Kontagent.customEvent(eventName, params);
		
	}
	


}
