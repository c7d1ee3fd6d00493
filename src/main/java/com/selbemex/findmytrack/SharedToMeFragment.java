/*
 * Shows the vehicles other users have shared with the signed-in user, and lets the user remove a
 * share. LoadList posts the session's user id, registration id and token, and passes the JSON
 * reply to ArrangeSharedData. ArrangeSharedData merges the reply into ArrShare, which
 * CustomSharedDataAdapter displays directly. A row's delete icon opens showPopUp, whose OK button
 * calls DeleteSharedItem; after a delete the list is emptied and LoadList runs again. Any reply
 * with status "0" stops the tracking services, logs the session out and finishes the host
 * activity. objToast is shared so only one toast is on screen at a time.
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

public class SharedToMeFragment extends Fragment {
    View rootView;
    /**
     * The refresh button and the progress spinner live in the host activity's layout, not this
     * fragment's, so onCreateView looks them up through getActivity().
     */
    View btnRefresh, mProgressView;
    View noShareTextLayout;
    ListView ShareListView;
    Dialog popup;
    /**
     * The toast currently showing, if any. Every message path cancels it before making a new one,
     * so rapid messages replace each other instead of queueing.
     */
    Toast objToast;
    UserSessionManager session;
    CustomSharedDataAdapter adapterSharedData;
    /**
     * Backing list for the list view. The adapter is built on this same list object, so changes
     * here appear after notifyDataSetChanged without rebuilding the adapter.
     */
    ArrayList<ShareToMeItem> ArrShare = new ArrayList<>();

    public SharedToMeFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.shared_list_fragment, container,
                false);
        // The networking client is set up again each time a view is made, because onDestroyView
        // shuts it down.
        AndroidNetworking.initialize(getActivity().getApplicationContext());
        session = new UserSessionManager(getActivity().getApplicationContext());
        btnRefresh = getActivity().findViewById(R.id.btnRefresh);
        mProgressView = getActivity().findViewById(R.id.progressBar);
        noShareTextLayout = rootView.findViewById(R.id.noShareTextLayout);

        ShareListView = rootView.findViewById(R.id.ShareListView);

        btnRefresh.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // Empties the data before reloading, so the reply rebuilds the rows instead of
                // merging into stale ones. The adapter's clear() works on the same backing list.
                ArrShare.clear();
                if (adapterSharedData != null)
                    adapterSharedData.clear();
                if (objToast != null) {
                    objToast.cancel();
                    objToast = null;
                }
                objToast = Toast.makeText(getContext(), "Refreshing...", Toast.LENGTH_SHORT);
                objToast.show();
                LoadList();
            }
        });

        // Loads the list as soon as the view exists; the reply may arrive after this method has
        // returned the view.
        LoadList();

        return rootView;
    }


    /**
     * Fetches the shared-to-me list when isOnline reports 1. Otherwise it only shows a toast,
     * leaving both the current rows and the spinner unchanged.
     */
    private void LoadList() {
        if (UtilityFunctions.isOnline(getContext()) == 1) {
            showProgress(true);

            // The tag "sharedList" lets onDestroyView cancel this request if the view goes away
            // first.
            AndroidNetworking.post(FindMyTrack.getShareToMeList())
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

                        // On a network or parse failure, passing null to ArrangeSharedData skips
                        // parsing but still sets list-or-empty-text visibility from whatever
                        // ArrShare already holds.
                        @Override
                        public void onError(ANError anError) {
                            Log.d("sharedList", "onResponse: " + anError);
                            showProgress(false);
                            ArrangeSharedData(null);
                            if (objToast != null) {
                                objToast.cancel();
                                objToast = null;
                            }
                            objToast = Toast.makeText(getContext(), "Error Occured!!! Please Try Again later.", Toast.LENGTH_SHORT);
                            objToast.show();
                        }
                    });

        } else {
            if (objToast != null) {
                objToast.cancel();
                objToast = null;
            }
            objToast = Toast.makeText(getContext(), "No Connectivity!!!", Toast.LENGTH_SHORT);
            objToast.show();

        }

    }

    /**
     * Reads the reply and updates ArrShare, then shows either the list or the "no shares" layout.
     * Status "1" supplies rows from "data". Status "0" means the token has expired and logs out.
     * Any other status adds no rows, so an empty ArrShare ends with the empty-text layout. An
     * exception anywhere falls through to showing the empty text.
     */
    private void ArrangeSharedData(JSONObject objJSON) {

        try {

            if (objJSON != null) {

                JSONArray arrayShareList = null;
                if (objJSON.getString("status").equalsIgnoreCase("1")) {

                    // getString coerces an array to its JSON text. An empty-string "data" is
                    // therefore skipped, while an empty array passes and simply yields no rows.
                    if (!objJSON.isNull("data") && objJSON.getString("data").length() > 0) {
                        arrayShareList = objJSON.getJSONArray("data");
                    }

                } else if (objJSON.getString("status").equalsIgnoreCase("0")) {

                    if (objToast != null) {
                        objToast.cancel();
                        objToast = null;
                    }
                    objToast = Toast.makeText(getContext(), "Token Is Expired!!!", Toast.LENGTH_SHORT);
                    objToast.show();
                    // Before logging out, both tracking services are stopped if running: the
                    // foreground one by stopService and the background one through
                    // UtilityFunctions.stopProcess.
                    if (UtilityFunctions.isServiceRunning(ForegroundService.class, getActivity().getBaseContext())) {
                        getActivity().stopService(new Intent(getActivity().getBaseContext(), ForegroundService.class));
                    }
                    if (UtilityFunctions.isServiceRunning(BackgroundService.class, getActivity().getBaseContext())) {
                        UtilityFunctions.stopProcess(BackgroundService.class, getActivity().getBaseContext());
                    }
                    session.logoutUser();
                    // Finishing the activity ends this screen, but the rest of the method still
                    // runs afterwards.
                    getActivity().finish();

                }
                // looping through all shared items
                if (arrayShareList != null) {
                    for (int i = 0; i < arrayShareList.length(); i++) {
                        JSONObject objSharedItem = arrayShareList.getJSONObject(i);

                        // Entries with one field or fewer are skipped. Each entry has its own try
                        // block, so one malformed entry does not drop the others.
                        if (objSharedItem != null && objSharedItem.length() > 1) {
                            try {

                                if (!objSharedItem.isNull("id")) {
                                    String strDate = "";

                                    // The date sits nested as created.date. If it is missing or
                                    // malformed, strDate stays empty and the adapter hides the
                                    // date line for that row.
                                    try {

                                        if (!objSharedItem.isNull("created") ) {
                                            JSONObject objCreatedDate = objSharedItem.getJSONObject("created");
                                            strDate = objCreatedDate.getString("date");

                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        strDate = "";
                                    }

                                    // Merges by id, matched case-insensitively. Example: a reply
                                    // holding id "7" with device "A" and then id "7" with device
                                    // "B" gives one row showing device "B".
                                    ShareToMeItem objSharedData = getSharedToMeItem(objSharedItem.getString("id"));

                                    // A new item needs string values for "device" and "userName".
                                    // If either is missing, the exception skips this entry only.
                                    if (objSharedData == null)
                                        ArrShare.add(
                                                new ShareToMeItem(objSharedItem.getString("id"),
                                                        objSharedItem.getString("device"),
                                                        objSharedItem.getString("userName"),
                                                        strDate));
                                    else {

                                        objSharedData.setDevice(objSharedItem.getString("device"));
                                        objSharedData.setUser(objSharedItem.getString("userName"));
                                        objSharedData.setDate(strDate);
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }

            try {
                if (!ArrShare.isEmpty()) {
                    ShareListView.setVisibility(View.VISIBLE);
                    noShareTextLayout.setVisibility(View.GONE);
                    // The adapter is built once per view and then reused; onDestroyView nulls it,
                    // so a new view gets a fresh adapter bound to its new ListView.
                    if (adapterSharedData == null) {
                        adapterSharedData = new CustomSharedDataAdapter(getActivity()
                                .getBaseContext(), 0, ArrShare);
                        ShareListView.setAdapter(adapterSharedData);
                    } else {

                        adapterSharedData.notifyDataSetChanged();
                    }
                } else {
                    ShareListView.setVisibility(View.GONE);
                    noShareTextLayout.setVisibility(View.VISIBLE);
                }
            } catch (Exception e) {
                e.printStackTrace();
                ShareListView.setVisibility(View.GONE);
                noShareTextLayout.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            // Reached when "status" is missing or the data array cannot be read. The screen shows
            // the empty text and keeps whatever ArrShare already holds.
            e.printStackTrace();
            ShareListView.setVisibility(View.GONE);
            noShareTextLayout.setVisibility(View.VISIBLE);
        }

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dropping the adapter makes the next ArrangeSharedData create one for the new ListView
        // instead of notifying an adapter tied to the destroyed view.
        adapterSharedData = null;

        // Pending requests are cancelled by tag so their callbacks do not touch views that no
        // longer exist; the client is then shut down.
        if(AndroidNetworking.isRequestRunning("logOut"))
            AndroidNetworking.cancel("logOut");
        if(AndroidNetworking.isRequestRunning("sharedList"))
            AndroidNetworking.cancel("sharedList");
        if(AndroidNetworking.isRequestRunning("deleteShare"))
            AndroidNetworking.cancel("deleteShare");
        AndroidNetworking.shutDown();
    }


    /**
     * Builds a confirmation dialog for removing the share with this id, and shows it only when
     * online. Failures while building it are printed and no dialog appears.
     */
    protected void showPopUp(final String itemId) {

        try {

            popup = new Dialog(getContext(), R.style.Theme_Dialog);
            popup.requestWindowFeature(Window.FEATURE_NO_TITLE);

            View v = LayoutInflater.from(getContext()).inflate(
                    R.layout.dialog_confirm, null);

            // Not cancelable, so only the two buttons can close it.
            popup.setCancelable(false);

            // A transparent background lets the custom layout draw its own shape.
            popup.getWindow().setBackgroundDrawable(new ColorDrawable(0));
            popup.setContentView(v);

            Button DialogOK = v.findViewById(R.id.dialog_ok);
            Button DialogCancel = v.findViewById(R.id.dialog_cancel);

            DialogOK.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {

                    // When offline, OK keeps the dialog open and shows a toast, so the user can
                    // retry or cancel.
                    if (UtilityFunctions.isOnline(getContext()) == 1) {
                        DeleteSharedItem(itemId);
                        popup.dismiss();
                        popup = null;
                    } else {
                        if (objToast != null) {
                            objToast.cancel();
                            objToast = null;
                        }
                        objToast = Toast.makeText(getContext(), "No Connectivity!!!", Toast.LENGTH_SHORT);
                        objToast.show();

                    }

                }
            });

            DialogCancel.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    // Cancel always dismisses. When offline it also shows the no-connectivity
                    // toast.
                    if (UtilityFunctions.isOnline(getContext()) == 1) {
                        popup.dismiss();
                        popup = null;
                    } else {
                        if (objToast != null) {
                            objToast.cancel();
                            objToast = null;
                        }
                        objToast = Toast.makeText(getContext(), "No Connectivity!!!", Toast.LENGTH_SHORT);
                        objToast.show();
                        popup.dismiss();
                        popup = null;
                    }

                }
            });

            if (UtilityFunctions.isOnline(getContext()) == 1) {
                popup.show();

            } else {
                if (objToast != null) {
                    objToast.cancel();
                    objToast = null;
                }
                objToast = Toast.makeText(getContext(), "No Connectivity!!!", Toast.LENGTH_SHORT);
                objToast.show();

            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Posts the removal of one share, identified by the same session fields plus the item id.
     * Status "1" empties the list and reloads it. Status "0" logs out as in ArrangeSharedData. Any
     * other status shows an error and leaves the rows unchanged. A parse exception or network
     * error also empties the list and reloads, so the screen reflects the server's state.
     */
    private void DeleteSharedItem(final String itemId) {
        if (UtilityFunctions.isOnline(getContext()) == 1) {
            showProgress(true);
            AndroidNetworking.post(FindMyTrack.getShareDeviceListDelete())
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
                        public void onResponse(JSONObject objJSON) {

                            showProgress(false);

                            if (objJSON != null) {
                                try {

                                    if (objJSON.getString("status").equalsIgnoreCase("1")) {
                                        if (objToast != null) {
                                            objToast.cancel();
                                            objToast = null;
                                        }
                                        objToast = Toast.makeText(getContext(), "Vehicle Unshared Successfully.", Toast.LENGTH_SHORT);
                                        objToast.show();
                                        // Emptying and notifying first shows a blank list until
                                        // LoadList's reply refills it, so the removed row never
                                        // lingers.
                                        ArrShare.clear();
                                        if (adapterSharedData != null)
                                            adapterSharedData.notifyDataSetChanged();
                                        LoadList();

                                    } else if (objJSON.getString("status").equalsIgnoreCase("0")) {


                                        if (objToast != null) {
                                            objToast.cancel();
                                            objToast = null;
                                        }
                                        objToast = Toast.makeText(getContext(), "Token Is Expired!!!", Toast.LENGTH_SHORT);
                                        objToast.show();
                                        if (UtilityFunctions.isServiceRunning(ForegroundService.class, getActivity().getBaseContext())) {
                                            getActivity().stopService(new Intent(getActivity().getBaseContext(), ForegroundService.class));
                                        }
                                        if (UtilityFunctions.isServiceRunning(BackgroundService.class, getActivity().getBaseContext())) {
                                            UtilityFunctions.stopProcess(BackgroundService.class, getActivity().getBaseContext());
                                        }
                                        session.logoutUser();
                                        getActivity().finish();


                                    } else {
                                        // An unrecognised status does not reload, so the removed
                                        // item stays visible.
                                        if (objToast != null) {
                                            objToast.cancel();
                                            objToast = null;
                                        }
                                        objToast = Toast.makeText(getContext(), "Error Occurred. Please Try Again Later.", Toast.LENGTH_SHORT);
                                        objToast.show();

                                    }


                                } catch (Exception e) {

                                    e.printStackTrace();
                                    if (objToast != null) {
                                        objToast.cancel();
                                        objToast = null;
                                    }
                                    objToast = Toast.makeText(getContext(), "Error Occurred. Please Try Again Later.", Toast.LENGTH_SHORT);
                                    objToast.show();
                                    ArrShare.clear();
                                    if (adapterSharedData != null)
                                        adapterSharedData.notifyDataSetChanged();
                                    LoadList();

                                }
                            }
                        }

                        @Override
                        public void onError(ANError anError) {
                            Log.d("changeStatusRoute", "onResponse: " + anError);
                            showProgress(false);
                            if (objToast != null) {
                                objToast.cancel();
                                objToast = null;
                            }
                            objToast = Toast.makeText(getContext(), "Error Occured!!! Please Try Again later.", Toast.LENGTH_SHORT);
                            objToast.show();

                            // On a network failure the list is still reloaded, because the server
                            // may have completed the delete.
                            ArrShare.clear();
                            if (adapterSharedData != null)
                                adapterSharedData.notifyDataSetChanged();
                            LoadList();

                        }
                    });

        } else {
            if (objToast != null) {
                objToast.cancel();
                objToast = null;
            }
            objToast = Toast.makeText(getContext(), "No Connectivity!!!", Toast.LENGTH_SHORT);
            objToast.show();


        }
    }


    /**
     * Swaps the refresh button and the spinner. With show set to true, the button fades to alpha 0
     * and is GONE while the spinner fades to alpha 1 and is VISIBLE. With show set to false the
     * reverse happens.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    private void showProgress(final boolean show) {
        // On Honeycomb MR2 we have the ViewPropertyAnimator APIs, which allow
        // for very easy animations. If available, use these APIs to fade-in
        // the progress spinner.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            int shortAnimTime = getResources().getInteger(
                    android.R.integer.config_shortAnimTime);

            // Visibility is set both before the fade and again in onAnimationEnd, so the final
            // state holds even if another call's animation was interrupted.
            btnRefresh.setVisibility(show ? View.GONE : View.VISIBLE);
            btnRefresh.animate().setDuration(shortAnimTime)
                    .alpha(show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    btnRefresh.setVisibility(show ? View.GONE
                            : View.VISIBLE);
                }
            });

            mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
            mProgressView.animate().setDuration(shortAnimTime)
                    .alpha(show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    mProgressView.setVisibility(show ? View.VISIBLE
                            : View.GONE);
                }
            });
        } else {
            // The ViewPropertyAnimator APIs are not available, so simply show
            // and hide the relevant UI components.
            mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
            btnRefresh.setVisibility(show ? View.GONE : View.VISIBLE);
        }
    }


    /**
     * Linear search of ArrShare for an id, compared case-insensitively. It returns null when the
     * list is empty or nothing matches, which ArrangeSharedData treats as a new item.
     */
    public ShareToMeItem getSharedToMeItem(String itemID) {
        if (ArrShare != null && !ArrShare.isEmpty()) {
            for (ShareToMeItem objSharedItem : ArrShare) {
                if (objSharedItem.getId().equalsIgnoreCase(itemID)) {
                    return objSharedItem;
                }
            }
            return null;
        }
        return null;

    }

    /**
     * Adapter that draws each shared vehicle as a row with its device, its sharer and an optional
     * date, plus a delete icon.
     */
    public class CustomSharedDataAdapter extends ArrayAdapter<ShareToMeItem> {
        private Context context;
        private List<ShareToMeItem> ArrShare;

        public CustomSharedDataAdapter(Context context, int resource,
                                       ArrayList<ShareToMeItem> sharedDataArr) {
            super(context, resource, sharedDataArr);

            this.context = context;
            // Holds the fragment's ArrShare list itself, so position lookups in getView see every
            // merge and clear.
            this.ArrShare = sharedDataArr;

        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final ShareToMeItem sharedData = ArrShare.get(position);
            LayoutInflater mInflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // A new row is inflated for every position and convertView is not reused.
            View item = mInflater.inflate(R.layout.share_to_me_item, null);
            TextView textViewName = item.findViewById(R.id.name);
            TextView textViewShareBy = item.findViewById(R.id.shareBy);
            TextView textViewDate = item.findViewById(R.id.date);
            ImageView btnDelete = item.findViewById(R.id.btnDelete);
            // Alternates row colours: odd positions get colorListV, even positions get
            // colorListV2. For example, position 3 gets colorListV.
            if (position % 2 != 0) {
                item.setBackgroundResource(R.color.colorListV);
            } else
                item.setBackgroundResource(R.color.colorListV2);

            textViewName.setText("VEHICLE: " + sharedData.getDevice());
            textViewShareBy.setText("BY: " + String.valueOf(sharedData.getUser()).toUpperCase());
            // An empty date, set when "created" was missing or unreadable, hides the date line
            // instead of formatting an empty string.
            if (sharedData.getDate().length() > 0) {
                textViewDate.setVisibility(View.VISIBLE);
                textViewDate.setText("ON: " + UtilityFunctions.getDateTime12hr(String.valueOf(sharedData.getDate())));
            } else
                textViewDate.setVisibility(View.GONE);

            btnDelete.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    // The id is captured per row, so the dialog targets the item that was tapped.
                    showPopUp(sharedData.getId());
                }
            });

            return item;

        }
    }
}
