/*
 * Searches an archive web form by section, keyword and date range, then lists the matching notices
 * and downloads a chosen file. The search button reads the spinner and text field into fields, and
 * ReadTask posts them in the background. When the first page reports between 11 and 100 records,
 * ReadTask fetches up to 100 rows. onPostExecute parses the results table into listViewData, which
 * MyListAdapter shows in a sliding panel. Tapping a row stores its index in position, asks for
 * confirmation, checks storage permission and hands the link to DownloadManager;
 * onRequestPermissionsResult repeats that download after a grant.
 */
package in.co.briretor.rafaqatrasool.jkssbnotifier;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import in.co.briretor.rafaqatrasool.jkssbnotifier.PostUtil.Parse;
import in.co.briretor.rafaqatrasool.jkssbnotifier.PostUtil.RequestUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * A simple {@link Fragment} subclass that searches the archive page by section, keyword and date
 * range, lists matches in a sliding panel and downloads the chosen file.
 */
public class ArchivesFragment extends Fragment {

    Spinner spinner;
    EditText searchEditText;
    SlidingUpPanelLayout slidingUpPanelLayout;
    LinearLayout resultTitleView;
    TextView resultsInfoTxtView;
    ListView archiveResultListView;
    /**
     * Rows of the last search, each with "notification", "date" and "link" keys; every
     * onPostExecute replaces it with a new list, which the adapter and the download code then
     * read.
     */
    ArrayList<HashMap<String, String>> listViewData;
    private String searchKeyWord = "";
    /**
     * Strings in dd/MM/yyyy form set by the picker, or empty when no range is chosen; they are
     * passed as they stand to the post arguments.
     */
    private String startDate = "", endDate = "";
    /**
     * Form field name for the selected spinner label, set by search().
     */
    private String section = null;
    ActionBar actionBar;
    TextView resultCountTxtView;
    ProgressDialog progressDialog;
    private String startYear, startMonth, startDay, endYear, endMonth, endDay;
    private ArrayAdapter<HashMap<String, String>> adapter;
    /**
     * Page fetched for its hidden form data and then posted back to; ReadTask also receives it as
     * params[0].
     */
    String pageUrl = "http://www.jkssb.nic.in/Pages/Applicant/search.aspx";
    /**
     * Index of the row last tapped, kept so the download can resume in onRequestPermissionsResult
     * after the permission dialog.
     */
    private int position;

    private DownloadManager downloadManager;
    /**
     * Id returned by enqueue; it is only stored.
     */
    private long myDownloadReference;
    /**
     * Request code that ties the permission answer back to the pending download.
     */
    private final int MY_PERMISSION_REQUEST_WRITE_TO_EXTERNAL_STORAGE = 1;

