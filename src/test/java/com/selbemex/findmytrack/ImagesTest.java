/*
 * covers the images hub, taking and uploading a photo with the phone's location, and browsing a
 * camera's images with the All, Today and date filters, paging, the enlarged popup and its
 * download. Results are checked against the test server's camera records: the tiles' times are
 * recomputed from the stored epoch millis of the GATE CAMERA's images, sorted newest first. loaded
 * makes each filter step wait until its button is selected and no "deviceImages" request is still
 * running.
 */
package com.selbemex.findmytrack;

import android.Manifest;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidnetworking.AndroidNetworking;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import trackserver.TrackServer;

import java.io.InputStream;
import java.net.URL;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Base64;
import java.util.List;

import static com.selbemex.findmytrack.LocationUploadTest.PHONE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ImagesTest extends ServerTest {

    private ImagesActivity openImages() {
        DashboardActivity dashboard = signIn();
        LocationUploadTest.servicesStarted();
        click(dashboard, R.id.ImagesView);
        return follow(ImagesActivity.class);
    }

    @Test
    public void hubOpensCaptureAndCameraImagesAndEachComesBack() {
        ImagesActivity images = openImages();
        click(images, R.id.captureImages);
        click(follow(CaptureImageActivity.class), R.id.backButton);
        images = follow(ImagesActivity.class);
        // going back from each sub-screen returns to the hub with its "page" extra still "1".
        assertEquals("1", images.getIntent().getStringExtra("page"));
        click(images, R.id.viewImages);
        click(follow(ViewImagesActivity.class), R.id.backButton);
        assertEquals("1", follow(ImagesActivity.class).getIntent().getStringExtra("page"));
    }

    private CaptureImageActivity openCapture() {
        click(openImages(), R.id.captureImages);
        return follow(CaptureImageActivity.class);
    }

    private static void takePhoto(CaptureImageActivity capture) {
        click(capture, R.id.cameraShutter);
        // the shutter swaps the camera layout for the preview layout.
        waitUntil("the preview", () -> capture.findViewById(R.id.imageLayout).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, capture.findViewById(R.id.cameraLayout).getVisibility());
    }

    @Test
    public void takesRetakesAndUploadsAPhotoWithThePhonesLocation() throws Exception {
        // the coordinates given as the phone's fix must come back as the upload's latitude and
        // longitude strings.
        LocationUploadTest.fix(12.9352, 77.6245);
        CaptureImageActivity capture = openCapture();
        takePhoto(capture);
        assertNotNull(((ImageView) capture.findViewById(R.id.previewImage)).getDrawable());
        // cancel returns to the camera without uploading, so a second photo is taken before
        // accepting.
        click(capture, R.id.cancelButton);
        assertEquals(View.VISIBLE, capture.findViewById(R.id.cameraLayout).getVisibility());
        assertEquals(View.GONE, capture.findViewById(R.id.imageLayout).getVisibility());
        takePhoto(capture);
        click(capture, R.id.acceptButton);
        follow(DashboardActivity.class);
        assertEquals("Image Uploaded Successfully.", ShadowToast.getTextOfLatestToast());
        JSONObject image = server.state().where("cameras", "deviceId", PHONE).get(0).getJSONArray("images").getJSONObject(0);
        assertEquals("12.9352", image.getString("latitude"));
        assertEquals("77.6245", image.getString("longitude"));
        // the stored time must lie within a minute of now.
        assertTrue(System.currentTimeMillis() - image.getLong("time") < 60000);
        // the stored jpeg field must decode to exactly the bytes the capture screen kept.
        assertArrayEquals(capture.imageData, Base64.getDecoder().decode(image.getString("jpeg")));
    }

    @Test
    public void withoutALocationFixTheScreenSaysSoAndSendsNothing() {
        // location permissions are granted but no fix is set, so only the location is missing.
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        CaptureImageActivity capture = openCapture();
        takePhoto(capture);
        click(capture, R.id.acceptButton);
        assertEquals("Either Image Or Location Not Fetched.", ShadowToast.getTextOfLatestToast());
        // the captureImage request must not be running, and the server must hold no camera record
        // for the phone.
        assertFalse(AndroidNetworking.isRequestRunning("captureImage"));
        assertTrue(server.state().where("cameras", "deviceId", PHONE).isEmpty());
    }

    private static void loaded(ViewImagesActivity screen, int button) {
        // both conditions are needed: the button shows selected and the "deviceImages" request has
        // finished.
        waitUntil("the images", () -> screen.findViewById(button).isSelected() && !AndroidNetworking.isRequestRunning("deviceImages"));
    }

    private ViewImagesActivity openCameraImages() {
        click(openImages(), R.id.viewImages);
        ViewImagesActivity screen = follow(ViewImagesActivity.class);
        loaded(screen, R.id.btnAll);
        return screen;
    }

    // the times of day on the image tiles
    private static List<String> shown(ViewImagesActivity screen) {
        GridView grid = screen.findViewById(R.id.ImagesContent);
        List<String> times = new ArrayList<>();
        for (int i = 0; grid.getVisibility() == View.VISIBLE && i < grid.getAdapter().getCount(); i++) {
            times.add(((TextView) grid.getAdapter().getView(i, null, grid).findViewById(R.id.nameImage)).getText().toString());
        }
        return times;
    }

    // when the GATE CAMERA's images were taken (this machine's time, as the phone's), newest first
    private List<LocalDateTime> taken() throws Exception {
        // the first camera record named GATE CAMERA supplies the images.
        JSONArray images = server.state().where("cameras", "deviceName", "GATE CAMERA").get(0).getJSONArray("images");
        List<LocalDateTime> times = new ArrayList<>();
        for (int i = 0; i < images.length(); i++) {
            times.add(LocalDateTime.ofInstant(Instant.ofEpochMilli(images.getJSONObject(i).getLong("time")), ZoneId.systemDefault()));
        }
        times.sort(Comparator.reverseOrder());
        return times;
    }

    private List<String> takenOn(LocalDate day) throws Exception {
        List<String> times = new ArrayList<>();
        for (LocalDateTime time : taken()) {
            if (time.toLocalDate().equals(day)) {
                // the same HH:mm:ss form the tiles show.
                times.add(time.format(DateTimeFormatter.ofPattern("HH:mm:ss")));
            }
        }
        return times;
    }

    @Test
    public void listsTheCamerasAndShowsAllTodaysAndAChosenDatesImages() throws Exception {
        ViewImagesActivity screen = openCameraImages();
        Spinner devices = screen.findViewById(R.id.selectDeviceId);
        // the spinner lists two cameras, with GATE CAMERA selected first.
        assertEquals(2, devices.getCount());
        assertEquals("GATE CAMERA", ((Vehicle) devices.getSelectedItem()).getdeviceName());
        assertEquals("YARD CAMERA", ((Vehicle) devices.getItemAtPosition(1)).getdeviceName());
        // the GATE CAMERA's four images show under All.
        assertEquals(4, shown(screen).size());

        click(screen, R.id.btnToday);
        loaded(screen, R.id.btnToday);
        // Today shows exactly the times of the images taken on this machine's current date, in the
        // same newest-first order.
        assertEquals(takenOn(LocalDate.now()), shown(screen));

        click(screen, R.id.btnFilter);
        assertEquals("Please Select Date To Get Filtered Images.", ShadowToast.getTextOfLatestToast());
        assertEquals("Select Date First", ((Button) screen.findViewById(R.id.btnDateSelect)).getError());
        // filtering without a date shows a toast, sets an error on the date button and sends no
        // images request.
        assertFalse(AndroidNetworking.isRequestRunning("deviceImages"));

        // the day of the third newest image is picked, and only one image falls on that day.
        LocalDate day = taken().get(2).toLocalDate();
        click(screen, R.id.btnDateSelect);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePickerDialog months start at zero, so March, month value 3, is passed as 2.
        picker.updateDate(day.getYear(), day.getMonthValue() - 1, day.getDayOfMonth());
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // idling lets the date-set callback run before filtering.
        shadowOf(Looper.getMainLooper()).idle();
        click(screen, R.id.btnFilter);
        loaded(screen, R.id.btnFilter);
        assertEquals(takenOn(day), shown(screen));
        assertEquals(1, shown(screen).size());
    }

    @Test
    public void scrollingToTheEndAsksForEachFurtherPageOnce() throws Exception {
        JSONArray images = server.state().where("cameras", "deviceName", "GATE CAMERA").get(0).getJSONArray("images");
        for (int i = 1; i <= 19; i++) {
            // each added image is 7200 + i minutes old, so for i = 1 it lies five days and one
            // minute back.
            images.put(new JSONObject().put("id", server.state().nextId()).put("time", System.currentTimeMillis() - (7200L + i) * 60000));
        }
        List<String> pages = Collections.synchronizedList(new ArrayList<>());
        // the existing handler is wrapped so each requested page number is recorded before the
        // reply is produced as before.
        TrackServer.Handler all = server.handler("clickdeviceImages");
        server.on("clickdeviceImages", p -> {
            pages.add(p.get("page"));
            return all.handle(p);
        });
        ViewImagesActivity screen = openCameraImages();
        GridView grid = screen.findViewById(R.id.ImagesContent);
        // three scrolls to the last tile; only the first asks for page 2, and the later ones ask
        // for nothing more.
        for (int i = 0; i < 3; i++) {
            grid.setSelection(grid.getCount() - 1);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            loaded(screen, R.id.btnAll);
        }
        assertEquals(Arrays.asList("1", "2"), pages);
        List<String> expected = new ArrayList<>();
        for (LocalDateTime time : taken()) {
            expected.add(time.format(DateTimeFormatter.ofPattern("HH:mm:ss")));
        }
        assertEquals(expected, shown(screen));
        // the four images already on the server plus the 19 added give 23 tiles.
        assertEquals(23, expected.size());

        click(screen, R.id.btnAll);
        loaded(screen, R.id.btnAll);
        // pressing All again starts over from page 1.
        assertEquals(Arrays.asList("1", "2", "1"), pages);
    }

    @Test
    public void anImageOpensLargeFromTheServerAndCanBeDownloaded() throws Exception {
        ViewImagesActivity screen = openCameraImages();
        GridView grid = screen.findViewById(R.id.ImagesContent);
        // the item is read before the click so its path and name can be compared with the
        // download.
        ViewImagesItem item = (ViewImagesItem) grid.getAdapter().getItem(0);
        grid.getAdapter().getView(0, null, grid).performClick();
        Dialog popup = ShadowDialog.getLatestDialog();
        // Picasso hands a loaded image over after a delay, so the clock has to run
        waitUntil("the image", () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return popup.findViewById(R.id.imageLayout).getVisibility() == View.VISIBLE;
        });
        ImageView large = popup.findViewById(R.id.popUpImage);
        // the popup holds the bitmap fetched from the server, 160 pixels wide.
        assertEquals(160, ((BitmapDrawable) large.getDrawable()).getBitmap().getWidth());
        // the popup's name must match the first tile's time.
        assertEquals(shown(screen).get(0), ((TextView) popup.findViewById(R.id.popUpName)).getText().toString());

        popup.findViewById(R.id.popUpDownload).performClick();
        // the first request recorded by the shadow DownloadManager is the one queued by the
        // download click.
        DownloadManager.Request download = shadowOf((DownloadManager) app().getSystemService(Context.DOWNLOAD_SERVICE)).getRequest(0);
        assertEquals(item.getPath(), shadowOf(download).getUri().toString());
        // the file is saved under a "FMT LBS" folder with the item's name.
        assertTrue(shadowOf(download).getDestination().getPath().endsWith("/FMT LBS/" + item.getName()));
        try (InputStream in = new URL(item.getPath()).openStream()) {
            // the fetched bytes begin with 0xFF 0xD8, the JPEG start-of-image marker.
            assertEquals(0xFF, in.read());
            assertEquals(0xD8, in.read());
        }
    }
}
