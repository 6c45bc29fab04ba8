/*
 * Declares nine constants. name() and valueOf() convert each one to and from its text.
 */
package com.bellarex.xbxplay.enumeration;

public enum ActivityResult
{
    REGISTER_ACTIVITY,
    REMOTE_ACTIVITY,
    PIN_DIALOG_ACTIVITY,
    ENTER_IP_DIALOG_ACTIVITY,
    ENTER_MAPPING_PROFILE_NAME_ACTIVITY,
    XBOX_LOGIN_ACTIVITY,
    PROFILE_SETTINGS_ACTIVITY,
    XBOX_LOGIN_TROUBLESHOOT,
    INTRODUCTION
}
