/*
 * Holds two strings, renderer info and build info, with plain getters and setters. Both stay null
 * until set.
 */
package com.bellarex.xbxplay.preference;

public class GLRendererPreferenceModel {

    private String GlRendererInfo;
    private String buildInfo;

    public String getBuildInfo() {
        return buildInfo;
    }

    public String getGlRendererInfo() {
        return GlRendererInfo;
    }

    public void setBuildInfo(String buildInfo) {
        this.buildInfo = buildInfo;
    }

    public void setGlRendererInfo(String glRendererInfo) {
        GlRendererInfo = glRendererInfo;
    }
}
