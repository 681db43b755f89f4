/*
 * The constructor stores the instance in the RecyclerView's tag and hooks an attach listener that
 * gives every row view, as it attaches, the same two shared listeners. Those listeners look up the
 * row's adapter position only at tap time, so a row that has moved reports where it is now.
 * Listeners set later through the chained setters take effect at once, with no need to reattach
 * rows. addTo returns the stored instance so repeated calls add no second attach listener.
 */
package app.feed.articles;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import mel.mitsapp.png.news.feeds.ky.R;

/**
 * Item tap and long-press listeners for a RecyclerView: each row view, as it is attached, reports
 * its adapter position to the listeners. One instance per RecyclerView, kept in its tag.
 */
public class ItemClickSupport {

    public interface OnItemClickListener {
        void onItemClicked(RecyclerView recyclerView, int position, View v);
    }

    public interface OnItemLongClickListener {
        boolean onItemLongClicked(RecyclerView recyclerView, int position, View v);
    }

    public final RecyclerView recyclerView;
    public OnItemClickListener onItemClickListener;
    public OnItemLongClickListener onItemLongClickListener;

    public final View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // NO_POSITION comes back for a row being removed or not yet laid out after a data
            // change; such taps are dropped.
            int position = recyclerView.getChildAdapterPosition(v);
            if (onItemClickListener != null && position != RecyclerView.NO_POSITION) {
                onItemClickListener.onItemClicked(recyclerView, position, v);
            }
        }
    };

    public final View.OnLongClickListener onLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            int position = recyclerView.getChildAdapterPosition(v);
            // With no listener or no position the press is not consumed, so the view's default
            // long-press handling goes on.
            return onItemLongClickListener != null && position != RecyclerView.NO_POSITION
                    && onItemLongClickListener.onItemLongClicked(recyclerView, position, v);
        }
    };

    public ItemClickSupport(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        // addTo reads this tag to find the instance again.
        recyclerView.setTag(R.id.item_click_support, this);
        recyclerView.addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener() {
            @Override
            public void onChildViewAttachedToWindow(@NonNull View view) {
                view.setOnClickListener(onClickListener);
                view.setOnLongClickListener(onLongClickListener);
            }

            @Override
            public void onChildViewDetachedFromWindow(@NonNull View view) {
            }
        });
    }

    public static ItemClickSupport addTo(RecyclerView view) {
        // Reusing the stored instance keeps one attach listener per RecyclerView.
        ItemClickSupport support = (ItemClickSupport) view.getTag(R.id.item_click_support);
        return support != null ? support : new ItemClickSupport(view);
    }

    public ItemClickSupport setOnItemClickListener(OnItemClickListener listener) {
        onItemClickListener = listener;
        return this;
    }

    public ItemClickSupport setOnItemLongClickListener(OnItemLongClickListener listener) {
        onItemLongClickListener = listener;
        return this;
    }
}
