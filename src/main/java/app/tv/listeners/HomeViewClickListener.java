/*
 * Click handler for home-screen views. The action code chooses between opening the navigation
 * drawer, launching registration for a result, and starting the sign-in chain. The last path locks
 * the orientation and shows loading views, then hands HomeResultCallback action 0 to
 * refreshTokenIfNeeded, whose failure path releases that lock again.
 */
package app.tv.listeners;

import android.content.Intent;
import android.view.View;

import androidx.core.view.GravityCompat;

import com.bellarex.xbxplay.R;
import com.bellarex.xbxplay.enumeration.ActivityResult;
import com.bellarex.xbxplay.tv.TvHomeActivity;
import com.bellarex.xbxplay.tv.TvRegisterActivity;

public final class HomeViewClickListener implements View.OnClickListener {
    public final int action;
    public final TvHomeActivity home;

    public HomeViewClickListener(TvHomeActivity home, int action) {
        this.action = action;
        this.home = home;
    }

    @Override
    public final void onClick(View v) {
        TvHomeActivity home = this.home;
        switch (this.action) {
            case 0:
                home.drawerOpen = true;
                // The play button stops taking focus, so focus moves into the drawer that is
                // opened next.
                home.playButton.setFocusable(false);
                home.drawerLayout.openDrawer(GravityCompat.START);
                home.drawerLayout.requestFocus();
                return;
            case 1:
                // The REGISTER_ACTIVITY ordinal is the request code, so the result handler must
                // compare against that same ordinal.
                home.startActivityForResult(new Intent(home, TvRegisterActivity.class),
                        ActivityResult.REGISTER_ACTIVITY.ordinal());
                home.overridePendingTransition(R.anim.slide_in_right, R.anim.no_movement_room);
                return;
            default:
                home.lockOrientation();
                home.loadingText.setVisibility(View.VISIBLE);
                home.findViewById(2131296599).setVisibility(View.VISIBLE);
                home.refreshTokenIfNeeded(new HomeResultCallback(home, 0));
                return;
        }
    }
}
