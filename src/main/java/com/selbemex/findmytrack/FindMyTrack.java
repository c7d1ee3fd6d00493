/*
 * Provides the app's Application class, whose static helpers build every server endpoint by
 * appending a fixed path to getServerAddress. It also supplies constants for the demo licence and
 * the default SOS text, and a recursive cache-deletion routine.
 */
package com.selbemex.findmytrack;

import android.app.Application;
import android.content.Context;

import java.io.File;

public class FindMyTrack extends Application {
    // the system property "findmytrack.server" points the app at another server, e.g. one on this machine
    public static String getServerAddress(){
        // The property is read on every call, so a value set later takes effect at the next
        // endpoint that is built; when the property is unset, the built-in base address is used.
        return  System.getProperty("findmytrack.server", "http://tracker.example/corona/mobilev9");
    }
    public static String getDefaultSOSMessage(){
        return "EMERGENCY, USER IS IN SOME KIND OF PROBLEM";
    }
    /**
     * The demo duration is returned without a unit, so callers decide how to interpret the value.
     */
    public static int getDemoLicenceDuration() {
        return 60;
    }
    public static String getDemoLicenceType() {
        return "MobileTrackerDemo";
    }
    public static String getLoginURL() {
        return getServerAddress() + "/checkLogin";
    }
    public static String getSendOTP(){
        return getServerAddress() + "/sendOTP";
    }
    public static String getProfileMain() {
        return getServerAddress() + "/myProfile";
    }
    public static String getCurrentLocationAll() {
        return getServerAddress() + "/currentLocationAll";
    }
    public static String getEngineAlertList() {
        return getServerAddress() + "/accAlertList";
    }
    public static String getChangeEngineAlert() {
        return getServerAddress() + "/engineAlert";
    }
    public static String getPowerAlertList() {
        return getServerAddress() + "/powerAlertList";
    }
    public static String getChangePowerAlert() {
        return getServerAddress() + "/powerAlert";
    }
    public static String getNotificationAll() {
        return getServerAddress() + "/getNotifications";
    }
    public static String getModifyNotification() {
        return getServerAddress() + "/modifyNotification";
    }

    public static String getResolvedAllNotification() {
        return getServerAddress() + "/ResolvedAllNotification";
    }

    public static String getLogOut() {
        return getServerAddress() + "/logout";
    }

    public static String getNotificationCount() {
        return getServerAddress() + "/notificationUnreadTotal";
    }

    /**
     * getLicenceList and getCurrentLicenceMobile build the same endpoint path.
     */
    public static String getLicenceList() {
        return getServerAddress() + "/deviceLicenceDetails";
    }

    public static String getCameraDeviceList() {
        return getServerAddress() + "/cameraDeviceList";
    }
    public static String getDeviceAllImages() {
        return getServerAddress() + "/clickdeviceImages";
    }
    public static String getDeviceImagesByDate() {
        return getServerAddress() + "/deviceImages";
    }
    public static String getVersionUpdate() {
        return getServerAddress() + "/VersionUpdates";
    }
    public static String getCoronaVersionUpdate() {
        return getServerAddress() + "/CoronaVersionUpdates";
    }
    public static String getServerDetails() {
        return getServerAddress() + "/getServerDetails";
    }
    public static String getRouteList() {
        return getServerAddress() +"/routeWay";
    }

    public static String getSharedRouteToList() {
        return getServerAddress() +"/allocatedList";
    }

    public static String getShareRouteTo() {
        return getServerAddress() +"/allocateRoute";
    }

    public static String getShareRouteChangeStatus() {
        return getServerAddress() +"/enableRoute";
    }

    public static String getSendLocationDetailsToServer(){
        return getServerAddress()+"/registerSaveLocation";
    }
    public static String saveToBroadCastList(){
        return getServerAddress()+"/saveSOSBroadCastList";
    }
    public static String sosBroadCastListDelete(){
        return getServerAddress()+"/sosBroadCastListDelete";
    }
    public static String getSOSBroadCastList(){
        return getServerAddress()+"/sosBroadCastList";
    }
    public static String getShareToMeList() {
        return getServerAddress() + "/shareToMeList";
    }
    public static String getShareDeviceListDelete() {
        return getServerAddress() + "/shareDeviceListDelete";
    }
    public static String getShareByMeList() {
        return getServerAddress() + "/shareDeviceList";
    }
    public static String getShareUserDeviceListDelete(){
        return getServerAddress()+"/shareUserDeviceListDelete";
    }
    public static String saveMobileImage(){
        return getServerAddress()+"/saveMobileImage";
    }
    public static String saveDeviceLocation(){
        return getServerAddress()+"/saveDeviceLocation";
    }
    public static String getCurrentLicenceMobile() {
        return getServerAddress() + "/deviceLicenceDetails";
    }
    /**
     * Exceptions are swallowed here, so a failed or partial delete is not reported to callers such
     * as onDestroy.
     */
    public static void deleteCache(Context context) {
        try {
            File dir = context.getCacheDir();
            deleteDir(dir);
        } catch (Exception e) {
        }
    }
    /**
     * Deletes depth-first, because File.delete cannot remove a directory that still has entries.
     * For a/b.txt this deletes b.txt, then a, then the given directory itself. It returns false at
     * the first entry that fails and leaves the remaining entries in place. A null argument, or a
     * path that is neither a file nor a directory, returns false.
     */
    public static boolean deleteDir(File dir) {
        if (dir != null && dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteDir(new File(dir, children[i]));
                if (!success) {
                    return false;
                }
            }
            return dir.delete();
        } else if (dir != null && dir.isFile()) {
            return dir.delete();
        } else {
            return false;
        }
    }
}
