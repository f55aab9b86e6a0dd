// Stand-in for the RuStore push message (the SDK is not served): a message with its data map.
package ru.rustore.sdk.pushclient.messaging.model;

import java.util.Collections;
import java.util.Map;

public class RemoteMessage
{
    private final Map<String, String> data;

    public RemoteMessage(Map<String, String> data)
    {
        this.data = data != null ? data : Collections.emptyMap();
    }

    public Map<String, String> getData()
    {
        return data;
    }
}
