/*
 * Lets the user claim a one-time demo licence from a single button and, on success, switches the
 * app into tracking mode. onCreateView sets the button from the session. If a demo was already
 * taken, the button shows ACTIVATED or EXPIRED and is disabled. Otherwise a tap passes a
 * contact-verification check and opens a confirmation dialog. Confirming starts the AddDemoLicense
 * task: it calls the server in the background, and onPostExecute acts on the returned "status"
 * string. objAddDemo holds the running task and is cleared on every completion path, so only one
 * request runs at a time; onDestroyView cancels it and closes the dialog.
 */
package com.selbemex.findmytrack;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.res.ResourcesCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.Toast;

import com.selbemex.findmytrack.service.BackgroundService;
import com.selbemex.findmytrack.service.ForegroundService;
import com.selbemex.findmytrack.util.UtilityFunctions;

import org.json.JSONException;
import org.json.JSONObject;

public class AddLicenceFragment extends Fragment {

    /**
     * Confirmation dialog, kept so onDestroyView can dismiss it; it is set back to null after each
     * dismissal.
     */
    Dialog popupConfirm;
    View rootView;
    View mProgressView;
    UserSessionManager session;

    View btnRefresh;

    /**
     * The running demo request, or null when none is running; CreateDemoLicense refuses to start
     * another while this is set.
     */
    AddDemoLicense objAddDemo;

    Button demoButton;

