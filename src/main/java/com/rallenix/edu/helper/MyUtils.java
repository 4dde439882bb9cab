package com.rallenix.edu.helper;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.util.Log;
import android.view.Menu;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ServerValue;
import com.rallenix.edu.R;
import com.rallenix.edu.activity.AdmissionActivity;
import com.rallenix.edu.activity.CareerAddActivity;
import com.rallenix.edu.activity.EventsActivity;
import com.rallenix.edu.activity.UserDashboardActivity;
import com.rallenix.edu.activity.UserExamListActivity;
import com.rallenix.edu.model.AuthorizationModel;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Small static helpers shared by the screens: logging, date and time text, file names and MIME
 * types, permissions, dialogs, the connection state, staff action logs and the drawer.
 */
@SuppressWarnings("Convert2Lambda")
public class MyUtils {

    private static final String TAG = "MyUtils";

    private static final String DATE_PATTERN = "dd-MM-yyyy";

    private static final String TIME_24_PATTERN = "HH:mm";

    private static final String TIME_12_PATTERN = "hh:mm a";

    private static final int STORAGE_PERMISSION_REQUEST = 101;

    /**
     * Matches youtube.com/watch?v=ID (v may follow other parameters), youtube.com/embed/ID and
     * youtu.be/ID, with or without scheme, "www." or "m."; group 1 is the id.
     */
    private static final Pattern YOUTUBE_ID_PATTERN = Pattern.compile(
            "(?:youtube\\.com/(?:watch\\?(?:[^#]*&)?v=|embed/)|youtu\\.be/)([A-Za-z0-9_-]+)",
            Pattern.CASE_INSENSITIVE);

    /**
     * Whether the device has a network, as internetStateListener last saw it. Network callbacks
     * arrive on another thread, hence volatile.
     */
    public static volatile boolean isConnected = false;

    private MyUtils() {
    }

    public static void logThis(String message) {
        Log.d(TAG, String.valueOf(message));
    }

