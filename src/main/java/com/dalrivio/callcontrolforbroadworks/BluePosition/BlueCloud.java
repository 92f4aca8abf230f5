/*
 * Keeps one session with a remote contact and presence web service: login posts the stored
 * credentials, keeps the returned token and contact id, and chains into fetching the user's own
 * contact. That contact's flags decide which follow-up fetches (calendar, job-private "MEX" zone,
 * extended presence) run, and getContacts fills the local contact table. Results go into
 * CCBWDatabase tables and are announced through CCBWBroadcast. Every call reports its timing
 * through CCBWRequest.report_responsetime, and every network method first checks mToken, so
 * nothing is sent before a successful login or after logout or a failed contact fetch.
 */
package com.dalrivio.callcontrolforbroadworks.BluePosition;

import android.content.Context;
import android.net.Uri;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.dalrivio.callcontrolforbroadworks.CCBWBroadcast;
import com.dalrivio.callcontrolforbroadworks.CCBWDatabase;
import com.dalrivio.callcontrolforbroadworks.CCBWRequest;
import com.dalrivio.callcontrolforbroadworks.CCBWRequestQueue;
import com.dalrivio.callcontrolforbroadworks.Log;
import com.dalrivio.callcontrolforbroadworks.Preferences;

import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Process-wide singleton that owns the session fields; the Volley callbacks below read and write
 * them, so their values depend on the order in which responses arrive.
 */
public class BlueCloud {
	public static final String TAG = "ccbw." + BlueCloud.class.getSimpleName();

	/**
	 * Base address; each method appends its own service path, such as /login/api/Login or
	 * /presence/api/presence/{id}/extended.
	 */
	public static final String kUrl = "https://api.cloud.mobileservices.dk";

	/**
	 * Header names sent with every request: the subscription key always, the session token only
	 * while mToken is set.
	 */
	public static final String kSubscription_Key_Header = "Ocp-Apim-Subscription-Key";
	public static final String kToken_Header = "x-tdc-token";

	/**
	 * Property names used in the login JSON body; login maps them to the preference username and
	 * password.
	 */
	public static final String kSubscription_Key = "YOUR_SUBSCRIPTION_KEY";
	public static final String kPassword = "Password";
	public static final String kUsername = "Username";

    /**
     * JSON fields read from the login response.
     */
    private static final String kBlueCloud_login_ContactId = "ContactId";
    private static final String kBlueCloud_login_Token = "Token";
    private static final String kBlueCloud_login_StatusCode = "StatusCode";

    /**
     * Status value meaning success; login also uses it as the default, so a response without
     * StatusCode counts as success.
     */
    private static int kBlueCloud_login_StatusCode_OK = 0;

	public static final String kUpdate_intent = "kBlueCloud_update";

	/**
	 * Lazily created by getInstance and never reset, so session state lasts for the life of the
	 * process.
	 */
	private static BlueCloud mInstance;
	/**
	 * Application context, so the long-lived singleton holds no Activity.
	 */
	private Context mContext;

	// session state
	private String mToken = null;
	/**
	 * Service-side contact id from the login response; putMEX and putPresence build their URLs
	 * from it, so they need a finished login.
	 */
	private String mContactId = null;
	/**
	 * Preference username captured at login; it is the id of the user's own contact and is reused
	 * by putPresence to refresh presence.
	 */
	private String mScaleUserId = null;

	/**
	 * Account-wide switches copied from the user's own contact in getContact; havePresence,
	 * haveCalendar and getContacts combine them with per-contact flags.
	 */
	private boolean mHavePresence = false;
	private boolean mHaveCalendar = false;

    /**
     * Latest job-private zone data; cleared by login, replaced by each successful getMEX and
     * patched by putMEX.
     */
    public BlueCloudMEX mMEX = null;

	/**
	 * Only reachable through getInstance; session fields start empty, so every request method
	 * aborts until login succeeds.
	 */
	private BlueCloud(Context context){
		mContext = context.getApplicationContext();
		mToken = null;

		mContactId = null;
		mScaleUserId = null;
	}

	/**
	 * Synchronized so concurrent first calls cannot build two instances; the context given on
	 * later calls is ignored.
	 */
	public static synchronized BlueCloud getInstance(Context context) {
		if (mInstance == null) {
			mInstance = new BlueCloud(context);
		}
		return mInstance;
	}

	/**
	 * Only mToken is cleared, which makes later calls abort. This method does not call
	 * BlueCloudRequest.setToken, cancel queued requests or clear stored tables.
	 */
	public void logout(String why) {
	    Log.d(TAG,"logout() - " + why);
        mToken = null;
    }


