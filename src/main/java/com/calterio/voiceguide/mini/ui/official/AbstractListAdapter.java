/*
 * Backs a ListView with an ArrayList of rows: count and items come straight from the list, and
 * each row's id is its position.
 */
package com.calterio.voiceguide.mini.ui.official;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;

import com.calterio.voiceguide.mini.data.db.DBData;

import java.util.ArrayList;

/**
 * List adapter over database rows; subclasses write getView with inflater.
 */
public abstract class AbstractListAdapter<E extends DBData> extends BaseAdapter {

	protected ArrayList<E> list;

	protected LayoutInflater inflater;

	public AbstractListAdapter(Context context, ArrayList<E> list) {
		this.list = list;
		this.inflater = LayoutInflater.from(context);
	}

	/**
	 * The caller's list is kept by reference, not copied, and notifyDataSetChanged makes the
	 * ListView ask for rows again; a null list makes getCount throw.
	 */
	public void resetData(ArrayList<E> list) {
		this.list = list;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
}
