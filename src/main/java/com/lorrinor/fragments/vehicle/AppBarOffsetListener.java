/*
 * Toggles the main screen's navigation by app bar position: hidden when fully expanded, shown when
 * fully collapsed, unchanged at any offset in between.
 */
package com.lorrinor.fragments.vehicle;

import com.google.android.material.appbar.AppBarLayout;
import com.lorrinor.Main;

public final class AppBarOffsetListener implements AppBarLayout.OnOffsetChangedListener {

	public final Main main;

	public AppBarOffsetListener(Main main) {
		this.main = main;
	}

	@Override
	public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
		if (verticalOffset == 0) {
			main.setNavVisible(false);
		} else if (appBarLayout.getTotalScrollRange() + verticalOffset == 0) {
			main.setNavVisible(true);
		}
	}
}
