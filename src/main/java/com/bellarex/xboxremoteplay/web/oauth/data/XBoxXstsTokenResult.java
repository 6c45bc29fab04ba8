/*
 * Holds an XSTS token string and a list of per-user claim records. Only the list getter guards
 * against null, so getToken and every UserInformation getter can return null.
 */
package com.bellarex.xboxremoteplay.web.oauth.data;

import java.util.ArrayList;
import java.util.List;

public class XBoxXstsTokenResult {

    private final String token;
    private final List<UserInformation> userInformation;

    /**
     * Both values are stored as passed; the list is kept by reference, so a caller that later
     * modifies its list changes this result.
     */
    public XBoxXstsTokenResult(String token, List<UserInformation> userInformation) {
        this.token = token;
        this.userInformation = userInformation;
    }

    public String getToken() {
        return token;
    }

    /**
     * On null, a new empty list is returned on each call, so size() is 0 and iteration does
     * nothing.
     */
    public List<UserInformation> getUserInformation() {
        return userInformation == null ? new ArrayList<>() : userInformation;
    }

    /**
     * Seven string fields are filled through the constructor in the order gtg, xid, uhs, mgt, umg,
     * agg, usr; since all are strings, a misordered call compiles silently.
     */
    public static class UserInformation {
        private final String gtg;
        private final String xid;
        private final String uhs;
        private final String mgt;
        private final String umg;
        private final String agg;
        private final String usr;

        public UserInformation(String gtg, String xid, String uhs, String mgt, String umg, String agg, String usr) {
            this.gtg = gtg;
            this.xid = xid;
            this.uhs = uhs;
            this.mgt = mgt;
            this.umg = umg;
            this.agg = agg;
            this.usr = usr;
        }

        public String getAgg() {
            return agg;
        }

        public String getGtg() {
            return gtg;
        }

        public String getMgt() {
            return mgt;
        }

        public String getUhs() {
            return uhs;
        }

        public String getUmg() {
            return umg;
        }

        public String getUsr() {
            return usr;
        }

        public String getXid() {
            return xid;
        }
    }
}
