/*
 * Returns the default locale's three-letter language code, such as "eng".
 */
package com.synotra.LEGOgame;

import java.util.Locale;

class FusionCallback
{
	public static String GetCurrentLanguageAsISO3Letter()
	{
		return Locale.getDefault().getISO3Language();
	}
}
