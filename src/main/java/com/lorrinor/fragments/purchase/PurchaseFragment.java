/*
 * Shows an upgrade screen as a three-page pager: two introduction pages, then the subscription
 * plan list. A page indicator is bound to the same pager, and the screen title is set to the
 * upgrade string.
 */
package com.lorrinor.fragments.purchase;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.lorrinor.R;
import com.merhold.extensiblepageindicator.ExtensiblePageIndicator;

import intro.IntroPageFactory;

import base.BaseFragment;

public class PurchaseFragment extends BaseFragment {

    public static final class PurchasePagerAdapter extends FragmentPagerAdapter {
        /**
         * The pages are built once per adapter, so getItem always returns the same instances. The
         * third page holds the purchasable plans.
         */
        public final Fragment[] pages = new Fragment[] {
            IntroPageFactory.newInstance(R.drawable.introduction_01, R.string
                .introduction_title_0, R.string.introduction_descript_0),
            IntroPageFactory.newInstance(R.drawable.introduction_02, R.string
                .introduction_title_1, R.string.introduction_descript_1),
            new SubscriptionFragment()
        };

        public PurchasePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // getCount bounds position to 0 through 2, indexing directly into pages.
            return pages[position];
        }

        @Override
        public int getCount() {
            return pages.length;
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fm_purchase, container, false);
        setTitleRes(R.string.account_upgrade);
        ViewPager pager = view.findViewById(R.id.viewPager);
        // Uses the child fragment manager, so the page fragments are owned by this fragment.
        PurchasePagerAdapter adapter = new PurchasePagerAdapter(getChildFragmentManager());
        pager.setAdapter(adapter);
        ExtensiblePageIndicator indicator = view.findViewById(R.id.flexibleIndicator);
        indicator.initViewPager(pager);
        return view;
    }
}
