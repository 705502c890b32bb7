/*
 * Robolectric tests of MainActivity. They cover start-up with and without storage permission, the
 * denied-permission snackbar, the drawer and its site entries, recreation, switching tabs between
 * the home, download and gallery fragments, and the back key. The other test classes also use
 * start and launch. These point external storage at the Downloads folder's parent, optionally
 * grant storage, clear FileProvider's cached roots, and then set up the activity. freshProcess
 * resets the static interstitial before each test, and the tab test calls it again on each pass.
 */
package com.solnovio.browserdown;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.view.MenuItem;
import android.view.SubMenu;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.core.content.FileProvider;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** The interstitial is static in MainActivity: each test starts as a fresh process would. */
    @Before
    public void freshProcess() throws Exception {
        Field adFull = MainActivity.class.getDeclaredField("adFull");
        adFull.setAccessible(true);
        // The field is static, so it is set with a null target, and the reset reaches every
        // MainActivity made afterwards.
        adFull.set(null, null);
    }

    static MainActivity start(boolean storageGranted) {
        // Returns the activity after setup has taken it through creation to a resumed, visible
        // state.
        return launch(storageGranted).get();
    }

    static ActivityController<MainActivity> launch(boolean storageGranted) {
        // As in a new process on a device: the public Downloads folder lies in the external
        // storage, and FileProvider has not yet cached that folder's path.
        ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getParentFile().toPath());
        if (storageGranted) {
            // Without this grant the activity shows a toast and requests WRITE_EXTERNAL_STORAGE,
            // as the start-up test checks.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE);
        }
        try {
            // FileProvider's private static cache is cleared so that it rebuilds its roots from
            // the storage directory set above. A missing field stops the test with an
            // AssertionError.
            Field roots = FileProvider.class.getDeclaredField("sCache");
            roots.setAccessible(true);
            ((java.util.Map<?, ?>) roots.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** Lets the drawer's slide run to its end, as frames would. */
    static void settle(DrawerLayout drawer) {
        // Advancing the main looper's clock by a second lets the drawer's timed slide run,
        // computeScroll moves the drawer to its end, and the last idle runs whatever that posts.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        drawer.computeScroll();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void startShowsHomeDrawerEntriesAndTabs_andAsksForStorage() {
        MainActivity activity = start(false);
        assertEquals("Home", activity.getSupportActionBar().getTitle());
        SubMenu site = ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().getItem(0).getSubMenu();
        // The drawer's first group lists 13 sites; the fifth shows its title and a count badge of
        // "105".
        assertEquals(13, site.size());
        assertEquals("dailymotion", site.getItem(4).getTitle().toString());
        assertEquals("105", ((TextView) site.getItem(4).getActionView().findViewById(R.id.textCount)).getText().toString());
        assertEquals(3, ((BottomNavigationView) activity.findViewById(R.id.navigationView)).getMenu().size());
        assertTrue(activity.homeFragment.isVisible());
        // At start only the home fragment is shown; the other two fragments exist but are hidden.
        assertTrue(activity.smsFragment.isHidden() && activity.notificationsFragment.isHidden());
        assertEquals("grant storage permission and retry", ShadowToast.getTextOfLatestToast());
        assertEquals(WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void deniedStorageShowsMatchingSnackbarWhoseButtonCloses() {
        for (boolean rationale : new boolean[] {true, false}) {
            MainActivity activity = start(false);
            // Both rationale answers are tried, each on a new activity. The snackbar text differs
            // by case, and its action button finishes the activity.
            shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, rationale);
            // Request code 100 is answered with both required permissions denied.
            activity.onRequestPermissionsResult(100, activity.REQUIRED_PERMISSIONS, new int[] {PERMISSION_DENIED, PERMISSION_DENIED});
            ShadowLooper.idleMainLooper();
            TextView text = activity.findViewById(com.google.android.material.R.id.snackbar_text);
            assertTrue(text.getText().toString().contains(rationale ? "앱을 다시 실행" : "설정(앱 정보)"));
            activity.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
            assertTrue(activity.isFinishing());
        }
    }

    @Test
    public void drawerButtonTogglesAndSiteEntryLoadsItInHome() {
        MainActivity activity = start(true);
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        // android.R.id.home is the toolbar's drawer button; one press opens the drawer and the
        // next closes it.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        settle(drawer);
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        shadowOf(activity).clickMenuItem(android.R.id.home);
        settle(drawer);
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));

        BottomNavigationView tabs = activity.findViewById(R.id.navigationView);
        // The drawer is opened from the Download tab, so the site entry must also switch back to
        // home.
        tabs.setSelectedItemId(R.id.navigation_sms);
        shadowOf(activity).clickMenuItem(android.R.id.home);
        settle(drawer);
        SubMenu site = ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().getItem(0).getSubMenu();
        MenuItem vimeo = site.getItem(8);
        ((MenuBuilder) site).performItemAction(vimeo, 0);
        settle(drawer);
        assertEquals("https://vimeo.com", shadowOf(activity.homeFragment.mWebView).getLastLoadedUrl());
        assertTrue(activity.homeFragment.isVisible() && activity.smsFragment.isHidden());
        assertTrue(vimeo.isChecked());
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
    }

    @Test
    public void recreationTakesUpTheRestoredFragmentsAndTab() {
        ActivityController<MainActivity> controller = launch(true);
        ((BottomNavigationView) controller.get().findViewById(R.id.navigationView)).setSelectedItemId(R.id.navigation_sms);
        // recreate saves and restores state. The new activity must take up the three restored
        // fragments rather than add more, and keep the Download tab active and titled.
        MainActivity activity = controller.recreate().get();
        assertEquals(3, activity.getSupportFragmentManager().getFragments().size());
        assertEquals("Download", activity.getSupportActionBar().getTitle());
        assertSame(activity.smsFragment, activity.activeFragment);
        assertTrue(activity.smsFragment.isVisible() && activity.homeFragment.isHidden());
    }

    @Test
    public void tabsSwitchFragmentAndTitle_galleryWithAndWithoutInterstitial() throws Exception {
        // The pass without storage permission runs first, then the pass with it; freshProcess
        // makes both passes start with no interstitial.
        for (boolean storageGranted : new boolean[] {false, true}) {
            freshProcess();
            MainActivity activity = start(storageGranted);
            BottomNavigationView tabs = activity.findViewById(R.id.navigationView);
            tabs.setSelectedItemId(R.id.navigation_sms);
            ShadowLooper.idleMainLooper();
            assertEquals("Download", activity.getSupportActionBar().getTitle());
            assertTrue(activity.smsFragment.isVisible() && activity.homeFragment.isHidden());

            File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "browserdown");
            folder.mkdirs();
            // The folder persists between the two passes, so each pass uses its own file name to
            // keep createNewFile returning true.
            assertTrue(new File(folder, "clip" + storageGranted + ".mp4").createNewFile());
            tabs.setSelectedItemId(R.id.navigation_notifications);
            ShadowLooper.idleMainLooper();
            assertEquals("Gallery", activity.getSupportActionBar().getTitle());
            assertTrue(activity.notificationsFragment.isVisible() && activity.smsFragment.isHidden());
            RecyclerView list = activity.findViewById(R.id.recycled);
            // The gallery adapter's count is in day groups, not files, as the gallery tests show
            // with three files in two groups.
            assertEquals(1, list.getAdapter().getItemCount());

            tabs.setSelectedItemId(R.id.navigation_home);
            ShadowLooper.idleMainLooper();
            assertSame(activity.homeFragment, activity.activeFragment);
            assertTrue(activity.homeFragment.isVisible() && activity.notificationsFragment.isHidden());
        }
    }

    @Test
    public void backStepsThroughHistoryThenClosesDrawerThenLeaves() {
        MainActivity activity = start(true);
        // Each page is set in the address bar, and its https form is pushed to the shadow history,
        // so back steps to page a.
        for (String page : new String[] {"example.org/a", "example.org/b"}) {
            activity.homeFragment.setLocationUrl(page);
            shadowOf(activity.homeFragment.mWebView).pushEntryToHistory("https://" + page);
        }
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.START, false);
        // Back first steps through the WebView history even while the drawer is open, then closes
        // the drawer, and only then finishes the activity.
        activity.onBackPressed();
        assertEquals("https://example.org/a", activity.homeFragment.mWebView.getUrl());
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        activity.onBackPressed();
        settle(drawer);
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