	/**
	 * Starts the whole chain: on success the token is stored and getContact runs, which in turn
	 * fetches calendar, MEX, presence and the contact list.
	 */
	public void login() {
	    mScaleUserId = Preferences.getInstance().getUsername();

		// A JSONException is only logged, so the request is still sent with whatever fields were
		// added.
		JSONObject postData = new JSONObject();
		try {
			postData.put(kUsername, mScaleUserId);
			postData.put(kPassword, Preferences.getInstance().getPassword());
		}
		catch (JSONException e) {
			Log.e(TAG,"login(), JSONException: " + e.getMessage());
		}

		String url = BlueCloud.kUrl + "/login/api/Login";
		Log.d(TAG,"login(), calling: " + url);

		// Drops the previous MEX data and stored presence and calendar rows before the new
		// session, so stale state from a former login is not shown.
		mMEX = null;
		final String request_url = url;
        final long start_time = System.currentTimeMillis();
		CCBWDatabase.getInstance(mContext).blueCloudPresenceDao().clear();
        CCBWDatabase.getInstance(mContext).blueCloudCalendarAppointmentDao().clear();
		JsonObjectRequest jsObjRequest = BlueCloudRequest.getInstance(mContext).post(postData, url,
				new BlueCloudRequest.Callback() {

					@Override
					public void onSuccessResponse(JSONObject response) {
                        // mToken is set only when StatusCode is OK and a token is present, together
                        // with the BlueCloudRequest token and the contact fetch.
                        String token = response.optString(kBlueCloud_login_Token);
                        // mContactId is taken even when the login fails, so it may hold an empty
                        // string while mToken stays null.
                        mContactId = response.optString(kBlueCloud_login_ContactId);
                        Log.d(TAG,"login().onSuccessResponse, mContactId: " + mContactId);
                        // optInt defaults to the OK value, so success needs only a non-empty token
                        // unless the server sends a different StatusCode. Example:
                        // {"Token":"abc","ContactId":"7"} is accepted; {"Token":"","StatusCode":0}
                        // is not.
                        if ((response.optInt(kBlueCloud_login_StatusCode,kBlueCloud_login_StatusCode_OK) == kBlueCloud_login_StatusCode_OK)
                                && !token.isEmpty()) {
                            mToken = token;
                            BlueCloudRequest.getInstance(mContext).setToken(mToken);
                            // mToken must be set first, because getContact aborts while it is
                            // null.
                            getContact(mScaleUserId);
                        }
                        // Timing is reported as HTTP 200 for every delivered response, including
                        // ones rejected by the status check above.
                        CCBWRequest.report_responsetime(mContext, request_url, null,
                                response.toString().length(),System.currentTimeMillis() - start_time,
                                HttpURLConnection.HTTP_OK);
					}

					@Override
					public void onErrorResponse(VolleyError error) {
						Log.e(TAG,"login().onErrorResponse(), error: " + error.toString());
						Log.e(TAG,"login().onErrorResponse(), error.getMessage(): " + error.getMessage());
						Log.e(TAG,"login().onErrorResponse(), error.getNetworkTimeMs(): " + error.getNetworkTimeMs());
						if ((error.networkResponse != null) && (error.networkResponse.data != null) && (error.networkResponse.data.length > 0)) {
							Log.e(TAG,"login().onErrorResponse, networkResponse.data: " + new String(error.networkResponse.data));
						}
                        // With no network response (for example a timeout) the status is reported
                        // as -1.
                        CCBWRequest.report_responsetime(mContext, request_url, null,
                                0,System.currentTimeMillis() - start_time,
                                error.networkResponse != null ? error.networkResponse.statusCode : -1 );
					}
				});

		CCBWRequestQueue.getInstance(mContext).getBlueCloudRequestQueue().add(jsObjRequest);
	}

