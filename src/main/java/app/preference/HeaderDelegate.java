/*
 * Holds the views and state of a header list with its preference pane; the activity assigns the
 * view fields, each of which may be null. selectHeader runs switchToHeader, which records the
 * current header, checks its row and sets the title. For a header with a fragment, it then runs
 * showFragment. showFragment builds the fragment through the FragmentFactory after
 * isValidFragment2, replaces the container's content and shows the pane. When twoPane is set, it
 * also posts hideRunnable to the main-thread handler. defaultHeader gives the first header that
 * has a fragment.
 */
package app.preference;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;

/**
 * The header list and the preference pane of a PreferenceHeadersActivity. With twoPane set only one
 * of them is visible at a time: a header click swaps the list for its fragment.
 */
public final class HeaderDelegate {
   public final FragmentActivity activity;
   public final HeaderCallbacks callbacks;
   public ListView listView;
   public FrameLayout listFooter;
   public ViewGroup prefsContainer;
   public ViewGroup headersContainer;
   public TextView titleView;
   /**
    * Raw list of Header objects in row order; indexOf maps a header to its list row.
    */
   public final ArrayList headers = new ArrayList();
   public Header currentHeader;
   public Fragment prefsFragment;
   public HeaderAdapter adapter;
   public boolean twoPane;
   /**
    * Bound to the main looper, so posted runnables change views on the UI thread.
    */
   public final Handler handler = new Handler(Looper.getMainLooper());

   // Marks the current header in the list once the list has its adapter.
   public final Runnable showHeadersRunnable = new Runnable() {
      @Override
      public void run() {
         if (adapter != null) {
            adapter.notifyDataSetChanged();
         }
         // indexOf uses equals; a null or missing currentHeader gives -1 and leaves the checked
         // row unchanged.
         int index = headers.indexOf(currentHeader);
         if (listView != null && index >= 0) {
            listView.setItemChecked(index, true);
         }
      }
   };

   // In single-pane mode the header list gives way to the shown fragment.
   public final Runnable hideRunnable = new Runnable() {
      @Override
      public void run() {
         if (headersContainer != null && prefsContainer != null) {
            headersContainer.setVisibility(View.GONE);
            prefsContainer.setVisibility(View.VISIBLE);
         }
      }
   };

   public HeaderDelegate(FragmentActivity activity, HeaderCallbacks callbacks) {
      this.activity = activity;
      this.callbacks = callbacks;
   }

   public Fragment createPrefsFragment(String fragmentName, Bundle args) {
      // The callbacks see the name first. The call returns nothing, so instantiation follows
      // unless it throws.
      callbacks.isValidFragment2(fragmentName);
      // FragmentFactory instantiates by class name with the activity's class loader. The name must
      // be a Fragment subclass with a public no-argument constructor.
      Fragment fragment = fragmentManager().getFragmentFactory().instantiate(activity.getClassLoader(), fragmentName);
      fragment.setArguments(args);
      return fragment;
   }

   public FragmentManager fragmentManager() {
      return activity.getSupportFragmentManager();
   }

   public void switchToHeader(Header header) {
      currentHeader = header;
      int index = headers.indexOf(header);
      if (listView != null && index >= 0) {
         listView.setItemChecked(index, true);
      }
      // Title precedence: breadCrumbTitle, then the titleRes string when titleRes is nonzero, then
      // title. If all are null, the current title stays.
      CharSequence title = header.breadCrumbTitle;
      if (title == null) {
         title = header.titleRes != 0 ? activity.getText(header.titleRes) : header.title;
      }
      if (title != null) {
         setTitle(title);
      }
   }

   public void selectHeader(Header header) {
      if (header == null) {
         return;
      }
      switchToHeader(header);
      // A header without a fragment only moves the selection and the title.
      if (header.fragment != null) {
         showFragment(header.fragment, header.fragmentArguments);
      }
   }

   public Header defaultHeader() {
      for (Object header : headers) {
         // Returns null when no header has a fragment, including when the list is empty.
         if (((Header) header).fragment != null) {
            return (Header) header;
         }
      }
      return null;
   }

   public void showFragment(String fragmentName, Bundle args) {
      Fragment fragment = createPrefsFragment(fragmentName, args);
      // commitAllowingStateLoss does not throw if the activity state was already saved; the change
      // may then be lost on restore.
      fragmentManager().beginTransaction().replace(2131296736, fragment).commitAllowingStateLoss();
      prefsFragment = fragment;
      if (prefsContainer != null) {
         prefsContainer.setVisibility(View.VISIBLE);
      }
      if (twoPane) {
         // Posted instead of run at once, so the list is hidden after the current main-thread
         // message finishes.
         handler.post(hideRunnable);
      }
   }

   public void setTitle(CharSequence title) {
      activity.setTitle(title);
      if (titleView != null) {
         titleView.setText(title);
      }
   }

   /**
    * Hooks the hosting activity gives the delegate; isValidFragment2 runs before each preference
    * fragment is built.
    */
   public interface HeaderCallbacks {
      void onBuildHeaders(ArrayList target);

      boolean isMultiPane();

      boolean onIsHidingHeaders();

      void isValidFragment2(String fragmentName);
   }
}
