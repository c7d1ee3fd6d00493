/*
 * Decides at launch whether to skip sign-in; otherwise it runs a two-step OTP exchange through two
 * AsyncTasks that share this activity's fields. Sending checks the entry, classes it as email or
 * mobile, and on a successful answer stores login, type and country in fields and shows the OTP
 * panel. Verifying reads those fields, so it depends on an earlier successful send. Each task
 * reference also marks a request in flight and is cleared when the task finishes or is cancelled.
 * A successful verification saves the country and hands off to openNext, which picks the next
 * screen from session flags.
 */
package com.selbemex.findmytrack;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.selbemex.findmytrack.util.UtilityFunctions;

import org.json.JSONObject;

/**
 * Launcher. A signed-in session goes straight on; otherwise the user signs in with an OTP sent to
 * a mobile number or email (/sendOTP used=register, then /registerViaOTP, which fills the session).
 */
public class LoginActivity extends Activity {
    Spinner countrySpinner;
    EditText loginEditText, otpEditText;
    Button btnSendOTP, btnVerify;
    View otpLayout, mProgressView;

    UserSessionManager session;
    CommonAPIFunctions objCOAPIFunction;
    /**
     * Non-null while a send request runs; sendOTP ignores taps until onPostExecute or onCancelled
     * clears it.
     */
    private SendOTPTask objSendOTP;
    /**
     * The same in-flight guard, for verification.
     */
    private VerifyOTPTask objVerifyOTP;

