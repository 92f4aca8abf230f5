/*
 * Shows the voice message listing from BroadworksSettings in a list whose adapter wraps mMessages,
 * which updatelistview refills in place on resume and on each matching broadcast. Taps and delete
 * buttons go through runCommand, which starts an XSIActionsVoiceMessagingTasks and chains the next
 * command from onPostExecute. A successful fetch plays the audio and marks the message read, and a
 * command run with retrieveAfter ends with a fresh listing. The receiver is registered only
 * between onResume and onPause, and onPause also releases the single MediaPlayer, so playback
 * stops when the page leaves the screen.
 */
package com.dalrivio.callcontrolforbroadworks;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.ListFragment;

import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.List;

/**
 * The Voicemail page: the voice messages BroadworksSettings holds (caller, time, read or unread).
 * A tap fetches the message, plays its saved audio through VoiceMessageProvider and marks it read;
 * the row's delete button deletes it. Each change ends with a fresh listing, whose
 * "voicemessagingmessages" broadcast redraws the list.
 */
public class VoicemailFragment extends ListFragment {
    static String TAG = "ccbw.VoicemailFragment";

    /**
     * Command strings passed as the task's first argument; kRetrieve is always run with
     * retrieveAfter false, which is what ends each chain of commands.
     */
    private static final String kRetrieve = "voicemessagingmessages.Retrieve";
    private static final String kMarkAsRead = "MarkAsRead";

    /**
     * The adapter holds this same list, so it is only changed in place (clear, then addAll) and
     * the adapter sees each refill after notifyDataSetChanged.
     */
    private final List<BroadWorksMessageInfo> mMessages = new ArrayList<>();
    private ArrayAdapter<BroadWorksMessageInfo> mAdapter;
    /**
     * Player of the last play() call; it is released and set to null in onPause.
     */
    private MediaPlayer mMediaPlayer = null;

