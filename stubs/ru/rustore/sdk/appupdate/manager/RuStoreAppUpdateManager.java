// Stand-in for the RuStore app-update manager (the SDK and the store are not to be had). As an
// app store stand-in it answers "no update" (1) unless a test's own call sets another answer.
package ru.rustore.sdk.appupdate.manager;

import ru.rustore.sdk.appupdate.model.AppUpdateInfo;
import ru.rustore.sdk.tasks.Task;

public final class RuStoreAppUpdateManager
{
    private static int availability = 1;
    /**
     * Static, so an answer holds for all managers and later tests until reset.
     */
    private static Throwable failure;

    /** For tests: the next answers are this availability, or this failure when it is not null. */
    public static void answer(int updateAvailability, Throwable error)
    {
        availability = updateAvailability;
        failure = error;
    }

    public Task<AppUpdateInfo> getAppUpdateInfo()
    {
        return failure != null ? Task.failure(failure) : Task.success(new AppUpdateInfo(availability));
    }
}
