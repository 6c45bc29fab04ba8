/*
 * Three profile kinds as plain constants: NEW, TEMPLATE and OLD.
 */
package com.bellarex.customgamepad.enumeration;

public enum ProfileType {
    NEW,
    TEMPLATE,
    OLD
}
