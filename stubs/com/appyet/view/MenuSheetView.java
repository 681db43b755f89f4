/*
 * Stand-in for the bottom-sheet menu view of the article list: the app's own fork of a menu-sheet
 * library class that no registry serves (it adds the dark flag and the ids to hide). This copy
 * lists the menu resource's items, less the hidden ids, as rows styled light or dark, and hands a
 * tapped item to its listener.
 */
package com.appyet.view;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.util.List;

public class MenuSheetView extends LinearLayout {

    /** How the items are laid out; the list is the one in use. */
    public enum MenuType {
        LIST
    }

    /** Told which item was tapped. */
    public interface OnMenuItemClickListener {
        boolean onMenuItemClick(MenuItem item);
    }

    public final CharSequence title;
    public final OnMenuItemClickListener listener;
    public final boolean dark;

    public MenuSheetView(Context context, MenuType menuType, CharSequence title, OnMenuItemClickListener listener, boolean dark) {
        super(context);
        this.title = title;
        this.listener = listener;
        this.dark = dark;
        setOrientation(VERTICAL);
    }

    /** Inflates menuRes and shows one row per visible item whose id is not in hiddenIds. */
    public void inflateMenu(int menuRes, List<Integer> hiddenIds) {
        removeAllViews();
        if (title != null) {
            addView(row(title));
        }
        Menu menu = new PopupMenu(getContext(), this).getMenu();
        new MenuInflater(getContext()).inflate(menuRes, menu);
        for (int i = 0; i < menu.size(); i++) {
            final MenuItem item = menu.getItem(i);
            if (!item.isVisible() || hiddenIds.contains(item.getItemId())) {
                continue;
            }
            TextView row = row(item.getTitle());
            row.setOnClickListener(v -> listener.onMenuItemClick(item));
            addView(row);
        }
    }

    private TextView row(CharSequence text) {
        TextView row = new TextView(getContext());
        int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());
        row.setPadding(pad, pad, pad, pad);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        row.setTextColor(dark ? Color.parseColor("#EEEEEE") : Color.parseColor("#212121"));
        row.setText(text);
        return row;
    }
}
