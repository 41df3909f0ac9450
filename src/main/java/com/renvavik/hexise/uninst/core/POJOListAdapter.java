package com.renvavik.hexise.uninst.core;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

/**
 * A list adapter over plain objects; subclasses supply bindView for a single layout.
 */
public abstract class POJOListAdapter<T> extends BaseAdapter {

	protected List<T> items;

	protected Context mContext;

	protected int mLayout;

	protected LayoutInflater mInflater;

	/**
	 * constructor with context
	 * 
	 * @param context
	 */
	public POJOListAdapter(Context context, int layoutID) {
		// items stays null until setInput is called, and getCount needs it non-null.
		this(context, layoutID, null);
	}

	/**
	 * constructor with context and list of information
	 * 
	 * @param context
	 *            the context
	 * @param items
	 *            the list information
	 */
	public POJOListAdapter(Context context, int layoutID, List<T> items) {
		mContext = context;
		this.items = items;
		mLayout = layoutID;
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * get the number of list items
	 * 
	 * @return the count of list items
	 */
	public int getCount() {
		return items.size();
	}

	/**
	 * set input to adapter
	 * 
	 * @param items
	 */
	public void setInput(List<T> items) {
		// This does not call notifyDataSetChanged; the caller must do that after swapping lists.
		this.items = items;
	}

	/**
	 * get POJO item by it's index at list
	 * 
	 * @param i
	 *            the specified index
	 * @return POJO item
	 */
	public T getItem(int i) {
		return items.get(i);
	}

	/**
	 * get item id of list item
	 * 
	 * @param i
	 *            the index of list item
	 * @return id of item
	 */
	public long getItemId(int i) {
		// The id is the position, so ids are not stable when the list changes.
		return i;
	}

	public View getView(int position, View convertView, ViewGroup viewGroup) {
		if (position >= getCount())
			throw new IllegalStateException("list do not have any element at position " + position);
		
		View view = convertView;
		// Recycled views are reused as given, so bindView must reset every field it sets.
		if(convertView == null) {
			view = this.newView(viewGroup, position);
		}

		T item = getItem(position);

		bindView(view, mContext, item);

		return view;
	}

	protected View newView(ViewGroup viewGroup, int position) {
		// Passing the parent without attaching gives the layout params from the parent.
		return mInflater.inflate(mLayout, viewGroup, false);
	}

	protected abstract void bindView(View view, Context context, T item);

	public List<T> getItems() {
		// Returns the live list, not a copy.
		return items;
	}

}
