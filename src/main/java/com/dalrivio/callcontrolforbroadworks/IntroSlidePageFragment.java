/*
 * Supplies one page of the intro slider as a fragment. create() stores the page number in the
 * argument bundle, onCreate() reads it back into mPageNumber, and onCreateView() uses it to pick
 * the slide's background image and fill a text view. Pages 0 to 3 each get their own image, and
 * any other number falls back to the first one.
 */
package com.dalrivio.callcontrolforbroadworks;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

public class IntroSlidePageFragment extends Fragment {
    String TAG = "ccbw.IntroSlidePageFragment";
    public static final String ARG_PAGE = "page";
    private int mPageNumber;

    /**
     * Passes the page number through the argument bundle rather than a constructor parameter,
     * because the framework re-creates fragments with the no-argument constructor and restores
     * only their arguments.
     */
    public static IntroSlidePageFragment create(int pageNumber) {
        Log.d("ccbw.IntroSlidePageFragment", "create(), pageNumber: " + pageNumber);
        IntroSlidePageFragment fragment = new IntroSlidePageFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_PAGE, pageNumber);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Relies on create() having set the arguments; without them getArguments() returns null
        // and this line throws.
        mPageNumber = getArguments().getInt(ARG_PAGE);
        Log.d(TAG, "onCreate(), mPageNumber: " + mPageNumber);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView(), position: " + mPageNumber);
        ViewGroup rootView = (ViewGroup) inflater
                .inflate(R.layout.intro_slide, container, false);

        // Each view lookup is checked for null, so a layout that lacks either view still inflates
        // without error.
        TextView copyrightTextView = rootView.findViewById(R.id.account_copyright_notice);
        if (copyrightTextView != null) {
            copyrightTextView.setText(String.valueOf(mPageNumber));
        }

        LinearLayout slideLayout = rootView.findViewById(R.id.intro_slide);
        if (slideLayout != null) {
            // Starts with the first slide so that page numbers outside 0 to 3 still get an image;
            // for example, page 5 matches no case and shows fav_slide1.
            int slideImageResource = R.drawable.fav_slide1;
            switch (mPageNumber) {
                case 0:
                    slideImageResource = R.drawable.fav_slide1;
                    break;
                case 1:
                    slideImageResource = R.drawable.fav_slide2;
                    break;
                case 2:
                    slideImageResource = R.drawable.introslide3;
                    break;
                case 3:
                    slideImageResource = R.drawable.introslide4;
                    break;
            }
            slideLayout.setBackgroundResource(slideImageResource);
            slideLayout.setGravity(Gravity.CENTER);
        }

        return rootView;
    }

    public int getPageNumber() {
        return mPageNumber;
    }

}
