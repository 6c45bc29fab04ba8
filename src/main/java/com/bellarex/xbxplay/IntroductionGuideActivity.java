/*
 * Introduction screen that pages through four intro fragments. onCreate sets the toolbar as the
 * action bar, makes the fragments with the fragment manager's FragmentFactory in a fixed order,
 * wraps them in an IntroPagerAdapter and attaches a page-change listener and the adapter to the
 * ViewPager. If no factory is returned, the activity closes and no pager is set up. The list order
 * is the page order, so the four add calls must keep their sequence.
 */
package com.bellarex.xbxplay;

import android.os.Bundle;
import android.widget.ImageView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentFactory;
import androidx.viewpager.widget.ViewPager;

import java.util.Vector;

import pager.IntroPagerAdapter;
import app.dispatch.ActivityBase;
import intro.IntroFragmentFour;
import intro.IntroFragmentOne;
import intro.IntroFragmentThree;
import intro.IntroFragmentTwo;

public class IntroductionGuideActivity extends ActivityBase {

    /**
     * Set only when a FragmentFactory is present, so it stays null if the activity finishes early.
     */
    public IntroPagerAdapter pagerAdapter;
    public ImageView logoView;

    @Override
    public final void onCreate(final Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        this.setContentView(2131492898);

        this.logoView = this.findViewById(2131296827);

        final Toolbar toolbar = this.findViewById(2131296906);

        setSupportActionBar(toolbar);

        // Raw Vector handed to IntroPagerAdapter. Index 0 is the first page shown.
        final Vector fragmentList = new Vector<>();

        final FragmentFactory fragmentManager = getSupportFragmentManager().getFragmentFactory();

        if (fragmentManager != null) {
            ClassLoader classLoader = getClassLoader();
            // Each fragment is made by class name through the factory and this activity's class
            // loader, so a custom factory set on the manager can supply them.
            fragmentList.add(fragmentManager.instantiate(classLoader, IntroFragmentOne.class.getName()));
            classLoader = getClassLoader();
            fragmentList.add(fragmentManager.instantiate(classLoader, IntroFragmentTwo.class.getName()));
            classLoader = getClassLoader();
            fragmentList.add(fragmentManager.instantiate(classLoader, IntroFragmentThree.class.getName()));
            classLoader = getClassLoader();
            fragmentList.add(fragmentManager.instantiate(classLoader, IntroFragmentFour.class.getName()));

            pagerAdapter = new IntroPagerAdapter(getSupportFragmentManager(), fragmentList);

            final ViewPager pager = this.findViewById(2131296942);

            // The listener is added before setAdapter, so it is already in place when the pager
            // gets its pages.
            pager.addOnPageChangeListener(new IntroductionPageListener(this));

            pager.setAdapter(pagerAdapter);

        } else {
            // Without a factory no pages can be made, so the guide closes instead of showing an
            // empty pager.
            finish();
        }

    }

}
