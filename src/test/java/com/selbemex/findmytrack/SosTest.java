/*
 * Exercises the SOS features: turning SOS on and off and its drawer item, the SMS and email
 * contact lists kept on the server and mirrored into the session, the per-channel messages, the
 * per-vehicle halt and no-network alerts, the timed alert and the manual send. Each test signs in
 * and moves through the drawer and the SOS hub, then reads results from widgets, toasts,
 * Robolectric's SMS shadow, the started intents and server.state(). The seed account begins with
 * two SMS numbers and one email, which openContacts waits for. Timers run on the main looper's
 * fake clock through idleFor, so minutes pass without real waiting.
 */
package com.selbemex.findmytrack;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.telephony.SmsManager;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SosTest extends ServerTest {
    private static final String VAN = "358740050123451";
    /**
     * The message the edit dialogs show by default and that goes out when no channel message has
     * been saved.
     */
    private static final String DEFAULT = FindMyTrack.getDefaultSOSMessage();

    @Before
    public void clearSentSms() {
        // The SMS shadow keeps the last message across tests, so it is cleared first for null
        // checks on sent messages to mean this test sent nothing.
        sms().clearLastSentTextMessageParams();
    }

    @Test
    public void sosSwitchShowsTheDrawerItemAndTheHubOpensItsScreens() {
        DashboardActivity dashboard = signIn();
        // The drawer's SOS item stays hidden until SOS is switched on.
        assertFalse(sosItem(dashboard));
        nav(dashboard, R.id.nav_sos_manage);
        SOSManageActivity manage = follow(SOSManageActivity.class);
        click(manage, R.id.sosEnableButton);
        assertEquals("Enabled SOS", ShadowToast.getTextOfLatestToast());
        // Switching SOS on asks for the SEND_SMS permission and nothing else.
        assertArrayEquals(new String[]{Manifest.permission.SEND_SMS}, shadowOf(manage).getLastRequestedPermission().requestedPermissions);
        assertTrue(sosItem(manage));
        click(manage, R.id.backButton);
        dashboard = follow(DashboardActivity.class);
        assertTrue(sosItem(dashboard));

        nav(dashboard, R.id.nav_sos_manage);
        manage = follow(SOSManageActivity.class);
        // Tiles and screens are paired by index, so both lists must keep the same order.
        int[] tiles = {R.id.haltSOS, R.id.noNetworkSOS, R.id.broadList, R.id.timeBasedSOS};
        List<Class<? extends Activity>> screens = Arrays.asList(SOSHaltActivity.class, SOSNoNetworkActivity.class,
                SOSBroadcastListActivity.class, SOSTimeBasedActivity.class);
        for (int i = 0; i < tiles.length; i++) {
            click(manage, tiles[i]);
            Activity screen = follow(screens.get(i));
            // Some of these screens have no drawer; those that do must show the SOS item while SOS
            // is on.
            assertTrue(screen.findViewById(R.id.nav_view) == null || sosItem(screen));
            click(screen, R.id.backButton);
            manage = follow(SOSManageActivity.class);
        }

        // The switch stays on after leaving and re-entering the hub; pressing it again turns SOS
        // off and hides the item.
        assertTrue(((SwitchCompat) manage.findViewById(R.id.sosEnableButton)).isChecked());
        click(manage, R.id.sosEnableButton);
        assertEquals("Disabled SOS", ShadowToast.getTextOfLatestToast());
        assertFalse(sosItem(manage));
        click(manage, R.id.backButton);
        assertFalse(sosItem(follow(DashboardActivity.class)));
    }

    @Test
    public void contactsAreAddedListedAndRemovedAndEnableTheirSwitches() throws Exception {
        SOSBroadcastListActivity screen = openContacts();
        ViewGroup sms = screen.findViewById(R.id.smsListView);
        ViewGroup email = screen.findViewById(R.id.emailListView);
        // Numbers show with a plus sign and country code, while the server stores them without the
        // code, as the contacts checks below show.
        assertEquals(Arrays.asList("+919812345678", "+14155550123"), texts(sms));
        assertEquals(Arrays.asList("vikram.shah@example.com"), texts(email));
        click(screen, R.id.smsButton);
        assertEquals("Enabled SOS Through SMS", ShadowToast.getTextOfLatestToast());
        assertTrue(((SwitchCompat) screen.findViewById(R.id.smsButton)).isChecked());

        email.getChildAt(0).findViewById(R.id.btnDelete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_ok).performClick();
        waitUntil("the email removed", () -> screen.findViewById(R.id.noEmailView).getVisibility() == View.VISIBLE);
        assertEquals("Email Removed Successfully.", ShadowToast.getTextOfLatestToast());
        // With the email gone only the two mobile values remain, in the server's order.
        assertEquals(Arrays.asList("9812345678", "4155550123"), contacts());
        click(screen, R.id.emailButton);
        // The email switch refuses to turn on while the email list is empty and stays off.
        assertEquals("First Add Emails To List.", ShadowToast.getTextOfLatestToast());
        assertFalse(((SwitchCompat) screen.findViewById(R.id.emailButton)).isChecked());

        click(screen, R.id.addEmailButton);
        Dialog add = ShadowDialog.getLatestDialog();
        ((EditText) add.findViewById(R.id.emailEditText)).setText("help.desk@example.com");
        add.findViewById(R.id.buttonEmailAdd).performClick();
        waitUntil("the email listed", () -> email.getChildCount() == 1);
        assertEquals("Email Added Successfully.", ShadowToast.getTextOfLatestToast());
        // A successful add closes its dialog.
        assertFalse(add.isShowing());
        click(screen, R.id.emailButton);
        assertEquals("Enabled SOS Through Email.", ShadowToast.getTextOfLatestToast());
        assertTrue(((SwitchCompat) screen.findViewById(R.id.emailButton)).isChecked());

        click(screen, R.id.addMobileButton);
        add = ShadowDialog.getLatestDialog();
        // The mobile dialog opens with a country code filled in, replaced here by another one.
        assertEquals("91", ((EditText) add.findViewById(R.id.countryEditText)).getText().toString());
        ((EditText) add.findViewById(R.id.countryEditText)).setText("44");
        ((EditText) add.findViewById(R.id.mobileEditText)).setText("7700900123");
        add.findViewById(R.id.buttonSmsAdd).performClick();
        waitUntil("the number listed", () -> sms.getChildCount() == 3);
        assertEquals("Mobile Number Added Successfully.", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("+919812345678", "+14155550123", "+447700900123"), texts(sms));
        assertEquals(Arrays.asList("help.desk@example.com"), texts(email));
        // The server keeps contacts in insertion order, so the new email comes before the new
        // number.
        assertEquals(Arrays.asList("9812345678", "4155550123", "help.desk@example.com", "7700900123"), contacts());
        JSONObject added = server.state().where("sosContacts", "value", "7700900123").get(0);
        assertEquals("44", added.getString("countryCode"));
        assertEquals("1", added.getString("type"));
        UserSessionManager session = new UserSessionManager(app());
        // The session keeps each channel's recipients joined by ";" in list order, numbers with
        // their country code.
        assertEquals("+919812345678;+14155550123;+447700900123", session.getKeySosSmsList());
        assertEquals("help.desk@example.com", session.getKeySosEmailList());
    }

    @Test
    public void aReloadThatFailsKeepsTheSavedRecipients() {
        SOSBroadcastListActivity screen = openContacts();
        UserSessionManager session = new UserSessionManager(app());
        // With the server stopped the reload fails; the screen shows its empty view and refresh
        // button, but the recipients saved in the session must stay as they were.
        server.stop();
        click(screen, R.id.btnRefresh);
        waitUntil("the failed reload", () -> screen.findViewById(R.id.noSMSView).getVisibility() == View.VISIBLE
                && screen.findViewById(R.id.btnRefresh).getVisibility() == View.VISIBLE);
        assertEquals("+919812345678;+14155550123", session.getKeySosSmsList());
        assertEquals("vikram.shah@example.com", session.getKeySosEmailList());
    }

    @Test
    public void emptyInvalidOrRepeatedContactsAreRefused() {
        SOSBroadcastListActivity screen = openContacts();
        click(screen, R.id.addMobileButton);
        Dialog add = ShadowDialog.getLatestDialog();
        EditText country = add.findViewById(R.id.countryEditText);
        EditText mobile = add.findViewById(R.id.mobileEditText);
        // Each entry gives country code, number and expected error; the error sits on the country
        // field when that field is empty and on the number field otherwise. The last entry repeats
        // a seeded number in split form.
        String[][] refused = {{"", "7700900123", "Please Enter Country Code"}, {"44", "", "Please Enter Mobile Number"},
                {"44", "77009", "Please Enter Valid Mobile Number"}, {"1", "4155550123", "Already Added This Mobile Number"}};
        for (String[] entry : refused) {
            country.setText(entry[0]);
            mobile.setText(entry[1]);
            add.findViewById(R.id.buttonSmsAdd).performClick();
            assertEquals(entry[2], (entry[0].isEmpty() ? country : mobile).getError().toString());
        }
        // Refusals leave the dialog open for correction.
        assertTrue(add.isShowing());

        click(screen, R.id.addEmailButton);
        add = ShadowDialog.getLatestDialog();
        EditText email = add.findViewById(R.id.emailEditText);
        refused = new String[][]{{"", "Please Enter Email"}, {"help.desk", "Please Enter Valid Email"},
                {"Vikram.Shah@example.com", "Already Added This Email"}};
        for (String[] entry : refused) {
            email.setText(entry[0]);
            add.findViewById(R.id.buttonEmailAdd).performClick();
            assertEquals(entry[1], email.getError().toString());
        }
        // Lets any queued request run before counting, so the unchanged three seed contacts prove
        // none of the refused entries reached the server.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, server.state().list("sosContacts").length());
    }

    @Test
    public void eachChannelsMessageIsEditedResetAndSetToTheDefault() {
        SOSBroadcastListActivity screen = openContacts();
        UserSessionManager session = new UserSessionManager(app());
        // The three arrays are read by the same index: button, toast text and the session value
        // the save writes.
        int[] buttons = {R.id.mobileMSG, R.id.emailMSG, R.id.socialMSG};
        String[] saved = {"SOS SMS Message Saved.", "SOS Email Message Saved.", "SOS Social Message Saved."};
        List<Supplier<String>> stored = Arrays.asList(session::getKeySosSmsMessage, session::getKeySosEmailMessage,
                session::getKeySosSocialMessage);
        for (int i = 0; i < buttons.length; i++) {
            click(screen, buttons[i]);
            Dialog dialog = ShadowDialog.getLatestDialog();
            EditText text = dialog.findViewById(R.id.messageAddText);
            // The dialog opens on the default until a message is saved for that channel.
            assertEquals(DEFAULT, text.getText().toString());
            text.setText("Stuck at the north gate " + i);
            dialog.findViewById(R.id.dialog_save).performClick();
            assertEquals(saved[i], ShadowToast.getTextOfLatestToast());
            assertFalse(dialog.isShowing());
            assertEquals("Stuck at the north gate " + i, stored.get(i).get());

            click(screen, buttons[i]);
            dialog = ShadowDialog.getLatestDialog();
            text = dialog.findViewById(R.id.messageAddText);
            text.setText("");
            dialog.findViewById(R.id.dialog_save).performClick();
            assertEquals("Please Add Your Message Or Select Default Message", text.getError().toString());
            // Reset brings back the last saved text, while the default button puts back DEFAULT,
            // which the following save stores.
            dialog.findViewById(R.id.dialog_reset).performClick();
            assertEquals("Stuck at the north gate " + i, text.getText().toString());
            dialog.findViewById(R.id.dialog_default).performClick();
            assertEquals(DEFAULT, text.getText().toString());
            dialog.findViewById(R.id.dialog_save).performClick();
            assertEquals(DEFAULT, stored.get(i).get());
        }
    }

    @Test
    public void haltSosIsSetForAVehicleAndSwitchedOff() throws Exception {
        // Both tiles open a SOSHaltActivity, so one routine checks both; only the title and the
        // vehicle field the server sets differ.
        setsAndClearsVehicleSos(R.id.haltSOS, SOSHaltActivity.class, "Halt SOS", "haltSos", "noNetSos");
    }

    @Test
    public void noNetworkSosIsSetForAVehicleAndSwitchedOff() throws Exception {
        setsAndClearsVehicleSos(R.id.noNetworkSOS, SOSNoNetworkActivity.class, "No Network SOS", "noNetSos", "haltSos");
    }

    @Test
    public void timeBasedSosGoesOutWhenItsTimeComesUnlessCancelled() {
        SOSManageActivity manage = openSos();
        UserSessionManager session = new UserSessionManager(app());
        // Gives the timed alert one SMS recipient with SMS switched on, set straight in the
        // session.
        session.setKeySosSmsList("+919812345678");
        session.setKeySosSmsCheck(true);
        click(manage, R.id.timeBasedSOS);
        SOSTimeBasedActivity screen = follow(SOSTimeBasedActivity.class);
        TextView timer = screen.findViewById(R.id.timerText);

        // A value this large is refused with an error on the field and no timer started.
        type(screen, R.id.minutesEditText, "99999999999");
        click(screen, R.id.btnStart);
        assertEquals("Enter Valid Time!!!", String.valueOf(((EditText) screen.findViewById(R.id.minutesEditText)).getError()));
        type(screen, R.id.minutesEditText, "2");
        click(screen, R.id.btnStart);
        assertEquals("SOS Will Be Sent In 2 Minutes.", timer.getText().toString());
        // After 119 seconds of the two-minute timer nothing has gone; one more second reaches 120
        // seconds and sends to the one saved number.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(119));
        assertNull(sms().getLastSentTextMessageParams());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("+919812345678", sms().getLastSentTextMessageParams().getDestinationAddress());
        assertEquals(DEFAULT, sms().getLastSentTextMessageParams().getText());
        assertEquals("No SOS Timer Set.", timer.getText().toString());

        sms().clearLastSentTextMessageParams();
        // Starts again with the field still holding 2 and cancels at once; five minutes later
        // nothing has been sent.
        click(screen, R.id.btnStart);
        click(screen, R.id.btnCancel);
        assertEquals("SOS Timer Cancelled.", ShadowToast.getTextOfLatestToast());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        assertNull(sms().getLastSentTextMessageParams());
    }

    @Test
    public void sosGoesOutThroughEachChannelSwitchedOn() {
        SOSManageActivity manage = openSos();
        // Turns SOS on, then switches on the SMS, email and social channels once the contacts have
        // loaded.
        click(manage, R.id.sosEnableButton);
        click(manage, R.id.broadList);
        SOSBroadcastListActivity contacts = follow(SOSBroadcastListActivity.class);
        waitUntil("the contacts", () -> ((ViewGroup) contacts.findViewById(R.id.emailListView)).getChildCount() == 1);
        click(contacts, R.id.smsButton);
        click(contacts, R.id.emailButton);
        click(contacts, R.id.socialButton);
        click(contacts, R.id.backButton);
        click(follow(SOSManageActivity.class), R.id.backButton);
        DashboardActivity dashboard = follow(DashboardActivity.class);

        nav(dashboard, R.id.nav_sos);
        // Confirming the send goes out through each channel that is on: SMS to every number, a
        // share chooser for social and an email intent.
        answer(DialogInterface.BUTTON_POSITIVE);
        // the SMS manager keeps the last message: the second number's, sent after the first went without error
        assertEquals("SOS Sent Through SMS.", ShadowToast.getTextOfLatestToast());
        assertEquals("+14155550123", sms().getLastSentTextMessageParams().getDestinationAddress());
        assertEquals(DEFAULT, sms().getLastSentTextMessageParams().getText());
        // The chooser is started before the email intent, so they are taken from the queue in that
        // order.
        Intent chooser = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(DEFAULT, share.getStringExtra(Intent.EXTRA_TEXT));
        Intent email = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        assertArrayEquals(new String[]{"vikram.shah@example.com"}, email.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals(DEFAULT, email.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void nothingGoesOutThroughChannelsSwitchedOffOrWhenCancelled() {
        DashboardActivity dashboard = signIn();
        // Clears launches left from sign-in so the final check sees only what the SOS sends would
        // start.
        shadowOf(app()).clearNextStartedActivities();
        UserSessionManager session = new UserSessionManager(app());
        session.setKeySosSmsList("+919812345678");
        session.setKeySosEmailList("vikram.shah@example.com");
        nav(dashboard, R.id.nav_sos);
        // The first send has recipients but every channel off; the second has channels on but is
        // cancelled, so neither sends anything.
        answer(DialogInterface.BUTTON_POSITIVE);
        session.setKeySosSmsCheck(true);
        session.setKeySosSocialCheck(true);
        nav(dashboard, R.id.nav_sos);
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertNull(sms().getLastSentTextMessageParams());
        assertNull(shadowOf(app()).getNextStartedActivity());
    }

    @Test
    public void helpOpensAndClosesTheInformationPopup() {
        DashboardActivity dashboard = signIn();
        click(dashboard, R.id.infoView);
        AlertDialog info = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        // The info popup's message starts with the app's version text.
        assertTrue(((TextView) info.findViewById(android.R.id.message)).getText().toString().startsWith("Version"));
        answer(DialogInterface.BUTTON_POSITIVE);
        assertFalse(info.isShowing());

        nav(dashboard, R.id.nav_help);
        AlertDialog help = (AlertDialog) ShadowDialog.getLatestDialog();
        // Help opens a second popup, not the info one again.
        assertTrue(help != info && help.isShowing());
        answer(DialogInterface.BUTTON_POSITIVE);
        assertFalse(help.isShowing());
    }

    /**
     * Sets a vehicle's SOS minutes and clears it, checking the row and the vehicle record; key is
     * the field this kind stores and other the field of the other kind, which must stay absent.
     */
    private void setsAndClearsVehicleSos(int tile, Class<? extends SOSHaltActivity> type, String title, String key, String other) throws Exception {
        click(openSos(), tile);
        SOSHaltActivity screen = follow(type);
        assertEquals(title, ((TextView) screen.findViewById(R.id.titleText)).getText().toString());
        ListView list = screen.findViewById(R.id.deviceListView);
        waitUntil("the vehicles", () -> list.getChildCount() == 3);
        // The vehicle record is taken once; later checks see the server's writes through it.
        JSONObject van = server.state().where("vehicles", "deviceId", VAN).get(0);

        View row = row(list);
        EditText minutes = row.findViewById(R.id.ValueEdit);
        minutes.setText("5");
        row.findViewById(R.id.statusButton).performClick();
        // Five minutes is refused with an error and the switch stays off; 15 is accepted below.
        assertEquals("Enter Time Greater Than 5 Min!!!", minutes.getError().toString());
        assertFalse(((SwitchCompat) row.findViewById(R.id.statusButton)).isChecked());

        minutes.setText("15");
        row.findViewById(R.id.statusButton).performClick();
        // Rows are looked up again after each change since the list redraws them; a set SOS shows
        // the value as text instead of the edit field.
        waitUntil("the SOS set", () -> row(list).findViewById(R.id.ValueText).getVisibility() == View.VISIBLE);
        assertEquals("SOS Created Successfully.", ShadowToast.getTextOfLatestToast());
        assertEquals("15", ((TextView) row(list).findViewById(R.id.ValueText)).getText().toString());
        assertTrue(((SwitchCompat) row(list).findViewById(R.id.statusButton)).isChecked());
        assertEquals("15", van.getString(key));
        assertFalse(van.has(other));

        row(list).findViewById(R.id.statusButton).performClick();
        waitUntil("the SOS cleared", () -> row(list).findViewById(R.id.ValueEdit).getVisibility() == View.VISIBLE);
        assertEquals("SOS Removed Successfully.", ShadowToast.getTextOfLatestToast());
        assertFalse(((SwitchCompat) row(list).findViewById(R.id.statusButton)).isChecked());
        // Clearing the SOS removes the field from the vehicle record.
        assertFalse(van.has(key));
    }

    private static ShadowSmsManager sms() {
        return shadowOf(SmsManager.getDefault());
    }

    // the delivery van's row as drawn now
    private static View row(ListView list) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (VAN.equals(((TextView) row.findViewById(R.id.deviceIdTextView)).getText().toString())) {
                return row;
            }
        }
        throw new AssertionError("no row for " + VAN);
    }

    /**
     * Signs in and opens the SOS hub through the drawer item.
     */
    private SOSManageActivity openSos() {
        nav(signIn(), R.id.nav_sos_manage);
        return follow(SOSManageActivity.class);
    }

    private SOSBroadcastListActivity openContacts() {
        click(openSos(), R.id.broadList);
        SOSBroadcastListActivity screen = follow(SOSBroadcastListActivity.class);
        // Two SMS rows are the seed numbers, so reaching that count means the contacts have
        // loaded.
        waitUntil("the contacts", () -> ((ViewGroup) screen.findViewById(R.id.smsListView)).getChildCount() == 2);
        return screen;
    }

    /**
     * The account's contact values as the server holds them, in stored order.
     */
    private List<String> contacts() {
        List<String> values = new ArrayList<>();
        for (JSONObject contact : server.state().where("sosContacts", "userId", "101")) {
            values.add(contact.optString("value"));
        }
        return values;
    }

    private static List<String> texts(ViewGroup rows) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++) {
            texts.add(((TextView) rows.getChildAt(i).findViewById(R.id.itemText)).getText().toString());
        }
        return texts;
    }

    // presses a button of the popup on top; the popup acts on it through the main looper
    private static void answer(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        // The button's handler work is queued on the main looper, so idling it lets the popup act
        // before the caller checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Menu menu(Activity screen) {
        return ((NavigationView) screen.findViewById(R.id.nav_view)).getMenu();
    }

    private static boolean sosItem(Activity screen) {
        return menu(screen).findItem(R.id.nav_sos).isVisible();
    }

    private static void nav(Activity screen, int item) {
        // Fires the drawer item as if chosen, without opening the drawer.
        menu(screen).performIdentifierAction(item, 0);
    }
}
