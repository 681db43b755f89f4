/*
 * Stand-in for QBadgeView of the badge-view library (q.rorbin:badgeview 1.1.x, reached as
 * widget.badge.view), which no registry serves here: the members the list adapters call.
 */
package widget.badge.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

/**
 * Draws its text on a rounded background in the top end corner of the view it is bound to.
 * Binding puts the target and the badge together in a frame that takes the target's place.
 */
public class BadgeView extends View implements Badge {

    public String badgeText;
    public int backgroundColor = Color.RED;
    public float padding;
    public float offsetX;
    public float offsetY;
    public final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public BadgeView(Context context) {
        super(context);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(toPx(11, TypedValue.COMPLEX_UNIT_SP));
        padding = toPx(5, TypedValue.COMPLEX_UNIT_DIP);
    }

    public void bindTarget(View target) {
        ViewGroup parent = (ViewGroup) target.getParent();
        int index = parent.indexOfChild(target);
        ViewGroup.LayoutParams params = target.getLayoutParams();
        parent.removeView(target);
        FrameLayout container = new FrameLayout(getContext());
        if (parent instanceof RelativeLayout) {
            // Siblings place themselves by the target's id.
            container.setId(target.getId());
        }
        parent.addView(container, index, params);
        container.addView(target, new FrameLayout.LayoutParams(params.width, params.height));
        container.addView(this, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Override
    public void hide(boolean animate) {
        badgeText = null;
        invalidate();
    }

    @Override
    public void setBadgeText(String text) {
        badgeText = text;
        invalidate();
    }

    @Override
    public void setBadgeBackgroundColor(int color) {
        backgroundColor = color;
        invalidate();
    }

    @Override
    public void setBadgeTextColor(int color) {
        textPaint.setColor(color);
        invalidate();
    }

    public void setBadgePadding(float padding, boolean isDp) {
        this.padding = isDp ? toPx(padding, TypedValue.COMPLEX_UNIT_DIP) : padding;
        invalidate();
    }

    public void setBadgeTextSize(float size, boolean isSp) {
        textPaint.setTextSize(isSp ? toPx(size, TypedValue.COMPLEX_UNIT_SP) : size);
        invalidate();
    }

    /** Kept for the callers; the badge is drawn flat. */
    public void setShowShadow(boolean showShadow) {
    }

    /** Moves the badge in from the top end corner. */
    public void setGravityOffset(float offsetX, float offsetY, boolean isDp) {
        this.offsetX = isDp ? toPx(offsetX, TypedValue.COMPLEX_UNIT_DIP) : offsetX;
        this.offsetY = isDp ? toPx(offsetY, TypedValue.COMPLEX_UNIT_DIP) : offsetY;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (badgeText == null || badgeText.isEmpty()) {
            return;
        }
        Paint.FontMetrics metrics = textPaint.getFontMetrics();
        float height = metrics.descent - metrics.ascent + 2 * padding;
        float width = Math.max(height, textPaint.measureText(badgeText) + 2 * padding);
        float right = getLayoutDirection() == LAYOUT_DIRECTION_RTL ? width + offsetX : getWidth() - offsetX;
        RectF rect = new RectF(right - width, offsetY, right, offsetY + height);
        backgroundPaint.setColor(backgroundColor);
        canvas.drawRoundRect(rect, height / 2, height / 2, backgroundPaint);
        canvas.drawText(badgeText, rect.centerX(), rect.centerY() - (metrics.ascent + metrics.descent) / 2, textPaint);
    }

    private float toPx(float value, int unit) {
        return TypedValue.applyDimension(unit, value, getResources().getDisplayMetrics());
    }
}
