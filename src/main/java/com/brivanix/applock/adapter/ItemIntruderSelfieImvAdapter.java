/*
 * Adapts a list of IntruderEntity records to a list widget with two row layouts, picked per
 * position by the entity's type. getViewTypeCount and getItemViewType tell the list which recycled
 * views may be reused, so getView only receives a convertView built for the same type and inflates
 * only when it is null. The list passed in is held as given, not copied, so changes made to it by
 * the caller show only after notifyDataSetChanged.
 */
package com.brivanix.applock.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivanix.applock.R;
import com.brivanix.applock.entity.IntruderEntity;
import com.bumptech.glide.Glide;

import java.io.File;
import java.util.List;

import app.lock.ui.SystemCapabilities;

/**
 * Rows of the intruder list: a date header for type 0 (its title is the date) and a photo with
 * the app name and the capture time for type 1. Only photo rows are clickable.
 */
public class ItemIntruderSelfieImvAdapter extends BaseAdapter {
    private Context mContext;
    private List<IntruderEntity> mIntruders;

    public ItemIntruderSelfieImvAdapter(Context context, List<IntruderEntity> intruders) {
        this.mContext = context;
        this.mIntruders = intruders;
    }

    @Override
    public int getCount() {
        return mIntruders.size();
    }

    @Override
    public IntruderEntity getItem(int position) {
        return mIntruders.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // getItemViewType returns the entity type unchanged, so every entity in the list must have
        // type 0 or 1 to fit these two view types.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return getItem(position).getType();
    }

    @Override
    public boolean isEnabled(int position) {
        return getItemViewType(position) == 1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        IntruderEntity entity = getItem(position);
        if (entity.getType() == 0) {
            if (convertView == null) {
                convertView = LayoutInflater.from(mContext).inflate(R.layout.item_intruder_date, parent, false);
            }
            ((TextView) convertView.findViewById(R.id.tv_date)).setText(entity.getTitle());
            return convertView;
        }
        // Any type other than 0 falls through to the photo layout.
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_intruder_selfie, parent, false);
        }
        ImageView photo = (ImageView) convertView.findViewById(R.id.iv_photo);
        ((TextView) convertView.findViewById(R.id.tv_app)).setText(entity.getTitle());
        ((TextView) convertView.findViewById(R.id.tv_time)).setText(SystemCapabilities.formatTime(entity.getDateTaken()));
        // Glide loads the file off the main thread, and loading into the same ImageView replaces
        // the request left there by the row's previous use.
        Glide.with(mContext).load(new File(entity.getFilePath())).into(photo);
        return convertView;
    }
}
