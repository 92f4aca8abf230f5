/*
 * Fills each row of a contact detail list for one user id. The data comes from that user's stored
 * directory details, presence and call-center tables, and from app-wide state: the own profile,
 * mobility identity, call-center status, BlueCloud MEX zone and XSI call-center queues. The
 * constructor loads the BlueCloud contact and the directory details once. getView reloads the
 * details on every call, reuses or inflates the row view, and then branches on row.layout to fill
 * the widgets. Presence rows can also write a "requested" hook status to the database and start a
 * "Basic Call" event subscription for the user.
 */
package com.dalrivio.callcontrolforbroadworks;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.Switch;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;

import com.dalrivio.callcontrolforbroadworks.BluePosition.BlueCloud;
import com.dalrivio.callcontrolforbroadworks.BluePosition.BlueCloudCalendarAppointment;
import com.dalrivio.callcontrolforbroadworks.BluePosition.BlueCloudContact;
import com.dalrivio.callcontrolforbroadworks.BluePosition.BlueCloudPresence;
import com.dalrivio.callcontrolforbroadworks.BroadWorks.CallCenterMonitoringStatus;
import com.dalrivio.callcontrolforbroadworks.BroadWorks.DirectoryDetails;
import com.dalrivio.callcontrolforbroadworks.BroadWorks.Presence;
import com.dalrivio.callcontrolforbroadworks.BroadWorks.XSIEvents;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * Adapter for the contact detail list. Each row names its own layout in row.layout, and getView
 * branches on that id. Click, spinner and switch listeners are shared by all rows, so each row
 * puts the number or row name it stands for into view tags for the listener to read back.
 */
public class ContactDetailFragmentRowAdapter extends ArrayAdapter<ContactDetailFragmentRow> {
  String TAG = "ccbw.ContactDetailFragmentRowAdapter";

  /**
   * When non-zero, this id is passed with the content resolver to load the contact photo. Zero
   * means there is no such contact: the photo then comes from the directory numbers, and rows draw
   * unfilled when the directory details are missing too.
   */
  long mContactId = 0;
  Context mContext;

  /**
   * Loaded only in the constructor, so the calendar and BlueCloud presence branches use this
   * snapshot for the adapter's whole life; it is null when no BlueCloud contact is stored for the
   * user.
   */
  BlueCloudContact mBlueCloudContact = null;
  /**
   * Set in the constructor and read again at the start of every getView, so each drawn row
   * reflects the database row at draw time; it is null when the user has no stored directory
   * details.
   */
  DirectoryDetails mDetails = null;
  /**
   * Key for every per-user database lookup in this adapter and for the call event subscription
   * made from presence rows.
   */
  String mUserId;
  /**
   * Shared by the photo, dial, chat and transfer buttons; the listener tells rows apart by the tag
   * each button or row view carries.
   */
  View.OnClickListener mOnClickListener = null;
  /**
   * Stored from the constructor argument; getView attaches only the click and checked-change
   * listeners.
   */
  AdapterView.OnItemSelectedListener mOnItemSelectedListener = null;
  /**
   * Attached to every call-center switch; the switch tag holds the call-center id that the
   * listener receives.
   */
  CompoundButton.OnCheckedChangeListener mOnCheckedChangeListener = null;

  ContactDetailFragment fragment = null;

  /**
   * The database reads below return their results directly, so they run on the thread that creates
   * the adapter.
   */
  public ContactDetailFragmentRowAdapter(Context context,
                                         List<ContactDetailFragmentRow> rows,
                                         String userId,
                                         View.OnClickListener onClickListener,
                                         AdapterView.OnItemSelectedListener onSpinnerItemSelectedListener,
                                         CompoundButton.OnCheckedChangeListener onCheckedChangeListener,
                                         long contactId
  ) {
    // The header layout passed here is only ArrayAdapter's default resource; getView inflates
    // row.layout itself and never relies on it.
    super(context, R.layout.contactdetail_fragment_section_header_row, rows);
    mContext = context;
    mContactId = contactId;
    mUserId = userId;
    mBlueCloudContact = CCBWDatabase.getInstance(getContext()).blueCloudContactDao().getBlueCloudContact(userId);
    mDetails = CCBWDatabase.getInstance(getContext()).detailsDao().getDetailsFor(userId);
    mOnClickListener = onClickListener;
    mOnItemSelectedListener = onSpinnerItemSelectedListener;
    mOnCheckedChangeListener = onCheckedChangeListener;
    // Only logs whether directory details were found; the result does not change behaviour here.
    if (mDetails != null) {
      Log.d(TAG, "ContactDetailFragmentRowAdapter().init(), " + "mDetails: " + mDetails.toString());
    }
    else {
      Log.d(TAG, "ContactDetailFragmentRowAdapter().init(), " + "mDetails is null!");
    }
  }

