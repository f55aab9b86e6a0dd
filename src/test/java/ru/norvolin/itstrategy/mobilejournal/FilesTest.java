/*
 * Robolectric tests of opening a local file, queuing downloads, and the image and file pickers.
 * PickerProvider answers any query with one _data row. documentsProvider registers an authority as
 * a documents provider, so picked URIs of every kind can be traced through W_ImgFilePathUtil to a
 * path. Each picker test drains the startup permission request with started, takes the pick intent
 * the app started for result, and feeds a result back. It then checks the paths and the final end
 * mark in the native-call log.
 */
package ru.norvolin.itstrategy.mobilejournal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.util.Pair;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import ru.norvolin.itstrategy.mobilejournal.start.NativeCalls;

/** Jobs 9-11: opening a file, downloads, and picking images and files. */
public class FilesTest extends AppTestBase
{
    /** Serves picked items as a picker app or the media store does: a _data path for each. */
    public static class PickerProvider extends ContentProvider
    {
        @Override public boolean onCreate() { return true; }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort)
        {
            MatrixCursor c = new MatrixCursor(new String[] {MediaStore.MediaColumns.DATA});
            c.addRow(new Object[] {"/storage/emulated/0/Picked/" + uri.getLastPathSegment()});
            return c;
        }

        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /**
     * Registers an exported provider for the authority, with an intent filter for
     * DocumentsContract.PROVIDER_INTERFACE. That filter is what makes
     * DocumentsContract.isDocumentUri accept URIs of this authority.
     */
    private static void documentsProvider(String authority)
    {
        ProviderInfo info = new ProviderInfo();
        info.authority = authority;
        info.packageName = authority;
        info.name = authority + ".Documents";
        info.exported = true;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addOrUpdateProvider(info);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForProvider(
                new ComponentName(info.packageName, info.name), new IntentFilter(DocumentsContract.PROVIDER_INTERFACE));
    }

    private static Uri picked(String name)
    {
        return Uri.parse("content://picker/items/" + name);
    }

    @Test
    public void openFileViewsItThroughTheFileProvider() throws Exception
    {
        ESchoolApp app = launch(null);
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("pdf", "application/pdf");
        // The upper-case extension still maps to application/pdf, as the asserted type shows.
        File report = new File(app.getFilesDir(), "report.PDF");
        assertTrue(report.createNewFile());

        assertTrue(app.openFile(report.getPath()));
        Intent view = started(app);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The content URI has the package name as authority and places the file under a files
        // segment.
        assertEquals("content://ru.norvolin.itstrategy.mobilejournal/files/report.PDF", view.getDataString());
        assertEquals("application/pdf", view.getType());
        int grants = Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
        // Masking with both grant bits checks that read and write permission are both set,
        // whatever other flags the intent has.
        assertEquals(grants, view.getFlags() & grants);
    }

    @Test
    public void openFileIsFalseForMissingFileNoExtensionOrNoViewer() throws Exception
    {
        ESchoolApp app = launch(null);
        File noExtension = new File(app.getFilesDir(), "README");
        File pdf = new File(app.getFilesDir(), "a.pdf");
        assertTrue(noExtension.createNewFile() && pdf.createNewFile());

        assertFalse(app.openFile(new File(app.getFilesDir(), "missing.pdf").getPath()));
        assertFalse(app.openFile(noExtension.getPath()));
        // With activity checking on, starting an intent that nothing resolves fails, so openFile
        // reports false when no viewer is installed.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertFalse(app.openFile(pdf.getPath()));
    }

