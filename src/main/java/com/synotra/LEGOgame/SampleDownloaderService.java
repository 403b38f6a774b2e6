package com.synotra.LEGOgame;

import com.google.android.vending.expansion.downloader.impl.DownloaderService;

public class SampleDownloaderService extends DownloaderService 
{
    // You must use the public key belonging to your publisher account
    public String getPublicKey() 
    {
    	String base64_key = "YOUR_BASE64_PUBLIC_KEY";
        return base64_key;
    }
 
    // You should also modify this salt
    public byte[] getSALT() 
    {
    	byte salt[] = new byte[] 
     	{
     		1, 2, 3, 4, 5, 6, 7, 8,
            9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20
     	};
        return salt;
    }
 
    /**
     * The downloader uses this class name to schedule its alarm receiver.
     */
    public String getAlarmReceiverClassName() 
    {
        return SampleAlarmReceiver.class.getName();
    }
}
