package com.synotra.LEGOgame;

import android.app.Activity;
import android.content.Intent;
import android.content.res.AssetManager;
import android.os.RemoteException;
import android.util.Log;

import com.synotra.LEGOgame.util.IabHelper;
import com.synotra.LEGOgame.util.IabResult;
import com.synotra.LEGOgame.util.Inventory;
import com.synotra.LEGOgame.util.Purchase;

import java.util.ArrayList;

import javax.microedition.khronos.egl.EGLConfig;

import org.json.JSONException;

/**
 * All state here is static, so a single billing session is shared by every caller. init and exit
 * reset it, and the FromNative_ methods are the entry points used by the native side.
 */
public class GameIAP 
{

    private static String TAG = "GameIAP";
	private static Activity mActivity = null;
	
    //for IAP DEBUG
    static boolean mforceDebug = true;
	
    // ***** ITEMS *******
    
    // SKUs for our products: character packs, red brick packs and the unlock-all pack
    static final String SKU_LEGO_PACK1 = "com.wb.legomarvel.characterpack1";
    static final String SKU_LEGO_PACK2 = "com.wb.legomarvel.characterpack2";
    static final String SKU_LEGO_PACK3 = "com.wb.legomarvel.characterpack3";
    static final String SKU_LEGO_PACK4 = "com.wb.legomarvel.characterpack4";
    static final String SKU_LEGO_PACK5 = "com.wb.legomarvel.characterpack5";
    static final String SKU_LEGO_PACK6 = "com.wb.legomarvel.characterpack6";
    static final String SKU_LEGO_PACK7 = "com.wb.legomarvel.redbrickpack1";
    static final String SKU_LEGO_PACK8 = "com.wb.legomarvel.redbrickpack2";
    static final String SKU_LEGO_PACK9 = "com.wb.legomarvel.redbrickpack3";
    static final String SKU_LEGO_PACK10 = "com.wb.legomarvel.redbrickpack4";
    static final String SKU_LEGO_PACK11 = "com.wb.legomarvel.redbrickpack5";
    static final String SKU_LEGO_PACK12 = "com.wb.legomarvel.unlockallcontent";
    
    /**
     * Must equal the length of s_allSkus, because every index check and every loop over items
     * relies on it.
     */
    static final int NUM_IAP_ITEMS = 12;
    
    
    
    // (arbitrary) request code for the purchase flow
    static final int RC_REQUEST = 10001;
 
    // The helper object
    static IabHelper mHelper;

    
    // Is IAB connected
    static boolean mConnected = false;
    
    // Is IAB inventory checked
    static Inventory mInventory = null;
    
    /**
     * Set only when the helper handles an activity result. FromNative_NeedToCheckPurchase reads it
     * and clears it once.
     */
    static boolean mReturnedFromPurchaseFlow = false;
    /**
     * Index into s_allSkus of the last successful purchase, or -1 when none is pending.
     */
    static int mLastSuccessfulPurchase = -1;

    
    
   // Is the user premium?
    static boolean mIsPremium = false;

    // Does the user have an active subscription to the infinite gas plan?
    static boolean mSubscribedToInfiniteGas = false;

    
    


    /**
     * This order fixes the item indices exchanged with native code: index 0 is SKU_LEGO_PACK1 and
     * index 11 is SKU_LEGO_PACK12. Reordering changes which item an index refers to.
     */
    private static String[] s_allSkus = 
    {
    	SKU_LEGO_PACK1,
    	SKU_LEGO_PACK2,
    	SKU_LEGO_PACK3,
    	SKU_LEGO_PACK4,
    	SKU_LEGO_PACK5,
    	SKU_LEGO_PACK6,
    	SKU_LEGO_PACK7,
    	SKU_LEGO_PACK8,
    	SKU_LEGO_PACK9,
    	SKU_LEGO_PACK10,
    	SKU_LEGO_PACK11,
    	SKU_LEGO_PACK12
    	
    };
    
    
    // Listener that's called when we finish querying the items and subscriptions we own
    static IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            if (mforceDebug) Log.d("IAP", "Query inventory finished:inventory="+inventory+",helper="+mHelper);

            // These are stored before the checks below, so mConnected becomes true even when the
            // query fails. FromNative_IsConnected also requires a non-null inventory.
            mInventory = inventory;
            mConnected = true;
            
            // Have we been disposed of in the meantime? If so, quit.
            if (mHelper == null) return;

            // Is it a failure?
            if (result.isFailure()) 
            {
                complain("Failed to query inventory: " + result);
                return;
            }
            
            if (mforceDebug) Log.d("IAP", "Query inventory was successful.");

