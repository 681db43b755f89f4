/*
 * Stand-in for the ad service, which this app does not rebuild: it loads no ads. An ad slot of a
 * list gets a plain placeholder in its place.
 */
package com.appyet.manager;

import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

import app.core.util.DisplayUtils;
import mel.mitsapp.png.news.feeds.ky.R;

public class AdHelper {

    /** Puts the placeholder into an ad slot of a list. */
    public void fillAdSlot(ViewGroup slot) {
        TextView placeholder = new TextView(slot.getContext());
        placeholder.setText(R.string.ad_placeholder);
        placeholder.setGravity(Gravity.CENTER);
        placeholder.setTextColor(slot.getResources().getColor(R.color.ad_placeholder_text));
        placeholder.setBackgroundResource(R.color.ad_placeholder_background);
        slot.addView(placeholder, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                DisplayUtils.dpToPx(slot.getContext(), 50f)));
    }
}
