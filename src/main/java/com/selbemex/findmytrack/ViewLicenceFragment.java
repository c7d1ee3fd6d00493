/*
 * Shows the user's licences in a list. onCreateView gathers views, some from the host activity's
 * layout, and starts a GetLicenceList AsyncTask; the refresh button clears the list and starts
 * another. The task fetches licences through CommonAPIFunctions on a worker thread and appends
 * them to the shared ArrLicences. onPostExecute then shows the list or the empty-state text. A
 * status of "0" instead stops the tracking services, logs the session out and finishes the
 * activity. objGetLicence allows only one fetch at a time and is cleared when the task finishes or
 * is cancelled, and in onDestroyView.
 */
package com.selbemex.findmytrack;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.res.ResourcesCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.selbemex.findmytrack.service.BackgroundService;
import com.selbemex.findmytrack.service.ForegroundService;
import com.selbemex.findmytrack.util.UtilityFunctions;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * This class ViewLicenceFragment is used for show the licence related information
 */

public class ViewLicenceFragment extends Fragment {
    /**
     * The task appends to this list on a worker thread, and the adapter reads it on the UI thread.
     * The same instance is passed to the adapter, so notifyDataSetChanged shows entries added
     * later.
     */
    ArrayList<LicencesItem> ArrLicences;

    ListView licenceListView;
    UserSessionManager session;
    /**
     * Created lazily on the first non-empty result. It is reset to null in onCreateView, so a
     * recreated view gets a new adapter bound to its new ListView.
     */
    LicenceArrayAdapter adapter = null;
    /**
     * Non-null while a fetch is in progress. GetLicenceFunction checks it to avoid starting
     * overlapping requests.
     */
    GetLicenceList objGetLicence;

