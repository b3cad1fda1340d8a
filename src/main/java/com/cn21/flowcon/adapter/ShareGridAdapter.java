/*
 * Fills a grid of share targets, each a NamedResource shown as its name with its drawable above
 * the text. onCreateViewHolder inflates share_grid_item into a ShareGridViewHolder that keeps the
 * text view. onBindViewHolder casts that holder back for bindItem, which sets the name and icon.
 */
package com.cn21.flowcon.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cn21.flowcon.R;
import com.cn21.flowcon.model.NamedResource;
import com.cn21.lib.ui.AppBaseAdapter;

public class ShareGridAdapter extends AppBaseAdapter<NamedResource, AppBaseAdapter.ViewHolder> {

    public ShareGridAdapter(Context context) {
        super(context);
    }

    protected ShareGridViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
        return new ShareGridViewHolder(inflater, parent);
    }

    protected void bindItem(ShareGridViewHolder viewHolder, int position) {
        NamedResource data = mDataList.get(position);
        // Null entries are skipped, leaving the cell's text and drawable as they were.
        if (data != null) {
            viewHolder.nameView.setText(data.getName());
            // The WithIntrinsicBounds variant sizes the drawable from the resource itself, so no
            // setBounds call is needed. The second (top) slot places the icon above the name.
            viewHolder.nameView.setCompoundDrawablesWithIntrinsicBounds(null, mContext.getResources().getDrawable(data.getResId()), null, null);
        }
    }

    static class ShareGridViewHolder extends ViewHolder {

        public TextView nameView;

        public ShareGridViewHolder(LayoutInflater inflater, ViewGroup parent) {
            super(inflater, parent);
        }

        @Override
        protected View createConvertView(LayoutInflater inflater, ViewGroup parent) {
            View convertView = inflater.inflate(R.layout.share_grid_item, null);
            nameView = (TextView) convertView.findViewById(R.id.share_grid_item_txtName);
            return convertView;
        }
    }

    @Override
    protected void onBindViewHolder(ViewHolder holder, int position) {
        bindItem((ShareGridViewHolder) holder, position);
    }

    @Override
    protected ViewHolder onCreateViewHolder(LayoutInflater inflater, ViewGroup parent) {
        return createViewHolder(inflater, parent);
    }
}
