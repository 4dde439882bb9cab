// Stands in for the Firebase Realtime Database client and server (in-memory): a location in the
// tree, which can be written.
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class DatabaseReference extends Query {

    DatabaseReference(Repo repo, List<String> path) {
        super(repo, List.copyOf(path), null);
    }

    /** The path may hold several '/'-separated segments. */
    public DatabaseReference child(String pathString) {
        if (pathString == null) {
            throw new NullPointerException("Can't pass null for argument 'pathString' in child()");
        }
        List<String> childPath = new ArrayList<>(path);
        childPath.addAll(Repo.split(pathString));
        return new DatabaseReference(repo, childPath);
    }

    /** A new child whose key sorts after every key pushed before it in this process. */
    public DatabaseReference push() {
        return child(Repo.nextPushKey());
    }

    /** The last path segment; null for the root. */
    public String getKey() {
        return path.isEmpty() ? null : path.get(path.size() - 1);
    }

    /**
     * Replaces the value here at once (null deletes it). Listeners hear of it later on the main
     * looper; the task succeeds after them.
     */
    public Task<Void> setValue(Object value) {
        TaskCompletionSource<Void> done = new TaskCompletionSource<>();
        repo.write(path, Repo.toStored(value));
        Repo.post(() -> done.setResult(null));
        return done.getTask();
    }

    @Override
    public String toString() {
        StringBuilder url = new StringBuilder(repo.baseUrl);
        for (String segment : path) {
            url.append('/').append(
                    URLEncoder.encode(segment, StandardCharsets.UTF_8).replace("+", "%20"));
        }
        return url.toString();
    }
}
