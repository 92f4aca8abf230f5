/*
 * Shows the about screen: the about text from an HTML string resource, the app name as a notice,
 * and support-website buttons. onCreate and onResume both pass the HTML to setTextViewHTML, which
 * parses it into spans and hands each URLSpan to makeLinkClickable to swap for a ClickableSpan.
 * Every link or button tap builds an ACTION_VIEW intent for its URL and starts it only when some
 * activity can resolve it.
 */
package com.dalrivio.callcontrolforbroadworks;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

public class SettingAboutActivity extends CCBWActivity {
	String TAG = "ccbw.SettingAboutActivity";
	Context mContext = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		/* need TAG set before passing up to base class */
		super.TAG = TAG;
		super.onCreate(savedInstanceState);
		mContext = this;
		Log.d(TAG, "onCreate()");
		setContentView(R.layout.setting_about);
		ActionBar supportActionBar = getSupportActionBar();
		supportActionBar.setDisplayHomeAsUpEnabled(true);
		supportActionBar.setTitle(R.string.settings_about);
		TextView about_text = (TextView) findViewById(R.id.about_text);
		if (about_text != null) {
			about_text.setText(Html.fromHtml(getString(R.string.about_text)));
			setTextViewHTML(about_text, getString(R.string.about_text));
		}

		/* Display Copyright notice */
		TextView copyright_notice = (TextView)findViewById(R.id.account_copyright_notice);
		if (copyright_notice != null) {
			copyright_notice.setText(Preferences.getInstance().getAppName());
		}

		/* Hide the Open Support website Button if configured */
		Button openWebsiteButton = (Button) findViewById(R.id.about_open_support_site_in_browser);
		if (openWebsiteButton != null) {
			// Hiding the button depends on a preference, but the click listener below is attached
			// either way.
			if (!Preferences.getInstance().shouldShowOpenSupportWebsiteButton()) {
				openWebsiteButton.setVisibility(View.GONE);
			}
			openWebsiteButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Log.d(TAG, "open_support_site_in_browser.onClick()");

					Uri webpage = Uri.parse(getString(R.string.about_support_url));
					Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
					// resolveActivity returns null when no installed app handles the URL; without
					// this check startActivity would throw ActivityNotFoundException.
					if (intent.resolveActivity(getPackageManager()) != null) {
						startActivity(intent);
					}
				}
			});
		}

		/* Second support website button, always hidden */
		Button openWebsite2Button = (Button) findViewById(R.id.about_open_support_site2_in_browser);
		if (openWebsite2Button != null) {
			openWebsite2Button.setVisibility(View.GONE);
			openWebsite2Button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Log.d(TAG, "open_support_site_in_browser.onClick()");

					Uri webpage = Uri.parse(getString(R.string.about_support_url2));
					Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
					if (intent.resolveActivity(getPackageManager()) != null) {
						startActivity(intent);
					}
				}
			});
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.d(TAG, "onResume()");
		/* Set the about text again so its links stay clickable */
		TextView about_text = (TextView) findViewById(R.id.about_text);
		if (about_text != null) {
			about_text.setText(Html.fromHtml(getString(R.string.about_text)));
			setTextViewHTML(about_text, getString(R.string.about_text));
		}
	}

	/**
	 * Replaces one URLSpan with a ClickableSpan over the same range and with the same flags, so a
	 * link spanning characters 10 to 24 stays clickable at 10 to 24 but now opens through this
	 * activity's own intent check.
	 */
	protected void makeLinkClickable(SpannableStringBuilder strBuilder, final URLSpan span) {
		int start = strBuilder.getSpanStart(span);
		int end = strBuilder.getSpanEnd(span);
		int flags = strBuilder.getSpanFlags(span);
		ClickableSpan clickable = new ClickableSpan() {
			public void onClick(View view) {
				Log.d(TAG, "makeLinkClickable.onClick(), span.getURL(): " + span.getURL());

				Uri webpage = Uri.parse(span.getURL());
				Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
				if (intent.resolveActivity(getPackageManager()) != null) {
					startActivity(intent);
				}
			}
		};
		// The new span is set before the old one is removed so the start and end read above stay
		// valid; removing first would leave getSpanStart with nothing to report.
		strBuilder.setSpan(clickable, start, end, flags);
		strBuilder.removeSpan(span);
	}

	protected void setTextViewHTML(TextView text, String html) {
		CharSequence sequence = Html.fromHtml(html);
		SpannableStringBuilder strBuilder = new SpannableStringBuilder(sequence);
		// Collects every URLSpan across the whole parsed text; text without links yields an empty
		// array and the loop does nothing.
		URLSpan[] urls = strBuilder.getSpans(0, sequence.length(), URLSpan.class);
		for(URLSpan span : urls) {
			makeLinkClickable(strBuilder, span);
		}
		// The builder, now holding ClickableSpans instead of URLSpans, replaces whatever text the
		// view showed before.
		text.setText(strBuilder);
		/* Let the links respond to clicks */
		text.setMovementMethod(LinkMovementMethod.getInstance());
	}
}
