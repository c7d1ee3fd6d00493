/*
 * Acts as a hub with four entries, each opening its share screen only when online. Before opening
 * it, the hub cancels its requests, forwards all of its own intent extras and closes. Back goes to
 * the map or list screen named by the "last" extra, and otherwise to the base behaviour.
 */
package com.selbemex.findmytrack;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.selbemex.findmytrack.util.UtilityFunctions;

public class ShareActivity extends DrawerActivity {

    View shareLink;
    View shareUser;
    View shareRoute;
    View sharedList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setUpDrawer(R.layout.share_activity, R.id.nav_share, "Share");

        shareLink = findViewById(R.id.shareLink);
        shareLink.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                openShareScreen(ShareLinkActivity.class);
            }
        });
        shareUser = findViewById(R.id.shareUser);
        shareUser.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                openShareScreen(ShareUserActivity.class);
            }
        });
        shareRoute = findViewById(R.id.shareRoute);
        shareRoute.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                openShareScreen(ShareRouteActivity.class);
            }
        });
        sharedList = findViewById(R.id.sharedList);
        sharedList.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                openShareScreen(SharedListActivity.class);
            }
        });
    }

    // The share screens hand these extras back when they return here: ShareLink and ShareUser preselect
    // "deviceName", and "last" / "page" tell goBack where the hub was opened from.
    private void openShareScreen(Class<?> screen) {
        if (UtilityFunctions.isOnline(ShareActivity.this) == 1) {
            // Pending requests are cancelled before this screen finishes.
            cancelRequests();
            Intent intent = new Intent(ShareActivity.this, screen);
            // Copies every extra of the intent that opened the hub, not just the ones named above.
            intent.putExtras(getIntent());
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            finish();
        } else {
            showToast("No Connectivity!!!");
        }
    }

    @Override
    protected void goBack() {
        // hasExtra comes first so getStringExtra is never read for a missing key; the match
        // ignores case, so "Map" also counts.
        if (getIntent().hasExtra("last") && getIntent().getStringExtra("last").equalsIgnoreCase("map")) {
            openScreen(MapActivity.class);
        } else if (getIntent().hasExtra("last") && getIntent().getStringExtra("last").equalsIgnoreCase("list")) {
            openScreen(ListActivity.class);
        } else {
            // Any other or absent "last" value falls back to DrawerActivity's goBack.
            super.goBack();
        }
    }
}
