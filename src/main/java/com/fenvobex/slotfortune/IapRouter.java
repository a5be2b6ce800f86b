/*
 * Sends in-app purchase calls to the Google or Amazon helper chosen by the store name given to
 * init. Each method compares storeName, so init must run first.
 */
package com.fenvobex.slotfortune;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class IapRouter
{
    private static GoogleIapHelper googleIap;
    private static AmazonIapHelper amazonIap;

    private static String storeName;

    /**
     * Only "google" and "amazon" are recognized; any other value leaves both helpers and storeName
     * unset.
     */
    static void init(Context context, Activity activity, String iaptype)
    {
        if (iaptype.equals("google"))
        {
            googleIap = new GoogleIapHelper(context, activity);
            storeName = "google";
        }
        else if (iaptype.equals("amazon"))
        {
            storeName = "amazon";
            amazonIap = new AmazonIapHelper(context, activity);
        }
    }

    static void dispose()
    {
        if (storeName.equals("google"))
            googleIap.dispose();
        else if (storeName.equals("amazon"))
            amazonIap.dispose();

    }
    /**
     * Releases the Amazon helper only when Amazon is the active store.
     */
    static void releaseAmazon()
    {
        if (!storeName.equals("google"))
        {
            if (storeName.equals("amazon")) {
                amazonIap.release();
            }
        }
    }

    static void checkGoogleStore()
    {
        if (!storeName.equals("google"))
        {
            storeName.equals("amazon");
        }
    }

    /**
     * Amazon setup counts as done at once; any other name falls back to the Google helper.
     */
    static boolean isSetupDone()
    {
        if (storeName.equals("google"))
            return googleIap.isSetupDone();
        else if (storeName.equals("amazon"))
            return true;
        else
            return googleIap.isSetupDone();
    }

    static void purchase(String productId)
    {
        if (storeName.equals("google"))
            googleIap.purchase(productId);
        else if (storeName.equals("amazon"))
            amazonIap.purchase(productId);
    }

    /**
     * For Amazon the result is reported as handled without delegating it.
     */
    static boolean handleActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (storeName.equals("google"))
            return googleIap.handleActivityResult(requestCode, resultCode, data);
        else if (storeName.equals("amazon"))
        { }
        else
            return googleIap.handleActivityResult(requestCode, resultCode, data);

        return true;
    }
}
