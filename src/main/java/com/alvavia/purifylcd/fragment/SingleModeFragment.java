/*
 * Shows one operating mode as a name, an icon and, for auto mode only, an info line. getData reads
 * a position and a list selector from the fragment arguments. It then takes either the parent or
 * the inner mode list from MainActivity and shows the entry at position modulo 4.
 */
package com.alvavia.purifylcd.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.alvavia.purifylcd.MainActivity;
import com.alvavia.purifylcd.R;
import com.alvavia.purifylcd.db.models.ModeModel;

import java.util.List;

public class SingleModeFragment extends LcdFragment {

    /**
     * Argument keys: POSITION holds the item position, and INDEX chooses the list by comparison
     * with PARENT or INNER.
     */
    public static final String POSITION = "p";
    public static final String INDEX = "i";
    public static final int PARENT = 0;
    public static final int INNER = 1;

    @BindView(R.id.mode_name)
    TextView mText;
    @BindView(R.id.parent)
    FrameLayout mParent;
    @BindView(R.id.icon)
    ImageView mIcon;
    @BindView(R.id.info)
    TextView mInfo;

    private Unbinder binder;

    @Override
    public int getLayoutId() {
        return R.layout.single_mode_layout;
    }

    @Override
    public void getData() {
        // Bundle.getInt returns 0 for a missing key, so absent arguments mean position 0 and the
        // parent list.
        int position = getArguments().getInt(POSITION);

        // Positions wrap over four entries: position 6 reads entry 6 % 4 = 2, so the chosen list
        // needs more entries than that remainder.
        int sizeOfCurrentList = 4;
        List<ModeModel> currentListOfModes;

        int index = getArguments().getInt(INDEX);
        // Any index other than PARENT, not only INNER, selects MainActivity.modes.
        if (index == PARENT) {
            currentListOfModes = ((MainActivity) getActivity()).parentModes;
        } else {
            currentListOfModes = ((MainActivity) getActivity()).modes;
        }

        if (isAdded()) {
            ModeModel model = currentListOfModes.get(position % sizeOfCurrentList);

            String modeName = model.getName();
            // The info line is visible only for AUTO, and any mode other than SILENT, AUTO or
            // MANUAL shows the off icon.
            switch (model.getMode()) {
                case SILENT:
                    mInfo.setVisibility(View.GONE);
                    mIcon.setImageResource(R.drawable.silent);
                    break;
                case AUTO:
                    mInfo.setVisibility(View.VISIBLE);
                    mIcon.setImageResource(R.drawable.auto);
                    break;
                case MANUAL:
                    mInfo.setVisibility(View.GONE);
                    mIcon.setImageResource(R.drawable.manual);
                    break;
                default:
                    mInfo.setVisibility(View.GONE);
                    mIcon.setImageResource(R.drawable.off);
                    break;
            }

            mText.setText(modeName);
        }

    }

    @Override
    public void setListeners() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        binder = ButterKnife.bind(this, v);
        return v;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        binder.unbind();
    }
}
