package com.dalrivio.callcontrolforbroadworks;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

/**
 * "Forgot credentials" screen (TDCA, signed out): one button opens an SMS to the credentials
 * service number, which answers with the user's sign-in details.
 */
public class AccountRequestCredentialsActivity extends CCBWActivity {
    String TAG = "ccbw.AccountRequestCredentialsActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.TAG = TAG;
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate()");

        setContentView(R.layout.account_request_credentials);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(R.string.account_request_credentials_title);

        TextView copyright = (TextView) findViewById(R.id.account_copyright_notice);
        if (copyright != null) {
            copyright.setText(Preferences.getInstance().getAppName());
        }

        Button button = (Button) findViewById(R.id.account_request_credentials_button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "account_request_credentials_button.onClick()");
                Intent intent = new Intent(Intent.ACTION_SENDTO,
                        Uri.parse("smsto:" + Preferences.kTDC_CredentialsServiceNumber));
                // Nothing happens when no installed app can send the SMS.
                if (intent.resolveActivity(getPackageManager()) != null) {
                    startActivity(intent);
                }
            }
        });
    }
}
