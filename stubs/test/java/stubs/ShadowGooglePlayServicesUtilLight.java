package stubs;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtilLight;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for Play services' availability check, which wants Google's own signature on the
 * package: it answers from the device's package manager.
 */
@Implements(GooglePlayServicesUtilLight.class)
public class ShadowGooglePlayServicesUtilLight {
    @Implementation
    public static int isGooglePlayServicesAvailable(Context context, int minApkVersion) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(Device.PLAY_SERVICES, 0);
            return info.enabled ? ConnectionResult.SUCCESS : ConnectionResult.SERVICE_DISABLED;
        } catch (PackageManager.NameNotFoundException e) {
            return ConnectionResult.SERVICE_MISSING;
        }
    }
}
