/*
 * Checks the overlay fragments that events push onto the back stack, the sounds they start, the
 * status-ring flags they raise, and the replies to the pairing-key check. The class registers
 * itself on the default EventBus, so every ApiResponseWrapper the app posts lands in replies, and
 * lastReply searches them from the newest. fromPhone stamps a sequence number of 7 on each request
 * before it is posted. After each post has run the looper, top() returns the newest back-stack
 * overlay for the assertions.
 */
package com.alvavia.purifylcd.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.SoundPool;
import android.widget.LinearLayout;

import com.alvavia.models.api.events.CoValue;
import com.alvavia.models.api.requests.DismissKeyRequest;
import com.alvavia.models.api.requests.KeyEnteredRequest;
import com.alvavia.models.api.requests.MessageSuperObject;
import com.alvavia.models.api.requests.NotifyRequest;
import com.alvavia.models.api.requests.ShowKeyRequest;
import com.alvavia.models.api.response.ApiResponseWrapper;
import com.alvavia.purifylcd.R;
import com.alvavia.purifylcd.application.PurifyApp;
import com.alvavia.purifylcd.events.BoardUpdating;
import com.alvavia.purifylcd.events.DownloadInstallError;
import com.alvavia.purifylcd.events.ErrorMessage;
import com.alvavia.purifylcd.events.MobileClients;
import com.alvavia.purifylcd.events.RingEffect;
import com.alvavia.purifylcd.events.StartMainUI;
import com.alvavia.purifylcd.events.StmButtonPressedEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSoundPool;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * U10 overlays on their events, U9 the sounds they start, and the pairing key's check (A8).
 */
@RunWith(RobolectricTestRunner.class)
public class OverlaysTest {

    private ScreenDriver panel;
    /**
     * A copy-on-write list lets replies be added while lastReply walks it, on whichever thread
     * posts them.
     */
    private final List<MessageSuperObject> replies = new CopyOnWriteArrayList<>();

    @Before
    public void start() {
        panel = new ScreenDriver();
        // Registering after the driver is built means replies from startup are not collected.
        // Unregistering before stop means none arrive during teardown.
        EventBus.getDefault().register(this);
    }

    @After
    public void stop() throws Exception {
        EventBus.getDefault().unregister(this);
        panel.stop();
    }

    @Subscribe
    public void onReply(ApiResponseWrapper<?> reply) {
        // Keeps only the inner response, which is what lastReply matches on.
        replies.add(reply.getResponse());
    }

    private static <T extends MessageSuperObject> T fromPhone(T request) {
        request.setSq(7);
        return request;
    }

    private MessageSuperObject lastReply(Class<?> type) {
        // Searching from the end means a repeated request type yields its latest answer. A missing
        // type fails the test with the class name.
        for (int i = replies.size() - 1; i >= 0; i--) {
            if (type.isInstance(replies.get(i))) {
                return replies.get(i);
            }
        }
        throw new AssertionError("no reply " + type.getSimpleName());
    }

    private String shown() {
        return ScreenDriver.texts(panel.top().getView());
    }

    @Test
    public void pairingKeyShowsEightDigitsRejectsWrongKeysAndLocksOut() {
        panel.post(fromPhone(new ShowKeyRequest()));
        // Called only to assert that the request was answered.
        lastReply(ShowKeyRequest.class);
        LinearLayout digits = panel.top().getView().findViewById(R.id.number_layout);
        assertEquals(8, digits.getChildCount());
        // Joins the eight digit views' texts and strips the separating spaces, so "1 2 3 4 5 6 7 8
        // " becomes 12345678.
        int key = Integer.parseInt(ScreenDriver.texts(digits).replace(" ", ""));

        panel.post(fromPhone(new KeyEnteredRequest(key + 1)));
        // A wrong key gets r 2.
        assertEquals(Integer.valueOf(2), lastReply(KeyEnteredRequest.class).getR());
        // Within the lock-out (1 s after the first miss) even the right key is refused.
        panel.post(fromPhone(new KeyEnteredRequest(key)));
        // During the lock-out the right key gets r 3, and the key overlay stays on top.
        assertEquals(Integer.valueOf(3), lastReply(KeyEnteredRequest.class).getR());
        assertTrue(panel.top() instanceof NumberFragment);

        // Once 1 s of looper time has passed, the right key gets a reply with no error message and
        // the overlay closes.
        ScreenDriver.idle(1000);
        panel.post(fromPhone(new KeyEnteredRequest(key)));
        assertNull(lastReply(KeyEnteredRequest.class).getRmsg());
        assertNull(panel.top());

        // A second key overlay can be dismissed by the phone, which also gets a reply.
        panel.post(fromPhone(new ShowKeyRequest()));
        assertTrue(panel.top() instanceof NumberFragment);
        panel.post(fromPhone(new DismissKeyRequest()));
        lastReply(DismissKeyRequest.class);
        assertNull(panel.top());
    }

