package stubs;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowActivity;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for the Play Store app's in-app billing service on the stand-in device. It keeps the
 * purchases the player owns, each as {purchase JSON, signature}. Its purchase screen answers
 * unpaid: the player cancels.
 */
public class PlayStore extends IInAppBillingService.Stub {
    private static final int RESULT_OK = 0;
    private static final int RESULT_USER_CANCELED = 1;
    private static final int RESULT_BILLING_UNAVAILABLE = 3;
    private static final int RESULT_ITEM_NOT_OWNED = 8;

    public final List<String[]> ownedPurchases = new ArrayList<String[]>();
    private final Context context;

    PlayStore(Context context) {
        this.context = context;
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return apiVersion == 3 && "inapp".equals(type) ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Intent purchaseScreen = new Intent("com.android.vending.billing.PURCHASE").putExtra("sku", sku);
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", RESULT_OK);
        answer.putParcelable("BUY_INTENT",
                PendingIntent.getActivity(context, 0, purchaseScreen, PendingIntent.FLAG_IMMUTABLE));
        return answer;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> purchases = new ArrayList<String>();
        ArrayList<String> signatures = new ArrayList<String>();
        for (String[] owned : ownedPurchases) {
            purchases.add(owned[0]);
            signatures.add(owned[1]);
        }
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", RESULT_OK);
        // Play also returns INAPP_PURCHASE_ITEM_LIST with the SKUs and a continuation token; this
        // stub sends only data and signatures, and it ignores type and continuationToken.
        answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", purchases);
        answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return answer;
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        for (String[] owned : ownedPurchases) {
            try {
                if (new JSONObject(owned[0]).optString("purchaseToken").equals(purchaseToken)) {
                    ownedPurchases.remove(owned);
                    return RESULT_OK;
                }
            } catch (JSONException e) {
                // Not a purchase this store can match; look at the next one.
            }
        }
        return RESULT_ITEM_NOT_OWNED;
    }

    /** The player leaves the purchase screen that the activity started without paying. */
    public static void answerPurchaseScreen(Activity activity) {
        ShadowActivity.IntentSenderRequest request = shadowOf(activity).getLastIntentSenderRequest();
        shadowOf(activity).callOnActivityResult(request.requestCode, Activity.RESULT_CANCELED,
                new Intent().putExtra("RESPONSE_CODE", RESULT_USER_CANCELED));
    }
}
