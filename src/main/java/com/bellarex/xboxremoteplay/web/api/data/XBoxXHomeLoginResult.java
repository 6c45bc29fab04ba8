/*
 * Read-only model of a login reply: offering settings with a list of Region entries, plus market,
 * token, token type and a duration in seconds. The getters for the token, the settings, the region
 * list and every Region string replace null with an empty value. Market and token type come back
 * exactly as stored and may be null.
 */
package com.bellarex.xboxremoteplay.web.api.data;

import java.util.ArrayList;
import java.util.List;

public class XBoxXHomeLoginResult
{
    private final OfferingSettings offeringSettings;
    private final String market;
    private final String gsToken;
    private final String tokenType;
    private final int durationInSeconds;

    public XBoxXHomeLoginResult(OfferingSettings offeringSettings, String market, String gsToken, String tokenType, int durationInSeconds)
    {
        this.offeringSettings = offeringSettings;
        this.market = market;
        this.gsToken = gsToken;
        this.tokenType = tokenType;
        this.durationInSeconds = durationInSeconds;
    }

    public int getDurationInSeconds()
    {
        return durationInSeconds;
    }

    /**
     * A null token becomes the empty string, so callers cannot tell a missing token from an empty
     * one.
     */
    public String getGsToken()
    {
        if(gsToken == null)
            return "";
        return gsToken;
    }

    public String getMarket()
    {
        return market;
    }

    /**
     * A null field yields a new default object on each call, with region selection off and no
     * regions.
     */
    public OfferingSettings getOfferingSettings()
    {
        if(offeringSettings == null)
            return new OfferingSettings();
        return offeringSettings;
    }

    public String getTokenType()
    {
        return tokenType;
    }

    public static class OfferingSettings
    {
        private final boolean allowRegionSelection;
        private final List<Region> regions;

        /**
         * Default settings used when none were given: selection off and an empty, modifiable list.
         */
        public OfferingSettings()
        {
            this.allowRegionSelection = false;
            this.regions = new ArrayList<>();
        }

        public OfferingSettings(boolean allowRegionSelection, List<Region> regions)
        {
            this.allowRegionSelection = allowRegionSelection;
            this.regions = regions;
        }

        /**
         * A null list yields a new empty list on each call; a present list is returned as the
         * shared reference.
         */
        public List<Region> getRegions()
        {
            if(regions == null)
                return new ArrayList<>();
            return regions;
        }

        public boolean isAllowRegionSelection()
        {
            return allowRegionSelection;
        }
    }

    public static class Region
    {
        private final String name;
        private final String baseUri;
        private final String networkTestHostname;
        private final boolean isDefault;
        private final String systemUpdateGroups;
        private final int fallbackPriority;

        /**
         * Blank region with empty strings, isDefault false and fallbackPriority -1.
         */
        public Region()
        {
            name = "";
            baseUri = "";
            networkTestHostname = "";
            isDefault = false;
            systemUpdateGroups = "";
            fallbackPriority = -1;
        }

        /**
         * Unlike the no-argument constructor, this keeps any nulls passed in; the string getters
         * turn them into empty strings when read.
         */
        public Region(String name, String baseUri, String networkTestHostname, boolean isDefault, String systemUpdateGroups, int fallbackPriority)
        {
            this.name = name;
            this.baseUri = baseUri;
            this.networkTestHostname = networkTestHostname;
            this.isDefault = isDefault;
            this.systemUpdateGroups = systemUpdateGroups;
            this.fallbackPriority = fallbackPriority;
        }

        public String getBaseUri()
        {
            if(baseUri == null)
                return "";
            return baseUri;
        }

        public int getFallbackPriority()
        {
            return fallbackPriority;
        }

        public String getName()
        {
            if(name == null)
                return "";
            return name;
        }

        public String getNetworkTestHostname()
        {
            if(networkTestHostname == null)
                return "";
            return networkTestHostname;
        }

        public String getSystemUpdateGroups()
        {
            if(systemUpdateGroups == null)
                return "";
            return systemUpdateGroups;
        }

        public boolean isDefault()
        {
            return isDefault;
        }
    }
}
