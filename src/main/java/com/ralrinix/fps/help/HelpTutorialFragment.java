/*
 * Presents six tutorial pages in a ViewPager and closes its activity when a page reports that the
 * tutorial is finished. setupPages builds all the page views up front, and the adapter hands those
 * same views to the pager. The pages must therefore exist before the adapter is set.
 */
package com.ralrinix.fps.help;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ralrinix.fps.R;
import com.ralrinix.fps.custom.CustomRelativeLayout;
import com.ralrinix.fps.utils.BaseFragment;

import java.util.ArrayList;
import java.util.List;

public class HelpTutorialFragment extends BaseFragment implements TutorialPageView.TutorialPageListener {

    private ViewPager pager;
    private List<CustomRelativeLayout> pages;

    /**
     * Each position maps to a prebuilt view that serves as both the page and its key object.
     * instantiateItem adds the view to the pager and destroyItem removes it again, which is why
     * isViewFromObject compares by identity.
     */
    private class TutorialPagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return pages.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            container.addView(pages.get(position));
            return pages.get(position);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object view) {
            container.removeView((View)view);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return object == view;
        }
    }

    public static HelpTutorialFragment newInstance() {
        return new HelpTutorialFragment();
    }

    /**
     * Pages 0 to 4 show only the skip label and page 5 shows only the next button; both controls
     * end the tutorial through onFinish.
     */
    private void setupPages() {
        pages = new ArrayList<>();
        pages.add(new TutorialPageView(getActivity(), 0, this, true, false));
        pages.add(new TutorialPageView(getActivity(), 1, this, true, false));
        pages.add(new TutorialPageView(getActivity(), 2, this, true, false));
        pages.add(new TutorialPageView(getActivity(), 3, this, true, false));
        pages.add(new TutorialPageView(getActivity(), 4, this, true, false));
        pages.add(new TutorialPageView(getActivity(), 5, this, false, true));
    }

    @Override
    public void onFragmentReady() {
        super.onFragmentReady();

        pager = getView().findViewById(R.id.pager);
    }

    /**
     * Called by a page's skip or next control; finishing the activity closes the tutorial.
     */
    @Override
    public void onFinish() {
        getActivity().finish();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        onFragmentReady();

        setupPages();
        TutorialPagerAdapter adapter = new TutorialPagerAdapter();
        pager.setAdapter(adapter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_help_tutorial, container, false);
    }
}