    public VoicemailFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.voicemail_fragment, container, false);
        // A new adapter is made on each view creation, but always over the same mMessages.
        mAdapter = new MessageAdapter(getActivity(), mMessages);
        setListAdapter(mAdapter);
        setHasOptionsMenu(true);
        return view;
    }

    /**
     * Broadcasts whose EventType extra is anything but "voicemessagingmessages", including a
     * missing extra, are ignored.
     */
    private BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("voicemessagingmessages".equals(intent.getStringExtra("EventType"))) {
                Log.d(TAG, "updateReceiver, voicemessagingmessages");
                updatelistview();
            }
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        // Refilling before registering shows the last listing at once, even if it arrived while
        // the page was paused and its broadcast was missed.
        updatelistview();
        getActivity().registerReceiver(updateReceiver, new IntentFilter("BroadcastFromXSIActions"));
    }

    @Override
    public void onPause() {
        super.onPause();
        // Must pair with the registration in onResume, because unregistering a receiver that is
        // not registered throws.
        getActivity().unregisterReceiver(updateReceiver);
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }

    /**
     * Copies the last listing into the adapter's list, newest first as the server sends it.
     */
    public void updatelistview() {
        mMessages.clear();
        mMessages.addAll(BroadworksSettings.getInstance().mVoiceMessageInfos);
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Runs one voice messaging command; an error is shown, and with retrieveAfter a new listing
     * follows whatever the outcome.
     */
    void runCommand(final String command, final String messageId, final boolean retrieveAfter) {
        // Example: deleting message "m7" passes {kDeleteMessage, "m7"}, while a refresh, which has
        // no message id, passes only {kRetrieve}.
        String[] args = (messageId == null) ? new String[]{command} : new String[]{command, messageId};
        new XSIActionsVoiceMessagingTasks() {
            @Override
            protected void onPostExecute(String error) {
                super.onPostExecute(error);
                // The error is shown before any branching, so a failed command reports its error
                // whether or not a listing follows.
                showError(error);
                // A successful fetch takes this path even though a tap passed retrieveAfter false.
                // The chain runs GetMessage, then MarkAsRead with true, then Retrieve with false,
                // and it stops there. A failed fetch from a tap ends without a new listing.
                if (command.equals(XSIActionsVoiceMessagingTasks.kGetMessage) && error == null) {
                    play(messageId);
                    runCommand(kMarkAsRead, messageId, true);
                } else if (retrieveAfter) {
                    runCommand(kRetrieve, null, false);
                }
            }
        }.execute(args);
    }

    void showError(String error) {
        // Null or empty errors show nothing, and nothing is shown once the fragment has no
        // activity.
        if (error != null && error.length() > 0 && getActivity() != null) {
            View view = getActivity().findViewById(android.R.id.content);
            if (view != null)
                Snackbar.make(view, error, Snackbar.LENGTH_LONG).show();
        }
    }

    /**
     * Plays the audio file that BroadWorksMessageMediaContent saved for this message, read through
     * content://<package>.voicemessagefileprovider/<file name>.
     */
    void play(String messageId) {
        if (getContext() == null)
            return;
        // An index of -1 means the message is not in mVoiceMessages. That case, and a message
        // without saved media or a file name, both end in the no-audio error.
        int i = BroadworksSettings.getInstance().getVoiceMessageIndex(messageId);
        BroadWorksMessageMediaContent media = (i == -1) ? null : BroadworksSettings.getInstance().mVoiceMessages.get(i).messageMediaContent;
        if (media == null || media.filename == null) {
            showError(getString(R.string.voicemail_fragment_no_audio));
            return;
        }
        Uri uri = Uri.parse("content://" + getContext().getPackageName() + VoiceMessageProvider.kAUthority + "/" + media.filename);
        Log.d(TAG, "play(), " + uri);
        if (mMediaPlayer != null)
            mMediaPlayer.release();
        mMediaPlayer = new MediaPlayer();
        try {
            mMediaPlayer.setDataSource(getContext(), uri);
            // prepare() is synchronous, so start() runs only once the file is ready. Any exception
            // from these three calls is logged and shown in a snackbar.
            mMediaPlayer.prepare();
            mMediaPlayer.start();
        } catch (Exception e) {
            Log.d(TAG, "play(), " + uri + " gave exception: " + e.getLocalizedMessage());
            showError(e.getLocalizedMessage());
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // position indexes mMessages directly, because the adapter is built on that same list.
        BroadWorksMessageInfo clicked = mMessages.get(position);
        Log.d(TAG, "onListItemClick: " + clicked.messageId);
        runCommand(XSIActionsVoiceMessagingTasks.kGetMessage, clicked.messageId, false);
    }

    private View.OnClickListener mOnDeleteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // getView set the tag to the row's messageId, so this one listener serves every row.
            String messageId = (String) v.getTag();
            Log.d(TAG, "delete: " + messageId);
            // With retrieveAfter true, the listing is fetched again after the delete whether or
            // not it succeeded.
            runCommand(XSIActionsVoiceMessagingTasks.kDeleteMessage, messageId, true);
        }
    };

    public class MessageAdapter extends ArrayAdapter<BroadWorksMessageInfo> {

        public MessageAdapter(Context context, List<BroadWorksMessageInfo> messages) {
            super(context, R.layout.voicemail_fragment_row, messages);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            BroadWorksMessageInfo info = getItem(position);
            if (convertView == null) {
                // Rows are recycled, so every field below is set on each call to keep a reused row
                // from showing its previous message.
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.voicemail_fragment_row, parent, false);
            }
            TextView name = convertView.findViewById(R.id.voicemail_fragment_row_name);
            TextView number = convertView.findViewById(R.id.voicemail_fragment_row_number);
            TextView time = convertView.findViewById(R.id.voicemail_fragment_row_time);
            TextView unread = convertView.findViewById(R.id.voicemail_fragment_row_unread);
            ImageButton delete = convertView.findViewById(R.id.voicemail_fragment_row_delete);

            // Falls back to the caller's address when the name is null; the number line shows the
            // address in both cases.
            name.setText(info.callingPartyInfo_name != null ? info.callingPartyInfo_name : info.callingPartyInfo_address);
            name.setTypeface(null, info.read ? Typeface.NORMAL : Typeface.BOLD);
            number.setText(info.callingPartyInfo_address);
            time.setText(DateTimeUtils.getTimeDiffString(info.time));
            unread.setVisibility(info.read ? View.GONE : View.VISIBLE);
            delete.setTag(info.messageId);
            // A focusable button in a ListView row keeps row taps from reaching onListItemClick.
            delete.setFocusable(false);
            delete.setOnClickListener(mOnDeleteClickListener);
            return convertView;
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if (menu != null) {
            // Clearing first leaves only the refresh menu's items on this page.
            menu.clear();
        }
        inflater.inflate(R.menu.refresh, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_refresh) {
            // A manual refresh only asks for the listing; the redraw then comes from the broadcast
            // the receiver handles.
            runCommand(kRetrieve, null, false);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
