/*
 * Shows one stored notification, writes its read flag to the database, and lets the user download
 * its linked file as a PDF or share it as text. onCreate reads the notification map from the
 * launching intent and formats its received_date. Both are kept in fields that the download,
 * permission and share handlers reuse later. A download goes through a confirmation dialog, a
 * network check and, when needed, a storage permission request. The file is queued either in the
 * dialog or in onRequestPermissionsResult. The receiver is registered only between onResume and
 * onPause; it matches completion broadcasts against the stored download id and reports the result
 * in a toast or a snackbar.
 */
package in.co.briretor.rafaqatrasool.jkssbnotifier;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.sql.SQLException;
import java.text.DateFormat;
import java.util.HashMap;
import java.util.Locale;

public class NotificationDetailActivity extends AppCompatActivity {
    /**
     * Id returned by DownloadManager.enqueue for the latest download, compared against every
     * completion broadcast. Each new download overwrites it, so only the most recent one is
     * reported.
     */
    private long myDownloadReference;
    /**
     * Set only when a download is queued; both the receiver and the snackbar action use it to
     * query that download.
     */
    private DownloadManager downloadManager;
    CoordinatorLayout coordinatorLayout;
    private AdView adView1, adView2;
    /**
     * Notification row passed in by the caller; this class reads its received_date, notification,
     * id and link keys.
     */
    HashMap<String, String> hm;
    /**
     * Request code that ties the permission result back to the pending download in
     * onRequestPermissionsResult.
     */
    private final int MY_PERMISSION_REQUEST_WRITE_TO_EXTERNAL_STORAGE=1;
    /**
     * Locale-formatted received time; it is shown on screen and reused to build the downloaded
     * file's name.
     */
    String dateString="";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification_detail);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        TextView notificationText = (TextView) findViewById(R.id.notification_text);
        TextView dateTimeText = (TextView) findViewById(R.id.notification_date_time);

        //-----------------------AD------------------------------------------------
        adView1 = (AdView) findViewById(R.id.adView1);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView1.loadAd(adRequest);

        Intent intent=getIntent();
        // The extra must be a HashMap, as NotificationsFragment.selectItem supplies it.
        // received_date must hold epoch milliseconds in decimal, or Long.valueOf throws
        // NumberFormatException and the activity fails to start.
        hm=(HashMap<String, String>) intent.getSerializableExtra("data");
        String dateTime = hm.get("received_date");
        long timeStamp = Long.valueOf(dateTime);
        DateFormat shortDateFormat = DateFormat.getDateTimeInstance
                (DateFormat.SHORT, DateFormat.SHORT, Locale.getDefault());
        // format(Object) treats the Long as epoch milliseconds; under a US locale the short style
        // gives text such as 3/15/17 2:30 PM.
        dateString = shortDateFormat.format(timeStamp);

        notificationText.setText(hm.get("notification"));
        dateTimeText.setText(dateString);

        //---------------------updating db for readStatus---------------------------------
        DbManage db = new DbManage(this);
        try {
            db.open();
            // The table name and row id come from the same caller, so the read flag goes to the
            // table the row was listed from. A SQLException is only logged, and the finally block
            // closes the connection either way.
            String table_name=intent.getStringExtra("table_name");
            db.updateReadStatus(table_name,hm.get("id"));
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            db.close();
        }

        coordinatorLayout = (CoordinatorLayout) findViewById(R.id.coordinator_layout);
        // The action bar exists at this point because setSupportActionBar ran near the top of
        // onCreate.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    private BroadcastReceiver downloadCompleteReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // -1 is the fallback when the broadcast carries no id; broadcasts for any other
            // download do not match and are ignored.
            long reference = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);

            if (myDownloadReference == reference) {
                // Look up the status of our download
                DownloadManager.Query query = new DownloadManager.Query();
                query.setFilterById(reference);
                // Filtering by id gives at most one row. If the download has been removed, the
                // cursor is empty, nothing is shown, and the cursor is still closed below.
                Cursor c = downloadManager.query(query);
                String reason="";
                String status="";
                if (c.moveToFirst()) {
                    int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
                    int status_code = c.getInt(columnIndex);

                    int reason_column = c.getColumnIndex(DownloadManager.COLUMN_REASON);
                    int reason_code = c.getInt(reason_column);

                    // Only the paused, failed and pending statuses set status. Success shows its
                    // own snackbar and leaves status empty, and any other code falls to default,
                    // so neither of those produces a toast. A reason code not listed leaves reason
                    // empty.
                    switch (status_code) {
                        case DownloadManager.STATUS_PAUSED:
                            status="DOWNLOAD PAUSED";
                            switch (reason_code) {
                                case DownloadManager.PAUSED_QUEUED_FOR_WIFI:
                                    reason="PAUSED_QUEUED_FOR_WIFI";
                                    break;
                                case DownloadManager.PAUSED_WAITING_FOR_NETWORK:
                                    reason="PAUSED_WAITING_FOR_NETWORK";
                                    break;
                                case DownloadManager.PAUSED_WAITING_TO_RETRY:
                                    reason="PAUSED_WAITING_TO_RETRY";
                                    break;
                                case DownloadManager.PAUSED_UNKNOWN:
                                    reason="PAUSED_UNKNOWN";
                                    break;
                            }
                            break;
                        case DownloadManager.STATUS_SUCCESSFUL:

                            // LENGTH_INDEFINITE keeps the snackbar up until it is dismissed or
                            // replaced, so the View action stays available.
                            Snackbar.make(coordinatorLayout, "Download complete"
                                    , Snackbar.LENGTH_INDEFINITE)
                                    .setAction("View", new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            Intent viewDownloadIntent = new Intent(Intent.ACTION_VIEW);
                                            // reference here equals myDownloadReference because of
                                            // the check above. The type is always given as
                                            // application/pdf, whatever the file actually holds.
                                            viewDownloadIntent.setDataAndType(downloadManager.getUriForDownloadedFile(reference)
                                                    , "application/pdf");
                                            // NO_HISTORY keeps the viewer activity off the back
                                            // stack once the user leaves it.
                                            viewDownloadIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                                            // The read grant is added to the flag set on the
                                            // previous line.
                                            viewDownloadIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                                            // With no app that handles PDFs, startActivity throws
                                            // ActivityNotFoundException, which becomes a short
                                            // toast.
                                            try{
                                                startActivity(viewDownloadIntent);
                                            }catch (ActivityNotFoundException e){
                                                Log.e("IR","error"+e.getMessage());
                                                Toast.makeText(NotificationDetailActivity.this, "No PDF reader installed",
                                                        Toast.LENGTH_SHORT).show();
                                            }
                                        }
                                    })
                                    .setActionTextColor(Color.GREEN)
                                    .show();

                            break;
                        case DownloadManager.STATUS_FAILED:
                            status="DOWNLOAD_FAILED";
                            switch (reason_code) {
                                case DownloadManager.ERROR_CANNOT_RESUME:
                                    reason="ERROR_CANNOT_RESUME";
                                    break;
                                case DownloadManager.ERROR_DEVICE_NOT_FOUND:
                                    reason="ERROR_DEVICE_NOT_FOUND";
                                    break;
                                case DownloadManager.ERROR_FILE_ERROR:
                                    reason="ERROR_FILE_ERROR";
                                    break;
                                case DownloadManager.ERROR_HTTP_DATA_ERROR:
                                    reason="ERROR_HTTP_DATA_ERROR";
                                    break;
                                case DownloadManager.ERROR_INSUFFICIENT_SPACE:
                                    reason="ERROR_INSUFFICIENT_SPACE";
                                    break;
                                case DownloadManager.ERROR_TOO_MANY_REDIRECTS:
                                    reason="ERROR_TOO_MANY_REDIRECTS";
                                    break;
                                case DownloadManager.ERROR_UNHANDLED_HTTP_CODE:
                                    reason="ERROR_UNHANDLED_HTTP_CODE";
                                    break;
                                case DownloadManager.ERROR_UNKNOWN:
                                    reason="ERROR_UNKNOWN";
                                    break;
                            }
                            break;
                        case DownloadManager.STATUS_PENDING:
                            status="DOWNLOAD PENDING";
                            break;
                        default:

                    }
                    // Example: a download that failed for lack of space shows DOWNLOAD_FAILED on
                    // one line and ERROR_INSUFFICIENT_SPACE on the next.
                    if(!status.equals(""))
                        Toast.makeText(NotificationDetailActivity.this,status+"\n"+reason,
                                Toast.LENGTH_LONG).show();
                }
                c.close();
            }
        }
    };

    /**
     * The View argument is not read. Nothing is downloaded until the user taps YES; tapping NO
     * only closes the dialog.
     */
    public void downloadFile(View view) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

        alertDialog.setTitle("Confirm");
        alertDialog.setMessage("Do you Want to download the file?");
        alertDialog.setPositiveButton("YES", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // When offline, the dialog closes with a toast and no permission is requested.
                if (ConnectionUtils.isOnline(NotificationDetailActivity.this)) {
                            // If the write permission is missing, only the request is made here.
                            // The download starts from onRequestPermissionsResult once the
                            // permission is granted, without the user tapping again.
                            if (ContextCompat.checkSelfPermission(NotificationDetailActivity.this,
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                    != PackageManager.PERMISSION_GRANTED) {

                                ActivityCompat.requestPermissions(NotificationDetailActivity.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        MY_PERMISSION_REQUEST_WRITE_TO_EXTERNAL_STORAGE);
                            } else {
                                downloadManager = (DownloadManager)getSystemService(Context.DOWNLOAD_SERVICE);
                                DownloadManager.Request request = new
                                        DownloadManager.Request(Uri.parse(hm.get("link")));
                                // VISIBILITY_VISIBLE shows the system progress notification while
                                // the transfer runs.
                                request.setNotificationVisibility(DownloadManager.Request
                                        .VISIBILITY_VISIBLE);
                                try {
                                    // The file name is dateString with slashes and colons replaced
                                    // by hyphens, since a slash would act as a path separator;
                                    // 3/15/17 2:30 PM becomes JKSSB_3-15-17 2-30 PM.pdf.
                                    // setDestinationInExternalPublicDir throws
                                    // IllegalStateException when the public Downloads directory
                                    // cannot be used, and the catch shows its message.
                                    request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS,
                                            "JKSSB_" + dateString.replace("/", "-").replace(":", "-") + ".pdf");
                                    // enqueue returns at once; the transfer runs in the system
                                    // download service and ends with the broadcast handled above.
                                    myDownloadReference = downloadManager.enqueue(request);
                                    Toast.makeText(NotificationDetailActivity.this, "Downloading file..", Toast.LENGTH_LONG).show();
                                }catch (IllegalStateException e){
                                    Toast.makeText(NotificationDetailActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();
                                }
                            }



                } else {
                    Toast.makeText(NotificationDetailActivity.this, "No internet connection.", Toast.LENGTH_LONG).show();
                }
                // Reached in every YES case, including offline and while the permission prompt is
                // showing.
                dialog.dismiss();
            }
        });
        alertDialog.setNegativeButton("NO", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        alertDialog.create().show();
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            // A denial or a cancelled request starts no download and shows no message.
            case MY_PERMISSION_REQUEST_WRITE_TO_EXTERNAL_STORAGE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // Builds the request as downloadFile does, with the same file name and error
                    // handling, so both paths name and track the download alike.
                    downloadManager = (DownloadManager)getSystemService(Context.DOWNLOAD_SERVICE);
                    DownloadManager.Request request = new DownloadManager.Request(Uri.parse(hm.get("link")));
                    request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
                        try{
                            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS,
                                    "JKSSB_"+dateString.replace("/","-").replace(":","-")+".pdf");
                            myDownloadReference = downloadManager.enqueue(request);
                            Toast.makeText(NotificationDetailActivity.this, "Downloading file..", Toast.LENGTH_LONG).show();
                        }catch (IllegalStateException e){
                            Toast.makeText(NotificationDetailActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();
                        }


                }
                return;
            }

        }
    }

    /**
     * Shares the notification text, its link and a fixed app line as plain text. createChooser
     * shows the app picker every time, even when a default share target is set.
     */
    public void shareNotification(View view) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        String notification=hm.get("notification");
        String link=hm.get("link");
        shareIntent.putExtra(Intent.EXTRA_TEXT, notification+"\nLink: "+link+"\nSent Via: JKSSB Notifier\nDownload App\nLink: link.example/app");

        startActivity(Intent.createChooser(shareIntent, "Share Notification via"));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered only while the activity is resumed; a download that ends while the activity
        // is paused or gone gets no toast or snackbar here.
        registerReceiver(downloadCompleteReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with the registration in onResume; unregistering a receiver that is not registered
        // would throw IllegalArgumentException.
        unregisterReceiver(downloadCompleteReceiver);
    }
}
