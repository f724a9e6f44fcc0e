/*
 * Supplies a fixed two-level menu to an expandable list: four top rows labelled from string
 * resources, where the third has three children, the fourth has two and the first two have none.
 * Group rows use a layout with an icon, a label and an expand arrow. The icons of the first two
 * rows are chosen from the current SFiles settings each time the row is bound, so they show the
 * sound and kana state as of the last redraw. Child rows use a simpler text-only layout.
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

import com.cyrivio.draico.common.SFiles;

public class ExerciseMenuListAdapter extends BaseExpandableListAdapter {

	private Context context;
	private LayoutInflater inflater;
	
	public ExerciseMenuListAdapter(Context context) {
		this.context = context;
		inflater = LayoutInflater.from(context);
	}
	
	@Override
	public int getGroupCount() {
		return 4;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// These counts must match the table in getChild: group 2 has children 0 to 2 and group 3
		// has children 0 to 1.
		int ret;
		switch (groupPosition) {
			case 0:
			case 1: ret = 0; break;
			case 2: ret = 3; break;
			case 3: ret = 2; break;
			default: ret = -1;
		}
		return ret;
	}

	@Override
	public Object getGroup(int groupPosition) {
		// Starts as null, so a position outside 0 to 3 returns null.
		String text = null;
		switch (groupPosition) {
			case 0: text = context.getResources().getString(R.string.sound); break;
			case 1: text = context.getResources().getString(R.string.pronunciation); break;
			case 2: text = context.getResources().getString(R.string.reference); break;
			case 3: text = context.getResources().getString(R.string.settings); break;
		}
		return text;
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		// Only groups 2 and 3 have children, so any other pair of positions leaves the text null.
		String childText = null;
		switch (groupPosition) {
			case 2:
				switch (childPosition) {
					case 0: childText = context.getResources().getString(R.string.kanji); break;
					case 1: childText = context.getResources().getString(R.string.kana); break;
					case 2: childText = context.getResources().getString(R.string.dictionary); break;
				}
				break;
			case 3:
				switch (childPosition) {
					case 0: childText = context.getResources().getString(R.string.common); break;
					case 1: childText = context.getResources().getString(R.string.system); break;
				}
		}
		return childText;
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Child ids repeat across groups (child 0 of group 2 and child 0 of group 3 both get 0),
		// so they are unique only within one group.
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		// A recycled row is reused as it is, which is why the text color, icon and arrow below are
		// set on every bind and not only when the row is inflated.
		if (convertView == null)
			convertView = inflater.inflate(R.layout.exercises_menu_item_layout, parent, false);
		ImageView image = (ImageView) convertView.findViewById(R.id.image);
		ImageView tick = (ImageView) convertView.findViewById(R.id.tick);
		TextView text = (TextView) convertView.findViewById(R.id.text);
		text.setTextColor(context.getResources().getColor(R.color.text_color));
		
		switch (groupPosition) {
			case 0:
				if (SFiles.getSettings().soundEnabled) {
					// From API 21 the two-argument getDrawable is used with a null theme, while
					// older platforms only offer the one-argument form; the same split repeats for
					// every drawable below.
					if (Build.VERSION.SDK_INT >= 21)
						image.setImageDrawable(context.getResources().getDrawable(R.drawable.btn_sound_on, null));
					else
						image.setImageDrawable(context.getResources().getDrawable(R.drawable.btn_sound_on));
				} else {
					if (Build.VERSION.SDK_INT >= 21)
						image.setImageDrawable(context.getResources().getDrawable(R.drawable.btn_sound_off, null));
					else
						image.setImageDrawable(context.getResources().getDrawable(R.drawable.btn_sound_off));
				}
				break;
				
			case 1:
				if (SFiles.getSettings().showKana) {
					if (Build.VERSION.SDK_INT >= 21)
						image.setImageDrawable(context.getResources().getDrawable(R.drawable.btn_kana_on, null));
					else
						image.setImageDrawable(context.getResources().getDrawable(R.drawable.btn_kana_on));
				} else {
					if (Build.VERSION.SDK_INT >= 21)
						image.setImageDrawable(context.getResources().getDrawable(R.drawable.btn_kana_off, null));
					else
						image.setImageDrawable(context.getResources().getDrawable(R.drawable.btn_kana_off));
				}
				break;
				
			case 2:
				if (Build.VERSION.SDK_INT >= 21)
					image.setImageDrawable(context.getResources().getDrawable(R.drawable.btn_reference, null));
				else
					image.setImageDrawable(context.getResources().getDrawable(R.drawable.btn_reference));
				break;
				
			case 3:
				if (Build.VERSION.SDK_INT >= 21)
					image.setImageDrawable(context.getResources().getDrawable(R.drawable.btn_settings, null));
				else
					image.setImageDrawable(context.getResources().getDrawable(R.drawable.btn_settings));
				break;
		}
		
		text.setText((String) getGroup(groupPosition));
		// Only groups 2 and 3 have children, so only they get an arrow, which points up while
		// expanded. The image is cleared for the other groups so a recycled row does not keep an
		// old arrow.
		if (getChildrenCount(groupPosition) > 0) {
			if (isExpanded)
				if (Build.VERSION.SDK_INT >= 21)
					tick.setImageDrawable(context.getResources().getDrawable(R.drawable.btn_slide_switch_up, null));
				else
					tick.setImageDrawable(context.getResources().getDrawable(R.drawable.btn_slide_switch_up));
			else
				if (Build.VERSION.SDK_INT >= 21)
					tick.setImageDrawable(context.getResources().getDrawable(R.drawable.btn_slide_switch_down, null));
				else
					tick.setImageDrawable(context.getResources().getDrawable(R.drawable.btn_slide_switch_down));
		} else
			tick.setImageDrawable(null);
		
		return convertView;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		if (convertView == null)
			convertView = inflater.inflate(R.layout.exercises_menu_item_simple_layout, parent, false);
		TextView text = (TextView) convertView.findViewById(R.id.text);
		text.setTextColor(context.getResources().getColor(R.color.text_color));
		// The label comes from getChild, so a position outside its table gives a null text.
		text.setText((String) getChild(groupPosition, childPosition));
		return convertView;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		// Every child can be selected, so clicks on all five child rows reach the list's child
		// click listener.
		return true;
	}
	
}
