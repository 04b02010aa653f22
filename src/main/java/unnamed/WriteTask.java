/*
 * Kind 1, started on a new thread for a picked document: copies the document's bytes into the
 * cache folder picked_files under the document's display name and answers the copy's absolute
 * path on the main thread; a failure answers SAVE_ERROR with its message. With no callback the
 * copy is still made and nothing is answered.
 */
package unnamed;

import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.OpenableColumns;

import com.renleria.stecuflasher.MainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import kotlin.io.ByteStreamsKt;

public final class WriteTask implements Runnable {
    public final MainActivity activity;
    public final Uri uri;
    public final MethodResult result;
    public final int kind;

    public WriteTask(MainActivity activity, Uri uri, MethodResult result, int kind) {
        this.activity = activity;
        this.uri = uri;
        this.result = result;
        this.kind = kind;
    }

    @Override
    public final void run() {
        Object answer;
        try {
            // The display name keeps the picked file's extension; without one a timestamped name
            // is used.
            String name = null;
            Cursor cursor = this.activity.getContentResolver().query(this.uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        name = cursor.getString(0);
                    }
                } finally {
                    cursor.close();
                }
            }
            if (name == null || StringUtils.isBlank(name)) {
                name = "picked_" + System.currentTimeMillis();
            }
            File folder = new File(this.activity.getCacheDir(), "picked_files");
            folder.mkdirs();
            File copy = new File(folder, name);
            InputStream input = this.activity.getContentResolver().openInputStream(this.uri);
            if (input == null) {
                throw new IllegalStateException("Gagal membuka berkas yang dipilih");
            }
            try (InputStream in = input; OutputStream out = new FileOutputStream(copy)) {
                ByteStreamsKt.copyTo(in, out, 8192);
            }
            answer = copy.getAbsolutePath();
        } catch (Exception e) {
            answer = e;
        }
        if (this.result != null) {
            new Handler(Looper.getMainLooper()).post(new ResultRunnable(this.result, answer, this.kind));
        }
    }
}
