package com.bellarex.xbxplay.application;

import android.app.Application;

import dispatch.AppInitializer;

public class XBXPlayApplication extends Application
{
    @Override
    public final void onCreate()
    {
        super.onCreate();

        // Failures are swallowed so startup goes on, and the log directory below is still set if
        // initialisation throws.
        try
        {
            AppInitializer.init(this);
        }
        catch (Throwable ignored)
        {

        }

        // Dieser Parameter enthält den Ort, an dem die Log-Dateien gespeichert werden sollen
        try
        {
            System.setProperty("tinylog.directory", this.getFilesDir().getAbsolutePath());
        }
        catch (Throwable ignored)
        {

        }
    }
}
