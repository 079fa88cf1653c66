/*
 * Sets up the screen for a FrameActivity subclass. It inflates the action_fragment layout, colours
 * the status bar, makes the layout's toolbar the support action bar with an up button, and titles
 * it from an optional "Title" extra.
 */
package com.lorrinor.activity;

import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.lorrinor.R;

public class ActionFragmentActivity extends FrameActivity {

	@Override
	public final void setupActionBar() {
		setContentView(R.layout.action_fragment);

		final Window window = getWindow();
		window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
		// setStatusBarColor only takes effect when system-bar backgrounds are drawn and
		// translucent status is cleared.
		window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		window.setStatusBarColor(getResources().getColor(R.color.statusBarColor));

		// Toolbar
		final Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		// Actionbar
		final ActionBar ab = getSupportActionBar();
		if(ab != null) {
			ab.setDisplayHomeAsUpEnabled(true);
			ab.setHomeButtonEnabled(true);
		}

		String title = getIntent().getStringExtra("Title");
		if(title != null) {
			if(ab != null) {
				ab.setTitle(title);
			}
		}
	}
}