    /**
     * Parallel arrays: index i of each describes the same country, and the spinner position
     * indexes both.
     */
    private String arrayCountry[], arrayCountryAbb[];
    // The login, its type and country the last OTP was sent for.
    String login, type, countryCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        session = new UserSessionManager(getApplicationContext());
        // Returning right after openNext skips inflating the layout, because the activity is
        // already finishing.
        if (session.getIsUserMainLogin()) {
            openNext();
            return;
        }
        setContentView(R.layout.login_activity);
        // the map's own position and the location upload read the phone's location: asked for at sign-in
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 1);
        objCOAPIFunction = new CommonAPIFunctions(getApplicationContext());

        countrySpinner = findViewById(R.id.selectCountry);
        String tempCountry[] = getResources().getStringArray(R.array.coutries);
        arrayCountry = new String[tempCountry.length];
        arrayCountryAbb = new String[tempCountry.length];
        // Entries look like "NAME(ABB)": split into display name and abbreviation
        for (int i = 0; i < tempCountry.length; i++) {
            String strTemp = tempCountry[i];
            // Every entry must contain "(" and ")" or substring throws; for "Ab(cd)" the name
            // becomes "AB" and the abbreviation "CD".
            arrayCountry[i] = strTemp.substring(0, strTemp.indexOf("(")).toUpperCase();
            arrayCountryAbb[i] = strTemp.substring(strTemp.indexOf("(") + 1, strTemp.indexOf(")")).toUpperCase();
        }
        // The spinner shows only the names; sendOTP maps the selected position back into
        // arrayCountryAbb.
        countrySpinner.setAdapter(new ArrayAdapter<>(getBaseContext(), R.layout.spinner_device, R.id.deviceText, arrayCountry));

        loginEditText = findViewById(R.id.loginEditText);
        otpEditText = findViewById(R.id.otpEditText);
        otpLayout = findViewById(R.id.otpLayout);
        mProgressView = findViewById(R.id.progressBar);

        btnSendOTP = findViewById(R.id.btnSendOTP);
        btnSendOTP.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendOTP();
            }
        });
        btnVerify = findViewById(R.id.btnVerify);
        btnVerify.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                verifyOTP();
            }
        });
    }

    // RegisterActivity while the account still owes its details, else the dashboard with "login".
    private void openNext() {
        Intent intent;
        // Checked first, so an account still flagged for details never reaches the dashboard.
        if (session.getKeyCheckRegisterDetails()) {
            intent = new Intent(getApplicationContext(), RegisterActivity.class);
        } else {
            intent = new Intent(getApplicationContext(), DashboardActivity.class);
            intent.putExtra("login", 1);
        }
        // CLEAR_TOP with NEW_TASK, plus finish(), leaves no sign-in screen to return to with Back.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }

    private void sendOTP() {
        if (objSendOTP != null)
            return;
        String value = loginEditText.getText().toString().trim();
        String valueType;
        if (TextUtils.isEmpty(value)) {
            loginEditText.setError("Enter Mobile Number Or Email");
            loginEditText.requestFocus();
            return;
        }
        // Any "@" makes the entry an email; everything else is checked as a mobile number.
        if (value.contains("@")) {
            valueType = "email";
            if (!UtilityFunctions.isEmailValid(value)) {
                loginEditText.setError("Enter Valid Email");
                loginEditText.requestFocus();
                return;
            }
        } else {
            valueType = "mobile";
            if (!UtilityFunctions.isMobileValid(value)) {
                loginEditText.setError("Enter Valid Mobile Number");
                loginEditText.requestFocus();
                return;
            }
        }
        // isOnline must return exactly 1 to go on; any other value returns before a task exists,
        // so the guard stays null.
        if (UtilityFunctions.isOnline(LoginActivity.this) != 1) {
            Toast.makeText(getBaseContext(), "No Connectivity!", Toast.LENGTH_SHORT).show();
            return;
        }
        // Storing the running task as the guard makes a second tap during the request return
        // early.
        objSendOTP = (SendOTPTask) new SendOTPTask(value, valueType, arrayCountryAbb[countrySpinner.getSelectedItemPosition()]).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void verifyOTP() {
        if (objVerifyOTP != null)
            return;
        String otp = otpEditText.getText().toString().trim();
        if (TextUtils.isEmpty(otp)) {
            otpEditText.setError("Enter OTP");
            otpEditText.requestFocus();
            return;
        }
        if (UtilityFunctions.isOnline(LoginActivity.this) != 1) {
            Toast.makeText(getBaseContext(), "No Connectivity!", Toast.LENGTH_SHORT).show();
            return;
        }
        // Only the OTP text is passed; login and type come from the fields set by the last
        // successful send.
        objVerifyOTP = (VerifyOTPTask) new VerifyOTPTask(otp).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void showProgress(boolean show) {
        mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    private class SendOTPTask extends AsyncTask<Void, Void, JSONObject> {
        String value, valueType, valueCountry;

        SendOTPTask(String value, String valueType, String valueCountry) {
            this.value = value;
            this.valueType = valueType;
            this.valueCountry = valueCountry;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgress(true);
        }

        @Override
        protected JSONObject doInBackground(Void... params) {
            return objCOAPIFunction.sendOTP(valueType, value, "register", valueCountry);
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            super.onPostExecute(result);
            showProgress(false);
            // Cleared before the result is read, so a failed send can be retried at once.
            objSendOTP = null;
            try {
                // A null result or a missing "status" throws into the catch below and shows the
                // same failure message as a status other than "1".
                if (result.getString("status").equalsIgnoreCase("1")) {
                    // These fields change only on success, so a failed resend keeps the earlier
                    // values that verification uses.
                    login = value;
                    type = valueType;
                    countryCode = valueCountry;
                    otpLayout.setVisibility(View.VISIBLE);
                    Toast.makeText(getBaseContext(), "OTP Sent Successfully.", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(getBaseContext(), "OTP Sending Failed!!! Please Try Again later.", Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(getBaseContext(), "OTP Sending Failed!!! Please Try Again later.", Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            showProgress(false);
            // Repeats onPostExecute's cleanup so a cancelled task neither leaves the progress bar
            // up nor blocks new taps.
            objSendOTP = null;
        }
    }

    private class VerifyOTPTask extends AsyncTask<Void, Void, Boolean> {
        String otp;

        VerifyOTPTask(String otp) {
            this.otp = otp;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgress(true);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            String udid = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
            // ANDROID_ID fills two arguments, and the device label is manufacturer and model
            // joined by a space.
            return objCOAPIFunction.registerViaOTP(login, otp, udid, udid, Build.MANUFACTURER + " " + Build.MODEL, type);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            showProgress(false);
            objVerifyOTP = null;
            if (result) {
                // Saved only after verification succeeds, using the country of the send that
                // produced this OTP.
                session.setKeyCountry(countryCode);
                // registerViaOTP stores the account's first name; none yet means details are owed.
                if (TextUtils.isEmpty(session.getKeyName())) {
                    session.setKeyCheckRegisterDetails(true);
                }
                // openNext reads the flag just set, so an account with no name goes to
                // RegisterActivity.
                openNext();
            } else {
                otpEditText.setError("Invalid OTP");
                otpEditText.requestFocus();
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            showProgress(false);
            // Same cleanup as onPostExecute, so cancelling frees the Verify button for another
            // try.
            objVerifyOTP = null;
        }
    }
}
