/*
 * Shows a list-and-buttons dialog for creating a profile and hands the outcome back to the calling
 * activity. onCreate fills the list with four fixed string resources followed by the saved profile
 * names. Those names come from the remote list when the IS_REMOTE_CUSTOMIZATION_INTENT extra is
 * true and from the local list otherwise. List taps go to itemClickListener and the three choice
 * buttons to ProfileDialogClickListener instances built with this activity and indexes 0 to 2;
 * these share the public view and state fields, and finishWithResult ends the dialog. The activity
 * finishes itself whenever it is, or becomes, in multi-window mode.
 */
package com.bellarex.customgamepad;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import app.ui.list.ItemAdapter;

import com.bellarex.customgamepad.enumeration.IntentMsg;
import com.bellarex.customgamepad.enumeration.ProfileType;
import com.bellarex.customgamepad.preference.PreferenceManager;

import java.util.ArrayList;

import app.listeners.ItemClickHandler;
import app.listeners.ProfileDialogClickListener;

public class CreateProfileDialogActivity extends Activity {

    public static final int DEFAULT_FLAGS = 0;
    public ItemAdapter<String> profileAdapter;
    public LinearLayout choiceLayout;
    public LinearLayout buttonLayout;
    public TextView choiceTopText;
    public EditText profileNameInput;
    public boolean isRemoteCustomization;
    /**
     * Starts as NEW; finishWithResult reports its own parameter rather than this field.
     */
    public ProfileType profileType = ProfileType.NEW;
    /**
     * Sent as the TEMPLATE_NAME extra on every result, so an empty string goes back when nothing
     * has set it.
     */
    public String templateName = "";
    public final ItemClickHandler itemClickListener = new ItemClickHandler(this,0);
    /**
     * The index given to each click listener matches the choice button it is wired to in onCreate:
     * 0 for choice 1, 1 for choice 2, 2 for choice 3.
     */
    public final ProfileDialogClickListener choiceOneClickListener = new ProfileDialogClickListener(this,0);
    public final ProfileDialogClickListener choiceTwoClickListener = new ProfileDialogClickListener(this,1);
    public final ProfileDialogClickListener choiceThreeClickListener = new ProfileDialogClickListener(this, 2);

    /**
     * Packs the type, the name and the current templateName into a result intent keyed by the
     * IntentMsg constants' toString values, sets result code -1 and closes the activity.
     */
    public final void finishWithResult(String profileName, ProfileType profileType) {
        Intent intent = new Intent();
        intent.putExtra(IntentMsg.PROFILE_TYPE.toString(), profileType);
        intent.putExtra(IntentMsg.PROFILE_NAME.toString(), profileName);
        intent.putExtra(IntentMsg.TEMPLATE_NAME.toString(), this.templateName);
        this.setResult(-1, intent);
        this.finish();
    }

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.setContentView(2131492893);
        // A failed orientation request is ignored so the dialog still opens.
        try {
            this.setRequestedOrientation(6);
        }
        catch (Exception exception) {
            // empty catch block
        }
        // isInMultiWindowMode exists from API 24; any exception there counts as not being in
        // multi-window mode.
        if (Build.VERSION.SDK_INT >= 24) {
            boolean inMultiWindowMode;
            try {
                inMultiWindowMode = this.isInMultiWindowMode();
            }
            catch (Exception exception) {
                inMultiWindowMode = false;
            }
            if (inMultiWindowMode) {
                // finish does not return from onCreate, so the remaining setup still runs before
                // the activity closes.
                this.finish();
            }
        }
        // Touches outside the dialog do not close it.
        this.setFinishOnTouchOutside(false);
        Bundle extras = this.getIntent().getExtras();
        // A missing extras bundle or a missing key both mean the local profile list is used.
        this.isRemoteCustomization = extras != null && extras.getBoolean("IS_REMOTE_CUSTOMIZATION_INTENT", false);
        ListView listView = (ListView)this.findViewById(R.id.create_profile_listview);
        this.profileAdapter = new ItemAdapter<>(this, new ArrayList<String>());
        listView.setAdapter(this.profileAdapter);
        listView.setOnItemClickListener(this.itemClickListener);
        this.choiceLayout = (LinearLayout)this.findViewById(R.id.create_profile_radio_group);
        this.buttonLayout = (LinearLayout)this.findViewById(R.id.create_profile_button_layout);
        this.choiceTopText = (TextView)this.findViewById(R.id.create_profile_button_choice_top);
        this.profileNameInput = (EditText)this.findViewById(R.id.create_profile_name);
        ((Button)this.findViewById(R.id.create_profile_button_choice_1)).setOnClickListener(this.choiceOneClickListener);
        ((Button)this.findViewById(R.id.create_profile_button_choice_2)).setOnClickListener(this.choiceTwoClickListener);
        ((Button)this.findViewById(R.id.create_profile_button_choice_3)).setOnClickListener(this.choiceThreeClickListener);
        // The four fixed entries always come first, so saved profile names begin at list position
        // 4.
        this.profileAdapter.add(this.getResources().getString(2131886532));
        this.profileAdapter.add(this.getResources().getString(2131886516));
        this.profileAdapter.add(this.getResources().getString(2131886263));
        this.profileAdapter.add(this.getResources().getString(2131886465));
        PreferenceManager preferenceManager = PreferenceManager.getInstance(this.getApplicationContext());
        this.profileAdapter.addAll(this.isRemoteCustomization ? preferenceManager.remoteProfileNameModel.getProfileNameList() : preferenceManager.profileNameModel.getProfileNameList());
    }

    @Override
    public final void onMultiWindowModeChanged(boolean bl, Configuration configuration) {
        if (!bl) {
            return;
        }
        this.finish();
    }

    @Override
    public final void onMultiWindowModeChanged(boolean bl) {
        if (bl) {
            this.finish();
        }
        super.onMultiWindowModeChanged(bl);
    }



}
