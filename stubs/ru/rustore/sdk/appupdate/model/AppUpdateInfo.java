// Stand-in for the RuStore update info (the SDK is not served): 1 no update, 2 update available,
// 3 update in progress.
package ru.rustore.sdk.appupdate.model;

public final class AppUpdateInfo
{
    private final int updateAvailability;

    public AppUpdateInfo(int updateAvailability)
    {
        this.updateAvailability = updateAvailability;
    }

    public int getUpdateAvailability()
    {
        return updateAvailability;
    }
}
