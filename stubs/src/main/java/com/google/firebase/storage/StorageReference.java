// Stand-in for a Firebase Storage reference: a path in the local bucket folder
// (application files dir + "/storage/<path>"). Uploads copy the bytes there.
package com.google.firebase.storage;

import android.app.Application;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class StorageReference {

    private final String path;

    StorageReference(String path) {
        this.path = path;
    }

    /** child("a").child("b") is the path "a/b". */
    public StorageReference child(String pathString) {
        return new StorageReference(path.isEmpty() ? pathString : path + "/" + pathString);
    }

    /**
     * Copies what the Uri's ContentResolver gives into the bucket folder at this path. The task
     * completes later on the main looper: with a snapshot, or with the exception if the Uri could
     * not be read or the copy failed.
     */
    public UploadTask putFile(Uri uri) {
        TaskCompletionSource<UploadTask.TaskSnapshot> source = new TaskCompletionSource<>();
        Exception failure = null;
        try {
            copy(uri);
        } catch (Exception e) {
            failure = e;
        }
        Exception result = failure;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (result == null) {
                source.setResult(new UploadTask.TaskSnapshot());
            } else {
                source.setException(result);
            }
        });
        return new UploadTask(source.getTask());
    }

    /** A file: Uri of the stored copy; fails if nothing was stored at this path. */
    public Task<Uri> getDownloadUrl() {
        try {
            File file = file();
            if (!file.isFile()) {
                throw new FileNotFoundException("No object at " + path);
            }
            return Tasks.forResult(Uri.fromFile(file));
        } catch (Exception e) {
            return Tasks.forException(e);
        }
    }

    private void copy(Uri uri) throws Exception {
        File target = file();
        target.getParentFile().mkdirs();
        try (InputStream in = application().getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        }
    }

    private File file() throws Exception {
        return new File(new File(application().getFilesDir(), "storage"), path);
    }

    /** The stand-in is handed no Context, so it asks the process for its Application. */
    private static Application application() throws Exception {
        return (Application) Class.forName("android.app.ActivityThread")
                .getMethod("currentApplication").invoke(null);
    }
}
