/*
 * Three intent message constants: profile type, profile name, template name.
 */
package com.bellarex.customgamepad.enumeration;

public enum IntentMsg {
    PROFILE_TYPE,
    PROFILE_NAME,
    TEMPLATE_NAME
}