            // Update the UI
            updateUi();
            setWaitScreen(false);
            Log.d(TAG, "Initial inventory query finished; enabling main UI.");
        }
    };
    
    // Callback for when a purchase is finished
    static IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
    	
    	
    	
    	
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) 
        {
            if (mforceDebug) Log.d("IAP","Purchase finished: " + result + ", purchase: " + purchase);

            // if we were disposed of in the meantime, quit.
            if (mHelper == null) return;

            if (result.isFailure()) 
            {
                complain("Error purchasing: " + result);
                setWaitScreen(false);
                return;
            }
            if (!verifyDeveloperPayload(purchase)) 
            {
                complain("Error purchasing. Authenticity verification failed.");
                setWaitScreen(false);
                return;
            }
            
            
            Log.d(TAG, "Purchase successful.");

            // Convert sku to int value in list (for usage externally)
        	for(int itemindex=0; itemindex < NUM_IAP_ITEMS;itemindex++)
        	{
        		// The loop does not break. If no SKU matches, mLastSuccessfulPurchase keeps the -1
        		// set when the flow was launched.
        		String sku = s_allSkus[itemindex];
        		if (purchase.getSku().equals(sku)) 
        		{
        			// successful purchase 
        			mLastSuccessfulPurchase = itemindex;
        			
        			Log.d(TAG,"PURCHASE SUCCESS index=mLastSuccessfulPurchasesku="+sku);

        		}
        	}
        	
            // Make sure everything is updated / unlocked
            updateUi();
            setWaitScreen(false);
        }
    };
    
    
    // Called when consumption is complete
    static IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {

    	
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            Log.d(TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);

            // if we were disposed of in the meantime, quit.
            if (mHelper == null) return;

            if (result.isSuccess()) 
            {
                Log.d(TAG, "Consumption successful. Provisioning.");

                Log.d(TAG, "consumption OK.");
            }
            else 
            {
                Log.d(TAG, "consumption Failed:."+result);
            }
            updateUi();
            setWaitScreen(false);
            // Cleared after every consume result, whether it succeeded or failed.
            mLastSuccessfulPurchase = -1;
            Log.d(TAG, "End consumption flow.");
        }
    };
    
    //
    // Constructor
    //
	public GameIAP() 
	{
		if(mforceDebug) Log.d("IAP", "Create object,mActivity="+mActivity);
	}

    /**
     * setActivity must have been called first, because the helper is built with mActivity. Setup
     * and the inventory query both run asynchronously, so mConnected stays false until the query
     * listener runs.
     */
    public static void init() 
    {
    	mConnected = false;
    	mLastSuccessfulPurchase = -1;
    	
        if(mforceDebug) Log.d("IAP", "Setup,mActivity="+mActivity);

        // RSA_Base64_Encoded_PublicKey //
        // Get this key from google developer console
        
        String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";

        
        
        if (mforceDebug) {
            Log.d(TAG, "***********************************************************");
            Log.d(TAG, "*                                                         *");
            Log.d(TAG, "* TTF Test Marvel IAP                                     *");
            Log.d(TAG, "*                                                         *");
            Log.d(TAG, "***********************************************************");
        }

        // Create the helper, passing it our context and the public key to verify signatures with
        if (mforceDebug) Log.d("IAP","Creating IAB helper");
        mHelper = new IabHelper(mActivity, base64EncodedPublicKey);

        if (mforceDebug) Log.d("IAP","IAB helper created");
        
        // enable debug logging (for a production application, you should set this to false).
        mHelper.enableDebugLogging(true);

        if (mforceDebug) Log.d("IAP","Start asynchronous setup");
        
        // Start setup. This is asynchronous and the specified listener
        // will be called once setup completes.
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) 
            {
                if (mforceDebug) Log.d("IAP", "Setup finished.");

                if (!result.isSuccess()) 
                {
                    // Oh no, there was a problem.
                    complain("Problem setting up in-app billing: " + result);
                    return;
                }

                // Have we been disposed of in the meantime? If so, quit.
                if (mHelper == null) return;

                // IAB is fully set up. Now, let's get an inventory of stuff we own.
                if (mforceDebug) Log.d("IAP", "Setup successful. Querying inventory.");
                
                // Invalidate
                mInventory = null;
                
                // The inventory is cleared first, so the FromNative_ queries report nothing until
                // this query completes.
                mHelper.queryInventoryAsync(mGotInventoryListener);
                
            }
        });

    }


    /**
     * Nulling mHelper makes any listener callback that arrives later return early.
     */
    public static void exit()
    {

        if (mHelper != null) 
        {
            mHelper.dispose();
            mHelper = null;
        }
        
        mLastSuccessfulPurchase = -1;
        
    	mInventory = null;
    	mConnected = false;

        
    }
    
    /** Reads the developer payload of a purchase; every purchase is accepted. */
    static boolean verifyDeveloperPayload(Purchase p) 
    {
        p.getDeveloperPayload();

        
        return true;
    }

    /**
     * Returns true when no helper exists, so the caller treats the result as handled. Only a
     * result the helper handles marks the purchase flow as returned.
     */
    public static boolean onActivityResult(int requestCode,int resultCode,Intent data) 
    {
    	Log.d(TAG, "onActivityResult "); 
    	// Pass on the activity result to the helper for handling
        if (mHelper != null)
        {
        	if (!mHelper.handleActivityResult(requestCode, resultCode, data)) 
        	{
	            // not handled, so handle it ourselves (here's where you'd
	            // perform any handling of activity results not related to in-app
	            // billing...
        		Log.d(TAG, "onActivityResult NOT handled by IABUtil."); 
	            return false;
        	}
        	else 
        	{
        		Log.d(TAG, "onActivityResult handled by IABUtil."); 
        		mReturnedFromPurchaseFlow = true;

        		return true;
        	}
        }
		return true;
    }


    public static void setActivity(Activity activity)
    {
    	mActivity = activity;
    	
    	if(mforceDebug) Log.d("GameIAP","setActivity = "+mActivity);
    }
    

    public static void updateUi() 
    {
    	// for native this has nothing to do at the moment
    }
    
    static void setWaitScreen(boolean set) 
    {
        if (mforceDebug) Log.d("IAP","Set waitscreen:"+set);
    }
 

    static void complain(String message) 
    {
        if (mforceDebug) Log.e("IAP","**** TrivialDrive Error: " + message);
    	Log.e(TAG, "**** TrivialDrive Error: " + message);
        alert("Error: " + message);
    }
 
    static void alert(String message) 
    {
    	if (mforceDebug) Log.d("IAP","ALERT: "  + message);
    }

    
    // native
	public static void FromNative_Init()
	{
	    if (mforceDebug) Log.d("GameIAP", "FromNative_Init");
	    init();
	}	

	public static void FromNative_Exit()
	{
	    if (mforceDebug) Log.d("GameIAP", "FromNative_Exit");
	    exit();
	}

	public static void FromNative_Purchase(int	itemindex)
	{
		
		// Indices of NUM_IAP_ITEMS or more are ignored. Valid indices run from 0 to 11.
		if(itemindex >= NUM_IAP_ITEMS)
		{
			
			if (mforceDebug) Log.d("GameIAP", "FromNative_Purchase _item out of range: "+itemindex);

			return;
		}

		// reset the purchase-flow flag; it is set again when the flow returns
		mReturnedFromPurchaseFlow = false;
		
		// Convert int to SKU	
		String sku = s_allSkus[itemindex];
		if (mforceDebug){ Log.d("GameIAP", "FromNative_Purchase :index "+itemindex+",SKU="+sku+"mInventory="+mInventory); }

		// mConnected is set only after the inventory query returns, so a purchase requested before
		// then is dropped without notifying the caller.
		if(!mConnected)
		{
			if (mforceDebug) Log.d("GameIAP", "FromNative_Purchase not connected, do nothing ");
			return;
		}	

    	// Cleared so that an index from an earlier purchase is not reported for this flow.
    	mLastSuccessfulPurchase = -1;

    	// launch the IAB purchase UI flow.
    	// Apply waitscreen
    	setWaitScreen(true);

    	String payload = "";

    	if (mforceDebug) Log.d("GameIAP","Launching purchase flow for SKU:"+sku);

    	// The activity result must reach onActivityResult with RC_REQUEST for
    	// mPurchaseFinishedListener to be called.
    	mHelper.launchPurchaseFlow(mActivity, sku, RC_REQUEST,mPurchaseFinishedListener, payload);
	}

	public static boolean FromNative_IsConnected()
	{
		boolean validConnection = false;
		// All three are needed: the helper exists, the query has returned, and it produced an
		// inventory.
		if(mHelper!=null && mConnected && mInventory!=null)validConnection = true;
	    
		return validConnection;
	}
	
	public static boolean FromNative_IsItemPurchased(int itemindex)
	{
		
		if(itemindex >= NUM_IAP_ITEMS)
		{
			
			if (mforceDebug) Log.d("GameIAP", "FromNative_item out of range: "+itemindex);
			return false;
		}

		// Convert int to SKU	
		String sku = s_allSkus[itemindex];
		
		if (mforceDebug) Log.d("GameIAP", "FromNative_isItemPurchased :index "+itemindex+",SKU="+sku);

		if(mInventory == null)
		{
			if (mforceDebug) Log.d("GameIAP", "FromNative_isItemPurchased null inventory");
			return false;
		}

		// try to get inventory for item
		Purchase premiumPurchase = mInventory.getPurchase(sku);
		// Only purchases in the cached inventory count. The purchase listener does not refresh
		// mInventory, so a new purchase shows here only after another inventory query.
		if(premiumPurchase!=null && verifyDeveloperPayload(premiumPurchase))
		{
			if (mforceDebug) Log.d("GameIAP", "SKU purchased = "+sku);
			return true;
		}

		if (mforceDebug) Log.d("GameIAP", "SKU NOT purchased = "+sku);
		return false;
		
	}
	
	
	/**
	 * Returns an empty string when the index is out of range, when no inventory has been fetched,
	 * or when the price lookup throws.
	 */
	public static String FromNative_GetPrice(int itemindex)
	{
		if(itemindex >= NUM_IAP_ITEMS)
		{
			
			if (mforceDebug) Log.d("GameIAP", "FromNativeGetPrice_item out of range: "+itemindex);
			return "";
		}

		// Convert int to SKU	
		String sku = s_allSkus[itemindex];
		
		if (mforceDebug) Log.d("GameIAP", "FromNativeGetPrice_isItemPurchased :index "+itemindex+",SKU="+sku);

		if(mInventory == null)
		{
			if (mforceDebug) Log.d("GameIAP", "FromNativeGetPrice_isItemPurchased null inventory");
			return "";
		}

		ArrayList<String> skuList = new ArrayList<String>();
		

		// The full SKU list is passed on every call, together with the SKU whose price is
		// returned.
		for(int item = 0; item < NUM_IAP_ITEMS; item++)
		{
			skuList.add(s_allSkus[item]);
		}
		
		String price = "";
		try 
		{
			price = mHelper.getPricesDev(skuList,sku);
			
		} 
		catch (JSONException e) 
		{
			if (mforceDebug) Log.d("GameIAP", "FromNativeGetPrice_isItemPurchased JSONException");
			
		} 
		catch (RemoteException e) 
		{
			if (mforceDebug) Log.d("GameIAP", "FromNativeGetPrice_isItemPurchased RemoteException");

		}
		
		return price;
	}

	
	/**
	 * Always targets s_allSkus[2], whichever item was bought. The consume happens only if the
	 * inventory holds that purchase.
	 */
	public static void FromNative_Consume()
	{
		if (mforceDebug) Log.d("GameIAP", "FromNative_Consume");

		if(!mConnected)
		{
			if (mforceDebug) Log.d("GameIAP", "FromNative_Consume not connected, do nothing ");
			return;
		}	
		
		if(mInventory == null)
		{
			if (mforceDebug) Log.d("GameIAP", "FromNative_Consume no Inventory , do nothing ");
			return;
		}
		
		// waitscreen
		setWaitScreen(true);

		// get SKU at position 2
		String sku = s_allSkus[2];
		
        // Check if we already have the item 
        Purchase gotPurchase = mInventory.getPurchase(sku);
        if (gotPurchase != null && verifyDeveloperPayload(gotPurchase)) 
        {
            Log.d(TAG, "We have the ITEM. Consuming it.");

            // The result arrives in mConsumeFinishedListener, which also resets
            // mLastSuccessfulPurchase.
            mHelper.consumeAsync(mInventory.getPurchase(sku), mConsumeFinishedListener);
        }
	}
	
	
	/**
	 * Returns true once per handled activity result. The flag is cleared on read, so the native
	 * side checks the purchase only once.
	 */
	public static boolean FromNative_NeedToCheckPurchase()
	{
		boolean doCheck = false;
		
		// When purchase flow returns
		if(mReturnedFromPurchaseFlow)
		{
			if (mforceDebug) Log.d("GameIAP", "mReturnedFromPurchaseFlow TRUE");

			// signal the flow is false again
			mReturnedFromPurchaseFlow = false;
			
			doCheck = true;
		} 
			

		
		return doCheck;
	}
	
	
	
    
    private static native void nativeInit(EGLConfig config, Activity activity);
    private static native void nativeInitializeAssetManager(AssetManager assetManager);
    private static native void nativeResize(int w, int h);
    private static native void nativeRender();
    private static native void nativeDone();
    private static native void nativePause();
    private static native void nativeResume();
    private static native void nativeWindowFocusChanged(boolean hasFocus);
    private static native void nativeUpdateMovieInfo(boolean playing, int curTime);
}
