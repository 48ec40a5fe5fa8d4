package com.alvavia.purifylcd.facade;

import static com.alvavia.purifylcd.facade.SsoTestSupport.await;
import static com.alvavia.purifylcd.facade.SsoTestSupport.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import com.alvavia.purifylcd.MainActivity;
import com.alvavia.purifylcd.db.models.WebRtcRegistrationInfo;
import com.alvavia.purifylcd.events.WebRtcStatus;
import com.alvavia.ssoandroidconsumer.entity.sso.response.AdoptionKeyResponse;
import com.alvavia.ssoandroidconsumer.entity.sso.response.SSOUser;
import com.alvavia.ssoandroidconsumer.rtc.SSORequester;
import com.google.gson.JsonObject;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import io.realm.Realm;
import ssoserver.SsoServer;

/** T3: a phone's AdoptKey registers the device with the SSO server, then the device keeps a link (S8). */
@RunWith(RobolectricTestRunner.class)
public class CloudAdoptionTest {

    @Test
    public void adoptKeySavesTheRegistrationRepliesAndLinksTheDevice() throws Exception {
        SsoServer sso = SsoTestSupport.standIn();
        SsoTestSupport.wifiOn();
        Robolectric.buildActivity(MainActivity.class).setup();
        SSOUser owner = call(cb -> SSORequester.loginWithGoogleToken("owner-token", cb));
        AdoptionKeyResponse key = call(cb -> SSORequester.getAdoptionKey("00:11:22:33:44:55", cb));

        ApiTestClient phone = ApiTestClient.open();
        phone.send("{\"t\":110,\"sq\":4,\"k\":\"" + key.adoptionKey + "\"}");
        JsonObject reply = phone.await(110, 4, 10000);
        assertNotNull(reply);
        assertEquals(0, reply.get("r").getAsInt());
        assertFalse(reply.has("rmsg"));
        String deviceId;
        try (Realm realm = Realm.getDefaultInstance()) {
            WebRtcRegistrationInfo saved = realm.where(WebRtcRegistrationInfo.class).findFirst();
            assertEquals(owner.id, saved.getOwnerId());
            deviceId = saved.getDeviceId();
        }

        // the link authenticates with the saved registration; the cloud icon's status follows it
        await(() -> sso.isOnline(deviceId), 10000);
        await(() -> EventBus.getDefault().getStickyEvent(WebRtcStatus.class).isConnected(), 5000);
        sso.dropDevices();
        await(() -> !EventBus.getDefault().getStickyEvent(WebRtcStatus.class).isConnected(), 5000);
        phone.close();
    }
}
