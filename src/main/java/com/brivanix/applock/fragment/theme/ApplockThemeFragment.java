/*
 * Builds a grid of themes from two sources: the installed list held in AppLockerApplication and an
 * online list cached in ObjectStore. On view creation it shows what is cached at once, rescans the
 * theme folder on the shared executor and redraws, and asks ThemeManager to fetch the online list,
 * whose outcome arrives as local broadcasts. The package-private hooks (actions, loaders, cache
 * key, id, extra and row binding) are what a subclass overrides to reuse this flow for another
 * theme type. The receiver is registered in onCreateView and removed in onDestroyView, so it only
 * lives while the view exists.
 */
package com.brivanix.applock.fragment.theme;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivanix.applock.AppLockerApplication;
import com.brivanix.applock.R;
import com.brivanix.applock.activity.DefaultThemeDetailActivity;
import com.brivanix.applock.entity.theme.ThemeEntity;
import com.bumptech.glide.Glide;

import app.lock.ui.BroadcastSender;
import app.lock.ui.ObjectStore;
import app.lock.ui.ThemeHelper;
import app.lock.ui.ThemeManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Tab 0 of ThemeActivity: the installed app-lock themes (the built-in N_0 first), then the online
 * ones not installed yet. A tap opens the theme's detail screen. ScreenLockThemeFragment shows the
 * lock-screen themes the same way, through the methods it overrides.
 */
public class ApplockThemeFragment extends Fragment implements AdapterView.OnItemClickListener {
    /**
     * Lets onActivityResult tell that a result came from the detail screen.
     */
    private static final int REQUEST_DETAIL = 1;

    private GridView mGridView;
    private TextView mStatus;
    private ThemeAdapter mAdapter;
    /**
     * The adapter's rows; showThemes rebuilds this same list in place, so the adapter never needs
     * a new reference.
     */
    private List<Parcelable> themes = new ArrayList<>();
    private boolean noNetwork;

    private BroadcastReceiver themeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // TextUtils.equals also accepts a null action, where calling equals on the action
            // would throw.
            if (TextUtils.equals(successAction(), action)) {
                mStatus.setVisibility(View.GONE);
                // showThemes reads the online list from ObjectStore, not from the intent, so a
                // success shows only what the loader stored under onlineThemesKey.
                showThemes();
            } else if (TextUtils.equals(failAction(), action)) {
                // The request still runs without a network, and its failure keeps that message.
                if (!noNetwork) {
                    mStatus.setText(R.string.theme_list_failed);
                }
                mStatus.setVisibility(View.VISIBLE);
            } else if (TextUtils.equals(BroadcastSender.ACTION_NO_NETWORK, action)) {
                noNetwork = true;
                mStatus.setText(R.string.theme_no_network);
                mStatus.setVisibility(View.VISIBLE);
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_theme_list, container, false);
        mGridView = (GridView) view.findViewById(R.id.gv_theme);
        mStatus = (TextView) view.findViewById(R.id.tv_theme_status);
        mAdapter = new ThemeAdapter();
        mGridView.setAdapter(mAdapter);
        mGridView.setOnItemClickListener(this);

        IntentFilter filter = new IntentFilter();
        filter.addAction(successAction());
        filter.addAction(failAction());
        filter.addAction(BroadcastSender.ACTION_NO_NETWORK);
        // Registered before the request starts below, so a result that comes back quickly is not
        // missed.
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(themeReceiver, filter);