    @Test
    public void downloadsGoToDownloadsUnderTheNameWithCookies() throws Exception
    {
        ESchoolApp app = launch(null);
        DownloadManager dm = app.getSystemService(DownloadManager.class);

        app.downloadFileFromUrl("https://school.example/files/report.pdf", "Report 5.pdf");
        // An empty file name falls back to the URL's last segment, marks.xlsx, and the cookie
        // string becomes one Cookie header.
        app.downloadFileFromUrlWithCookies("https://school.example/files/marks.xlsx", "", "sid=1; lang=ru");

        assertEquals(2, shadowOf(dm).getRequestCount());
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        DownloadManager.Request first = shadowOf(dm).getRequest(0);
        assertEquals(Uri.parse("https://school.example/files/report.pdf"), shadowOf(first).getUri());
        assertEquals(new File(downloads, "Report 5.pdf").getPath(), shadowOf(first).getDestination().getPath());
        assertEquals(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED, shadowOf(first).getNotificationVisibility());
        // Without cookies, the first request carries no headers at all.
        assertTrue(shadowOf(first).getRequestHeaders().isEmpty());

        DownloadManager.Request second = shadowOf(dm).getRequest(1);
        assertEquals(new File(downloads, "marks.xlsx").getPath(), shadowOf(second).getDestination().getPath());
        assertEquals(Collections.singletonList(Pair.create("Cookie", "sid=1; lang=ru")), shadowOf(second).getRequestHeaders());
    }

    @Test
    public void pickedImagesGoToNativeThenTheEndMark() throws Exception
    {
        // The provider is registered under the picker authority that the picked URIs use.
        Robolectric.setupContentProvider(PickerProvider.class, "picker");
        ESchoolApp app = launch(null);
        started(app); // the permission request of onCreate

        app.openAnImage();
        // The app starts the gallery pick for result and asks for several images.
        ShadowActivity.IntentForResult pick = shadowOf(app).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.intent.getData());
        assertTrue(pick.intent.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));

        shadowOf(app).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked("a.jpg")));
        // One selected image gives its _data path, and then the end mark call closes the
        // selection.
        assertEquals(Arrays.asList("fileSelected(/storage/emulated/0/Picked/a.jpg)", "fileSelected(:()"), NativeCalls.calls());

        NativeCalls.clear();
        app.openAnImage();
        shadowOf(app).receiveResult(shadowOf(app).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        // A cancelled pick still sends the end mark, with nothing before it.
        assertEquals(Collections.singletonList("fileSelected(:()"), NativeCalls.calls());
    }

    @Test
    public void pickedFilesOfEveryKindGoToNative() throws Exception
    {
        Robolectric.setupContentProvider(PickerProvider.class, "picker");
        // The same provider also answers the media authority, so a media document resolved to its
        // images row URI returns a path too.
        Robolectric.setupContentProvider(PickerProvider.class, "media");
        documentsProvider("com.android.externalstorage.documents");
        documentsProvider("com.android.providers.media.documents");
        ESchoolApp app = launch(null);
        started(app); // the permission request of onCreate

        app.openFileBrowser();
        ShadowActivity.IntentForResult pick = shadowOf(app).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        assertEquals("*/*", pick.intent.getType());
        assertTrue(pick.intent.hasCategory(Intent.CATEGORY_OPENABLE));
        assertTrue(pick.intent.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));

        // Four items, one for each branch of W_ImgFilePathUtil.getPath: a plain content URI, a
        // file URI, an external-storage document on the primary volume, and a media document.
        ClipData items = ClipData.newRawUri("", picked("b.docx"));
        items.addItem(new ClipData.Item(Uri.parse("file:///sdcard/Download/c.txt")));
        items.addItem(new ClipData.Item(DocumentsContract.buildDocumentUri(
                "com.android.externalstorage.documents", "primary:Download/d.pdf")));
        items.addItem(new ClipData.Item(DocumentsContract.buildDocumentUri(
                "com.android.providers.media.documents", "image:42")));
        Intent result = new Intent();
        result.setClipData(items);
        shadowOf(app).receiveResult(pick.intent, Activity.RESULT_OK, result);

        // The paths arrive in item order. The content URI gives the provider's _data row, and the
        // file URI gives its own path. The document gives the external storage directory plus
        // Download/d.pdf. image:42 becomes row 42 of the images table, whose last segment 42 names
        // the provider's path. The end mark follows.
        assertEquals(Arrays.asList(
                "fileSelected(/storage/emulated/0/Picked/b.docx)",
                "fileSelected(/sdcard/Download/c.txt)",
                "fileSelected(" + Environment.getExternalStorageDirectory() + "/Download/d.pdf)",
                "fileSelected(/storage/emulated/0/Picked/42)",
                "fileSelected(:()"), NativeCalls.calls());
    }
}
