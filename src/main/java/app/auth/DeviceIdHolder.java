/*
 * Creates one random-UUID device identifier when the class loads, and the whole process then
 * shares it unchanged.
 */
package app.auth;

import java.util.UUID;

public final class DeviceIdHolder
{
    public static final DeviceId deviceId;

    static {
        deviceId = new DeviceId(UUID.randomUUID());
    }

    public static final class DeviceId
    {
        public final UUID uuid;

        public DeviceId(UUID uuid)
        {
            this.uuid = uuid;
        }
    }
}
