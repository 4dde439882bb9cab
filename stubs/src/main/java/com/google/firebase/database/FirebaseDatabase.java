// Stands in for the Firebase Realtime Database client and server (in-memory): one JSON tree per
// database URL, kept for the life of the process.
package com.google.firebase.database;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class FirebaseDatabase {

    private static final FirebaseDatabase INSTANCE = new FirebaseDatabase();

    private final Map<String, Repo> repos = new HashMap<>();

    private FirebaseDatabase() {
    }

    public static FirebaseDatabase getInstance() {
        return INSTANCE;
    }

    /**
     * "https://host" gives the root of that host's tree; any path after the host (segments
     * URL-decoded, as DatabaseReference.toString() encodes them) gives that location in it.
     */
    public DatabaseReference getReferenceFromUrl(String url) {
        int scheme = url.indexOf("://");
        int query = url.indexOf('?');
        String clean = query < 0 ? url : url.substring(0, query);
        int slash = clean.indexOf('/', scheme + 3);
        String base = (slash < 0 ? clean : clean.substring(0, slash)).toLowerCase(Locale.ROOT);
        List<String> path = new ArrayList<>();
        if (slash >= 0) {
            for (String segment : clean.substring(slash + 1).split("/")) {
                if (!segment.isEmpty()) {
                    path.add(URLDecoder.decode(segment.replace("+", "%2B"), StandardCharsets.UTF_8));
                }
            }
        }
        Repo repo;
        synchronized (repos) {
            repo = repos.computeIfAbsent(base, Repo::new);
        }
        return new DatabaseReference(repo, path);
    }
}
