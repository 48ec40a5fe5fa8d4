package com.alvavia.purifylcd.facade;

import static com.alvavia.purifylcd.facade.BoardStandIn.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.alvavia.purifylcd.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * A4/A12 with the board stand-in: resets a phone asks for reach the board.
 */
@RunWith(RobolectricTestRunner.class)
public class ApiBoardTest {

    private BoardStandIn board;
    private ActivityController<MainActivity> app;
    private ApiTestClient phone;

    @After
    public void stop() throws Exception {
        phone.close();
        ApiTestClient.stopApp(app);
        board.close();
    }

    @Test
    public void filterAndFactoryResetsReachTheBoard() throws Exception {
        board = new BoardStandIn("--version", "1.20");
        app = ApiTestClient.startApp();
        // Waiting for the first sync command before the phone connects means the commands searched
        // for later come from the phone's requests.
        until("sync", () -> board.since(0, "CMD 1 sync") >= 0, 30);
        phone = ApiTestClient.open();
        // Later searches start at this log size, so lines written during startup cannot satisfy
        // them.
        int mark = board.lines.size();

        UsbCommandFacade.sCurrentFilterUptime = 500;
        phone.send("{\"t\":200,\"sq\":1,\"rt\":0}");
        // With rt 0 the reply reports 0 minutes, although the filter uptime was set to 500 just
        // before.
        assertEquals(0, phone.await(200, 1, 10000).get("m").getAsLong());
        until("filter reset", () -> board.since(mark, "CMD 10") >= 0, 10);

        phone.send("{\"t\":221,\"sq\":2}");
        assertNotNull(phone.await(221, 2, 10000));
        until("settings and statistics reset", () -> board.since(mark, "CMD 8") >= 0 && board.since(mark, "CMD 9") >= 0, 10);
    }
}
