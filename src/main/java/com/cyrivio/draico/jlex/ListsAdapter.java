/*
 * Turns a set of ListMetadata into rows that each show a checkbox for the list's active flag and
 * the list's name. The data lives in the lists field, and getCount, getItem, clear and addAll are
 * overridden to use it, so the ArrayAdapter's own storage stays empty and is never read.
 */
package com.cyrivio.draico.jlex;

import android.content.Context;
import android.content.res.Resources;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.cyrivio.draico.metadata.ListMetadata;

import java.util.ArrayList;
import java.util.Set;

/**
 * Shows a copy of the given set, which clear and addAll refill. Later changes to the set are not
 * reflected otherwise, and row order follows the set's iteration order.
 */
public class ListsAdapter extends ArrayAdapter {

    private int rowLayout;
    private ArrayList<ListMetadata> lists;
    private LayoutInflater mInflater;

    public ListsAdapter(@NonNull Context context, int res,
                        Set<ListMetadata> mData) {
        super(context, res);
        rowLayout = res;
        lists = new ArrayList<>();
        lists.addAll(mData);
        mInflater = LayoutInflater.from(context);
    }

    @Override
    @NonNull
    public View getView(int position, @Nullable View convertView,
                        @NonNull ViewGroup parent) {

        ListMetadata md = lists.get(position);

        ViewHolder holder;
        // Rows are recycled: a view is inflated and its ViewHolder stored as the tag only when
        // convertView is null, and a recycled view reuses the holder from getTag.
        if (convertView == null) {
            convertView = mInflater.inflate(this.rowLayout, parent, false);
            holder = new ViewHolder();
            holder.active = (CheckBox) convertView.findViewById(R.id.active);
            holder.name = (TextView) convertView.findViewById(R.id.list_name);
            // The checkbox drawable is looked up by name among the platform's resources, once per
            // inflated row.
            int id = Resources.getSystem().getIdentifier("btn_check_holo_dark", "drawable", "android");
            holder.active.setButtonDrawable(id);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // The bound metadata and both widgets are refreshed on every call, since a recycled view
        // may still show another list's state.
        holder.metadata = md;
        if(holder.active != null) holder.active.setChecked(holder.metadata.isActive());
        holder.name.setText(holder.metadata.getName(getContext()));

        return convertView;
    }

    @Override
    public void clear() {
        lists.clear();
        // notifyDataSetChanged makes the attached list view ask getCount and getView again.
        notifyDataSetChanged();
    }

    @Override
    public void addAll(java.util.Collection collection) {
        lists.addAll(collection);
        notifyDataSetChanged();
    }

    @Override
    public Object getItem(int position) {
        return lists.get(position);
    }

    @Override
    public int getCount() {
        return lists.size();
    }

    static class ViewHolder {
        public ListMetadata metadata;

        public CheckBox active;
        public TextView name;
    }
}