	/**
	 * Fetches one contact; when called with the user's own id it also sets the session feature
	 * flags and launches the dependent fetches.
	 */
	public void getContact(final String scale_user_id) {

		String uri = BlueCloud.kUrl + "/contact/api/contact/" + scale_user_id + "/";
        final String request_url = uri;
		final long start_time = System.currentTimeMillis();

		// Without a token nothing is sent and nothing is reported.
		if (mToken != null) {
			Log.d(TAG,"getContact(" + scale_user_id + "), calling: " + uri);

			JsonObjectRequest jsObjRequest = BlueCloudRequest.getInstance(mContext).get(uri,
					new BlueCloudRequest.Callback() {
						@Override
						public void onSuccessResponse(JSONObject json_contact) {
                            // A response without a usable ScaleUserId is only logged; it is
                            // neither stored nor reported and starts no follow-up fetches.
                            BlueCloudContact contact = new BlueCloudContact(json_contact);
							if ((contact.ScaleUserId != null) && (!contact.ScaleUserId.isEmpty())) {
								// The insert and the flag assignments must come before getCalendar
								// and getPresence, because those check haveCalendar and
								// havePresence, which read this stored row and the session flags.
								CCBWDatabase.getInstance(mContext).blueCloudContactDao().insert(contact);
								Log.d(TAG,"getContact(" + scale_user_id + ").onSuccessResponse(),  contact: " + contact.toString());
								mHavePresence = contact.ExtendedPresence;
								mHaveCalendar = contact.CalendarPresence;
								// Each follow-up is chosen by a separate flag on the returned
								// contact, so any mix of calendar, MEX and presence fetches may
								// start; getContacts always runs.
								if ( mHaveCalendar ) {
								    getCalendar(contact.ScaleUserId,contact.Id);
                                }
								if ( contact.JobPrivatePresence ) {
		                            getMEX(contact.ScaleUserId,contact.Id);
		                        }
							    if ( contact.ExtendedPresence ) {
        			                getPresence(contact.ScaleUserId,contact.Id);
        			            }
                                getContacts();
                                CCBWRequest.report_responsetime(mContext, request_url, null,
                                        json_contact.toString().length(),System.currentTimeMillis() - start_time, HttpURLConnection.HTTP_OK);

							}
							else {
								Log.d(TAG,"getContact(" + scale_user_id + ").onSuccessResponse(),  ignored - json is no good: " + json_contact.toString());
							}
						}

						@Override
						public void onErrorResponse(VolleyError error) {
							Log.e(TAG,"getContact(" + scale_user_id + ").onErrorResponse(), error: " + error.toString() + "(url: " + uri +") networktime: " + error.getNetworkTimeMs());
							// A failed contact fetch ends the session: the token is dropped, so
							// every later request aborts until the next login.
							mToken = null;
							// Cancels queued requests tagged with TAG, which includes the
							// getContacts request; requests built by BlueCloudRequest are
							// cancelled only if that class gives them the same tag.
							CCBWRequestQueue.getInstance(mContext).getBlueCloudRequestQueue().cancelAll(TAG);
							CCBWDatabase.getInstance(mContext).blueCloudContactDao().clear();
							if ((error.networkResponse != null) && (error.networkResponse.data != null) && (error.networkResponse.data.length > 0)) {
								Log.e(TAG,"getContact(" + scale_user_id + ").onErrorResponse, networkResponse.data: " + new String(error.networkResponse.data));
							}
							CCBWRequest.report_responsetime(mContext, request_url, null,
									0,System.currentTimeMillis() - start_time,
									error.networkResponse != null ? error.networkResponse.statusCode : -1 );

						}
					});

			CCBWRequestQueue.getInstance(mContext).getBlueCloudRequestQueue().add(jsObjRequest);
		}
		else {
			Log.d(TAG,"getContact(" + scale_user_id + ") aborted - no token yet");
		}
	}

