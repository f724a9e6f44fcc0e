package com.cyrivio.draico.jlex.jl_dict;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Filter;

import java.util.ArrayList;
import java.util.Set;

/** The search box's suggestions: all that the dictionary found are shown, none filtered out by the typed text. */
public class DictDDAdapter extends ArrayAdapter<String> {
	private final Filter filter = new Filter() {
		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			return new FilterResults();
		}

		@Override
		protected void publishResults(CharSequence constraint, FilterResults results) {
			notifyDataSetChanged();
		}
	};

	public DictDDAdapter(Context context, int resource, Set<String> items) {
		super(context, resource, new ArrayList<String>(items));
	}

	@Override
	public Filter getFilter() {
		return filter;
	}
}
