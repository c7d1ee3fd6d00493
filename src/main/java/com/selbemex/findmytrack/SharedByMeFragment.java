/*
 * Lists, for the signed-in user, the vehicles they have shared with other users, and lets them
 * remove a share after a confirmation dialog. onCreateView calls LoadList, which posts the session
 * credentials. ArrangeSharedData merges the JSON reply into ArrShare, and CustomSharedDataAdapter
 * renders that same list. A row's delete button opens showPopUp, whose OK button calls
 * DeleteSharedItem; that posts the item id, clears ArrShare and calls LoadList again. The
 * fragment's methods share objToast, so only one message is on screen at a time. A status of 0 in
 * either reply stops both services, logs the session out and finishes the activity.
 */
package com.selbemex.findmytrack;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidnetworking.AndroidNetworking;
import androidnetworking.common.Priority;
import androidnetworking.error.ANError;
import androidnetworking.interfaces.JSONObjectRequestListener;

import com.selbemex.findmytrack.service.BackgroundService;
import com.selbemex.findmytrack.service.ForegroundService;
import com.selbemex.findmytrack.util.UtilityFunctions;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps ArrShare, adapterSharedData, objToast and popup as fields shared by the click handlers and
 * network callbacks, so any change to ArrShare needs notifyDataSetChanged or a new adapter before
 * the rows update.
 */
public class SharedByMeFragment extends Fragment {


    /**
     * Backing list for the adapter. The adapter holds this same instance, so it is cleared and
     * refilled in place and never replaced. Rows are matched by id through getSharedToMeItem.
     */
    ArrayList<ShareToMeItem> ArrShare = new ArrayList<ShareToMeItem>();
    ListView ShareListView;
    /**
     * Null until the first non-empty result and again after onDestroyView, so each use checks it
     * first.
     */
    CustomSharedDataAdapter adapterSharedData;
    /**
     * The single toast now on screen; each new message cancels it first, so messages replace each
     * other instead of queueing.
     */
    Toast objToast;
    UserSessionManager session;
    View rootView;
    View btnRefresh;
    View mProgressView;
    View noShareTextLayout;
    /**
     * Delete confirmation dialog; set back to null whenever one of its buttons dismisses it.
     */
    Dialog popup;