  /**
   * Row enablement comes from the row model, so a disabled row ignores list item clicks; getView
   * also sets the same flag on the view itself.
   */
  @Override
  public boolean isEnabled(int position) {
    ContactDetailFragmentRow row = getItem(position);
    return row.enabled;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {

    ContactDetailFragmentRow row = getItem(position);

    // Reloaded on each call, so hook status, DND and presence written to the database after
    // construction show up the next time the list is drawn.
    mDetails = CCBWDatabase.getInstance(getContext()).detailsDao().getDetailsFor(mUserId);

    LayoutInflater inflater = LayoutInflater.from(getContext());
    View view;
    // A recycled view is kept only when its view id equals this row's layout id. Otherwise a new
    // view is inflated from row.layout without attaching it, because the list adds the returned
    // view itself.
    if ((convertView != null) && (convertView.getId() == row.layout)) {
      view = convertView;
    } else {
      view = inflater.inflate(row.layout, parent, false);
    }

    // With neither directory details nor a contact id, the freshly inflated or recycled view is
    // returned unfilled, and the setEnabled call at the end is skipped.
    if ((mDetails == null) && (mContactId == 0)) {
      return view;
    }

    if (row.layout == R.layout.contactdetail_fragment_name_row ||
          row.layout == R.layout.contactdetail_fragment_name_and_department_row) {
      // Name row
      String display_name;
      // The title comes from the directory display name only for the kNameRow row when details
      // exist. Any other name-layout row, or a missing details row, shows row.number instead, e.g.
      // a caller with no directory entry shows just the number.
      if (row.name != null && row.name.equals(ContactDetailFragmentRow.kNameRow) && mDetails != null) {
        display_name = mDetails.displayName;
      }
      else {
        display_name = row.number;
      }

      TextView nameTextView = (TextView) view.findViewById(R.id.contactdetail_fragment_name_row_name);
      nameTextView.setText(display_name);
      // This view is looked up with a null check, because a name layout without a department line
      // returns null here.
      TextView textViewDepartment = (TextView) view.findViewById(R.id.contactdetail_fragment_name_row_department);
      if (textViewDepartment != null) {

        // The subtitle is set in layers, and each later step overwrites the earlier ones. It
        // starts as row.label. For kNameRow it becomes the department. A virtual user with a
        // non-empty first name then shows that first name. A user id containing "_VON@" finally
        // shows the virtual_on_net string.
        String display_subtitle =  row.label;
        if (row.name != null && row.name.equals(ContactDetailFragmentRow.kNameRow) && mDetails != null) {
          display_subtitle =  mDetails.additionalDetails_department;
        }
        textViewDepartment.setText(display_subtitle);
        if (mDetails != null) {
          if (mDetails.isVirtualUser && (mDetails.firstName != null) && (!mDetails.firstName.isEmpty())) {
            textViewDepartment.setText(mDetails.firstName);
          }
        }
        if ((mDetails != null) && mDetails.userId.contains("_VON@")) {
          textViewDepartment.setText(R.string.virtual_on_net);
        }
      }

      // The photo button is tagged with the row name near the end of this branch (via the row
      // view), and its clicks go to the shared listener; it is made non-focusable so the row
      // itself can still take focus.
      ImageButton infoAction = (ImageButton) view.findViewById(R.id.contactdetail_fragment_name_row_photo);
      infoAction.setOnClickListener(mOnClickListener);
      infoAction.setFocusable(false);
      infoAction.setEnabled(true);
      // Photo lookup order: the contact id first; otherwise the directory number, then the
      // directory mobile if the first lookup found nothing, both asked at size 80. If every lookup
      // returns null, the button keeps whatever image it already had.
      if (mContext != null) {
        RoundedBitmapDrawable photo = null;
        if (0 != mContactId) {
          photo = ContactUtil.loadContactPhoto(mContext, mContext.getResources(), mContext.getContentResolver(), mContactId);
        } else if (mDetails != null) {
          if (mDetails.number != null) {
            photo = ContactUtil.loadContactPhoto(mContext, mDetails.number, 80);
          }
          if ((photo == null) && (mDetails.additionalDetails_mobile != null)) {
            photo = ContactUtil.loadContactPhoto(mContext, mDetails.additionalDetails_mobile, 80);
          }
        }

        // Removing the color filter and restoring full alpha lets the loaded photo show unaltered
        // instead of with any tint or transparency set on the button.
        if (photo != null) {
          infoAction.setImageDrawable(photo);
          infoAction.clearColorFilter();
          infoAction.setImageAlpha(255);
        }
      }
      view.setTag(row.name);
    }
    else if (row.layout == R.layout.contactdetail_fragment_email_row ||
      row.layout == R.layout.contactdetail_fragment_number_row ||
      row.layout == R.layout.contactdetail_fragment_number_row_pickermode) {
      // Number and Email rows
      TextView numberType = (TextView) view.findViewById(R.id.contactdetail_fragment_row_number_type);
      // Default label is the translated row name; the profile and Android branches below replace
      // it with their own label.
      numberType.setText(Translator.getInstance().getString(row.name));
      TextView numberView = (TextView) view.findViewById(R.id.contactdetail_fragment_row_number_number);

      ImageButton chatAction = (ImageButton) view.findViewById(R.id.contactdetail_fragment_row_number_sms);
      ImageButton dialAction = (ImageButton) view.findViewById(R.id.contactdetail_fragment_row_number_dial);
      // The chat button can be absent in some number layouts, so every use of it is null-checked,
      // while the dial button is assumed present.
      if (chatAction != null) {
        chatAction.setOnClickListener(mOnClickListener);
        chatAction.setFocusable(false);
        chatAction.setEnabled(true);
      }
      dialAction.setOnClickListener(mOnClickListener);
      dialAction.setFocusable(false);
      dialAction.setEnabled(true);

      // Profile rows read the app's own profile from BroadworksSettings rather than mDetails, and
      // borrow the kNumberRow_* keys so they show the same translated labels as contact rows.
      if (row.name.equals(ContactDetailFragmentRow.kProfileRow_Extension)) {
        numberType.setText(Translator.getInstance().getString(ContactDetailFragmentRow.kNumberRow_Extension));
        numberView.setText(BroadworksSettings.profile.extension);
        dialAction.setTag(BroadworksSettings.profile.extension);
        if (chatAction != null) {
          chatAction.setVisibility(View.INVISIBLE);
        }
        view.setTag(BroadworksSettings.profile.extension);
        // With a QSC setup and the "Native" dial method, the extension cannot be dialled from
        // here: the dial button is hidden and the number greyed out.
        if (Preferences.getInstance().isQSC() && ("Native".equals(Preferences.getInstance().getDialMethod()))) {
          dialAction.setVisibility(View.INVISIBLE);
          numberView.setTextColor(Color.LTGRAY);
        }
      }
      // The mobile number is the only profile value tagged on the number view and the chat button
      // as well, so it can be texted as well as dialled.
      if (row.name.equals(ContactDetailFragmentRow.kProfileRow_Mobile)) {
        numberType.setText(Translator.getInstance().getString(ContactDetailFragmentRow.kNumberRow_Mobile));
        numberView.setText(BroadworksSettings.profile.additionalDetails_mobile);
        numberView.setTag(BroadworksSettings.profile.additionalDetails_mobile);
        dialAction.setTag(BroadworksSettings.profile.additionalDetails_mobile);
        if (chatAction != null) {
          chatAction.setTag(BroadworksSettings.profile.additionalDetails_mobile);
        }
        view.setTag(BroadworksSettings.profile.additionalDetails_mobile);
      }
      if (row.name.equals(ContactDetailFragmentRow.kProfileRow_Number)) {
        numberType.setText(Translator.getInstance().getString(ContactDetailFragmentRow.kNumberRow_Number));
        numberView.setText(BroadworksSettings.profile.number);
        if (chatAction != null) {
          chatAction.setVisibility(View.INVISIBLE);
        }
        dialAction.setTag(BroadworksSettings.profile.number);
        view.setTag(BroadworksSettings.profile.number);
      }
      // The email row tags only the row view; its dial button gets a click listener above but no
      // tag in this branch.
      if (row.name.equals(ContactDetailFragmentRow.kProfileRow_Email)) {
        numberType.setText(Translator.getInstance().getString(ContactDetailFragmentRow.kNumberRow_Email));
        numberView.setText(BroadworksSettings.profile.additionalDetails_emailAddress);
        if (chatAction != null) {
          chatAction.setVisibility(View.INVISIBLE);
        }
        view.setTag(BroadworksSettings.profile.additionalDetails_emailAddress);
      }
      // Contact rows mirror the profile rows above but read mDetails, the contact's directory
      // entry reloaded at the top of getView.
      if (row.name.equals(ContactDetailFragmentRow.kNumberRow_Extension)) {

        numberView.setText(mDetails.extension);

        dialAction.setTag(mDetails.extension);
        if (chatAction != null) {
          chatAction.setVisibility(View.INVISIBLE);
        }
        view.setTag(mDetails.extension);
        Preferences.getInstance().getDialMethod();
        if (Preferences.getInstance().isQSC() && ("Native".equals(Preferences.getInstance().getDialMethod()))) {
          dialAction.setVisibility(View.INVISIBLE);
          numberView.setTextColor(Color.LTGRAY);
        }
      }
      if (row.name.equals(ContactDetailFragmentRow.kNumberRow_Mobile)) {
        // As with the profile mobile, the contact mobile goes into the number view, dial, chat and
        // row tags so each action can read it.
        numberView.setText(mDetails.additionalDetails_mobile);
        numberView.setTag(mDetails.additionalDetails_mobile);
        dialAction.setTag(mDetails.additionalDetails_mobile);
        if (chatAction != null) {
          chatAction.setTag(mDetails.additionalDetails_mobile);
        }
        view.setTag(mDetails.additionalDetails_mobile);
      }
      if (row.name.equals(ContactDetailFragmentRow.kNumberRow_Number)) {
        numberView.setText(mDetails.number);
        if (chatAction != null) {
          chatAction.setVisibility(View.INVISIBLE);
        }
        dialAction.setTag(mDetails.number);
        view.setTag(mDetails.number);
      }
      if (row.name.equals(ContactDetailFragmentRow.kNumberRow_Email)) {
        numberView.setText(mDetails.additionalDetails_emailAddress);
        if (chatAction != null) {
          chatAction.setVisibility(View.INVISIBLE);
        }
        view.setTag(mDetails.additionalDetails_emailAddress);
      }

      // Android Native numbers and emails

      if (row.name.equals(ContactDetailFragmentRow.kAndroidEmailRow)) {
        // Rows for numbers and emails from the device contact use the row's own number and label
        // rather than a translated key.
        numberView.setText(row.number);
        numberType.setText(row.label);
        if (chatAction != null) {
          chatAction.setVisibility(View.INVISIBLE);
        }
        view.setTag(row.number);
      }
      if (row.name.equals(ContactDetailFragmentRow.kAndroidNumberRow)) {
        numberView.setText(row.number);
        numberType.setText(row.label);
        if (chatAction != null) {
          // Chat is offered only when the row is flagged as a mobile number; other device numbers
          // hide the button.
          if (row.mobile) {
            chatAction.setTag(row.number);
          } else {
            chatAction.setVisibility(View.INVISIBLE);
          }
        }
        dialAction.setTag(row.number);
        view.setTag(row.number);
      }

    }
    else if (row.layout == R.layout.contactdetail_fragment_number_row_inacall) {
      // Number rows during inACall

      TextView numberType = (TextView) view.findViewById(R.id.contactdetail_fragment_row_number_type);
      // During a call, number rows offer direct and introduced transfer instead of dial and chat.
      // Both buttons share the click listener and carry the same number tag, so the listener
      // distinguishes them by which button was clicked.
      TextView numberView = (TextView) view.findViewById(R.id.contactdetail_fragment_row_number_number);
      ImageButton transferDirectAction = (ImageButton) view.findViewById(R.id.contactdetail_fragment_row_number_transfer_direct);
      ImageButton transferIntroductionAction = (ImageButton) view.findViewById(R.id.contactdetail_fragment_row_number_transfer_introduction);
      transferDirectAction.setOnClickListener(mOnClickListener);
      transferDirectAction.setFocusable(false);
      transferDirectAction.setEnabled(true);
      transferIntroductionAction.setOnClickListener(mOnClickListener);
      transferIntroductionAction.setFocusable(false);
      transferIntroductionAction.setEnabled(true);

      // Starts empty so a row name matching none of the cases shows a blank number and tags the
      // buttons with "".
      String number = "";
      String type = Translator.getInstance().getString(row.name);
      if (row.name.equals(ContactDetailFragmentRow.kNumberRow_Extension)) {
        number = mDetails.extension;
      }
      else if (row.name.equals(ContactDetailFragmentRow.kNumberRow_Mobile)) {
        number = mDetails.additionalDetails_mobile;
      }
      else if (row.name.equals(ContactDetailFragmentRow.kNumberRow_Number)) {
        number = mDetails.number;
      }
      else if (row.name.equals(ContactDetailFragmentRow.kAndroidNumberRow)) {
        // Device contact numbers carry their own label, which replaces the translated row name as
        // the type text.
        number = row.number;
        type = row.label;
      }

      numberView.setText(number);
      transferDirectAction.setTag(number);
      transferIntroductionAction.setTag(number);
      numberType.setText(type);
      view.setTag(number);
    }
    else if (row.layout == R.layout.contactdetail_fragment_identity_row) {
      // An identity row shows a translated name, followed by the identity's number in parentheses
      // when one is known. A checkmark appears when that number equals the profile's own number.
      TextView nameText = (TextView) view.findViewById(R.id.contactdetail_fragment_row_identity_name);
      ImageView checkmarkView = (ImageView) view.findViewById(R.id.contactdetail_fragment_row_identity_checkmark);
      String name = Translator.getInstance().getString(row.name);
      String subtitle = null;

      // Without a profile number nothing here is evaluated: the subtitle stays null and the
      // checkmark keeps its current visibility.
      if ((BroadworksSettings.getInstance().profile != null) && (BroadworksSettings.getInstance().profile.number != null)) {
        if (row.name.equals(ONEAppConfig.A_mobile)) {
          subtitle = BroadworksSettings.getInstance().profile.additionalDetails_mobile;
          checkmarkView.setVisibility((BroadworksSettings.getInstance().profile.number.equals(subtitle)) ? View.VISIBLE : View.INVISIBLE);
        }
        if (row.name.equals(ONEAppConfig.A_fixed)) {
          // Here the subtitle is the profile number itself, so the equality check is always true
          // and the fixed row's checkmark is always visible.
          subtitle = BroadworksSettings.getInstance().profile.number;
          checkmarkView.setVisibility((BroadworksSettings.getInstance().profile.number.equals(subtitle)) ? View.VISIBLE : View.INVISIBLE);
        }
        if (row.name.equals(ONEAppConfig.A_VF_DepartmentNumber)) {
          subtitle = BroadworksSettings.getInstance().mONEAppConfig.VF_DepartmentNumber;
          checkmarkView.setVisibility((BroadworksSettings.getInstance().profile.number.equals(subtitle)) ? View.VISIBLE : View.INVISIBLE);
        }
        if (row.name.equals(ONEAppConfig.A_VF_GroupNumber)) {
          subtitle = BroadworksSettings.getInstance().mONEAppConfig.VF_GroupNumber;
          checkmarkView.setVisibility((BroadworksSettings.getInstance().profile.number.equals(subtitle)) ? View.VISIBLE : View.INVISIBLE);
        }
        if (row.name.equals(ONEAppConfig.A_VF_EnterpriseNumber)) {
          subtitle = BroadworksSettings.getInstance().mONEAppConfig.VF_EnterpriseNumber;
          checkmarkView.setVisibility((BroadworksSettings.getInstance().profile.number.equals(subtitle)) ? View.VISIBLE : View.INVISIBLE);
        }
      }
      // Example: a translated name "Mobile" with subtitle "5551234" shows as "Mobile (5551234)"; a
      // null subtitle shows just "Mobile".
      if (subtitle != null) {
        nameText.setText(name + " (" + subtitle + ")");
      }
      else {
        nameText.setText(name);
      }
    }
    else if (row.layout == R.layout.contactdetail_fragment_calendar_row) {

      // Calendar status

      TextView timeText = (TextView) view.findViewById(R.id.contactdetail_fragment_calendar_row_time);
      // Two calendar rows can show the contact's first two stored appointments. They are filled
      // only when TDCA is in use and the BlueCloud contact has calendar presence; otherwise both
      // show the "updating" text.
      TextView durationText = (TextView) view.findViewById(R.id.contactdetail_fragment_calendar_row_duration);
      TextView subjectText = (TextView) view.findViewById(R.id.contactdetail_fragment_calendar_row_subject);

      if (Preferences.getInstance().isTDCA() && (mBlueCloudContact != null) && mBlueCloudContact.CalendarPresence) {
        List<BlueCloudCalendarAppointment> calendarAppointments =
              CCBWDatabase.getInstance(getContext()).blueCloudCalendarAppointmentDao().getBlueCloudCalendarAppointments(mUserId);

        if ((calendarAppointments != null) && (calendarAppointments.size() > 0)) {
          BlueCloudCalendarAppointment appointment = null;

          // Row 1 takes the first appointment and row 2 the second. Row 2 with only one stored
          // appointment, or any other row name, leaves appointment null and shows "updating".
          if (row.name.equals(ContactDetailFragmentRow.kCalendarRow1)) {
            appointment = calendarAppointments.get(0);
          }

          if (row.name.equals(ContactDetailFragmentRow.kCalendarRow2)) {
            if (calendarAppointments.size() > 1) {
              appointment = calendarAppointments.get(1);
            }
          }

          if (appointment != null) {
            String subject = null;
            // An empty or null subject is shown as the private-subject text in grey, and a real
            // subject in black; time and duration are shown in both cases.
            if ((appointment.Subject != null) && (appointment.Subject.length() > 0)) {
              subject = appointment.Subject;
              subjectText.setText(subject);
              subjectText.setTextColor(Color.BLACK);
            } else {
              subject = getContext().getResources().getString(R.string.contactdetail_fragment_row_calendar_subject_is_private);
              subjectText.setText(subject);
              subjectText.setTextColor(Color.GRAY);
            }
            timeText.setVisibility(View.VISIBLE);
            timeText.setText(appointment.timeofday);
            durationText.setVisibility(View.VISIBLE);
            durationText.setText(appointment.duration);
          } else {
            String text = getContext().getResources().getString(R.string.contactdetail_fragment_row_calendar_is_updating);
            subjectText.setText(text);
            subjectText.setTextColor(Color.GRAY);
            timeText.setVisibility(View.INVISIBLE);
            durationText.setVisibility(View.INVISIBLE);
          }
        } else {
          // An empty or missing appointment list gets its own "is empty" text, unlike the
          // "updating" text used when the data source is not available.
          String text = getContext().getResources().getString(R.string.contactdetail_fragment_row_calendar_is_empty);
          subjectText.setText(text);
          subjectText.setTextColor(Color.GRAY);
          timeText.setVisibility(View.INVISIBLE);
          durationText.setVisibility(View.INVISIBLE);
        }
      } else {

        String text = getContext().getResources().getString(R.string.contactdetail_fragment_row_calendar_is_updating);
        subjectText.setText(text);
        subjectText.setTextColor(Color.GRAY);
        timeText.setVisibility(View.INVISIBLE);
        durationText.setVisibility(View.INVISIBLE);
      }

      // Only row 2 is forced visible here; row 1's visibility is left as the layout or recycled
      // view has it.
      if (row.name.equals(ContactDetailFragmentRow.kCalendarRow2)) {
        view.setVisibility(View.VISIBLE);
      }
    }
    else if (row.layout == R.layout.contactdetail_fragment_section_header_row) {
      // Section header rows
      TextView sectionNameText = (TextView) view.findViewById(R.id.contactdetail_fragment_section_row_name);
      // A null name leaves the header text unchanged, which on a recycled header is the previous
      // header's text.
      if (row.name != null) {
        sectionNameText.setText(Translator.getInstance().getString(row.name));
      }
    }
    else if (row.layout == R.layout.contactdetail_fragment_hv_identity_row) {
      // Identity rows

      TextView nameText = (TextView) view.findViewById(R.id.contactdetail_fragment_row_identity_name);
      // Identity rows are filled only when the mobility profile identity has a devices-to-ring
      // value. "PrivateIdentity" is selected when it equals the Fixed value; every other row name
      // is treated as business and selected when it equals Both.
      if ((BroadworksSettings.mMobility != null) &&
            (BroadworksSettings.mMobility.profileIdentity != null) &&
            (BroadworksSettings.mMobility.profileIdentity.devicesToRing != null)) {

        // The layout may carry a radio button, a checkmark, or both, so each is null-checked and
        // set from the same rule.
        RadioButton radioButton = (RadioButton) view.findViewById(R.id.contactdetail_fragment_row_identity_button);
        if (radioButton != null) {
          if (row.name.equals("PrivateIdentity")) {
            nameText.setText(R.string.contactdetail_fragment_row_identity_private);
            radioButton.setChecked(BroadworksSettings.mMobility.profileIdentity.devicesToRing.equals(BroadWorksMobility.AV_devicesToRing_Fixed));
          }
          else {
            nameText.setText(R.string.contactdetail_fragment_row_identity_business);
            radioButton.setChecked(BroadworksSettings.mMobility.profileIdentity.devicesToRing.equals(BroadWorksMobility.AV_devicesToRing_Both));
          }
        }
        ImageView imageView = (ImageView) view.findViewById(R.id.contactdetail_fragment_row_identity_checkmark);
        if (imageView != null) {
          if (row.name.equals("PrivateIdentity")) {
            nameText.setText(R.string.contactdetail_fragment_row_identity_private);
            imageView.setVisibility((BroadworksSettings.mMobility.profileIdentity.devicesToRing.equals(BroadWorksMobility.AV_devicesToRing_Fixed)) ? View.VISIBLE : View.INVISIBLE);
          }
          else {
            nameText.setText(R.string.contactdetail_fragment_row_identity_business);
            imageView.setVisibility((BroadworksSettings.mMobility.profileIdentity.devicesToRing.equals(BroadWorksMobility.AV_devicesToRing_Both)) ? View.VISIBLE : View.INVISIBLE);
          }
        }
      }
      view.setTag(row.name);
    }
    else if (row.layout == R.layout.contactdetail_fragment_callcenter_row) {
      // Callcenter rows

      String name = row.name;
      // The row name is the call-center id; its display name comes from the stored names table
      // when a non-empty name exists, and is otherwise the id itself, passed through the
      // translator either way.
      String cc_id = name;
      String ccName = CCBWDatabase.getInstance(getContext()).ccNamesDao().getNameFor(cc_id);
      if ((ccName != null) && (!ccName.isEmpty())) {
        name = ccName;
      }
      Log.d(TAG, "getView(contactdetail_fragment_callcenter_row): " + position + ", item: " + row.name + " (" + row.row + "), (" + Translator.getInstance().getString(name) + ") ");

      Switch callcenterSwitch = (Switch) view.findViewById(R.id.contactdetail_fragment_row_callcenter_switch);
      name = Translator.getInstance().getString(name);
      callcenterSwitch.setText(name);

      // The switch shows whether the agent is available in that call center, and can be toggled
      // only if logging off is allowed. Without stored details it keeps its previous state.
      BroadWorksCallCenterDetails ccDetails = BroadworksSettings.getInstance().getCallCenterDetails(row.name);
      if (ccDetails != null) {
        callcenterSwitch.setChecked(ccDetails.available);
        callcenterSwitch.setEnabled(ccDetails.isLogOffAllowed);
      }

      // The tag holds the call-center id, not the display name, so the listener can look the call
      // center up again.
      callcenterSwitch.setTag(row.name);

      callcenterSwitch.setFocusable(true);
      // The listener is attached after setChecked, so on a freshly inflated switch the initial
      // state is not reported to it.
      callcenterSwitch.setOnCheckedChangeListener(mOnCheckedChangeListener);

      if (!row.name.contains("@")) {
        Preferences.getInstance().getDefaultDomain();
      }

      // Queue counts come from the XSI call-center queue map, keyed by the call-center id. A
      // missing entry leaves display_queue null, and the queue text and icon are then hidden.
      CallCenterMonitoringStatus cc_status = (CallCenterMonitoringStatus) XSIEvents.getInstance(getContext()).mCallCenterQueues.get(row.name);
      int queue = 0;
      String display_queue = null;
      if (cc_status != null) {
        Log.d(TAG, "getView(contactdetail_fragment_callcenter_row): " + position + ", item: " + row.name + " (" + row.row + "), CallCenterQueue: " + XSIEvents.getInstance(getContext()).mCallCenterQueues.get(row.name).toString());
        queue = XSIEvents.getInstance(getContext()).mCallCenterQueues.get(row.name).numCallsInQueue;
        // The queue string resource is a format taking the count, e.g. 3 calls waiting are
        // formatted into it as 3.
        display_queue = String.format(getContext().getResources().getString(R.string.contactdetail_fragment_row_callcenter_queue), queue);
      }
      else {
        Log.d(TAG, "getView(contactdetail_fragment_callcenter_row), cc_status(" + row.name + ") is null");
      }

      TextView queueText = (TextView) view.findViewById(R.id.contactdetail_fragment_row_callcenter_queue);
      ImageView queueIcon = (ImageView) view.findViewById(R.id.contactdetail_fragment_row_callcenter_icon);

      if ((queueText != null) && (queueIcon != null)) {

        if (display_queue != null) {
          queueText.setVisibility(View.VISIBLE);
          queueIcon.setVisibility(View.VISIBLE);
          // Any waiting call shows the not-available icon; an empty queue (count 0) shows the
          // available icon.
          if (queue > 0) {
            queueIcon.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_available_no));
          } else {
            queueIcon.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_available_yes));
          }
          queueText.setText(display_queue);
        } else {
          queueText.setVisibility(View.INVISIBLE);
          queueIcon.setVisibility(View.INVISIBLE);
        }
      }
    }
    else if (row.layout == R.layout.contactdetail_fragment_vamo_row) {

      // VAMO identity rows

      TextView nameText = (TextView) view.findViewById(R.id.contactdetail_fragment_row_vamo_name);
      // VAMO rows select "mobileIdentity" when devices-to-ring equals the Mobile value; every
      // other row name is selected when it equals Both.
      ImageView imageView = (ImageView) view.findViewById(R.id.contactdetail_fragment_row_vamo_selector);
      if (row.name.equals("mobileIdentity")) {
        nameText.setText(R.string.contactdetail_fragment_row_identity_mobile);
        imageView.setVisibility((BroadworksSettings.mMobility.profileIdentity.devicesToRing.equals(BroadWorksMobility.AV_devicesToRing_Mobile)) ? View.VISIBLE : View.INVISIBLE);
      }
      else {
        nameText.setText(R.string.contactdetail_fragment_row_identity_fixed);
        imageView.setVisibility((BroadworksSettings.mMobility.profileIdentity.devicesToRing.equals(BroadWorksMobility.AV_devicesToRing_Both)) ? View.VISIBLE : View.INVISIBLE);
      }
      view.setTag(row.name);
    }
    else if (row.layout == R.layout.contactdetail_fragment_hv_forward_row) {
      // HV forward rows

      view.setTag(row.name);
    }
    else if (row.layout == R.layout.contactdetail_fragment_mex_row) {
      // MEX rows

      if (BlueCloud.getInstance(getContext()).mMEX != null) {
        // Logging only; the MEX zone is read again below to set the selector.
        Log.d(TAG, "getView(contactdetail_fragment_mex_row), item.name: " + row.name + " (" + Translator.getInstance().getString(row.name) + "), mex: " + BlueCloud.getInstance(getContext()).mMEX.toString());
      }
      else {
        Log.d(TAG, "getView(contactdetail_fragment_mex_row), item.name: " + row.name + " (" + Translator.getInstance().getString(row.name) + "), mex is null");
      }

      TextView nameText = (TextView) view.findViewById(R.id.contactdetail_fragment_row_mex_name);
      ImageView imageView = (ImageView) view.findViewById(R.id.contactdetail_fragment_row_mex_selector);
      nameText.setText(Translator.getInstance().getString(row.name));
      // The selector marks the row whose name equals the current MEX zone; with no MEX state every
      // selector is hidden.
      if ((BlueCloud.getInstance(getContext()).mMEX != null) && (row.name.equals(BlueCloud.getInstance(getContext()).mMEX.Zone))) {
        imageView.setVisibility(View.VISIBLE);
      }
      else {
        imageView.setVisibility(View.INVISIBLE);
      }
      view.setTag(row.name);
    }
    else if (row.layout == R.layout.contactdetail_fragment_presence_row) {
      // Presence rows

      Log.d(TAG, "getView(contactdetail_fragment_presence_row)" + " " + position + ", item: " + row.name + " (" + row.row + "), mDetails: " + mDetails.toString());

      // Presence is resolved in stages that can overwrite each other. First the hook status is
      // requested if unknown. Then Personal Assistant presence sets a status. Then BlueCloud
      // presence may replace it. A final pass uses hook status and DND to pick the text and icon,
      // and can override both earlier stages.
      ImageView presenceIcon = (ImageView) view.findViewById(R.id.contactdetail_fragment_presence_row_icon);
      ImageView selectorIcon = (ImageView) view.findViewById(R.id.contactdetail_fragment_presence_row_more);
      TextView presenceText = (TextView) view.findViewById(R.id.contactdetail_fragment_presence_row_status);
      TextView presenceDetails = (TextView) view.findViewById(R.id.contactdetail_fragment_presence_row_details);
      selectorIcon.setVisibility(row.enabled ? View.VISIBLE : View.INVISIBLE);

      // Subscribe to call events when the hook status is unknown
      if ((mDetails.hookStatus == null) || (mDetails.hookStatus.length() == 0)) {
        // Writing "requested" before subscribing means the next getView, which reloads mDetails,
        // finds a non-empty hook status and does not subscribe again. The in-memory mDetails keeps
        // the old value for the rest of this call.
        Log.d(TAG, "hookStatus: " + mDetails.hookStatus + ", calling subscribe(Basic Call, " + mUserId + ")");
        CCBWDatabase.getInstance(getContext()).detailsDao().updateHookStatus(mUserId, "requested");
        XSIEvents.getInstance(getContext()).subscribe("Basic Call", mUserId, null);
      }

      String status = null;

      // Personal Assistant presence
      if (Preferences.getInstance().shouldUsePersonalAssistant() && BroadworksSettings.getInstance().isAssigned("Personal Assistant")) {
        // Personal Assistant presence is used only when enabled in preferences and assigned to the
        // user. A presence of "None" shows the available icon, any other value the busy icon, with
        // the expiry shown as an "available in" text.
        if (mDetails.pa_presence != null) {
          Log.d(TAG, "getView: " + position + ", item: " + row.name + " (" + row.row + "), userId: " + mUserId + ", presence = " + mDetails.pa_presence);
          status = mDetails.pa_presence;
          presenceText.setText(Translator.getInstance().getPresenceString(status));
          presenceDetails.setText(DateTimeUtils.getAvailableInString(mDetails.pa_expirationTime));
          if ("None".equals(mDetails.pa_presence)) {
            Drawable id = ContextCompat.getDrawable(getContext(), R.drawable.ic_available_yes);
            presenceIcon.setImageDrawable(id);
          } else {
            Drawable id = ContextCompat.getDrawable(getContext(), R.drawable.ic_available_no);
            presenceIcon.setImageDrawable(id);
          }
        } else if (!"Blocked by the users Privacy service".equals(mDetails.hookStatus)) {
          // A missing PA presence is logged as an error unless the hook status says the user's
          // privacy service blocks it.
          Log.e(TAG, "getView: " + position + ", item: " + row.name + " (" + row.row + "), userId: " + mUserId + ", pa assigned, but presence is null ");
        }
      }

      // BlueCloud presence
      BlueCloudPresence blueCloudPresence = null;
      // BlueCloud presence is looked up only for TDCA with a known BlueCloud contact; when found,
      // its busy state replaces any PA status.
      if (Preferences.getInstance().isTDCA() && (mBlueCloudContact != null)) {
        blueCloudPresence = CCBWDatabase.getInstance(getContext()).blueCloudPresenceDao().getBlueCloudPresence(mUserId);
      }
      if (blueCloudPresence != null) {
        // "requested" and "error" are placeholder busy states. They show the stored error message
        // or the updating text in grey, and hide the icon and details, without setting a status.
        if ((blueCloudPresence.BusyState != null) && (!blueCloudPresence.BusyState.equals("requested")) && (!blueCloudPresence.BusyState.equals("error"))) {
          status = blueCloudPresence.BusyState;
          String source = Translator.getInstance().getString(blueCloudPresence.Source);
          presenceText.setText(Translator.getInstance().getString(status));
          if (blueCloudPresence.BusyState.equals("Idle")) {
            Drawable id = ContextCompat.getDrawable(getContext(), R.drawable.ic_available_yes);
            presenceIcon.setImageDrawable(id);
          } else {
            Drawable id = ContextCompat.getDrawable(getContext(), R.drawable.ic_available_no);
            presenceIcon.setImageDrawable(id);
            // For the "Extended" source with details, the translated details replace the state
            // text; otherwise a busy state shows as "state (source)".
            if ((blueCloudPresence.Source != null) && blueCloudPresence.Source.equals("Extended") && (blueCloudPresence.Details != null)) {
              presenceText.setText(Translator.getInstance().getString(blueCloudPresence.Details));
            } else {
              presenceText.setText(Translator.getInstance().getString(status) + " (" + source + ")");
            }
          }
        } else {
          if ((blueCloudPresence.error != null) && (blueCloudPresence.error.length() > 0)) {
            presenceText.setText(String.format(getContext().getResources().getString(R.string.BlueCloud_BusyState_error), blueCloudPresence.error));
          } else {
            presenceText.setText(getContext().getResources().getString(R.string.contactdetail_fragment_row_calendar_is_updating));
          }
          presenceText.setTextColor(Color.GRAY);
          presenceIcon.setVisibility(View.INVISIBLE);
          presenceDetails.setVisibility(View.INVISIBLE);
        }

        // The expected idle time is shown only when it is a real time. This excludes empty values,
        // the literal "null", the 0001-01-01 and 9999-12-31 boundary stamps, Idle contacts, and
        // Extended contacts whose Details is "Left". Source and Details may be null here.
        if ((blueCloudPresence.ExpectedIdleTime != null) && (blueCloudPresence.ExpectedIdleTime.length() > 0)
              && (!blueCloudPresence.ExpectedIdleTime.equals("null")) && (blueCloudPresence.BusyState != null)
              && (!blueCloudPresence.ExpectedIdleTime.equals("0001-01-01T00:00:00Z"))
              && (!blueCloudPresence.ExpectedIdleTime.equals("9999-12-31T23:59:59.9999999Z"))
              && (!blueCloudPresence.BusyState.equals("Idle"))
              && ((!"Extended".equals(blueCloudPresence.Source)) || (!"Left".equals(blueCloudPresence.Details)))) {
          // The stamp is parsed as UTC with a literal trailing Z and no fractional seconds. On a
          // parse failure the raw string is shown instead of a duration.
          presenceDetails.setVisibility(View.VISIBLE);
          SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
          format.setTimeZone(TimeZone.getTimeZone("Zulu"));
          Date date = null;
          try {
            date = format.parse(blueCloudPresence.ExpectedIdleTime);
          } catch (ParseException e) {
            Log.d(TAG, "dateFromString(), presence.ExpectedIdleTime=" + blueCloudPresence.ExpectedIdleTime + ", ParseException:  " + e.getLocalizedMessage());
          }
          if (date != null) {
            presenceDetails.setText(getContext().getResources().getString(R.string.BlueCloud_ExpectedIdle) + " " + DateTimeUtils.calculateDuration(date));
          } else {
            presenceDetails.setText(blueCloudPresence.ExpectedIdleTime);
          }
        } else {
          // GONE rather than INVISIBLE removes the details line's space when there is no expected
          // idle time to show.
          presenceDetails.setVisibility(View.GONE);
        }
      }

      // With no status from PA or BlueCloud and a hook status that is null or "requested", the row
      // shows the presence updating text. Note that an empty hook status does not match here and
      // falls through to the later branches.
      if ((status == null) && ((mDetails.hookStatus == null) || (mDetails.hookStatus.equals("requested")))) {

        String is_updating = getContext().getResources().getString(R.string.contactdetail_fragment_row_presence_is_updating);
        presenceText.setText(is_updating);
        presenceText.setTextColor(Color.GRAY);
        presenceIcon.setVisibility(View.INVISIBLE);
        presenceDetails.setVisibility(View.INVISIBLE);

      } else if (mDetails.dnd) {

        // DND takes priority over any presence status; the icon is the DND icon or the busy icon
        // depending on the preference.
        presenceText.setText(Translator.getInstance().getString("Do Not Disturb"));
        if (Preferences.getInstance(mContext).useDNDPresenceIcon()) {
          Drawable id = ContextCompat.getDrawable(getContext(), R.drawable.ic_dnd);
          presenceIcon.setImageDrawable(id);
        } else {
          Drawable id = ContextCompat.getDrawable(getContext(), R.drawable.ic_available_no);
          presenceIcon.setImageDrawable(id);
        }
        presenceDetails.setVisibility(View.INVISIBLE);

      } else if ((status != null) && (status.length() > 0) && (!status.equals("requested"))) {
        // When a presence status exists, only an "Off-Hook" hook status changes the row, replacing
        // the presence text and icon with the busy icon; otherwise the presence display stays as
        // set above.
        if ((mDetails.hookStatus != null) && mDetails.hookStatus.equals("Off-Hook")) {

          Drawable id = ContextCompat.getDrawable(getContext(), R.drawable.ic_available_no);
          presenceIcon.setImageDrawable(id);

          presenceText.setText(Translator.getInstance().getString(mDetails.hookStatus));
          presenceDetails.setVisibility(View.INVISIBLE);
        }

      } else {

        // Without a usable presence status, the hook status alone drives the row, e.g. status
        // null, DND off and "On-Hook" shows the translated "On-Hook" with the available icon.
        presenceDetails.setVisibility(View.INVISIBLE);
        if (mDetails.hookStatus != null) {

          presenceText.setText(Translator.getInstance().getString(mDetails.hookStatus));

          // A privacy block, an unknown user or a virtual subscriber shows the available icon
          // tinted light grey, so the state is visible without reading as a real availability.
          if ((mDetails.hookStatus.equals("Blocked by the users Privacy service")) || (mDetails.hookStatus.equals("not found")) || (mDetails.hookStatus.equals("User is a virtual subscriber"))) {

            Drawable id = ContextCompat.getDrawable(getContext(), R.drawable.ic_available_yes);
            presenceIcon.setImageDrawable(id);
            presenceIcon.setColorFilter(Color.LTGRAY);

          } else if (mDetails.hookStatus.equals("On-Hook")) {

            Drawable id = ContextCompat.getDrawable(getContext(), R.drawable.ic_available_yes);
            presenceIcon.setImageDrawable(id);

          } else {

            Drawable id = ContextCompat.getDrawable(getContext(), R.drawable.ic_available_no);
            presenceIcon.setImageDrawable(id);
          }
        }
      }
    }
    else if (row.layout == R.layout.contactdetail_fragment_pa_presence_row) {
      // PA presence rows

      String status = null;
      // The PA presence row reads the presence table and the hook status straight from the
      // database instead of using mDetails.
      String details = null;
      Log.d(TAG, "getView(contactdetail_fragment_pa_presence_row)" + " " + position + ", item: " + row.name + " (" + row.row + "), mDetails: " + mDetails.toString());

      ImageView presenceIcon = (ImageView) view.findViewById(R.id.contactdetail_fragment_presence_row_icon);
      ImageView selectorIcon = (ImageView) view.findViewById(R.id.contactdetail_fragment_presence_row_more);
      TextView presenceText = (TextView) view.findViewById(R.id.contactdetail_fragment_presence_row_status);
      TextView presenceDetails = (TextView) view.findViewById(R.id.contactdetail_fragment_presence_row_details);
      String hookStatus = CCBWDatabase.getInstance(getContext()).detailsDao().getHookStatus(mUserId);
      selectorIcon.setVisibility(row.enabled ? View.VISIBLE : View.INVISIBLE);
      Presence presence = CCBWDatabase.getInstance(getContext()).presenceDao().getPresenceFor(mUserId);
      // A presence row with an error or no value leaves status null, so the hook status decides
      // the display below.
      if ((presence != null) && (presence.error == null) && (presence.presence != null)) {
        status = Translator.getInstance().getPresenceString(presence.presence);
        presenceText.setText(status);

        details = DateTimeUtils.getAvailableInString(presence.expirationTime);
        presenceDetails.setText(details);

        Log.d(TAG, "getView: " + position + ", item: " + row.name + " (" + row.row + "), userId: " + mUserId + ", presence = " + presence.toString());
        if ((presence.presence != null) && (!presence.presence.equals("None"))) {
          Drawable id = ContextCompat.getDrawable(getContext(), R.drawable.ic_available_no);
          presenceIcon.setImageDrawable(id);
        } else {
          Drawable id = ContextCompat.getDrawable(getContext(), R.drawable.ic_available_yes);
          presenceIcon.setImageDrawable(id);
        }
      }
      // Same rule as in the presence row: no presence and a hook status that is null or
      // "requested" show the updating text in grey, with the icon and details hidden.
      if ((status == null) && ((hookStatus == null) || (hookStatus.equals("requested")))) {

        String is_updating = getContext().getResources().getString(R.string.contactdetail_fragment_row_presence_is_updating);
        presenceText.setText(is_updating);
        presenceText.setTextColor(Color.GRAY);
        presenceIcon.setVisibility(View.INVISIBLE);
        presenceDetails.setVisibility(View.INVISIBLE);

      } else if ((status != null) && (status.length() > 0) && (hookStatus != null)) {
        // With both a presence and a hook status, only "Off-Hook" replaces the text, with the busy
        // icon; any other hook status leaves the presence display in place.
        if (hookStatus.equals("Off-Hook")) {

          Drawable id = ContextCompat.getDrawable(getContext(), R.drawable.ic_available_no);
          presenceIcon.setImageDrawable(id);

          status = Translator.getInstance().getString(hookStatus);
          presenceText.setText(status);

        }


      } else {

        // Without presence, the translated hook status is shown. Privacy-blocked, not found and
        // virtual users get the grey-tinted available icon, "On-Hook" the available icon, and
        // anything else the busy icon.
        if (hookStatus != null) {

          status = Translator.getInstance().getString(hookStatus);
          presenceText.setText(status);

          if ((hookStatus.equals("Blocked by the users Privacy service")) || (hookStatus.equals("not found")) || (hookStatus.equals("User is a virtual subscriber"))) {

            Drawable id = ContextCompat.getDrawable(getContext(), R.drawable.ic_available_yes);
            presenceIcon.setImageDrawable(id);
            presenceIcon.setColorFilter(Color.LTGRAY);

          } else if (hookStatus.equals("On-Hook")) {

            Drawable id = ContextCompat.getDrawable(getContext(), R.drawable.ic_available_yes);
            presenceIcon.setImageDrawable(id);

          } else {

            Drawable id = ContextCompat.getDrawable(getContext(), R.drawable.ic_available_no);
            presenceIcon.setImageDrawable(id);
          }
        }
      }
    }
    else if (row.layout == R.layout.contactdetail_fragment_callcenter_acd_row) {
      // Callcenter ACD row

      TextView statusText = (TextView) view.findViewById(R.id.contactdetail_fragment_acd_row_agentACDstate);
      // The agent's ACD state comes from the app-wide call-center status and is translated;
      // without that state the row shows the not-available string.
      if (statusText != null) {
        String mAgentACDState = null;
        if ((BroadworksSettings.callCenter != null) && (BroadworksSettings.callCenter.agentACDState != null)) {
          mAgentACDState = Translator.getInstance().getString(BroadworksSettings.callCenter.agentACDState);
          statusText.setText(mAgentACDState);
        } else {
          String not_available = getContext().getResources().getString(R.string.settings_callcenter_status_not_available);
          statusText.setText(not_available);
        }
      }
      view.setTag(row.name);
    }

    // Every row that reaches this line copies its enabled flag onto the view, matching what
    // isEnabled reports for the same position.
    view.setEnabled(row.enabled);

    return view;
  }
}
