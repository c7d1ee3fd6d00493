/*
 * Runs the screen where the user confirms a pending mobile number or email with a one-time code.
 * onCreate reads the pending type and value from UserSessionManager and goes back to
 * DashboardActivity when there is nothing to verify. The submit button starts CheckAndDoneOtp and
 * the resend button starts ResendOtpTask. Each task is tracked in a field that stays non-null
 * while it runs, so extra taps are ignored until onPostExecute or onCancelled clears it. The
 * status string in each JSON result decides the outcome: "1" succeeds, "-4" marks a wrong code,
 * "-5" means offline, and "0" during verification logs the user out.
 */
package com.selbemex.findmytrack;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.selbemex.findmytrack.service.BackgroundService;
import com.selbemex.findmytrack.service.ForegroundService;
import com.selbemex.findmytrack.util.UtilityFunctions;

import org.json.JSONObject;

public class OTPVerifyActivity extends Activity {

    EditText otpEditText;
    Button submitButton,cancelButton,resendButton;
    View mProgressView;
    /**
     * Non-null only while a resend request is in flight; resendOtp checks it to ignore repeated
     * taps.
     */
    ResendOtpTask objResendOtpTask;
    CommonAPIFunctions objCOAPIFunction;
    View MobileLayout,EmailLayout;
    TextView valueTextView;
    /**
     * The contact detail being verified and its kind, both read from the session in onCreate and
     * handed to each task's constructor.
     */
    String value,type;
    /**
     * Non-null only while a verification runs; checkOTP returns early while it is set.
     */
    CheckAndDoneOtp mCheckOTP;
    UserSessionManager session;

    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.otp_verify);
        session = new UserSessionManager(
                getApplicationContext());

        objCOAPIFunction = new CommonAPIFunctions(getApplicationContext());

        // A false flag means no verification is pending, so the stale OTP details are cleared and
        // the user is sent to the dashboard before any view is bound.
        if(!session.getKeyVerifyOtp()) {
            Toast.makeText(getBaseContext(),"No Details Found",Toast.LENGTH_SHORT).show();
            session.clearDetailOTP();
            Intent objIntent = new Intent(this, DashboardActivity.class);
            // CLEAR_TOP removes activities stacked above an existing dashboard instead of adding a
            // second copy on top.
            objIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            objIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(objIntent);
            finish();
            return;
        }else {
            type = session.getKeyVerifyType();
            value = session.getKeyVerifyValue();
        }

        MobileLayout = findViewById(R.id.MobileLayout);
        EmailLayout = findViewById(R.id.EmailLayout);
        mProgressView = findViewById(R.id.progressBar);
        submitButton = findViewById(R.id.btnSubmit);
        cancelButton = findViewById(R.id.btnCancel);
        resendButton = findViewById(R.id.btnResend);
        otpEditText = findViewById(R.id.otpEditText);

        // Any type other than "mobile" shows the email layout; for example "Mobile" matches
        // case-insensitively, while "email" or any other word falls to the else branch.
        if(type.equalsIgnoreCase("mobile")){
            MobileLayout.setVisibility(View.VISIBLE);
            EmailLayout.setVisibility(View.GONE);
            valueTextView = findViewById(R.id.mobileTextView);
        }else{
            MobileLayout.setVisibility(View.GONE);
            EmailLayout.setVisibility(View.VISIBLE);
            valueTextView = findViewById(R.id.emailTextView);
        }

        // A null or empty value gives nothing to show or send, so the OTP details are cleared and
        // the screen hands control back to the dashboard.
        if(value == null){
            session.clearDetailOTP();
            Intent objIntent = new Intent(this, DashboardActivity.class);
            objIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            objIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(objIntent);
            finish();
        }else if(value.length() == 0){
            session.clearDetailOTP();
            Intent objIntent = new Intent(this, DashboardActivity.class);
            objIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            objIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(objIntent);
            finish();
        }else{
            valueTextView.setText(value);
        }

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Connectivity is checked here to give immediate feedback; the task checks again
                // on its background thread because the network can drop in between.
                if(isOnline())
                    checkOTP();
                else
                    Toast.makeText(getBaseContext(), "No Connectivity!", Toast.LENGTH_SHORT).show();
            }
        });

        resendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(isOnline())
                    resendOtp();
                else
                    Toast.makeText(getBaseContext(), "No Connectivity!", Toast.LENGTH_SHORT).show();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel abandons the pending verification by clearing its session details before
                // returning to the dashboard.
                session.clearDetailOTP();
                Intent objIntent = new Intent(OTPVerifyActivity.this, DashboardActivity.class);
                objIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                objIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(objIntent);
                finish();
            }
        });
    }

    private void checkOTP() {
        // Only one verification may run at a time; the guard clears when the task finishes or is
        // cancelled.
        if (mCheckOTP != null) {
            return;
        }

        boolean cancel = false;
        View focusView = null;

        // An empty field sets an error on the field and focuses it, and no request is sent.
        if (TextUtils.isEmpty(otpEditText.getText())) {
            otpEditText.setError("Enter OTP");
            focusView = otpEditText;
            cancel = true;
        }

        if (cancel) {
            focusView.requestFocus();
        } else {
            // The task is started on the thread-pool executor so it does not wait behind other
            // AsyncTasks on the default serial executor; it is given the OTP text captured at this
            // moment.
            mCheckOTP = (CheckAndDoneOtp) new CheckAndDoneOtp(value,type,otpEditText.getText().toString()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    private void resendOtp() {

        if (objResendOtpTask == null) {
            objResendOtpTask = (ResendOtpTask) new ResendOtpTask(value,type).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    protected boolean isOnline() {
        ConnectivityManager objCon = (ConnectivityManager)this.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo objKtiveNetInfo = objCon.getActiveNetworkInfo();
        // A network that is still connecting counts as online; no active network yields null and
        // so false.
        if(objKtiveNetInfo != null && objKtiveNetInfo.isConnectedOrConnecting()) {
            return true;
        }
        return false;
    }

    private void showProgress(final boolean show) {
        int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);
        // Visibility is set at once so the fade-in is visible, and set again when the animation
        // ends so a fade-out ends as GONE.
        mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
        mProgressView.animate().setDuration(shortAnimTime).alpha(
                show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
            }
        });
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // cancel(true) interrupts the background work, and the later onCancelled callback
            // hides the progress bar and clears the field again, so both tasks can be restarted.
            if (objResendOtpTask != null) {
                objResendOtpTask.cancel(true);
                objResendOtpTask = null;
            }

            if (mCheckOTP != null) {
                mCheckOTP.cancel(true);
                mCheckOTP = null;
            }
            finish();
            return true;
        }else
            return super.onKeyUp(keyCode, event);
    }

    private class ResendOtpTask extends AsyncTask<Void,Void,JSONObject>{

        /**
         * The task keeps its own copies of value and type taken when it was created.
         */
        String value,type;
        JSONObject json;
        ResendOtpTask(String value,String type){
            this.value = value;
            this.type = type;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgress(true);
        }

        @Override
        protected void onPostExecute(JSONObject json) {
            super.onPostExecute(json);
            showProgress(false);
            // The guard is cleared before the result is read, so resending is allowed again
            // whatever the outcome.
            objResendOtpTask = null;
            try{
                // A null result, from an exception in the background, makes getString throw; the
                // catch then only prints the trace and shows no message.
                if(json.getString("status").equalsIgnoreCase("1")){

                    // On success the session's OTP record is stored again with the same country,
                    // value, type and "verify" purpose that were passed to sendOTP.
                    session.setValueOTP(session.getKeyCountry(),value,type,"verify");
                 Toast.makeText(getBaseContext(), "OTP Sent Successfully.", Toast.LENGTH_SHORT)
                        .show();
                    Toast.makeText(getBaseContext(), "Please Enter OTP To Verify Detail.", Toast.LENGTH_SHORT)
                            .show();
                }else if(json.getString("status").equalsIgnoreCase("-5")){
                    Toast.makeText(getBaseContext(), "No Connectivity!", Toast.LENGTH_SHORT)
                            .show();
                }else{
                    Toast.makeText(getBaseContext(), "OTP Sending Failed!!! Please Try Again later.", Toast.LENGTH_SHORT)
                            .show();
                }
            }catch(Exception e){
                e.printStackTrace();
            }
        }

        @Override
        protected JSONObject doInBackground(Void... voids) {
            try{
                if(isOnline())
                    return objCOAPIFunction.sendOTP(type, value, "verify", session.getKeyCountry());
                else{
                    // When offline, a local result with status "-5" is built so onPostExecute
                    // shows the same "No Connectivity!" message that it shows for a "-5" status.
                    json = new JSONObject();
                    json.put("status","-5");
                    //-5	Internet connection not available.
                    return json;
                }
            }
            catch(Exception e){
                e.printStackTrace();
            }
            // Reached only after an exception; onPostExecute receives null.
            return null;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            showProgress(false);
            objResendOtpTask = null;
        }

        /**
         * The framework's onCancelled(result) also calls onCancelled(), so the reset can run twice
         * and the state ends up the same.
         */
        @Override
        protected void onCancelled(JSONObject json) {
            super.onCancelled(json);
            showProgress(false);
            objResendOtpTask = null;
        }
    }

    private class CheckAndDoneOtp extends AsyncTask<Void,Void,JSONObject>
    {
        JSONObject json;
        String value,type,otpText;
        CheckAndDoneOtp(String value,String type,String otpText)
        {
            this.value = value;
            this.otpText = otpText;
            this.type = type ;
            // Starts empty so doInBackground can put the local "-4" and "-5" statuses into it
            // without the server.
            this.json = new JSONObject();
        }
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgress(true);
        }

        @Override
        protected void onPostExecute(JSONObject json) {
            super.onPostExecute(json);
            showProgress(false);
            mCheckOTP = null;

            // A null result, from an exception in doInBackground, ends the task with only the
            // progress hidden and no message.
            if(json != null){
                try{
                    // Status "0" means the session token has expired: running location services
                    // are stopped, server upload is turned off, the user is logged out and this
                    // screen closes.
                    if(json.getString("status").equalsIgnoreCase("0")){
                        Toast.makeText(getBaseContext(), "Token Is Expired!!!", Toast.LENGTH_SHORT).show();

                        if(UtilityFunctions.isServiceRunning(ForegroundService.class, getBaseContext())) {
                            stopService(new Intent(getBaseContext(), ForegroundService.class));
                        }
                        if(UtilityFunctions.isServiceRunning(BackgroundService.class,getBaseContext())){
                            UtilityFunctions.stopProcess(BackgroundService.class, getBaseContext());
                        }

                        session.setUploadToServerFore(false);
                        session.logoutUser();
                        finish();
                    }else if(json.getString("status").equalsIgnoreCase("1")){
                        // On status "1" the pending OTP details are cleared and the verified flag
                        // matching the type is set; for example, type "mobile" sets
                        // setKeyVerifiedMobile(true). The user then returns to the dashboard.
                        session.clearDetailOTP();

                        if(type.equalsIgnoreCase("mobile")){
                            session.setKeyVerifiedMobile(true);
                            Toast.makeText(getBaseContext(), "Mobile Number Verified.", Toast.LENGTH_SHORT).show();
                        }else{
                            session.setKeyVerifiedEmail(true);
                            Toast.makeText(getBaseContext(), "Email Verified.", Toast.LENGTH_SHORT).show();
                        }

                        Intent objIntent = new Intent(OTPVerifyActivity.this, DashboardActivity.class);
                        objIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        objIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(objIntent);
                        finish();

                    }else if(json.getString("status").equalsIgnoreCase("-4")){
                        // Status "-4" leaves the screen open with an error on the field so the
                        // code can be corrected and submitted again.
                        otpEditText.setError("Invalid OTP");
                        otpEditText.requestFocus();
                    }else if(json.getString("status").equalsIgnoreCase("-5")){
                        Toast.makeText(getBaseContext(), "No Connectivity!", Toast.LENGTH_SHORT)
                                .show();
                    }else{
                        Toast.makeText(getBaseContext(), "OTP verification failed!!! Please Try Again later.", Toast.LENGTH_SHORT)
                                .show();
                    }
                }catch(Exception e){
                    // Any parse failure, such as a response without a "status" key, shows the
                    // generic failure message.
                    Toast.makeText(getBaseContext(), "OTP verification failed!!! Please Try Again later.", Toast.LENGTH_SHORT)
                            .show();
                    e.printStackTrace();
                }
            }
        }

        @Override
        protected JSONObject doInBackground(Void... voids) {
            try{
                if(isOnline()){
                    // Verification has two steps: checkOTP must accept the code before
                    // verifyContactDetail is called, and that server JSON is returned unchanged; a
                    // rejected code becomes status "-4" without a second request.
                    if(objCOAPIFunction.checkOTP(value,otpText)){
                        json = objCOAPIFunction.verifyContactDetail(value,type,otpText);
                        return json;
                    }else{
                        json.put("status","-4");
                        return json;
                    }
                }else{
                    json.put("status","-5");
                    //-5	Internet connection not available.
                    return json;
                }
            }
            catch(Exception e){
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            showProgress(false);
            // Clearing the guard on cancel lets a later submit start a fresh verification.
            mCheckOTP = null;
        }

        @Override
        protected void onCancelled(JSONObject json) {
            super.onCancelled(json);
            showProgress(false);
            mCheckOTP = null;
        }
    }
}
