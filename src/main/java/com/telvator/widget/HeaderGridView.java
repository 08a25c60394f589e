/*
 * Adds rows above a GridView's items. Each header is wrapped in a FullWidthLayout, and its
 * FixedViewInfo goes into a list that HeaderViewGridAdapter shares. setAdapter wraps the caller's
 * adapter so that every header takes a whole row: the header in the row's first cell and invisible
 * placeholders in the rest. onMeasure passes the measured column count to the wrapper, and a
 * change in that count moves the cell positions. Headers can be added before or after setAdapter,
 * since the wrapper reads the same list.
 */
package com.telvator.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListAdapter;

import java.util.ArrayList;

/**
 * A GridView with header rows above its items. Each header fills one whole row: the header in the
 * row's first cell, drawn across the grid's width, and empty cells in the rest of the row.
 */
public class HeaderGridView extends GridView {

    /**
     * The adapter holds this same list object, so additions and removals here show up in the
     * adapter once it is notified.
     */
    private ArrayList<FixedViewInfo> mHeaderViewInfos = new ArrayList<FixedViewInfo>();
    private HeaderViewGridAdapter mHeaderAdapter;

    private static class FixedViewInfo {
        View view;
        ViewGroup viewContainer;
        Object data;
        boolean isSelectable;
    }

    public HeaderGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void addHeaderView(View v, Object data, boolean isSelectable) {
        FixedViewInfo info = new FixedViewInfo();
        // The wrapper, not the header view itself, is what the adapter returns. This lets it be
        // measured at the grid's full width.
        FrameLayout container = new FullWidthLayout(getContext());
        container.addView(v);
        info.view = v;
        info.viewContainer = container;
        info.data = data;
        info.isSelectable = isSelectable;
        mHeaderViewInfos.add(info);
        // Before setAdapter there is no wrapper to notify. The header is picked up when setAdapter
        // builds one over this list.
        if (mHeaderAdapter != null) {
            mHeaderAdapter.notifyDataSetChanged();
        }
    }

    public void removeHeaderView(View v) {
        for (int i = 0; i < mHeaderViewInfos.size(); i++) {
            FixedViewInfo info = mHeaderViewInfos.get(i);
            if (info.view == v) {
                // Detaching the header from its wrapper lets the same view be added again later.
                info.viewContainer.removeView(v);
                mHeaderViewInfos.remove(i);
                if (mHeaderAdapter != null) {
                    mHeaderAdapter.notifyDataSetChanged();
                }
                // Only the first entry holding this view is removed.
                return;
            }
        }
    }

    public int getHeaderViewCount() {
        return mHeaderViewInfos.size();
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // Each call builds a new wrapper over the same header list, with one column until the next
        // measure reports the real count.
        mHeaderAdapter = new HeaderViewGridAdapter(mHeaderViewInfos, adapter);
        super.setAdapter(mHeaderAdapter);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The column count is only known once the grid is measured.
        if (mHeaderAdapter != null) {
            // setNumColumns notifies only when the count actually changes, so this does not set
            // off a new layout on every measure.
            mHeaderAdapter.setNumColumns(getNumColumns());
        }
    }

    /**
     * Holds a header and measures it across the grid's whole width.
     */
    private class FullWidthLayout extends FrameLayout {

