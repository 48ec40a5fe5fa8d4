/*
 * Click listener that plays the application's tap sound through PurifyApp.playTap on every click,
 * whatever view was clicked.
 */
package com.alvavia.purifylcd.sound;

import android.view.View;

import com.alvavia.purifylcd.application.PurifyApp;

public class SoundOnClickListener implements View.OnClickListener {

	@Override
	public void onClick(View v) {
		PurifyApp.playTap();
	}

}
