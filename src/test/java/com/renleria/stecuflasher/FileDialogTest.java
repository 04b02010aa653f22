/*
 * The file_dialog channel (save and pick through the document activities, direct saves, the
 * picked-file cache) and the update channel (cache folder, notice, APK install through the
 * FileProvider), as the screens call them.
 */
package com.renleria.stecuflasher;

import static com.renleria.stecuflasher.SystemCallsTest.args;
import static com.renleria.stecuflasher.SystemCallsTest.later;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.content.ComponentCallbacks2;
import android.content.Intent;
import android.net.Uri;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/**
 * Each test launches the activity through Screens and drives the channels with s.call, which
 * blocks until the app answers; every document activity the call opens must be answered through
 * answer(), which is queued before the call.
 */
@RunWith(RobolectricTestRunner.class)
public class FileDialogTest {
    /**
     * Four bytes that serve as both the written and the read content, so assertArrayEquals can
     * compare the two ends of a save or a pick.
     */
    static final byte[] BYTES = {1, 2, 3, 4};

    /** Answers the next document activity the app started with requestCode, resultCode and uri. */
    static void answer(Screens s, int requestCode, String action, int resultCode, Uri uri) {
        // Queued through later because the app starts the document activity only inside the s.call
        // that follows; when answer() returns, nothing has been started yet.
        later(() -> {
            // getNextStartedActivityForResult consumes the started intent, so each answer matches
            // exactly one activity, in the order the app started them.
            ShadowActivity.IntentForResult started = shadowOf(s.activity).getNextStartedActivityForResult();
            assertEquals(requestCode, started.requestCode);
            assertEquals(action, started.intent.getAction());
            // A cancel passes a null result Intent, as a dismissed dialog does; an OK result
            // carries the picked uri as its data.
            shadowOf(s.activity).receiveResult(started.intent, resultCode, uri == null ? null : new Intent().setData(uri));
        });
    }

    @Test
    public void saveFileWritesThePickedDocument() {
        Screens s = Screens.launch();
        Uri doc = Uri.parse("content://docs.test/document/7");
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        // Whatever the app writes to doc lands in written, so the saved bytes can be checked
        // without a real document.
        shadowOf(s.activity.getContentResolver()).registerOutputStream(doc, written);
        // The title shows that the filter replaces the name's extension: fileName "TUNED.bin" with
        // filter "st" is offered as "TUNED.st".
        later(() -> assertEquals("TUNED.st", shadowOf(s.activity).peekNextStartedActivityForResult().intent.getStringExtra(Intent.EXTRA_TITLE)));
        answer(s, 9002, Intent.ACTION_CREATE_DOCUMENT, Activity.RESULT_OK, doc);
        Screens.Answer a = s.call("file_dialog", "saveFile", args("fileName", "TUNED.bin", "filter", "st", "bytes", BYTES));
        assertEquals(doc.toString(), a.value);
        assertArrayEquals(BYTES, written.toByteArray());

        // A cancelled save answers success with a null value, not an error code.
        answer(s, 9002, Intent.ACTION_CREATE_DOCUMENT, Activity.RESULT_CANCELED, null);
        a = s.call("file_dialog", "saveFile", args("bytes", BYTES));
        assertNull(a.code);
        assertNull(a.value);
        // The bytes held for the dialog are dropped after a cancel, so the array does not outlive
        // the call.
        assertNull(s.activity.pendingSaveBytes);
    }

    @Test
    public void openFileCopiesIntoPickedFiles() throws Exception {
        Screens s = Screens.launch();
        // Documents answers a display-name query with the uri's last segment, so the copy is named
        // "TUNED.st".
        Robolectric.setupContentProvider(StartApp.Documents.class, StartApp.Documents.AUTHORITY);
        Uri doc = StartApp.Documents.uri("/docs/TUNED.st");
        shadowOf(s.activity.getContentResolver()).registerInputStream(doc, new ByteArrayInputStream(BYTES));
        answer(s, 9001, Intent.ACTION_OPEN_DOCUMENT, Activity.RESULT_OK, doc);
        File copy = new File((String) s.call("file_dialog", "openFile", null).value);
        assertEquals(new File(s.activity.getCacheDir(), "picked_files/TUNED.st"), copy);
        assertArrayEquals(BYTES, Files.readAllBytes(copy.toPath()));

        answer(s, 9001, Intent.ACTION_OPEN_DOCUMENT, Activity.RESULT_CANCELED, null);
        // The filter argument does not change the cancelled outcome: the value is still null.
        assertNull(s.call("file_dialog", "openFile", args("filter", "image")).value);
        // A document that cannot be read answers an error.
        answer(s, 9001, Intent.ACTION_OPEN_DOCUMENT, Activity.RESULT_OK, StartApp.Documents.uri("/docs/gone"));
        // Unlike doc, no input stream is registered for this uri.
        assertEquals("SAVE_ERROR", s.call("file_dialog", "openFile", null).code);

        // Only a critical trim empties the cache.
        s.activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_BACKGROUND);
        assertTrue(copy.exists());
        // The copy checked here is still the one from the first openFile; the failed and cancelled
        // picks left it in place.
        s.activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL);
        assertFalse(copy.exists());
    }

    @Test
    public void saveFileDirect() throws Exception {
        Screens s = Screens.launch();
        Screens.Answer a = s.call("file_dialog", "saveFileDirect", args("fileName", "log.bin", "bytes", BYTES));
        assertArrayEquals(BYTES, Files.readAllBytes(new File((String) a.value).toPath()));
        // Without a bytes argument, saveFileDirect answers SAVE_ERROR instead of writing an empty
        // file.
        assertEquals("SAVE_ERROR", s.call("file_dialog", "saveFileDirect", args("fileName", "log.bin")).code);
    }

    @Test
    public void appUpdateCalls() throws Exception {
        Screens s = Screens.launch();
        File updates = new File(s.activity.getCacheDir(), "updates");
        assertEquals(updates.getAbsolutePath(), s.call("update", "getAppCacheDir", null).value);
        // getAppCacheDir creates the updates folder as well as naming it.
        assertTrue(updates.isDirectory());

        assertEquals(Boolean.TRUE, s.call("update", "showUpdateNotification", null).value);
        Notification notice = shadowOf(SystemCallsTest.notifications()).getNotification(9099);
        assertEquals("Pembaruan Tersedia", notice.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("completion", notice.getChannelId());

        // An empty path is rejected before any existence check; a path to a missing file answers
        // FILE_NOT_FOUND instead.
        assertEquals("INVALID_PATH", s.call("update", "installApk", args("filePath", "")).code);
        File apk = new File(updates, "app.apk");
        assertEquals("FILE_NOT_FOUND", s.call("update", "installApk", args("filePath", apk.getPath())).code);
        Files.write(apk.toPath(), BYTES);
        // With install requests allowed, installApk goes on to start the installer instead of
        // answering an error.
        shadowOf(s.activity.getPackageManager()).setCanRequestPackageInstalls(true);
        assertEquals(Boolean.TRUE, s.call("update", "installApk", args("filePath", apk.getPath())).value);
        Intent install = shadowOf(s.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        // The file under cacheDir/updates is exposed under the provider path "updates", not by its
        // file path.
        assertEquals("content://com.renleria.stecuflasher.fileprovider/updates/app.apk", install.getData().toString());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The read grant lets the installer open the content uri.
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }
}
