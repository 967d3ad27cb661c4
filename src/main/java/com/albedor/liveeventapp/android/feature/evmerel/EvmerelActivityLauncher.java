/*
 * Opens the Evmerel screen right away and removes itself from the back stack: onCreate builds an
 * intent with the client id, the account manager's user id and empty coordinates, seat, row and
 * sector, starts EvmerelActivity and finishes.
 */
package com.albedor.liveeventapp.android.feature.evmerel;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.Evmerel.EvmerelChoreo.EvmerelActivity;
import com.albedor.liveeventapp.android.base.LeaApp;
import com.albedor.liveeventapp.android.feature.account.AccountManager;

public class EvmerelActivityLauncher extends AppCompatActivity {

    private String clientId = "YOUR_EVMEREL_CLIENT_ID";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent evmerelIntent = new Intent(this, EvmerelActivity.class);

        evmerelIntent.putExtra("clientId", clientId);
        final AccountManager accountManager = LeaApp.getInstance().getAccountManager();
        final String userId = accountManager.getUserId();
        evmerelIntent.putExtra("username", userId);
        evmerelIntent.putExtra("coordinates", "");
        evmerelIntent.putExtra("seat", "");
        evmerelIntent.putExtra("row", "");
        evmerelIntent.putExtra("sector", "");
        startActivity(evmerelIntent);
        // Finishing here means pressing back from the Evmerel screen skips this blank launcher
        // activity.
        finish();
    }
}
