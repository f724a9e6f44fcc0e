package com.cyrivio.draico.jlex;

import android.content.Context;
import android.content.res.Resources;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.cyrivio.draico.common.SFiles;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Array adapter that consists of one (!) table. The adapter operates with two lists: originalData and filteredData.
 * originalData always presents the whole table in non-sorted form. If no list is passed, the adapter uses
 * SFiles.originalData and SFiles.filteredData instead. Since both lists always refer
 * to the same objects of the class ListTableRow the changes introduced to ListTableRow objects will also
 * be reflected in filteredData list.
 * filteredData is the one and only data source for this adapter. It contains the table filtered by the search
 * constraint and sorted according to sortMode. filteredData is a list of references to some (or all) elements of the originalData list.
 * 
 * Dynamic table changes are implemented by updating originalData list, then calling update() method.
 * getOriginalRowPosition(int i) takes the i-th element of filteredData and returns its position in originalData.
 */
public class SearchableAdapter extends ArrayAdapter implements Filterable, Serializable {
	//Objects
	private ArrayList <ListTableRow> originalData;
	/**
	 * Null exactly when originalData is null. Then both lists come from SFiles.
	 */
	private ArrayList <ListTableRow> filteredData;
	private ItemFilter mFilter;
	private CharSequence cnstrnt;
	private LayoutInflater mInflater;
	//row layout
	private int rowLayout;

	/*
	 * sortMode[0] - kanji mode
	 * sortMode[1] - kana mode
	 * sortMode[2] - meaning mode
	 * sortMode[3] - revision mode
	 * 
	 * VALUES:
	 * -1 : descending
	 * +1 : ascending
	 *  0 : unsorted
	 */
	private int[] sortMode;
	private CustomComparator comparator; 
	
	
	public int count; //number of checked rows
	
	/**
	 * A null list makes the adapter work on SFiles.originalData and resets SFiles.filteredData.
	 * filteredData starts as a copy of the rows in their original order.
	 */
	public SearchableAdapter(Context cnt, ArrayList <ListTableRow> list, int res) {
		super(cnt, res);
		
		originalData = list;
		if (originalData != null) {
			filteredData = new ArrayList<>();
		}
		else
			SFiles.filteredData = new ArrayList<ListTableRow>();
		for (ListTableRow ltr : originalData())
			filteredData().add(ltr);
		mFilter = new ItemFilter();
		mInflater = LayoutInflater.from(cnt);
		rowLayout = res;
		sortMode = new int[4];
		for (int i : sortMode)
			i = 0;
		comparator = new CustomComparator();
		// An empty constraint matches every row, since contains("") is always true.
		cnstrnt = "";
	}
	
	/**
	 * returns original passed list
	 */
	private ArrayList <ListTableRow> originalData() {
		return (originalData == null) ?
				SFiles.originalData :
					originalData;
	}

	/**
	 * returns filtered list
	 */
	private ArrayList <ListTableRow> filteredData() {
		return (filteredData == null) ?
				SFiles.filteredData:
					filteredData;
	}
	
	/**
	 * filter() runs asynchronously and publishes later on the UI thread. updateChecked counts
	 * originalData, so it does not depend on the filter finishing.
	 */
	public void update() {
		notifyDataSetChanged();
		mFilter.filter(cnstrnt);
		updateChecked();
	}
	
	public void updateChecked() {
		count = 0;
		for (ListTableRow ltr: originalData())
			if (ltr.isChecked())
				count++;
	}

	public String getSearchConstraint() {
		return this.cnstrnt.toString();
	}
	
	@NonNull
	@Override 
	public View getView (int pos, View convertView, @NonNull ViewGroup parent) {
		View view;
		ViewHolder holder = null;
		if (convertView == null) {
			view = mInflater.inflate(rowLayout, parent, false);
			holder = new ViewHolder();
			holder.lrnt = (CheckBox) view.findViewById(R.id.lrnt);
			holder.kanji = (TextView) view.findViewById(R.id.kanji);
			holder.kana = (TextView) view.findViewById(R.id.kana);
			holder.meaning = (TextView) view.findViewById(R.id.meaning);
			holder.revision = (TextView) view.findViewById(R.id.revision);
			
			// Looks up a framework drawable by name. getIdentifier returns 0 when no such drawable
			// exists.
			int id = Resources.getSystem().getIdentifier("btn_check_holo_dark", "drawable", "android");
			holder.lrnt.setButtonDrawable(id);
			
			view.setTag(holder);
		}
		else {		
			view = convertView;
			holder = (ViewHolder) view.getTag();
		}
		
		ListTableRow row;
		if (filteredData() != null) {
			row = filteredData().get(pos);
			
			holder.row = row;
			holder.lrnt.setChecked(row.isChecked());
			holder.kanji.setText(row.getKanjiDisplay());
			holder.kana.setText(row.getKana());
			holder.meaning.setText(row.getMeaning());
			// Some row layouts have no revision view. The revision is shown 1-based.
			if (holder.revision!=null)
				holder.revision.setText(String.valueOf(row.getRevision()+1));
		}
		
		
		return view;
	}

	
	/**
	 * Returns -1 when newPos is past the filtered list. indexOf finds the first element equal to
	 * the row.
	 */
	public int getOriginalRowPosition(int newPos) {
		ArrayList<ListTableRow> arr = getFilteredData();
		ArrayList<ListTableRow> orr = getOriginalData();
		int i;
		if (newPos >= arr.size())
			i = -1;
		else {
			ListTableRow e = arr.get(newPos);
			i = orr.indexOf(e);
		}
		return i;
	}
	
