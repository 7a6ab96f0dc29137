/*
 * Merges several adapters into one ListView adapter. findSection maps a flat position to a section
 * and a row inside it, where -1 means the header, and every lookup method goes through it. View
 * types are renumbered so that 0 is the header and each section gets its own block of types after
 * it. Titles and adapters are stored in two index-aligned lists that grow together in addSection.
 */
package com.solvelia.android.tunedin;

import android.content.Context;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.database.MatrixCursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

import com.solvelia.android.R;

import java.util.ArrayList;

/**
 * Lists several adapters one after the other, each under a header row (layout list_header)
 * holding its section's title. Rows, their view types and enabled states come from the section
 * adapters.
 */
public class SeparatedListAdapter extends BaseAdapter {
	
	private static final int TYPE_SECTION_HEADER = 0;
	
	/**
	 * Index i holds the title of sections.get(i); both lists only ever grow, and only in
	 * addSection.
	 */
	private final ArrayAdapter<String> headers;
	private final ArrayList<Adapter> sections = new ArrayList<Adapter>();
	
	public SeparatedListAdapter(Context context) {
		headers = new ArrayAdapter<String>(context, R.layout.list_header);
	}
	
	public void addSection(String section, Adapter adapter) {
		headers.add(section);
		sections.add(adapter);
		// a section that changes changes the whole list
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
	
	/**
	 * The rows of the cursor whose "name" starts with none of the letters, such as a digit or an
	 * accented letter, in the cursor's order; the cursor is closed. The letters' own sections match
	 * a first letter in either case, but only an ASCII one, so only that is lowered here.
	 */
	public static Cursor rowsStartingWithNone(char[] letters, Cursor cursor) {
		MatrixCursor rows = new MatrixCursor(cursor.getColumnNames());
		while (cursor.moveToNext()) {
			String name = cursor.getString(cursor.getColumnIndex("name"));
			// An empty name, or one whose first char is 128 or above, maps to a space, so it is
			// kept unless letters holds a space. For example, "zebra" lowers to 'z' and is dropped
			// when letters holds 'z'.
			char first = (name.length() > 0 && name.charAt(0) < 128) ? Character.toLowerCase(name.charAt(0)) : ' ';
			if (String.valueOf(letters).indexOf(first) < 0) {
				// Every column is copied with getString, so the returned cursor holds each value
				// as text.
				String[] row = new String[cursor.getColumnCount()];
				for (int i = 0; i < row.length; i++) {
					row[i] = cursor.getString(i);
				}
				rows.addRow(row);
			}
		}
		cursor.close();
		return rows;
	}
	
	public int getCount() {
		int total = 0;
		for (Adapter adapter : sections) {
			// The + 1 counts the section's header, so a section with no rows still adds one row.
			total += adapter.getCount() + 1;
		}
		return total;
	}
	
	/**
	 * Returns the row's section and, in rowInSection[0], its place there (-1 for the header).
	 */
	private int findSection(int position, int[] rowInSection) {
		for (int i = 0; i < sections.size(); i++) {
			int size = sections.get(i).getCount() + 1;
			// Example: sections of 2 and 3 rows cover positions 0-2 and 3-6. Position 4 fails 4 <
			// 3 and becomes 1, then lands in section 1 as row 0.
			if (position < size) {
				rowInSection[0] = position - 1;
				return i;
			}
			position -= size;
		}
		throw new IndexOutOfBoundsException();
	}
	
	public Object getItem(int position) {
		int[] row = new int[1];
		int section = findSection(position, row);
		return (row[0] < 0) ? headers.getItem(section) : sections.get(section).getItem(row[0]);
	}
	
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public int getViewTypeCount() {
		int total = 1;
		for (Adapter adapter : sections) {
			total += adapter.getViewTypeCount();
		}
		return total;
	}
	
	@Override
	public int getItemViewType(int position) {
		int[] row = new int[1];
		int section = findSection(position, row);
		if (row[0] < 0) {
			return TYPE_SECTION_HEADER;
		}
		int type = 1;
		// Example: if the sections offer 1 and 2 view types, section 1's rows get types 2 and 3,
		// after the header's 0 and section 0's 1.
		for (int i = 0; i < section; i++) {
			type += sections.get(i).getViewTypeCount();
		}
		return type + sections.get(section).getItemViewType(row[0]);
	}
	
	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}
	
	@Override
	public boolean isEnabled(int position) {
		int[] row = new int[1];
		Adapter adapter = sections.get(findSection(position, row));
		// Headers are never enabled. A section that is not a ListAdapter has no enabled state, so
		// its rows count as enabled.
		return row[0] >= 0 && (!(adapter instanceof ListAdapter) || ((ListAdapter) adapter).isEnabled(row[0]));
	}
	
	public View getView(int position, View convertView, ViewGroup parent) {
		int[] row = new int[1];
		int section = findSection(position, row);
		if (row[0] < 0) {
			return headers.getView(section, convertView, parent);
		}
		return sections.get(section).getView(row[0], convertView, parent);
	}
}
