/*
 * Swaps the intro guide's logo image to match the page the user lands on in its ViewPager.
 */
package com.bellarex.xbxplay;

import androidx.viewpager.widget.ViewPager;

public final class IntroductionPageListener extends ViewPager.SimpleOnPageChangeListener {

    public final IntroductionGuideActivity activity;

    public IntroductionPageListener(IntroductionGuideActivity introductionGuideActivity) {
        activity = introductionGuideActivity;
    }

    // Shows the logo image that belongs to the given page
    @Override
    public final void onPageSelected(int position) {
        // Positions 1, 2 and 3 pick logo2, logo3 and logo4. Position 0 and every other position,
        // such as 4 or beyond, fall back to the plain logo, so extra pages reuse the first image.
        switch (position) {
            default:
                activity.logoView.setImageResource(R.drawable.logo);
                break;
            case 0:
                activity.logoView.setImageResource(R.drawable.logo);
                break;
            case 1:
                activity.logoView.setImageResource(R.drawable.logo2);
                break;
            case 2:
                activity.logoView.setImageResource(R.drawable.logo3);
                break;
            case 3:
                activity.logoView.setImageResource(R.drawable.logo4);
                break;
        }
    }
}
