/*
 * Adapts a list of ImageFolder to a GridView. getView inflates a cell only once and keeps its
 * three child views in a FolderHolder tagged on the cell. When a cell is reused it only rebinds
 * the text and the image, so scrolling does not search the layout again. Item ids are simply the
 * positions.
 */
package app.lock.ui;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivanix.applock.R;
import com.bumptech.glide.Glide;

import java.util.List;

/**
 * Grid of image folders: cover, name and image count. Taps are handled by the grid's
 * OnItemClickListener.
 */
public class ImageFolderAdapter extends BaseAdapter {

    protected LayoutInflater mInflater;

    private List<ImageFolder> folders;
    private Activity mActivity;
    private GridView gridView;

    public ImageFolderAdapter(Activity activity, List<ImageFolder> folders, GridView gridView) {
        this.folders = folders;
        mActivity = activity;
        this.gridView = gridView;
        mInflater = LayoutInflater.from(mActivity);
    }

    @Override
    public int getCount() {
        // The gallery passes null when it found no images.
        return folders != null ? folders.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return folders.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ImageFolder folder = folders.get(position);
        FolderHolder holder;
        // A null convertView means the grid has no cell to recycle, so one is inflated and its
        // holder attached; otherwise the holder tagged on it earlier is read back.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.grid_group_item, parent, false);
            holder = new FolderHolder();
            holder.imageView = (ImageView) convertView.findViewById(R.id.group_image);
            holder.titleView = (TextView) convertView.findViewById(R.id.group_title);
            holder.countView = (TextView) convertView.findViewById(R.id.group_count);
            convertView.setTag(holder);
        } else {
            holder = (FolderHolder) convertView.getTag();
        }
        holder.titleView.setText(folder.getName());
        holder.countView.setText(String.valueOf(folder.getCount()));
        // Glide bound to the activity stops the load when the activity goes away, and the lock
        // drawable shows until the cover arrives; a new request on a recycled cell replaces that
        // cell's previous image.
        Glide.with(mActivity).load(folder.getCoverPath()).placeholder(R.drawable.lock_white).into(holder.imageView);
        return convertView;
    }

    /**
     * Caches a cell's views so getView can rebind them without calling findViewById.
     */
    public static class FolderHolder {
        public ImageView imageView;
        public TextView titleView;
        public TextView countView;
    }
}