	/**
	 * Loads the full contact list into the contact table; built directly on Volley rather than
	 * BlueCloudRequest because the response is a JSON array.
	 */
	public void getContacts() {

		String uri = BlueCloud.kUrl + "/contact/api/contact";
        final long start_time = System.currentTimeMillis();
		if (mToken != null) {
			Log.d(TAG,"getContacts(), calling: " + uri);

			// The GET request carries no body; only the URL, the listeners and the overridden
			// headers are given.
			JsonArrayRequest jsArrayRequest = new JsonArrayRequest(uri,

					new Response.Listener<JSONArray>() {
						@Override
						public void onResponse(final JSONArray contacts) {
							if (contacts != null) {
								Log.d(TAG,"getContacts().onSuccessResponse(),  got " + contacts.length() + " contacts" );
                                // All inserts run in one database transaction, so readers see
                                // either the old table or the whole new list.
                                CCBWDatabase.getInstance(mContext).runInTransaction(new Runnable() {
                                    @Override
                                    public void run() {
                                        for (int idx = 0; idx < contacts.length(); idx++) {
                                            BlueCloudContact contact = new BlueCloudContact(contacts.optJSONObject(idx));
                                            // Extended presence is kept on a contact only when the
                                            // account itself has it. Example: mHavePresence false
                                            // and a contact with ExtendedPresence true is stored
                                            // with false.
                                            contact.ExtendedPresence = mHavePresence && contact.ExtendedPresence;
                                            // Entries without a ScaleUserId are skipped and
                                            // logged, since that id is the lookup key used by
                                            // havePresence and haveCalendar.
                                            if ((contact.ScaleUserId == null) || (contact.ScaleUserId.isEmpty())) {
                                                Log.e(TAG,"getContacts().onSuccessResponse(),  [ " + idx + "] ignored - is no good: " + contacts.optJSONObject(idx).toString());
                                            }
                                            else {
                                                CCBWDatabase.getInstance(mContext).blueCloudContactDao().insert(contact);
                                            }
                                        }
                                        Log.d(TAG,"getContacts().onSuccessResponse(),  database now have " + CCBWDatabase.getInstance(mContext).blueCloudContactDao().count() + " contacts" );
                                    }
                                });
                                CCBWRequest.report_responsetime(mContext, uri, null,
                                        contacts.toString().length(),System.currentTimeMillis() - start_time, HttpURLConnection.HTTP_OK);
							}
						}
					}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					Log.e(TAG,"getContacts().onErrorResponse(), error: " + error.toString() + ", networktime: " + error.getNetworkTimeMs());
					if ((error.networkResponse != null) && (error.networkResponse.data != null) && (error.networkResponse.data.length > 0)) {
						Log.e(TAG,"getContacts().onErrorResponse, networkResponse.data: " + new String(error.networkResponse.data));
					}
                    CCBWRequest.report_responsetime(mContext, uri, null,
                            0,System.currentTimeMillis() - start_time,
                            error.networkResponse != null ? error.networkResponse.statusCode : -1 );
				}
			}
			){
				// Headers are built when the request is sent, so they use the token current at
				// that moment and leave out the token header if it has been cleared.
				@Override
				public Map<String, String> getHeaders() throws AuthFailureError {
					HashMap<String, String> headers = new HashMap<String, String>();
					headers.put(BlueCloud.kSubscription_Key_Header, BlueCloud.kSubscription_Key);
					if (mToken != null) {
						headers.put(BlueCloud.kToken_Header, mToken);
					}
					return headers;
				}

			};
			// The tag lets getContact's error path cancel this request with cancelAll(TAG).
			jsArrayRequest.setTag(TAG);
			// Uses BlueCloudRequest's timeout with Volley's default of one retry and a backoff
			// multiplier of 1.
			jsArrayRequest.setRetryPolicy(new DefaultRetryPolicy(BlueCloudRequest.kTimeout,
					DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
			CCBWRequestQueue.getInstance(mContext).getBlueCloudRequestQueue().add(jsArrayRequest);
		}
		else {
			Log.d(TAG,"getContacts() aborted - no token yet");
		}
	}

	/**
	 * True only when the session flag is on and the contact is stored with calendar presence; an
	 * unknown id gives false.
	 */
	public boolean haveCalendar(final String scale_user_id) {
		BlueCloudContact contact = CCBWDatabase.getInstance(mContext).blueCloudContactDao().getBlueCloudContact(scale_user_id);
		return( mHaveCalendar && (contact != null) && contact.CalendarPresence);
	}

	/**
	 * True only when the session flag is on and the stored contact has extended presence; an
	 * unknown id gives false.
	 */
	public boolean havePresence(final String scale_user_id) {
        BlueCloudContact contact = CCBWDatabase.getInstance(mContext).blueCloudContactDao().getBlueCloudContact(scale_user_id);
		return( mHavePresence && (contact != null) && contact.ExtendedPresence);
	}

