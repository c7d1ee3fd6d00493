/*
 * Static helpers shared by the app's screens and the upload services: network and running-service
 * checks, server-side logout followed by local cleanup, conversion of GMT server timestamps, field
 * validation, the battery optimisation prompt and a background profile image download. Logout ties
 * several of these together by stopping both upload services through isServiceRunning before
 * clearing the session. The SOS and info dialogs are instance methods, and sendSOS reads the
 * user's chosen contacts and messages from a fresh UserSessionManager.
 */
package com.selbemex.findmytrack.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.telephony.SmsManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.widget.Toast;

import androidnetworking.AndroidNetworking;
import androidnetworking.common.Priority;
import androidnetworking.error.ANError;
import androidnetworking.interfaces.JSONObjectRequestListener;

import com.selbemex.findmytrack.FindMyTrack;
import com.selbemex.findmytrack.R;
import com.selbemex.findmytrack.UserSessionManager;
import com.selbemex.findmytrack.service.BackgroundService;
import com.selbemex.findmytrack.service.ForegroundService;

import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

// Shared helpers of the app: connectivity, services, logout, server dates (GMT), validation and the SOS / info popups.
public class UtilityFunctions {

    private static final String TAG = "UtilityFunctions";
    /**
     * This is the pattern that every parse in parseServerDate uses, and it is the same one
     * ForegroundService uses for the fix time it sends.
     */
    private static final String SERVER_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    public UtilityFunctions() {
    }

    // 1 = online, 0 = offline
    public static int isOnline(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when there is no default network, and that case also
        // reports 0.
        NetworkInfo info = cm.getActiveNetworkInfo();
        if (info != null && info.isConnected()) {
            return 1;
        }
        return 0;
    }

    public static boolean isServiceRunning(Class<?> serviceClass, Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // The check compares fully qualified class names against the services ActivityManager
        // reports, so it finds only services of this exact class.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    public static void stopProcess(Class<?> serviceClass, Context context) {
        // Stopping a service that is not running is a no-op, so this can be called
        // unconditionally.
        context.stopService(new Intent(context, serviceClass));
    }