    public ArchivesFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The cast requires the host activity to be an ActionBarActivity; the bar is hidden when
        // the result panel expands and shown again when it collapses.
        actionBar = ((ActionBarActivity)getActivity()).getSupportActionBar();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_archives, container, false);

        spinner = (Spinner) view.findViewById(R.id.option_spinner);

        // Spinner labels come from a string array; search() maps the five labels it knows to form
        // field names.
        ArrayAdapter<CharSequence> spinnerAdapter = ArrayAdapter.createFromResource(getActivity(),
                R.array.spinner_options, R.layout.custom_spinner_item);
        spinnerAdapter.setDropDownViewResource(R.layout.custom_spinner_dropdown_item);
        spinner.setAdapter(spinnerAdapter);

        searchEditText = (EditText) view.findViewById(R.id.searchTitleEditText);

        Button searchButton = (Button) view.findViewById(R.id.search_button);
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checked before each search, so an offline tap shows a dialog instead of starting
                // ReadTask.
                if (ConnectionUtils.isOnline(getActivity())) {

                    search();

                } else {
                    new AlertDialog.Builder(getActivity())
                            .setTitle("No connection")
                            .setMessage("Please connect to internet and try again")
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }).show();
                }
            }
        });

        final EditText dateEditText = (EditText) view.findViewById(R.id.dateEditText);
        // Dates are chosen through the picker dialog, not typed
        dateEditText.setRawInputType(InputType.TYPE_NULL);
        dateEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cleared first, with the range it showed, so cancelling the picker leaves the
                // search without dates.
                dateEditText.setText("");
                startDate = "";
                endDate = "";
                showDatePicker(dateEditText);
            }
        });

        slidingUpPanelLayout = (SlidingUpPanelLayout) view.findViewById(R.id.sliding_layout);
        resultTitleView = (LinearLayout) view.findViewById(R.id.result_title_view);
        resultsInfoTxtView = (TextView) view.findViewById(R.id.result_info_textView);
        archiveResultListView = (ListView) view.findViewById(R.id.archive_results_listView);
        resultCountTxtView = (TextView) view.findViewById(R.id.count_textView);


        // Title colours turn dark as soon as the panel moves and return to white only on collapse.
        slidingUpPanelLayout.setPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
            @Override
            public void onPanelSlide(View panel, float slideOffset) {
                resultTitleView.setBackgroundColor(Color.parseColor("#192433"));
                resultsInfoTxtView.setTextColor(Color.WHITE);
            }

            @Override
            public void onPanelCollapsed(View panel) {
                resultTitleView.setBackgroundColor(Color.parseColor("#ffffff"));
                resultsInfoTxtView.setTextColor(Color.BLACK);
                actionBar.show();
            }

            @Override
            public void onPanelExpanded(View panel) {

                actionBar.hide();
            }

            @Override
            public void onPanelAnchored(View panel) {

            }

            @Override
            public void onPanelHidden(View panel) {

            }
        });

        // Starts hidden; onPostExecute brings it up collapsed only when a search returns rows.
        slidingUpPanelLayout.setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);

        return view;
    }

    /**
     * Builds a two-picker dialog; only OK writes the range into startDate, endDate and the text
     * field.
     */
    public void showDatePicker(final EditText dateEditText) {

        View alertView = getLayoutInflater(null).inflate(R.layout.custom_date_picker, null);

        final DatePicker startDatePicker = (DatePicker) alertView.findViewById(R.id.startDatePicker);
        final DatePicker endDatePicker = (DatePicker) alertView.findViewById(R.id.endDatePicker);

        // Both pickers stop at the current moment, so no future day can be chosen.
        startDatePicker.setMaxDate(new Date().getTime());

        endDatePicker.setMaxDate(new Date().getTime());

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(alertView);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                startYear = String.valueOf(startDatePicker.getYear());
                // DatePicker months count from 0, hence the +1.
                startMonth = String.valueOf(startDatePicker.getMonth() + 1);
                startDay = String.valueOf(startDatePicker.getDayOfMonth());
                endYear = String.valueOf(endDatePicker.getYear());
                endMonth = String.valueOf(endDatePicker.getMonth() + 1);
                endDay = String.valueOf(endDatePicker.getDayOfMonth());

                // Pads to two digits: day 5 becomes "05", and picker month 2 becomes "3" and then
                // "03", which gives "05/03/" followed by the year.
                if (Integer.parseInt(startDay) < 10) {
                    startDay = "0" + startDay;
                }
                if (Integer.parseInt(startMonth) < 10) {
                    startMonth = "0" + startMonth;
                }

                if (Integer.parseInt(endDay) < 10) {
                    endDay = "0" + endDay;
                }
                if (Integer.parseInt(endMonth) < 10) {
                    endMonth = "0" + endMonth;
                }


                // The result has the dd/MM/yyyy shape that is sent as the search range.
                startDate = startDay + "/" + startMonth + "/" + startYear;
                endDate = endDay + "/" + endMonth + "/" + endYear;

                dateEditText.setText(startDate + " - " + endDate);

                dialog.dismiss();
            }
        });
        builder.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builder.create().show();
    }

    /**
     * Reads the selected label and keyword into fields, then starts ReadTask, which reads them,
     * along with startDate and endDate, on its background thread.
     */
    public void search() {

        section = spinner.getSelectedItem().toString();

        // Labels not listed here are sent unchanged.
        if (section.equals("Notifications")) {
            section = "radioNotification";
        } else if (section.equals("Selections")) {
            section = "radioSelection";
        } else if (section.equals("Recommendations")) {
            section = "radioRelease";
        } else if (section.equals("Office Orders")) {
            section = "radioOfficeOrder";
        } else if (section.equals("Advertisements")) {
            section = "radioAdvertisement";
        }
        searchKeyWord = searchEditText.getText().toString();

        new ReadTask().execute(pageUrl);
    }

    /**
     * Each call sets a fresh adapter over the current listViewData; the catch prints the trace of
     * a NullPointerException and carries on.
     */
    private void populateListView() {
        try {

            adapter = new MyListAdapter();
            adapter.notifyDataSetChanged();
            archiveResultListView.setAdapter(adapter);
            archiveResultListView.setOnItemClickListener(new ListItemClickListener());

        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * The list is bound at construction, so results from a later search, held in a new list, need
     * a new adapter, which populateListView supplies.
     */
    private class MyListAdapter extends ArrayAdapter<HashMap<String, String>> {
        public MyListAdapter() {
            super(getActivity(), R.layout.archive_list_item, listViewData);

        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View itemView = convertView;
            // Reuses a recycled row view when one is given and inflates a new one only otherwise.
            if (itemView == null) {
                itemView = getActivity().getLayoutInflater().inflate(R.layout.archive_list_item, parent, false);
                Log.d("SETTING A VIEW...", "YEAH");
            }

            // The count label is refreshed from the list size each time a row is bound; for
            // example, 37 rows show "37 results".
            resultCountTxtView.setText((listViewData.size()) + " results");
            resultCountTxtView.setVisibility(View.VISIBLE);

            TextView notification_no = (TextView) itemView.findViewById(R.id.notification_no_textView);
            // Numbers the rows starting from 1.
            notification_no.setText(position + 1 + "");

            TextView notification = (TextView) itemView.findViewById(R.id.notification_textView);
            notification.setTextColor(Color.BLACK);
            notification.setText(listViewData.get(position).get("notification"));

            TextView date = (TextView) itemView.findViewById(R.id.date_textView);
            date.setText(listViewData.get(position).get("date"));
            date.setTextColor(Color.parseColor("#42a5f5"));

            return itemView;
        }

    }

    private class ListItemClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The index is saved before the dialog opens, because the download code and the
            // permission callback read it later.
            ArchivesFragment.this.position = position;
            final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle("Confirm");
            builder.setMessage("Do you Want to download the file?");
            builder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    if (ConnectionUtils.isOnline(getActivity())) {

                        // Without write permission the request is raised and this tap ends there;
                        // the download then starts from onRequestPermissionsResult if permission
                        // is granted.
                        if (ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                != PackageManager.PERMISSION_GRANTED) {
                            requestPermissions(
                                    new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    MY_PERMISSION_REQUEST_WRITE_TO_EXTERNAL_STORAGE);
                        } else {

                            downloadManager = (DownloadManager) getActivity().getSystemService(Context.DOWNLOAD_SERVICE);
                            // The link is the absolute URL built in onPostExecute.
                            Uri uri = Uri.parse(listViewData.get(ArchivesFragment.this.position).get("link"));
                            DownloadManager.Request request = new DownloadManager.Request(uri);
                            // Keeps the system notification visible while downloading and after
                            // completion.
                            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);

                            try {
                                // The file name comes from the row's date with slashes turned to
                                // dashes, so "05/03/YYYY" becomes "JKSSB_Archive05-03-YYYY.pdf" in
                                // the public Downloads folder.
                                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "JKSSB_Archive" +
                                        listViewData.get(ArchivesFragment.this.position).get("date").replace("/", "-") + ".pdf");
                                myDownloadReference = downloadManager.enqueue(request);
                                Toast.makeText(getActivity(), "Downloading file..", Toast.LENGTH_LONG).show();
                            } catch (IllegalStateException e) {
                                Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
                            }
                        }
                    } else {
                        Toast.makeText(getActivity(), "No internet connection.", Toast.LENGTH_LONG).show();
                    }
                    // Dismissed on every path, including when offline or waiting for permission.
                    dialog.dismiss();
                }

            });

            builder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            builder.create().show();
        }


    }


    /**
     * Acts only on this fragment's request code and only when the first result is a grant; a
     * denial downloads nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSION_REQUEST_WRITE_TO_EXTERNAL_STORAGE: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    downloadManager = (DownloadManager) getActivity().getSystemService(Context.DOWNLOAD_SERVICE);
                    // Uses the index saved by the click listener, so listViewData must still hold
                    // that row.
                    Uri uri = Uri.parse(listViewData.get(position).get("link"));
                    DownloadManager.Request request = new DownloadManager.Request(uri);
                    request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);

                    try {
                        // Repeats the download steps from the click listener.
                        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "JKSSB_Archive" +
                                listViewData.get(position).get("date").replace("/", "-") + ".pdf");
                        myDownloadReference = downloadManager.enqueue(request);
                        Toast.makeText(getActivity(), "Downloading file..", Toast.LENGTH_LONG).show();
                    } catch (IllegalStateException e) {
                        Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
                    }
                }
            }
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        // The dialog may still be showing if ReadTask has not finished.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    /**
     * Posts the search and returns the raw response, or null when the form data could not be
     * fetched. lessrecords stays true unless more than 100 records are reported, and count stays 0
     * when the count label is empty.
     */
    private class ReadTask extends AsyncTask<String, Void, String> {
        RequestUtil requestUtil;
        Document doc;
        Boolean lessrecords = true;
        int count = 0;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage("Fetching data, please Wait...");
            progressDialog.setIndeterminate(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            // Cancelable, so the dialog can be dismissed by the user while the task keeps running;
            // onPostExecute dismisses it again either way.
            progressDialog.setCancelable(true);
            progressDialog.show();
        }

        @Override
        protected String doInBackground(String... params) {
            // Stays empty if fetching the form data throws, which skips every post and leaves
            // response null.
            HashMap<String, String> map = new HashMap<>();
            try {
                Parse parse = new Parse();
                // The map holds the cookie and the hidden form fields that each post below sends
                // back.
                map = parse.getValidationData(pageUrl);
            } catch (IOException e) {
                e.printStackTrace();
            }
            Log.d("REQUEST URL", params[0]);
            String response = null;

            if (!map.isEmpty()) {
                Log.d("COOKIE", "" + map.get("COOKIE"));
                Log.d("VIEWSTATE", map.get("__VIEWSTATE"));
                Log.d("EVENTVALIDATION", map.get("__EVENTVALIDATION"));
                Log.d("PREVIOUSPAGE", map.get("__PREVIOUSPAGE"));
                Log.d("VIEWSTATEGENERATOR", map.get("__VIEWSTATEGENERATOR"));


                requestUtil = new RequestUtil();
                // The first post asks for a page of 10 rows.
                Map<String, String> postData = requestUtil.getPostArgs10results(map, section, searchKeyWord, startDate, endDate);
                response = requestUtil.Post(map, postData, params[0]);

                Log.d("IST RESPONCE", response);
                doc = Jsoup.parse(response);
                Elements size = doc.select("span#ContentPlaceHolder1_lblRecordCount");


                if (!size.text().equals("")) {
                    // Takes the first run of digits in the label, so "Records found: 57" gives 57.
                    Matcher matcher = Pattern.compile("\\d+").matcher(size.text());
                    matcher.find();
                    count = Integer.parseInt(matcher.group());
                }

                // 11 to 100 records trigger a second post for up to 100 rows; 10 or fewer keep the
                // first response; above 100, onPostExecute ignores the response.
                if (count > 10 && count <= 100) {

                    // The view state and event validation for the second post are cut from the
                    // pipe-delimited text of the first response, not taken from the map built from
                    // the first page fetch.
                    Pattern VIEWSTATE = Pattern.compile("VIEWSTATE\\|(.*?)\\|8\\|hiddenField");
                    Pattern EVENTVALIDATION = Pattern.compile("EVENTVALIDATION\\|(.*?)\\|0\\|");

                    Matcher viewStateMatcher = VIEWSTATE.matcher(response);
                    Matcher eventValidMatcher = EVENTVALIDATION.matcher(response);

                    String viewstate = "";
                    String eventvalidation = "";

                    // The loop keeps the last pair found; if either pattern finds nothing, both
                    // values stay empty.
                    while (viewStateMatcher.find() && eventValidMatcher.find()) {
                        viewstate = viewStateMatcher.group(1);
                        eventvalidation = eventValidMatcher.group(1);
                    }

                    Map<String, String> postData100 = requestUtil.getPostArgs100results(map, viewstate, eventvalidation, section,
                            searchKeyWord, startDate, endDate);
                    response = requestUtil.Post(map, postData100, params[0]);

                } else if (count > 100) {
                    // Marks the result as too large; onPostExecute then shows a toast and no rows.
                    lessrecords = false;
                }

            }
            return response;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            Elements errorLabel = null;

            // A new list on every run, so earlier results never mix with these.
            listViewData = new ArrayList<>();

            if (lessrecords) {

                if (result != null) {
                    doc = Jsoup.parse(result);
                    // The error label, whose text is shown when no results table came back.
                    errorLabel = doc.select("#ContentPlaceHolder1_lblError");
                    Element tableView;

                    try {
                        // get(0) throws IndexOutOfBoundsException when the page has no results
                        // table, and the catch then shows the page's error text.
                        tableView = doc.select("table[class=search]").get(0);
                        if (tableView != null) {
                            Elements rows = tableView.select("tr");
                            // Starts at 1 to skip the header row. Each row needs a link and at
                            // least three cells; otherwise the same exception stops the loop, and
                            // the rows added so far are kept.
                            for (int i = 1; i < rows.size(); i++) {
                                HashMap<String, String> list = new HashMap<>();
                                Element row = rows.get(i);
                                Elements cols = row.select("td");
                                Element hyperLink = row.select("a[href]").get(0);

                                list.put("notification", cols.get(1).text());
                                // The leading "../.." of each href is replaced with the site root,
                                // so the download receives an absolute URL.
                                list.put("link", hyperLink.attr("href").replace("../..", "http://www.jkssb.nic.in"));
                                list.put("date", cols.get(2).text());

                                listViewData.add(list);
                            }
                        }
                    } catch (IndexOutOfBoundsException e) {
                        Toast.makeText(getContext(), errorLabel.text(), Toast.LENGTH_LONG).show();
                    }
                }

            } else {
                Toast.makeText(getContext(), "Too many records! Please refine your search.", Toast.LENGTH_LONG).show();
            }

            // Any rows, even a partial set, bring the panel up collapsed; with none, the list and
            // count are cleared and the panel is hidden.
            if (!listViewData.isEmpty()) {
                populateListView();
                slidingUpPanelLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
            } else {
                archiveResultListView.setAdapter(null);
                resultCountTxtView.setText("");
                slidingUpPanelLayout.setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);
                // Only a null result, when no answer came, reports a connection failure.
                if (result == null) {
                    Toast.makeText(getContext(), "Failed to connect to server. Please try again", Toast.LENGTH_LONG).show();
                }
            }
            // Dismissed here on every path.
            progressDialog.dismiss();
        }
    }
}