	/**
	 * Fetches one contact's presence, marks it "requested" while in flight, then stores the
	 * answer, mirrors it into the details table and broadcasts it.
	 */
	public void getPresence(final String scale_user_id, final String BlueCloud_user_id) {

		String uri = BlueCloud.kUrl + "/presence/api/presence/" + BlueCloud_user_id;
        final String request_url = uri;
		final long start_time = System.currentTimeMillis();

		if (mToken != null) {
		    // only permit one outstanding request per user
            BlueCloudPresence presence = CCBWDatabase.getInstance(mContext).blueCloudPresenceDao().getBlueCloudPresence(scale_user_id);
            // With no stored row a fresh one is built, so the checks below always have an object
            // to read.
            if ( presence == null ) {
                presence = new BlueCloudPresence(scale_user_id);
                presence.ContactId = BlueCloud_user_id;
            }

		    // Skips contacts without presence rights and any contact whose stored state is still
		    // "requested", so one request per user is in flight; the marker is cleared by the
		    // response or by the error path.
		    if (!havePresence(scale_user_id) || "requested".equals(presence.BusyState)) {
                Log.d(TAG,"getPresence(" + scale_user_id + ") already requested");
            }
            else {
    			// The marker is written only over an empty state; a contact that already has a
    			// real busy state keeps showing it while the new request runs, and is not guarded
    			// against a second overlapping request.
    			if ((presence.BusyState == null) || presence.BusyState.isEmpty()) {
                    presence.BusyState = "requested";
                    CCBWDatabase.getInstance(mContext).blueCloudPresenceDao().insert(presence);
                    CCBWDatabase.getInstance(mContext).detailsDao().updateBlueCloudBusyState(scale_user_id,presence.BusyState);
    			}
    			Log.d(TAG,"getPresence(" + scale_user_id + "), calling: " + uri);

    			JsonObjectRequest jsObjRequest = BlueCloudRequest.getInstance(mContext).get(uri,
    					new BlueCloudRequest.Callback() {
    						@Override
    						public void onSuccessResponse(JSONObject json_presence) {
                                // The stored row is replaced by the server's answer, with
                                // ScaleUserId set from the argument so it keys the same row the
                                // marker used.
                                BlueCloudPresence presence = new BlueCloudPresence(json_presence);
                                presence.ScaleUserId = scale_user_id;
                                CCBWDatabase.getInstance(mContext).blueCloudPresenceDao().insert(presence);
    							CCBWDatabase.getInstance(mContext).detailsDao().updateBlueCloudBusyState(scale_user_id,presence.BusyState);
    							Log.d(TAG,"getPresence(" + scale_user_id + ").onSuccessResponse(),  presence: " + presence.toString());

                                // notify listeners of the new presence
                                CCBWBroadcast.sendBroadcast(mContext,TAG,"BroadcastFromBlueCloud","kEventType_presence",scale_user_id,presence.BusyState,null);
                                // The contact id in the URL is replaced by the literal text
                                // "ContactId", so timings for every user are reported under one
                                // address.
                                CCBWRequest.report_responsetime(mContext, request_url.replace(BlueCloud_user_id,"ContactId"), null,
                                        json_presence.toString().length(),System.currentTimeMillis() - start_time, HttpURLConnection.HTTP_OK);
    						}

    						@Override
    						public void onErrorResponse(VolleyError error) {
    							Log.e(TAG,"getPresence(" + scale_user_id + ").onErrorResponse(), error: " + error.toString());
    							// Clears the "requested" marker only if it is still there, so the
    							// next getPresence call can retry; a real state stored meanwhile
    							// is left alone.
    							BlueCloudPresence stored = CCBWDatabase.getInstance(mContext).blueCloudPresenceDao().getBlueCloudPresence(scale_user_id);
    							if ((stored != null) && "requested".equals(stored.BusyState)) {
    								stored.BusyState = null;
    								CCBWDatabase.getInstance(mContext).blueCloudPresenceDao().insert(stored);
    								CCBWDatabase.getInstance(mContext).detailsDao().updateBlueCloudBusyState(scale_user_id,stored.BusyState);
    							}
    							if ((error.networkResponse != null) && (error.networkResponse.data != null) && (error.networkResponse.data.length > 0)) {
    								Log.e(TAG,"getPresence(" + scale_user_id + ").onErrorResponse, networkResponse.data: " + new String(error.networkResponse.data));
    							}
                                CCBWRequest.report_responsetime(mContext, request_url.replace(BlueCloud_user_id,"ContactId"), null,
                                        0,System.currentTimeMillis() - start_time,
                                        error.networkResponse != null ? error.networkResponse.statusCode : -1 );
    						}
    					});

    			CCBWRequestQueue.getInstance(mContext).getBlueCloudRequestQueue().add(jsObjRequest);
            }
		}
		else {
			Log.d(TAG,"getPresence(" + scale_user_id + ") aborted - no token yet");
		}
	}

