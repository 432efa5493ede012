/*
 * Wraps another RecyclerView adapter, forwarding item counts, ids, view types, view creation and
 * lifecycle calls to it, and runs subclass-supplied animators on each item view after the wrapped
 * adapter binds it. Data observers are registered on both the wrapper and the wrapped adapter, so
 * change notifications from either one reach the RecyclerView. Animation is limited to positions
 * above lastPosition, so each row animates only on its first bind.
 */
package app.recycler.animation;

import android.animation.Animator;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

import androidx.recyclerview.widget.RecyclerView;

import helper.ViewHelper;

public abstract class AnimationAdapter extends RecyclerView.Adapter {
    private int duration = 300;
    private boolean firstOnly = true;
    private Interpolator interpolator = new LinearInterpolator();
    /**
     * Highest adapter position animated so far; -1 means none, so position 0 animates on its first
     * bind.
     */
    private int lastPosition = -1;
    private RecyclerView.Adapter wrapped;

    public AnimationAdapter(RecyclerView.Adapter adapter) {
        this.wrapped = adapter;
        // Copies the wrapped adapter's stable-id setting, matching getItemId, which forwards to
        // the wrapped adapter.
        super.setHasStableIds(adapter.hasStableIds());
    }

    /**
     * Returns the animators to run on one item view; called on every bind that passes the
     * firstOnly check.
     */
    protected abstract Animator[] createAnimators(View view);

    @Override
    public void registerAdapterDataObserver(RecyclerView.AdapterDataObserver adapterDataObserver) {
        super.registerAdapterDataObserver(adapterDataObserver);
        this.wrapped.registerAdapterDataObserver(adapterDataObserver);
    }

    @Override
    public int getItemCount() {
        return this.wrapped.getItemCount();
    }

    @Override
    public long getItemId(int position) {
        return this.wrapped.getItemId(position);
    }

    @Override
    public int getItemViewType(int position) {
        return this.wrapped.getItemViewType(position);
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        this.wrapped.onAttachedToRecyclerView(recyclerView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        this.wrapped.onBindViewHolder(viewHolder, position);
        int adapterPosition = viewHolder.getAdapterPosition();
        // Positions that were already animated once are only reset, not animated again
        if (this.firstOnly && adapterPosition <= this.lastPosition) {
            ViewHelper.setAnimationDone(viewHolder.itemView);
            return;
        }
        // With lastPosition 4, binding position 5 starts 300 ms animators and raises lastPosition
        // to 5, while rebinding position 2 after scrolling back only resets its view.
        for (Animator animator : createAnimators(viewHolder.itemView)) {
            animator.setDuration(this.duration).start();
            animator.setInterpolator(this.interpolator);
        }
        this.lastPosition = adapterPosition;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return this.wrapped.onCreateViewHolder(viewGroup, viewType);
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        this.wrapped.onDetachedFromRecyclerView(recyclerView);
    }

    @Override
    public void onViewAttachedToWindow(RecyclerView.ViewHolder viewHolder) {
        super.onViewAttachedToWindow(viewHolder);
        this.wrapped.onViewAttachedToWindow(viewHolder);
    }

    @Override
    public void onViewDetachedFromWindow(RecyclerView.ViewHolder viewHolder) {
        super.onViewDetachedFromWindow(viewHolder);
        this.wrapped.onViewDetachedFromWindow(viewHolder);
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder viewHolder) {
        // The wrapped adapter sees the recycle before the base class does, the reverse of the
        // attach and detach forwarding above.
        this.wrapped.onViewRecycled(viewHolder);
        super.onViewRecycled(viewHolder);
    }

    @Override
    public void unregisterAdapterDataObserver(RecyclerView.AdapterDataObserver adapterDataObserver) {
        super.unregisterAdapterDataObserver(adapterDataObserver);
        this.wrapped.unregisterAdapterDataObserver(adapterDataObserver);
    }
}
