/*
 * Binds a list of directory entries to RecyclerView rows, showing name, contact photo, number and
 * a colored presence icon, and supplies fast-scroll section letters. Binding also starts work for
 * the rows it shows: it subscribes to call events for users with no hook status and requests
 * missing presence, both skipped while mIsScrolling is true. addItems swaps in a new list,
 * re-reads the sort-order preference and redraws everything. The row click listener gets the entry
 * through the view tag.
 */
package com.dalrivio.callcontrolforbroadworks;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.recyclerview.widget.RecyclerView;

import com.dalrivio.callcontrolforbroadworks.BluePosition.BlueCloud;
import com.dalrivio.callcontrolforbroadworks.BluePosition.BlueCloudContact;
import com.dalrivio.callcontrolforbroadworks.BluePosition.BlueCloudPresence;
import com.dalrivio.callcontrolforbroadworks.BroadWorks.BroadWorks;
import com.dalrivio.callcontrolforbroadworks.BroadWorks.DirectoryDetails;
import com.dalrivio.callcontrolforbroadworks.BroadWorks.XSIEvents;
import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView;

import java.util.List;

public class ContactsFragmentRecyclerViewAdapter extends RecyclerView.Adapter<ContactsFragmentRecyclerViewAdapter.RecyclerViewHolder> implements FastScrollRecyclerView.SectionedAdapter {
    private static final String TAG = MainActivity.TAG_PREFIX + "ContactsFragmentRecyclerViewAdapter";
    private boolean mFirstnameFirst;
    private List<DirectoryDetails> mEnterpriseDirectory;
    private CCBWDatabase mDB;
    private ViewGroup mParent;
    private View.OnClickListener onClickListener;
    private Context mContext;
    public boolean mIsScrolling;

    /**
     * -1 means no expanded row; addItems sets 0 for a single-entry list and resets to -1 when the
     * row count changes.
     */
    private int mExpandedPosition = -1;
    private int mPreviouslyExpandedPosition = -1;
	private int mPreviouslyRowCount = -1;
    private final Object lock = new Object();

	private int mRowLayoutId;

    /**
     * The fast-scroll bubble shows the first character of sortName when the preference is
     * "Firstname, LastName", otherwise of alternate_sortName.
     */
    @Override
    public String getSectionName(int position) {
        // this will be shown in the fastScroller
        String row_content;
        if (mFirstnameFirst) {
            row_content = mEnterpriseDirectory.get(position).sortName.substring(0, 1);
        } else {
            row_content = mEnterpriseDirectory.get(position).alternate_sortName.substring(0, 1);
        }
        return row_content;
    }

    // static inner class to initialize the views of rows
    static class RecyclerViewHolder extends RecyclerView.ViewHolder {
        private final View mView;
        ImageView photo;
        ImageView presence_icon;
        TextView name;
        TextView number;

        RecyclerViewHolder(View view) {
            super(view);
            mView = view;
            photo = (ImageView) view.findViewById(R.id.contact_fragment_row_photo);
            presence_icon = (ImageView) view.findViewById(R.id.contact_fragment_row_presence_icon);
            name = (TextView) view.findViewById(R.id.contact_fragment_row_name);
            number = (TextView) view.findViewById(R.id.contact_fragment_row_number);
        }
    }

    public ContactsFragmentRecyclerViewAdapter(Context context, List<DirectoryDetails> items, View.OnClickListener listener, int layout_id) {
        mEnterpriseDirectory = items;
        onClickListener = listener;
        mContext = context;
        mDB = CCBWDatabase.getInstance(context);
        mIsScrolling = false;
        mExpandedPosition = -1;
        mPreviouslyExpandedPosition = -1;
		mPreviouslyRowCount = -1;
        mRowLayoutId = layout_id;

        String sortOrder = Preferences.getInstance(mContext).getSortOrder();

        // Any other sort-order value, including null, selects alternate_sortName for section
        // letters.
        mFirstnameFirst = ("Firstname, LastName".equals(sortOrder));
    }

