package com.alvavia.purifylcd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import com.alvavia.purifylcd.application.PurifyApp;
import com.alvavia.purifylcd.fragment.MainScreenFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The program as it starts: PurifyApp, then MainActivity with the main screen.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityStartTest {

    @Test
    public void startsWithTheMainScreenFilledFromResources() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(PurifyApp.getUUID() != null && !PurifyApp.getUUID().isEmpty());
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag(MainScreenFragment.class.getName()));
        TextView label = activity.findViewById(R.id.statusLabel);
        assertEquals(activity.getString(R.string.air_quality), label.getText().toString());
    }
}
