/*
 * Builds the list of launchable apps on a background task, groups it into sections, shows it in a
 * RecyclerView, and tracks which packages are locked. The AppListFragment's fields are the shared
 * state: appItems is the master list that loading fills and that search, onStart, saveLockedApps
 * and onActivityResult read. The refresh broadcast only sets needsRefresh. The next onStart then
 * either reloads or, if no reload is due, re-applies the saved locked packages to the rows it
 * already has. onActivityCreated must run before onStart, since it creates the adapter and sets
 * the first refresh flag.
 */
package app.lock.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.brivanix.applock.R;
import com.brivanix.applock.activity.AppLockActivity;
import com.brivanix.applock.entity.AppItemEntity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AppListFragment extends Fragment {

    public static int REQUEST_LOCK_APPS = 100;
    public static int RESULT_LOCK_APPS = 200;
    /**
     * Read from the "flag" argument in onActivityCreated. The fragment must be created with an
     * Integer there, or the unboxing cast fails.
     */
    private int flag = 0;
    private View mView;
    private Activity mActivity;

    private RecyclerView appList;
    private List<AppItemEntity> appItems;
    private BroadcastReceiver refreshReceiver;
    /**
     * Set by the broadcast receiver and at first creation, and cleared once onStart starts a load.
     * This way several broadcasts between visits cause only one reload.
     */
    private boolean needsRefresh;
    /**
     * True while AppLoadTask is in doInBackground. onStart checks it so it does not start a second
     * load on top of a running one.
     */
    private boolean loading;
    public ProgressDialog progressDialog;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        mView = inflater.inflate(R.layout.fragment_app_list_applock, container, false);

        return mView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mActivity = getActivity();
        flag = (Integer) getArguments().get("flag");

        // Forces the first onStart to load the app list, because appItems is still null at this
        // point.
        needsRefresh = true;
        setupRecyclerView();

        final String activityName = AppLockActivity.class.getSimpleName();
        refreshReceiver  = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The action is the simple class name of AppLockActivity plus ".need_refresh",
                // matching the filter below. The receiver only marks the list stale; the actual
                // reload waits for the next onStart.
                if(intent.getAction().equals(activityName + ".need_refresh")) {
                    needsRefresh = true;
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction(activityName + ".need_refresh");
        LocalBroadcastManager.getInstance(mActivity).registerReceiver(refreshReceiver, filter);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Nothing is loaded or re-synced while the lock feature is disabled in AutoStartSettings.
        if(AutoStartSettings.getInstance(mActivity).isLockEnabled()) {
            if (needsRefresh && !loading) {
                progressDialog = ProgressDialog.show(mActivity,
                        getResources().getString(R.string.progress_dlg_title), getResources().getString(R.string.progress_dlg_content));
                new AppLoadTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                needsRefresh = false;

            } else {
                // No reload is pending, so the saved locked packages are re-read and applied to
                // the existing rows. This picks up changes made elsewhere without querying the
                // package manager again.
                List<String> applockedlist = Arrays.asList(AppLockSettings.getApplicationArray(mActivity));
                if (appItems != null) {
                    for (int i = 0; i < appItems.size(); i++) {
                        AppItemEntity item = appItems.get(i);

                        // Types 0 and 2 are the header and layout rows built in doInBackground.
                        // Only type-1 app rows carry a lock state.
                        if (item.getType() != 0 && item.getType() != 2) {
                            if (applockedlist.contains(item.getPackageName())) {
                                item.setLocked(true);
                            } else {
                                item.setLocked(false);
                            }
                        }
                        appList.getAdapter().notifyDataSetChanged();

                    }
                }
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        mActivity.getMenuInflater().inflate(R.menu.main, menu);
        MenuItem searchItem = menu.findItem(R.id.search);
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                if (appItems != null) {
                    // The query is trimmed and lowercased, and each label is lowercased before the
                    // substring test. For example, " Ma " becomes "ma" and matches the label
                    // "Maps".
                    s = s.trim().toLowerCase();
                    AppListAdapter adapter = (AppListAdapter) appList.getAdapter();
                    if (s.isEmpty()) {
                        adapter.setItems(appItems);
                    } else {
                        List<AppItemEntity> filterItems = new ArrayList<>();
                        AppItemEntity item;
                        for (int i = 0; i < appItems.size(); i++) {
                            item = appItems.get(i);
                            // Both section header rows are kept whatever the query is, so the
                            // filtered list still shows its section titles.
                            if (item.getLabel().toLowerCase().contains(s) || item.getLabel().equalsIgnoreCase("advance_tip_label") || item.getLabel().equalsIgnoreCase("general_tip_label")) {
                                filterItems.add(item);
                            }
                        }
                        adapter.setItems(filterItems);
                    }
                    adapter.notifyDataSetChanged();
                    return true;
                } else {
                    // Returning false before the first load finishes leaves the query unhandled,
                    // because there is nothing to filter yet.
                    return false;
                }
            }
        });
    }

    @Override
    public void onStop() {
        // Dismissed here so the dialog does not stay up once the fragment stops. onPostExecute
        // checks for null before dismissing, so the two paths do not clash.
        if(progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        // Undoes the registration made in onActivityCreated, so broadcasts stop reaching a
        // fragment with no view.
        if(refreshReceiver != null) {
            LocalBroadcastManager.getInstance(mActivity).unregisterReceiver(refreshReceiver);
        }
        super.onDestroyView();
    }

    private void setupRecyclerView() {
        appList = (RecyclerView) mView.findViewById(R.id.app_list);
        appList.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(mActivity);
        appList.setLayoutManager(layoutManager);
        // The adapter receives this fragment as well as the activity. Its items stay empty until
        // AppLoadTask hands it the loaded list.
        AppListAdapter adapter = new AppListAdapter(mActivity, this);
        appList.setAdapter(adapter);
    }

    /**
     * Joins the package names of locked rows, each followed by ";". For example, locked packages a
     * and b give "a;b;". Header rows are built unlocked, so they never appear. It needs appItems
     * to be loaded first.
     */
    public void saveLockedApps() {
        StringBuilder sb = new StringBuilder();
        for (AppItemEntity entity : appItems) {
            if (entity.isLocked()) {
                sb.append(entity.getPackageName()).append(";");
            }
        }
        AppLockSettings.setApplicationList(mActivity, sb.toString());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_LOCK_APPS && resultCode == RESULT_LOCK_APPS && data != null && data.hasExtra("lockApps")) {
            String lockApps = data.getStringExtra("lockApps");

            // A value without ";" is ignored, so a single package must still end in ";". For
            // example, "p1;p2;" splits into p1 and p2, because split drops the trailing empty
            // piece.
            if (lockApps != null && lockApps.contains(";")){
                List<String> applockedlist = Arrays.asList(lockApps.split(";"));
                for (int i = 0; i < appItems.size(); i++) {
                    AppItemEntity item = appItems.get(i);

                    if (item.getType() != 0 && item.getType() != 2) {
                        if (applockedlist.contains(item.getPackageName())) {
                            item.setLocked(true);
                        } else {
                            item.setLocked(false);
                        }
                    }
                }

                appList.getAdapter().notifyDataSetChanged();
            }
        }
    }

    /**
     * The AppLoadTask class is static and reaches the fragment through an explicit reference. It
     * writes the fragment's loading, appItems and progressDialog fields directly.
     */
    public static class AppLoadTask extends AsyncTask<Void, Void, List<AppItemEntity>> {

        private AppListFragment fragment;

        public AppLoadTask(AppListFragment fragment){
            this.fragment = fragment;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected List<AppItemEntity> doInBackground(Void... params) {
            fragment.loading = true;
            final Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
            mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            // Every activity in the launcher category is listed, so a package with two launcher
            // entries produces two rows.
            List<ResolveInfo> resolveInfoList = fragment.mActivity.getPackageManager().queryIntentActivities(mainIntent, 0);

            final String[] oldAppLocked = AppLockSettings.getApplicationArray(fragment.mActivity);
            final String[] hotAppLockedArray = ";com.whatsapp;com.whatsapp;com.facebook.katana;com.android.settings;com.android.gallery3d;com.sec.android.gallery3d;com.android.vending".split(";");
            Set<String> oldAppLockedSet = new HashSet<String>(oldAppLocked.length);
            Set<String> hotAppLockedSet = new HashSet<String>(hotAppLockedArray.length);
            Collections.addAll(oldAppLockedSet, oldAppLocked);
            Collections.addAll(hotAppLockedSet, hotAppLockedArray);
            List<AppItemEntity> lockedAppItems;
            List<AppItemEntity> unlockedAppItems;
            List<AppItemEntity> hotAppLock;
            List<AppItemEntity> hotAppUnLock;
            List<AppItemEntity> otherAppLock;
            List<AppItemEntity> otherAppUnLock;
            String ownPkg = fragment.mActivity.getPackageName();
            lockedAppItems = new ArrayList<AppItemEntity>(oldAppLockedSet.size());
            unlockedAppItems = new ArrayList<AppItemEntity>();
            hotAppLock = new ArrayList<>();
            hotAppUnLock = new ArrayList<>();
            otherAppLock = new ArrayList<>();
            otherAppUnLock = new ArrayList<>();

            for (ResolveInfo resolveInfo : resolveInfoList) {
                // The app's own launcher entry is skipped, so it cannot be locked from this list.
                if (ownPkg.equals(resolveInfo.activityInfo.packageName)) {
                    continue;
                }
                AppItemEntity item = new AppItemEntity();
                item.setPackageName(resolveInfo.activityInfo.packageName);
                item.setName(resolveInfo.activityInfo.name);
                item.setLabel(resolveInfo.activityInfo.loadLabel(fragment.mActivity.getPackageManager()).toString());
                // The lock state comes from the saved settings at load time. The item then goes
                // into one of four buckets, split by locked versus unlocked and by whether its
                // package is in the fixed hot set.
                item.setLocked(oldAppLockedSet.contains(item.getPackageName()));
                item.setType(1);
                if (item.isLocked()) {
                    lockedAppItems.add(item);
                    if (hotAppLockedSet.contains(item.getPackageName())) {
                        hotAppLock.add(item);
                    } else {
                        otherAppLock.add(item);
                    }
                } else {
                    unlockedAppItems.add(item);
                    if (hotAppLockedSet.contains(item.getPackageName())) {
                        hotAppUnLock.add(item);
                    } else {
                        otherAppUnLock.add(item);
                    }
                }
            }
            // Each bucket is sorted separately using AppItemEntity's natural ordering, so the
            // order holds only within a section.
            Collections.sort(hotAppLock);
            Collections.sort(hotAppUnLock);
            Collections.sort(otherAppLock);
            Collections.sort(otherAppUnLock);
            List<AppItemEntity> allItems = new ArrayList<AppItemEntity>(resolveInfoList.size());
            // The final order is the type-2 "layout" row, the "advance_tip_label" header, the hot
            // locked and then hot unlocked apps, the "general_tip_label" header, and the other
            // locked and then other unlocked apps. Locked apps therefore come first within each
            // section.
            allItems.add(new AppItemEntity(0, "layout", 2, null, null, null, false));
            allItems.add(new AppItemEntity(R.string.advanced, "advance_tip_label", 0, null, null, null, false));
            allItems.addAll(hotAppLock);
            allItems.addAll(hotAppUnLock);
            allItems.add(new AppItemEntity(R.string.general, "general_tip_label", 0, null, null, null, false));
            allItems.addAll(otherAppLock);
            allItems.addAll(otherAppUnLock);
            return allItems;
        }

        @Override
        protected void onPostExecute(List<AppItemEntity> result) {
            // Runs on the main thread and replaces the master list. Search, onStart and
            // saveLockedApps all work on this same list from now on.
            fragment.loading = false;
            super.onPostExecute(result);
            fragment.appItems = result;
            AppListAdapter appListAdapter = (AppListAdapter) fragment.appList.getAdapter();
            appListAdapter.setItems(result);
            appListAdapter.notifyDataSetChanged();
            if(fragment.progressDialog != null  && fragment.progressDialog.isShowing()) {
                try {
                    fragment.progressDialog.dismiss();
                    fragment.progressDialog = null;
                }catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
