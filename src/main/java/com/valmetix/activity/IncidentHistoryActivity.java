/*
 * Shows the signed-in user's past incidents and broadcasts in a list that is fetched again from
 * the service every time the screen starts. onStart calls loadHistory, which sends an
 * IncidentListGet carrying the stored cookie. HistoryRequestListener passes any non-null result to
 * showHistory, which swaps the adapter's list and makes the list rebuild its rows. Each row shows
 * a status text, or a broadcast's message, and the creation time reformatted for display. Tapping
 * an incident opens its browsable URL in another app, tapping a broadcast opens
 * NotificationActivity with its message, and rows of any other type do nothing.
 */
package com.valmetix.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;
import com.valmetix.BaseActivity;
import com.valmetix.DataStore;
import com.valmetix.R;
import com.valmetix.api.SpiceRequests.IncidentListGet;
import com.valmetix.api.model.IncidentListResponse;
import com.valmetix.api.model.IncidentResponse;
import com.google.inject.Inject;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;

import roboguice.inject.InjectView;

/**
 * This class displays user's previous incidents (and broadcasts).
 */
public class IncidentHistoryActivity extends BaseActivity {

    /** The history item list. */
    @InjectView(R.id.incident_history_list)
    ListView historyList;

    /** The history item adapter. */
    IncidentHistoryAdapter adapter;

    /** The data store. */
    @Inject
    DataStore mDatastore;

