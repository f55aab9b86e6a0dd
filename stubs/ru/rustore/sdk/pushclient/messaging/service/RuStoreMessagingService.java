// Stand-in for the RuStore push service base class (the SDK is not served): a Service that
// receives tokens and messages and, by default, does nothing with them.
package ru.rustore.sdk.pushclient.messaging.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import ru.rustore.sdk.pushclient.messaging.model.RemoteMessage;

public class RuStoreMessagingService extends Service
{
    public void onNewToken(String token) {}

    public void onMessageReceived(RemoteMessage message) {}

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }
}
