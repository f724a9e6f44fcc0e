/*
 * Shows kanji entries in a filter dialog, each row with a learnt checkbox, the kanji, a comment
 * and a number. The caller's list is kept as the source, and a separate copy is kept in display
 * order; getView, getItem and getCount all read the copy. sort cycles one column through
 * ascending, descending and unsorted, then rebuilds the copy with a comparator that reads the
 * shared sort state. setSelection writes the learnt flag on every entry and saves the lists
 * metadata.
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

import com.cyrivio.draico.common.SFiles;
import com.cyrivio.draico.metadata.KanjiListEntry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/* Adapter for filter dialog */

public class FilterAdapter extends ArrayAdapter<KanjiListEntry> {
	
	private int rowLayout;
	private static final int SORT_KANJI = 0;
	private static final int SORT_COMMENT = 1;
	private static final int SORT_NUMBER = 2;

	static class ViewHolder {
		CheckBox active;
		TextView kanji;
		TextView comment;
		TextView number;
		KanjiListEntry entry;
	}

	private int[] sortMode;
	private LayoutInflater mInflater;
	private ArrayList<KanjiListEntry> entries;
	private ArrayList<KanjiListEntry> sorted;
	private CustomComparator comparator;

	public FilterAdapter(@NonNull Context context, int tvResourceId,
			ArrayList<KanjiListEntry> entries) {

		// No items are passed to the base class; the getCount and getItem overrides supply them
		// from the sorted copy instead.
		super(context, tvResourceId);
		rowLayout = tvResourceId;
		this.entries = entries;
		sorted = new ArrayList<KanjiListEntry>();
		// The copy holds the same entry objects, so a change made to an entry in the source list
		// also shows in the displayed rows.
		sorted.addAll(entries);
		mInflater = LayoutInflater.from(context);
		sortMode = new int[3]; // order: kanji,comment,number => -1 = descending order <br> 0 = not used <br> 1 = ascending order
		for (int sm : sortMode)
			sm = 0;
		comparator = new CustomComparator();
	}

	@Override
	@NonNull
	public View getView(int position, @Nullable View convertView,
			@NonNull ViewGroup parent) {

		KanjiListEntry e = sorted.get(position);
		ViewHolder holder;

		if (convertView == null) {
			convertView = mInflater.inflate(rowLayout, parent, false);
			holder = new ViewHolder();
			holder.active = (CheckBox) convertView.findViewById(R.id.active);
			holder.kanji = (TextView) convertView.findViewById(R.id.kanji);
			holder.comment = (TextView) convertView.findViewById(R.id.comment);
			holder.number = (TextView) convertView.findViewById(R.id.number);	
			
			// The checkbox image is looked up by name among the platform's own drawables at
			// runtime, because it is not one of the app's resources.
			int id = Resources.getSystem().getIdentifier("btn_check_holo_dark", "drawable", "android");
			holder.active.setButtonDrawable(id);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		holder.entry = e;
		
		if (holder.active != null)
			holder.active.setChecked(holder.entry.getLearnt());
		holder.kanji.setText(holder.entry.getKanji());
		holder.comment.setText(holder.entry.getComment());
		// A negative number is shown as an empty field.
		if (holder.entry.getNumber() >= 0)
			holder.number.setText(String.valueOf(holder.entry.getNumber()));
		else
			holder.number.setText("");
		return convertView;
	}
	
	/* Set all entries active (true) or inactive (false) */
	public void setSelection(boolean selection) {
		for (KanjiListEntry e : entries) {
			e.setLearnt(selection);
		}
		notifyDataSetChanged();
		// After every entry has been changed, the metadata object returned by SFiles is written
		// back.
		SFiles.saveListsMetadata(getContext(), SFiles.getListsMetaData(getContext()));
	}
	
	/* Returns an array that represents the current sorting modes */
	public int[] getSortMode() {
		// Returns the live array, not a copy: index 0 is kanji, 1 is comment and 2 is number, and
		// after sort at most one element is non-zero.
		return sortMode;
	}
	
	/* Sort the underlying collection */
	public void sort(View v) {
		// The header's tag must be the column index as a string, "0" to "2"; any other tag throws,
		// either while parsing or while indexing.
		int cat = Integer.valueOf((String) v.getTag());
		int mode = sortMode[cat];
		// All columns are reset first, so only one column sorts at a time. For example, if number
		// is ascending and the kanji header is tapped, kanji becomes ascending and number drops
		// back to zero.
		for (int i=0;i<sortMode.length;i++)
			sortMode[i] = 0;
		
		switch (mode) {
			case 0: sortMode[cat] = 1; break; //unsorted => sorted ascending
			case 1: sortMode[cat] = -1; break; //sorted ascending => sorted descending
			case -1: sortMode[cat] = 0; break; //sorted descending => unsorted
		}
		
		sorted = new ArrayList<KanjiListEntry>();
		sorted.addAll(entries);
		// When every mode is zero, the comparator returns 0 for each pair, and Collections.sort is
		// stable, so the source order is kept and the unsorted view comes back.
		Collections.sort(sorted, comparator);
		notifyDataSetChanged();
	}
		
	@Override
	public KanjiListEntry getItem(int position) {
		return sorted.get(position);
	}

	@Override
	public int getCount() {
		return sorted.size();
	}
	
	private class CustomComparator implements Comparator<KanjiListEntry> {

		@Override
		public int compare(KanjiListEntry obj1, KanjiListEntry obj2) {
			// Checks kanji, then comment, then number, and uses the first column with a non-zero
			// mode; descending swaps the operands. Text compares ignore case, and numbers compare
			// by subtraction, so 3 against 7 gives -4 when ascending.
			int ret = 0;
			if (sortMode[SORT_KANJI] == 1)
				ret = obj1.getKanji().compareToIgnoreCase(obj2.getKanji());
			else if (sortMode[SORT_KANJI] == -1)
				ret = obj2.getKanji().compareToIgnoreCase(obj1.getKanji());
			else if (sortMode[SORT_COMMENT] == 1)
				ret = obj1.getComment().compareToIgnoreCase(obj2.getComment());
			else if (sortMode[SORT_COMMENT] == -1)
				ret = obj2.getComment().compareToIgnoreCase(obj1.getComment());
			else if (sortMode[SORT_NUMBER] == 1)
				ret = obj1.getNumber() - obj2.getNumber();
			else if (sortMode[SORT_NUMBER] == -1)
				ret = obj2.getNumber() - obj1.getNumber();
			return ret;
		}
		
	}
	
}
