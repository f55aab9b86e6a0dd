// Stand-in for the RuStore app-update manager factory (the SDK is not served).
package ru.rustore.sdk.appupdate.manager.factory;

import android.content.Context;

import ru.rustore.sdk.appupdate.manager.RuStoreAppUpdateManager;

public final class RuStoreAppUpdateManagerFactory
{
    public static final RuStoreAppUpdateManagerFactory INSTANCE = new RuStoreAppUpdateManagerFactory();

    private RuStoreAppUpdateManagerFactory() {}

    /**
     * Ignores the context and always returns a new manager.
     */
    public RuStoreAppUpdateManager create(Context context)
    {
        return new RuStoreAppUpdateManager();
    }
}
