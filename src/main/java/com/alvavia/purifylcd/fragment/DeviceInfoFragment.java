/*
 * Shows a scrolling list of device details (name, room, filter days, Wi-Fi and versions) and pops
 * itself off the back stack when tapped. getData opens the default Realm and builds a DebugAdapter
 * from getList, which clears and refills the shared infoString list according to mShowFull. The
 * EventBus subscribers call getList again and pass the result to the adapter when port, Wi-Fi,
 * client or room-name events arrive. Seven scroll state changes at the top of the list switch it
 * to the full version, which adds firmware, hardware, address and motor speed rows. The Realm
 * opened in getData is closed in onDestroyView.
 */
package com.alvavia.purifylcd.fragment;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.SystemProperties;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.alvavia.models.api.events.MotorRpm;
import com.alvavia.models.api.events.PortMessage;
import com.alvavia.purifylcd.R;
import com.alvavia.purifylcd.adapter.DebugAdapter;
import com.alvavia.purifylcd.application.PurifyApp;
import com.alvavia.purifylcd.events.MobileClients;
import com.alvavia.purifylcd.events.RoomNameEvent;
import com.alvavia.purifylcd.events.WifiStatus;
import com.alvavia.purifylcd.facade.UsbCommandFacade;
import com.alvavia.purifylcd.recycleview.VerticalRecycleView;
import com.alvavia.purifylcd.sound.SoundOnClickListener;