    View rootView, noLicenceText, mProgressView, btnRefresh;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.view_license_fragment, container, false);
        // initialize the licence list
        ArrLicences = new ArrayList<LicencesItem>();
        adapter = null;

        session = new UserSessionManager(getActivity().getApplicationContext());
        // The progress bar and refresh button come from the activity's layout, not rootView, so
        // the activity must contain R.id.progressBar and R.id.btnRefresh.
        mProgressView = getActivity().findViewById(R.id.progressBar);
        licenceListView = rootView.findViewById(R.id.licenceListView);
        noLicenceText = rootView.findViewById(R.id.noLicenceText);
        mProgressView = getActivity().findViewById(R.id.progressBar);
        btnRefresh = getActivity().findViewById(R.id.btnRefresh);
        //listener to the refresh button click
        btnRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The list is cleared so results are not appended to the old ones. If a fetch is
                // already running, GetLicenceFunction starts no new task, and the running one
                // fills the cleared list.
                ArrLicences.clear();
                Toast.makeText(getActivity().getBaseContext(), "Refreshing The Licences.", Toast.LENGTH_SHORT).show();
                GetLicenceFunction();
            }
        });
        GetLicenceFunction();
        return rootView;
    }

    private void GetLicenceFunction() {
        if (objGetLicence != null) {
            return;
        }
        // THREAD_POOL_EXECUTOR runs the task in parallel with other AsyncTasks rather than
        // queueing it on the serial default executor. The cast is needed because executeOnExecutor
        // returns the generic AsyncTask type.
        objGetLicence = (GetLicenceList) new GetLicenceList().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }


    /**
     * Shows the progress UI and hides the refresh button.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    private void showProgress(final boolean show) {
        int animTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

        // Visibility is set both before the fade and in onAnimationEnd, so the button ends GONE or
        // VISIBLE as requested once the alpha animation completes.
        btnRefresh.setVisibility(show ? View.GONE : View.VISIBLE);
        btnRefresh.animate().setDuration(animTime).alpha(
                show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                btnRefresh.setVisibility(show ? View.GONE : View.VISIBLE);
            }
        });
        mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
        mProgressView.animate().setDuration(animTime).alpha(
                show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
            }
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // cancel(true) may interrupt the worker thread. Nulling the field lets the next
        // onCreateView start a fresh fetch.
        if (objGetLicence != null) {
            objGetLicence.cancel(true);
            objGetLicence = null;
        }
    }

    /**
     * Renders one licence per row. The row shows its name and formatted start and end times, plus
     * a badge for expired or currently active licences.
     */
    class LicenceArrayAdapter extends ArrayAdapter<LicencesItem> {
        private Context context;
        private List<LicencesItem> ArrVehicle;

        public LicenceArrayAdapter(Context context, int resource, ArrayList<LicencesItem> objects) {
            super(context, resource, objects);
            this.context = context;
            this.ArrVehicle = objects;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            LicencesItem item = ArrVehicle.get(position);
            LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // A new row is inflated for every call; convertView is not reused.
            View view = mInflater.inflate(R.layout.view_licence_item, null);
            TextView license_name = view.findViewById(R.id.licenceName);
            TextView startDate = view.findViewById(R.id.startDate);
            TextView endDate = view.findViewById(R.id.endDate);
            TextView activateText = view.findViewById(R.id.activateText);

            // Rows alternate backgrounds, e.g. position 0 uses colorListV2 and position 1 uses
            // colorListV.
            if (position % 2 != 0) {
                view.setBackgroundResource(R.color.colorListV);
            } else {
                view.setBackgroundResource(R.color.colorListV2);
            }

            license_name.setText("LICENCE : " + item.getName());
            startDate.setText("START : " + UtilityFunctions.getDateTime12hr(item.getStart()+""));
            endDate.setText("END : " + UtilityFunctions.getDateTime12hr(item.getEnd()+""));

            // An expired flag of 1 shows a red EXPIRED badge. Otherwise the green "Activated"
            // badge appears only when both the name and the end value match, ignoring case, the
            // licence type and end stored in the session; any other row hides the badge.
            if (item.getExpired() == 1) {
                activateText.setVisibility(View.VISIBLE);
                activateText.setText("EXPIRED");
                activateText.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.my_layout_back_red, null));
            } else {
                if (item.getName().equalsIgnoreCase(session.getKeyLicenceType()) && item.getEnd().equalsIgnoreCase(session.getKeyLicenceEnd())) {
                    activateText.setVisibility(View.VISIBLE);
                    activateText.setText("Activated");
                    activateText.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.my_layout_back_green, null));
                } else {
                    activateText.setVisibility(View.GONE);
                }
            }
            return view;
        }
    }

    private class GetLicenceList extends AsyncTask<Void, Void, ArrayList<LicencesItem>> {

        /**
         * Holds the full response first, then is replaced by its "data" object before the licence
         * entries are read.
         */
        JSONObject json = null;
        /**
         * Field initializers run where the task is constructed, on the UI thread inside
         * GetLicenceFunction, and need the fragment to be attached so getActivity() is non-null.
         */
        UserSessionManager session = new UserSessionManager(getActivity().getApplicationContext());
        CommonAPIFunctions objCOAPIFunction = new CommonAPIFunctions(getActivity().getApplicationContext());

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgress(true);
        }

        @Override
        protected ArrayList<LicencesItem> doInBackground(Void... params) {
            try {

                json = objCOAPIFunction.getLicencesList();
                if (json != null) {
                    // "1" means success and "0" is handled as an expired token. Any other status
                    // adds nothing, and the list is returned unchanged.
                    if (json.getString("status").equalsIgnoreCase("1")) {
                        json = json.getJSONObject("data");
                        // "paid" takes precedence: "demo" is read only when the data has no "paid"
                        // key at all. Entries with an empty licenceType are skipped in both
                        // branches.
                        if (json.has("paid")) {
                            for (int i = 0; i < json.optJSONArray("paid").length(); i++) {
                                JSONObject data = json.optJSONArray("paid").getJSONObject(i);
                                // Each paid entry has its own try, so a malformed entry is skipped
                                // while the rest are still added.
                                try {
                                    if (data.getString("licenceType") != null && !data.getString("licenceType").equalsIgnoreCase("")) {
                                        ArrLicences.add(new LicencesItem(data.getString("licenceType"), data.getString("startDate"), data.getString("endDate"), data.getInt("expired")));
                                    }
                                } catch (Exception error) {
                                    error.printStackTrace();
                                }
                            }
                        } else if (json.has("demo")) {
                            // The demo entry has no inner try, so any missing key falls through to
                            // the outer catch and the list is returned as it stands.
                            JSONObject data = json.getJSONObject("demo");
                            if (data.getString("licenceType") != null && !data.getString("licenceType").equalsIgnoreCase("")) {
                                ArrLicences.add(new LicencesItem(data.getString("licenceType"), data.getString("startDate"), data.getString("endDate"), data.getInt("expired")));
                            }
                        }
                    } else if (json.getString("status").equalsIgnoreCase("0")) {
                        // Toasts must be shown on the UI thread, and doInBackground runs on a
                        // worker thread.
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(getActivity().getBaseContext(), "Token Is Expired!!!", Toast.LENGTH_SHORT).show();
                            }
                        });

                        // Both tracking services are stopped before the session is logged out;
                        // ForegroundService uses stopService, while BackgroundService goes through
                        // UtilityFunctions.stopProcess.
                        if (UtilityFunctions.isServiceRunning(ForegroundService.class, getActivity().getBaseContext())) {
                            Intent objservice = new Intent(getActivity().getBaseContext(), ForegroundService.class);
                            getActivity().stopService(objservice);
                        }
                        if (UtilityFunctions.isServiceRunning(BackgroundService.class, getActivity().getBaseContext())) {
                            UtilityFunctions.stopProcess(BackgroundService.class, getActivity().getBaseContext());
                        }
                        // logout current user session
                        session.logoutUser();
                        // finish the current activity as it is not required
                        getActivity().finish();
                    }
                }
            } catch (Exception error) {
                error.printStackTrace();
            }
            // The shared list is returned even after an exception, so any entries added before the
            // failure are still displayed.
            return ArrLicences;
        }

        @Override
        protected void onPostExecute(ArrayList<LicencesItem> licencesItemArrayList) {
            super.onPostExecute(licencesItemArrayList);
            showProgress(false);
            // Cleared before the view updates so the refresh button can start a new task straight
            // away.
            objGetLicence = null;
            try {
                // licencesItemArrayList is the same object as ArrLicences, which is why notifying
                // the existing adapter is enough to show new entries.
                if (!licencesItemArrayList.isEmpty()) {
                    licenceListView.setVisibility(View.VISIBLE);
                    noLicenceText.setVisibility(View.GONE);
                    if (adapter == null) {
                        adapter = new LicenceArrayAdapter(getActivity().getBaseContext(), 0, licencesItemArrayList);
                        licenceListView.setAdapter(adapter);
                    } else {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    licenceListView.setVisibility(View.GONE);
                    noLicenceText.setVisibility(View.VISIBLE);
                }
            } catch (Exception error) {
                error.printStackTrace();
            }
            // The helpers are released because an AsyncTask instance runs only once and this one
            // is not reused.
            session = null;
            objCOAPIFunction = null;
        }

        /**
         * to run code when the task is cancelled and declared objGetLicence variable as null.
         */
        @Override
        protected void onCancelled() {
            // Runs after cancel(); cleanup mirrors onPostExecute, minus the list update, so the
            // refresh button becomes usable again.
            super.onCancelled();
            objGetLicence = null;
            showProgress(false);
            session = null;
            objCOAPIFunction = null;
        }

        /**
         * to run code when method cancel are call and declared objGetLicence variable as null.
         *
         * @param licencesItemArrayList the licence list loaded so far
         */
        @Override
        protected void onCancelled(ArrayList<LicencesItem> licencesItemArrayList) {
            // AsyncTask's default onCancelled(Result) calls onCancelled(), so this super call also
            // runs the no-argument override, and the same cleanup steps run a second time.
            super.onCancelled(licencesItemArrayList);
            objGetLicence = null;
            showProgress(false);
            session = null;
            objCOAPIFunction = null;
        }
    }
}
