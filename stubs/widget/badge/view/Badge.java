/*
 * Stand-in for the Badge interface of the badge-view library (q.rorbin:badgeview 1.1.x, reached
 * as widget.badge.view), which no registry serves here: the members the list adapters call.
 */
package widget.badge.view;

/**
 * A small text badge drawn over a view.
 */
public interface Badge {

    /** Takes the badge away; the animation flag is not played here. */
    void hide(boolean animate);

    /** Shows the text on the badge; null or empty shows nothing. */
    void setBadgeText(String text);

    void setBadgeBackgroundColor(int color);

    void setBadgeTextColor(int color);
}
