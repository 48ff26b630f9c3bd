/*
 * Lists the notifications of one section in a ListView. It loads them from the local database
 * first, and from the page at URL when the table is empty or the user swipes to refresh. The
 * section's CSS selector and table name come from the fragment arguments. ReadTask scrapes the
 * page on a background thread, writes the rows to the database, reads the whole table back, and
 * swaps the list in on the main thread. Opening a row starts NotificationDetailActivity and
 * reports one newly read item to the host activity through readCounterListener.
 */
package in.co.briretor.rafaqatrasool.jkssbnotifier;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.androidadvance.topsnackbar.TSnackbar;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;

import org.jsoup.nodes.Document;

public class NotificationsFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {

    ListView notificationsList;

    private ArrayAdapter<HashMap<String, String>> adapter;
    Document document;

    public static final String URL = "https://jkssb.nic.in/Static/Home.htm";
    /**
     * Rows as string maps keyed by notification, link, status, read_status, received_date and id.
     * ReadTask replaces this list with a new one, and selectItem edits rows in place.
     */
    ArrayList<HashMap<String, String>> listViewData = new ArrayList<>();

    CoordinatorLayout coordinatorLayout;
    /**
     * CSS selector handed to Parser.fetchData to find this section's block on the page.
     */
    public String DivId = "";
    private String TableName = "";
    private SwipeRefreshLayout swipeRefreshLayout;

