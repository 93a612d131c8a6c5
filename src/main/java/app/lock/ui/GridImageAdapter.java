/*
 * Shows a grid of images, one per path string, loaded by Glide into recycled cells, and tracks
 * selection in a map keyed by position. A tap on an image toggles its selection or, when selection
 * mode is off, opens ShowImageActivity for that path. The selection helpers change only the map,
 * so cells show the new state when getView next binds them. Selection mode starts on.
 */
package app.lock.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.brivanix.applock.R;
import com.brivanix.applock.activity.ShowImageActivity;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GridImageAdapter extends BaseAdapter {

    protected LayoutInflater mInflater;

    private List<String> items;
    private boolean selectionMode;
    private Activity mActivity;
    private GridView gridView;
    /**
     * Selection by position: true is selected, false or absent is not. Keys stay positions, so if
     * the list changes they refer to whatever item is now at that index.
     */
    private HashMap<Integer, Boolean> checkedStates = new HashMap<>();

    public GridImageAdapter(Activity activity, List<String> items, GridView gridView) {
        this.items = items;
        mActivity = activity;
        this.gridView = gridView;
        mInflater = LayoutInflater.from(mActivity);
        selectionMode = true;
    }

    @Override
    public int getCount() {
        return items != null ? items.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final String item = items.get(position);
        ItemHolder holder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.grid_child_item, null);
            holder = new ItemHolder();
            holder.imageView = (ImageView) convertView.findViewById(R.id.child_image);
            holder.checkBox = (ImageView) convertView.findViewById(R.id.child_checkbox);
            convertView.setTag(holder);
        } else {
            holder = (ItemHolder) convertView.getTag();
            // Clears the recycled cell's previous image so the old picture is not left showing
            // while the new one loads.
            holder.imageView.setImageDrawable(null);
        }
        // The path is stored on the image view so the click handler reads the path of the item
        // this cell currently shows.
        holder.imageView.setTag(R.id.childe_adapter_image_view_id, item);

        // skipMemoryCache keeps decoded images out of Glide's memory cache, while
        // DiskCacheStrategy.RESULT keeps only the resized result on disk.
        Glide.with(mActivity).load(item).placeholder(R.drawable.lock_white).skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.RESULT).into(holder.imageView);
        final ItemHolder finalHolder = holder;
        // A new listener is set on every bind, replacing the one from the cell's earlier position.
        holder.imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // In selection mode a tap toggles the item, otherwise it opens the image
                if (selectionMode) {
                    // The view's own selected state drives the toggle; the map is updated to match
                    // so the choice survives recycling.
                    boolean selected = !v.isSelected();
                    v.setSelected(selected);
                    if (selected) {
                        finalHolder.checkBox.setVisibility(View.VISIBLE);
                    } else {
                        finalHolder.checkBox.setVisibility(View.INVISIBLE);
                    }

                    checkedStates.put(position, selected);
                } else {
                    Context context = v.getContext();
                    Intent intent = new Intent(context, ShowImageActivity.class);
                    intent.putExtra("data", (String)v.getTag(R.id.childe_adapter_image_view_id));
                    // Only an Activity context can start for a result, here with request code 0;
                    // any other context makes the tap do nothing.
                    if(context instanceof Activity) {
                        ((Activity)context).startActivityForResult(intent, 0);
                    }
                }
            }
        });

        // Restores selection from the map, since a recycled view may still carry another
        // position's state; an absent key counts as unselected.
        holder.imageView.setSelected(checkedStates.containsKey(position) ? checkedStates.get(position) : false);
        if (checkedStates.containsKey(position) && checkedStates.get(position)) {
            holder.checkBox.setVisibility(View.VISIBLE);
        } else {
            holder.checkBox.setVisibility(View.INVISIBLE);
        }
        return convertView;
    }

    /**
     * Returns positions whose value is true, in HashMap iteration order rather than sorted; e.g.
     * {0=true, 3=false, 5=true} gives 0 and 5.
     */
    public List<Integer> getCheckedPositions() {
        List<Integer> positions = new ArrayList<>();
        for (Map.Entry<Integer, Boolean> entry : checkedStates.entrySet()) {
            if (entry.getValue()) {
                positions.add(entry.getKey());
            }
        }
        return positions;
    }

    public void selectItem(String filename){
        // Marks the first position whose path equals filename.
        checkedStates.put(items.indexOf(filename), true);
    }

    /**
     * Returns the live map, so a caller's changes alter this adapter's selection.
     */
    public HashMap<Integer, Boolean> getCheckedStates() {
        return checkedStates;
    }

    public void selectAll() {
        // Marks every current position, 0 to size-1, as selected.
        for(int i=0; i<items.size(); i++)
            checkedStates.put(i, true);
    }

    public void clearSelection() {
        checkedStates.clear();
    }

    /**
     * Only later taps are affected; selection already in the map is kept.
     */
    public void setSelectionMode(boolean selectionMode){
        this.selectionMode=selectionMode;
    }

    public boolean isSelectionMode() {
        return selectionMode;
    }

    public static class ItemHolder {
        public ImageView imageView;
        public ImageView checkBox;
    }
}