        FullWidthLayout(Context context) {
            super(context);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Inner width of the grid. For example, a grid 1080 wide with padding 16 on each side
            // makes the header 1048 wide, EXACTLY.
            int width = HeaderGridView.this.getMeasuredWidth() - HeaderGridView.this.getPaddingLeft()
                    - HeaderGridView.this.getPaddingRight();
            // Before the grid has a measured width this value is not positive, and the header is
            // measured with the spec it was given.
            if (width > 0) {
                widthMeasureSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
            }
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    /**
     * Wraps the grid's adapter: headers * numColumns cells come first, then the wrapped items.
     */
    public static class HeaderViewGridAdapter extends BaseAdapter {

        private final ListAdapter mAdapter;
        private final ArrayList<FixedViewInfo> mHeaderViewInfos;
        /**
         * Stays 1 until the grid reports a column count after measuring.
         */
        private int mNumColumns = 1;
        private boolean mIsEmptyWithHeaders = false;

        HeaderViewGridAdapter(ArrayList<FixedViewInfo> headerViewInfos, ListAdapter adapter) {
            mHeaderViewInfos = headerViewInfos;
            mAdapter = adapter;
        }

        /**
         * When true, the grid counts as empty while the wrapped adapter is, headers or not, so its
         * empty view shows until there are items. By default headers count as content.
         */
        public void setEmptyWithHeaders(boolean emptyWithHeaders) {
            mIsEmptyWithHeaders = emptyWithHeaders;
            notifyDataSetChanged();
        }

        void setNumColumns(int numColumns) {
            // Counts of zero or less are ignored, so each header always takes at least one cell.
            if (numColumns > 0 && numColumns != mNumColumns) {
                mNumColumns = numColumns;
                notifyDataSetChanged();
            }
        }

        private int getHeaderCellCount() {
            // For example, 2 headers in a 3-column grid take cells 0 to 5.
            return mHeaderViewInfos.size() * mNumColumns;
        }

        @Override
        public boolean isEmpty() {
            boolean empty = mAdapter == null || mAdapter.isEmpty();
            // Empty only when the wrapped adapter has no items and either there are no headers or
            // setEmptyWithHeaders(true) was called.
            return empty && (mIsEmptyWithHeaders || mHeaderViewInfos.size() == 0);
        }

        @Override
        public int getCount() {
            return getHeaderCellCount() + (mAdapter != null ? mAdapter.getCount() : 0);
        }

        @Override
        public Object getItem(int position) {
            int headerCells = getHeaderCellCount();
            if (position < headerCells) {
                // With 3 columns, position 3 is the first cell of header row 1 and returns that
                // header's data. Position 4 is a placeholder and returns null.
                if (position % mNumColumns == 0) {
                    return mHeaderViewInfos.get(position / mNumColumns).data;
                }
                return null;
            }
            // With 2 headers and 3 columns, position 7 maps to item 1 of the wrapped adapter.
            return mAdapter.getItem(position - headerCells);
        }

        @Override
        public long getItemId(int position) {
            int headerCells = getHeaderCellCount();
            if (position < headerCells) {
                // Header and placeholder cells have no id of their own.
                return -1;
            }
            return mAdapter.getItemId(position - headerCells);
        }

        @Override
        public boolean hasStableIds() {
            return mAdapter != null && mAdapter.hasStableIds();
        }

        @Override
        public boolean areAllItemsEnabled() {
            // Any header makes this false, because placeholder cells are never enabled.
            return mHeaderViewInfos.size() == 0 && (mAdapter == null || mAdapter.areAllItemsEnabled());
        }

        @Override
        public boolean isEnabled(int position) {
            int headerCells = getHeaderCellCount();
            if (position < headerCells) {
                // Only a header's own cell can be enabled, and only when it was added as
                // selectable.
                return position % mNumColumns == 0 && mHeaderViewInfos.get(position / mNumColumns).isSelectable;
            }
            return mAdapter.isEnabled(position - headerCells);
        }

        @Override
        public int getItemViewType(int position) {
            int headerCells = getHeaderCellCount();
            if (position < headerCells) {
                // A negative type, which the grid's recycler does not keep. A header or
                // placeholder is therefore never handed back as convertView for an item.
                return AdapterView.ITEM_VIEW_TYPE_HEADER_OR_FOOTER;
            }
            return mAdapter.getItemViewType(position - headerCells);
        }

        @Override
        public int getViewTypeCount() {
            return mAdapter != null ? mAdapter.getViewTypeCount() : 1;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            int headerCells = getHeaderCellCount();
            if (position < headerCells) {
                // The row's header is looked up for every cell in that row, because placeholders
                // copy its height.
                ViewGroup header = mHeaderViewInfos.get(position / mNumColumns).viewContainer;
                if (position % mNumColumns == 0) {
                    return header;
                }
                // An empty cell as high as its row's header, so the next row starts below it.
                View placeholder = new View(parent.getContext());
                placeholder.setVisibility(View.INVISIBLE);
                // Uses the header's last measured height. Before the header has been measured this
                // is 0.
                placeholder.setMinimumHeight(header.getMeasuredHeight());
                return placeholder;
            }
            // convertView is passed on unchanged; header-type views are never recycled, so it can
            // only be a view this adapter's items made.
            return mAdapter.getView(position - headerCells, convertView, parent);
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            // The observer is also registered on the wrapped adapter, so changes to its data reach
            // the grid without the wrapper relaying them.
            super.registerDataSetObserver(observer);
            if (mAdapter != null) {
                mAdapter.registerDataSetObserver(observer);
            }
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            super.unregisterDataSetObserver(observer);
            if (mAdapter != null) {
                mAdapter.unregisterDataSetObserver(observer);
            }
        }
    }
}