    /** The cache key. */
    private final String cacheKey = "history";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBar bar = getSupportActionBar();
        bar.setDisplayHomeAsUpEnabled(true);
        bar.setTitle(R.string.incident_history_title);
        setContentView(R.layout.incident_history);
        this.adapter =
                new IncidentHistoryAdapter(new ArrayList<IncidentResponse>());
        this.historyList.setAdapter(this.adapter);
        this.historyList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            /**
             * (non-Javadoc)
             * 
             * @see android.widget.AdapterView.OnItemClickListener#onItemClick(android.widget.AdapterView,
             *      android.view.View, int, long)
             */
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                    long id) {
                // The clicked row position indexes the adapter's current list directly.
                IncidentResponse historyItem =
                        IncidentHistoryActivity.this.adapter.getIncident(position);
                Log.d("historyItem", String.valueOf(historyItem.type));
                // A null type stays null, and equalsIgnoreCase returns false for null, so such
                // rows ignore taps. Trimming lets a value such as " Incident " still match
                // "incident".
                String itemType = historyItem.type;
                if (itemType != null) {
                    itemType = itemType.trim();
                }
                if ("incident".equalsIgnoreCase(itemType)) {
                    IncidentHistoryActivity.this.openIncident(historyItem);
                } else if ("broadcast".equalsIgnoreCase(itemType)) {
                    IncidentHistoryActivity.this.openBroadcast(historyItem);
                }
            }
        });
    }

    /**
     * Loading here rather than in onCreate refreshes the list whenever the user comes back from
     * the browser or from the notification screen.
     */
    @Override
    public void onStart() {
        super.onStart();
        loadHistory();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up button behaves like back, and the superclass result is returned for every item.
        switch (item.getItemId()) {
        case android.R.id.home:
            this.onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Load history items.
     */
    private void loadHistory() {
        IncidentListGet request =
                new IncidentListGet(this.mDatastore.getCookie());
        // Requests share the "history" key. With -1 as expiry (ALWAYS_EXPIRED), RoboSpice never
        // answers from its cache, so every start asks the service.
        getSpiceManager().execute(request, this.cacheKey,
                -1L, new HistoryRequestListener());
    }

    /**
     * Shows history.
     * 
     * @param response
     *            the response
     */
    private void showHistory(IncidentListResponse response) {
        // A response without results clears the list instead of leaving the previous rows on
        // screen.
        if (response.results != null) {
            this.adapter.setItems(response.results);
        } else {
            this.adapter.setItems(new ArrayList<IncidentResponse>());
        }
        // setItems only replaces the reference, so this call is what makes the ListView ask the
        // adapter for fresh rows.
        this.adapter.notifyDataSetInvalidated();
    }

    /**
     * ACTION_VIEW with the URL as data is handled by whichever installed app claims that URI,
     * usually a browser.
     */
    private void openIncident(IncidentResponse response) {
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(response.browsable_url));
        startActivity(i);
    }

    /**
     * The "title" and "message" extras are the keys NotificationActivity reads. The title is fixed
     * and the body is the broadcast's message.
     */
    private void openBroadcast(IncidentResponse response) {
        Intent i = new Intent(this, NotificationActivity.class);
        i.putExtra("title", "Broadcast Alert");
        i.putExtra("message", response.message);
        startActivity(i);
    }

    public final class HistoryRequestListener implements RequestListener<IncidentListResponse> {
        /**
         * (non-Javadoc)
         * 
         * @see com.octo.android.robospice.request.listener.RequestListener#onRequestSuccess(java.lang.Object)
         */
        @Override
        public void onRequestSuccess(IncidentListResponse result) {
            handleResult(result);
        }

        /**
         * (non-Javadoc)
         * 
         * @see com.octo.android.robospice.request.listener.RequestListener#onRequestFailure(com.octo.android.robospice.persistence.exception.SpiceException)
         */
        @Override
        public void onRequestFailure(SpiceException spiceException) {
            // On failure the rows already shown stay as they are, and only an error message is
            // added.
            IncidentHistoryActivity.this.showError(IncidentHistoryActivity.this
                    .getErrorMessage(spiceException));
        }

        public void handleResult(IncidentListResponse result) {
            // A null result leaves the current list untouched.
            if (result != null) {
                IncidentHistoryActivity.this.showHistory(result);
            }
        }
    }

    /**
     * Holds the list it is given by reference, without copying it, so anyone who calls setItems
     * must notify the list afterwards.
     */
    class IncidentHistoryAdapter extends BaseAdapter {

        List<IncidentResponse> items;

        ViewHolder holder;

        public IncidentHistoryAdapter(List<IncidentResponse> history) {
            this.items = history;
        }

        /*
         * (non-Javadoc)
         * 
         * @see android.widget.Adapter#getItem(int)
         */
        @Override
        public Object getItem(int position) {
            return getIncident(position);
        }

        public void setItems(List<IncidentResponse> history) {
            this.items = history;
        }

        /**
         * (non-Javadoc)
         * 
         * @see android.widget.Adapter#getCount()
         */
        @Override
        public int getCount() {
            return this.items.size();
        }

        /**
         * Indexes straight into the list, so a position outside 0..size-1 throws.
         */
        public IncidentResponse getIncident(int position) {
            return this.items.get(position);
        }

        /**
         * (non-Javadoc)
         * 
         * @see android.widget.Adapter#getItemId(int)
         */
        @Override
        public long getItemId(int position) {
            // The row position doubles as its id, so ids are not stable when the list is replaced.
            return position;
        }

        /**
         * A view is inflated only when no recycled view is offered. Its two text views are cached
         * in a ViewHolder stored as the view's tag, so recycled rows skip findViewById.
         */
        @SuppressWarnings("deprecation")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            if (v == null) {
                LayoutInflater vi = getLayoutInflater();
                v =
                        vi.inflate(
                                R.layout.incident_history_list_item, null);
                this.holder = new ViewHolder();
                this.holder.dateView = (TextView) v
                        .findViewById(R.id.incident_history_item_date);
                this.holder.statusView = (TextView) v
                        .findViewById(R.id.incident_history_item_status);
                v.setTag(this.holder);
            } else {
                this.holder = (ViewHolder) v.getTag();
            }

            IncidentResponse row = getIncident(position);
            // status_message takes precedence and status is the fallback.
            if (row.status_message != null) {
                this.holder.statusView.setText(row.status_message);
            } else {
                this.holder.statusView.setText(row.status);
            }
            // parses the server timestamp and reformats it for display
            org.joda.time.format.DateTimeFormatter serverFormatter =
                    org.joda.time.format.DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ssZZ");
            // The output is the full month name, the day without padding, a four-digit year, the
            // hour on a 12-hour clock, a two-digit minute and the AM/PM text placed directly after
            // the minutes with no space.
            org.joda.time.format.DateTimeFormatter displayFormatter =
                    new org.joda.time.format.DateTimeFormatterBuilder().appendMonthOfYearText()
                            .appendLiteral(" ").appendDayOfMonth(1)
                            .appendLiteral(", ").appendYear(4, 4)
                            .appendLiteral(" ").appendClockhourOfHalfday(1)
                            .appendLiteral(":").appendMinuteOfHour(2)
                            .appendHalfdayOfDayText().toFormatter();
            // The server text must match the pattern with a ZZ offset such as +05:00, or
            // parseDateTime throws. The parsed time is converted to the device's default zone, so
            // the displayed clock time is local.
            DateTime dateTime = serverFormatter.parseDateTime(row.created);
            this.holder.dateView.setText(dateTime.toString(displayFormatter));
            // This runs after the status was set, so for a broadcast the message replaces whatever
            // status text was written.
            if ("broadcast".equalsIgnoreCase(row.type)) {
                this.holder.statusView.setText(row.message);
            }
            return v;
        }

    }

    private class ViewHolder {
        TextView dateView;
        TextView statusView;
    }

	/**
	 * The label this screen supplies to the base activity, used as the screen name.
	 */
	@Override
	public String getScreenName() {
		return "Incident History";
	}
}
