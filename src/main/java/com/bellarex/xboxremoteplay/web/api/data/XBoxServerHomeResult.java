/*
 * Read-only model of a server list reply: a total count plus a list of Result entries, each
 * describing one console with strings and three flags. Unlike the device list model, no getter
 * here replaces null, so callers must check the list and each string before use.
 */
package com.bellarex.xboxremoteplay.web.api.data;

import java.util.List;

public class XBoxServerHomeResult
{
    /**
     * Stored as given and never compared with the list size, so the two can disagree.
     */
    private final int totalItems;
    private final List<Result> results;

    public XBoxServerHomeResult(int totalItems, List<Result> results)
    {
        this.totalItems = totalItems;
        this.results = results;
    }

    /**
     * Returns the stored list itself, which may be null.
     */
    public List<Result> getResults()
    {
        return results;
    }

    public int getTotalItems()
    {
        return totalItems;
    }

    public static class Result
    {
        private final String deviceName;
        private final String serverId;
        private final String powerState;
        private final String consoleType;
        private final String playPath;
        private final boolean outOfHomeWarning;
        private final boolean wirelessWarning;
        private final boolean isDevKit;

        public Result(String deviceName, String serverId, String powerState, String consoleType, String playPath, boolean outOfHomeWarning, boolean wirelessWarning, boolean isDevKit)
        {
            this.deviceName = deviceName;
            this.serverId = serverId;
            this.powerState = powerState;
            this.consoleType = consoleType;
            this.playPath = playPath;
            this.outOfHomeWarning = outOfHomeWarning;
            this.wirelessWarning = wirelessWarning;
            this.isDevKit = isDevKit;
        }

        public String getConsoleType()
        {
            return consoleType;
        }

        public String getDeviceName()
        {
            return deviceName;
        }

        public String getPlayPath()
        {
            return playPath;
        }

        public String getPowerState()
        {
            return powerState;
        }

        public String getServerId()
        {
            return serverId;
        }

        public boolean isDevKit()
        {
            return isDevKit;
        }

        public boolean isOutOfHomeWarning()
        {
            return outOfHomeWarning;
        }

        public boolean isWirelessWarning()
        {
            return wirelessWarning;
        }

        /**
         * For consoleType A, deviceName B and powerState C, this gives Type=A, Name=B and Status=C
         * on three separate lines. A null field prints as the word null.
         */
        @Override
        public String toString()
        {
            return "Type=" + consoleType + "\nName=" + deviceName + "\nStatus=" + powerState;
        }
    }
}
