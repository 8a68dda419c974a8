/*
 * Wraps the adapter given to setAdapter in HeaderAdapter, which adds one position per column
 * before the items. Position 0 returns the HeaderRow, and the rest of that row returns invisible
 * fillers. HeaderRow measures itself as wide as all columns and their spacing, and the fillers
 * take its measured height, so the row is as tall as the header. mFillers is shared by the two
 * inner classes: HeaderRow forces the fillers to be measured again when its height changes.
 * addHeaderView must run before setAdapter, and the click listener subtracts the header positions
 * again.
 */
package com.pridanor.selfie360.view.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * A GridView with a header view shown full width above the cells. The header takes the first
 * row: its first cell holds the header, measured as wide as the row, and the other cells of that
 * row are empty ones as tall as the header. Positions given to the item click listener are those
 * of the adapter passed to setAdapter.
 */
public class HeaderGridView extends GridView {
    private HeaderRow mHeaderRow;
    /** The empty cells beside the header, by column - 1; reused so their height can be renewed. */
    private final List<View> mFillers = new ArrayList<View>();

    public HeaderGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Shows the view above the cells of the adapters set from now on. */
    public void addHeaderView(View view) {
        mHeaderRow = new HeaderRow(view);
    }

    public HeaderRow getHeaderView() {
        return mHeaderRow;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        super.setAdapter(mHeaderRow == null ? adapter : new HeaderAdapter(adapter));
    }

    @Override
    public void setOnItemClickListener(final OnItemClickListener listener) {
        super.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // With 3 columns, tapping the first item arrives as position 3 and is passed on as
                // 0. HeaderAdapter reports the header positions as disabled, so the grid doesn't
                // click them.
                int offset = getAdapter() instanceof HeaderAdapter ? headerCount() : 0;
                listener.onItemClick(parent, view, position - offset, id);
            }
        });
    }

    /** Number of positions the header row takes: one per column. */
    private int headerCount() {
        // Before the first measure an auto_fit grid reports no column count.
        return Math.max(getNumColumns(), 1);
    }

    /** The first cell of the header row; holds the header view and spans the row. */
    public class HeaderRow extends FrameLayout {
        /** The view given to addHeaderView. */
        public final View view;

        HeaderRow(View view) {
            super(HeaderGridView.this.getContext());
            this.view = view;
            addView(view);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int columns = headerCount();
            // Three 100 px columns with 10 px spacing give 3 * 100 + 2 * 10 = 320 px, the whole
            // row, even though the grid offers this cell one column.
            int rowWidth = columns * getColumnWidth() + (columns - 1) * getHorizontalSpacing();
            // The height before measuring, kept to tell whether it changed.
            int oldHeight = getMeasuredHeight();
            super.onMeasure(MeasureSpec.makeMeasureSpec(rowWidth, MeasureSpec.EXACTLY), heightMeasureSpec);
            // The grid measures a reused cell again only when it asks for a layout.
            if (getMeasuredHeight() != oldHeight) {
                for (View filler : mFillers) {
                    filler.forceLayout();
                }
            }
        }
    }

    /** Puts the header row before the cells of the given adapter. */
    private class HeaderAdapter extends BaseAdapter {
        private final ListAdapter mAdapter;

        HeaderAdapter(ListAdapter adapter) {
            mAdapter = adapter;
        }

        @Override
        public int getCount() {
            // 3 columns and 10 items give 13 positions; positions 0 to 2 are the header row.
            return headerCount() + mAdapter.getCount();
        }

        @Override
        public Object getItem(int position) {
            int cell = position - headerCount();
            return cell < 0 ? null : mAdapter.getItem(cell);
        }

        @Override
        public long getItemId(int position) {
            int cell = position - headerCount();
            return cell < 0 ? -1 : mAdapter.getItemId(cell);
        }

        @Override
        public boolean areAllItemsEnabled() {
            // False because the header positions are disabled, which makes the grid check
            // isEnabled for each position.
            return false;
        }

        @Override
        public boolean isEnabled(int position) {
            int cell = position - headerCount();
            return cell >= 0 && mAdapter.isEnabled(cell);
        }

        @Override
        public int getViewTypeCount() {
            // No type is added for the header row, since its positions use IGNORE_ITEM_VIEW_TYPE.
            return mAdapter.getViewTypeCount();
        }

        @Override
        public int getItemViewType(int position) {
            int cell = position - headerCount();
            // The header row's views are kept here, not in the grid's recycler.
            return cell < 0 ? IGNORE_ITEM_VIEW_TYPE : mAdapter.getItemViewType(cell);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            int cell = position - headerCount();
            if (cell >= 0) {
                return mAdapter.getView(cell, convertView, parent);
            }
            // Position 0, the row's first cell, gets the header row itself, and the same view is
            // returned every time.
            if (position == 0) {
                return mHeaderRow;
            }
            // Fillers are made on demand and kept. In a 3-column grid, position 2 needs fillers
            // for positions 1 and 2, stored at indexes 0 and 1.
            while (mFillers.size() < position) {
                View filler = new View(getContext()) {
                    @Override
                    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                        // Takes the width the grid offers and the header row's height, so the row
                        // is as tall as the header.
                        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), mHeaderRow.getMeasuredHeight());
                    }
                };
                // INVISIBLE keeps the cell's space without drawing anything in it.
                filler.setVisibility(INVISIBLE);
                mFillers.add(filler);
            }
            return mFillers.get(position - 1);
        }
    }
}
