package com.fenvobex.slotfortune;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustConfig;

import java.util.UUID;

import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * The game's activity and the program's start: it starts Adjust, the Facebook plugin and the
 * store chosen by the iap_store resource.
 */
public class SlotsFortune extends Cocos2dxActivity {
    public static Handler mBuyFailedHandler;
    FacebookPlugin facebookPlugin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mBuyFailedHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                Toast.makeText(SlotsFortune.this, R.string.purchase_failed, Toast.LENGTH_SHORT).show();
            }
        };
        Adjust.onCreate(new AdjustConfig(this, getString(R.string.adjust_app_token),
                AdjustConfig.ENVIRONMENT_PRODUCTION));
        facebookPlugin = new FacebookPlugin(this);
        IapRouter.init(this, this, getString(R.string.iap_store));
    }

    @Override
    protected void onResume() {
        super.onResume();
        Adjust.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        Adjust.onPause();
    }

    @Override
    protected void onDestroy() {
        IapRouter.dispose();
        super.onDestroy();
    }

    /**
     * IapRouter reports Amazon results as handled, and Facebook needs every result, so both get
     * each one.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        IapRouter.handleActivityResult(requestCode, resultCode, data);
        facebookPlugin.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * This install's device id: made once and kept in the app's preferences.
     */
    public String jniGetUUID() {
        SharedPreferences preferences = getSharedPreferences("device", MODE_PRIVATE);
        String udid = preferences.getString("udid", null);
        if (udid == null) {
            udid = UUID.randomUUID().toString();
            preferences.edit().putString("udid", udid).apply();
        }
        return udid;
    }
}
