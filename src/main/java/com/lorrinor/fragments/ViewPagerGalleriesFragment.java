/*
 * Builds the gallery in code as a ViewPager with a generated id. The ViewPager is fed by
 * SaleImagePagerAdapter with the photo list from the arguments, then moved straight to the
 * starting page.
 */
package com.lorrinor.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;

import app.adapter.SaleImagePagerAdapter;

/**
 * Full-screen photos to swipe through: the "Photos" argument (image URLs), opened at "Position".
 */
public class ViewPagerGalleriesFragment extends Fragment {
    public ViewPager viewPager;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        viewPager = new ViewPager(inflater.getContext());
        viewPager.setId(View.generateViewId());
        Bundle args = getArguments();
        // With no arguments or no "Photos" list, the adapter gets an empty list instead of null,
        // and no position is set.
        ArrayList<String> photos = args == null ? null : args.getStringArrayList("Photos");
        if (photos == null) {
            photos = new ArrayList<>();
        }
        viewPager.setAdapter(new SaleImagePagerAdapter((AppCompatActivity) requireActivity(), photos));
        if (args != null) {
            // false skips the scroll animation so the chosen photo shows at once; getInt gives 0
            // when "Position" is missing.
            viewPager.setCurrentItem(args.getInt("Position"), false);
        }
        return viewPager;
    }
}
