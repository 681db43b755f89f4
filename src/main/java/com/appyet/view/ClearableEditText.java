/*
 * Loads the clear icon once, gives it bounds, and shows it as a compound drawable on the chosen
 * side through updateClearIcon, which every text change and location change calls again.
 * onTouchEvent reuses the icon's bounds width as the tap area, so drawing and hit test agree.
 */
package com.appyet.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.content.ContextCompat;

import mel.mitsapp.png.news.feeds.ky.R;

/**
 * A text field with a clear icon at its left or right end, shown while it holds text; tapping the
 * icon empties the field and tells the listener.
 */
public class ClearableEditText extends AppCompatEditText {

    public enum Location { LEFT, RIGHT }

    public interface Listener {
        void didClearText();
    }

    public Location location = Location.RIGHT;
    public Listener listener;
    public Drawable clearIcon;

    public ClearableEditText(Context context) {
        super(context);
        init();
    }

    public ClearableEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        clearIcon = ContextCompat.getDrawable(getContext(), R.drawable.ic_clear_text);
        // setCompoundDrawables draws a drawable at its own bounds, so these must be set before
        // updateClearIcon runs or the icon would have no size.
        clearIcon.setBounds(0, 0, clearIcon.getIntrinsicWidth(), clearIcon.getIntrinsicHeight());
        updateClearIcon();
    }

    public void setClearIconLocation(Location location) {
        this.location = location;
        updateClearIcon();
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        updateClearIcon();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // With an empty field no icon is drawn, so a release then always goes to the base field.
        if (event.getAction() == MotionEvent.ACTION_UP && length() > 0) {
            int iconWidth = clearIcon.getBounds().width();
            // Only x is tested: at width 400, right padding 16 and a 48 wide icon, releases at x
            // 336 or more clear the field.
            boolean onIcon = location == Location.LEFT
                    ? event.getX() <= getPaddingLeft() + iconWidth
                    : event.getX() >= getWidth() - getPaddingRight() - iconWidth;
            if (onIcon) {
                // This fires onTextChanged, which takes the icon away; returning true keeps the
                // base field from handling the same release.
                setText("");
                if (listener != null) {
                    listener.didClearText();
                }
                return true;
            }
        }
        return super.onTouchEvent(event);
    }

    private void updateClearIcon() {
        // Called from the super constructor's setText, before the icon exists.
        if (clearIcon == null) {
            return;
        }
        // The side not chosen gets null, so moving the icon also clears the old side, and any
        // other compound drawables on this field.
        Drawable icon = length() > 0 ? clearIcon : null;
        if (location == Location.LEFT) {
            setCompoundDrawables(icon, null, null, null);
        } else {
            setCompoundDrawables(null, null, icon, null);
        }
    }
}
