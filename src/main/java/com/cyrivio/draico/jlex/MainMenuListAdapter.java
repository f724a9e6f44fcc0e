/*
 * Supplies a fixed five-entry expandable main menu to an ExpandableListView. Each group row gets
 * an icon, a label from string resources and, for groups with children, an expand arrow; child
 * rows show a label only. Counts, labels and icons are all hard-wired by position in parallel
 * switch statements, so getChildrenCount, getGroup, getChild and getGroupView must be kept in step
 * whenever an entry is added or moved. Views are inflated through the stored inflater and then
 * recycled by the list.
 */
package com.cyrivio.draico.jlex;

import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

public class MainMenuListAdapter extends BaseExpandableListAdapter {
    /**
     * Used for every resource lookup; labels and drawables are read again on each call rather than
     * cached.
     */
    private Context context;

    private LayoutInflater inflater;


    /**
     * The inflater is created once here and reused by both view methods.
     */
    public MainMenuListAdapter(Context context) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public int getGroupCount() {
        // Group order is 0 list choice, 1 reference, 2 settings, 3 about, 4 exit.
        return 5;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Only groups 1 (two children) and 2 (four children) expand; a position outside 0–4 falls
        // through the switch and returns -1.
        int result = -1;

        switch (groupPosition) {
            case 0:
                result = 0;
                break;
            case 1:
                result = 2;
                break;
            case 2:
                result = 4;
                break;
            case 3:
                result = 0;
                break;
            case 4:
                result = 0;
                break;
        }

        return result;
    }

    @Override
    public Object getGroup(int groupPosition) {
        // Labels come from string resources, so they follow the device locale; a position outside
        // 0–4 returns null.
        String result = null;

        switch (groupPosition) {
            case 0:
                result = context.getResources().getString(R.string.choose_list);
                break;
            case 1:
                result = context.getResources().getString(R.string.reference);
                break;
            case 2:
                result = context.getResources().getString(R.string.settings);
                break;
            case 3:
                result = context.getResources().getString(R.string.action_about);
                break;
            case 4:
                result = context.getResources().getString(R.string.action_exit);
                break;
        }

        return result;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // Stays null for the childless groups 0, 3 and 4 and for child positions beyond the counts
        // in getChildrenCount; for example, getChild(1, 2) returns null.
        Object child = null;
        switch (groupPosition) {
            case 1:
                switch (childPosition) {
                    case 0:
                        child = context.getResources().getString(R.string.kanji);
                        break;
                    case 1:
                        child = context.getResources().getString(R.string.kana);
                        break;
                }

                break;
            case 2:
                switch (childPosition) {
                    case 0:
                        child = context.getResources().getString(R.string.common);
                        break;
                    case 1:
                        child = context.getResources().getString(R.string.revision);
                        break;
                    case 2:
                        child = context.getResources().getString(R.string.dictionary);
                        break;
                    case 3:
                        child = context.getResources().getString(R.string.system);
                        break;
                }

                break;
        }
        return child;
    }

    @Override
    public long getGroupId(int groupPosition) {
        // The position itself serves as the id, which holds because the group list never changes.
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        View v;
        // A recycled view is reused as is, so every widget in it has to be set again below rather
        // than assumed blank.
        if (convertView == null) {
            v = inflater.inflate(R.layout.exercises_menu_item_layout, parent, false);
        } else v = convertView;

        // The group layout must contain the image, tick and text ids, or these lookups return null
        // and the setters below throw.
        ImageView image = (ImageView)v.findViewById(R.id.image);
        ImageView tick = (ImageView)v.findViewById(R.id.tick);
        TextView text = (TextView)v.findViewById(R.id.text);

        switch (groupPosition) {
            case 0:
                // The theme-aware getDrawable exists from API 21; the one-argument form is kept
                // for older releases.
                if (Build.VERSION.SDK_INT >= 21)
                    image.setImageDrawable(context.getResources().getDrawable(R.drawable.btn_lists, null));
                else image.setImageDrawable(context.getResources().getDrawable(R.drawable.btn_lists));
                break;
            case 1:
                if (Build.VERSION.SDK_INT >= 21)
                    image.setImageDrawable(context.getResources().getDrawable(R.drawable.btn_reference, null));
                else image.setImageDrawable(context.getResources().getDrawable(R.drawable.btn_reference));
                break;
            case 2:
                if (Build.VERSION.SDK_INT >= 21)
                    image.setImageDrawable(context.getResources().getDrawable(R.drawable.btn_settings, null));
                else image.setImageDrawable(context.getResources().getDrawable(R.drawable.btn_settings));
                break;
            case 3:
                if (Build.VERSION.SDK_INT >= 21)
                    image.setImageDrawable(context.getResources().getDrawable(R.drawable.btn_about, null));
                else image.setImageDrawable(context.getResources().getDrawable(R.drawable.btn_about));
                break;
            case 4:
                if (Build.VERSION.SDK_INT >= 21)
                    image.setImageDrawable(context.getResources().getDrawable(R.drawable.btn_exit, null));
                else image.setImageDrawable(context.getResources().getDrawable(R.drawable.btn_exit));
                break;
        }

        text.setText((String)getGroup(groupPosition));

        // The arrow shows only for expandable groups, pointing up when open and down when closed.
        // For the other groups it is cleared, because a recycled row may still carry the arrow of
        // an expandable group.
        if (getChildrenCount(groupPosition) > 0)
            if (isExpanded) {
                if (Build.VERSION.SDK_INT >= 21) {
                    tick.setImageDrawable(context.getResources().getDrawable(R.drawable.btn_slide_switch_up, null));
                } else tick.setImageDrawable(context.getResources().getDrawable(R.drawable.btn_slide_switch_up));
            }
            else {
                if (Build.VERSION.SDK_INT >= 21) {
                    tick.setImageDrawable(context.getResources().getDrawable(R.drawable.btn_slide_switch_down, null));
                } else tick.setImageDrawable(context.getResources().getDrawable(R.drawable.btn_slide_switch_down));
            }
        else tick.setImageDrawable(null);

        return v;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        View v;
        if (convertView == null) {
            // Child rows use a simpler layout that needs only the text id.
            v = inflater.inflate(R.layout.exercises_menu_item_simple_layout, parent, false);
        } else v = convertView;

        TextView text = (TextView)v.findViewById(R.id.text);

        text.setText((String)getChild(groupPosition, childPosition));

        return v;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Returning true lets the list deliver click events for every child row.
        return true;
    }
}
