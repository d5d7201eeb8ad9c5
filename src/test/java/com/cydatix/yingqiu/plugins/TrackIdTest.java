/*
 * Calls the CydatixClient getTrackId action through the Bridge and checks the reply against a
 * CommonDataProvider registered under AUTHORITY. One test inserts a row for the app's own package
 * and expects its trackId text back unchanged. The other covers three cases: no provider
 * registered at all, a provider with no row for the package, and an argument without pkgName.
 */
package com.cydatix.yingqiu.plugins;

import android.content.ContentValues;
import android.net.Uri;

import com.huawei.appmarket.provider.CommonDataProvider;
import com.privotra.app.Bridge;
import com.privotra.app.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertTrue;

// getTrackId reads AppGallery's attribution provider, here the stand-in.
@RunWith(RobolectricTestRunner.class)
public class TrackIdTest {
    private static final String AUTHORITY = "com.huawei.appmarket.commondata";
    private MainActivity activity;
    private Bridge bridge;

    @Before
    public void start() throws Exception {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        bridge = new Bridge(activity);
    }

    /**
     * The package name is pasted into the JSON without escaping, so it must not contain quotes or
     * backslashes.
     */
    private String getTrackId(String pkg) {
        return bridge.exec("CydatixClient", "getTrackId", "[{\"pkgName\":\"" + pkg + "\"}]");
    }

    @Test
    public void trackIdOfTheAppReachesThePage() {
        ContentValues record = new ContentValues();
        record.put("package", activity.getPackageName());
        record.put("enterAgTime", "1718000000000");
        record.put("installedFinishTime", "1718000090000");
        record.put("startDownloadTime", "1718000030000");
        record.put("trackId", "{\"channel\":\"ag7\",\"taskid\":\"81c2\"}");
        // setupContentProvider registers the provider and returns it, so the row is inserted in
        // the same step. The trackId column holds JSON text that the reply carries verbatim.
        Robolectric.setupContentProvider(CommonDataProvider.class, AUTHORITY).insert(Uri.parse("content://" + AUTHORITY + "/item/5"), record);
        assertTrue(getTrackId(activity.getPackageName()).endsWith("S01 CydatixClient1 s{\"channel\":\"ag7\",\"taskid\":\"81c2\"}"));
    }

    @Test
    public void missingProviderUnknownPackageAndNoPkgName() {
        // With no provider for AUTHORITY yet, the call still succeeds (S01) and answers N.
        assertTrue(getTrackId(activity.getPackageName()).endsWith("S01 CydatixClient1 N"));
        Robolectric.setupContentProvider(CommonDataProvider.class, AUTHORITY);
        assertTrue(getTrackId("com.other.app").endsWith("S01 CydatixClient2 N"));
        // An object without pkgName makes the JSON lookup fail, and its message "No value for
        // pkgName" comes back in an F09 reply.
        assertTrue(bridge.exec("CydatixClient", "getTrackId", "[{}]").endsWith("F09 CydatixClient3 sNo value for pkgName"));
    }
}
