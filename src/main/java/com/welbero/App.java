/*
 * Creates the process-wide LibraryStore at startup from the application context. It checks under
 * the class lock and creates the store only if it is still null.
 */
package com.welbero;

import collection.LibraryStore;

import android.app.Application;

public class App extends Application {
    @Override
    public final void onCreate() {
        super.onCreate();
        synchronized (LibraryStore.class) {
            if (LibraryStore.instance == null) {
                LibraryStore.instance = new LibraryStore(getApplicationContext());
            }
        }
    }
}
