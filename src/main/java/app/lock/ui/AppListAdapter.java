/*
 * Feeds a RecyclerView with three kinds of rows from a list of AppItemEntity objects, picking the
 * layout and the binding by each item's type. Type 0 is a tip row, type 1 an installed app with
 * icon, label and lock state, and type 2 a top row of shortcuts to the theme, photo vault and
 * intruder screens. App icons are loaded off the main thread through the PackageManager and kept
 * in one LRU cache keyed by package name, shared by all rows. Tapping an app row flips its locked
 * flag, animates the lock icon and asks the owning fragment to save the locked apps.
 */
package app.lock.ui;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.design.widget.Snackbar;
import android.support.v4.util.LruCache;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brivanix.applock.R;
import com.brivanix.applock.activity.PhotoVaultActivity;
import com.brivanix.applock.activity.ThemeActivity;
import com.brivanix.applock.activity.intruder.IntruderSelfieActivity;
import com.brivanix.applock.entity.AppItemEntity;
import com.crashlytics.android.Crashlytics;
import com.facebook.FacebookSdk;

import java.util.List;

/**
 * The adapter is itself the click listener for app rows; onClick finds the tapped row's item
 * through the tag that bindItemHolder put on the row view.
 */
public class AppListAdapter extends RecyclerView.Adapter implements View.OnClickListener {

    /**
     * Backing list set by setItems; it is null until then, which getItemCount reports as zero
     * rows.
     */
    private List<AppItemEntity> appItems;
    private Activity mActivity;
    /**
     * Icons already loaded, keyed by package name, so a row scrolled back into view shows its icon
     * without another PackageManager lookup. Entries are added only when a background load
     * succeeds and its result is shown.
     */
    private LruCache<String, Drawable> iconCache;
    /**
     * Fragment that persists lock changes and receives the intruder screen's result.
     */
    private AppListFragment host;

