package com.galnefen.fusion;

import android.app.Application;
import android.content.Context;

/**
 * The application class: keeps the application context for code that has none of its own.
 */
public class ContextProvider extends Application {
    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
    }

    /**
     * This is null until onCreate has run, so code that runs earlier gets null.
     */
    public static Context get() {
        return context;
    }
}