    public AddLicenceFragment(){}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.add_license_fragment, container,false);
        popupConfirm = null;
        session = new UserSessionManager(getActivity().getApplicationContext());
        // The progress bar and refresh button are looked up in the host activity's view tree, not
        // in rootView, so they must exist in its layout; the refresh button stays hidden while
        // this screen shows.
        mProgressView = getActivity().findViewById(R.id.progressBar);
        btnRefresh = getActivity().findViewById(R.id.btnRefresh);
        btnRefresh.setVisibility(View.GONE);

        demoButton = rootView.findViewById(R.id.demoButton);
        // Once a demo has been claimed, the button only reports its state. It shows ACTIVATED
        // while the session holds a licence whose type matches the demo type, ignoring case, and
        // EXPIRED otherwise; either way it is disabled, so no second claim can start here.
        if(session.getDemoLicence()){
            if(session.getLicence() && session.getKeyLicenceType().equalsIgnoreCase(FindMyTrack.getDemoLicenceType())){
                demoButton.setText("ACTIVATED");
                demoButton.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.my_layout_back_green, null));
            } else {
                demoButton.setText("EXPIRED");
                demoButton.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.my_layout_back_red, null));
            }
            demoButton.setEnabled(false);
        }
        else {
            demoButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Both mobile and email must be verified before the dialog opens; if either is
                    // not, only a toast is shown.
                    if (session.getKeyVerifiedMobile() && session.getKeyVerifiedEmail())
                        showPopUpConfirm();
                    else
                        Toast.makeText(getActivity().getBaseContext().getApplicationContext(), "Please Verify Your Contact Details In Profile First.", Toast.LENGTH_SHORT).show();
                }
            });
        }
        return rootView;
    }

    private void CreateDemoLicense() {
        // Ignores repeat taps while a request runs; onPostExecute and both onCancelled callbacks
        // set objAddDemo back to null, which allows a new request.
        if(objAddDemo != null)
            return;
        // The thread pool executor lets this task run without queuing behind other AsyncTasks on
        // the default serial executor.
        objAddDemo = (AddDemoLicense) new AddDemoLicense().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    protected boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) getActivity().getSystemService(
                Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when there is no active network, which counts as
        // offline; a connection still being set up counts as online.
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // cancel(true) may interrupt the background call, and the cancellation callbacks then run
        // instead of onPostExecute, so no result is applied to a view that is gone.
        if (objAddDemo != null){
            objAddDemo.cancel(true);
            objAddDemo = null;
        }
        // Dismissing here keeps the dialog's window from outliving the fragment's view.
        if(popupConfirm != null){
            popupConfirm.dismiss();
            popupConfirm = null;
        }
        session = null;
    }

    protected void showPopUpConfirm(){
        try{

            popupConfirm = new Dialog(getActivity(),
                    R.style.Theme_Dialog);
            popupConfirm.requestWindowFeature(Window.FEATURE_NO_TITLE);
            LayoutInflater inflater = LayoutInflater.from(getActivity());
            View popupView = inflater.inflate(R.layout.dialog_confirm, null);
            // Not cancelable, so back presses and outside taps don't close it; only the two
            // buttons do.
            popupConfirm.setCancelable(false);
            popupConfirm.getWindow().setBackgroundDrawable(
                    new ColorDrawable(Color.TRANSPARENT));
            popupConfirm.setContentView(popupView);
            Button btnOk = popupView.findViewById(R.id.dialog_ok);
            Button btnCancel = popupView.findViewById(R.id.dialog_cancel);
            btnOk.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The dialog closes only after the task has been started; offline, it stays
                    // open and a toast is shown.
                    if(isOnline()) {
                        CreateDemoLicense();
                        popupConfirm.dismiss();
                        popupConfirm = null;
                    }
                    else
                        Toast.makeText(getActivity().getBaseContext(), "No Connectivity!",Toast.LENGTH_SHORT).show();
                }
            });
            btnCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Cancel is also gated on connectivity, so while offline neither button closes
                    // the dialog.
                    if(isOnline()) {
                        popupConfirm.dismiss();
                        popupConfirm = null;
                    }
                    else
                        Toast.makeText(getActivity().getBaseContext(), "No Connectivity!",Toast.LENGTH_SHORT).show();
                }
            });

            // Offline, the dialog is built but never shown, and only a toast appears.
            if(isOnline())
                popupConfirm.show();
            else
                Toast.makeText(getActivity().getBaseContext(), "No Connectivity!",Toast.LENGTH_SHORT).show();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Sends the demo licence request off the main thread and applies the server's answer on it,
     * reading and writing mProgressView, demoButton and objAddDemo of the enclosing fragment.
     */
    private class AddDemoLicense extends AsyncTask<Void, Void, JSONObject> {
        CommonAPIFunctions objCOAPIFunction;
        JSONObject json1 = null;
        /**
         * Its own session instance, separate from the fragment's field, so onDestroyView clearing
         * that field does not affect these callbacks.
         */
        UserSessionManager session;

        String mobileDetail;

        AddDemoLicense() {
            objCOAPIFunction = new CommonAPIFunctions(getActivity().getApplicationContext());
            session = new UserSessionManager(getActivity().getApplicationContext());
            // Device label sent with the request; for example MANUFACTURER "samsung" and MODEL
            // "sm-g960f" give "SAMSUNG SM-G960F".
            mobileDetail = Build.MANUFACTURER.toUpperCase() + " " + Build.MODEL.toUpperCase();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mProgressView.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            mProgressView.setVisibility(View.GONE);
            objAddDemo = null;
            session = null;
            objCOAPIFunction = null;
        }

        @Override
        protected void onCancelled(JSONObject result) {
            // AsyncTask's default onCancelled(result) calls onCancelled(), so this super call also
            // runs the no-argument cleanup; running it twice is harmless because each step only
            // hides a view or nulls a field.
            super.onCancelled(result);
            mProgressView.setVisibility(View.GONE);
            objAddDemo = null;
            session = null;
            objCOAPIFunction = null;
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            super.onPostExecute(result);
            mProgressView.setVisibility(View.GONE);
            // Cleared first, so a later tap can start a new request whichever branch follows.
            objAddDemo = null;
            objCOAPIFunction = null;
            try {
                if(result != null) {
                    // Status "0" stops both tracking services if they are running, logs the user
                    // out and closes the host activity.
                    if (result.getString("status").equalsIgnoreCase("0")) {
                        Toast.makeText(getActivity().getBaseContext().getApplicationContext(), "Token Is Expired!!!", Toast.LENGTH_SHORT).show();
                        if(UtilityFunctions.isServiceRunning(ForegroundService.class,getActivity().getBaseContext()))
                            getActivity().stopService(new Intent(getActivity().getBaseContext(),ForegroundService.class));
                        if(UtilityFunctions.isServiceRunning(BackgroundService.class,getActivity().getBaseContext()))
                            UtilityFunctions.stopProcess(BackgroundService.class,getActivity().getBaseContext());
                        session.logoutUser();
                        getActivity().finish();
                    } else if (result.getString("status").equalsIgnoreCase("1")) {
                        Toast.makeText(getActivity().getBaseContext(), "Licence Activated Successfully.", Toast.LENGTH_SHORT).show();

                        demoButton.setText("ACTIVATED");
                        demoButton.setEnabled(false);
                        demoButton.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.my_layout_back_green, null));

                        // Expiry is read as data.expiry.date. If expiry is not an object, the
                        // inner catch leaves licenceExpiry null; a missing expiry or data key
                        // makes the getter throw, and the outer catch then skips the rest of this
                        // branch.
                        JSONObject json = result.getJSONObject("data");
                        String licenceExpiry = null;
                        if(json.getString("expiry") != null){
                            try{
                                JSONObject itemObject = json.getJSONObject("expiry");
                                if(itemObject != null)
                                    licenceExpiry = itemObject.getString("date");
                            }catch (Exception e){
                                e.printStackTrace();
                            }
                        }
                        // The session records the licence, its end date (possibly null) and its
                        // type before any service starts.
                        session.setLicence(true);
                        session.setKeyLicenceEnd(licenceExpiry);
                        session.setKeyLicenceType(json.getString("licenceType"));

                        Toast.makeText(getActivity().getBaseContext(), "Starting To Upload Location Details", Toast.LENGTH_SHORT).show();

                        // Both services are handled the same way. If a service's upload flag is
                        // set and it is running, it is stopped; it is then started if not running
                        // and its flag is set to true, so a running instance gets restarted.
                        if(session.getUploadToServerFore() && UtilityFunctions.isServiceRunning(ForegroundService.class,getActivity().getBaseContext()))
                            getActivity().stopService(new Intent(getActivity().getBaseContext(),ForegroundService.class));
                        if(!UtilityFunctions.isServiceRunning(ForegroundService.class,getActivity().getBaseContext())){
                            Intent i = new Intent(getActivity().getBaseContext(),ForegroundService.class);
                            getActivity().startService(i);
                            session.setUploadToServerFore(true);
                        }

                        if (session.getUploadToServerBack() && UtilityFunctions.isServiceRunning(BackgroundService.class,getActivity().getBaseContext()))
                            UtilityFunctions.stopProcess(BackgroundService.class,getActivity().getBaseContext());
                        if(!UtilityFunctions.isServiceRunning(BackgroundService.class,getActivity().getBaseContext())){
                            Intent i = new Intent(getActivity().getBaseContext(),BackgroundService.class);
                            getActivity().startService(i);
                            session.setUploadToServerBack(true);
                        }

                        // Opens the dashboard with the extra login=1. CLEAR_TOP with NEW_TASK
                        // drops the activities above it, and then this host activity finishes.
                        Intent i = new Intent(getActivity(),DashboardActivity.class);
                        i.putExtra("login",1);
                        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(i);
                        getActivity().finish();
                    } else if (result.getString("status").equalsIgnoreCase("-5")){
                        Toast.makeText(getActivity().getApplicationContext(), "No Connectivity!!!", Toast.LENGTH_SHORT).show();
                    } else if (result.getString("status").equalsIgnoreCase("-2")){
                        Toast.makeText(getActivity().getApplicationContext(), "Licence Already Used!!!", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(getActivity().getApplicationContext(), "Error Occured. Please Try Again Later!!!", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(getActivity().getApplicationContext(), "Error Occured. Please Try Again Later!!!", Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // The task's session is released only after every branch has used it.
            session = null;
        }

        @Override
        protected JSONObject doInBackground(Void... params) {
            try{
                if(isOnline()) {
                    try {
                        // If the API call throws, json1 stays null and onPostExecute shows the
                        // generic error.
                        json1 = objCOAPIFunction.AddDemoLicenseFor(mobileDetail);
                        // Runs after the licence call on the same background thread; its return
                        // value is not used here.
                        objCOAPIFunction.getServerDetails();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    // "-5" is the offline status handled in onPostExecute
                    json1 = new JSONObject();
                    json1.put("status","-5");
                }
                return json1;
            } catch(Exception e){
                e.printStackTrace();
            }
            // Reached only if building the offline status object throws.
            return null;
        }
    }
}
