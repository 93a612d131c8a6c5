package com.brivanix.applock.fragment.theme;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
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
 * ones not installed yet. A tap opens the theme's detail screen.
 */
public class ApplockThemeFragment extends Fragment implements AdapterView.OnItemClickListener {
    private static final int REQUEST_DETAIL = 1;

    private GridView mGridView;
    private TextView mStatus;
    private ThemeAdapter mAdapter;
    private List<ThemeEntity> themes = new ArrayList<>();
    private boolean noNetwork;

    private BroadcastReceiver themeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (TextUtils.equals(BroadcastSender.ACTION_THEME_SUCCESS_APP_LOCK, action)) {
                mStatus.setVisibility(View.GONE);
                showThemes();
            } else if (TextUtils.equals(BroadcastSender.ACTION_THEME_FAIL_APP_LOCK, action)) {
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
        filter.addAction(BroadcastSender.ACTION_THEME_SUCCESS_APP_LOCK);
        filter.addAction(BroadcastSender.ACTION_THEME_FAIL_APP_LOCK);
        filter.addAction(BroadcastSender.ACTION_NO_NETWORK);
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(themeReceiver, filter);

        showThemes();
        refreshLocalThemes();
        ThemeManager.getInstance().loadAppLockThemes(getContext().getApplicationContext());
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(themeReceiver);
    }

    /**
     * Scans the theme folder again off the main thread, then shows the result.
     */
    private void refreshLocalThemes() {
        final Context context = getContext().getApplicationContext();
        AppLockerApplication.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                ThemeHelper.refreshThemeLists(context);
                mGridView.post(new Runnable() {
                    @Override
                    public void run() {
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
        themes.clear();
        Set<String> localIds = new HashSet<>();
        for (ThemeEntity theme : AppLockerApplication.themeEntities) {
            themes.add(theme);
            localIds.add(theme.getThemeId());
        }
        List<ThemeEntity> online = (List<ThemeEntity>) ObjectStore.getInstance(getContext()).get("uninstall_app_lock_theme_entity");
        if (online != null) {
            for (ThemeEntity theme : online) {
                if (!localIds.contains(theme.getThemeId())) {
                    themes.add(theme);
                }
            }
        }
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent(getActivity(), DefaultThemeDetailActivity.class);
        intent.putExtra("themeEntity", themes.get(position));
        startActivityForResult(intent, REQUEST_DETAIL);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // RESULT_OK: the detail screen downloaded the theme.
        if (requestCode == REQUEST_DETAIL && resultCode == Activity.RESULT_OK) {
            refreshLocalThemes();
        }
    }

    private class ThemeAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return themes.size();
        }

        @Override
        public ThemeEntity getItem(int position) {
            return themes.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_theme, parent, false);
            }
            ImageView preview = (ImageView) convertView.findViewById(R.id.iv_theme_preview);
            TextView name = (TextView) convertView.findViewById(R.id.tv_theme_name);
            TextView state = (TextView) convertView.findViewById(R.id.tv_theme_state);
            ThemeEntity theme = getItem(position);
            if (TextUtils.equals("N_0", theme.getThemeId())) {
                Glide.clear(preview);
                preview.setImageResource(R.drawable.default_num);
                name.setText(R.string.theme_default);
            } else {
                Glide.with(ApplockThemeFragment.this).load(theme.getBaseUrl() + theme.getNumUrl())
                        .placeholder(R.drawable.theme_preview_placeholder).into(preview);
                name.setText(theme.getThemeId());
            }
            state.setText(theme.isLocal() ? R.string.theme_downloaded : R.string.theme_online);
            return convertView;
        }
    }
}
