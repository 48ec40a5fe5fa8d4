package com.alvavia.purifylcd.facade;

import static com.alvavia.purifylcd.facade.BoardStandIn.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alvavia.purifylcd.MainActivity;
import com.alvavia.purifylcd.R;
import com.alvavia.purifylcd.events.BoardUpdating;
import com.alvavia.purifylcd.events.StartMainUI;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Job B6: a board whose bootloader is in recovery gets the factory image (raw fr_1_0_70); back in
 * the application it reports 0.70, older than the bundled pfa_1_1_20, and is flashed again.
 */
@RunWith(RobolectricTestRunner.class)
public class BoardFirmwareTest {

    private ActivityController<MainActivity> app;

    private BoardStandIn board;
    /**
     * Filled by onUpdating while the looper runs in until, and read once the wait ends.
     */
    private final List<BoardUpdating> updates = new CopyOnWriteArrayList<>();

    @Subscribe
    public void onUpdating(BoardUpdating updating) {
        updates.add(updating);
    }

    @After
    public void stopBoard() throws Exception {
        ApiTestClient.stopApp(app);
        EventBus.getDefault().unregister(this);
        board.close();
    }

    @Test
    public void b6_boardInRecoveryIsFlashedWithTheFactoryThenTheBundledImage() throws Exception {
        board = new BoardStandIn("--mode", "recovery", "--version", "0.0");
        EventBus.getDefault().register(this);
        app = ApiTestClient.startApp();
        until("both images written", () -> board.since(0, "FLASHED 1.20") >= 0 && UsbCommandFacade.stmFwMinor == 20
                && EventBus.getDefault().getStickyEvent(StartMainUI.class) != null, 90);
        // since returns line indexes, so the smaller index means the factory image was written
        // first.
        assertTrue(board.since(0, "FLASHED 0.70") < board.since(0, "FLASHED 1.20"));
        assertEquals(1, UsbCommandFacade.stmFwMajor);
        assertTrue(updates.get(0).isUpdating());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.driver_update), updates.get(0).getMsg());
        // Two updates that ended with success, one for each image written.
        assertEquals(2, updates.stream().filter(u -> !u.isUpdating() && u.isSucces()).count());
    }
}
