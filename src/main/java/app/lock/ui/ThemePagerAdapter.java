/*
 * Builds one full-size ImageView for each path when the ViewPager asks for a page, and removes it
 * when the page is dropped. instantiateItem chooses the loader for each path. A path that names a
 * drawable of this package is set directly. Anything else goes to Glide, which shows a placeholder
 * while loading.
 */
package app.lock.ui;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.brivanix.applock.R;
import com.bumptech.glide.Glide;

import java.util.List;

/**
 * Preview pages of a theme, one image each. An entry is the name of a drawable (the built-in
 * themes), a local file path or a url.
 */
public class ThemePagerAdapter extends PagerAdapter {
    private List<String> paths;
    private Context context;

    public ThemePagerAdapter(List<String> paths, Context context) {
        this.paths = paths;
        this.context = context;
    }

    @Override
    public int getCount() {
        return paths.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the view itself as the page key, so comparing identity is
        // enough.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        ImageView imageView = new ImageView(context);
        // FIT_CENTER shows the whole preview, scaled to fit without cropping.
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        String path = paths.get(position);
        // Paths and urls hold a '/', drawable names never do.
        int resId = path.contains("/") ? 0 : context.getResources().getIdentifier(path, "drawable", context.getPackageName());
        // getIdentifier returns 0 for an unknown name, so a name without a '/' that has no
        // matching drawable also goes to Glide.
        if (resId != 0) {
            imageView.setImageResource(resId);
        } else {
            Glide.with(context).load(path).placeholder(R.drawable.theme_preview_placeholder).into(imageView);
        }
        container.addView(imageView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        return imageView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
