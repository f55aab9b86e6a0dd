/*
 * Launches NotificationClient with a text extra holding quotes, a newline and a backslash, then
 * checks that the static notificationStrings parses as JSON and gives that text back unchanged,
 * which only holds if the extras are escaped when the payload is built. It also checks that the
 * two storage permissions and POST_NOTIFICATIONS are requested together in one request, in that
 * order.
 */
package ru.norvolin.itstrategy.mobilejournal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

/** Job 20: the older main activity still reads a tapped push and asks its permissions. */
public class NotificationClientTest extends AppTestBase
{
    @Test
    public void launchPayloadIsValidJsonAndPermissionsAreAskedInOneCall() throws Exception
    {
        Intent intent = new Intent(Intent.ACTION_MAIN).putExtra("text", "Say \"hi\"\nto C:\\");
        NotificationClient client = Robolectric.buildActivity(NotificationClient.class, intent).setup().get();

        assertEquals("Say \"hi\"\nto C:\\", new JSONObject(NotificationClient.notificationStrings).getString("text"));
        // assertArrayEquals compares position by position, so the order of the permissions matters
        // as well as the set.
        assertArrayEquals(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.POST_NOTIFICATIONS},
                shadowOf(client).getLastRequestedPermission().requestedPermissions);
    }
}
