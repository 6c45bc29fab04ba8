package com.bellarex.xbxplay.tv;

import com.bellarex.xbxplay.ProfileSettingsActivity;

/**
 * The TV's profile and streaming settings: the phone's screen without headers, started with
 * TvProfileFragment or TvRemoteFragment.
 */
public class TvProfileSettingsActivity extends ProfileSettingsActivity {
}
