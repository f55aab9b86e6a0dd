// Stand-in for the RuStore push client (the SDK is not served). Tokens come from the RuStore app,
// which no device here has, so the token task fails as it does on such a device.
package ru.rustore.sdk.pushclient;

import ru.rustore.sdk.tasks.Task;

public final class RuStorePushClient
{
    public static final RuStorePushClient INSTANCE = new RuStorePushClient();

    private RuStorePushClient() {}

    public Task<String> getToken()
    {
        return Task.failure(new IllegalStateException("RuStore app is not installed"));
    }
}