    @Test
    public void overlaysShowOnTheirEventsWithTheirSoundsAndClose() throws Exception {
        // Reads the app's static SoundPool by reflection, so Robolectric's shadow can report which
        // sound resources were played.
        Field sp = PurifyApp.class.getDeclaredField("sp");
        sp.setAccessible(true);
        ShadowSoundPool sounds = shadowOf((SoundPool) sp.get(null));

        // The board is in step: start sound; no phone has set the purifier up yet: get the app.
        EventBus.getDefault().postSticky(new StartMainUI(false));
        // Posted sticky, so a subscriber registering after the post still receives it. 200 ms lets
        // the start sound play and the dialog appear.
        ScreenDriver.idle(200);
        assertTrue(sounds.wasResourcePlayed(R.raw.start_sound));
        assertTrue(panel.top() instanceof GetAppDialogFragment);
        // This MobileClients event closes the get-app dialog.
        panel.post(new MobileClients(false, 1));
        assertNull(panel.top());

        panel.post(fromPhone(new NotifyRequest()));
        assertTrue(panel.top() instanceof NotifyFragment);
        assertTrue(sounds.wasResourcePlayed(R.raw.bicycle_bell));
        // A fresh RingEffect reports shared flags, so isNotify is true while the notify overlay is
        // up.
        assertTrue(new RingEffect().isNotify());
        lastReply(NotifyRequest.class);
        // Tapping the overlay's container closes it and clears the flag.
        panel.tap(panel.top().getView().findViewById(R.id.container));
        assertNull(panel.top());
        assertFalse(new RingEffect().isNotify());

        // texts adds a space after each shown text, which is why startsWith includes a trailing
        // space.
        panel.post(new ErrorMessage("MOTOR: JAM"));
        ErrorDialogFragment error = (ErrorDialogFragment) panel.top();
        assertTrue(shown(), shown().startsWith("MOTOR: JAM "));
        assertTrue(new RingEffect().isError());
        panel.post(new DownloadInstallError("Install failed"));
        // A later error reuses the same dialog and replaces its text instead of stacking a second
        // one.
        assertSame(error, panel.top());
        assertTrue(shown(), shown().startsWith("Install failed "));
        panel.tap(error.getView().findViewById(R.id.container));
        assertNull(panel.top());
        assertFalse(new RingEffect().isError());

        // The update overlay shows the message it is given and raises the ring's update flag. A
        // finished, successful update closes it.
        panel.post(new BoardUpdating(true).setMsg(panel.activity.getString(R.string.driver_update)));
        assertTrue(panel.top() instanceof UpdatingDialogFragment);
        assertTrue(shown(), shown().contains(panel.activity.getString(R.string.driver_update)));
        assertTrue(new RingEffect().isUpdate());
        panel.post(new BoardUpdating(false).setSuccess(true));
        assertNull(panel.top());

        // A pressed event opens the factory overlay, and a released one closes it.
        panel.post(new StmButtonPressedEvent(true));
        assertTrue(panel.top() instanceof FactoryFragment);
        panel.post(new StmButtonPressedEvent(false));
        assertNull(panel.top());

        // CO above the unhealthy level: the alert loops until the level falls.
        ScreenDriver.reading(new CoValue(12));
        ScreenDriver.idle(1200);
        assertTrue(sounds.wasResourcePlayed(R.raw.co_alert));
        // After the level drops to 3, 100 ms lets the loop stop. Clearing the record then shows
        // that no further alert plays in the next 1.2 s.
        ScreenDriver.reading(new CoValue(3));
        ScreenDriver.idle(100);
        sounds.clearPlayed();
        ScreenDriver.idle(1200);
        assertFalse(sounds.wasResourcePlayed(R.raw.co_alert));
    }
}
