/*
 * Supplies the lock-screen specifics to ApplockThemeFragment, which calls these hooks to pick the
 * broadcast actions, load the online themes, rescan the theme folder, read the installed list,
 * build the detail intent and bind each item. Every Parcelable handed to themeId or bindTheme is
 * cast to ScreenThemeEntity, so the lists the base class feeds them must hold only that type.
 */
package com.brivanix.applock.fragment.theme;

import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivanix.applock.AppLockerApplication;
import com.brivanix.applock.R;
import com.brivanix.applock.entity.theme.ScreenThemeEntity;

import app.lock.ui.BroadcastSender;
import app.lock.ui.LockScreenUtils;
import app.lock.ui.ThemeHelper;
import app.lock.ui.ThemeManager;

import java.util.List;

/**
 * Tab 1 of ThemeActivity: the installed lock-screen themes (the built-in S_0 first), then the online
 * ones not installed yet, shown as ApplockThemeFragment shows the app-lock themes.
 */
public class ScreenLockThemeFragment extends ApplockThemeFragment {

    @Override
    String successAction() {
        return BroadcastSender.ACTION_THEME_SUCCESS_SCREEN;
    }

    @Override
    String failAction() {
        return BroadcastSender.ACTION_THEME_FAIL_SCREEN;
    }

    @Override
    void loadOnlineThemes(Context context) {
        ThemeManager.getInstance().loadScreenThemes(context);
    }

    @Override
    void scanThemeFolder(Context context) {
        ThemeHelper.refreshScreenThemes(context);
    }

    @Override
    List<? extends Parcelable> installedThemes() {
        // Returns the application-wide static list itself, so changes made to that list elsewhere
        // show up here without another call.
        return AppLockerApplication.screenThemeEntities;
    }

    @Override
    String onlineThemesKey() {
        // Key handed to the base class for the online themes that are not installed yet.
        return "uninstall_screen_lock_theme_entity";
    }

    @Override
    String themeId(Parcelable theme) {
        return ((ScreenThemeEntity) theme).getThemeId();
    }

    @Override
    void putDetailExtra(Intent intent, Parcelable theme) {
        // The detail screen reads the theme from this extra name, so the name must match on the
        // reading side.
        intent.putExtra("screenThemeEntity", theme);
    }

    @Override
    void bindTheme(Parcelable item, ImageView preview, TextView name, TextView state) {
        ScreenThemeEntity theme = (ScreenThemeEntity) item;
        // The preview address is getBaseUrl() and getUrl() joined with no separator, so any slash
        // between them has to be part of one of the two values.
        showTheme(theme.getThemeId(), LockScreenUtils.defaultThemeId, R.drawable.default_lock_screen,
                theme.getBaseUrl() + theme.getUrl(), theme.isLocal(), preview, name, state);
    }
}