    /**
     * Implemented by the host activity; readCount receives the number of newly read rows and the
     * table they belong to.
     */
    public interface readCounterListener{
        public void readCount(int counter, String table_name);
    }
    readCounterListener mCallback;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host that does not implement the interface fails here at attach time, with a
            // message naming the interface.
            mCallback = (readCounterListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement readCounterListener");
        }
    }

    Parser parser = new Parser();

    ProgressBar progressBar;

    RelativeLayout errorMessage;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Arguments carrying div_id and table_name must be set before the fragment is created;
        // without them, getArguments returns null and this line throws.
        DivId = getArguments().getString("div_id");
        TableName = getArguments().getString("table_name");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View contentView = inflater.inflate(R.layout.notification_fragment, container, false);

        progressBar = (ProgressBar) contentView.findViewById(R.id.progress_bar);
        swipeRefreshLayout = (SwipeRefreshLayout) contentView.findViewById(R.id.swiperefresh);
        errorMessage = (RelativeLayout) contentView.findViewById(R.id.error_message);
        coordinatorLayout = (CoordinatorLayout) contentView.findViewById(R.id.myCoordinatorLayout);

        return contentView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        //----------------------------db start --------------------------------------
        progressBar.setVisibility(View.VISIBLE);

        try {
            DbManage db = new DbManage(getActivity());
            db.open();
            // Rows from an earlier fetch are shown at once; the page is fetched automatically only
            // when the table is empty.
            listViewData = db.getData(TableName);
            db.close();
            if (listViewData.size() == 0) {
                if (ConnectionUtils.isOnline(getActivity())) {
                    new ReadTask().execute(URL);
                } else {
                    TSnackbar snackbar = TSnackbar.make(coordinatorLayout, "No internet connection.", TSnackbar.LENGTH_SHORT);
                    snackbar.getView().setBackgroundColor(Color.RED);
                    snackbar.show();
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
            Toast.makeText(getActivity(), e.toString(), Toast.LENGTH_SHORT).show();
        }
        //---------------------------------db end-----------------------------------------------

        populateListView();

        // A fetch started above keeps the progress bar until it ends.
        if (listViewData.size() != 0 || !ConnectionUtils.isOnline(getActivity()))
            progressBar.setVisibility(View.GONE);
        // Offline with stored rows, a longer snackbar tells the user the list is offline data.
        if (!ConnectionUtils.isOnline(getActivity()) && listViewData.size() != 0) {

            TSnackbar snackbar = TSnackbar.make(coordinatorLayout, "No internet connection. Showing offline data", TSnackbar.LENGTH_LONG);
            snackbar.getView().setBackgroundColor(Color.RED);
            snackbar.show();
        }
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // When offline, the spinner is stopped here, since no task will run to stop it.
                if (ConnectionUtils.isOnline(getActivity())) {
                    new ReadTask().execute(URL);
                } else {
                    TSnackbar snackbar = TSnackbar.make(coordinatorLayout, "No internet connection.", TSnackbar.LENGTH_SHORT);
                    snackbar.getView().setBackgroundColor(Color.RED);
                    snackbar.show();
                    swipeRefreshLayout.setRefreshing(false);
                }
            }
        });
    }

    /**
     * A new adapter is built on each call because it holds the list it was created with, while
     * getView reads the listViewData field; rebuilding after each swap keeps both on the same
     * list.
     */
    private void populateListView() {
        try {
            adapter = new MyListAdapter();
            // The list is looked up in this fragment's own view; once the view is gone the null
            // lookup is only logged.
            notificationsList = (ListView) getView().findViewById(R.id.fragment_screen_list);
            notificationsList.setAdapter(adapter);
            notificationsList.setOnItemClickListener(new ListItemClickListener());
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onRefresh() {
        // Unlike the listener set in onActivityCreated, this starts a fetch with no online check.
        new ReadTask().execute(URL);
    }

    private class ListItemClickListener implements ListView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView parent, View view, int position, long id) {
            selectItem(position);
        }
    }

    /**
     * read_status is flipped in the shared row before the detail screen opens, so onResume's
     * refresh shows it as read. A row already marked yes does not call readCount again.
     */
    private void selectItem(int position) {

        Intent intent = new Intent(getActivity(), NotificationDetailActivity.class);
        intent.putExtra("data", listViewData.get(position));
        intent.putExtra("table_name", this.TableName);
        if(listViewData.get(position).get("read_status").equals("no")){
            listViewData.get(position).put("read_status","yes");
            mCallback.readCount(1,TableName);
        }
        startActivity(intent);
    }

    private class MyListAdapter extends ArrayAdapter<HashMap<String, String>> {
        public MyListAdapter() {
            super(getActivity(), R.layout.notification_fragment_list_items, listViewData);
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            // A view is inflated only when ListView has none to reuse. Every field below is set on
            // each call, because a recycled view still carries the previous row's icon and style.
            if (view == null) {
                view = getActivity().getLayoutInflater().inflate(R.layout.notification_fragment_list_items, parent, false);
                Log.d("SETTING A VIEW...", "YEAH");
            }

            ImageView notificationIcon = (ImageView) view.findViewById(R.id.notification_icon);
            // Every row must have status, read_status and received_date. equals on a missing key
            // throws NullPointerException, and Long.valueOf on a missing date throws
            // NumberFormatException.
            if(listViewData.get(position).get("status").equals("no")) {
                notificationIcon.setImageResource(R.drawable.ic_action_new);
            }else{
                notificationIcon.setImageResource(R.drawable.ic_action_seen);
            }
            TextView notification = (TextView) view.findViewById(R.id.notification_textView);
            notification.setText(listViewData.get(position).get("notification"));
            notification.setMaxLines(2);
            notification.setEllipsize(TextUtils.TruncateAt.END);

            TextView dateTime = (TextView) view.findViewById(R.id.date_textView);
            dateTime.setText(TimeUtil.getTimeAgo(Long.valueOf(listViewData.get(position).get("received_date")), getActivity()));

            // Unread rows get bold text with a blue date; read rows go back to the default
            // typeface in grey.
            if (listViewData.get(position).get("read_status").equals("no")) {
                notification.setTypeface(Typeface.DEFAULT_BOLD);
                notification.setTextColor(Color.BLACK);
                dateTime.setTypeface(Typeface.DEFAULT_BOLD);
                dateTime.setTextColor(Color.parseColor("#42a5f5"));
            } else {
                notification.setTypeface(Typeface.DEFAULT);
                notification.setTextColor(Color.DKGRAY);
                dateTime.setTypeface(Typeface.DEFAULT);
                dateTime.setTextColor(Color.GRAY);
            }
            return view;
        }
    }
    //-------------------------------------------------------------------------------------------
    private class ReadTask extends AsyncTask<String, Void, String> {
        /**
         * Set only when all the database steps finish. After a SQLException or
         * NullPointerException it stays null, and onPostExecute keeps the old list.
         */
        ArrayList<HashMap<String, String>> data;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                // If the request fails, document keeps its previous value, which is null on the
                // first run. fetchData returns an empty list for a null document, so the database
                // steps below still run.
                document = parser.getDoc(params[0]);
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                DbManage db = new DbManage(getActivity());
                db.open();
                // After the network data is written, the whole table is read back, so the list
                // shows the merged database rows rather than only the scraped ones. The list is
                // swapped in on the main thread, in onPostExecute, while the adapter still shows
                // the old one.
                db.updateDb(TableName, parser.fetchData(document, DivId));
                db.updateSentStatus(TableName);
                data = db.getData(TableName);
                db.close();
            } catch (final SQLException e) {
                e.printStackTrace();
                // This is the background thread, so the toast is shown from the main thread.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getActivity(), e.toString(), Toast.LENGTH_SHORT).show();
                    }
                });
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
            // The result is always null; onPostExecute works from the data field instead.
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (data != null)
                listViewData = data;
            // An empty list after a fetch shows the error panel in place of the list.
            if (!listViewData.isEmpty()) {
                errorMessage.setVisibility(View.GONE);
                populateListView();
            } else
                errorMessage.setVisibility(View.VISIBLE);

            progressBar.setVisibility(View.GONE);
            // Stops the swipe spinner whether the fetch came from a swipe or from
            // onActivityCreated.
            swipeRefreshLayout.setRefreshing(false);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Redraws the rows after returning from the detail screen, so a row marked read in
        // selectItem loses its bold style.
        if (adapter != null)
            adapter.notifyDataSetChanged();
    }
}
