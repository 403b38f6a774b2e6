/*
 * Compile-time boolean switches select the store build, the expansion downloader and which
 * achievement, ad and analytics services are enabled, with string constants holding the Flurry and
 * Upsight keys for production and QA.
 */
package com.synotra.LEGOgame;

public class Config {

    // Define if build is AMAZON or GOOGLE

    public static final boolean USINGGOOGLEPLAYSERVICES = true;

    /**
     * The two store flags are separate constants, so nothing here stops both or neither from being
     * true.
     */
    public static final boolean AMAZONBUILD = false;
    public static final boolean GOOGLEBUILD = true;

    public static final boolean ENABLEDOWNLOADER = true;



    public static final boolean ENABLEACHIEVEMENTS = false;
    public static final boolean ENABLEGAMECIRCLE = false;


    public static final boolean ENABLEPLAYHAVEN = false;
    public static final boolean ENABLEKONTAGENT = true;
    public static final boolean ENABLEFLURRY = true;


    public static final boolean DEBUG = false;

    // Define Flurry api keys
    public static final String FLURRY_API_KEY_PROD = "";
    public static final String FLURRY_API_KEY_QA = "YOUR_FLURRY_API_KEY_QA";

    // Upsight api keys
    public static final String UPSIGHT_API_KEY_PROD = "YOUR_UPSIGHT_API_KEY_PROD";
    public static final String UPSIGHT_API_KEY_QA = "YOUR_UPSIGHT_API_KEY_QA";

}