    /**
     * Fetches the user's appointments from now until the next midnight UTC and replaces the
     * appointment table with them.
     */
    public void getCalendar(final String scale_user_id, final String BlueCloud_user_id) {

		final long start_time = System.currentTimeMillis();
		if ((mToken != null) && haveCalendar(scale_user_id)) {

            // Both range bounds are formatted in GMT as month-day-year with 24-hour time.
            SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd-yyyy HH:mm:ss");
            dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
		    Date todayDate = new Date();
		    String rangeStart = dateFormat.format(todayDate);
            // Time left until the next UTC midnight. Example: at 15:30:00 UTC the time into the
            // day is 55,800,000 ms, so 30,600,000 ms remain and rangeEnd is 00:00:00 of the next
            // day; at exactly midnight a full day is added.
            long millisecondsFromMidnight = (24 * 60 * 60 * 1000L) - (todayDate.getTime() % (24 * 60 * 60 * 1000L));
		    String rangeEnd = dateFormat.format(todayDate.getTime() + millisecondsFromMidnight);

            // Uri.Builder encodes the query values, so the spaces and colons in the dates are
            // escaped.
            Uri.Builder uri_builder = Uri.parse(BlueCloud.kUrl + "/presence/api/presence/" + BlueCloud_user_id + "/calendar")
                    .buildUpon()
                    .appendQueryParameter("rangeStart", rangeStart)
                    .appendQueryParameter("rangeEnd", rangeEnd);
			String uri = uri_builder.build().toString();

			Log.d(TAG,"getCalendar(" + scale_user_id + "), calling: " + uri);
            final String request_url = uri;

			JsonObjectRequest jsObjRequest = BlueCloudRequest.getInstance(mContext).get(uri,
					new BlueCloudRequest.Callback() {
						@Override
						public void onSuccessResponse(JSONObject response) {
                            // A response without an Appointments array leaves the table untouched
                            // and is reported with status -1.
                            JSONArray appointments = response.optJSONArray("Appointments");
    						if (appointments != null) {
                                Log.d(TAG,"getCalendar(" + scale_user_id + "),  got " + appointments.length() + " appointments");
                                // The whole table is cleared, not only this user's rows, so it
                                // holds the result of the latest calendar fetch alone.
                                CCBWDatabase.getInstance(mContext).blueCloudCalendarAppointmentDao().clear();
                                for (int idx=0; idx<appointments.length(); idx++) {
                                    BlueCloudCalendarAppointment calendar_appointment = new BlueCloudCalendarAppointment(appointments.optJSONObject(idx));
                                    calendar_appointment.ScaleUserId = scale_user_id;
                                    CCBWDatabase.getInstance(mContext).blueCloudCalendarAppointmentDao().insert(calendar_appointment);
                                }
                                Log.d(TAG,"getCalendar(" + scale_user_id + "),  database now have " + CCBWDatabase.getInstance(mContext).blueCloudCalendarAppointmentDao().count() + " appointments");
                                CCBWRequest.report_responsetime(mContext, request_url.replace(BlueCloud_user_id,"ContactId"), null,
                                        response.toString().length(),System.currentTimeMillis() - start_time, HttpURLConnection.HTTP_OK);
						    }
                            else {
    	                        Log.d(TAG,"getCalendar(" + scale_user_id + ").onSuccessResponse() json is no good: " + response.toString());
                                CCBWRequest.report_responsetime(mContext, request_url.replace(BlueCloud_user_id,"ContactId"), null,
                                        response.toString().length(),System.currentTimeMillis() - start_time,-1);
                            }
						}

						@Override
						public void onErrorResponse(VolleyError error) {
							Log.e(TAG,"getCalendar(" + scale_user_id + ").onErrorResponse(), error: " + error.toString());
							if ((error.networkResponse != null) && (error.networkResponse.data != null) && (error.networkResponse.data.length > 0)) {
								Log.e(TAG,"getCalendar(" + scale_user_id + ").onErrorResponse, networkResponse.data: " + new String(error.networkResponse.data));
							}
							CCBWRequest.report_responsetime(mContext, request_url.replace(BlueCloud_user_id,"ContactId"), null,
									0,System.currentTimeMillis() - start_time,
									error.networkResponse != null ? error.networkResponse.statusCode : -1 );

						}
					});

			CCBWRequestQueue.getInstance(mContext).getBlueCloudRequestQueue().add(jsObjRequest);
		}
		else {
			Log.d(TAG,"getMEX(" + scale_user_id + ") aborted - no token yet");
		}
	}

