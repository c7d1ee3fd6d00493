/*
 * Keeps at most one pending SOS runnable on a Handler. Start checks the minutes and replaces
 * whatever is pending, Cancel removes it, and when it fires the runnable resets the label and
 * calls sendSOS on a new UtilityFunctions.
 */
package com.selbemex.findmytrack;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.selbemex.findmytrack.util.UtilityFunctions;

/**
 * The user sets a number of minutes; unless cancelled, the SOS is sent when they have passed. The
 * timer lives while this screen is open.
 */
public class SOSTimeBasedActivity extends AppCompatActivity {

    View btnBack;
    EditText minutesEditText;
    Button btnStart, btnCancel;
    TextView timerText;
    /**
     * Built during construction without a looper argument, so it posts to the main thread and the
     * runnable may update timerText.
     */
    Handler sosHandler = new Handler();

    Runnable sosRunnable = new Runnable() {
        @Override
        public void run() {
            timerText.setText("No SOS Timer Set.");
            new UtilityFunctions().sendSOS(SOSTimeBasedActivity.this);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sos_time_based_activity);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        btnBack = findViewById(R.id.backButton);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goBack();
            }
        });

        minutesEditText = findViewById(R.id.minutesEditText);
        timerText = findViewById(R.id.timerText);

        btnStart = findViewById(R.id.btnStart);
        btnStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String s = minutesEditText.getText().toString();
                int minutes;
                try {
                    // Empty or non-numeric text becomes 0, so it fails the check below along with
                    // negative values.
                    minutes = TextUtils.isEmpty(s) ? 0 : Integer.parseInt(s);
                } catch (NumberFormatException e) {
                    minutes = 0;
                }
                if (minutes <= 0) {
                    minutesEditText.setError("Enter Valid Time!!!");
                    minutesEditText.requestFocus();
                    return;
                }
                // Removing first means a second Start restarts the countdown instead of queuing
                // another SOS.
                sosHandler.removeCallbacks(sosRunnable);
                // The long multiplier keeps large entries from overflowing: 40000 minutes is
                // 2,400,000,000 ms, past the int maximum.
                sosHandler.postDelayed(sosRunnable, minutes * 60000L);
                // Shows the text as typed, so "05" reads as "05 Minutes".
                timerText.setText("SOS Will Be Sent In " + s + " Minutes.");
                Toast.makeText(getBaseContext(), "SOS Timer Started.", Toast.LENGTH_SHORT).show();
            }
        });

        btnCancel = findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sosHandler.removeCallbacks(sosRunnable);
                timerText.setText("No SOS Timer Set.");
                Toast.makeText(getBaseContext(), "SOS Timer Cancelled.", Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void goBack() {
        // The pending SOS is dropped before moving to another screen.
        sosHandler.removeCallbacks(sosRunnable);
        Intent intent = new Intent(SOSTimeBasedActivity.this, SOSManageActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Back is handled on key up and consumed, so the default finish never runs and goBack
        // opens SOSManageActivity instead.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            goBack();
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        // Also covers leaving without goBack, so the runnable can't fire after the screen is
        // destroyed.
        sosHandler.removeCallbacks(sosRunnable);
        super.onDestroy();
    }
}
