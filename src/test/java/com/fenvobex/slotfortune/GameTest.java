package com.fenvobex.slotfortune;

import android.os.Looper;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import stubs.Device;
import stubs.ShadowJniBridgeCtrl;

import static org.junit.Assert.assertEquals;

import static org.robolectric.Shadows.shadowOf;

/** Starts the game on the stand-in device, as the program itself does. */
@RunWith(RobolectricTestRunner.class)
public abstract class GameTest {
    protected SlotsFortune activity;

    @Before
    public void setUpDevice() throws Exception {
        Device.setUp();
    }

    protected void start() throws InterruptedException {
        activity = Robolectric.buildActivity(SlotsFortune.class).setup().get();
        settle();
    }

    /** The native side heard of a failed purchase, and the player saw it. */
    protected static void assertPurchaseFailed() {
        assertEquals(Arrays.asList("BuyStatus[false]"), ShadowJniBridgeCtrl.calls);
        assertEquals("Purchase failed", ShadowToast.getTextOfLatestToast());
    }

    /** Runs what is queued on the main and GL threads until billing's worker threads are done too. */
    protected static void settle() throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean working = false;
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                working |= thread.getName().equals("IabHelper");
            }
            if (!working && shadowOf(Looper.getMainLooper()).isIdle()) {
                return;
            }
            Thread.sleep(10);
        }
    }
}