	/**
	 * Fetches the job-private zone, keeps it in mMEX and broadcasts "MEXupdated" with the zone;
	 * the error path sends the same event with no zone and the error text.
	 */
	public void getMEX(final String scale_user_id, final String BlueCloud_user_id) {

		String uri = BlueCloud.kUrl + "/presence/api/presence/" + BlueCloud_user_id + "/jobprivate";
	    final String request_url = uri;
		final long start_time = System.currentTimeMillis();

		if (mToken != null) {
			Log.d(TAG,"getMEX(" + scale_user_id + "), calling: " + uri);

			JsonObjectRequest jsObjRequest = BlueCloudRequest.getInstance(mContext).get(uri,
					new BlueCloudRequest.Callback() {
						@Override
						public void onSuccessResponse(JSONObject json_mex) {
							// mMEX is replaced whole, so readers see either the previous object or
							// the new one.
							mMEX = new BlueCloudMEX(json_mex);
                            if (mMEX != null) {
                                Log.d(TAG,"getMEX(" + scale_user_id + ").onSuccessResponse(),  Zone: " + mMEX.Zone );

	                            CCBWBroadcast.sendBroadcast(mContext,TAG,"BroadcastFromBlueCloud","MEXupdated",null,mMEX.Zone,null);
                                CCBWRequest.report_responsetime(mContext, request_url.replace(BlueCloud_user_id,"ContactId"), null,
                                        json_mex.toString().length(),System.currentTimeMillis() - start_time, HttpURLConnection.HTTP_OK);
				            }
                            else {
                                Log.d(TAG,"getMEX(" + scale_user_id + ").onSuccessResponse(),  ignored - json is no good: " + json_mex.toString());
                                CCBWRequest.report_responsetime(mContext, request_url.replace(BlueCloud_user_id,"ContactId"), null,
                                        json_mex.toString().length(),System.currentTimeMillis() - start_time,-1);
                            }
						}

						@Override
						public void onErrorResponse(VolleyError error) {
							Log.e(TAG,"getMEX(" + scale_user_id + ").onErrorResponse(), error: " + error.toString());
							CCBWBroadcast.sendBroadcast(mContext,TAG,"BroadcastFromBlueCloud","MEXupdated",null,null,error.toString());

							if ((error.networkResponse != null) && (error.networkResponse.data != null) && (error.networkResponse.data.length > 0)) {
								Log.e(TAG,"getMEX(" + scale_user_id + ").onErrorResponse, networkResponse.data: " + new String(error.networkResponse.data));
							}
							CCBWRequest.report_responsetime(mContext, request_url.replace(BlueCloud_user_id,"ContactId"), null,
									0,System.currentTimeMillis() - start_time,
									error.networkResponse != null ? error.networkResponse.statusCode : -1 );

						}
					});

			CCBWRequestQueue.getInstance(mContext).getBlueCloudRequestQueue().add(jsObjRequest);
		}
		else {
			Log.d(TAG,"getMEX(" + scale_user_id + ") aborted - no token yet");
		}
	}

