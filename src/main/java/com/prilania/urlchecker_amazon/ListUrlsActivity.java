package com.prilania.urlchecker_amazon;

import app.util.Log2;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.Toast;

import com.prilania.urlchecker_amazon.fragments.ListUrlsFragment;
import com.prilania.urlchecker_amazon.services.CheckerService;
import com.prilania.urlchecker_amazon.utils.NotificationUtils;

/**
 * Main screen: lists checks, filters them by search text and toggles checking on or off.
 */
public class ListUrlsActivity extends AppCompatActivity {

  /** Tag used for logger statements */
  private static String TAG = "ListUrlsActivity";

  /**
   * Pager adapter to show single fragment.
   */
  private class ListPagerAdapter extends FragmentPagerAdapter {

    /** Fragment with the main contents of the screen. */
    ListUrlsFragment urlListFragment = ListUrlsFragment.newInstance();

    public ListPagerAdapter(FragmentManager fm) {
      super(fm);
    }

    @Override
    public Fragment getItem(int position) {
      return urlListFragment;
    }

    @Override
    public int getCount() {
      return 1;
    }

    /** After the activity is recreated the pager hands back its restored fragment: keep that one. */
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
      urlListFragment = (ListUrlsFragment) super.instantiateItem(container, position);
      return urlListFragment;
    }
  }

  private ListPagerAdapter pagerAdapter;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    Log2.d(TAG, "onCreate");
    // Starts the checker whenever the list is created, before super.onCreate.
    CheckerService.startIfNotRunning(this);
    setTitle(getString(R.string.list_urls_title));
    super.onCreate(savedInstanceState);
    setContentView(R.layout.list_urls_activity);
    // Create the adapter that will return the fragment of the activity.
    pagerAdapter = new ListPagerAdapter(getSupportFragmentManager());

    // Set up the ViewPager with the sections adapter.
    ViewPager viewPager = findViewById(R.id.container);
    viewPager.setAdapter(pagerAdapter);
  }

  @Override
  protected void onResume() {
    Log2.d(TAG, "onResume");
    super.onResume();
  }

  /**
   * Updates buttons to pause or play the checking service.
   */
  private void updatePlayPauseItem(MenuItem item) {
    if (item == null) {
      return;
    }
    // Reflects the static CheckerService.checkingEnabled flag. A toast shows on every call,
    // including menu creation.
    item.setIcon(CheckerService.checkingEnabled ? android.R.drawable.ic_media_pause
        : android.R.drawable.ic_media_play);
    item.setTitle(getResources().getString(
        CheckerService.checkingEnabled ? R.string.pause_label : R.string.play_label));
    Toast
        .makeText(
            this,
            getResources().getString(
                CheckerService.checkingEnabled ? R.string.checking_enabled_message
                    : R.string.checking_disabled_message), Toast.LENGTH_LONG).show();
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    Log2.d(TAG, "onCreateOptionsMenu");
    // Inflate the menu; this adds items to the action bar if it is present.
    getMenuInflater().inflate(R.menu.menu_checker, menu);
    updatePlayPauseItem(menu.findItem(R.id.play_pause_check));
    // Filters the list with the text of the SearchView
    SearchView searchView = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.action_search));
    searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

      @Override
      public boolean onQueryTextChange(String newText) {
        Log2.d(TAG, "onQueryTextChange " + newText);
        // Filters on every keystroke as well as on submit.
        pagerAdapter.urlListFragment.filter(newText);
        return true;
      }

      @Override
      public boolean onQueryTextSubmit(String query) {
        Log2.d(TAG, "onQueryTextSubmit " + query);
        pagerAdapter.urlListFragment.filter(query);
        return true;
      }
    });
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    Log2.d(TAG, "onOptionsItemSelected");
    // Handle item selection
    switch (item.getItemId()) {
    case R.id.play_pause_check:
      // Flips the static flag the service reads, then refreshes the foreground notification to
      // show the new state.
      CheckerService.checkingEnabled = ! CheckerService.checkingEnabled;
      updatePlayPauseItem(item);
      NotificationUtils.showForegroundNotification(CheckerService.getInstance(),
          CheckerService.startId);
      return true;
    default:
      break;
    }
    return super.onOptionsItemSelected(item);
  }

}