    public SharedByMeFragment() {
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
         // attachToRoot is false because the fragment manager adds the returned view to the
         // container itself.
         rootView = inflater.inflate(R.layout.shared_list_fragment, container, false);
        // Initialising Android Networking
        AndroidNetworking.initialize(getActivity().getApplicationContext());
        // Session Manager
        session = new UserSessionManager(getActivity().getApplicationContext());

        // The refresh button and progress bar come from the hosting activity's layout, not from
        // rootView, so the activity must contain both ids; showProgress switches between them.
        btnRefresh = getActivity().findViewById(R.id.btnRefresh);
        mProgressView = getActivity().findViewById(R.id.progressBar);

        noShareTextLayout = rootView.findViewById(R.id.noShareTextLayout);
        ShareListView= rootView.findViewById(R.id.ShareListView);

        btnRefresh.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                // The list is emptied before reloading because ArrangeSharedData only adds or
                // updates rows and never removes them; without this, shares the server no longer
                // returns would stay on screen.
                ArrShare.clear();
                if(adapterSharedData!=null)
                {
                    // ArrayAdapter.clear empties the same list and also notifies the ListView, so
                    // the old rows vanish before the reply arrives.
                    adapterSharedData.clear();
                }
                //Cancel Toast
                if (objToast != null)
                {
                    objToast.cancel();
                    objToast = null;
                }
                objToast = Toast.makeText(getContext(), "Refreshing...",
                        Toast.LENGTH_SHORT);
                objToast.show();
                LoadList();
            }
        });

        // Loads the list each time the view is created; the refresh button repeats this on demand.
        LoadList();
        return rootView;
    }

    /**
     * Posts the session's user id, registration id and token and passes the JSON reply to
     * ArrangeSharedData. A connectivity result other than 1 sends nothing, shows a toast and
     * leaves the current list as it is. The request is tagged sharedList so onDestroyView can
     * cancel it by tag.
     */
    private void LoadList()
    {
        if (UtilityFunctions.isOnline(getContext()) == 1) {

            // Hides the refresh button and shows the progress bar until one of the two callbacks
            // calls showProgress(false).
            showProgress(true);
            AndroidNetworking.post(FindMyTrack.getShareByMeList())
                    .addBodyParameter("userId", session.getKeyId())
                    .addBodyParameter("regId", session.getKeyRegId())
                    .addBodyParameter("token", session.getKeyToken())
                    .doNotCacheResponse()
                    .setTag("sharedList")
                    .setPriority(Priority.IMMEDIATE)
                    .build()
                    .getAsJSONObject(new JSONObjectRequestListener() {
                        @Override
                        public void onResponse(JSONObject response) {
                            showProgress(false);
                            ArrangeSharedData(response);
                        }

                        @Override
                        public void onError(ANError error) {
                            Log.d("sharedList", "onResponse: " + error);
                            showProgress(false);

                            // A null response skips parsing but still runs the visibility step, so
                            // rows already in ArrShare stay visible and an empty list shows the
                            // empty-state layout.
                            ArrangeSharedData(null);
                            //Cancel Toast
                            if (objToast != null) {
                                objToast.cancel();
                                objToast = null;
                            }

                            objToast = Toast.makeText(getContext(), "Error Occured!!! Please Try Again later.",
                                    Toast.LENGTH_SHORT);
                            objToast.show();

                        }
                    });
        }
        else{
            //Cancel Toast
            if (objToast != null)
            {
                objToast.cancel();
                objToast = null;
            }

            objToast = Toast.makeText(getContext(), "No Connectivity!!!",
                    Toast.LENGTH_SHORT);
            objToast.show();
        }
    }

    /**
     * Merges a reply into ArrShare and then shows either the list or the empty layout. Status is
     * read as a string: 1 carries the data array, 0 means the token was rejected, and any other
     * value leaves listOfValues null so only the visibility step runs. A missing status throws and
     * lands in the outer catch, which shows the empty layout even if ArrShare has rows.
     */
    private void ArrangeSharedData(JSONObject response)
    {
       try
       {
            if (response != null)
            {
                JSONArray listOfValues = null;
                if(response.getString("status").equalsIgnoreCase("1"))
                {
                    // The data value must be present and its string form non-empty. If it exists
                    // but is not an array, getJSONArray throws and the outer catch shows the empty
                    // layout.
                    if(response.isNull("data")==false&&response.getString("data").length()>0)
                    {
                        listOfValues = response.getJSONArray("data");
                    }
                }
                else if(response.getString("status").equalsIgnoreCase("0"))
                {
                    //Cancel Toast
                    if (objToast != null) {
                        objToast.cancel();
                        objToast = null;
                    }

                    // Status 0: after this toast the running services are stopped, the session is
                    // logged out and the hosting activity is finished.
                    objToast = Toast.makeText(getContext(), "Token Is Expired!!!",
                            Toast.LENGTH_SHORT);
                    objToast.show();
                    // Stoping Forground Service
                    if (UtilityFunctions.isServiceRunning(ForegroundService.class, getActivity().getBaseContext())) {
                        // The foreground service is stopped with stopService, while the background
                        // one goes through UtilityFunctions.stopProcess.
                        getActivity().stopService(new Intent(getActivity().getBaseContext(), ForegroundService.class));
                    }

                    //Stopping Background Service
                    if (UtilityFunctions.isServiceRunning(BackgroundService.class, getActivity().getBaseContext())) {
                        UtilityFunctions.stopProcess(BackgroundService.class, getActivity().getBaseContext());
                    }
                    session.logoutUser();
                    getActivity().finish();
                }
                if (listOfValues != null)
                {
                    // Walks the array in server order; rows are appended in that order when their
                    // ids are new.
                    for (int i = 0; i < listOfValues.length(); i++)
                    {
                        JSONObject temp = listOfValues.getJSONObject(i);

                        if (temp != null)
                        {
                            // Entries with fewer than two keys are skipped, along with null
                            // entries.
                            if (temp.length() > 1)
                            {
                                // A per-entry try, so an entry missing device or userName is
                                // logged and skipped without losing the entries after it.
                                try
                                {
                                    if (temp.isNull("id") == false) {

                                        // The date is optional. created must be an object holding
                                        // a date string; if it is absent or shaped otherwise, date
                                        // stays empty and getView hides the date line for that
                                        // row.
                                        String date = "";
                                        try {
                                            if(temp.isNull("created") == false) {
                                                date = temp.getJSONObject("created").getString("date");
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            date = "";
                                        }
                                        // Matching by id turns a repeated id into an update, both
                                        // within one reply and across reloads that did not clear
                                        // the list. For example, two entries with id 7 leave one
                                        // row holding the second entry's device, userName and
                                        // date.
                                        ShareToMeItem obj = getSharedToMeItem(temp.getString("id"));
                                        if(obj == null) {
                                            ArrShare.add(new ShareToMeItem(temp.getString("id"),
                                                    temp.getString("device"),
                                                    temp.getString("userName"),
                                                    date));
                                        }
                                        else{
                                            obj.setDevice(temp.getString("device"));
                                            obj.setUser(temp.getString("userName"));
                                            obj.setDate(date);
                                        }
                                    }
                                }
                                catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }
            }
           try
           {
               // Runs after every reply, including null ones, so the visibility of the list and
               // the empty layout always follows the current size of ArrShare.
               if(!ArrShare.isEmpty()){
                   ShareListView.setVisibility(View.VISIBLE);
                   noShareTextLayout.setVisibility(View.GONE);
                   // The adapter is created once per view, on the first non-empty result. After
                   // that, notifyDataSetChanged is enough because the adapter reads the same list.
                   if (adapterSharedData == null) {
                       adapterSharedData = new CustomSharedDataAdapter(getActivity().getBaseContext(),0,ArrShare);
                       ShareListView.setAdapter(adapterSharedData);
                   }
                   else{
                       adapterSharedData.notifyDataSetChanged();
                   }
               }
               else{
                   ShareListView.setVisibility(View.GONE);
                   noShareTextLayout.setVisibility(View.VISIBLE);
               }
           }
           catch (Exception e){
               e.printStackTrace();
               // If the adapter step fails, the empty layout is shown in place of a list that may
               // be half-updated.
               ShareListView.setVisibility(View.GONE);
               noShareTextLayout.setVisibility(View.VISIBLE);
           }

       }
       catch (Exception e)
       {
           e.printStackTrace();
           ShareListView.setVisibility(View.GONE);
           noShareTextLayout.setVisibility(View.VISIBLE);
       }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The next onCreateView makes a new ListView, so the adapter is dropped and rebuilt on the
        // first non-empty result. ArrShare itself is kept, and the next load merges into it.
        adapterSharedData = null;
        // Cancels any running request by tag, then shuts the networking library down; onCreateView
        // initializes it again for the next view.
        if (AndroidNetworking.isRequestRunning("logOut")) {
            AndroidNetworking.cancel("logOut");
        }
        if (AndroidNetworking.isRequestRunning("sharedList")) {
            AndroidNetworking.cancel("sharedList");
        }

        if (AndroidNetworking.isRequestRunning("deleteShare")) {
            AndroidNetworking.cancel("deleteShare");
        }


        AndroidNetworking.shutDown();
    }

    /**
     * Inflates a new row on every getView call and ignores convertView. Rows alternate background
     * by position parity: position 0 gets colorListV2, position 1 gets colorListV, and so on.
     */
    public class CustomSharedDataAdapter extends ArrayAdapter<ShareToMeItem>{
        private Context context;
        /**
         * When built in ArrangeSharedData this is the fragment's own ArrShare, so fragment-side
         * clears and additions show up after a notify.
         */
        private List<ShareToMeItem> ArrShare;

        //constructor, call on creation
        public CustomSharedDataAdapter(Context context, int resource, ArrayList<ShareToMeItem> objects) {
            super(context, resource, objects);

            this.context = context;
            this.ArrShare = objects;
        }

        //called when rendering the list
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Final so the delete listener below captures this row's item and not a later
            // position.
            final ShareToMeItem sharedData = ArrShare.get(position);

            //get the inflater and inflate the XML layout for each item
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.share_to_me_item, null);

            TextView name = view.findViewById(R.id.name);
            TextView shareBy = view.findViewById(R.id.shareBy);
            TextView date = view.findViewById(R.id.date);
            ImageView btnDelete = view.findViewById(R.id.btnDelete);


            if(position % 2 != 0) {
                view.setBackgroundResource(R.color.colorListV);
            } else {
                view.setBackgroundResource(R.color.colorListV2);
            }

            name.setText("VEHICLE: " + sharedData.getDevice());
            shareBy.setText("TO: "+ String.valueOf(sharedData.getUser()).toUpperCase());
            // Empty dates come from entries without a usable created value; the view is hidden so
            // no bare prefix is shown.
            if (sharedData.getDate().length()>0)
            {
                date.setVisibility(View.VISIBLE);
                // The raw server date string goes to UtilityFunctions.getDateTime12hr for display.
                date.setText("ON: "+UtilityFunctions.getDateTime12hr(String.valueOf(sharedData.getDate())));
            }
            else
            {
                date.setVisibility(View.GONE);
            }

            btnDelete.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Only opens the confirmation dialog; the delete request is sent from its OK
                    // button.
                    showPopUp(sharedData.getId());

                }
            });

            return view;
        }

    }

    /**
     * Builds a confirmation dialog that cannot be cancelled, so the back key and taps outside it
     * do not close it; only its two buttons do. The dialog is shown only when online; offline it
     * is built but not shown, and a toast appears instead. Any exception while building it is
     * logged and no dialog appears.
     */
    protected void showPopUp(final String itemId){
        try {
            popup = new Dialog(getContext(), R.style.Theme_Dialog);
            popup.requestWindowFeature(Window.FEATURE_NO_TITLE);
            LayoutInflater layoutInflaterAndroid = LayoutInflater.from(getContext());
            View promptView = layoutInflaterAndroid.inflate(R.layout.dialog_confirm, null);
            popup.setCancelable(false);
            // A transparent window background lets the dialog_confirm layout supply its own shape
            // and colour.
            popup.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            popup.setContentView(promptView);
            Button btnok = promptView.findViewById(R.id.dialog_ok);
            Button btncancel = promptView.findViewById(R.id.dialog_cancel);

            btnok.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Connectivity is checked again here because it can change while the dialog is
                    // open. Offline, the dialog stays open so the user can retry or cancel.
                    if (UtilityFunctions.isOnline(getContext()) == 1) {
                        // The request starts before the dialog is dismissed; its callbacks act on
                        // the fragment's fields, not on the dialog.
                        DeleteSharedItem(itemId);
                        popup.dismiss();
                        popup = null;
                    }
                    else{
                        //Cancel Toast
                        if (objToast != null)
                        {
                            objToast.cancel();
                            objToast = null;
                        }

                        objToast = Toast.makeText(getContext(), "No Connectivity!!!",
                                Toast.LENGTH_SHORT);
                        objToast.show();
                    }
                }
            });

            btncancel.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Cancel always closes the dialog. Offline, a toast is also shown.
                    popup.dismiss();
                    popup = null;
                    if (UtilityFunctions.isOnline(getContext()) != 1) {
                        //Cancel Toast
                        if (objToast != null)
                        {
                            objToast.cancel();
                            objToast = null;
                        }

                        objToast = Toast.makeText(getContext(), "No Connectivity!!!",
                                Toast.LENGTH_SHORT);
                        objToast.show();
                    }
                }
            });

            if (UtilityFunctions.isOnline(getContext()) == 1) {

                popup.show();
            }
            else{
                //Cancel Toast
                if (objToast != null)
                {
                    objToast.cancel();
                    objToast = null;
                }

                objToast = Toast.makeText(getContext(), "No Connectivity!!!",
                        Toast.LENGTH_SHORT);
                objToast.show();
            }
        }
        catch (Exception e){e.printStackTrace();}
    }

    /**
     * Posts the share id with the session credentials. On status 1 it clears ArrShare and reloads,
     * which is the only way a removed row disappears, since merging never deletes. A network error
     * or an unreadable reply also clears and reloads, status 0 ends the session, and any other
     * status only shows a toast. A null reply just hides the progress bar.
     */
    private void DeleteSharedItem(String itemId)
    {
        if (UtilityFunctions.isOnline(getContext()) == 1) {

            // Like LoadList, this hides the refresh button while the request runs.
            showProgress(true);
            AndroidNetworking.post(FindMyTrack.getShareUserDeviceListDelete())
                    .addBodyParameter("userId", session.getKeyId())
                    .addBodyParameter("regId", session.getKeyRegId())
                    .addBodyParameter("token", session.getKeyToken())
                    .addBodyParameter("id", itemId)
                    .doNotCacheResponse()
                    .setTag("deleteShare")
                    .setPriority(Priority.IMMEDIATE)
                    .build()
                    .getAsJSONObject(new JSONObjectRequestListener() {
                        @Override
                        public void onResponse(JSONObject response) {
                            showProgress(false);

                            if (response != null) {
                                try {
                                    if (response.getString("status").equalsIgnoreCase("1")) {

                                        //Cancel Toast
                                        if (objToast != null) {
                                            objToast.cancel();
                                            objToast = null;
                                        }
                                        objToast = Toast.makeText(getContext(), "Vehicle Unshared Successfully.",
                                                Toast.LENGTH_SHORT);
                                        objToast.show();

                                        // Clearing and notifying before LoadList empties the
                                        // ListView at once, and then the reload refills it from
                                        // the server's current list.
                                        ArrShare.clear();
                                        if (adapterSharedData != null)
                                            adapterSharedData.notifyDataSetChanged();
                                        LoadList();

                                    } else if (response.getString("status").equalsIgnoreCase("0")) {
                                        //Cancel Toast
                                        if (objToast != null)
                                        {
                                            objToast.cancel();
                                            objToast = null;
                                        }

                                        objToast = Toast.makeText(getContext(), "Token Is Expired!!!",
                                                Toast.LENGTH_SHORT);
                                        objToast.show();
                                        // Stoping Forground Service
                                        if (UtilityFunctions.isServiceRunning(ForegroundService.class, getActivity().getBaseContext())) {
                                            getActivity().stopService(new Intent(getActivity().getBaseContext(), ForegroundService.class));
                                        }

                                        //Stopping Background Service
                                        if (UtilityFunctions.isServiceRunning(BackgroundService.class, getActivity().getBaseContext())) {
                                            UtilityFunctions.stopProcess(BackgroundService.class, getActivity().getBaseContext());
                                        }
                                        session.logoutUser();
                                        getActivity().finish();
                                    } else {
                                        //Cancel Toast
                                        if (objToast != null) {
                                            objToast.cancel();
                                            objToast = null;
                                        }
                                        objToast = Toast.makeText(getContext(), "Error Occurred. Please Try Again Later.",
                                                Toast.LENGTH_SHORT);
                                        objToast.show();
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    //Cancel Toast
                                    if (objToast != null) {
                                        objToast.cancel();
                                        objToast = null;
                                    }
                                    objToast = Toast.makeText(getContext(), "Error Occurred. Please Try Again Later.",
                                            Toast.LENGTH_SHORT);
                                    objToast.show();

                                    ArrShare.clear();
                                    if (adapterSharedData != null)
                                        adapterSharedData.notifyDataSetChanged();
                                    // An unreadable reply still reloads, so the list shows whether
                                    // the delete went through.
                                    LoadList();
                                }
                            }

                        }

                        @Override
                        public void onError(ANError error) {
                            Log.d("changeStatusRoute", "onResponse: " + error);
                            showProgress(false);
                            //Cancel Toast
                            if (objToast != null) {
                                objToast.cancel();
                                objToast = null;
                            }

                            objToast = Toast.makeText(getContext(), "Error Occured!!! Please Try Again later.",
                                    Toast.LENGTH_SHORT);
                            objToast.show();

                            ArrShare.clear();
                            if (adapterSharedData != null)
                                adapterSharedData.notifyDataSetChanged();
                            // After a failed request the list is reloaded from the server, so the
                            // rows reflect the server's current state and not a guess.
                            LoadList();

                        }
                    });
        }
        else{
            //Cancel Toast
            if (objToast != null)
            {
                objToast.cancel();
                objToast = null;
            }

            objToast = Toast.makeText(getContext(), "No Connectivity!!!",
                    Toast.LENGTH_SHORT);
            objToast.show();
        }
    }

    /**
     * Cross-fades the refresh button and the progress bar using the system short animation time.
     * Each view's visibility is set immediately and set again in onAnimationEnd, so it ends in the
     * requested state. Before HONEYCOMB_MR2 the visibility is switched without animation.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    private void showProgress(final boolean show) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            // The duration comes from the platform's config_shortAnimTime resource, so it follows
            // the device setting and is not hard-coded.
            int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

            btnRefresh.setVisibility(show ? View.GONE : View.VISIBLE);
            btnRefresh.animate().setDuration(shortAnimTime).alpha(
                    show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    btnRefresh.setVisibility(show ? View.GONE : View.VISIBLE);
                }
            });

            mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
            mProgressView.animate().setDuration(shortAnimTime).alpha(
                    show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
                }
            });
        } else {
            mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
            btnRefresh.setVisibility(show ? View.GONE : View.VISIBLE);
        }
    }


    /**
     * Returns the first item whose id equals devId ignoring case, or null when the list is empty
     * or nothing matches; for example, devId "AB" finds an item with id "ab". ArrangeSharedData
     * uses this to decide between adding and updating.
     */
    public ShareToMeItem getSharedToMeItem(String devId) {
        if(ArrShare == null) return null;
        if(ArrShare.isEmpty()) return null;


        for (ShareToMeItem item : ArrShare) {
            if(item.getId().equalsIgnoreCase(devId)) {
                return item;
            }
        }

        return null;
    }


}
