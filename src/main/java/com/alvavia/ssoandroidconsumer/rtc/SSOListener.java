package com.alvavia.ssoandroidconsumer.rtc;

import com.alvavia.purifylcd.webrtcutil.MainConfig;
import com.alvavia.ssoandroidconsumer.Logger;
import com.alvavia.ssoandroidconsumer.entity.broadcast.rtc.DataChannelMessageEvent;
import com.alvavia.ssoandroidconsumer.entity.broadcast.rtc.DataChannelStateChangeEvent;
import com.alvavia.ssoandroidconsumer.entity.broadcast.rtc.SdpSetEvent;
import com.alvavia.ssoandroidconsumer.entity.broadcast.rtc.SessionDescriptionEvent;
import com.alvavia.ssoandroidconsumer.rtc.observers.ChatDataChannelObserver;
import com.alvavia.ssoandroidconsumer.rtc.observers.ChatSdpObserver;
import com.alvavia.ssoandroidconsumer.rtc.stub.SSOListenerEventCallbackStub;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.webrtc.DataChannel;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SessionDescription;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * One WebRTC peer reached through the SSO server. As a client (asClient) it answers a remote
 * peer's offer (approveIncoming) and uses the data channel that peer opens:
 * set the remote offer → create the answer → set it → ICE gathering complete →
 * onIceCompleted(answer with candidates), which the caller sends back through the SSO server.
 * Then the channel opens (onDataChannelOpened), messages arrive (onDataChannelDataArrived), and a
 * lost connection gives onIceDisconnected.
 *
 * The SDP and data channel observers post their results on the EventBus; this listener picks out
 * its own by a key unique to it, so listeners sharing a tag never take each other's events.
 * WebRTCInitializer.initialize must have run before approveIncoming.
 */
public class SSOListener {
    private static final String TAG = SSOListener.class.getSimpleName();
    private static final AtomicInteger sCount = new AtomicInteger();
    private static PeerConnectionFactory sFactory;

    public String tag;

    private final String mEventTag;
    private boolean mClient;
    private SSOListenerEventCallbackStub mCallback = new SSOListenerEventCallbackStub();
    private volatile PeerConnection mPeerConnection;
    private ChatSdpObserver mSdpObserver;
    private volatile DataChannel mDc;
    private final AtomicBoolean mDisconnected = new AtomicBoolean(false);
    private final AtomicBoolean mReleased = new AtomicBoolean(false);

    public SSOListener(String tag) {
        this.tag = tag;
        this.mEventTag = tag + "#" + sCount.incrementAndGet();
    }

    public SSOListener asClient() {
        mClient = true;
        return this;
    }

    /**
     * The callback gets this listener's tag, so what it sends goes to the right peer.
     */
    public SSOListener withCallback(SSOListenerEventCallbackStub callback) {
        callback.tag = this.tag;
        mCallback = callback;
        return this;
    }

    public void approveIncoming(String offer) {
        if (!mClient) {
            Logger.e(TAG, "approveIncoming for [" + tag + "] needs a listener made asClient()");
            return;
        }
        Logger.e(TAG, "approving incoming offer for [" + tag + "]");
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        List<PeerConnection.IceServer> iceServers = new ArrayList<>();
        iceServers.add(new PeerConnection.IceServer(MainConfig.GOOGLE_STUN_SERVER));
        mSdpObserver = new ChatSdpObserver(mEventTag);
        mPeerConnection = factory().createPeerConnection(iceServers, new PeerObserver());
        mPeerConnection.setRemoteDescription(mSdpObserver,
                new SessionDescription(SessionDescription.Type.OFFER, offer));
    }

    public DataChannel getDc() {
        return mDc;
    }

    public boolean sendString(String string) {
        DataChannel dc = mDc;
        return dc != null
                && dc.send(new DataChannel.Buffer(ByteBuffer.wrap(string.getBytes(StandardCharsets.UTF_8)), false));
    }

    public boolean sendBytes(byte[] bytes) {
        DataChannel dc = mDc;
        return dc != null && dc.send(new DataChannel.Buffer(ByteBuffer.wrap(bytes), true));
    }

    /**
     * Closes the data channel and the peer connection. The callback hears nothing more.
     */
    public void close() {
        release();
        DataChannel dc = mDc;
        if (dc != null) {
            dc.close();
        }
    }

    @Subscribe
    public void onSdpSet(SdpSetEvent event) {
        if (!mEventTag.equals(event.tag)) {
            return;
        }
        // The first set is the remote offer: answer it. The second is the answer itself, after
        // which ICE gathering reports to PeerObserver.
        if (mPeerConnection.getLocalDescription() == null) {
            mPeerConnection.createAnswer(mSdpObserver);
        }
    }

    @Subscribe
    public void onSessionDescription(SessionDescriptionEvent event) {
        if (!mEventTag.equals(event.tag)) {
            return;
        }
        mPeerConnection.setLocalDescription(mSdpObserver, event.sessionDescription);
    }

    @Subscribe
    public void onDataChannelStateChange(DataChannelStateChangeEvent event) {
        DataChannel dc = mDc;
        if (!mEventTag.equals(event.tag) || dc == null) {
            return;
        }
        DataChannel.State state = dc.state();
        Logger.e(TAG, "data channel of [" + tag + "] is " + state);
        if (state == DataChannel.State.OPEN) {
            mCallback.onDataChannelOpened();
        } else if (state == DataChannel.State.CLOSED) {
            release();
        }
    }

    @Subscribe
    public void onDataChannelMessage(DataChannelMessageEvent event) {
        if (!mEventTag.equals(event.tag)) {
            return;
        }
        mCallback.onDataChannelDataArrived(event.message);
    }

    private void release() {
        if (!mReleased.compareAndSet(false, true)) {
            return;
        }
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        PeerConnection peerConnection = mPeerConnection;
        if (peerConnection != null) {
            peerConnection.close();
        }
    }

    private static synchronized PeerConnectionFactory factory() {
        if (sFactory == null) {
            sFactory = new PeerConnectionFactory();
        }
        return sFactory;
    }

    private class PeerObserver implements PeerConnection.Observer {

        @Override
        public void onIceGatheringChange(PeerConnection.IceGatheringState newState) {
            if (newState == PeerConnection.IceGatheringState.COMPLETE && !mReleased.get()) {
                String localSdp = mPeerConnection.getLocalDescription().description;
                Logger.e(TAG, "ICE gathering complete for [" + tag + "]");
                mCallback.onIceCompleted(localSdp);
            }
        }

        @Override
        public void onIceConnectionChange(PeerConnection.IceConnectionState newState) {
            Logger.e(TAG, "ICE connection of [" + tag + "] is " + newState);
            if ((newState == PeerConnection.IceConnectionState.DISCONNECTED
                    || newState == PeerConnection.IceConnectionState.FAILED)
                    && !mReleased.get() && mDisconnected.compareAndSet(false, true)) {
                mCallback.onIceDisconnected();
            }
        }

        @Override
        public void onDataChannel(DataChannel dataChannel) {
            dataChannel.registerObserver(new ChatDataChannelObserver(mEventTag));
            mDc = dataChannel;
        }
    }
}
