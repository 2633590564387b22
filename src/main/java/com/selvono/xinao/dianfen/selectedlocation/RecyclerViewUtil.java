/*
 * Triggers a load-more callback when a list settles with its last row on screen. The check runs
 * only when scrolling comes to rest and only for a LinearLayoutManager, so other layout managers
 * never trigger it.
 */
package com.selvono.xinao.dianfen.selectedlocation;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Tells when a list scrolled by the user has shown its last row, to load the next page.
 */
public class RecyclerViewUtil {

    public interface RecyclerViewLoadMoreListener {
        void onLoadMore();
    }

    private final RecyclerView recyclerView;

    public RecyclerViewUtil(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
    }

    public void setRecyclerViewLoadMoreListener(final RecyclerViewLoadMoreListener listener) {
        // Each call adds another scroll listener and never removes earlier ones, so calling it
        // twice makes every qualifying stop fire two callbacks.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView view, int newState) {
                // Checking only when the list goes idle gives one callback per scroll gesture
                // rather than one per scrolled frame.
                if (newState != RecyclerView.SCROLL_STATE_IDLE) {
                    return;
                }
                RecyclerView.LayoutManager manager = view.getLayoutManager();
                RecyclerView.Adapter adapter = view.getAdapter();
                // For example, with 20 items the callback fires when the last visible position is
                // 19. The count > 0 test matters for an empty list: there the last visible
                // position is -1 and count - 1 is also -1, which would otherwise count as a match.
                if (manager instanceof LinearLayoutManager && adapter != null && adapter.getItemCount() > 0
                        && ((LinearLayoutManager) manager).findLastVisibleItemPosition() == adapter.getItemCount() - 1) {
                    listener.onLoadMore();
                }
            }
        });
    }
}
