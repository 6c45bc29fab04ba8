/*
 * Shows a list of preference headers and, when one is chosen or the launching intent asks for it,
 * shows the matching preference fragment in one or two panes. onCreate builds a HeaderDelegate
 * that owns the views, the header list, the current header and the posted runnables. Every other
 * method goes through that delegate, so none of them may run before onCreate. Headers come from
 * onBuildHeaders on first launch or from the saved state bundle after recreation, and
 * onSaveInstanceState writes them back under the same keys. Nested preference screens and back
 * presses move fragments in and out of one container through the back stack.
 */
package app.preference;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import app.dispatch.ActivityBase;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Objects;

@SuppressLint({"Registered"})
public class PreferenceHeadersActivity extends ActivityBase implements HeaderDelegate.HeaderCallbacks, PreferenceFragmentCompat.OnPreferenceStartFragmentCallback {
   // Assigned once in onCreate; each method below throws IllegalStateException if it is still
   // null.
   public HeaderDelegate delegate;

   @Override
   public void onBuildHeaders(ArrayList target) {
      // Adds no headers by default; a subclass fills target, which onCreate then shows, and a list
      // left empty gets no adapter.
      Objects.requireNonNull(target, "target");
   }

   @Override
   public final boolean isMultiPane() {
      return this.getResources().getBoolean(2131034115);
   }

   // Parses the XML resource into target through HeaderLoader using the delegate's activity, so it
   // works only after onCreate; the parser is closed in finally even when loading throws.
   public final void loadHeadersFromResource(int resId, ArrayList target) {
      Objects.requireNonNull(target, "target");
      HeaderDelegate hd = this.delegate;
      if (hd == null) {
         throw new IllegalStateException("lateinit property delegate has not been initialized");
      } else {
         FragmentActivity activity = hd.activity;
         Objects.requireNonNull(activity, "context");

         XmlResourceParser parser = activity.getResources().getXml(resId);
         try {
            HeaderLoader.load(activity, parser, target);
         } finally {
            parser.close();
         }
      }
   }

   @Override
   public final boolean onIsHidingHeaders() {
      HeaderDelegate hd = this.delegate;
      if (hd == null) {
         throw new IllegalStateException("lateinit property delegate has not been initialized");
      } else {
         Intent intent = hd.activity.getIntent();
         Objects.requireNonNull(intent, "activity.intent");
         // A missing extra means false, so headers show unless the launching intent asks
         // otherwise.
         return intent.getBooleanExtra(":android:no_headers", false);
      }
   }

   @Override
   public void isValidFragment2(String fragmentName) {
      // Apps targeting API 19 or higher always get a RuntimeException here, so a subclass must
      // override this to accept a fragment; lower targets accept any name.
      if (this.getApplicationInfo().targetSdkVersion >= 19) {
         StringBuilder message = new StringBuilder();
         message.append("Subclasses of PreferenceActivity must override isValidFragment(String) to verify that the Fragment class is valid! ");
         message.append(this.getClass().getName());
         message.append(" has not checked if fragment ");
         message.append(fragmentName);
         message.append(" is valid.");
         throw new RuntimeException(message.toString());
      }
   }

   @Override
   public final boolean onPreferenceStartFragment(PreferenceFragmentCompat caller, Preference pref) {
      Objects.requireNonNull(pref, "pref");
      HeaderDelegate hd = this.delegate;
      if (hd == null) {
         throw new IllegalStateException("lateinit property delegate has not been initialized");
      } else {
         // A preference with no fragment class fails here with NullPointerException before any
         // transaction starts.
         String fragment = pref.getFragment();
         Objects.requireNonNull(fragment, "preference.fragment");
         Fragment fragment2 = hd.createPrefsFragment(fragment, pref.getExtras());
         FragmentManager fm = hd.fragmentManager();
         FragmentTransaction transaction = fm.beginTransaction();
         transaction.replace(2131296736, fragment2);
         CharSequence breadCrumbTitle = pref.getTitle();
         transaction.setBreadCrumbTitle(breadCrumbTitle);
         transaction.setTransition(FragmentTransaction.TRANSIT_NONE);
         // The named back stack entry lets onBackPressed pop this screen first, and
         // commitAllowingStateLoss lets the commit go through even after state has been saved.
         // Returning true marks the request as handled.
         transaction.addToBackStack(":android:prefs");
         transaction.commitAllowingStateLoss();
         return true;
      }
   }

