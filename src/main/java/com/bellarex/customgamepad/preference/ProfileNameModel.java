package com.bellarex.customgamepad.preference;

import java.util.ArrayList;
import java.util.List;

/**
 * Names of the saved layout profiles, in the order they were created.
 */
public class ProfileNameModel {

    private final List<String> profileNameList = new ArrayList<>();

    public List<String> getProfileNameList() {
        return profileNameList;
    }
}