import io.realm.Realm;
import io.realm.RealmChangeListener;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class DeviceInfoFragment extends LcdFragment {

    @BindView(R.id.recyclerView)
    VerticalRecycleView mRecyclerView;

    @BindView(R.id.parent)
    View mParent;
    /**
     * Reused by every getList call: it is cleared, refilled and returned, so each refresh gets
     * this same instance rather than a new list.
     */
    List<InfoModule> infoString = new ArrayList<>();
    /**
     * False until the scroll gesture in setListeners sets it. Nothing here sets it back to false,
     * so the full list stays for the life of this fragment instance.
     */
    private boolean mShowFull;
    /**
     * Counts scroll state changes that happen while the list is already at its top. Only the value
     * 7 has an effect.
     */
    private int askForFullCounter = 0;
    private DebugAdapter mAdapter;
    private Realm realm;


    /**
     * Receives change notifications for the default Realm but takes no action on them.
     * onDestroyView removes it along with all other listeners.
     */
    private RealmChangeListener<Realm> listener = new RealmChangeListener<Realm>() {
        @Override
        public void onChange(Realm element) {

        }
    };


    @Override
    public int getLayoutId() {
        return R.layout.device_info_layout;
    }

    @Override
    public void getData() {
        getSettingsDbObjects();
        // getList returns null when the fragment is not added, and that null is passed to the
        // adapter as it is.
        mAdapter = new DebugAdapter(getList(mShowFull), getActivity()) {
            @Override
            protected void onDownTouch(InfoModule infoModule) {
                // Passes the row's press state on to mParent. This is skipped once the fragment is
                // no longer added.
                if (isAdded()) {
                    mParent.setPressed(true);
                }
            }

            @Override
            protected void onUpTouch(InfoModule infoModule) {
                if (isAdded()) {
                    mParent.setPressed(false);
                }
            }

            @Override
            protected void onItem(InfoModule s) {
                // Tapping any row runs mParent's click listener from setListeners, which calls
                // SoundOnClickListener's own onClick and then goBack.
                mParent.callOnClick();
            }
        };

        mRecyclerView.setAdapter(mAdapter);

    }

    private void getSettingsDbObjects() {
        // Opens a reference to the default Realm that stays open until onDestroyView closes it.
        realm = Realm.getDefaultInstance();
        realm.addChangeListener(listener);
    }


    @Override
    public void setListeners() {
        mParent.setOnClickListener(new SoundOnClickListener() {
            @Override
            public void onClick(View v) {
                super.onClick(v);
                goBack();
            }
        });
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // canScrollVertically(-1) is false when the list cannot move further up, that is,
                // when it is at the top. Example: six scroll gestures ending at the top leave the
                // counter at 6, and the seventh makes it 7 and swaps in the full list. Later
                // changes push the counter past 7, so the swap happens only once.
                if (!recyclerView.canScrollVertically(-1)) {
                    askForFullCounter++;
                    if (askForFullCounter == 7) {
                        mShowFull = true;
                        mAdapter.refresh(getList(mShowFull));
                    }
                }
            }
        });
    }



    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPortMessage(PortMessage portMessage) {
        // mAdapter is null until getData has run, so events that arrive earlier are ignored.
        if (mAdapter != null) {
            mAdapter.refresh(getList(mShowFull));
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onWifiChange(WifiStatus wifiStatus) {
        if (mAdapter != null) {
            mAdapter.refresh(getList(mShowFull));
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onClients(MobileClients clients) {
        if (mAdapter != null) {
            mAdapter.refresh(getList(mShowFull));
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRpmChange(MotorRpm motorRpm) {
        // The speed row is in the full list only, at index 19.
        if (mAdapter != null && mShowFull) {
            // Replaces that single row and notifies only its position instead of rebuilding the
            // list. The size check covers a list shorter than the full layout.
            List<InfoModule> mList = mAdapter.getFilteredList();
            if (mList.size() > 19) {
                mList.set(19, new InfoModule(getString(R.string.rpm), String.valueOf(motorRpm.getV())));
                mAdapter.notifyItemChanged(19);
            }
        }
    }

    /**
     * Shows the list again so the room name row picks up the new sticky event.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onNewRoomName(RoomNameEvent modul){
        if (mAdapter != null) {
            mAdapter.refresh(getList(mShowFull));
        }

    }

    /**
     * Returns null when the fragment is not added, because getString and getActivity need a host.
     * Otherwise it rebuilds infoString in place and returns it. Rows with a null key and value are
     * blank padding: five at the top of the short list, and two at each end of the full list.
     */
    private List<InfoModule> getList(boolean full) {

        if (!isAdded()) {
            return null;
        }
        infoString.clear();
        WifiManager mWifiManager = (WifiManager) getActivity().getApplicationContext().getSystemService(android.content.Context.WIFI_SERVICE);

        String ip = getString(R.string.not_connected);
        if (mWifiManager != null) {
            int ipAddress = mWifiManager.getConnectionInfo().getIpAddress();
            ip = (ipAddress & 0xFF) + "." +
                    ((ipAddress >> 8) & 0xFF) + "." +
                    ((ipAddress >> 16) & 0xFF) + "." +
                    (ipAddress >> 24 & 0xFF);
        }

        if (full) {
            infoString.add(new InfoModule(null, null));
            infoString.add(new InfoModule(null, null));
        } else {
            infoString.add(new InfoModule(null, null));
            infoString.add(new InfoModule(null, null));
            infoString.add(new InfoModule(null, null));
            infoString.add(new InfoModule(null, null));
            infoString.add(new InfoModule(null, null));
        }
        infoString.add(new InfoModule(getString(R.string.name_), PurifyApp.getName()));
        // The room name comes from the last sticky RoomNameEvent and is wrapped in double quotes.
        // The room_name_not_set text is used when there is no event or the event has no name.
        RoomNameEvent modul= EventBus.getDefault().getStickyEvent(RoomNameEvent.class);
        String roomName=getString(R.string.room_name_not_set);
        if(modul!=null &&  modul.getName()!=null){
            roomName="\""+ modul.getName()+ "\"";
        }
        infoString.add(new InfoModule(getString(R.string.room_name), roomName));
        infoString.add(new InfoModule(getString(R.string.filter_life), String.valueOf(getFilterLeftDays()) + " Days"));
        String ssidName=getString(R.string.not_connected);
        // The SSID is filled in only when the Wi-Fi network reports connected; otherwise the
        // not_connected text stays.
        ConnectivityManager connManager = (ConnectivityManager) getActivity().getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        if (connManager != null) {
            NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if (mWifi.isConnected()) {
                ssidName=mWifiManager.getConnectionInfo().getSSID();
            }
        }
        infoString.add(new InfoModule(getString(R.string.ssid), ssidName));
        infoString.add(new InfoModule(getString(R.string.wifi_mac), mWifiManager.getConnectionInfo().getMacAddress().toUpperCase()));

        infoString.add(new InfoModule(getString(R.string.incremental_), PurifyApp.getSystemVersion()));
        infoString.add(new InfoModule(getString(R.string.android_swv), PurifyApp.getAppVersion()));
        if (full) {
            // Rows added only to the full list start here. Their order fixes the positions that
            // onRpmChange relies on.
            infoString.add(new InfoModule(getString(R.string.sw_version_id), PurifyApp.getSystemId()));
            infoString.add(new InfoModule(getString(R.string.sw_revision_id), PurifyApp.getAppId()));
            infoString.add(new InfoModule(getString(R.string.sw_channel), PurifyApp.getDownloadChannel()));
            // Removes every 'v' from the hardware id property and appends '.0', so a value of v2
            // becomes 2.0. The default '...' becomes '....0'.
            String androdiHWv = SystemProperties.get("ro.ubnt.hardware.id", "...").replace("v", "");
            androdiHWv = androdiHWv + ".0";
            infoString.add(new InfoModule(getString(R.string.android_hwv), androdiHWv));
            // Version numbers come from static fields of UsbCommandFacade, joined as major.minor.
            // For example, major 1 and minor 4 give 1.4.
            infoString.add(new InfoModule(getString(R.string.stm_swv), String.valueOf(UsbCommandFacade.stmFwMajor) + "." + String.valueOf(UsbCommandFacade.stmFwMinor)));
            infoString.add(new InfoModule(getString(R.string.stm_hwv), String.valueOf(UsbCommandFacade.stmHwv) + ".0"));
            infoString.add(new InfoModule(getString(R.string.sb_swv), String.valueOf(UsbCommandFacade.coFwMajor) + "." + String.valueOf(UsbCommandFacade.coFwMinor)));
            infoString.add(new InfoModule(getString(R.string.sb_pcb), String.valueOf(UsbCommandFacade.coPcbVers) + "." + String.valueOf(UsbCommandFacade.coHwConf)));
            infoString.add(new InfoModule(getString(R.string.ip_), ip));
            infoString.add(new InfoModule(getString(R.string.bt_), PurifyApp.getFullBtMac().toUpperCase()));
            // This row ends up at index 19, after two padding rows and seventeen data rows. It
            // reads the sticky MotorRpm from PurifyApp.mCashBus and shows 0 when none has been
            // posted.
            MotorRpm rpm = PurifyApp.mCashBus.getStickyEvent(MotorRpm.class);
            int r = 0;
            if (rpm != null) {
                r = rpm.getV();
            }
            infoString.add(new InfoModule(getString(R.string.rpm), String.valueOf(r)));
            infoString.add(new InfoModule(null, null));
            infoString.add(new InfoModule(null, null));
        }

        return infoString;
    }

    private int getFilterLeftDays() {
        int filterLifetime = (60 * 24 * 182);
        // Treats sCurrentFilterUptime as seconds: dividing by 60 gives the minutes used, which are
        // subtracted from a 182-day lifetime of 262080 minutes. Example: 864000 s is 14400
        // minutes, which leaves 247680 minutes, 4128 hours and 172 days. Past the lifetime the
        // value turns negative. Because integer division truncates toward zero, the first 1439
        // minutes past the lifetime still give 0.
        int minutes = filterLifetime - UsbCommandFacade.sCurrentFilterUptime / 60; //minutes
        int hours = minutes / 60;
        int days = hours / 24;
        return days;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPortMsg(PortMessage portMessage) {
        // Rebuilds the shared infoString contents in place without notifying the adapter.
        // onPortMessage does the adapter refresh for the same event.
        getList(mShowFull);
    }

    private void goBack() {
        // Removes this fragment by popping the top entry of the back stack.
        getFragmentManager().popBackStack();
    }

    /**
     * Splits a minute count into 31-day months and leftover days, dropping any part under a day.
     * Example: 50000 minutes is 34 days, giving '1 months 3 days'. 44640 minutes, exactly 31 days,
     * gives '1 months ' with a trailing space. Anything under one day, including negative input,
     * yields 'To be changed right now'.
     */
    public static String makeMinutesHumanReadable(long minutes) {
        long daysTotal = TimeUnit.MINUTES.toDays(minutes);
        long monthsTotal = daysTotal / 31;
        long days = daysTotal - 31 * monthsTotal;
        StringBuffer bff = new StringBuffer();
        if (monthsTotal > 0) {
            bff.append(monthsTotal + " months ");
        }
        if (days > 0) {
            bff.append(days + " days");
        }
        if (bff.length() == 0) {
            bff.append("To be changed right now");
        }
        return bff.toString();
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Removes the listener and closes the reference opened in getSettingsDbObjects. realm is
        // assigned only there, so getData must have run before the view is destroyed.
        realm.removeAllChangeListeners();
        realm.close();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = super.onCreateView(inflater, container, savedInstanceState);
        // Fills the @BindView fields from the inflated root before the view is returned.
        ButterKnife.bind(this, rootView);
        return rootView;
    }


    /**
     * One row of the list: a public label and value. A pair of nulls marks a blank padding row.
     */
    public static class InfoModule {
        public String key;
        public String value;

        public InfoModule(String key, String value) {
            this.key = key;
            this.value = value;
        }
    }

}
