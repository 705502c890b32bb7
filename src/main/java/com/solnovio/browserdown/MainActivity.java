/*
 * Hosts a browsing and downloading screen with three parts: a toolbar with a hamburger button, a
 * side drawer whose site submenu opens fixed addresses in the home fragment, and a bottom bar that
 * switches between three fragments sharing one container. All three fragments are added once and
 * after that only shown and hidden. activeFragment names the visible one, so every switch hides
 * it, shows the target and then updates it. onCreate asks for storage permission and sets up the
 * banner and the shared interstitial only once that permission is granted. The gallery tab shows a
 * ready interstitial first and moves to the gallery only when that ad is closed.
 */
package com.solnovio.browserdown;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;
import com.solnovio.browserdown.fragments.HomeFragment;
import com.solnovio.browserdown.fragments.NotificationsFragment;
import com.solnovio.browserdown.fragments.SmsFragment;

import io.reactivex.disposables.CompositeDisposable;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MainActivity extends AppCompatActivity implements ActivityCompat.OnRequestPermissionsResultCallback{

    /**
     * Matched in onRequestPermissionsResult so that only the answer to this activity's own request
     * is handled.
     */
    private static final int PERMISSIONS_REQUEST_CODE = 100;
    /**
     * Static, so it is shared by every instance of this activity. It stays null until an onCreate
     * gets past the storage permission check, and is null again after onDestroy, which is why the
     * gallery tab tests it for null.
     */
    private static InterstitialAd adFull = null;
    private ProgressBar progressBar;
    private boolean updating = false;
    private CompositeDisposable compositeDisposable = new CompositeDisposable();
    FragmentManager fragmentManager;
    HomeFragment homeFragment;
    SmsFragment smsFragment;
    NotificationsFragment notificationsFragment;
    /**
     * The fragment now on screen. Each navigation path hides it before showing its target, so it
     * has to be reassigned after every switch or two fragments end up visible together.
     */
    Fragment activeFragment;
    FragmentTransaction transaction;
    /**
     * Kept as a field so that drawer item clicks can mark the home tab as checked.
     */
    BottomNavigationView bottomNavigationView;

    /**
     * Order matters here. onRequestPermissionsResult compares this array's length with the grant
     * results and asks about a rationale by index 0 and 1.
     */
    String[] REQUIRED_PERMISSIONS  = { Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE};

    @Override
    public void onRequestPermissionsResult(int permsRequestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // A result whose count differs from the two permissions requested is ignored, for example
        // the empty array Android passes when the dialog is interrupted. When both permissions are
        // granted nothing happens here, and the ads that onCreate skipped are set up only on a
        // later onCreate.
        if (permsRequestCode == PERMISSIONS_REQUEST_CODE && grantResults.length == REQUIRED_PERMISSIONS.length) {
            boolean check_result = true;
            // 모든 퍼미션을 허용했는지 체크합니다.
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    check_result = false;
                    break;
                }
            }
            if (!check_result) {
                // A rationale is offered when the user denied without choosing never ask again, so
                // that message tells them to relaunch; otherwise the message points to the app
                // settings. Either snackbar stays up until its button is pressed, and the button
                // closes the activity.
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, REQUIRED_PERMISSIONS[0])
                        || ActivityCompat.shouldShowRequestPermissionRationale(this, REQUIRED_PERMISSIONS[1])) {

                    // 사용자가 거부만 선택한 경우에는 앱을 다시 실행하여 허용을 선택하면 앱을 사용할 수 있습니다.
                    Snackbar.make(mDrawerLayout, "퍼미션이 거부되었습니다. 앱을 다시 실행하여 퍼미션을 허용해주세요. ",
                            Snackbar.LENGTH_INDEFINITE).setAction("확인",new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            finish();
                        }
                    }).show();
                }else {

                    // "다시 묻지 않음"을 사용자가 체크하고 거부를 선택한 경우에는 설정(앱 정보)에서 퍼미션을 허용해야 앱을 사용할 수 있습니다.
                    Snackbar.make(mDrawerLayout, "퍼미션이 거부되었습니다. 설정(앱 정보)에서 퍼미션을 허용해야 합니다. ",
                            Snackbar.LENGTH_INDEFINITE).setAction("확인", new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            finish();
                        }
                    }).show();
                }
            }
        }
    }

    /**
     * Checks only the write permission but requests both. A false return means the request dialog
     * has just been launched, and the answer arrives later in onRequestPermissionsResult.
     */
    public boolean isStoragePermissionGranted() {//storage permission
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {
                return true;
            } else {
                ActivityCompat.requestPermissions(this, REQUIRED_PERMISSIONS, PERMISSIONS_REQUEST_CODE);
                return false;
            }

        } else { //permission is automatically granted on sdk<23 upon installation
            return true;
        }
    }

    /**
     * Adds all three fragments to frame_container in one transaction, with the notifications and
     * sms fragments hidden so only home shows. The tags are the ones onCreate looks up after
     * recreation, so the two places must stay in step.
     */
    private void loadFragment(Fragment fragment) {
        // load fragment
        fragmentManager = getSupportFragmentManager();
        transaction = fragmentManager.beginTransaction();
        transaction.add(R.id.frame_container, notificationsFragment, "notifications").hide(notificationsFragment);
        transaction.add(R.id.frame_container, smsFragment, "sms").hide(smsFragment);
        transaction.add(R.id.frame_container, homeFragment, "home");
        transaction.commit();
    }

    /**
     * Bottom bar handler. Returning true lets the bar mark the tapped item as selected, while
     * false for an unknown id leaves the selection as it was.
     */
    private BottomNavigationView.OnNavigationItemSelectedListener mOnNavigationItemSelectedListener
            = new BottomNavigationView.OnNavigationItemSelectedListener() {

        @Override
        public boolean onNavigationItemSelected(@NonNull MenuItem item) {
            switch (item.getItemId()) {
                case R.id.navigation_home:
                    toolbar.setTitle("Home");
                    fragmentManager.beginTransaction().hide(activeFragment).show(homeFragment).commit();
                    activeFragment = homeFragment;
                    return true;

                case R.id.navigation_sms:
                    toolbar.setTitle("Download");
                    fragmentManager.beginTransaction().hide(activeFragment).show(smsFragment).commit();
                    activeFragment = smsFragment;
                    return true;

                case R.id.navigation_notifications:
                    // Tapping the gallery tab again while it is shown neither shows an ad nor
                    // refreshes the list.
                    if(activeFragment == notificationsFragment) return true;
                    // When an interstitial is ready it is shown, and the switch is left to
                    // onAdClosed in onCreate. Otherwise the tab switches at once and the gallery
                    // list is reloaded.
                    if (adFull != null && adFull.isLoaded()) {
                        adFull.show();
                    }else{
                        Log.d("asd", "The interstitial wasn't loaded yet.");
                        toolbar.setTitle("Gallery");
                        fragmentManager.beginTransaction().hide(activeFragment).show(notificationsFragment).commit();
                        notificationsFragment.refreshRecycerView();
                        activeFragment = notificationsFragment;
                    }
                    return true;
            }
            return false;
        }
    };
    /**
     * Returns the youtubedl-android folder inside the public Downloads directory, creating it on
     * first use.
     */
    private File getDownloadLocation() {
        File downloadsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        File youtubeDLDir = new File(downloadsDir, "youtubedl-android");
        if (!youtubeDLDir.exists()) youtubeDLDir.mkdir();
        return youtubeDLDir;
    }
    /**
     * Acts only while updating is true, by telling the user an update is already running.
     */
    private void updateYoutubeDL() {
        if (updating) {
            Toast.makeText(this, "update is already in progress", Toast.LENGTH_LONG).show();
            return;
        }

    }

    private ActionBar toolbar;
    private DrawerLayout mDrawerLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        toolbar = getSupportActionBar();
        // The hamburger icon acts as the home button, which onOptionsItemSelected turns into a
        // drawer toggle.
        toolbar.setDisplayHomeAsUpEnabled(true); // show the drawer toggle button
        toolbar.setHomeAsUpIndicator(R.drawable.ic_hamburger);

        //Initializing the drawerLayout variable
        mDrawerLayout = findViewById(R.id.drawer_layout);

        //The navigation view contains the menu
        NavigationView navigationView = findViewById(R.id.nav_view);

        // Each entry gives an icon, a title, the text for the count badge and the address loaded
        // when the item is tapped.
        List<MenuModel> menuModels = new ArrayList<>();
        menuModels.add(new MenuModel(R.drawable.blue_circle, "vlive", "11","https://m.vlive.tv"));
        menuModels.add(new MenuModel(R.drawable.blue_circle, "kakao", "15","https://tv.kakao.com"));
        menuModels.add(new MenuModel(R.drawable.blue_circle, "naver", "30","https://tv.naver.com"));
        menuModels.add(new MenuModel(R.drawable.blue_circle, "facebook", "20","https://m.facebook.com"));
        menuModels.add(new MenuModel(R.drawable.blue_circle, "dailymotion", "105","https://dailymotion.com"));
        menuModels.add(new MenuModel(R.drawable.blue_circle, "instagram", "15","https://www.instagram.com"));
        menuModels.add(new MenuModel(R.drawable.blue_circle, "twitter", "15","https://mobile.twitter.com/"));
        menuModels.add(new MenuModel(R.drawable.blue_circle, "veoh", "15","https://www.veoh.com"));
        menuModels.add(new MenuModel(R.drawable.blue_circle, "vimeo", "15","https://vimeo.com"));
        menuModels.add(new MenuModel(R.drawable.blue_circle, "vk", "15","https://vk.com"));
        menuModels.add(new MenuModel(R.drawable.blue_circle, "metacafe", "15","https://www.metacafe.com/"));
        menuModels.add(new MenuModel(R.drawable.blue_circle, "youku", "15","https://youku.com"));
        menuModels.add(new MenuModel(R.drawable.blue_circle, "tumblr", "15","https://www.tumblr.com"));


        // The sites go into a submenu titled site, one checkable item per model, in list order.
        SubMenu topChannelMenu = navigationView.getMenu().addSubMenu("site");
        for (MenuModel menuModel : menuModels) {
            // Copied into a final local so that each click listener keeps its own address.
            final String going_url = menuModel.getGoUrl();
            final MenuItem subMenuItem = topChannelMenu.add(menuModel.getMenuTitle()).setIcon(menuModel.getIcon()).setCheckable(true);
            // Each item gets its own inflated badge view showing the model's count text.
            View actionView = getLayoutInflater().inflate(R.layout.menu_image, null, false);
            TextView count = actionView.findViewById(R.id.textCount);
            count.setText(menuModel.getMenuTotalCount());
            subMenuItem.setActionView(actionView)
                    .setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            // homeFragment, fragmentManager and bottomNavigationView are assigned
                            // further down in onCreate, before any click can arrive.
                            homeFragment.setLocationUrl(going_url);
                            fragmentManager.beginTransaction().hide(activeFragment).show(homeFragment).commit();
                            activeFragment = homeFragment;
                            toolbar.setTitle("Home");
                            bottomNavigationView.getMenu().findItem(R.id.navigation_home).setChecked(true);
                            // Returning false leaves the click unconsumed, so the drawer's own
                            // selected listener below still runs, checking the item and closing
                            // the drawer.
                            return false;
                        }
                    });
        }

        //Setting Navigation View Item Selected Listener to handle the item click of the navigation menu
        navigationView.setNavigationItemSelectedListener(
                new NavigationView.OnNavigationItemSelectedListener() {
                    // This method will trigger on item Click of navigation menu
                    @Override
                    public boolean onNavigationItemSelected(MenuItem menuItem) {

                        // Checks the tapped item and closes the drawer. Returning true keeps the
                        // item shown as selected.
                        menuItem.setChecked(true);

                        //Closing drawer on item click
                        mDrawerLayout.closeDrawers();
                        return true;
                    }
                });


        bottomNavigationView = findViewById(R.id.navigationView);
        bottomNavigationView.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener);
        toolbar.setTitle("Home");
        // A fresh start builds the three fragments and adds them, leaving the home fragment
        // visible.
        if (savedInstanceState == null) {
            homeFragment = new HomeFragment();
            smsFragment = new SmsFragment();
            notificationsFragment = new NotificationsFragment();
            activeFragment = homeFragment;
            loadFragment(activeFragment);
        } else {
            // On recreation the system has restored the three fragments, each still hidden or
            // shown, so they are taken up again instead of added a second time.
            fragmentManager = getSupportFragmentManager();
            homeFragment = (HomeFragment) fragmentManager.findFragmentByTag("home");
            smsFragment = (SmsFragment) fragmentManager.findFragmentByTag("sms");
            notificationsFragment = (NotificationsFragment) fragmentManager.findFragmentByTag("notifications");
            // Picks whichever fragment is not hidden: sms if it is visible, else notifications if
            // that is visible, else home.
            activeFragment = !smsFragment.isHidden() ? smsFragment : !notificationsFragment.isHidden() ? notificationsFragment : homeFragment;
            // Uses the same titles that the bottom bar handler sets for each tab.
            toolbar.setTitle(activeFragment == smsFragment ? "Download" : activeFragment == notificationsFragment ? "Gallery" : "Home");
        }

        // Without the permission the rest of onCreate is skipped, so this call loads neither the
        // banner nor the interstitial.
        if (!isStoragePermissionGranted()) {
            Toast.makeText(this, "grant storage permission and retry", Toast.LENGTH_LONG).show();
            return;
        }

        // Initializes the ads SDK with the banner_ad_unit_id string before the banner and
        // interstitial requests below.
        MobileAds.initialize(this, getResources().getString(R.string.banner_ad_unit_id));

        AdView mAdView = findViewById(R.id.adView);

        AdRequest bannerRequest = new AdRequest.Builder().build();
        mAdView.loadAd(bannerRequest);

        // Built on the application context and stored in the static field so that the bottom bar
        // handler can reach it.
        adFull = new InterstitialAd(this.getApplicationContext());
        AdRequest interstitialRequest = new AdRequest.Builder().build();
        adFull.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        adFull.loadAd(interstitialRequest);
        adFull.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                Log.d("entrv", "onAdFailedToLoad6");
                // Code to be executed when an ad finishes loading.
                if(!adFull.isLoaded()) {
                    Log.d("asd", "The interstitial wasn't loaded yet.");
                }
            }
            @Override
            public void onAdClosed() {
                // Code to be executed when the interstitial ad is closed.
                Log.d("entrv", "onAdFailedToLoad7");
                // Completes the gallery switch that the bottom bar handler deferred. If the
                // gallery is already shown it returns early, which also skips the request for the
                // next ad.
                if(activeFragment == notificationsFragment) return;
                toolbar.setTitle("Gallery");
                fragmentManager.beginTransaction().hide(activeFragment).show(notificationsFragment).commit();
                notificationsFragment.refreshRecycerView();
                activeFragment = notificationsFragment;
                // Requests a fresh interstitial so that a later gallery tap can again find a
                // loaded ad.
                AdRequest adRequest = new AdRequest.Builder().build();
                adFull.loadAd(adRequest);
            }
        });

    }



    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            // The home button is the hamburger icon set in onCreate, and it toggles the start
            // drawer.
            case android.R.id.home:
                if (mDrawerLayout.isDrawerOpen(GravityCompat.START))
                    mDrawerLayout.closeDrawer(GravityCompat.START);
                else
                    mDrawerLayout.openDrawer(GravityCompat.START);
                return true;
        }

        return super.onOptionsItemSelected(item);
    }
    @Override
    public void onBackPressed(){
        // Back first steps through the home fragment's web view history, then closes an open
        // drawer, and only then falls through to the default, which leaves the activity. So while
        // web history remains, back does not close an open drawer.
        if(homeFragment.mWebView.canGoBack())
            homeFragment.mWebView.goBack();
        else if(mDrawerLayout.isDrawerOpen(GravityCompat.START))
            mDrawerLayout.closeDrawer(GravityCompat.START);
        else
            super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // Drops any subscriptions collected in compositeDisposable.
        compositeDisposable.dispose();
        // The interstitial's listener refers to this activity, so it is let go with it.
        adFull = null;
        super.onDestroy();
    }

}
