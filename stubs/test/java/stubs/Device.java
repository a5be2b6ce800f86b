package stubs;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import android.support.v4.content.LocalBroadcastManager;

import com.adjust.sdk.AdjustFactory;
import com.facebook.AccessToken;
import com.facebook.FacebookSdk;
import com.facebook.Profile;

import java.lang.reflect.Field;
import java.util.Map;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for the phone the game runs on: the app may use the network, Google's ad-id service
 * cannot be bound, Play services are installed, and the Play Store's billing service answers the
 * billing intent. Adjust's packages go to the Adjust server stand-in. Every test and the start call
 * setUp first.
 *
 * <p>Robolectric keeps one JVM for all tests, so setUp also starts the game's process anew where
 * the SDKs keep it in static state: no Facebook user is logged in and no listener of an earlier
 * run still receives Facebook's in-process broadcasts.
 */
public final class Device {
    public static final String PLAY_SERVICES = "com.google.android.gms";
    public static PlayStore playStore;

    private Device() {
    }

    public static void setUp() throws Exception {
        ShadowJniBridgeCtrl.reset();
        AdjustServer.reset();
        AdjustFactory.setRequestHandler(new AdjustServer());
        if (FacebookSdk.isInitialized()) {
            LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(FacebookSdk.getApplicationContext());
            for (String receivers : new String[] {"mReceivers", "mActions"}) {
                Field field = LocalBroadcastManager.class.getDeclaredField(receivers);
                field.setAccessible(true);
                ((Map<?, ?>) field.get(broadcasts)).clear();
            }
            AccessToken.setCurrentAccessToken(null);
            Profile.setCurrentProfile(null);
        }
        Application application = RuntimeEnvironment.getApplication();
        ShadowApplication device = shadowOf(application);
        device.grantPermissions(Manifest.permission.INTERNET);
        device.declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");

        PackageInfo playServices = new PackageInfo();
        playServices.packageName = PLAY_SERVICES;
        playServices.applicationInfo = new ApplicationInfo();
        playServices.applicationInfo.packageName = PLAY_SERVICES;
        playServices.applicationInfo.enabled = true;
        shadowOf(application.getPackageManager()).installPackage(playServices);

        playStore = new PlayStore(application);
        Intent billing = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        billing.setPackage("com.android.vending");
        device.setComponentNameAndServiceForBindServiceForIntent(billing,
                new ComponentName("com.android.vending", "BillingService"), playStore);
    }
}