   @Override
   public final void onBackPressed() {
      HeaderDelegate hd = this.delegate;
      if (hd == null) {
         throw new IllegalStateException("lateinit property delegate has not been initialized");
      } else {
         FragmentManager fm = hd.fragmentManager();
         // With no current header, or when twoPane is false, the default back handling runs
         // unchanged.
         if (hd.currentHeader == null || !hd.twoPane) {
            super.onBackPressed();
            return;
         }

         // Any back stack entries go to the default back handling first.
         if (fm.getBackStackEntryCount() != 0) {
            super.onBackPressed();
            return;
         }

         // With an empty back stack, back closes the open header: its fragment is removed, the
         // preferences container is hidden (8 is View.GONE), the header list is shown again (0 is
         // View.VISIBLE), the title reverts to the activity's and the list selection is cleared.
         if (hd.prefsFragment != null) {
            FragmentTransaction transaction = fm.beginTransaction();
            transaction.remove(hd.prefsFragment);
            transaction.commitAllowingStateLoss();
         }

         hd.prefsFragment = null;
         hd.currentHeader = null;
         ViewGroup prefsContainer = hd.prefsContainer;
         if (prefsContainer == null) {
            throw new IllegalStateException("lateinit property prefsContainer has not been initialized");
         } else {
            prefsContainer.setVisibility(8);
            prefsContainer = hd.headersContainer;
            if (prefsContainer == null) {
               throw new IllegalStateException("lateinit property headersContainer has not been initialized");
            } else {
               prefsContainer.setVisibility(0);
               hd.setTitle(hd.activity.getTitle());
               ListView listView = hd.listView;
               if (listView == null) {
                  throw new IllegalStateException("lateinit property listView has not been initialized");
               } else {
                  listView.clearChoices();
               }
            }
         }
      }
   }

   @Override
   @SuppressLint({"RestrictedApi"})
   public void onCreate(Bundle state) {
      // The layout must be set before the findViewById calls below, and the delegate must be
      // assigned before any callback can reach it.
      super.onCreate(state);
      HeaderDelegate hd = new HeaderDelegate(this, this);
      this.delegate = hd;
      FragmentActivity activity = hd.activity;
      activity.setContentView(2131492963);
      View findViewById = activity.findViewById(2131296595);
      Objects.requireNonNull(findViewById);
      hd.listView = (ListView) findViewById;
      ListView listView = hd.listView;
      listView.setOnItemClickListener(new HeaderClickListener(hd));
      Handler handler = hd.handler;
      Runnable showHeaders = hd.showHeadersRunnable;

      // Posting defers the runnable until after onCreate returns; onDestroy removes it so it
      // cannot run on a destroyed activity.
      handler.post(showHeaders);
      findViewById = activity.findViewById(2131296597);
      Objects.requireNonNull(findViewById);
      hd.listFooter = (FrameLayout) findViewById;
      findViewById = activity.findViewById(2131296737);
      Objects.requireNonNull(findViewById);
      hd.prefsContainer = (ViewGroup) findViewById;
      findViewById = activity.findViewById(2131296546);
      Objects.requireNonNull(findViewById);
      hd.headersContainer = (ViewGroup) findViewById;
      boolean twoPane = false;
      HeaderDelegate.HeaderCallbacks callbacks = hd.callbacks;
      if (callbacks.onIsHidingHeaders() || !callbacks.isMultiPane()) {
         twoPane = true;
      }

      hd.twoPane = twoPane;
      View prefsFrame = activity.findViewById(2131296383);
      TextView heading = activity.findViewById(2131296382);
      // Both views are optional in the layout, and they are hidden only when both exist.
      if (hd.twoPane && prefsFrame != null && heading != null) {
         prefsFrame.setVisibility(View.GONE);
         heading.setVisibility(View.GONE);
      }

      hd.titleView = heading;
      Intent launchIntent = activity.getIntent();
      Objects.requireNonNull(launchIntent, "activity.intent");
      String initialFragment = launchIntent.getStringExtra(":android:show_fragment");
      ArrayList headers = hd.headers;
      // After recreation the saved headers are reused and onBuildHeaders is not called. A saved
      // index outside the list, for example 5 with 3 headers or the default -1, selects the
      // default header instead when twoPane is false.
      if (state != null) {
         ArrayList savedHeaders = state.getParcelableArrayList(":android:headers");
         if (savedHeaders != null) {
            headers.addAll(savedHeaders);
            int headerIndex = state.getInt(":android:cur_header", -1);
            if (headerIndex >= 0 && headerIndex < headers.size()) {
               Object savedHeader = headers.get(headerIndex);
               Objects.requireNonNull(savedHeader, "_headers[headerIndex]");
               hd.switchToHeader((Header) savedHeader);
            } else if (!hd.twoPane) {
               hd.selectHeader(hd.defaultHeader());
            }
         } else {
            hd.setTitle(activity.getTitle());
         }
      } else {
         // Headers are built unless an initial fragment is requested while headers are hidden, in
         // which case the list may stay empty.
         if (initialFragment == null || !callbacks.onIsHidingHeaders()) {
            callbacks.onBuildHeaders(headers);
         }

         if (initialFragment != null) {
            Intent intent = activity.getIntent();
            Objects.requireNonNull(intent, "activity.intent");
            Bundle args = intent.getBundleExtra(":android:show_fragment_args");
            Iterator iterator = headers.iterator();
            Object firstHeader;

            // Find the first header that opens the requested fragment.
            while(true) {
               // Objects.equals lets headers with a null fragment name be compared without
               // throwing; firstHeader stays null when no header matches.
               if (!iterator.hasNext()) {
                  firstHeader = null;
                  break;
               }

               firstHeader = iterator.next();
               if (Objects.equals(initialFragment, ((Header) firstHeader).fragment)) {
                  break;
               }
            }

            Header header = (Header) firstHeader;
            if (header != null) {
               hd.switchToHeader(header);
            }

            // The requested fragment is shown with the intent's arguments whether or not a header
            // matched.
            hd.showFragment(initialFragment, args);
         } else if (!hd.twoPane && headers.size() > 0) {
            Header header = hd.defaultHeader();
            hd.selectHeader(header);
         }
      }

      // An empty header list leaves the ListView without an adapter.
      if (headers.size() > 0) {
         HeaderAdapter adapter = new HeaderAdapter(activity, headers);
         hd.adapter = adapter;
         listView = hd.listView;
         if (listView == null) {
            throw new IllegalStateException("lateinit property listView has not been initialized");
         }

         listView.setAdapter(adapter);
         if (!hd.twoPane) {
            listView = hd.listView;
            if (listView == null) {
               throw new IllegalStateException("lateinit property listView has not been initialized");
            }

            // Single choice mode lets one header stay checked as the current selection.
            listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
         }
      }

      Intent intent = activity.getIntent();
      Objects.requireNonNull(intent, "activity.intent");
      // 0 stands for no title resource, so the title changes only when the extra holds a real id.
      int initialTitle = intent.getIntExtra(":android:show_fragment_title", 0);
      if (hd.twoPane && initialFragment != null && initialTitle != 0) {
         hd.setTitle(activity.getText(initialTitle));
      }

      // With twoPane true, exactly one container is hidden: the preferences container when nothing
      // is open yet, otherwise the header list.
      if (hd.twoPane) {
         ViewGroup container;
         if (hd.currentHeader == null && initialFragment == null) {
            container = hd.prefsContainer;
            if (container == null) {
               throw new IllegalStateException("lateinit property prefsContainer has not been initialized");
            }

            container.setVisibility(View.GONE);
         } else {
            container = hd.headersContainer;
            if (container == null) {
               throw new IllegalStateException("lateinit property headersContainer has not been initialized");
            }

            container.setVisibility(View.GONE);
         }
      } else if (headers.size() > 0) {
         // Re-applies the current header so that its fragment is shown once the adapter is set.
         Header current = hd.currentHeader;
         if (current != null) {
            hd.switchToHeader(current);
         }
      }
   }

