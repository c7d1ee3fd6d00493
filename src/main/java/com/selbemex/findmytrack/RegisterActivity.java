/*
 * Collects a user's first and last name, mobile, email, country and state, checks them, and sends
 * them to the server on a background task; on success it stores them in the session and opens the
 * dashboard. onCreate fills both spinners from string resources and shows mobile and email either
 * as fixed text, when the session marks them verified, or as editable fields. The submit button
 * calls registerDetails, which validates the fields and starts at most one SaveDetailsTask. The
 * objSaveDetails field marks a save as running; the task clears it when it ends or is cancelled,
 * and so does the back key. The status string the task returns decides the outcome: "1" saves and
 * leaves, "-5" reports no network, "0" logs the user out.
 */
package com.selbemex.findmytrack;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.selbemex.findmytrack.util.UtilityFunctions;

import org.json.JSONObject;

public class RegisterActivity extends Activity {
    Button btnSubmit, skipButton;
    TextView emailTextView, mobileTextView;
    EditText firstNameEditText, lastNameEditText, emailEditText, mobileEditText;
    View EmailTextLayout, MobileTextLayout, emailEditLayout, mobileEditLayout;
    Spinner countrySpinner, stateSpinner;
    /**
     * Built from arrayCountry and arrayStates, and read back in registerDetails by spinner
     * position to get the chosen country and state strings.
     */
    CustomAdapter adapterCountry, adapterStates;

    CommonAPIFunctions objCOAPIFunction;
    View mProgressView;
    /**
     * Non-null while a save is running; registerDetails does nothing while it is set, so repeated
     * taps cannot start a second request.
     */
    private SaveDetailsTask objSaveDetails;
    UserSessionManager session;

