/*
 * Talks to Google Play's billing service through its bound AIDL interface. `startSetup` binds,
 * stores the service and reports whether in-app billing is supported; every later call uses that
 * stored service. A purchase opens Play's buy screen, and `handleActivityResult` turns the answer
 * into a verified `Purchase` for the listener kept at launch. Inventory queries and consumes run
 * on a new worker thread with the service reference read at call time, then report back through
 * the main-looper handler. `mAsyncOperation` allows one of these three operations at a time: each
 * sets it on start and clears it before its listener hears the outcome.
 */
package com.fenvobex.slotfortune.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;

import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;

import org.json.JSONException;

/**
 * Buys, lists and consumes in-app products through Google Play's billing service (API version
 * 3). One asynchronous operation runs at a time; each listener is called on the main thread.
 */
public class IabHelper {
    /**
     * Codes 0 and 3 are Play billing responses; the negative codes belong to this helper, and
     * `IabResult` counts only 0 as success.
     */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_VERIFICATION_FAILED = -1003;
    public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    public static final int IABHELPER_USER_CANCELLED = -1005;

    /**
     * Every call to the service passes version 3 and the `"inapp"` item type.
     */
    private static final int API_VERSION = 3;
    private static final String ITEM_TYPE_INAPP = "inapp";

    private final Context mContext;
    private final String mSignatureBase64;
    /**
     * Carries results from worker threads back to the main looper.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    /**
     * Null until the service connects, and again after a disconnect or `dispose`.
     */
    private IInAppBillingService mService;
    private ServiceConnection mServiceConn;
    /**
     * Name of the running async operation, or null when idle; `flagStartAsync` throws while it is
     * non-null.
     */
    private String mAsyncOperation;
    /**
     * Request code of the open purchase screen; `handleActivityResult` ignores results that carry
     * any other code.
     */
    private int mRequestCode;
    /**
     * Non-null only while a purchase screen is open; `handleActivityResult` nulls it first, so a
     * repeated result returns false.
     */
    private OnIabPurchaseFinishedListener mPurchaseListener;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    public static class IabAsyncInProgressException extends Exception {
        public IabAsyncInProgressException(String message) {
            super(message);
        }
    }

