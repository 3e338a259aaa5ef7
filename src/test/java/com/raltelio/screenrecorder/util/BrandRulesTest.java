/*
 * Checks the brand predicates and the settings pages they choose, with manufacturer and brand set
 * through ShadowBuild before each call. SettingsLauncher and BatteryWhitelistUtil start intents
 * from an activity, and started() pops the next one its shadow recorded, so each call is followed
 * by exactly one read. Brands without a vendor page, or whose vendor page cannot start, fall back
 * to the app-details settings intent for this package.
 */
package com.raltelio.screenrecorder.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class BrandRulesTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /** The callers are screens: an activity context. */
    private final Activity screen = Robolectric.setupActivity(Activity.class);
    /**
     * This is the fallback intent; filterEquals compares its action and package URI.
     */
    private final Intent details = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            Uri.parse("package:" + app.getPackageName()));

    private static void build(String manufacturer, String brand) {
        ShadowBuild.setManufacturer(manufacturer);
        ShadowBuild.setBrand(brand);
    }

    private Intent started() {
        return shadowOf(screen).getNextStartedActivity();
    }

    @Test
    public void brandsMatchManufacturerOrBrandIgnoringCase() {
        // A predicate matches either field regardless of case: here through the manufacturer, in
        // the next case through the brand.
        build("Xiaomi", "Redmi");
        assertTrue(DeviceBrandUtil.isXiaomi());
        assertFalse(DeviceBrandUtil.isOppo());
        build("unknown", "vivo");
        assertTrue(DeviceBrandUtil.isVivo());
        build("HONOR", "HONOR");
        // The combined check accepts this value while the single-vendor predicate rejects it.
        assertTrue(BatteryWhitelistUtil.isHuaweiOrHonor());
        assertFalse(DeviceBrandUtil.isHuawei());
    }

    @Test
    public void backgroundRunPageFollowsTheBrandElseAppDetails() {
        // Each pair holds a value set as both manufacturer and brand, and the package that the
        // started component must name.
        String[][] vendors = {{"HUAWEI", "com.huawei.systemmanager"}, {"HONOR", "com.huawei.systemmanager"},
                {"Xiaomi", "com.miui.securitycenter"}, {"vivo", "com.vivo.permissionmanager"},
                {"OPPO", "com.coloros.safecenter"}};
        for (String[] vendor : vendors) {
            build(vendor[0], vendor[0]);
            SettingsLauncher.openBackgroundRunSettings(screen);
            assertEquals(vendor[1], started().getComponent().getPackageName());
        }
        // A brand with no entry gets the app-details page.
        build("Google", "google");
        SettingsLauncher.openBackgroundRunSettings(screen);
        assertTrue(started().filterEquals(details));
    }

    @Test
    public void vendorPageThatCannotStartFallsBackToAppDetails() {
        ResolveInfo page = new ResolveInfo();
        page.activityInfo = new ActivityInfo();
        page.activityInfo.packageName = "com.android.settings";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(details, page);
        // Only the details intent resolves, and checkActivities(true) makes starting an unresolved
        // intent throw, so the vendor page fails and the launcher falls back.
        shadowOf(app).checkActivities(true);
        build("Xiaomi", "Xiaomi");
        SettingsLauncher.openBackgroundRunSettings(screen);
        assertTrue(started().filterEquals(details));
    }

    @Test
    public void powerSettingsOpenXiaomisPageForThisApp() {
        build("Xiaomi", "Xiaomi");
        // The power page gets this package name and the given label as extras.
        BatteryWhitelistUtil.openPowerSettings(screen, "Mirrors");
        Intent miui = started();
        assertEquals("com.miui.powerkeeper", miui.getComponent().getPackageName());
        assertEquals(app.getPackageName(), miui.getStringExtra("package_name"));
        assertEquals("Mirrors", miui.getStringExtra("package_label"));
    }
}