   @Override
   public final void onDestroy() {
      HeaderDelegate hd = this.delegate;
      if (hd == null) {
         throw new IllegalStateException("lateinit property delegate has not been initialized");
      } else {
         Handler handler = hd.handler;

         Runnable runnable = hd.hideRunnable;

         // Both posted runnables are removed before super.onDestroy so that neither fires after
         // destruction.
         handler.removeCallbacks(runnable);
         handler = hd.handler;

         runnable = hd.showHeadersRunnable;

         handler.removeCallbacks(runnable);
         super.onDestroy();
      }
   }

   @Override
   public final void onRestoreInstanceState(Bundle state) {
      Objects.requireNonNull(state, "state");
      super.onRestoreInstanceState(state);
      HeaderDelegate hd = this.delegate;
      if (hd == null) {
         throw new IllegalStateException("lateinit property delegate has not been initialized");
      } else {
         // The current header is shown again after the framework restores view state, but only
         // when twoPane is false.
         if (!hd.twoPane) {
            Header h = hd.currentHeader;
            if (h != null) {
               hd.switchToHeader(h);
            }
         }

      }
   }

   @Override
   public final void onSaveInstanceState(Bundle outState) {
      Objects.requireNonNull(outState, "outState");
      super.onSaveInstanceState(outState);
      HeaderDelegate hd = this.delegate;
      if (hd == null) {
         throw new IllegalStateException("lateinit property delegate has not been initialized");
      } else {
         ArrayList headers = hd.headers;
         // Nothing is saved when the list is empty, and onCreate then falls back to setting the
         // title.
         if (headers.size() > 0) {
            outState.putParcelableArrayList(":android:headers", headers);
            Header header = hd.currentHeader;
            if (header != null) {
               // Header does not override equals, so indexOf matches by identity. The index is
               // written only when the current header is in the list, and onCreate reads it back
               // with -1 as the default.
               int index = headers.indexOf(header);
               if (index >= 0) {
                  outState.putInt(":android:cur_header", index);
               }
            }

         }
      }
   }

   public void setListFooter(View view) {
      Objects.requireNonNull(view, "view");
      HeaderDelegate hd = this.delegate;
      if (hd == null) {
         throw new IllegalStateException("lateinit property delegate has not been initialized");
      } else {
         ViewGroup footer = hd.listFooter;

         // Any earlier footer is removed, so only one footer view is shown; -1 and -2 are
         // MATCH_PARENT width and WRAP_CONTENT height.
         footer.removeAllViews();
         footer = hd.listFooter;

         footer.addView(view, new FrameLayout.LayoutParams(-1, -2));
      }
   }
}