    /**
     * Keeps the application context rather than the one passed in; the key is only decoded when a
     * signature is checked.
     */
    public IabHelper(Context context, String base64PublicKey) {
        mContext = context.getApplicationContext();
        mSignatureBase64 = base64PublicKey;
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                mService = IInAppBillingService.Stub.asInterface(service);
                // Starts as unavailable (3), so a null interface reports failure without calling
                // the service; a `RemoteException` turns into -1001.
                int response = BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE;
                try {
                    if (mService != null) {
                        response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
                    }
                } catch (RemoteException e) {
                    response = IABHELPER_REMOTE_EXCEPTION;
                }
                // The listener hears the result on every connect, so a reconnect after the service
                // drops reports setup again.
                listener.onIabSetupFinished(new IabResult(response, "Billing setup"));
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Only the reference is dropped; the binding stays, so Android may reconnect and
                // call `onServiceConnected` again.
                mService = null;
            }
        };
        // Android refuses to bind a service from an implicit intent, so the Play Store package is
        // set explicitly.
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        // `bindService` returns false when nothing matches, for example without Play services; the
        // connection is then dropped so `dispose` won't unbind it, and the listener hears
        // "unavailable" at once.
        if (!mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE)) {
            mServiceConn = null;
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                    "Billing service unavailable on device"));
        }
    }

    /**
     * Nulling the connection means a second call does not unbind again; dropping
     * `mPurchaseListener` makes a late purchase-screen result return false.
     */
    public void dispose() {
        if (mServiceConn != null) {
            mContext.unbindService(mServiceConn);
        }
        mServiceConn = null;
        mService = null;
        mPurchaseListener = null;
    }

    /**
     * Throws before touching the service if another async operation runs. On any failure it clears
     * the flag and calls the listener at once with a null purchase.
     */
    public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
                                   OnIabPurchaseFinishedListener listener) throws IabAsyncInProgressException {
        flagStartAsync("launchPurchaseFlow");
        IabResult failure;
        try {
            // The developer payload is empty; on success the returned bundle holds the
            // `BUY_INTENT` pending intent.
            Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, "");
            int response = getResponseCode(buyIntentBundle);
            if (response == BILLING_RESPONSE_RESULT_OK) {
                PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                // Stored before the screen starts so that `handleActivityResult` can match its
                // answer to this request.
                mRequestCode = requestCode;
                mPurchaseListener = listener;
                activity.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
                // The flag stays set; `handleActivityResult` clears it when the screen answers.
                return;
            }
            // Play's own non-OK code is passed through unchanged in the result.
            failure = new IabResult(response, "Unable to buy item " + sku);
        } catch (IntentSender.SendIntentException e) {
            // The screen never opened, so no result will arrive to clear the stored listener.
            mPurchaseListener = null;
            failure = new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent");
        } catch (RemoteException e) {
            failure = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow");
        }
        flagEndAsync();
        listener.onIabPurchaseFinished(failure, null);
    }

    /**
     * Takes the answer of the purchase screen started under requestCode. The async flag is cleared
     * before the listener runs, so that the listener may start a consume.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Returns false with no side effects for another request code, or when no purchase is
        // pending, so the caller can pass the result on elsewhere.
        if (requestCode != mRequestCode || mPurchaseListener == null) {
            return false;
        }
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        // Cleared before anything else, so a second result with the same code is ignored.
        mPurchaseListener = null;
        flagEndAsync();

        String purchaseData = data == null ? null : data.getStringExtra("INAPP_PURCHASE_DATA");
        String signature = data == null ? null : data.getStringExtra("INAPP_DATA_SIGNATURE");
        // With no intent at all the code is -1002; an intent without `RESPONSE_CODE` counts as OK
        // through `getResponseCode`.
        int response = data == null ? IABHELPER_BAD_RESPONSE : getResponseCode(data.getExtras());
        IabResult result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Purchase successful");
        Purchase purchase = null;
        // Checks run in this order: cancel beats any code, then resultCode and Play's code, then
        // missing extras, then the signature, then JSON parsing. Only the last branch yields a
        // `Purchase`; for example, RESULT_OK with code 0, both extras and a good signature gives
        // success with the parsed purchase.
        if (resultCode == Activity.RESULT_CANCELED) {
            result = new IabResult(IABHELPER_USER_CANCELLED, "User cancelled");
        } else if (resultCode != Activity.RESULT_OK || response != BILLING_RESPONSE_RESULT_OK) {
            result = new IabResult(response, "Problem purchasing item");
        } else if (purchaseData == null || signature == null) {
            result = new IabResult(IABHELPER_BAD_RESPONSE, "No purchase data or signature");
        } else if (!verifyPurchase(purchaseData, signature)) {
            result = new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed");
        } else {
            try {
                purchase = new Purchase(purchaseData, signature);
            } catch (JSONException e) {
                // On a parse failure the purchase stays null, so the listener never gets a
                // half-built object.
                result = new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data");
            }
        }
        listener.onIabPurchaseFinished(result, purchase);
        // True means the result belonged to this helper, whatever its outcome.
        return true;
    }

    /**
     * Lists the owned purchases whose signatures verify, off the main thread.
     */
    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) throws IabAsyncInProgressException {
        // Throws `IabAsyncInProgressException` while a purchase or a consume is still running.
        flagStartAsync("refresh inventory");
        // Read on the caller's thread, so the worker keeps this reference even if `dispose` nulls
        // the field meanwhile.
        final IInAppBillingService service = mService;
        runInBackground(new Runnable() {
            public void run() {
                final Inventory inventory = new Inventory();
                IabResult result;
                try {
                    // An exception on any page ends the whole query, and purchases already added
                    // stay in the inventory that the listener receives.
                    result = queryPurchases(service, inventory);
                } catch (RemoteException e) {
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory");
                } catch (JSONException e) {
                    result = new IabResult(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory");
                }
                final IabResult finalResult = result;
                finishOnMainThread(new Runnable() {
                    public void run() {
                        listener.onQueryInventoryFinished(finalResult, inventory);
                    }
                });
            }
        });
    }

    /**
     * Sends the token parsed from the purchase's JSON; Play's answer code, 0 on success, becomes
     * the result.
     */
    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) throws IabAsyncInProgressException {
        flagStartAsync("consume");
        final IInAppBillingService service = mService;
        runInBackground(new Runnable() {
            public void run() {
                IabResult result;
                try {
                    int response = service.consumePurchase(API_VERSION, mContext.getPackageName(), purchase.getToken());
                    result = new IabResult(response, "Consume of " + purchase.getProductId());
                } catch (RemoteException e) {
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming " + purchase.getProductId());
                }
                final IabResult finalResult = result;
                finishOnMainThread(new Runnable() {
                    public void run() {
                        listener.onConsumeFinished(purchase, finalResult);
                    }
                });
            }
        });
    }

    /**
     * Pages through the owned in-app purchases: each reply holds one page and, while more remain,
     * a continuation token for the next call. For example, two pages mean two `getPurchases`
     * calls, the second with the first page's token. A non-OK page ends the query with that code,
     * and entries whose signature fails are dropped silently.
     */
    private IabResult queryPurchases(IInAppBillingService service, Inventory inventory) throws RemoteException, JSONException {
        String continuationToken = null;
        do {
            Bundle owned = service.getPurchases(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, continuationToken);
            int response = getResponseCode(owned);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                return new IabResult(response, "Error refreshing inventory");
            }
            ArrayList<String> purchases = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
            ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
            // The two lists are parallel: entry i of the signatures signs entry i of the
            // purchases.
            for (int i = 0; i < purchases.size(); i++) {
                if (verifyPurchase(purchases.get(i), signatures.get(i))) {
                    inventory.addPurchase(new Purchase(purchases.get(i), signatures.get(i)));
                }
            }
            continuationToken = owned.getString("INAPP_CONTINUATION_TOKEN");
        } while (!TextUtils.isEmpty(continuationToken));
        return new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful");
    }

    /**
     * SHA1withRSA over the purchase JSON, with the base64 X.509 public key given to the
     * constructor.
     */
    private boolean verifyPurchase(String purchaseData, String signature) {
        try {
            // The key is decoded on every call; malformed base64 in the key or the signature
            // throws `IllegalArgumentException`, which is caught below as a failed check.
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT)));
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(key);
            // The bytes must be exactly the UTF-8 JSON that Play signed, so the raw string is used
            // and never re-serialised.
            verifier.update(purchaseData.getBytes(Charset.forName("UTF-8")));
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (GeneralSecurityException e) {
            return false;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /**
     * A missing response code means OK.
     */
    private static int getResponseCode(Bundle bundle) {
        Object code = bundle == null ? null : bundle.get("RESPONSE_CODE");
        // A null bundle also gives OK, because the code is then null; reading through `Number`
        // accepts both `Integer` and `Long` values.
        return code == null ? BILLING_RESPONSE_RESULT_OK : ((Number) code).intValue();
    }

    /**
     * The stored name shows up in the exception text when a second start is tried, for example
     * "consume" during "refresh inventory".
     */
    private void flagStartAsync(String operation) throws IabAsyncInProgressException {
        if (mAsyncOperation != null) {
            throw new IabAsyncInProgressException("Can't start async operation (" + operation
                    + ") because another async operation (" + mAsyncOperation + ") is in progress.");
        }
        mAsyncOperation = operation;
    }

    private void flagEndAsync() {
        mAsyncOperation = null;
    }

    private void runInBackground(Runnable work) {
        // Each operation gets a fresh thread named IabHelper; the tests' settle waits for threads
        // with that name.
        new Thread(work, "IabHelper").start();
    }

    /**
     * The flag is cleared on the main thread just before the callback, so the callback may start
     * the next operation.
     */
    private void finishOnMainThread(final Runnable callback) {
        mMainHandler.post(new Runnable() {
            public void run() {
                flagEndAsync();
                callback.run();
            }
        });
    }
}
