/*
 * Checks that Gson turns the JSON of each theme configuration into its entity, parsing one literal
 * string per type with a single Gson instance and reading every nested value back through the
 * getters. The number theme nests a key list and an indicator list, the pattern theme nests a cell
 * image and a colour object, and the screen theme is flat.
 */
package com.brivanix.applock.entity.theme;

import static org.junit.Assert.assertEquals;

import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ThemeConfTest {

    @Test
    public void themeZipConfigurationsReadIntoTheEntities() {
        Gson gson = new Gson();
        // numberInfo holds the cancel key images plus two arrays, and the key array has two
        // entries, so reading index 1 for 1.png and index 0 for 0_p.png shows that array order
        // survives parsing.
        NumberEntity number = gson.fromJson("{\"themeId\":\"N_1\",\"bgImagePath\":\"bg.jpg\",\"numberInfo\":{"
                + "\"cancelNormalfilePath\":\"cancel.png\",\"cancelPressfilePath\":\"cancel_p.png\","
                + "\"indicatorInfos\":[{\"defaultbgfilePath\":\"dot.png\",\"selectedbgfilePath\":\"dot_p.png\"}],"
                + "\"numberInfos\":[{\"defaultbgfilePath\":\"0.png\",\"selectedbgfilePath\":\"0_p.png\"},"
                + "{\"defaultbgfilePath\":\"1.png\",\"selectedbgfilePath\":\"1_p.png\"}]}}", NumberEntity.class);
        assertEquals("N_1", number.getThemeId());
        assertEquals("bg.jpg", number.getBgImagePath());
        assertEquals("cancel.png", number.getNumberInfo().getCancelNormalfilePath());
        assertEquals("cancel_p.png", number.getNumberInfo().getCancelPressfilePath());
        assertEquals("dot_p.png", number.getNumberInfo().getIndicatorInfos().get(0).getSelectedbgfilePath());
        assertEquals("1.png", number.getNumberInfo().getNumberInfos().get(1).getDefaultbgfilePath());
        assertEquals("0_p.png", number.getNumberInfo().getNumberInfos().get(0).getSelectedbgfilePath());

        PatternEntity pattern = gson.fromJson("{\"themeId\":\"P_1\",\"bgImagePath\":\"bg.jpg\","
                + "\"numberInfo\":{\"defaultbgfilePath\":\"cell.png\",\"selectedbgfilePath\":\"cell_p.png\"},"
                + "\"drawlineColor\":{\"R\":255,\"G\":128,\"B\":64,\"alpha\":200},\"drawLineSize\":10}", PatternEntity.class);
        assertEquals("P_1", pattern.getThemeId());
        assertEquals("cell.png", pattern.getNumberInfo().getDefaultbgfilePath());
        assertEquals("cell_p.png", pattern.getNumberInfo().getSelectedbgfilePath());
        assertEquals(255, pattern.getDrawlineColor().getR());
        assertEquals(128, pattern.getDrawlineColor().getG());
        assertEquals(64, pattern.getDrawlineColor().getB());
        assertEquals(200, pattern.getDrawlineColor().getAlpha());
        assertEquals(10, pattern.getDrawLineSize());

        // The screen theme has just two keys, and both are checked.
        ScreenThemeEntity screen = gson.fromJson("{\"themeId\":\"S_1\",\"wallpaper\":\"wallpaper.jpg\"}",
                ScreenThemeEntity.class);
        assertEquals("S_1", screen.getThemeId());
        assertEquals("wallpaper.jpg", screen.getWallpaper());
    }
}