    /**
     * arrayCountry and arrayCountryAbb are parallel: the same index holds a country's display name
     * and its abbreviation, which registerDetails looks up with the country spinner's position.
     */
    private String arrayCountry[], arrayCountryAbb[], tempCountry[];
    private String arrayStates[];

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.register_activity);
        session = new UserSessionManager(getApplicationContext());
        objCOAPIFunction = new CommonAPIFunctions(getApplicationContext());

        skipButton = findViewById(R.id.btnSkip);
        // Hidden at start; when shown, its handler opens the dashboard the same way a successful
        // save does, but saves nothing.
        skipButton.setVisibility(View.GONE);
        skipButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), DashboardActivity.class);
                intent.putExtra("login", 1);
                // CLEAR_TOP removes any activities above an existing dashboard in the back stack,
                // so the dashboard comes to the front.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();
            }
        });
        mProgressView = findViewById(R.id.progressBar);

        countrySpinner = findViewById(R.id.selectCountry);
        tempCountry = getResources().getStringArray(R.array.coutries);
        arrayCountry = new String[tempCountry.length];
        arrayCountryAbb = new String[tempCountry.length];
        // Entries look like "NAME(ABB)": split into display name and abbreviation
        for (int i = 0; i < tempCountry.length; i++) {
            String strTemp = tempCountry[i];
            // For an entry such as "Abcd(XY)" the name is the text before "(", giving "ABCD", and
            // the abbreviation is the text between the brackets, giving "XY". An entry without
            // both brackets makes indexOf return -1, so substring throws and onCreate fails.
            arrayCountry[i] = strTemp.substring(0, strTemp.indexOf("(")).toUpperCase();
            arrayCountryAbb[i] = strTemp.substring(strTemp.indexOf("(") + 1, strTemp.indexOf(")")).toUpperCase();
        }
        adapterCountry = new CustomAdapter(getBaseContext(), R.layout.spinner_device, arrayCountry);
        countrySpinner.setAdapter(adapterCountry);

        stateSpinner = findViewById(R.id.selectState);
        // The state list is loaded once from a single resource array and does not change with the
        // selected country.
        arrayStates = getResources().getStringArray(R.array.india_states);
        adapterStates = new CustomAdapter(getBaseContext(), R.layout.spinner_device, arrayStates);
        stateSpinner.setAdapter(adapterStates);

        emailTextView = findViewById(R.id.emailTextView);
        mobileTextView = findViewById(R.id.mobileTextView);
        firstNameEditText = findViewById(R.id.firstNameEditText);
        lastNameEditText = findViewById(R.id.lastNameEditText);
        mobileEditText = findViewById(R.id.mobileEditText);
        emailEditText = findViewById(R.id.emailEditText);
        EmailTextLayout = findViewById(R.id.EmailTextLayout);
        MobileTextLayout = findViewById(R.id.MobileTextLayout);
        emailEditLayout = findViewById(R.id.emailEditLayout);
        mobileEditLayout = findViewById(R.id.mobileEditLayout);

        // When the mobile is verified only the read-only text is shown, but the hidden edit field
        // is filled as well because registerDetails reads the number from mobileEditText in both
        // cases.
        if (session.getKeyVerifiedMobile()) {
            mobileEditLayout.setVisibility(View.GONE);
            MobileTextLayout.setVisibility(View.VISIBLE);
            mobileTextView.setText(session.getKeyMobile());
            mobileEditText.setText(session.getKeyMobile());
        } else {
            mobileEditLayout.setVisibility(View.VISIBLE);
            MobileTextLayout.setVisibility(View.GONE);
            mobileEditText.setText(session.getKeyMobile());
        }
        // Same split for email: verified shows text only, while emailEditText always holds the
        // session value for registerDetails to read.
        if (session.getKeyVerifiedEmail()) {
            emailEditLayout.setVisibility(View.GONE);
            EmailTextLayout.setVisibility(View.VISIBLE);
            emailTextView.setText(session.getKeyEmail());
            emailEditText.setText(session.getKeyEmail());
        } else {
            emailEditLayout.setVisibility(View.VISIBLE);
            EmailTextLayout.setVisibility(View.GONE);
            emailEditText.setText(session.getKeyEmail());
        }

        btnSubmit = findViewById(R.id.btnSubmit);
        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                registerDetails();
            }
        });
    }


    private void registerDetails() {
        if (objSaveDetails == null) {
            // The checks run in order and stop at the first failure, so each tap marks at most one
            // field with an error and focus; focusView stays null only when every check passes and
            // the task starts.
            View focusView = null;
            String mobile = "", email = "";
            // Check if the user entered first name
            if (TextUtils.isEmpty(firstNameEditText.getText())) {
                firstNameEditText.setError("Enter First Name");
                focusView = firstNameEditText;
            } else if (TextUtils.isEmpty(lastNameEditText.getText())) { // Check if the user entered last name
                lastNameEditText.setError("Enter Last Name");
                focusView = lastNameEditText;
            } else if (!session.getKeyVerifiedMobile() && TextUtils.isEmpty(mobileEditText.getText())) { // Check if the user entered mobile number
                mobileEditText.setError("Enter Mobile Number");
                focusView = mobileEditText;
            } else if (!session.getKeyVerifiedMobile() && !UtilityFunctions.isMobileValid(mobileEditText.getText().toString())) { // Check if the  mobile number is valid or not
                mobileEditText.setError("Enter Valid Mobile Number");
                focusView = mobileEditText;
            } else if (!session.getKeyVerifiedEmail() && !TextUtils.isEmpty(emailEditText.getText()) && !UtilityFunctions.isEmailValid(emailEditText.getText().toString())) { // Check if the entered email is valid
                emailEditText.setError("Enter Valid Email");
                focusView = emailEditText;
            } else {
                String firstName = firstNameEditText.getText().toString();
                String lastName = lastNameEditText.getText().toString();
                mobile = mobileEditText.getText().toString();
                email = emailEditText.getText().toString();
                // The same spinner position indexes both the adapter and arrayCountryAbb, because
                // the adapter was built from arrayCountry; position 3 yields arrayCountry[3] as
                // the country and arrayCountryAbb[3] as its code.
                String country = adapterCountry.getItem(countrySpinner.getSelectedItemPosition());
                String state = adapterStates.getItem(stateSpinner.getSelectedItemPosition());

                // The thread pool executor lets this task run alongside other AsyncTasks instead
                // of queuing behind them on the default serial executor. Username and password are
                // sent as empty strings.
                objSaveDetails = (SaveDetailsTask) new SaveDetailsTask("", firstName, lastName, "", mobile, email, country,arrayCountryAbb[countrySpinner.getSelectedItemPosition()], state).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
            if (focusView != null) {
                focusView.requestFocus();
            }
        }
    }

    /**
     * Returns false when there is no active network, as getActiveNetworkInfo then gives null;
     * doInBackground uses it to choose between calling the server and returning status "-5".
     */
    protected boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    private void showProgress(final boolean show) {
        int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);
        mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
        mProgressView.animate().setDuration(shortAnimTime).alpha(show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
            }
        });
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (objSaveDetails != null) {
                objSaveDetails.cancel(true);
                objSaveDetails = null;
            }
            finish();
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * Each row is a new view inflated from the given layout, with its deviceText label set to the
     * string at that position; convertView is not reused. Data is the same array handed to super,
     * so getItem and the rows agree on positions.
     */
    public class CustomAdapter extends ArrayAdapter<String> {
        @NonNull
        private final LayoutInflater mInflater;
        @LayoutRes
        private final int mResource;
        private String[] Data;

        public CustomAdapter(@NonNull Context context, @LayoutRes int resource, @NonNull String[] objects) {
            super(context, resource, 0, objects);
            mInflater = LayoutInflater.from(context);
            mResource = resource;
            Data = objects;
        }

        @Override
        public View getDropDownView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            final View view = createItemView(position, convertView, parent);
            // Alternate row background colours
            if (position % 2 == 0) {
                view.setBackgroundResource(R.color.colorListV2);
            } else {
                view.setBackgroundResource(R.color.colorListV);
            }
            return view;
        }

        @Override
        @NonNull
        public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            return createItemView(position, convertView, parent);
        }

        private View createItemView(int position, View convertView, ViewGroup parent) {
            final String Item = Data[position];
            // Passing the parent with false applies its layout params without attaching the view,
            // since the spinner adds the row itself.
            View view = mInflater.inflate(mResource, parent, false);
            TextView Text = view.findViewById(R.id.deviceText);
            Text.setText(Item);
            return view;
        }
    }

    /**
     * Copies the form values at construction so the background thread reads no views. onPreExecute
     * shows progress, doInBackground calls the API or builds an offline status, and onPostExecute
     * acts on "status". onPostExecute and both onCancelled methods hide progress and clear
     * objSaveDetails, so the form can be submitted again.
     */
    private class SaveDetailsTask extends AsyncTask<Void, Void, JSONObject> {
        String username, password, countryCode, fname, lname, mobile, email, country, state;
        /**
         * Used only to build the offline result with status "-5".
         */
        JSONObject json;

        SaveDetailsTask(String username, String fname, String lname, String password, String mobile, String email, String country,String countryCode, String state) {
            this.username = username;
            this.fname = fname;
            this.lname = lname;
            this.password = password;
            this.mobile = mobile;
            this.email = email;
            this.country = country;
            this.state = state;
            this.countryCode = countryCode;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgress(true);
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            super.onPostExecute(result);
            showProgress(false);
            // Cleared before the result is handled, so after any failure status the next tap can
            // start a new request.
            objSaveDetails = null;
            try {
                // A null result makes getString throw. The catch prints the trace and shows an
                // error toast.
                if (result.getString("status").equalsIgnoreCase("1")) {
                    session.setKeyName(fname);
                    session.setKeyMobile(mobile);
                    session.setKeyEmail(email);
                    // Marks registration details as done and stores the country abbreviation, not
                    // the display name, as the session country.
                    session.setKeyCheckRegisterDetails(false);
                    session.setKeyCountry(countryCode);

                    Toast.makeText(getBaseContext(), "Details Saved Successfully.", Toast.LENGTH_SHORT).show();
                    Intent intent = new Intent(getApplicationContext(), DashboardActivity.class);
                    intent.putExtra("login", 1);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    finish();
                } else if (result.getString("status").equalsIgnoreCase("-5")) {
                    Toast.makeText(getBaseContext(), "No Connectivity!", Toast.LENGTH_SHORT).show();
                } else if (result.getString("status").equalsIgnoreCase("0")) {
                    Toast.makeText(getBaseContext(), "Token Is Expired!!!", Toast.LENGTH_SHORT).show();
                    session.logoutUser();
                    finish();
                } else {
                    Toast.makeText(getBaseContext(), "Error Occured!!! Please Try Again later.", Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(getBaseContext(), "Error Occured!!! Please Try Again later.", Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected JSONObject doInBackground(Void... params) {
            try {
                if (isOnline()) {
                    // The state is upper-cased here, while the country name was upper-cased in
                    // onCreate. Any exception from this call is caught below and null is returned,
                    // which onPostExecute turns into the generic error toast.
                    return objCOAPIFunction.FillDetailsRegister(username, fname, lname, password, mobile, email, country, state.toUpperCase(), countryCode);
                } else {
                    json = new JSONObject();
                    json.put("status", "-5");
                    return json;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            showProgress(false);
            objSaveDetails = null;
        }

        @Override
        protected void onCancelled(JSONObject result) {
            super.onCancelled(result);
            showProgress(false);
            objSaveDetails = null;
        }
    }
}
