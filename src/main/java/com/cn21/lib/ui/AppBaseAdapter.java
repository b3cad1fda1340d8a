/*
 * A base list adapter that builds and recycles row views through a holder object. On a first call
 * for a row, getView asks the subclass for a new holder, whose constructor inflates the row view
 * and tags it with the holder. On later calls it reads the holder back from the reused view's tag.
 * Either way, it then lets the subclass bind the item at that position. Data lives in one list set
 * through setData.
 */
package com.cn21.lib.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import java.util.List;

public abstract class AppBaseAdapter<D, T extends AppBaseAdapter.ViewHolder> extends BaseAdapter {

    protected Context mContext;
    protected List<D> mDataList;

    public AppBaseAdapter(Context context) {
        mContext = context;
    }

    /**
     * Keeps a reference to the caller's list rather than a copy and refreshes the list view.
     * Returns the raw adapter type so calls can be chained.
     */
    public AppBaseAdapter setData(List<D> dataList){
        mDataList = dataList;
        notifyDataSetChanged();
        return this;
    }

    public List<D> getDataList(){
        return mDataList;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the list view shows no rows before setData is called.
        return mDataList == null ? 0 : mDataList.size();
    }

    @Override
    public Object getItem(int position) {
        return mDataList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so an id is not tied to an item once the list changes.
        return position;
    }

    @SuppressWarnings("unchecked")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        T viewHolder = null;
        if (convertView == null) {
            viewHolder = onCreateViewHolder(LayoutInflater.from(mContext), parent);
            convertView = viewHolder.getConvertView();
        } else {
            // The tag was set by the ViewHolder constructor. A recycled view that was not built by
            // this adapter would fail this cast or give null.
            viewHolder = (T)convertView.getTag();
        }
        // A null holder, for example from an untagged view, skips binding but the view is still
        // returned.
        if (viewHolder != null) {
            onBindViewHolder(viewHolder, position);
        }
        return convertView;
    }

    protected abstract T onCreateViewHolder(LayoutInflater layoutInflater, ViewGroup container);

    protected abstract void onBindViewHolder(T viewHolder, int position);

    public static abstract class ViewHolder {

        private View mConvertView;

        /**
         * createConvertView runs from this constructor before a subclass constructor body, so
         * subclass fields assigned there are not yet set when it is called.
         */
        public ViewHolder(LayoutInflater layoutInflater, ViewGroup container) {
            mConvertView = createConvertView(layoutInflater, container);
            // This tag is how getView finds the holder again when the view is recycled.
            mConvertView.setTag(this);
        }

        public View getConvertView() {
            return mConvertView;
        }

        protected abstract View createConvertView(LayoutInflater layoutInflater, ViewGroup container);

        public void setOnClickListener(View.OnClickListener listener){
            if(mConvertView != null){
                mConvertView.setOnClickListener(listener);
            }
        }

        public void setWidthAndHeight(int width, int height){
            if(mConvertView != null){
                mConvertView.setLayoutParams(
                        new AbsListView.LayoutParams(width, height));
            }
        }
    }
}
