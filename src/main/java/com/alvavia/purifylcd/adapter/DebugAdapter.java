/*
 * Shows a list of DeviceInfoFragment.InfoModule entries as key/value rows: GenericRecycleAdapter
 * inflates debug_adapter_item for each row and calls onSet, which copies the item's key and value
 * into the holder's two text views.
 */
package com.alvavia.purifylcd.adapter;

import android.content.Context;

import com.alvavia.purifylcd.R;
import com.alvavia.purifylcd.adapter.holders.Holders;
import com.alvavia.purifylcd.fragment.DeviceInfoFragment;

import java.util.List;

public class DebugAdapter extends GenericRecycleAdapter<DeviceInfoFragment.InfoModule, Holders> {


    public DebugAdapter(List<DeviceInfoFragment.InfoModule> mDeviceList, Context context) {
        super(mDeviceList, context);
    }

    /**
     * The touch and click callbacks do nothing, so these rows only display data.
     */
    @Override
    protected void onDownTouch(DeviceInfoFragment.InfoModule s) {

    }

    @Override
    protected void onUpTouch(DeviceInfoFragment.InfoModule s) {

    }

    @Override
    protected void onItem(DeviceInfoFragment.InfoModule s) {

    }

    @Override
    public int getLayout() {
        return R.layout.debug_adapter_item;
    }

    @Override
    public void onSet(DeviceInfoFragment.InfoModule item, Holders holder) {
        holder.key.setText(item.key);
        holder.value.setText(item.value);
    }
}
