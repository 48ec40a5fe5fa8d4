/*
 * Shows a screen saver built from one of several ViewFlipper children. When it is attached, it
 * opens Realm to read the AutoLight settings and lowers doze brightness when auto light applies.
 * It then inflates and binds the layout, shows the child named by the stored dream variant with a
 * looping float animation, posts OnClearFragments and registers on EventBus. A DreamVariantRequest
 * with no value makes it choose the child again. When it is detached, it re-posts the sticky Light
 * event, unregisters and closes Realm.
 */
package com.alvavia.purifylcd;

import android.service.dreams.DreamService;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ViewFlipper;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.alvavia.models.api.events.Light;
import com.alvavia.models.api.requests.DreamVariantRequest;
import com.alvavia.purifylcd.application.PurifyApp;
import com.alvavia.purifylcd.db.models.AutoLight;
import com.alvavia.purifylcd.events.OnClearFragments;
import com.alvavia.purifylcd.logger.Logger;
import com.alvavia.purifylcd.views.AirPurifiedScreenSaver;
import com.alvavia.purifylcd.views.MainSensorScreenSaver;
import com.alvavia.purifylcd.views.SensorScreenSaver;
import com.alvavia.purifylcd.views.WatchFace;

import io.realm.Realm;
import io.realm.RealmResults;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class DayDreamService extends DreamService {

    @BindView(R.id.logo)
    ImageView mLogo;

    @BindView(R.id.watch)
    WatchFace mWatch;

    @BindView(R.id.sensors)
    SensorScreenSaver mSensors;

    @BindView(R.id.purified)
    AirPurifiedScreenSaver mPurified;

    @BindView(R.id.switcher)
    ViewFlipper mSwitcher;

    @BindView(R.id.mainSensor)
    MainSensorScreenSaver mMainSensor;

    @BindView(R.id.outsideWeather)
    SensorScreenSaver mOutsideWeather;

    private Realm mRealm;
    private RealmResults<AutoLight> mAutoLight;

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Re-posts the last sticky Light kept on PurifyApp.mCashBus to the default bus; nothing is
        // posted when none was stored.
        Light light = PurifyApp.mCashBus.getStickyEvent(Light.class);
        if (light != null) {
            EventBus.getDefault().post(light);
        }
        EventBus.getDefault().unregister(this);
        mRealm.close();
    }


    private void animate() {
        // load the animation
        Animation logoMoveAnimation = AnimationUtils.loadAnimation(this,
                R.anim.float_anim);

        // set animation listener; restarts the animation when it ends
        logoMoveAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
              // Calling reset then startNow restarts the same animation object each time it ends,
              // so the float loops until it is cancelled.
              animation.reset();
                animation.startNow();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationStart(Animation animation) {
            }
        });
        // apply animation

        mSwitcher.getCurrentView().startAnimation(logoMoveAnimation);

    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // setUpDb must run first because isLcdLighAuto reads mAutoLight, which setUpDb fills.
        setUpDb();
        if (isLcdLighAuto()){
            // When auto light applies, doze brightness is set to 0 and the screen is not kept
            // bright.
            setDozeScreenBrightness(0);
            setScreenBright(false);
        }
        View view =  LayoutInflater.from(PurifyApp.getContext()).inflate(getLayout(), null);
        setContentView(view);
        // Binding must come before setDreamVariant, which uses mSwitcher.
        ButterKnife.bind(this, view);
        setDreamVariant();
        EventBus.getDefault().post(new OnClearFragments(true));
        // Registration comes last, so onDreamRequest only receives events once the views are
        // bound.
        EventBus.getDefault().register(this);
    }

    private int getLayout() {


        return R.layout.daydream_layout;
    }

    private void setDreamVariant() {
        String variant = PurifyApp.getDreamVariant();
        // Variants "0" to "5" select the flipper child with the same index; any other string falls
        // back to child 0, so "7" shows child 0.
        if (variant.equals("0")) {
            mSwitcher.setDisplayedChild(0);
        } else if (variant.equals("1")) {
            mSwitcher.setDisplayedChild(1);
        } else if (variant.equals("2")) {
            mSwitcher.setDisplayedChild(2);
        } else if (variant.equals("3")) {
            mSwitcher.setDisplayedChild(3);
        }else if (variant.equals("4")) {
            mSwitcher.setDisplayedChild(4);
        } else if (variant.equals("5")) {
            mSwitcher.setDisplayedChild(5);
        }else {
            mSwitcher.setDisplayedChild(0);
        }
        animate();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDreamRequest(DreamVariantRequest request) {
        // Only requests that are marked isRequest and carry no value cause a refresh; the variant
        // is then read again from PurifyApp.
        if (request.isRequest()) {
            if (request.getV() == null) {
                Logger.LogMsg("DAYDREAM: REQUEST");
                // The running float animation is cancelled and detached from the old child before
                // setDreamVariant starts a new one on the child it shows.
                mSwitcher.getCurrentView().getAnimation().cancel();
                mSwitcher.getCurrentView().setAnimation(null);
                setDreamVariant();
            }
        }
    }

    private void setUpDb() {
        // The Realm stays open while the dream is attached (onDetachedFromWindow closes it), so
        // mAutoLight stays valid for isLcdLighAuto.
        mRealm = Realm.getDefaultInstance();
        mAutoLight = mRealm.where(AutoLight.class).
                findAll();
    }

    public boolean isLcdLighAuto() {
        AutoLight model;
        if (mAutoLight.isValid()) {
            // last(null) gives null when there are no rows, and a missing row counts as auto, so
            // an empty table returns true.
            model = mAutoLight.last(null);
            return model == null || model.isAuto();
        }
        // Results that are no longer valid are also treated as auto.
        return true;
    }
}
