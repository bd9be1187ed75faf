/*
 * Shows a diagnostics browser in a single RecyclerView, moving between a menu page, a rosters page
 * and an entries page by swapping in a new adapter. Each adapter is given the shared handler, and
 * a message sent to it carries a what code that picks the next page in showPage. The back key and
 * the home button step up one level, judged by the current adapter's class. The handler exists
 * only between onResume and onPause, so page changes arrive only while the activity is resumed.
 */
package com.brivavan.mobile.android.nautilus.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brivavan.mobile.android.libby.R;
import com.brivavan.mobile.android.nautilus.NautilusApp;
import com.brivavan.mobile.android.nautilus.model.DiagnosticsEntry;

import java.lang.ref.WeakReference;

import unnamed.Roster;

public class Activity_Diagnostics extends AppCompatActivity {
  private static final int Message_ShowMenu = 112233;
  static final int Message_ShowRosters = 113344;

  static final int Message_ShowEntries = 114455;
  static final int Message_ResetClient = 114466;

  /**
   * Static and shared by every adapter built here; it is recreated in each onResume and cleared in
   * onPause.
   */
  private static DiagnosticsHandler handler;


  @Override
  public void onBackPressed() {
    @SuppressWarnings("rawtypes")
    RecyclerView.Adapter adapter = recyclerView.getAdapter();
    // Exact class matches, so an adapter subclass would fall through every branch and back would
    // do nothing; the adapter is never null here because onResume always sets one.
    if (adapter.getClass().equals(DiagnosticsMenuAdapter.class)) {
      finish();
    } else if (adapter.getClass().equals(RostersAdapter.class)) {
      Message msg = new Message();
      msg.what = Message_ShowMenu;
      showPage(msg);
    } else if (adapter.getClass().equals(EntriesAdapter.class)) {
      Message msg = new Message();
      msg.what = Message_ShowRosters;
      showPage(msg);
    }
  }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_diagnostics);

        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        LinearLayoutManager manager = new LinearLayoutManager(this);
        manager.setOrientation(RecyclerView.VERTICAL);
        recyclerView.setLayoutManager(manager);

        Toolbar mainToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mainToolbar);
        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setHomeButtonEnabled(true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
      getMenuInflater().inflate(R.menu.activity_diagnostics, menu);
      return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
              onBackPressed();
              break;
            case R.id.menu_done:
                finish();
                break;
        }

        // Returns true even for item ids not handled above, so no item falls through to the
        // superclass.
        return true;
    }

  @Override
  protected void onPause() {
    if (handler != null) {
      // Drops queued page changes so none runs while paused, and nulls the field so onResume
      // starts with a fresh handler.
      handler.removeCallbacksAndMessages(null);
      handler = null;
    }
    super.onPause();
  }

    @Override
    protected void onResume() {super.onResume();
      handler = new DiagnosticsHandler(this);
      // Only an empty list gets the menu, so returning from a pause keeps whichever page was
      // showing.
      if (recyclerView.getAdapter() == null) {
        DiagnosticsMenuAdapter adapter = new DiagnosticsMenuAdapter(this, handler);
        recyclerView.setAdapter(adapter);
      }
    }

    static class DiagnosticsHandler extends Handler {
      WeakReference<Activity_Diagnostics> activityRef;
      DiagnosticsHandler(Activity_Diagnostics activity) {
        activityRef = new WeakReference<>(activity);
      }

      @Override
      public void handleMessage(Message msg) {
        Activity_Diagnostics activity = activityRef.get();
        if (activity != null) {
          // A finishing activity skips the message, so no adapter is swapped in as it closes.
          if (!activity.isFinishing()) {
            activity.showPage(msg);
          }
        }
      }
    }

    private void showPage(Message msg) {
      switch (msg.what) {
        case Message_ShowRosters :
          RostersAdapter rostersAdapter = new RostersAdapter(this, handler);
          recyclerView.setAdapter(rostersAdapter);
          setTitle(getString(R.string.diag_rosters));
          break;
        case Message_ShowEntries :
          // The sender must put a DiagnosticsEntry in obj, otherwise this cast throws
          // ClassCastException.
          DiagnosticsEntry entry = (DiagnosticsEntry)msg.obj;
          EntriesAdapter entriesAdapter = new EntriesAdapter(this, entry, handler);
          recyclerView.setAdapter(entriesAdapter);
          setTitle(getString(R.string.diag_entries));
          break;
        case Message_ResetClient :
          // Wipes every roster stored under "client", then reloads the shared web view at the root
          // URL if one exists, and closes the screen.
          for (Roster roster : NautilusApp.instance.bankStore.findAll("client")) {
            roster.wipe(NautilusApp.instance);
          }
          if (NautilusApp.instance.clientWebView != null) {
            NautilusApp.instance.clientWebView.loadUrl(getString(R.string.root_url));
          }
          finish();
          break;
        case Message_ShowMenu :
        // Any unknown what code also falls back to the menu page.
        default :
          DiagnosticsMenuAdapter adapter = new DiagnosticsMenuAdapter(this, handler);
          recyclerView.setAdapter(adapter);
          setTitle(getString(R.string.diagnostics));
      }
    }

    //region Variables

    private RecyclerView recyclerView;

    //endregion Variables
}
