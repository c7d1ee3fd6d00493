package com.selbemex.findmytrack;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.selbemex.findmytrack.util.UtilityFunctions;

import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The halt SOS screen over the no-network SOS endpoints (/noNetSosList, /noNetSos): the same list,
 * rows and switch, with SOSHaltActivity's tasks given an API object whose halt calls go to the
 * no-network ones.
 */
public class SOSNoNetworkActivity extends SOSHaltActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ViewGroup titleBar = (ViewGroup) findViewById(R.id.backButton).getParent();
        for (int i = 0; i < titleBar.getChildCount(); i++) {
            if (titleBar.getChildAt(i) instanceof TextView && titleBar.getChildAt(i).getId() == View.NO_ID)
                ((TextView) titleBar.getChildAt(i)).setText("No Network SOS");
        }
        // Set before the first load ends, so SOSHaltActivity keeps this adapter.
        adapter = new NoNetworkArrayAdapter(getBaseContext(), 0, ArrList);
        deviceListView.setAdapter(adapter);
    }

    @Override
    protected void LoadList() {
        if (taskLoadSOSList != null)
            return;
        taskLoadSOSList = new LoadSOSList();
        taskLoadSOSList.objCOAPIFunction = new NoNetworkAPIFunctions(getApplicationContext());
        taskLoadSOSList.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void ChangeStatus(int rowId, String deviceId, String time, boolean value) {
        ChangeStatusHalt task = new ChangeStatusHalt(rowId, deviceId, time, value);
        task.objCOAPIFunction = new NoNetworkAPIFunctions(getApplicationContext());
        objChangeStatus = (ChangeStatusHalt) task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    static class NoNetworkAPIFunctions extends CommonAPIFunctions {
        NoNetworkAPIFunctions(Context cont) {
            super(cont);
        }

        @Override
        public JSONObject getHaltSosList() {
            return getNoConnectionSosList();
        }

        @Override
        public JSONObject createHaltSos(String deviceId, String time) {
            return createNoConnectionSos(deviceId, time);
        }
    }

    /**
     * SOSHaltActivity's rows with the switch listener replaced, so a change goes through
     * ChangeStatus above; the checks are the halt screen's.
     */
    class NoNetworkArrayAdapter extends SOSArrayAdapter {
        NoNetworkArrayAdapter(Context context, int resource, ArrayList<HaltNoConnectionDevice> list) {
            super(context, resource, list);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View rowView = super.getView(position, convertView, parent);
            final HaltNoConnectionDevice d = getItem(position);
            final EditText ValueEdit = (EditText) rowView.findViewById(R.id.ValueEdit);
            final SwitchCompat statusButton = (SwitchCompat) rowView.findViewById(R.id.statusButton);
            statusButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (UtilityFunctions.isOnline(SOSNoNetworkActivity.this) == 1) {
                        statusButton.setEnabled(false);
                        statusButton.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                statusButton.setEnabled(true);
                            }
                        }, 2000);

                        if (isChecked) {
                            ValueEdit.setError(null);
                            String s = ValueEdit.getText().toString();
                            if (TextUtils.isEmpty(s)) {
                                statusButton.setChecked(false);
                                ValueEdit.setError("Enter Valid Time!!!");
                                ValueEdit.requestFocus();
                            } else if (Double.parseDouble(s) <= 5) {
                                statusButton.setChecked(false);
                                ValueEdit.setError("Enter Time Greater Than 5 Min!!!");
                                ValueEdit.requestFocus();
                            } else {
                                ChangeStatus(position, d.getdeviceId(), s, true);
                            }
                        } else {
                            ChangeStatus(position, d.getdeviceId(), d.getTime(), false);
                        }
                    } else
                        Toast.makeText(getContext(), "No Connectivity!", Toast.LENGTH_SHORT).show();
                }
            });
            return rowView;
        }
    }
}
