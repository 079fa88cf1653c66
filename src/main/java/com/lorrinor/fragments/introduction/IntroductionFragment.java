/*
 * Shows a four-page introduction in a swipeable pager with a page indicator and a close button.
 * onCreateView inflates the layout, gives the pager an adapter whose page fragments come from
 * IntroPageFactory and three parallel resource arrays, binds the indicator to that pager, and
 * hides the host toolbar through NavigationActivity. The close button ends the whole host
 * activity.
 */
package com.lorrinor.fragments.introduction;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.lorrinor.R;
import com.lorrinor.activity.NavigationActivity;
import com.merhold.extensiblepageindicator.ExtensiblePageIndicator;

import intro.IntroPageFactory;

public class IntroductionFragment extends Fragment {
    /**
     * The three arrays are parallel: index i holds the image, title and description of page i. The
     * adapter sizes itself by PAGE_IMAGES, so a shorter title or description array would throw
     * ArrayIndexOutOfBoundsException.
     */
    private static final int[] PAGE_IMAGES = { R.drawable.introduction_01, R.drawable.introduction_02, R.drawable.introduction_03, R.drawable.introduction_04 };
    private static final int[] PAGE_TITLES = { R.string.introduction_title_0, R.string.introduction_title_1, R.string.introduction_title_2, R.string.introduction_title_3 };
    private static final int[] PAGE_DESCRIPTIONS = { R.string.introduction_descript_0, R.string.introduction_descript_1, R.string.introduction_descript_2, R.string.introduction_descript_3 };

    public transient ViewPager viewPager;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fm_introduction, container, false);

        // ViewPager
        viewPager = (ViewPager) view.findViewById(R.id.viewPager);
        // The child fragment manager is used because the pages are fragments nested inside this
        // fragment.
        viewPager.setAdapter(new IntroPagerAdapter(getChildFragmentManager()));

        // Indicator
        final ExtensiblePageIndicator indicator = (ExtensiblePageIndicator) view.findViewById(R.id.flexibleIndicator);
        // The adapter is set first, so the pager already has its pages when the indicator is
        // attached.
        indicator.initViewPager(viewPager);

        // Close Button
        TextView close = (TextView) view.findViewById(R.id.close);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                // This finishes the host activity, not only this fragment.
                getActivity().finish();
            }
        });

        // Set Toolbar Visible
        NavigationActivity.setToolbarHidden(getActivity(), true, false);

        return view;
    }

    public final class IntroPagerAdapter extends FragmentPagerAdapter {
        public final Fragment[] pages;

        public IntroPagerAdapter(FragmentManager fm) {
            super(fm);

            // All page fragments are built once, in the constructor, and getItem hands back these
            // same instances.
            pages = new Fragment[PAGE_IMAGES.length];
            for (int index=0; index<pages.length; index++)
                pages[index] = IntroPageFactory.newInstance(PAGE_IMAGES[index], PAGE_TITLES[index], PAGE_DESCRIPTIONS[index]);
        }

        @Override
        public final int getCount() {
            return pages.length;
        }

        @Override
        public final Fragment getItem(int pos) {
            return pages[pos];
        }
    }
}
