/*
 * Lists the entries of the site's syllabus page and opens the link of a tapped entry. Once the
 * activity exists, ReadTask shows a spinner and pings a host. If the host answers, it downloads
 * and parses the page into listViewData on a background thread. Back on the main thread it either
 * binds the list through MyListAdapter or shows the error view. Each entry is a map read by its
 * "notification" and "link" keys.
 */
package in.co.briretor.rafaqatrasool.jkssbnotifier;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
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

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.jsoup.nodes.Document;

public class SyllabusFragment extends Fragment {

    public static final String URL = "http://jkssb.nic.in/Static/Syllabus.htm";

    ListView syllabusList;
    Document document;
    /**
     * Replaced by the background parse rather than filled in place; it stays empty when the host
     * is unreachable or the fetch fails, which the error view relies on.
     */
    ArrayList<HashMap<String, String>> listViewData = new ArrayList<>();
    Parser parser = new Parser();
    ProgressBar progressBar;
    RelativeLayout errorMessage;


    public SyllabusFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.syllabus_fragment, container, false);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progress_bar);
        errorMessage = (RelativeLayout) rootView.findViewById(R.id.error_message);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A new task, and so a new download, starts every time the hosting activity is created.
        ReadTask readTask = new ReadTask();
        readTask.execute(URL);
    }

    private void populateListView() {
        // The adapter is bound to the list object that exists now, so it must be built after the
        // background task has replaced listViewData, as onPostExecute ensures.
        MyListAdapter adapter = new MyListAdapter();
        // The list is looked up through the activity, so this needs the fragment attached to one,
        // which onPostExecute checks first.
        syllabusList = (ListView) getActivity().findViewById(R.id.syllabus_list);
        syllabusList.setAdapter(adapter);
        syllabusList.setOnItemClickListener(new ListItemClickListener());
    }

    private class MyListAdapter extends ArrayAdapter<HashMap<String, String>> {

        public MyListAdapter() {
            super(getActivity(), R.layout.syllabus_fragment_list_items, listViewData);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            //make sure a view exists
            View itemView;
            // Rows scrolled off are recycled; a layout is inflated only when there is none to
            // reuse.
            if (convertView == null) {
                itemView = getActivity().getLayoutInflater().inflate(R.layout.syllabus_fragment_list_items, parent, false);
                Log.d("SETTING A VIEW...", "YEAH");
            } else {
                itemView = convertView;
            }

            //Image
            ImageView imageView = (ImageView) itemView.findViewById(R.id.list_icon);

            //Text
            TextView textView = (TextView) itemView.findViewById(R.id.syllabus_textView);
            textView.setText(listViewData.get(position).get("notification"));

            return itemView;
        }
    }
    private class ListItemClickListener implements android.widget.AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            selectItem(position);
        }
    }

    /** Opens the link of the selected syllabus entry */
    private void selectItem(int position) {
        // With no app able to view the Uri, startActivity throws ActivityNotFoundException, which
        // is not caught.
        Intent intent1 = new Intent(Intent.ACTION_VIEW,
                Uri.parse(listViewData.get(position).get("link")));

        startActivity(intent1);
    }

    // Check for internet connectivity by pinging a host
    public Boolean isInternetAvailable() {
        try {
            Boolean internet;
            // Sends one ping and blocks until it ends, so it must run off the main thread, as
            // doInBackground does; exit status 0 means a reply came back, and any exception, such
            // as a missing ping binary, gives false.
            Process p1 = Runtime.getRuntime().exec("ping -c 1 www.google.com");
            int returnVal = p1.waitFor();
            internet = (returnVal==0);
            if (internet) {
                Log.d("INTERNET CHECK--", "CONNECTION IS ON");
                return true;
            } else {
                Log.d("INTERNET CHECK--", "CONNECTION IS OFF");
                return false;}
        } catch (Exception e) {e.printStackTrace();}
        return false;
    }

    // Asynctask to perform background tasks
    private class ReadTask extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... url) {
            // Runs on a worker thread; with no reply, or on IOException, listViewData keeps its
            // earlier contents, empty at first.
            if (isInternetAvailable()) {
                try {
                    document = parser.getDoc(url[0]);
                    listViewData = parser.fetchSyllabus(document);
                } catch (IOException e) {
                    e.printStackTrace();
                }} else {
                Log.d("ALERT--", "Not checking cuz no internet :-(");
            }
            // The result is unused; onPostExecute reads the fields instead.
            return null;
        }
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // A fragment left before the load ended has no activity to show the list in.
            if (getActivity() == null)
                return;
            if (!listViewData.isEmpty()) {
                errorMessage.setVisibility(View.GONE);
                populateListView();
            } else {
                errorMessage.setVisibility(View.VISIBLE);
            }
            progressBar.setVisibility(View.GONE);
        }
    }
}