        // Shows the cached lists right away, before the rescan and the network request finish.
        showThemes();
        refreshLocalThemes();
        loadOnlineThemes(getContext().getApplicationContext());
        return view;
    }

    String successAction() {
        return BroadcastSender.ACTION_THEME_SUCCESS_APP_LOCK;
    }

    String failAction() {
        return BroadcastSender.ACTION_THEME_FAIL_APP_LOCK;
    }

    void loadOnlineThemes(Context context) {
        ThemeManager.getInstance().loadAppLockThemes(context);
    }

    void scanThemeFolder(Context context) {
        ThemeHelper.refreshThemeLists(context);
    }

    List<? extends Parcelable> installedThemes() {
        return AppLockerApplication.themeEntities;
    }

    /** The ObjectStore key of the cached online list. */
    String onlineThemesKey() {
        return "uninstall_app_lock_theme_entity";
    }

    String themeId(Parcelable theme) {
        // Every item, installed or online, is cast to ThemeEntity, so a subclass showing another
        // type must override this and bindTheme.
        return ((ThemeEntity) theme).getThemeId();
    }

    void putDetailExtra(Intent intent, Parcelable theme) {
        intent.putExtra("themeEntity", theme);
    }

    void bindTheme(Parcelable item, ImageView preview, TextView name, TextView state) {
        ThemeEntity theme = (ThemeEntity) item;
        // The preview URL is baseUrl followed directly by numUrl with no separator added; the
        // built-in N_0 ignores it and uses the drawable.
        showTheme(theme.getThemeId(), "N_0", R.drawable.default_num, theme.getBaseUrl() + theme.getNumUrl(),
                theme.isLocal(), preview, name, state);
    }

    /**
     * Shows a theme's preview (the built-in drawable for the default theme) and name, and whether it
     * is downloaded.
     */
    final void showTheme(String themeId, String defaultId, int defaultPreview, String previewUrl, boolean local,
                         ImageView preview, TextView name, TextView state) {
        if (TextUtils.equals(defaultId, themeId)) {
            // Clearing first cancels any Glide load still bound to this recycled view, so a late
            // download can't cover the built-in drawable.
            Glide.clear(preview);
            preview.setImageResource(defaultPreview);
            name.setText(R.string.theme_default);
        } else {
            Glide.with(this).load(previewUrl).placeholder(R.drawable.theme_preview_placeholder).into(preview);
            name.setText(themeId);
        }
        state.setText(local ? R.string.theme_downloaded : R.string.theme_online);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Matches the registration in onCreateView, so a recreated view registers again without a
        // second live receiver.
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(themeReceiver);
    }

    /**
     * Scans the theme folder again off the main thread, then shows the result.
     */
    private void refreshLocalThemes() {
        // Taken on the main thread before the task starts, since getContext returns null once the
        // fragment is detached.
        final Context context = getContext().getApplicationContext();
        AppLockerApplication.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                scanThemeFolder(context);
                // Posting through the grid moves the redraw back to the main thread, where the
                // list and the adapter are used.
                mGridView.post(new Runnable() {
                    @Override
                    public void run() {
                        // The fragment may have been removed while the scan ran, and showThemes
                        // needs getContext, which is null by then.
                        if (isAdded()) {
                            showThemes();
                        }
                    }
                });
            }
        });
    }

    /**
     * The installed themes, then the cached online list without the ids installed since.
     */
    private void showThemes() {
        // Rebuilt from scratch each time: installed themes first in installedThemes order, then
        // online ones in cached order.
        themes.clear();
        Set<String> localIds = new HashSet<>();
        for (Parcelable theme : installedThemes()) {
            themes.add(theme);
            localIds.add(themeId(theme));
        }
        // The cache returns a plain object and this unchecked cast takes it as a list of this
        // fragment's theme type; a missing key gives null and only installed themes show.
        List<Parcelable> online = (List<Parcelable>) ObjectStore.getInstance(getContext()).get(onlineThemesKey());
        if (online != null) {
            for (Parcelable theme : online) {
                // Online entries whose id is installed are dropped: with N_0 and N_3 installed and
                // N_3 and N_5 online, the grid shows N_0, N_3, N_5, with N_3 as its installed
                // entry.
                if (!localIds.contains(themeId(theme))) {
                    themes.add(theme);
                }
            }
        }
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent(getActivity(), DefaultThemeDetailActivity.class);
        // The grid position indexes themes directly, since the adapter exposes that list one to
        // one.
        putDetailExtra(intent, themes.get(position));
        startActivityForResult(intent, REQUEST_DETAIL);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // RESULT_OK: the detail screen downloaded the theme.
        if (requestCode == REQUEST_DETAIL && resultCode == Activity.RESULT_OK) {
            // Rescans rather than editing the list, so the downloaded theme moves from the online
            // part to the installed part.
            refreshLocalThemes();
        }
    }

    /**
     * Reads the fragment's themes list directly and hands each row to bindTheme, so a subclass
     * changes the row's content without replacing the adapter.
     */
    private class ThemeAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return themes.size();
        }

        @Override
        public Parcelable getItem(int position) {
            return themes.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // There is only one row layout, so any recycled view can be reused as it is.
            if (convertView == null) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_theme, parent, false);
            }
            ImageView preview = (ImageView) convertView.findViewById(R.id.iv_theme_preview);
            TextView name = (TextView) convertView.findViewById(R.id.tv_theme_name);
            TextView state = (TextView) convertView.findViewById(R.id.tv_theme_state);
            bindTheme(getItem(position), preview, name, state);
            return convertView;
        }
    }
}
