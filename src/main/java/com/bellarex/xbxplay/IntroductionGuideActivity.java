package com.bellarex.xbxplay;

import android.os.Bundle;
import android.widget.ImageView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.t_2;
import androidx.viewpager.widget.ViewPager;

import java.util.Vector;

import adapter.IntroPagerAdapter;
import app.dispatch.ActivityBase;
import intro.IntroFragmentFour;
import intro.IntroFragmentOne;
import intro.IntroFragmentThree;
import intro.IntroFragmentTwo;

/**
 * Shows a four-page introduction in a ViewPager.
 */
public class IntroductionGuideActivity extends ActivityBase {

    public IntroPagerAdapter pagerAdapter;
    public ImageView logoView;

    @Override
    public final void onCreate(final Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        this.setContentView(2131492898);

        this.logoView = this.findViewById(2131296827);

        final Toolbar toolbar = this.findViewById(2131296906);

        setActionBarToolbar(toolbar);

        // Pages appear in the order they are added: One, Two, Three, Four.
        final Vector fragmentList = new Vector<>();

        final t_2 fragmentManager = getFragmentManagerCompat().D();

        // If fragmentManager is null the pages cannot be built, so the activity finishes instead.
        if (fragmentManager != null) {
            ClassLoader classLoader = getClassLoader();
            fragmentList.add(fragmentManager.a(IntroFragmentOne.class.getName()));
            classLoader = getClassLoader();
            fragmentList.add(fragmentManager.a(IntroFragmentTwo.class.getName()));
            classLoader = getClassLoader();
            fragmentList.add(fragmentManager.a(IntroFragmentThree.class.getName()));
            classLoader = getClassLoader();
            fragmentList.add(fragmentManager.a(IntroFragmentFour.class.getName()));

            pagerAdapter = new IntroPagerAdapter(getFragmentManagerCompat(), fragmentList);

            final ViewPager pager = this.findViewById(2131296942);

            pager.b(new IntroductionPageListener(this));

            pager.setAdapter(pagerAdapter);

        } else {
            finish();
        }

    }

}
