/*
 * Holds the offer body: a message type, the SDP text and a configuration of four version ranges,
 * with a factory for the standard offer.
 */
package com.bellarex.xboxremoteplay.web.api.data.request;

/**
 * Body of the SDP offer: the offer text and the channel versions the client supports.
 */
public class XBoxSdpRequest
{
    private final String messageType;
    private final String sdp;
    private final Configuration configuration;

    public XBoxSdpRequest(String messageType, String sdp, Configuration configuration)
    {
        this.messageType = messageType;
        this.sdp = sdp;
        this.configuration = configuration;
    }

    public static XBoxSdpRequest buildStandardXBoxSdpRequest(String sdp)
    {
        // The standard offer has message type "offer" and ranges chat 1 to 1, control 1 to 3,
        // input 1 to 8 and message 1 to 1, in constructor order.
        return new XBoxSdpRequest("offer", sdp, new Configuration(new VersionRange(1, 1), new VersionRange(1, 3), new VersionRange(1, 8), new VersionRange(1, 1)));
    }

    public Configuration getConfiguration()
    {
        return configuration;
    }

    public String getMessageType()
    {
        return messageType;
    }

    public String getSdp()
    {
        return sdp;
    }

    /**
     * Configuration and VersionRange have no getters, and their values are set only through their
     * constructors.
     */
    public static class Configuration
    {
        private final VersionRange chat;
        private final VersionRange control;
        private final VersionRange input;
        private final VersionRange message;

        public Configuration(VersionRange chat, VersionRange control, VersionRange input, VersionRange message)
        {
            this.chat = chat;
            this.control = control;
            this.input = input;
            this.message = message;
        }
    }

    public static class VersionRange
    {
        private final int minVersion;
        private final int maxVersion;

        /**
         * Stores the bounds as given. Nothing checks that min is at most max.
         */
        public VersionRange(int minVersion, int maxVersion)
        {
            this.minVersion = minVersion;
            this.maxVersion = maxVersion;
        }
    }
}