    /**
     * Formats with a fresh SimpleDateFormat each time, since the class is not thread-safe. The
     * device's default time zone is used, the same one the parse methods below use.
     */
    private static String format(String pattern, long millis) {
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(millis));
    }

    /**
     * Returns 0 when the text does not match the pattern.
     */
    private static long parse(String pattern, String text) {
        try {
            Date date = new SimpleDateFormat(pattern, Locale.getDefault()).parse(text);
            return date == null ? 0 : date.getTime();
        } catch (ParseException e) {
            return 0;
        }
    }

    /**
     * "dd-MM-yyyy", the text getLongDate reads back.
     */
    public static String getSimpleDate(long millis) {
        return format(DATE_PATTERN, millis);
    }

    /**
     * Same pattern as getSimpleDate, so both texts compare equal for the same day.
     */
    public static String getFormattedDate(long millis) {
        return getSimpleDate(millis);
    }

    /**
     * Reads "dd-MM-yyyy" back to the epoch millis of that day's local midnight; 0 if it does not
     * parse.
     */
    public static long getLongDate(String date) {
        return parse(DATE_PATTERN, date);
    }

    /**
     * "HH:mm", the text getLongTime reads back.
     */
    public static String get24Time(long millis) {
        return format(TIME_24_PATTERN, millis);
    }

    /**
     * Reads "HH:mm" back to millis on 1 January 1970 (local time); 0 if it does not parse.
     */
    public static long getLongTime(String time) {
        return parse(TIME_24_PATTERN, time);
    }

    /**
     * "hh:mm a", for display.
     */
    public static String get12Time(long millis) {
        return format(TIME_12_PATTERN, millis);
    }

    /**
     * Same text as get12Time.
     */
    public static String getFormattedTime(long millis) {
        return get12Time(millis);
    }

    /**
     * For a content: Uri, the display name its provider reports; otherwise, or when the provider
     * gives none, the last path segment (only the part after its last "/", since an encoded
     * storage path decodes to a whole folder path). May return null for a Uri without a path.
     */
    public static String getFileName(Context context, Uri uri) {
        String result = null;
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
            if (cursor != null) {
                int index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                if (cursor.moveToFirst() && index >= 0) {
                    result = cursor.getString(index);
                }
                cursor.close();
            }
        }
        if (result == null || result.isEmpty()) {
            result = uri.getLastPathSegment();
            if (result != null) {
                result = result.substring(result.lastIndexOf('/') + 1);
            }
        }
        return result;
    }

    /**
     * The MIME type registered for the URL's extension, or null when it has none or it is
     * unknown.
     */
    public static String getMimeType(String url) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase(Locale.ROOT));
    }

    /**
     * The video id of a youtube.com/watch, youtube.com/embed or youtu.be link, or "" when the text
     * holds none.
     */
    public static String getYouTubeId(String url) {
        Matcher matcher = YOUTUBE_ID_PATTERN.matcher(url);
        if (matcher.find()) {
            return matcher.group(1);
        }
        return "";
    }

    public static boolean hasStoragePermission(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Asks the activity for read and write storage access.
     */
    public static void requestStoragePermission(Context context) {
        ActivityCompat.requestPermissions((Activity) context, new String[]{
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        }, STORAGE_PERMISSION_REQUEST);
    }

    public static void loadThumbnailGlide(Context context, ImageView imageView, String url) {
        Glide.with(context).load(url).into(imageView);
    }

    /**
     * Shows the dialog unless its activity is finishing.
     */
    public static void showProgress(Context context, ProgressDialog progressDialog) {
        if (!((Activity) context).isFinishing()) {
            progressDialog.show();
        }
    }

    /**
     * Dismisses the dialog if it is showing, unless its activity is finishing.
     */
    public static void hideProgress(Context context, ProgressDialog progressDialog) {
        if (progressDialog.isShowing() && !((Activity) context).isFinishing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Sets isConnected from the current state, then keeps it current through a default-network
     * callback. Each call registers one more callback; all of them write the same flag.
     */
    public static void internetStateListener(Context context) {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        isConnected = networkInfo != null && networkInfo.isConnected();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            connectivityManager.registerDefaultNetworkCallback(new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(@NonNull Network network) {
                    isConnected = true;
                }

                @Override
                public void onLost(@NonNull Network network) {
                    isConnected = false;
                }
            });
        }
    }

    /**
     * A plain alert with one OK button that only closes it.
     */
    public static void showSimpleDialog(Context context, String title, String message) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /**
     * A non-cancelable alert; its OK button calls callback.done() when a callback is given.
     */
    public static void notifyTask(Context context, String title, String message, final GetUserCallback callback) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if (callback != null) {
                            callback.done();
                        }
                    }
                })
                .show();
    }

    /**
     * Returns isConnected. When offline it tells the user the message (the database keeps the
     * write and sends it once a connection returns) and returns false.
     */
    public static boolean handleOfflineTask(Context context, String message, GetUserCallback callback) {
        if (isConnected) {
            return true;
        }
        notifyTask(context, "No Internet Connection", message, callback);
        return false;
    }

    /**
     * Records a staff action under center/<staff center>/log with a server timestamp.
     */
    public static void logAction(Context context, String action, String uid, String key, String content, String type) {
        HashMap<String, Object> logMap = new HashMap<>();
        logMap.put("action", action);
        logMap.put("uid", uid);
        logMap.put("key", key);
        logMap.put("content", content);
        logMap.put("type", type);
        logMap.put("date", ServerValue.TIMESTAMP);
        FirebaseDatabase.getInstance()
                .getReferenceFromUrl(context.getString(R.string.database_url))
                .child("center")
                .child(new LocalDB(context).getCenter())
                .child("log")
                .push()
                .setValue(logMap);
    }

    /**
     * Shows each staff drawer item only when the authorization allows it.
     */
    public static void renderDrawerUI(Menu menu, AuthorizationModel authorizationModel) {
        menu.findItem(R.id.nav_career).setVisible(authorizationModel.isCareer());
    }

    /**
     * Opens the screen of the chosen drawer item. Sign-out only signs out; each signed-in
     * screen's auth listener then moves on to OutActivity. The toolbar is not used.
     */
    public static void navigateStudent(int itemId, Context context, Toolbar toolbar, FirebaseAuth firebaseAuth) {
        Class<?> target = null;
        if (itemId == R.id.nav_dashboard) {
            target = UserDashboardActivity.class;
        } else if (itemId == R.id.nav_events) {
            target = EventsActivity.class;
        } else if (itemId == R.id.nav_exams) {
            target = UserExamListActivity.class;
        } else if (itemId == R.id.nav_admission) {
            target = AdmissionActivity.class;
        } else if (itemId == R.id.nav_career) {
            target = CareerAddActivity.class;
        } else if (itemId == R.id.nav_sign_out) {
            firebaseAuth.signOut();
        }
        if (target != null) {
            context.startActivity(new Intent(context, target));
        }
    }

    /**
     * Logs the chosen item as a SELECT_CONTENT event named by its resource entry name, then
     * navigates like navigateStudent.
     */
    public static void navigate(int itemId, Context context, FirebaseAnalytics firebaseAnalytics, Toolbar toolbar, FirebaseAuth firebaseAuth) {
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, context.getResources().getResourceEntryName(itemId));
        firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
        navigateStudent(itemId, context, toolbar, firebaseAuth);
    }
}
