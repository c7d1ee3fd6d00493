/*
 * Lets a signed-in user take a photo with the device camera, preview it, and upload it with the
 * device's most recent location. onCreate wires the views and buttons, then calls showMyLocation,
 * which seeds myLoc from a last-known fix and registers one MyLocationListener that keeps
 * overwriting myLoc. The shutter stores the JPEG bytes in imageData and swaps the camera layout
 * for a preview. Accept calls callApi, which needs both myLoc and imageData before it posts them
 * and then routes on the server's status field. Navigation out of the screen, by drawer, back
 * button or back key, cancels three tagged network requests before starting the next activity and
 * finishing this one.
 */
package com.selbemex.findmytrack;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.Toolbar;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidnetworking.AndroidNetworking;
import androidnetworking.common.Priority;
import androidnetworking.error.ANError;
import androidnetworking.interfaces.JSONObjectRequestListener;

import com.selbemex.findmytrack.service.BackgroundService;
import com.selbemex.findmytrack.service.ForegroundService;
import com.selbemex.findmytrack.util.UtilityFunctions;
import com.wonderkiln.camerakit.CameraKit;
import com.wonderkiln.camerakit.CameraKitEventCallback;
import com.wonderkiln.camerakit.CameraKitImage;
import com.wonderkiln.camerakit.CameraView;

import java.util.List;

import org.json.JSONObject;

/**
 * Activity for the capture-and-upload screen, and also the listener for its own navigation drawer.
 * Location, the captured image and the progress dialog are kept in fields, because camera,
 * location and network callbacks fill them at different times and later handlers read them.
 */
