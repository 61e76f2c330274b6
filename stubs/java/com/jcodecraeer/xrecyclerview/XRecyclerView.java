// Stand-in for XRecyclerView of com.jcodecraeer:xrecyclerview (not served by any registry): load more at the end, pull to refresh.
package com.jcodecraeer.xrecyclerview;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

/**
 * A RecyclerView that calls {@link LoadingListener#onLoadMore()} when a scroll comes to rest with
 * the last item shown, and {@link LoadingListener#onRefresh()} when the list is pulled down at its
 * top. No new load starts until {@link #loadMoreComplete()}. As in the library, the adapter is
 * wrapped with the refresh header as row 0 (empty while not pulled), so a row's adapter position is
 * its item's index + 1.
 */
public class XRecyclerView extends RecyclerView {

    // How far (dp) a pull at the top has to go to refresh.
    private static final int PULL_DP = 60;

    private LoadingListener mLoadingListener;
    private boolean mPullRefreshEnabled = true;
    private boolean mLoadingMoreEnabled = true;
    private boolean mLoadingMore;
    private float mDownY;
    private boolean mPullFromTop;

    public XRecyclerView(Context context) {
        this(context, null);
    }

    public XRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setAdapter(Adapter adapter) {
        super.setAdapter(adapter == null ? null : new WrapAdapter(adapter));
    }

    public void setLoadingListener(LoadingListener listener) {
        mLoadingListener = listener;
    }

    public void setPullRefreshEnabled(boolean enabled) {
        mPullRefreshEnabled = enabled;
    }

    public void setLoadingMoreEnabled(boolean enabled) {
        mLoadingMoreEnabled = enabled;
        if (!enabled) mLoadingMore = false;
    }

    public void loadMoreComplete() {
        mLoadingMore = false;
    }

    @Override
    public void onScrollStateChanged(int state) {
        super.onScrollStateChanged(state);
        if (state != SCROLL_STATE_IDLE || mLoadingListener == null || !mLoadingMoreEnabled || mLoadingMore) return;
        LayoutManager lm = getLayoutManager();
        // Only a linear or grid layout manager can load more here; the library also handles a
        // staggered grid.
        if (!(lm instanceof LinearLayoutManager) || lm.getItemCount() == 0) return;
        if (((LinearLayoutManager) lm).findLastVisibleItemPosition() >= lm.getItemCount() - 1) {
            mLoadingMore = true;
            mLoadingListener.onLoadMore();
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownY = ev.getRawY();
                mPullFromTop = !canScrollVertically(-1);
                break;
            case MotionEvent.ACTION_UP:
                float pull = (ev.getRawY() - mDownY) / getResources().getDisplayMetrics().density;
                // Nothing is shown, and every such release calls onRefresh again; the library
                // shows its header and starts no new refresh before refreshComplete().
                if (mPullRefreshEnabled && mLoadingListener != null && mPullFromTop && pull >= PULL_DP) {
                    mLoadingListener.onRefresh();
                }
                break;
        }
        return super.dispatchTouchEvent(ev);
    }

    private final class WrapAdapter extends Adapter<ViewHolder> {
        private static final int TYPE_REFRESH_HEADER = 10000;
        private final Adapter<ViewHolder> mAdapter;

        @SuppressWarnings("unchecked")
        WrapAdapter(Adapter adapter) {
            mAdapter = adapter;
        }

        @Override
        public int getItemCount() {
            return mAdapter.getItemCount() + 1;
        }

        @Override
        public int getItemViewType(int position) {
            return position == 0 ? TYPE_REFRESH_HEADER : mAdapter.getItemViewType(position - 1);
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == TYPE_REFRESH_HEADER) {
                return new ViewHolder(new View(getContext())) {
                };
            }
            return mAdapter.onCreateViewHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            if (position > 0) mAdapter.onBindViewHolder(holder, position - 1);
        }

        // the app's adapter notifies the list directly, as the library's wrapper lets it
        @Override
        public void registerAdapterDataObserver(AdapterDataObserver observer) {
            mAdapter.registerAdapterDataObserver(observer);
        }

        @Override
        public void unregisterAdapterDataObserver(AdapterDataObserver observer) {
            mAdapter.unregisterAdapterDataObserver(observer);
        }
    }

    public interface LoadingListener {

        void onRefresh();

        void onLoadMore();
    }
}