    /**
     * Sets the user's job-private zone with a JSON PUT to the URL built from mContactId; the
     * callback receives null or the response text on success and the error text on failure.
     * Without a token the callback is not called.
     */
    public void putMEX( final String zone, final Callback callback) {
        final long start_time = System.currentTimeMillis();
        String uri = BlueCloud.kUrl + "/presence/api/presence/" + mContactId + "/jobprivate";
        final String request_url = uri;

        if (mToken != null) {
            JSONObject json_post = new JSONObject();
            try {
                json_post.put("Zone", zone);
            }
            catch(JSONException e) {
                Log.d(TAG,e.getLocalizedMessage());
            }
            // The body is serialized once here and shared by getHeaders and getBody, so the
            // Content-length header matches the bytes sent.
            final String postData = json_post.toString();
            Log.d(TAG,"putMEX(" + zone + "), calling: " + uri + " with postdata: " + postData);

            StringRequest stringRequest = new StringRequest(Request.Method.PUT,uri,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String result) {
                            // The local copy is patched to the new zone without a refetch, and
                            // only if a MEX object already exists.
                            if (mMEX != null) {
                                mMEX.Zone = zone;
                            }
                            // A blank or whitespace-only body is turned into null, so callers can
                            // treat null as a plain success.
                            if ((result != null) && (result.trim().length() == 0)) {
                                result = null;
                            }
                            if ( result != null ) {
                                Log.d(TAG,"putMEX(" + zone + ").onSuccessResponse(),  response: " + result);
                            }
                            else {
                                Log.d(TAG,"putMEX(" + zone + ").onSuccessResponse()");
                            }
                            // The callback runs before the timing report on success, but after it
                            // on the error path.
                            if (callback != null) {callback.done(result);}
                            CCBWRequest.report_responsetime(mContext, request_url.replace(mContactId,"ContactId"), null, 0,
                                    System.currentTimeMillis() - start_time, HttpURLConnection.HTTP_OK);
                    }
            },
            new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    String result = error.toString();
                    Log.e(TAG,"putMEX(" + zone + ").onErrorResponse(), error: " + result);
                    if ((error.networkResponse != null) && (error.networkResponse.data != null) && (error.networkResponse.data.length > 0)) {
                        // The server's error body, when present, replaces the Volley error text as
                        // the value passed to the callback.
                        result = new String(error.networkResponse.data);
                        Log.e(TAG,"putMEX(" + zone + ").onErrorResponse, networkResponse.data: " + result);
                    }
                    CCBWRequest.report_responsetime(mContext, request_url.replace(mContactId,"ContactId"), null,
                            0,System.currentTimeMillis() - start_time,
                            error.networkResponse != null ? error.networkResponse.statusCode : -1 );
                    if (callback != null) {callback.done(result);}
                }
            }
            ) {

                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String>  params = new HashMap<String, String>();
                    params.put(BlueCloud.kSubscription_Key_Header, BlueCloud.kSubscription_Key);
                    if (mToken != null) {
                        params.put(BlueCloud.kToken_Header, mToken);
                    }
                    // The content type is added as a header, since StringRequest would otherwise
                    // use its own default body type.
                    params.put("Content-Type","application/json");
                    params.put("Content-length", Integer.toString(postData.getBytes().length));

                    return params;
                }
                @Override
                public byte[] getBody() throws AuthFailureError {
                    return (postData == null) ? null : postData.getBytes();
                }

            };
            CCBWRequestQueue.getInstance(mContext).getBlueCloudRequestQueue().add(stringRequest);
        }
        else {
            Log.d(TAG,"putMEX(" + zone + ") aborted - no token yet");
        }
    }

    /**
     * Sets the user's extended presence status, with an optional end time sent as EndTimeUtc, then
     * refreshes the stored presence; the callback receives null on success, the error text on
     * failure and "no token yet" when no session exists.
     */
    public void putPresence( final int status, final String end_time, final Callback callback) {
        final long start_time = System.currentTimeMillis();
        String uri = BlueCloud.kUrl + "/presence/api/presence/" + mContactId + "/extended";
        final String request_url = uri;

        if (mToken != null) {

            JSONObject postData = new JSONObject();
            try {
                postData.put("ExtendedStatus", status);
                // EndTimeUtc is left out when end_time is null, so the server gets only the
                // status.
                if (end_time != null) {postData.put("EndTimeUtc",end_time);}
            }
            catch(JSONException e) {
                Log.d(TAG,"putPresence(" + status + ", " + end_time + "), JSONException: " + e.getMessage());
            }

            Log.d(TAG,"putPresence(" + status + ", " + end_time + "), calling: " + uri + " with " + postData.toString());

            JsonObjectRequest jsObjRequest = BlueCloudRequest.getInstance(mContext).put(postData, uri,
                    new BlueCloudRequest.Callback() {
                        @Override
                        public void onSuccessResponse(JSONObject response) {
                            if ( response != null ) {
                                Log.d(TAG,"putPresence(" + status + ", " + end_time + ").onSuccessResponse(),  json: " + response.toString());
                            }
                            else {
                                Log.d(TAG,"putPresence(" + status + ", " + end_time + ").onSuccessResponse()");
                            }
                            CCBWRequest.report_responsetime(mContext, request_url.replace(mContactId,"ContactId"), null, 0,
                                    System.currentTimeMillis() - start_time, HttpURLConnection.HTTP_OK);

                            // fetch the presence again to update the stored state
                            getPresence(mScaleUserId,mContactId);
                            // The refresh above is only queued, so the callback runs before the
                            // new presence is stored; getPresence also skips it while an earlier
                            // request for this user is still marked "requested".
                            if (callback != null) {callback.done(null);}
                        }

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            String result = error.toString();
                            Log.e(TAG,"putPresence(" + status + ", " + end_time + ").onErrorResponse(), error: " + result);
                            if ((error.networkResponse != null) && (error.networkResponse.data != null) && (error.networkResponse.data.length > 0)) {
                                result = new String(error.networkResponse.data);
                                Log.e(TAG,"putPresence(" + status + ", " + end_time + ").onErrorResponse, networkResponse.data: " + result);
                            }
                            CCBWRequest.report_responsetime(mContext, request_url.replace(mContactId,"ContactId"), null,
                                    0,System.currentTimeMillis() - start_time,
                                    error.networkResponse != null ? error.networkResponse.statusCode : -1 );
                            if (callback != null) {callback.done(result);}
                        }
                    });

            CCBWRequestQueue.getInstance(mContext).getBlueCloudRequestQueue().add(jsObjRequest);
		}
		else {
			Log.d(TAG,"putPresence() aborted - no token yet");
            // Unlike putMEX, this method tells the caller when it aborts for lack of a token.
            if (callback != null) {callback.done("no token yet");}
		}
	}

    /**
     * Result hook for the put methods; a null argument means success, any text is a server
     * response, an error message or the abort reason.
     */
    public interface Callback {
		public void done(String response);
	}
}