    public AppListAdapter(Activity activity, AppListFragment appListFragment) {
        this.mActivity = activity;
        this.host = appListFragment;
        // The heap limit is converted to KiB and a quarter of it becomes the cache's maxSize; e.g.
        // a 256 MiB limit gives 262144, so the size is 65536.
        int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
        int cacheSize = maxMemory / 4;
        iconCache = new LruCache<String, Drawable>(cacheSize);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Every holder is made by createItemHolder, so the cast matches.
        bindItemHolder((ItemHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemHolder(parent, viewType);
    }

    /**
     * Keeps the caller's list itself and does not notify the RecyclerView, so the caller must
     * trigger a refresh; later changes to that list show up on the next bind.
     */
    public void setItems(List<AppItemEntity> appItems) {
        this.appItems = appItems;
    }

    /**
     * viewType is the item type from getItemViewType, so each type gets its own layout and a
     * recycled holder is only reused for a row of the same type.
     */
    public ItemHolder createItemHolder(ViewGroup parent, int viewType) {
        View itemView = null;
        if (viewType == 0) {
            itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.app_item_layout_new, parent, false);
        } else if (viewType==1) {
            itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.app_item_layout, parent, false);
        }else if (viewType==2){
            itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.app_item_activity_image_layout, parent, false);
        }
        return new ItemHolder(itemView);
    }

    public void bindItemHolder(final ItemHolder holder, int position) {
        final AppItemEntity item = appItems.get(position);
        // Type 1, app row: a cached icon is shown at once; otherwise a placeholder is shown while
        // a loader fetches the icon on the thread pool.
        if (item.getType() == 1) {
            Drawable icon = iconCache.get(item.getPackageName());
            final Resources resources = holder.iconView.getResources();
            // A recycled holder may still have a load running for its previous app. The loader
            // is kept in the icon view's tag so it can be cancelled here, whether or not the new
            // app's icon is cached. A cancelled AsyncTask skips onPostExecute, so a late result
            // never lands on the reused row.
            AsyncTask task = (AsyncTask) holder.iconView.getTag();
            if (task != null) {
                task.cancel(true);
            }
            if (icon != null) {
                holder.iconView.setImageDrawable(icon);
            } else {
                try {
                    // If decoding the placeholder runs out of memory, the error is reported to
                    // Crashlytics and binding goes on.
                    holder.iconView.setImageResource(R.drawable.lock_white);
                }catch (OutOfMemoryError e){
                    Crashlytics.logException(e);
                }
                AsyncTask<String, Void, Drawable> loader = new AsyncTask<String, Void, Drawable>() {
                    @Override
                    protected Drawable doInBackground(String... params) {
                        return loadIcon(params);
                    }

                    @Override
                    protected void onPostExecute(Drawable drawable) {
                        applyIcon(drawable);
                    }

                    // Runs on a worker thread. Returns null when no package name is passed, the
                    // package is not installed or memory runs out; applyIcon then leaves the
                    // placeholder in place.
                    protected Drawable loadIcon(String... params) {
                        if (params.length > 0) {
                            String packageName = params[0];
                            PackageManager packageManager = mActivity.getPackageManager();
                            try {
                                Drawable drawable = packageManager.getApplicationIcon(packageName);
                                if (drawable instanceof BitmapDrawable) {
                                    Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
                                    // Icons larger than 168px are scaled down
                                    if (bitmap.getWidth() > 168 || bitmap.getHeight() > 168) {
                                        // Both sides are set to 168 whatever the original ratio,
                                        // so e.g. a 192x192 icon becomes 168x168 before being
                                        // wrapped with the row's Resources.
                                        Bitmap resizedBitmap = Bitmap.createScaledBitmap(bitmap, 168,
                                                168, true);
                                        drawable = new BitmapDrawable(resources, resizedBitmap);
                                    }
                                }
                                return drawable;
                            } catch (PackageManager.NameNotFoundException e1) {
                                e1.printStackTrace();
                            }catch (OutOfMemoryError e){
                                Crashlytics.logException(e);
                            }
                        }
                        return null;
                    }

                    // Runs on the main thread only if a later bind of this holder has not
                    // cancelled the task; the icon is cached after it is displayed, so a null
                    // result caches nothing.
                    protected void applyIcon(Drawable drawable) {
                        if (drawable != null) {
                            holder.iconView.setImageDrawable(drawable);
                            iconCache.put(item.getPackageName(), drawable);
                        }
                    }

                };
                // The loader is stored in the icon view's tag before it starts, so the next bind
                // of this holder can find and cancel it.
                holder.iconView.setTag(loader);
                // THREAD_POOL_EXECUTOR lets several rows load icons in parallel instead of
                // queueing on AsyncTask's serial default executor.
                loader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, item.getPackageName());
            }
            holder.labelView.setText(item.getLabel());
            holder.lockView.setImageResource(item.isLocked() ? R.drawable.ic_lock : R.drawable.ic_lock_open);
            // Before Lollipop the lock drawable is tinted in code: accent color when locked, gray
            // when unlocked.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                Context context = holder.lockView.getContext();
                if (item.isLocked()) {
                    holder.lockView.setColorFilter(context.getResources().getColor(R.color.colorAccent), PorterDuff.Mode.SRC_ATOP);
                } else {
                    holder.lockView.setColorFilter(context.getResources().getColor(R.color.startupWizardUnselectGray), PorterDuff.Mode.SRC_ATOP);
                }
            }
            // The item goes into the row's tag so onClick can tell which app was tapped.
            holder.itemView.setTag(item);
            holder.itemView.setOnClickListener(this);
        } else if (item.getType() == 0) {
            if (item.getLabel().equals("advance_tip_label")) {
                holder.itemView.findViewById(R.id.ll_app_text_item).setVisibility(View.GONE);
            } else {
                holder.itemView.findViewById(R.id.ll_app_text_item).setVisibility(View.VISIBLE);
            }
            holder.tipView.setText(item.getTipNameId());
            // Tip rows take no clicks; only app rows register this adapter as their listener.
            holder.itemView.setClickable(false);
        }else if(item.getType()==2){
            holder.itemView.setClickable(false);
            View theme = holder.topLayout.findViewById(R.id.app_lock_ll_theme);
            theme.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each shortcut screen opens with a fade-in/fade-out transition.
                    Bundle opts = ActivityOptions.makeCustomAnimation(mActivity, R.anim.fade_in, R.anim.fade_out).toBundle();
                    Intent themeIntent = new Intent(mActivity, ThemeActivity.class);
                    // From Android M on, READ_EXTERNAL_STORAGE must be granted at run time;
                    // without it this tap only requests the permission with request code 100 and
                    // does not start the theme screen here.
                    if (Build.VERSION.SDK_INT >=Build.VERSION_CODES.M) {
                        int checkSelfPermission = FacebookSdk.getApplicationContext().checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE);
                        if(checkSelfPermission != PackageManager.PERMISSION_GRANTED){

                            // When the platform says a rationale should be shown, a Snackbar asks
                            // the user to allow the permission before the same request is made.
                            if(mActivity.shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE)){
                                System.out.println("PhotoVaultActivity.onClick-------1");
                                Snackbar.make(v, R.string.please_open_permission, Snackbar.LENGTH_LONG)
                                        .setAction("Action", null).show();
                                mActivity.requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 100);
                            }else{
                                System.out.println("PhotoVaultActivity.onClick-------2");
                                mActivity.requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 100);
                            }

                        }else{
                            System.out.println("PhotoVaultActivity.onClick---------3");

                            mActivity.startActivity(themeIntent,opts);
                        }
                    }else{
                        mActivity.startActivity(themeIntent, opts);
                    }

                }
            });
            View pic = holder.topLayout.findViewById(R.id.app_lock_ll_pic);
            pic.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle opts = ActivityOptions.makeCustomAnimation(mActivity, R.anim.fade_in, R.anim.fade_out).toBundle();
                    Intent photoVaultIntent = new Intent(mActivity, PhotoVaultActivity.class);
                    mActivity.startActivity(photoVaultIntent, opts);
                }
            });
            View intruder = holder.topLayout.findViewById(R.id.app_lock_ll_intruder);
            intruder.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle opts = ActivityOptions.makeCustomAnimation(mActivity, R.anim.fade_in, R.anim.fade_out).toBundle();
                    Intent intruderIntent = new Intent(mActivity, IntruderSelfieActivity.class);
                    // Started through the fragment rather than the activity, so the result comes
                    // back to the fragment's onActivityResult with REQUEST_LOCK_APPS.
                    host.startActivityForResult(intruderIntent,AppListFragment.REQUEST_LOCK_APPS);
                }
            });
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Row type is the item's type field, which createItemHolder uses to choose the layout;
        // position must be inside the current list.
        return appItems.get(position).getType();
    }

    @Override
    public int getItemCount() {
        return appItems != null ? appItems.size() : 0;
    }

    @Override
    public void onClick(View v) {
        // v is an app row registered in bindItemHolder; its tag holds the AppItemEntity and it
        // contains the lock icon to animate.
        ImageView lockIcon = (ImageView) v.findViewById(R.id.app_lock_state);
        AppItemEntity item = (AppItemEntity) v.getTag();
        boolean canUseStats = UsageAccessDialogs.canUseUsageStats(v.getContext());
        if (item != null) {
            // The lock flag is flipped directly before Lollipop, or from Lollipop on when usage
            // stats access is granted.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ||  canUseStats) {
                // Order of steps: flip the flag, animate the icon to the new state, ask the
                // fragment to save, then log an analytics event with the label and new state.
                item.setLocked(!item.isLocked());
                UsageAccessDialogs.animateLockIcon(lockIcon, item.isLocked());
                host.saveLockedApps();
                Analytics.getInstance(host.getActivity()).logEvent("应用锁", item.getLabel(),item.isLocked() ? "启用" : "禁用");
            } else {
                // Without usage access, ask for it when the usage access settings screen exists
                if (UsageAccessDialogs.isActivityAvailable(mActivity, Settings.ACTION_USAGE_ACCESS_SETTINGS)) {
                    // The dialog is shown instead of toggling, so the item keeps its state until
                    // the user taps again.
                    UsageAccessDialogs.createLastStepDialog(v.getContext()).show();
                } else {
                    // On a device with no usage access settings screen, the app is toggled anyway,
                    // the same way as the granted path.
                    item.setLocked(!item.isLocked());
                    UsageAccessDialogs.animateLockIcon(lockIcon, item.isLocked());
                    host.saveLockedApps();
                    Analytics.getInstance(host.getActivity()).logEvent("应用锁", item.getLabel(),item.isLocked() ? "启用" : "禁用");

                }
            }
        }
    }

    /**
     * One holder class serves all three layouts; a field whose view id is absent from the inflated
     * layout is left null by findViewById, and each bind branch only uses the views its type has.
     */
    public static class ItemHolder extends RecyclerView.ViewHolder {
        public ImageView iconView;
        public TextView labelView;
        public ImageView lockView;
        public TextView tipView;
        public LinearLayout topLayout;

        public ItemHolder(View itemView) {
            super(itemView);
            iconView = (ImageView) itemView.findViewById(R.id.app_icon);
            labelView = (TextView) itemView.findViewById(R.id.app_label);
            lockView = (ImageView) itemView.findViewById(R.id.app_lock_state);
            tipView = (TextView) itemView.findViewById(R.id.tv_tip);
            topLayout=(LinearLayout)itemView.findViewById(R.id.app_lock_top_ll);
        }
    }
}