    @Override
    public RecyclerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        mParent = parent;
        View recyclerViewRow = LayoutInflater.from(parent.getContext())
                .inflate(mRowLayoutId, parent, false);

        return new RecyclerViewHolder(recyclerViewRow);
    }

    @Override
    public void onBindViewHolder(final RecyclerViewHolder holder, final int position) {
        // Get the data item for this position
        Context context = holder.itemView.getContext();
        DirectoryDetails item = mEnterpriseDirectory.get(position);

        holder.name.setText(item.displayName);

        if (holder.photo != null) {
            if (Preferences.getInstance().isVodafoneOne()) {
                holder.photo.setVisibility(View.GONE);
            } else {

                RoundedBitmapDrawable rbd = null;
                // Device contacts are searched only with READ_CONTACTS granted: first by the main
                // number, then by the mobile number, at size 80. Without a match the row shows the
                // tinted generic contacts icon. When a photo is found, the tint is cleared and
                // alpha restored, because holders are reused.
                if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
                    if (item.number != null) {
                        rbd = ContactUtil.getInstance().loadContactPhoto(mContext, item.number, 80);
                    }
                    if ((rbd == null) && (item.additionalDetails_mobile != null)) {
                        rbd = ContactUtil.getInstance().loadContactPhoto(mContext, item.additionalDetails_mobile, 80);
                    }
                }

                if (rbd != null) {
                    holder.photo.clearColorFilter();
                    holder.photo.setImageDrawable(rbd);
                    holder.photo.setImageAlpha(255);
                } else {
                    holder.photo.setColorFilter(ContextCompat.getColor(context, R.color.primaryTintColor));
                    holder.photo.setImageDrawable(ContextCompat.getDrawable(MainActivity.getAppContext(), R.drawable.ic_contacts));
                }
            }
        }
        // Icon precedence: start from a light-gray available icon. DND, pa_active, bc_active or
        // Off-Hook turn it red, or show the untinted DND icon when that preference is on.
        // Otherwise On-Hook or an Idle busy state gives the available color, blocked or "not
        // found" gives gray, and "requested" gives light gray.
        if (item.isVirtualUser) {
            // no color, no icon
            holder.presence_icon.setVisibility(View.INVISIBLE);
        } else {
            holder.presence_icon.setVisibility(View.VISIBLE);

            holder.presence_icon.setColorFilter(Color.LTGRAY);
            holder.presence_icon.setImageDrawable(ContextCompat.getDrawable(MainActivity.getAppContext(), R.drawable.ic_available_yes));
        }

        if (item.dnd || item.pa_active || item.bc_active || ("Off-Hook").equals(item.hookStatus)) {
            if (item.dnd && (Preferences.getInstance(mContext).useDNDPresenceIcon())) {
                holder.presence_icon.setImageDrawable(ContextCompat.getDrawable(MainActivity.getAppContext(), R.drawable.ic_dnd));
                holder.presence_icon.setColorFilter(0);
            } else {
                holder.presence_icon.setImageDrawable(ContextCompat.getDrawable(MainActivity.getAppContext(), R.drawable.ic_available_no));
                holder.presence_icon.setColorFilter(Color.RED);
            }
        } else if (("On-Hook").equals(item.hookStatus) || ("Idle").equals(item.bc_BusyState)) {
            holder.presence_icon.setColorFilter(ResourcesCompat.getColor(context.getResources(), R.color.presence_available, null));
        } else if (("Blocked by the users Privacy service").equals(item.hookStatus) ||
                ("Blocked").equals(item.hookStatus) ||
                ("not found").equals(item.hookStatus)) {
            holder.presence_icon.setColorFilter(Color.GRAY);
        } else if (("requested").equals(item.hookStatus)) {
            holder.presence_icon.setColorFilter(Color.LTGRAY);
        }
        // This check runs last, so it overrides the branches above: any busy state other than Idle
        // or requested forces red, even tinting the DND icon.
        if ((item.bc_BusyState != null) && !("Idle".equals(item.bc_BusyState)) && !("requested".equals(item.bc_BusyState))) {
            holder.presence_icon.setColorFilter(Color.RED);
        }

        if (!mIsScrolling) {
            Log.d(TAG, "onBindViewHolder() for position " + position + " details: " + item.toString());
        }

        // Shows the mobile number first, then the main number, then the extension. The text is
        // cleared when none exist, so a reused row keeps no old number.
        if (holder.number != null) {
            if (item.additionalDetails_mobile != null) {
                holder.number.setText(item.additionalDetails_mobile);
            } else if (item.number != null) {
                holder.number.setText(item.number);
            } else {
                if (item.extension != null) {
                    holder.number.setText(item.extension);
                } else {
                    holder.number.setText("");
                }
            }
        }
        // subscribe for presence:
        if (!item.isVirtualUser) {
            // Users whose hookStatus is still null are subscribed to Basic Call events on every
            // bind outside scrolling; any non-null status stops further subscribing here.
            if ((item.hookStatus == null) && !mIsScrolling) {
                Log.d(TAG, "onBindViewHolder() for " + item.userId + " hookStatus: " + item.hookStatus +
                        ", calling subscribe(Basic Call, " + item.userId + ")");
                XSIEvents.getInstance(context).subscribe("Basic Call", item.userId, null);
            }
        }
        // don't fetch presence during scrolling ...
        if (!mIsScrolling &&
                (Preferences.getInstance().isTDCA()) &&
                !BroadWorks.getInstance(context).isAssigned("Personal Assistant") &&
                (item.bc_BusyState == null)) {
            // Fetch the presence, if available in the database:
            BlueCloudPresence presence = CCBWDatabase.getInstance(mContext).blueCloudPresenceDao().getBlueCloudPresence(item.userId);
            // The lookup runs only outside scrolling, with isTDCA set, Personal Assistant not
            // assigned, and no busy state on the entry. A presence already in the database is only
            // logged. Without one, a request using the contact's Id goes out only when a stored
            // contact exists and havePresence(userId) returns true.
            if(presence != null) {
                Log.d(TAG, "onBindViewHolder() for " + item.userId + " BlueCloudPresence: " + presence.toString());
            }
            else {
                BlueCloudContact contact = CCBWDatabase.getInstance(context).blueCloudContactDao().getBlueCloudContact(item.userId);
                if(contact != null) {
                    if (BlueCloud.getInstance(context).havePresence(item.userId)) {
                        Log.d(TAG, "onBindViewHolder() for " + item.userId + " found no bc presence - requesting.");
                        BlueCloud.getInstance(context).getPresence(item.userId, contact.Id);
                    }
                }
            }
        }
        // The tag carries the entry so the shared click listener can tell which contact was
        // tapped.
        holder.itemView.setTag(item);
        holder.itemView.setOnClickListener(onClickListener);

    }



    @Override
    public int getItemCount() {
        // A null list counts as zero rows.
        if (mEnterpriseDirectory != null) {
            return mEnterpriseDirectory.size();
        }
        return 0;
    }

    /**
     * Replaces the list reference without copying it. Under lock, a single-entry list expands row
     * 0, and a changed row count collapses expansion: going from 12 rows to 3 resets it to -1,
     * while reloading the same 12 keeps it. The sort preference is re-read so section letters
     * follow a changed setting, and a null list is recorded as a count of 0.
     */
    public void addItems(List<DirectoryDetails> items) {
        mEnterpriseDirectory = items;
        if (items != null) {
            synchronized(lock) {
                if (mEnterpriseDirectory.size() == 1) {
                    mExpandedPosition = 0;
                } else if (mEnterpriseDirectory.size() != mPreviouslyRowCount) {
                    mExpandedPosition = -1;
                }
            }
            String sortOrder = Preferences.getInstance(mContext).getSortOrder();
            mFirstnameFirst = ("Firstname, LastName".equals(sortOrder));
        }
		mPreviouslyRowCount = (items != null) ? items.size() : 0;
        Log.d(TAG, "addItems(), directory.size(): " + ((items != null) ? items.size() : 0));
        notifyDataSetChanged();
    }

}
