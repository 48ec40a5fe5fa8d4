/*
 * Starts PurifyApp and MainActivity through ApiTestClient and checks the state right after start:
 * a nonempty UUID, the main screen fragment present with its class name as tag, and the status
 * label holding the air-quality string resource.
 */
package com.alvavia.purifylcd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import com.alvavia.purifylcd.application.PurifyApp;
import com.alvavia.purifylcd.facade.ApiTestClient;
import com.alvavia.purifylcd.fragment.MainScreenFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The program as it starts: PurifyApp, then MainActivity with the main screen.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityStartTest {

    private ActivityController<MainActivity> app;

    /**
     * Runs after each test, so the activity started in the test is stopped even when an assertion
     * fails.
     */
    @After
    public void stopApp() throws Exception {
        ApiTestClient.stopApp(app);
    }

    @Test
    public void startsWithTheMainScreenFilledFromResources() {
        app = ApiTestClient.startApp();
        MainActivity activity = app.get();
        // Runs the work queued on the main looper during start before anything is checked.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(PurifyApp.getUUID() != null && !PurifyApp.getUUID().isEmpty());
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag(MainScreenFragment.class.getName()));
        TextView label = activity.findViewById(R.id.statusLabel);
        assertEquals(activity.getString(R.string.air_quality), label.getText().toString());
    }
}