	public int getOriginalRowPosition(ListTableRow row) {
		ArrayList<ListTableRow> orr = getOriginalData();
		return orr.indexOf(row);
	}
	
	@Override
	public Filter getFilter() {
		return mFilter;
	}
	
	@Override
	public Object getItem(int position) {
		return filteredData().get(position);
	}
		
	@Override
	public int getCount() {
		return (filteredData() == null) ? 0 : filteredData().size();
	}
	
	public ArrayList <ListTableRow> getOriginalData() {
		return originalData();
	}
	
	public ArrayList <ListTableRow> getFilteredData() {
		return filteredData();
	}
	
	public int[] getSortMode() {
		return sortMode;
	}
	
	/**
	 * Organizes sorting according to sortMode
	 * @param v view whose tag holds the index of the sorted column
	 */
	public void sort(View v) {
		// The tag is a column index from 0 to 3. Clicks cycle that column 0 → 1 → -1 → 0. All
		// other columns reset to 0, so at most one column sorts.
		int cat = Integer.valueOf((String) v.getTag());
		int mode = sortMode[cat];
		for (int i=0; i<sortMode.length; i++)
			sortMode[i] = 0;
		switch (mode) {
		case -1:
			sortMode[cat] = 0;
			break;
		case 0:
			sortMode[cat] = 1;
			break;
		case 1:
			sortMode[cat] = -1;
			break;
		default:
			break;
		}
		
		getFilter().filter(cnstrnt);
	}
	
	/**
	 * Uses the first column whose mode is non-zero. With all modes 0 it returns 0, and
	 * Collections.sort is stable, so the original order is kept.
	 */
	private class CustomComparator implements Comparator<ListTableRow> {

		@Override
		public int compare(ListTableRow obj1, ListTableRow obj2) {
			int i = 0;
			if (sortMode[0] == 1) {
				i = obj1.getKanjiDisplay().compareToIgnoreCase(obj2.getKanjiDisplay());
			}
			else if (sortMode[0] == -1) {
				i = obj2.getKanjiDisplay().compareToIgnoreCase(obj1.getKanjiDisplay());
			}
			else if (sortMode[1] == 1) {
				i = obj1.getKana().compareToIgnoreCase(obj2.getKana());
			}
			else if (sortMode[1] == -1) {
				i = obj2.getKana().compareToIgnoreCase(obj1.getKana());
			}
			else if (sortMode[2] == 1) {
				i = obj1.getMeaning().compareToIgnoreCase(obj2.getMeaning());
			}
			else if (sortMode[2] == -1) {
				i = obj2.getMeaning().compareToIgnoreCase(obj1.getMeaning());
			}
			else if (sortMode[3] == 1) {
				i = obj1.getRevision() - obj2.getRevision();
			}
			else if (sortMode[3] == -1) {
				i = obj2.getRevision() - obj1.getRevision();
			}
			return i;
		}
	}
	
	static class ViewHolder{
		CheckBox lrnt;
		TextView revision;
		TextView kanji;
		TextView kana;
		TextView meaning;
		
		ListTableRow row;
	}	
	
	private class ItemFilter extends Filter{

		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			FilterResults results = new FilterResults();
			// The lowercased constraint is stored, so a later update() or sort() reapplies the
			// same search.
			String filterString = constraint.toString().toLowerCase();
			cnstrnt = filterString;
			List<ListTableRow> list = originalData();

			ArrayList<ListTableRow> nlist = new ArrayList<>();

			for (ListTableRow e : list) {
				if (e.getKanjiDisplay().toLowerCase().contains(filterString) 
						|| e.getKana().toLowerCase().contains(filterString)
						|| e.getMeaning().toLowerCase().contains(filterString))
					nlist.add(e);
			}
			
			//sorts list according to sortMode
			Collections.sort(nlist, comparator);
			
			results.values = nlist;
			results.count = nlist.size();

			return results;

		}

		@Override
		protected void publishResults(CharSequence constraint, FilterResults results) {
			// Keeps to whichever list source the constructor chose. clear/addAll then refill
			// ArrayAdapter's own list from the new result.
			if (filteredData != null)
				filteredData = (ArrayList<ListTableRow>) results.values;
			else {
				SFiles.filteredData = (ArrayList<ListTableRow>) results.values;
			}
			clear();
			addAll(filteredData());
			notifyDataSetChanged();
		}
	}
}
