/*
 * Read-only model of a device list reply: a Status plus a list of Result entries, each with
 * console strings, setting flags and a list of StorageDevice entries. All fields are final and set
 * only by constructors. The list getters replace a null list with an empty one, while strings and
 * the status come back exactly as stored, possibly null.
 */
package com.bellarex.xboxremoteplay.web.api.data;

import java.util.ArrayList;
import java.util.List;

public class XBoxDevicesResult
{
    private final Status status;
    private final List<Result> result;

    public XBoxDevicesResult(Status status, List<Result> result)
    {
        this.status = status;
        this.result = result;
    }

    /**
     * When the field is null, a new empty list is made on every call, so adding to it changes
     * nothing here. A non-null list is returned as the same reference, so changes to it are shared
     * with this object.
     */
    public List<Result> getResult()
    {
        if(result == null)
            return new ArrayList<>();
        return result;
    }

    public Status getStatus()
    {
        return status;
    }

    /**
     * One console entry. Its strings are returned unguarded and may be null, unlike its storage
     * list.
     */
    public static class Result
    {
        private final String id;
        private final String name;
        private final String locale;
        private final String region;
        private final String consoleType;
        private final String powerState;
        private final boolean digitalAssistantRemoteControlEnabled;
        private final boolean remoteManagementEnabled;
        private final boolean consoleStreamingEnabled;
        private final boolean wirelessWarning;
        private final boolean outOfHomeWarning;
        private final List<StorageDevice> storageDevices;

        public Result(String id, String name, String locale, String region, String consoleType, String powerState,
                      boolean digitalAssistantRemoteControlEnabled, boolean remoteManagementEnabled, boolean consoleStreamingEnabled,
                      boolean wirelessWarning, boolean outOfHomeWarning, List<StorageDevice> storageDevices)
        {
            this.id = id;
            this.name = name;
            this.locale = locale;
            this.region = region;
            this.consoleType = consoleType;
            this.powerState = powerState;
            this.digitalAssistantRemoteControlEnabled = digitalAssistantRemoteControlEnabled;
            this.remoteManagementEnabled = remoteManagementEnabled;
            this.consoleStreamingEnabled = consoleStreamingEnabled;
            this.wirelessWarning = wirelessWarning;
            this.outOfHomeWarning = outOfHomeWarning;
            this.storageDevices = storageDevices;
        }

        public String getConsoleType()
        {
            return consoleType;
        }

        public String getId()
        {
            return id;
        }

        public String getLocale()
        {
            return locale;
        }

        public String getName()
        {
            return name;
        }

        public String getPowerState()
        {
            return powerState;
        }

        public String getRegion()
        {
            return region;
        }

        /**
         * Same guard as getResult: null gives a fresh empty list on each call, and a present list
         * is returned as the shared reference.
         */
        public List<StorageDevice> getStorageDevices()
        {
            if(storageDevices == null)
                return new ArrayList<>();
            return storageDevices;
        }

        public boolean isConsoleStreamingEnabled()
        {
            return consoleStreamingEnabled;
        }

        public boolean isDigitalAssistantRemoteControlEnabled()
        {
            return digitalAssistantRemoteControlEnabled;
        }

        public boolean isOutOfHomeWarning()
        {
            return outOfHomeWarning;
        }

        public boolean isRemoteManagementEnabled()
        {
            return remoteManagementEnabled;
        }

        public boolean isWirelessWarning()
        {
            return wirelessWarning;
        }
    }

    /**
     * One storage device. Sizes are doubles, so whole byte counts stay exact only up to 2^53, and
     * larger values may lose their low digits.
     */
    public static class StorageDevice
    {
        private final String storageDeviceId;
        private final String storageDeviceName;
        private final boolean isDefault;
        private final double freeSpaceBytes;
        private final double totalSpaceBytes;

        public StorageDevice(String storageDeviceId, String storageDeviceName, boolean isDefault, double freeSpaceBytes, double totalSpaceBytes)
        {
            this.storageDeviceId = storageDeviceId;
            this.storageDeviceName = storageDeviceName;
            this.isDefault = isDefault;
            this.freeSpaceBytes = freeSpaceBytes;
            this.totalSpaceBytes = totalSpaceBytes;
        }

        public double getFreeSpaceBytes()
        {
            return freeSpaceBytes;
        }

        public String getStorageDeviceId()
        {
            return storageDeviceId;
        }

        public String getStorageDeviceName()
        {
            return storageDeviceName;
        }

        public double getTotalSpaceBytes()
        {
            return totalSpaceBytes;
        }

        public boolean isDefault()
        {
            return isDefault;
        }
    }

    /**
     * Error code and message as plain strings. Either may be null, and getStatus itself returns
     * null if no Status was given.
     */
    public static class Status
    {
        private final String errorCode;
        private final String errorMessage;
        public Status(String errorCode, String errorMessage)
        {
            this.errorCode = errorCode;
            this.errorMessage = errorMessage;
        }

        public String getErrorCode()
        {
            return errorCode;
        }

        public String getErrorMessage()
        {
            return errorMessage;
        }
    }
}
