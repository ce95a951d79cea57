package com.sothree.umano.adapter;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Lays the items of a one-column adapter out in rows of a fixed number of cells, cellSpacing
 * pixels apart. The cells are the inner adapter's views, which take their own clicks; the empty
 * cells of a short last row are blank views that keep their place, so every row's cells line up.
 */
public class ChannelGridAdapter extends BaseAdapter {

    private final Context context;
    private final ListAdapter adapter;
    private final int columns;
    private final int cellSpacing;

    public ChannelGridAdapter(Context context, ListAdapter adapter, int columns, int cellSpacing) {
        this.context = context;
        this.adapter = adapter;
        this.columns = columns;
        this.cellSpacing = cellSpacing;

        // The rows follow every change the inner adapter reports.
        adapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }

            @Override
            public void onInvalidated() {
                notifyDataSetInvalidated();
            }
        });
    }

    @Override
    public int getCount() {
        // 7 items in rows of 3 give 3 rows.
        return (adapter.getCount() + columns - 1) / columns;
    }

    /**
     * The inner adapter's items of the row, in cell order; null for a position past the last row.
     */
    @Override
    public Object getItem(int row) {
        if (row < 0 || row >= getCount()) {
            return null;
        }
        List<Object> items = new ArrayList<Object>(columns);
        for (int position = row * columns; position < Math.min((row + 1) * columns, adapter.getCount()); position++) {
            items.add(adapter.getItem(position));
        }
        return items;
    }

    @Override
    public long getItemId(int row) {
        return (long) row;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    /**
     * Rows take no clicks of their own; the cells do.
     */
    @Override
    public boolean isEnabled(int row) {
        return false;
    }

    @Override
    public View getView(int row, View convertView, ViewGroup parent) {
        LinearLayout rowView;
        // Only a row this adapter made is reused; the list may hand back a header or footer.
        if (convertView != null && convertView.getTag() == this) {
            rowView = (LinearLayout) convertView;
        } else {
            rowView = new LinearLayout(context);
            rowView.setOrientation(LinearLayout.HORIZONTAL);
            rowView.setPadding(cellSpacing, cellSpacing, 0, 0);
            rowView.setTag(this);
        }

        for (int column = 0; column < columns; column++) {
            int position = row * columns + column;
            View cell = column < rowView.getChildCount() ? rowView.getChildAt(column) : null;
            View newCell;
            if (position < adapter.getCount()) {
                newCell = adapter.getView(position, cell, rowView);
            } else {
                // An empty cell is a blank view that keeps the cell's width.
                newCell = cell != null && cell.getTag() == null ? cell : new View(context);
            }
            if (newCell != cell) {
                if (cell != null) {
                    rowView.removeViewAt(column);
                }
                // The cells share the row's width evenly and keep the height their layout gives.
                ViewGroup.LayoutParams cellParams = newCell.getLayoutParams();
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0,
                        cellParams != null ? cellParams.height : ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
                params.rightMargin = cellSpacing;
                rowView.addView(newCell, column, params);
            }
        }

        return rowView;
    }
}
