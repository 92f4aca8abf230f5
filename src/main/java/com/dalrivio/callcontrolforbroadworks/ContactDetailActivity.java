package com.dalrivio.callcontrolforbroadworks;

import android.os.Bundle;

import androidx.appcompat.app.ActionBar;

/**
 * Detail screen for one directory contact. It hosts a ContactDetailFragment and hands it the
 * intent's extras ("userId", and from the contact picker "pickermode" and "pickeraction") as its
 * arguments. In picker mode the fragment sets this activity's result (extra "number") and
 * finishes it, so the caller's onActivityResult receives the chosen number.
 */
public class ContactDetailActivity extends CCBWActivity {
    String TAG = "ccbw.ContactDetailActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate()");
        setContentView(R.layout.contactdetail_activity);
        ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.setDisplayHomeAsUpEnabled(true);
            supportActionBar.setTitle(null);
        }

        // On recreation the fragment manager restores the fragment with its arguments.
        if (savedInstanceState == null) {
            ContactDetailFragment fragment = new ContactDetailFragment();
            fragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.contactdetail_activity_container, fragment)
                    .commit();
        }
    }
}
