package com.dralano.manshawi.jezaam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Records local broadcasts and runs the services that the code starts, as Android would. */
@RunWith(RobolectricTestRunner.class)
public abstract class ServiceTestBase {

    static final String CACHE = "com.dralano.manshawi.jezaam.AudioCache.";

    protected final Application app = RuntimeEnvironment.getApplication();
    protected final List<Intent> broadcasts = new ArrayList<>();

    /** starts recording the local broadcasts of these actions. */
    protected void record(String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    /** the last recorded broadcast of this action. */
    protected Intent last(String action) {
        Intent found = null;
        for (Intent intent : broadcasts) {
            if (action.equals(intent.getAction())) {
                found = intent;
            }
        }
        assertTrue("no broadcast " + action, found != null);
        return found;
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** waits for work on a background thread, such as a FileDeleteTask. */
    protected static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /** runs the next service that was started, which must be of this type. */
    protected <T extends IntentService> Intent runNext(Class<T> type) {
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        Robolectric.buildIntentService(type, intent).create().handleIntent().destroy();
        idle();
        return intent;
    }

    @After
    public void resetBroadcastManager() throws Exception {
        // LocalBroadcastManager is a process-wide singleton: each test starts with a new one.
        java.lang.reflect.Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }
}