@SuppressWarnings("FieldCanBeLocal")
public class CaptureImageActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    // Location
    LocationManager locationManager;
    /**
     * Latest known position. It is null until showMyLocation finds a last-known fix or a
     * registered listener delivers one, and callApi refuses to upload while it is null.
     */
    Location myLoc;

    // General
    Toast objToast;
    /**
     * Supplies the user name and SOS flag used when the screen is built, the credentials sent with
     * the upload, and the logout used on an expired token.
     */
    UserSessionManager session;

    /**
     * Log tag for the upload logs. The location logs use the same text as a literal string.
     */
    final String TAG = "CaptureImage";

    /**
     * Root drawer layout. Back handling checks whether its START drawer is open before deciding to
     * leave the screen.
     */
    DrawerLayout navDrawer;
    NavigationView navigationView;
    TextView userNameDrawer;
    View btnBack;

    /**
     * The camera group and imageLayout are shown one at a time: capture hides this group and shows
     * the preview, and Cancel restores it.
     */
    View cameraLayout;
    CameraView cameraView;
    FloatingActionButton flash;
    FloatingActionButton reverseCamera;
    FloatingActionButton cameraShutter;

    /**
     * Holds the captured image with its Cancel and Accept buttons. It is visible only after
     * showImagePreview has decoded a capture.
     */
    View imageLayout;
    ImageView previewImage;
    AppCompatButton cancelButton;
    AppCompatButton acceptButton;

    /**
     * JPEG bytes of the current capture. It is null when no capture is pending, set on the UI
     * thread by the shutter callback, and cleared by Cancel.
     */
    byte[] imageData = null;

    /**
     * The upload progress dialog while one is showing, otherwise null. Only showProgressDialog
     * sets or clears it.
     */
    AlertDialog progressDialog;
    /**
     * Listeners for the gps, network and passive providers, at indices 0, 1 and 2. showMyLocation
     * registers at most one of them, while onDestroy removes all three.
     */
    LocationListener[] mLocationListeners = new LocationListener[]{new MyLocationListener("gps"), new MyLocationListener("network"), new MyLocationListener("passive")};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Restoring the saved state and inflating the layout must come before any findViewById
        // call below.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.capture_image_activity);

        //set toolbar
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The toolbar is used only as an action bar host, so its title is hidden.
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        // The networking library is initialised with the application context before any request
        // below is built or cancelled.
        AndroidNetworking.initialize(getApplicationContext());

        session = new UserSessionManager(getApplicationContext());

        navDrawer = findViewById(R.id.nav_drawer_layout);
        // The toggle is kept in sync with the drawer and then has its indicator turned off. No
        // toolbar icon is shown, so the drawer opens only by gesture.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, navDrawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        toggle.syncState();
        toggle.setDrawerIndicatorEnabled(false);

        navigationView = findViewById(R.id.nav_view);
        navDrawer.addDrawerListener(toggle);
        navigationView.setNavigationItemSelectedListener(this);
        // The header text view is looked up under the drawer layout, then filled with the stored
        // user name.
        userNameDrawer = findViewById(R.id.nav_drawer_layout).findViewById(R.id.userNameDrawer);
        userNameDrawer.setText(session.getKeyName());

        // Marks the Images entry as current. Selecting it again only shows an "already selected"
        // toast.
        navigationView.setCheckedItem(R.id.nav_images);

        // The SOS entry is shown only when the session's SOS flag is set. Its handler below opens
        // a pop-up rather than leaving the screen.
        if (session.getKeySosCheck()) {
            navigationView.getMenu().findItem(R.id.nav_sos).setVisible(true);
        } else {
            navigationView.getMenu().findItem(R.id.nav_sos).setVisible(false);
        }

        btnBack = findViewById(R.id.backButton);
        cameraLayout = findViewById(R.id.cameraLayout);
        cameraView = findViewById(R.id.camera);
        flash = findViewById(R.id.flash);
        reverseCamera = findViewById(R.id.reverseCamera);
        cameraShutter = findViewById(R.id.cameraShutter);
        imageLayout = findViewById(R.id.imageLayout);
        previewImage = findViewById(R.id.previewImage);
        cancelButton = findViewById(R.id.cancelButton);
        acceptButton = findViewById(R.id.acceptButton);

        // The on-screen back button returns to ImagesActivity. The hardware back key in onKeyUp
        // goes to DashboardActivity instead.
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The requests tagged logOut, cameraDeviceList and deviceImages are cancelled
                // before leaving, so their callbacks do not run against a finished activity. The
                // same three-tag sequence is repeated at every exit below.
                if (AndroidNetworking.isRequestRunning("logOut")) {
                    AndroidNetworking.cancel("logOut");
                }
                if (AndroidNetworking.isRequestRunning("cameraDeviceList")) {
                    AndroidNetworking.cancel("cameraDeviceList");
                }
                if (AndroidNetworking.isRequestRunning("deviceImages")) {
                    AndroidNetworking.cancel("deviceImages");
                }
                Intent intent = new Intent(CaptureImageActivity.this, ImagesActivity.class);
                // A "page" extra that this screen received is passed on to the next screen
                // unchanged.
                if (getIntent().hasExtra("page")) {
                    intent.putExtra("page", getIntent().getStringExtra("page"));
                }
                // CLEAR_TOP reuses an ImagesActivity already on the back stack and removes what is
                // above it. finish() then also removes this screen.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();
            }
        });

        flash.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flash mode changes at once. The animation only flips the icon to match it.
                cameraView.toggleFlash();
                // The button shrinks horizontally to zero over 250 ms and the icon is swapped
                // while it is invisible. It then grows back over another 250 ms, so a tap takes
                // about 500 ms in all.
                ObjectAnimator scaleDownX = ObjectAnimator.ofFloat(flash, "scaleX", 0f);
                scaleDownX.setDuration(250);
                scaleDownX.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // The mode is read at the end of the animation, not at the tap, so the
                        // icon shows whatever toggleFlash actually produced.
                        switch (cameraView.getFlash()) {
                            case CameraKit.Constants.FLASH_OFF:
                                flash.setImageResource(R.drawable.ic_flash_off_black);
                                break;
                            case CameraKit.Constants.FLASH_ON:
                                flash.setImageResource(R.drawable.ic_flash_on_black);
                                break;
                            case CameraKit.Constants.FLASH_AUTO:
                                flash.setImageResource(R.drawable.ic_flash_auto_black);
                                break;
                            default:
                                flash.setImageResource(R.drawable.ic_flash_auto_black);
                                // Any mode other than off, on or auto is forced to auto, so the
                                // button never shows an icon that has no matching state.
                                cameraView.setFlash(CameraKit.Constants.FLASH_AUTO);
                                break;
                        }
                        ObjectAnimator scaleUpX = ObjectAnimator.ofFloat(flash, "scaleX", 1f);
                        scaleUpX.setDuration(250);
                        scaleUpX.start();
                    }
                });
                scaleDownX.start();
            }
        });

        reverseCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The same shrink-and-grow flip as the flash button, with no icon change.
                // toggleFacing is called right after the animation starts, so the camera switches
                // while the button is still shrinking.
                ObjectAnimator scaleDownX = ObjectAnimator.ofFloat(reverseCamera, "scaleX", 0f);
                scaleDownX.setDuration(250);
                scaleDownX.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        ObjectAnimator scaleUpX = ObjectAnimator.ofFloat(reverseCamera, "scaleX", 1f);
                        scaleUpX.setDuration(250);
                        scaleUpX.start();
                    }
                });
                scaleDownX.start();
                cameraView.toggleFacing();
            }
        });

        // Capture runs asynchronously. The shutter only starts it, and the preview appears once
        // the callback has stored the bytes.
        cameraShutter.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("StaticFieldLeak")
            @Override
            public void onClick(View v) {
                cameraView.captureImage(new CameraKitEventCallback<CameraKitImage>() {
                    @Override
                    public void callback(final CameraKitImage cameraKitImage) {
                        // The callback is not guaranteed to arrive on the main thread. imageData
                        // is assigned and the views changed on the UI thread, so that these happen
                        // on the same thread as the Cancel and Accept handlers.
                        CaptureImageActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                imageData = cameraKitImage.getJpeg();
                                showImagePreview();
                            }
                        });
                    }
                });
            }
        });

        // Cancel throws the capture away and shows the live camera again. callApi would then
        // reject an Accept until a new photo is taken.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                imageData = null;
                cameraLayout.setVisibility(View.VISIBLE);
                imageLayout.setVisibility(View.GONE);
            }
        });

        // Accept does not check anything itself. callApi validates both the image and the
        // location.
        acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callApi();
            }
        });

        // Location lookup starts once, at creation, so a fix has time to arrive while the user
        // frames the photo.
        showMyLocation();
    }

    /**
     * Finds a position in two steps. First it takes a last-known fix, trying gps, then network,
     * then passive, and stores it in myLoc. Then it registers for live updates with the first of
     * those providers that exists. If neither location permission is held, it asks for both and
     * returns. onRequestPermissionsResult calls it again once both are granted.
     */
    public void showMyLocation() {
        // The lookup goes ahead if either permission is held. The request is made only when fine
        // and coarse are both missing.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Request code 1 is the code that onRequestPermissionsResult checks for.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 1);
        } else {
            if (locationManager == null) {
                locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            }
            // getAllProviders lists every provider the device knows about, enabled or not, so the
            // contains checks below test that a provider exists, not that it is switched on.
            @SuppressLint("MissingPermission") List<String> providers = locationManager.getAllProviders();
            Location location = null;
            // Each later lookup runs only while location is still null. With a gps fix, network
            // and passive are never queried. With no gps provider, the network fix is used if
            // there is one.
            if (providers.contains(LocationManager.GPS_PROVIDER)) {
                location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            } else {
                // Any toast still showing is cancelled before the new one is made, so rapid
                // messages replace each other instead of queueing. Every toast in this class
                // except the two navigation ones uses this pattern.
                if (objToast != null) {
                    objToast.cancel();
                    objToast = null;
                }
                objToast = Toast.makeText(getBaseContext(), "Please Turn On Gps For Better Location Tracing.", Toast.LENGTH_SHORT);
                objToast.show();
            }
            if (location == null) {
                if (providers.contains(LocationManager.NETWORK_PROVIDER)) {
                    location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                } else {
                    if (objToast != null) {
                        objToast.cancel();
                        objToast = null;
                    }
                    objToast = Toast.makeText(getBaseContext(), "Please Turn On Internet Access For Better Location Tracing.", Toast.LENGTH_SHORT);
                    objToast.show();
                }
            }
            if (location == null) {
                if (providers.contains(LocationManager.PASSIVE_PROVIDER)) {
                    location = locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
                } else {
                    if (objToast != null) {
                        objToast.cancel();
                        objToast = null;
                    }
                    objToast = Toast.makeText(getBaseContext(), "Please Turn On GPS And Internet Access For Better Location Tracing.", Toast.LENGTH_SHORT);
                    objToast.show();
                }
            }
            // A null result keeps any earlier value of myLoc instead of clearing it.
            if (location != null) {
                myLoc = location;
            }
            // Only one listener is registered: gps if present, else network, else passive. For
            // example, on a device with network and passive providers but no gps, only
            // mLocationListeners[1] receives updates, and passive is never used.
            if (providers.contains(LocationManager.GPS_PROVIDER)) {
                try {
                    // Updates at most once every 1000 ms, with a minimum distance of 0, so any
                    // movement or repeated fix may be delivered.
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, mLocationListeners[0]);
                } catch (SecurityException ex) {
                    // Losing the permission between the check and this call is logged and
                    // otherwise ignored. myLoc then depends on the last-known fix alone.
                    Log.d("CaptureImage", "fail to request location update, ignore", ex);
                } catch (IllegalArgumentException ex) {
                    Log.d("CaptureImage", "gps provider does not exist " + ex.getMessage());
                }
            } else {
                if (objToast != null) {
                    objToast.cancel();
                    objToast = null;
                }
                objToast = Toast.makeText(getBaseContext(), "Please Enable Gps To Access Your Location.", Toast.LENGTH_SHORT);
                objToast.show();
                if (providers.contains(LocationManager.NETWORK_PROVIDER)) {
                    try {
                        locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 0, mLocationListeners[1]);
                    } catch (SecurityException ex) {
                        Log.d("CaptureImage", "fail to request location update, ignore", ex);
                    } catch (IllegalArgumentException ex) {
                        Log.d("CaptureImage", "network provider does not exist, " + ex.getMessage());
                    }
                } else {
                    if (objToast != null) {
                        objToast.cancel();
                        objToast = null;
                    }
                    objToast = Toast.makeText(getBaseContext(), "Please Enable Network To Access Your Location.", Toast.LENGTH_SHORT);
                    objToast.show();
                    if (providers.contains(LocationManager.PASSIVE_PROVIDER)) {
                        try {
                            locationManager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, 1000, 0, mLocationListeners[2]);
                        } catch (SecurityException ex) {
                            Log.d("CaptureImage", "fail to request location update, ignore", ex);
                        } catch (IllegalArgumentException ex) {
                            Log.d("CaptureImage", "passive provider does not exist " + ex.getMessage());
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles the answer to the location request made in showMyLocation. Only request code 1 is
     * acted on.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Make sure it's our location permission request
        if (requestCode == 1) {
            // Both entries must be granted, fine at index 0 and coarse at index 1, in the order
            // they were requested. A partial grant gets the toast and no new lookup.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                showMyLocation();
            } else {
                if (objToast != null) {
                    objToast.cancel();
                    objToast = null;
                }
                objToast = Toast.makeText(getBaseContext(), "Please Enable Location Permissions.", Toast.LENGTH_SHORT);
                objToast.show();
            }
        }
    }

    /**
     * Uploads the current capture and location. It needs a non-null myLoc and a non-empty
     * imageData. If either is missing, it only shows a toast. Otherwise it locks the preview
     * buttons, shows the progress dialog and posts the form. Both callbacks unlock the buttons and
     * close the dialog, then act on the result.
     */
    private void callApi() {
        // A zero-length array counts as having no image, as null does.
        if (myLoc != null && imageData != null && imageData.length != 0) {
            showProgressDialog(true);
            // Disabling both buttons stops a second upload, or a Cancel that clears imageData,
            // while this request is in flight.
            acceptButton.setEnabled(false);
            cancelButton.setEnabled(false);

            // NO_WRAP gives a single-line Base64 string with no line breaks, sent as the ordinary
            // form field "image".
            String stringData = Base64.encodeToString(imageData, Base64.NO_WRAP);

            Log.d(TAG, "userId: " + session.getKeyId());
            Log.d(TAG, "regId: " + session.getKeyRegId());
            Log.d(TAG, "token: <hidden>");
            Log.d(TAG, "deviceId: " + session.getKeyMobile());

            Log.d(TAG, "lat: " + myLoc.getLatitude());
            Log.d(TAG, "lon: " + myLoc.getLongitude());

            Log.d(TAG, "image: " + stringData);

            // Credentials come from the session. The coordinates are sent as decimal strings, for
            // example a latitude of 12.5 becomes "12.5". The request is tagged, not cached and
            // given immediate priority.
            AndroidNetworking.post(FindMyTrack.saveMobileImage())
                    .addBodyParameter("userId", session.getKeyId())
                    .addBodyParameter("regId", session.getKeyRegId())
                    .addBodyParameter("token", session.getKeyToken())
                    .addBodyParameter("deviceId", session.getKeyMobile())

                    .addBodyParameter("lat", "" + myLoc.getLatitude())
                    .addBodyParameter("lon", "" + myLoc.getLongitude())

                    .addBodyParameter("image", stringData)

                    .setTag("captureImage")
                    .doNotCacheResponse()
                    .setPriority(Priority.IMMEDIATE)
                    .build()
                    .getAsJSONObject(new JSONObjectRequestListener() {
                        // The status field is compared as text: "0" means an expired token, "1"
                        // means success, and any other value is a failed upload.
                        @Override
                        public void onResponse(JSONObject response) {
                            // The dialog and buttons are restored before parsing, so they recover
                            // even when parsing throws.
                            showProgressDialog(false);
                            acceptButton.setEnabled(true);
                            cancelButton.setEnabled(true);
                            Log.d(TAG, response.toString());
                            try {
                                // On an expired token, the location services are stopped, the
                                // session is logged out and the screen closes without opening
                                // another activity.
                                if (response.getString("status").equalsIgnoreCase("0")) {
                                    if (objToast != null) {
                                        objToast.cancel();
                                        objToast = null;
                                    }
                                    objToast = Toast.makeText(CaptureImageActivity.this, "Token Is Expired!!!", Toast.LENGTH_SHORT);
                                    objToast.show();
                                    // Each service is stopped only if UtilityFunctions reports it
                                    // running. The foreground service uses stopService, and the
                                    // background one uses UtilityFunctions.stopProcess.
                                    if (UtilityFunctions.isServiceRunning(ForegroundService.class, getBaseContext())) {
                                        stopService(new Intent(getBaseContext(), ForegroundService.class));
                                    }
                                    if (UtilityFunctions.isServiceRunning(BackgroundService.class, getBaseContext())) {
                                        UtilityFunctions.stopProcess(BackgroundService.class, getBaseContext());
                                    }
                                    // The logout happens after the services are stopped.
                                    session.logoutUser();
                                    finish();
                                } else if (response.getString("status").equalsIgnoreCase("1")) {
                                    if (objToast != null) {
                                        objToast.cancel();
                                        objToast = null;
                                    }
                                    objToast = Toast.makeText(CaptureImageActivity.this, "Image Uploaded Successfully.", Toast.LENGTH_SHORT);
                                    objToast.show();
                                    if (AndroidNetworking.isRequestRunning("logOut")) {
                                        AndroidNetworking.cancel("logOut");
                                    }
                                    if (AndroidNetworking.isRequestRunning("cameraDeviceList")) {
                                        AndroidNetworking.cancel("cameraDeviceList");
                                    }
                                    if (AndroidNetworking.isRequestRunning("deviceImages")) {
                                        AndroidNetworking.cancel("deviceImages");
                                    }
                                    Intent intent = new Intent(CaptureImageActivity.this, DashboardActivity.class);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    startActivity(intent);
                                    finish();
                                } else {
                                    // An unrecognised status leaves the preview and its bytes in
                                    // place, so Accept can simply be pressed again.
                                    if (objToast != null) {
                                        objToast.cancel();
                                        objToast = null;
                                    }
                                    objToast = Toast.makeText(CaptureImageActivity.this, "Unable To Upload Image. Please Try Again Later.", Toast.LENGTH_SHORT);
                                    objToast.show();
                                }
                            } catch (Exception e) {
                                // A missing status field or a non-JSON body ends up here, and is
                                // shown as the same failure as an unknown status.
                                e.printStackTrace();
                                if (objToast != null) {
                                    objToast.cancel();
                                    objToast = null;
                                }
                                objToast = Toast.makeText(CaptureImageActivity.this, "Unable To Upload Image. Please Try Again Later.", Toast.LENGTH_SHORT);
                                objToast.show();
                            }
                        }

                        // A network or HTTP failure restores the dialog and buttons, as onResponse
                        // does, and keeps the capture so it can be retried.
                        @Override
                        public void onError(ANError error) {
                            showProgressDialog(false);
                            acceptButton.setEnabled(true);
                            cancelButton.setEnabled(true);
                            if (objToast != null) {
                                objToast.cancel();
                                objToast = null;
                            }
                            objToast = Toast.makeText(CaptureImageActivity.this, "Error Occured!!! Please Try Again later.", Toast.LENGTH_SHORT);
                            objToast.show();
                        }
                    });
        } else {
            // The dialog is never shown on this path. The call only closes a dialog that might
            // still be open.
            showProgressDialog(false);
            if (objToast != null) {
                objToast.cancel();
                objToast = null;
            }
            objToast = Toast.makeText(CaptureImageActivity.this, "Either Image Or Location Not Fetched.", Toast.LENGTH_SHORT);
            objToast.show();
        }
    }

    /**
     * Decodes imageData to check that it is a readable image. Only on success does it swap the
     * camera layout for the preview. On null or undecodable bytes, the camera stays visible and a
     * toast is shown.
     */
    private void showImagePreview() {
        if (imageData != null) {
            // decodeByteArray returns null for bytes it cannot decode. That is the second failure
            // case handled below.
            Bitmap bitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
            if (bitmap != null) {
                cameraLayout.setVisibility(View.GONE);
                previewImage.setImageBitmap(bitmap);
                imageLayout.setVisibility(View.VISIBLE);
            } else {
                if (objToast != null) {
                    objToast.cancel();
                    objToast = null;
                }
                objToast = Toast.makeText(CaptureImageActivity.this, "Unable To Capture Image.", Toast.LENGTH_SHORT);
                objToast.show();
            }
        } else {
            if (objToast != null) {
                objToast.cancel();
                objToast = null;
            }
            objToast = Toast.makeText(CaptureImageActivity.this, "Unable To Capture Image.", Toast.LENGTH_SHORT);
            objToast.show();
        }
    }

    /**
     * Closes the drawer first if it is open. Otherwise normal back handling applies. With the
     * drawer closed, onKeyUp has normally handled the back key already.
     */
    @Override
    public void onBackPressed() {
        if (navDrawer.isDrawerOpen(GravityCompat.START)) {
            navDrawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Runs only when UtilityFunctions.isOnline returns 1. Offline, it shows a toast and leaves the
     * drawer open. Most entries cancel the three tagged requests, start their target with
     * CLEAR_TOP and NEW_TASK, and finish this activity. Images, SOS and Help stay on this screen,
     * and Logout hands over to UtilityFunctions.
     */
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {

        if (UtilityFunctions.isOnline(CaptureImageActivity.this) == 1) {

            // Handle navigation view item clicks here.
            int id = item.getItemId();

            // Each branch below repeats the same cancel, start and finish sequence, with only the
            // target class changing.
            if (id == R.id.nav_dash) {
                if (AndroidNetworking.isRequestRunning("logOut")) {
                    AndroidNetworking.cancel("logOut");
                }
                if (AndroidNetworking.isRequestRunning("cameraDeviceList")) {
                    AndroidNetworking.cancel("cameraDeviceList");
                }
                if (AndroidNetworking.isRequestRunning("deviceImages")) {
                    AndroidNetworking.cancel("deviceImages");
                }
                Intent intent = new Intent(CaptureImageActivity.this, DashboardActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();

            } else if (id == R.id.nav_logged_devices) {
                if (AndroidNetworking.isRequestRunning("logOut")) {
                    AndroidNetworking.cancel("logOut");
                }
                if (AndroidNetworking.isRequestRunning("cameraDeviceList")) {
                    AndroidNetworking.cancel("cameraDeviceList");
                }
                if (AndroidNetworking.isRequestRunning("deviceImages")) {
                    AndroidNetworking.cancel("deviceImages");
                }
                Intent intent = new Intent(CaptureImageActivity.this, LoggedDevicesActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();

            } else if (id == R.id.nav_licenses) {
                if (AndroidNetworking.isRequestRunning("logOut")) {
                    AndroidNetworking.cancel("logOut");
                }
                if (AndroidNetworking.isRequestRunning("cameraDeviceList")) {
                    AndroidNetworking.cancel("cameraDeviceList");
                }
                if (AndroidNetworking.isRequestRunning("deviceImages")) {
                    AndroidNetworking.cancel("deviceImages");
                }
                Intent intent = new Intent(CaptureImageActivity.this, LicensesActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();

            } else if (id == R.id.nav_profile) {
                if (AndroidNetworking.isRequestRunning("logOut")) {
                    AndroidNetworking.cancel("logOut");
                }
                if (AndroidNetworking.isRequestRunning("cameraDeviceList")) {
                    AndroidNetworking.cancel("cameraDeviceList");
                }
                if (AndroidNetworking.isRequestRunning("deviceImages")) {
                    AndroidNetworking.cancel("deviceImages");
                }
                Intent intent = new Intent(CaptureImageActivity.this, MyProfileActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();

            } else if (id == R.id.nav_settings) {
                if (AndroidNetworking.isRequestRunning("logOut")) {
                    AndroidNetworking.cancel("logOut");
                }
                if (AndroidNetworking.isRequestRunning("cameraDeviceList")) {
                    AndroidNetworking.cancel("cameraDeviceList");
                }
                if (AndroidNetworking.isRequestRunning("deviceImages")) {
                    AndroidNetworking.cancel("deviceImages");
                }
                Intent intent = new Intent(CaptureImageActivity.this, SettingsActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();

            } else if (id == R.id.nav_maps) {
                if (AndroidNetworking.isRequestRunning("logOut")) {
                    AndroidNetworking.cancel("logOut");
                }
                if (AndroidNetworking.isRequestRunning("cameraDeviceList")) {
                    AndroidNetworking.cancel("cameraDeviceList");
                }
                if (AndroidNetworking.isRequestRunning("deviceImages")) {
                    AndroidNetworking.cancel("deviceImages");
                }
                Intent intent = new Intent(CaptureImageActivity.this, MapActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();

            } else if (id == R.id.nav_list) {
                if (AndroidNetworking.isRequestRunning("logOut")) {
                    AndroidNetworking.cancel("logOut");
                }
                if (AndroidNetworking.isRequestRunning("cameraDeviceList")) {
                    AndroidNetworking.cancel("cameraDeviceList");
                }
                if (AndroidNetworking.isRequestRunning("deviceImages")) {
                    AndroidNetworking.cancel("deviceImages");
                }
                Intent intent = new Intent(CaptureImageActivity.this, ListActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();

            } else if (id == R.id.nav_replay) {
                if (AndroidNetworking.isRequestRunning("logOut")) {
                    AndroidNetworking.cancel("logOut");
                }
                if (AndroidNetworking.isRequestRunning("cameraDeviceList")) {
                    AndroidNetworking.cancel("cameraDeviceList");
                }
                if (AndroidNetworking.isRequestRunning("deviceImages")) {
                    AndroidNetworking.cancel("deviceImages");
                }
                Intent intent = new Intent(CaptureImageActivity.this, ReplayActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();
            } else if (R.id.nav_share == id) {
                if (AndroidNetworking.isRequestRunning("logOut")) {
                    AndroidNetworking.cancel("logOut");
                }
                if (AndroidNetworking.isRequestRunning("cameraDeviceList")) {
                    AndroidNetworking.cancel("cameraDeviceList");
                }
                if (AndroidNetworking.isRequestRunning("deviceImages")) {
                    AndroidNetworking.cancel("deviceImages");
                }
                Intent intent = new Intent(CaptureImageActivity.this, ShareActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();
            } else if (R.id.nav_images == id) {
                // The current screen is chosen again, so only a toast is shown. This toast does
                // not use the objToast pattern.
                Toast.makeText(getBaseContext(), "Already Selected Images.", Toast.LENGTH_SHORT).show();
            } else if (R.id.nav_create_alerts == id) {
                if (AndroidNetworking.isRequestRunning("logOut")) {
                    AndroidNetworking.cancel("logOut");
                }
                if (AndroidNetworking.isRequestRunning("cameraDeviceList")) {
                    AndroidNetworking.cancel("cameraDeviceList");
                }
                if (AndroidNetworking.isRequestRunning("deviceImages")) {
                    AndroidNetworking.cancel("deviceImages");
                }
                Intent intent = new Intent(CaptureImageActivity.this, CreateAlertsActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();

            } else if (id == R.id.nav_notifications) {
                if (AndroidNetworking.isRequestRunning("logOut")) {
                    AndroidNetworking.cancel("logOut");
                }
                if (AndroidNetworking.isRequestRunning("cameraDeviceList")) {
                    AndroidNetworking.cancel("cameraDeviceList");
                }
                if (AndroidNetworking.isRequestRunning("deviceImages")) {
                    AndroidNetworking.cancel("deviceImages");
                }
                Intent intent = new Intent(CaptureImageActivity.this, NotificationActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();

            } else if (id == R.id.nav_sos) {
                // SOS opens a pop-up from a new UtilityFunctions instance and does not leave the
                // screen or cancel any request.
                UtilityFunctions utilityFunctions = new UtilityFunctions();
                utilityFunctions.showPopUpSOS(CaptureImageActivity.this);

            } else if (R.id.nav_sos_manage == id) {
                if (AndroidNetworking.isRequestRunning("logOut")) {
                    AndroidNetworking.cancel("logOut");
                }
                if (AndroidNetworking.isRequestRunning("cameraDeviceList")) {
                    AndroidNetworking.cancel("cameraDeviceList");
                }
                if (AndroidNetworking.isRequestRunning("deviceImages")) {
                    AndroidNetworking.cancel("deviceImages");
                }
                Intent intent = new Intent(CaptureImageActivity.this, SOSManageActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();
            } else if (R.id.nav_help == id) {
                // Help works the same way as SOS, with an information pop-up instead.
                UtilityFunctions utilityFunctions = new UtilityFunctions();
                utilityFunctions.showPopUpInfo(CaptureImageActivity.this);
            } else if (R.id.nav_logout == id) {
                if (AndroidNetworking.isRequestRunning("logOut")) {
                    AndroidNetworking.cancel("logOut");
                }
                if (AndroidNetworking.isRequestRunning("cameraDeviceList")) {
                    AndroidNetworking.cancel("cameraDeviceList");
                }
                if (AndroidNetworking.isRequestRunning("deviceImages")) {
                    AndroidNetworking.cancel("deviceImages");
                }
                // Logout cancels the same tags but does not finish this activity here. What
                // happens next is left to UtilityFunctions.LogOut.
                UtilityFunctions.LogOut(CaptureImageActivity.this, session);
            }

            // Reached for every item while online, including those that just called finish().
            navDrawer.closeDrawer(GravityCompat.START);

        } else {
            // Offline, no branch runs and the drawer stays open.
            Toast.makeText(getBaseContext(), "No Connectivity!!!", Toast.LENGTH_SHORT).show();

        }

        // Returning true in both branches marks the tapped item as selected, even when nothing
        // else happened.
        return true;
    }

    /**
     * A back-key release with the drawer closed goes to the dashboard. Any other key, or a back
     * release with the drawer open, goes to super, which lets onBackPressed close the drawer.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && !navDrawer.isDrawerOpen(GravityCompat.START)) {
            if (AndroidNetworking.isRequestRunning("logOut")) {
                AndroidNetworking.cancel("logOut");
            }
            if (AndroidNetworking.isRequestRunning("cameraDeviceList")) {
                AndroidNetworking.cancel("cameraDeviceList");
            }
            if (AndroidNetworking.isRequestRunning("deviceImages")) {
                AndroidNetworking.cancel("deviceImages");
            }
            // Unlike the on-screen back button, which opens ImagesActivity, the back key opens
            // DashboardActivity. Both forward the "page" extra.
            Intent intent = new Intent(CaptureImageActivity.this, DashboardActivity.class);
            if (getIntent().hasExtra("page")) {
                intent.putExtra("page", getIntent().getStringExtra("page"));
            }
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            finish();
            // Returning true consumes the event, so super.onKeyUp does not run for it.
            return true;
        } else {
            return super.onKeyUp(keyCode, event);
        }
    }

    /**
     * The networking library is shut down and the cache deleted before the location listeners are
     * removed. A failed cache deletion is logged and does not stop the listener cleanup.
     */
    @Override
    protected void onDestroy() {
        AndroidNetworking.shutDown();
        try {
            FindMyTrack.deleteCache(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (locationManager != null) {
            // All three listeners are removed even though at most one was registered. Each removal
            // has its own try, so one failure does not skip the rest.
            for (LocationListener mLocationListener : mLocationListeners) {
                try {
                    locationManager.removeUpdates(mLocationListener);
                } catch (Exception ex) {
                    Log.d("CaptureImage", "fail to remove location listners, ignore", ex);
                }
            }
        }
        super.onDestroy();
    }

    /**
     * Inner class, so each callback writes straight into the activity's myLoc and objToast fields.
     */
    public class MyLocationListener implements LocationListener {
        Location mLastLocation;

        /**
         * Each instance is created for one provider name, in the order gps, network, passive in
         * mLocationListeners.
         */
        public MyLocationListener(String provider) {
            mLastLocation = new Location(provider);
        }

        @Override
        public void onLocationChanged(Location location) {
            // Each delivered fix replaces myLoc. callApi sends whichever position arrived most
            // recently.
            myLoc = location;
        }

        @Override
        public void onProviderDisabled(String provider) {
            // A provider being switched on or off is reported with its name in upper case, for
            // example "GPS Disabled.".
            if (objToast != null) {
                objToast.cancel();
                objToast = null;
            }
            objToast = Toast.makeText(CaptureImageActivity.this, provider.toUpperCase() + " Disabled.", Toast.LENGTH_SHORT);
            objToast.show();
        }

        @Override
        public void onProviderEnabled(String provider) {
            if (objToast != null) {
                objToast.cancel();
                objToast = null;
            }
            objToast = Toast.makeText(CaptureImageActivity.this, provider.toUpperCase() + " Enabled.", Toast.LENGTH_SHORT);
            objToast.show();
        }

        /**
         * Status changes are ignored. Only enable and disable events show a message.
         */
        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {

        }
    }

    @Override
    protected void onStart() {
        // The camera is started both here and in onResume, and stopped both in onPause and in
        // onStop. This pairs every way back to the foreground with a stop on the way out.
        super.onStart();
        cameraView.start();
    }

    @Override
    public void onResume() {
        super.onResume();
        cameraView.start();
    }

    @Override
    public void onPause() {
        // The camera is stopped before super.onPause so that it is released while the activity is
        // still paused rather than after.
        cameraView.stop();
        super.onPause();
    }

    @Override
    protected void onStop() {
        cameraView.stop();
        super.onStop();
    }

    /**
     * With true, builds and shows a new dialog that cannot be dismissed, holding a progress layout
     * and message. With false, closes any dialog that is showing and clears the field, so a later
     * call with true always starts from a fresh dialog.
     */
    public void showProgressDialog(boolean show) {
        if (show) {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
            alertDialog.setCancelable(false); // user has to wait for the upload to finish
            LayoutInflater inflater = getLayoutInflater();
            View dialogLayout = inflater.inflate(R.layout.progress_bar_dialog, null);

            TextView textView = dialogLayout.findViewById(R.id.progressText);
            textView.setText("Please Wait While Optimizing And Uploading Image.");

            alertDialog.setView(dialogLayout);
            progressDialog = alertDialog.create();
            progressDialog.show();
            // The window's current attributes are copied and only width and height are set to wrap
            // content. The dialog then fits its text instead of using the default width, and its
            // other attributes stay as they were.
            if (progressDialog.getWindow() != null) {
                WindowManager.LayoutParams params = new WindowManager.LayoutParams();
                params.copyFrom(progressDialog.getWindow().getAttributes());
                params.width = WindowManager.LayoutParams.WRAP_CONTENT;
                params.height = WindowManager.LayoutParams.WRAP_CONTENT;
                progressDialog.getWindow().setAttributes(params);
            }
        } else {
            // Closing is guarded, so calling with false when no dialog exists or one is already
            // hidden, as callApi's failure branch does, is harmless.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.cancel();
            }
            progressDialog = null;
        }
    }

}
