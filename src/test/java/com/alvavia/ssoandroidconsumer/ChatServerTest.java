/*
 * Checks that requesting ChatServer's /adoptkey page ends in a device registration. The test sets
 * up SsoTestSupport, logs an owner in and fetches an adoption key through SSORequester, then
 * starts a ChatServer and fetches the page with OkHttp. The page answers at once. The registration
 * arrives later as a DeviceRegistrationResponse posted on the default EventBus, which onRegistered
 * queues until await sees it.
 */
package com.alvavia.ssoandroidconsumer;

import static com.alvavia.purifylcd.facade.SsoTestSupport.await;
import static com.alvavia.purifylcd.facade.SsoTestSupport.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.alvavia.purifylcd.facade.SsoTestSupport;
import com.alvavia.ssoandroidconsumer.entity.sso.response.AdoptionKeyResponse;
import com.alvavia.ssoandroidconsumer.entity.sso.response.DeviceRegistrationResponse;
import com.alvavia.ssoandroidconsumer.entity.sso.response.SSOUser;
import com.alvavia.ssoandroidconsumer.rtc.SSORequester;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.ConcurrentLinkedQueue;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/** T5: ChatServer's /adoptkey registers the device through SSORequester. */
@RunWith(RobolectricTestRunner.class)
public class ChatServerTest {

    /**
     * A concurrent queue, because EventBus may deliver the event on a thread other than the
     * test's.
     */
    private final ConcurrentLinkedQueue<DeviceRegistrationResponse> registered = new ConcurrentLinkedQueue<>();

    @Subscribe
    public void onRegistered(DeviceRegistrationResponse response) {
        registered.add(response);
    }

    @Test
    public void adoptKeyPageRegistersTheDevice() throws Exception {
        SsoTestSupport.standIn();
        SSOUser owner = call(cb -> SSORequester.loginWithGoogleToken("owner-token", cb));
        AdoptionKeyResponse key = call(cb -> SSORequester.getAdoptionKey("00:11:22:33:44:55", cb));
        // Registered before the server exists, so no response posted after the page request can be
        // missed.
        EventBus.getDefault().register(this);
        new ChatServer(RuntimeEnvironment.getApplication());

        try (Response page = new OkHttpClient().newCall(new Request.Builder()
                .url("http://127.0.0.1:8080/adoptkey?adoptkey=" + key.adoptionKey).build()).execute()) {
            assertEquals("Thank you, your key '" + key.adoptionKey + "' has been requested", page.body().string());
        }
        // Waits up to 10000 for onRegistered to queue a response, since the page text alone does
        // not show that the registration succeeded.
        await(() -> !registered.isEmpty(), 10000);
        DeviceRegistrationResponse response = registered.poll();
        // The registered device belongs to the user logged in above.
        assertEquals(owner.id, response.ownerId);
        assertNotNull(response.deviceId);
        assertNotNull(response.authKey);
    }
}