    // Server logout; whatever the answer, the services stop and the local session is cleared.
    public static void LogOut(final Activity activity, final UserSessionManager session) {
        AndroidNetworking.post(FindMyTrack.getLogOut())
                .addBodyParameter("userId", session.getKeyId())
                .addBodyParameter("regId", session.getKeyRegId())
                .addBodyParameter("token", session.getKeyToken())
                .setTag("logOut")
                .doNotCacheResponse()
                .setPriority(Priority.IMMEDIATE)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // optString gives "" when there is no status field, so a reply without one
                        // gets the error toast, yet the local session still ends.
                        if (response.optString("status").equalsIgnoreCase("1")) {
                            Toast.makeText(activity.getApplicationContext(), "Logout Successfully.", Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(activity.getApplicationContext(), "Error In Server Logout!!!", Toast.LENGTH_LONG).show();
                        }
                        endSession(activity, session);
                    }

                    @Override
                    public void onError(ANError anError) {
                        Log.d(TAG, "logOut: " + anError);
                        Toast.makeText(activity.getApplicationContext(), "Error In Server Logout!!!", Toast.LENGTH_LONG).show();
                        endSession(activity, session);
                    }
                });
    }

    /**
     * Each service is stopped only if ActivityManager lists it, and the foreground one is always
     * stopped before the background one. After that the stored session is cleared and the calling
     * screen finishes.
     */
    private static void endSession(Activity activity, UserSessionManager session) {
        Context context = activity.getApplicationContext();
        if (isServiceRunning(ForegroundService.class, context)) {
            context.stopService(new Intent(context, ForegroundService.class));
        }
        if (isServiceRunning(BackgroundService.class, context)) {
            stopProcess(BackgroundService.class, context);
        }
        session.logoutUser();
        activity.finish();
    }

    /**
     * The text is read as GMT. The result is null when the input is null or does not match the
     * pattern, which each caller turns into its own fallback.
     */
    private static Date parseServerDate(String date) {
        if (date == null) {
            return null;
        }
        try {
            SimpleDateFormat format = new SimpleDateFormat(SERVER_DATE_FORMAT, Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("GMT"));
            return format.parse(date);
        } catch (Exception e) {
            return null;
        }
    }

    // server "yyyy-MM-dd HH:mm:ss" (GMT) -> local "dd-MM-yyyy"; "N/A" when unreadable
    public static String getDateOnly(String date) {
        Date parsed = parseServerDate(date);
        if (parsed == null) {
            return "N/A";
        }
        // No time zone is set here, so the date is shown in the device zone. A time of 20:00 GMT
        // falls on the next day for a GMT+5:30 phone.
        return new SimpleDateFormat("dd-MM-yyyy").format(parsed);
    }

    // server "yyyy-MM-dd HH:mm:ss" (GMT) -> local "dd-MM-yyyy hh:mm a"; "N/A" when unreadable
    public static String getDateTime12hr(String date) {
        Date parsed = parseServerDate(date);
        if (parsed == null) {
            return "N/A";
        }
        return new SimpleDateFormat("dd-MM-yyyy hh:mm a").format(parsed);
    }

    // seconds since the server time; 0 when unreadable
    public static long getLastTime(String date) {
        Date parsed = parseServerDate(date);
        if (parsed == null) {
            return 0;
        }
        // If the server time is in the future, the result is negative. A time 90 seconds in the
        // past gives 90.
        return (System.currentTimeMillis() - parsed.getTime()) / 1000;
    }

    // local "yyyy-MM-dd HH:mm" -> GMT "yyyy-MM-dd HH:mm"; the input unchanged when unreadable
    public static String convertISTtoGMT(String dateTime) {
        try {
            // The first format uses the device zone and the second formats in GMT. On a GMT+5:30
            // phone, 10:00 becomes 04:30, moving back a day when the local time is before 05:30.
            // Seconds are never part of either pattern.
            SimpleDateFormat local = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
            SimpleDateFormat gmt = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
            gmt.setTimeZone(TimeZone.getTimeZone("GMT"));
            return gmt.format(local.parse(dateTime));
        } catch (Exception e) {
            return dateTime;
        }
    }

    // "expired", or the time left as "H Hours M Minutes"
    public static String checkExpiry(String expiryDate) {
        Date parsed = parseServerDate(expiryDate);
        if (parsed == null) {
            return "expired";
        }
        // An unparsable date and a date in the past both give "expired".
        long left = parsed.getTime() - System.currentTimeMillis();
        if (left <= 0) {
            return "expired";
        }
        // Whole minutes are kept and seconds are dropped. For example, 9000000 ms left gives 150
        // minutes, which is "2 Hours 30 Minutes", and anything under a minute shows as "0 Hours 0
        // Minutes".
        long minutes = left / 60000;
        return (minutes / 60) + " Hours " + (minutes % 60) + " Minutes";
    }

    public static boolean isMobileValid(String mobile) {
        // Only plain digits, 7 to 15 of them, are accepted, so "98-765" fails on both the dash and
        // the length; null also fails.
        return mobile != null && mobile.matches("[0-9]{7,15}");
    }

    public static boolean isEmailValid(String email) {
        // The check uses the platform's email pattern, and null is rejected before the matcher is
        // called.
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    public static void getbatteryOptimizations(Activity activity) {
        // Below Android M there is no battery optimisation exemption to ask for, so nothing
        // happens. From M on, the system request is opened only while the app is not yet exempt.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            PowerManager pm = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
            if (!pm.isIgnoringBatteryOptimizations(activity.getPackageName())) {
                Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                intent.setData(Uri.parse("package:" + activity.getPackageName()));
                activity.startActivity(intent);
            }
        }
    }

    // Returns the local path at once; the image is saved there in the background.
    public static String DownloadProfileImage(Context context, final String imageUrl) {
        // Every call writes to the same file in the app's files directory, overwriting the
        // previous image.
        final File file = new File(context.getFilesDir(), "profile_image.jpg");
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection conn = null;
                try {
                    // Spaces in the URL are escaped, but no other characters are.
                    conn = (HttpURLConnection) new URL(imageUrl.replaceAll(" ", "%20")).openConnection();
                    InputStream is = conn.getInputStream();
                    try {
                        FileOutputStream os = new FileOutputStream(file);
                        try {
                            byte[] buffer = new byte[8192];
                            int read;
                            while ((read = is.read(buffer)) != -1) {
                                os.write(buffer, 0, read);
                            }
                        } finally {
                            // The nested finally blocks close the file, then the input stream,
                            // then disconnect, even when the copy throws partway. A failure is
                            // only logged and may leave a partly written file at the returned
                            // path.
                            os.close();
                        }
                    } finally {
                        is.close();
                    }
                } catch (Exception e) {
                    Log.d(TAG, "profile image: " + e);
                } finally {
                    if (conn != null) {
                        conn.disconnect();
                    }
                }
            }
        }).start();
        // This returns before the download ends, so the file at this path may still be old,
        // partial or missing when the caller reads it.
        return file.getAbsolutePath();
    }

    public void showPopUpSOS(final Activity activity) {
        new AlertDialog.Builder(activity)
                .setTitle("SOS")
                .setMessage("Send The SOS Message Now?")
                .setNegativeButton("CANCEL", null)
                .setPositiveButton("SEND", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        sendSOS(activity);
                    }
                })
                .show();
    }

    public void sendSOS(Activity activity) {
        UserSessionManager session = new UserSessionManager(activity.getApplicationContext());

        // The three channels are independent: each one is gated by its own flag, so any mix of
        // SMS, email and share can go out.
        if (session.getKeySosSmsCheck() && !TextUtils.isEmpty(session.getKeySosSmsList())) {
            try {
                SmsManager smsManager = SmsManager.getDefault();
                // The list is split on ";", so "111;222" sends two texts. The whole loop is in one
                // try, so an exception stops the remaining numbers and shows the failure toast
                // even when earlier texts went out.
                for (String number : session.getKeySosSmsList().split(";")) {
                    smsManager.sendTextMessage(number, null, session.getKeySosSmsMessage(), null, null);
                }
                Toast.makeText(activity, "SOS Sent Through SMS.", Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
                Log.d(TAG, "sos sms: " + e);
                Toast.makeText(activity, "Unable To Send SOS SMS.", Toast.LENGTH_SHORT).show();
            }
        }

        if (session.getKeySosEmailCheck() && !TextUtils.isEmpty(session.getKeySosEmailList())) {
            Intent email = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
            // The addresses go as an array in EXTRA_EMAIL. The mailto: ACTION_SENDTO limits the
            // choice to email apps, and when there are none the toast is shown instead.
            email.putExtra(Intent.EXTRA_EMAIL, session.getKeySosEmailList().split(";"));
            email.putExtra(Intent.EXTRA_SUBJECT, "SOS");
            email.putExtra(Intent.EXTRA_TEXT, session.getKeySosEmailMessage());
            try {
                activity.startActivity(email);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(activity, "No Email App Found.", Toast.LENGTH_SHORT).show();
            }
        }

        // Unlike SMS and email, this channel does not check for an empty message before opening
        // the chooser.
        if (session.getKeySosSocialCheck()) {
            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("text/plain");
            share.putExtra(Intent.EXTRA_TEXT, session.getKeySosSocialMessage());
            activity.startActivity(Intent.createChooser(share, "Send SOS Through"));
        }
    }

    public void showPopUpInfo(Activity activity) {
        // The version stays empty if the package lookup throws, and the dialog is shown anyway.
        String version = "";
        try {
            version = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
        } catch (Exception e) {
            Log.d(TAG, "version: " + e);
        }
        new AlertDialog.Builder(activity)
                .setTitle(activity.getString(R.string.app_name))
                .setMessage("Version " + version + "\n\n"
                        + "Tracks your vehicles and phones on the map, replays their history, shares their "
                        + "location, raises alerts and sends SOS messages to your contacts.")
                .setPositiveButton("OK", null)
                .show();
    }
}
