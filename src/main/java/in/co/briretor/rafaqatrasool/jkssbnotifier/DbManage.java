/*
 * Keeps four SQLite tables of identical shape (notification text, link, status, sent_status,
 * read_status, received_date) and merges freshly fetched lists into them. A caller builds DbManage
 * with a Context, calls open to get a writable database through the nested SQLiteOpenHelper, and
 * then uses the data methods, which all go through the single sqLiteDatabase field; close releases
 * the helper. updateDb compares incoming links with stored ones and, when new links appear,
 * rebuilds the table with new rows flagged no and surviving old rows copied back. getNotifications
 * and updateSentStatus then pick out and mark unsent rows, while getData, updateReadStatus and
 * getNotificationsCount serve display and counting.
 */
package in.co.briretor.rafaqatrasool.jkssbnotifier;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;

public class DbManage {

    //tables
    private static final String NOTIFICATIONS_TABLE="notifications";
    /**
     * Every table name here is also passed in by callers as the TABLE argument of the public
     * methods, and updateSentStatus() touches all four.
     */
    private static final String SELECTIONS_TABLE="selections";
    private static final String RELEASE_RECOMMENDATION_TABLE="releaseRecommendations";
    private static final String OFFICE_ORDERS_TABLE="officeOrders";

    //cols
    public static final String COLUMN_ROWID="id";
    /**
     * Keys of the HashMaps passed in and returned match these column names, so liveData maps must
     * use "notification" and "link" as keys.
     */
    public static final String COLUMN_NOTIFICATION="notification";
    public static final String COLUMN_LINK="link";
    public static final String COLUMN_STATUS="status"; //new status
    public static final String COLUMN_SENT_STATUS="sent_status"; //server push status
    public static final String COLUMN_READ_STATUS="read_status";//read status
    public static final String COLUMN_RECEIVED_DATE="received_date";

    //db
    private static final String DATABASE_NAME="JKSSBnotifier";
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade, which drops and recreates every
     * table, so all stored rows are lost on a version bump.
     */
    private static final int DATABASE_VERSION=2;
    /**
     * Null until open() runs; every data method dereferences it, so open() must be called first.
     */
    private SQLiteDatabase sqLiteDatabase;
    private DbHelper helper;
    private Context context;


    //notifs
    /*  ROW IDs are SET TO NULL, SO THAT THE COLUMN IS AUTO ASSIGNED*/

    /*

    STATUS CONVENTIONS:
    no -  means new
    yes - means old

    SENT STATUS CONVENTION:
    yes - means notif has already been sent to user
    no - means notif NOT sent yet

     */

    public DbManage(Context context){

        this.context=context;

    }

    public void open() throws SQLException {
        helper=new DbHelper(context);
        // getWritableDatabase creates the file and runs onCreate on first use, or onUpgrade when
        // the stored version is lower than DATABASE_VERSION.
        sqLiteDatabase=helper.getWritableDatabase();
    }

    public void close(){

        // Closing the helper closes the database it handed out, so sqLiteDatabase must not be used
        // afterwards without calling open() again.
        helper.close();
    }

    private static class DbHelper extends SQLiteOpenHelper{

        public DbHelper(Context context){

            super(context,DATABASE_NAME,null,DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // The id column is an INTEGER PRIMARY KEY, so inserting a null id lets SQLite assign
            // the next rowid, one above the current maximum.
            db.execSQL("CREATE TABLE "+NOTIFICATIONS_TABLE+" (id integer primary key , notification string, link string, status string, sent_status string,read_status string,received_date integer)");
            db.execSQL("CREATE TABLE "+OFFICE_ORDERS_TABLE+" (id integer primary key , notification string, link string, status string, sent_status string,read_status string,received_date integer)");
            db.execSQL("CREATE TABLE "+RELEASE_RECOMMENDATION_TABLE+" (id integer primary key , notification string, link string, status string, sent_status string,read_status string,received_date integer)");
            db.execSQL("CREATE TABLE "+SELECTIONS_TABLE+" (id integer primary key , notification string, link string, status string, sent_status string,read_status string,received_date integer)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // No migration is attempted: whatever oldVersion is, all four tables are dropped
            // before onCreate rebuilds them empty.
            db.execSQL("DROP TABLE IF EXISTS "+NOTIFICATIONS_TABLE);
            db.execSQL("DROP TABLE IF EXISTS "+OFFICE_ORDERS_TABLE);
            db.execSQL("DROP TABLE IF EXISTS "+RELEASE_RECOMMENDATION_TABLE);
            db.execSQL("DROP TABLE IF EXISTS "+SELECTIONS_TABLE);
            onCreate(db);
        }
    }

    /**
     * Merges liveData into TABLE by link. Example: stored links A,B,C and live links B,C,D give
     * the new set {D}; the table is cleared, D is inserted as new, unsent and unread, then B and C
     * are copied back from the saved device rows while A is left out. If every live link is
     * already stored, the table is not touched at all.
     */
    public void updateDb(String TABLE,ArrayList<HashMap<String,String>> liveData) { //insert new entries into the db

        ArrayList<HashMap<String, String>> deviceData = new ArrayList<>();
        HashSet<String> deviceDataSet = new HashSet<>();
        HashSet<String> liveDataSet = new HashSet<>();

        String[] col = new String[]{
                COLUMN_NOTIFICATION,
                COLUMN_LINK,
                COLUMN_STATUS,
                COLUMN_SENT_STATUS,
                COLUMN_READ_STATUS,
                COLUMN_RECEIVED_DATE
        };
        // Reads every row up front because the table may be cleared below, and deviceData is the
        // only copy of the old rows kept for re-insertion.
        Cursor cursor = sqLiteDatabase.query(TABLE, col, null, null, null, null, null);
        Log.d("CURSOR COUNT", String.valueOf(cursor.getCount()));

        /* If there are no entries in db, insert all*/
        if (cursor.getCount() == 0) {
            // On an empty table every live entry is stored as old, sent and read, so a first fill
            // leaves no rows with sent_status no for getNotifications to return.
            cursor.close();
            for (int i = 0; i < liveData.size(); i++) {
                ContentValues contentValues = new ContentValues();

                contentValues.putNull(COLUMN_ROWID);
                contentValues.put(COLUMN_NOTIFICATION, liveData.get(i).get(COLUMN_NOTIFICATION));
                contentValues.put(COLUMN_LINK, liveData.get(i).get(COLUMN_LINK));
                contentValues.put(COLUMN_STATUS, "yes"); //old
                contentValues.put(COLUMN_SENT_STATUS, "yes");//already sent
                contentValues.put(COLUMN_READ_STATUS, "yes");//already read
                contentValues.put(COLUMN_RECEIVED_DATE, new java.util.Date().getTime());// current time in miliseconds
                sqLiteDatabase.insert(TABLE, null, contentValues);
                Log.d("updating db first tym", liveData.get(i).get(COLUMN_NOTIFICATION));
            }
        }

         /* There are entries in db, so */
        else {

                 /* Copy cursor data into device ArrayList and a separate device Set*/
            while (cursor.moveToNext()) {

                HashMap<String, String> temp = new HashMap<>();
                temp.put(COLUMN_NOTIFICATION, cursor.getString(cursor.getColumnIndex(COLUMN_NOTIFICATION)));
                temp.put(COLUMN_LINK, cursor.getString(cursor.getColumnIndex(COLUMN_LINK)));
                temp.put(COLUMN_STATUS, cursor.getString(cursor.getColumnIndex(COLUMN_STATUS)));
                temp.put(COLUMN_SENT_STATUS, cursor.getString(cursor.getColumnIndex(COLUMN_SENT_STATUS)));
                temp.put(COLUMN_READ_STATUS, cursor.getString(cursor.getColumnIndex(COLUMN_READ_STATUS)));
                temp.put(COLUMN_RECEIVED_DATE, cursor.getString(cursor.getColumnIndex(COLUMN_RECEIVED_DATE)));
                // deviceDataSet holds only links; comparisons throughout are by link, never by
                // notification text.
                deviceDataSet.add(cursor.getString(cursor.getColumnIndex(COLUMN_LINK)));
                deviceData.add(temp);
            }
            cursor.close();
             /* Make liveDATA Set*/
            for (int j = 0; j < liveData.size(); j++) {
                liveDataSet.add(liveData.get(j).get("link"));
            }


    /* Check whether liveData Set contains any new links which are not in device Set. */
            liveDataSet.removeAll(deviceDataSet); //now livedata set holds the UNIQUE values not in device
            int recCount = 0;
            /* If there are new UNIQUE entries, clear database and copy the received data */

            if (!liveDataSet.isEmpty()) {
                //clear all rows of the table
                sqLiteDatabase.delete(TABLE, null, null);

                for (int j = 0; j < liveData.size(); j++) {

                    // The loop walks liveData rather than the set, so new entries keep the order
                    // of the fetched list, and a new link that appears twice in liveData is
                    // inserted twice.
                    if (liveDataSet.contains(liveData.get(j).get("link"))) { // Entry is unique, insert into db
                        ContentValues contentValues = new ContentValues(); // Create new content values to store the contents
                        contentValues.putNull(COLUMN_ROWID);

                        contentValues.put(COLUMN_NOTIFICATION, liveData.get(j).get(COLUMN_NOTIFICATION));
                        contentValues.put(COLUMN_LINK, liveData.get(j).get(COLUMN_LINK));
                        contentValues.put(COLUMN_STATUS, "no"); //new
                        contentValues.put(COLUMN_SENT_STATUS, "no");//not sent
                        contentValues.put(COLUMN_READ_STATUS, "no");//not read
                        contentValues.put(COLUMN_RECEIVED_DATE, new java.util.Date().getTime());// current time in miliseconds
                        sqLiteDatabase.insert(TABLE, null, contentValues);
                        // recCount counts inserted new rows; it stays 0 whenever liveDataSet was
                        // empty, which skips the re-insert step below.
                        recCount++;
                    }

                }
            }

    /* If new received data is not same as copy data on device, re-insert the old device entries still present in the received data */
            if (recCount > 0) {
                // liveDataSet was cut down to new links only, so it is rebuilt with every live
                // link before finding which device links have gone stale.
                liveDataSet.clear();
                for (int j = 0; j < liveData.size(); j++) {
                    liveDataSet.add(liveData.get(j).get("link"));
                }

                deviceDataSet.removeAll(liveDataSet); //now device set holds the links no longer in the received data

                for (int j = 0; j < deviceData.size(); j++) {
                    // When no stored link dropped out of the live data, every saved device row is
                    // written back.
                    if (deviceDataSet.isEmpty()) {
                            /* No stale links, every device entry is kept */
                        if (deviceDataSet.isEmpty()) {
                            ContentValues contentValues = new ContentValues(); // Create new content values to store the contents
                            contentValues.putNull(COLUMN_ROWID);
                            contentValues.put(COLUMN_NOTIFICATION, deviceData.get(j).get(COLUMN_NOTIFICATION));
                            contentValues.put(COLUMN_LINK, deviceData.get(j).get(COLUMN_LINK));

                            // Re-inserted rows keep their original received_date, so the 48-hour
                            // window in isNew is measured from when the entry was first stored,
                            // not from this rebuild.
                            if (isNew(Long.valueOf(deviceData.get(j).get(COLUMN_RECEIVED_DATE)))) { //still recent, keep as new, i.e status=no
                                contentValues.put(COLUMN_STATUS, "no");

                            } else {
                                contentValues.put(COLUMN_STATUS, "yes");
                            }

                            // Old rows are always written back as already sent, so only the rows
                            // inserted above as new are picked up by
                            // getNotifications("no","no",...).
                            contentValues.put(COLUMN_SENT_STATUS, "yes");
                            contentValues.put(COLUMN_READ_STATUS, deviceData.get(j).get(COLUMN_READ_STATUS));
                            contentValues.put(COLUMN_RECEIVED_DATE, Long.valueOf(deviceData.get(j).get(COLUMN_RECEIVED_DATE)));
                            sqLiteDatabase.insert(TABLE, null, contentValues);

                        }

                    } else {
                            /* If the stale set doesn't contain the link, the link is still live, and should be added */
                            if (!deviceDataSet.contains(deviceData.get(j).get(COLUMN_LINK))) {
                                // Re-inserted old rows are added after the new ones, so they
                                // receive higher row ids than the new entries within the rebuilt
                                // table.
                                ContentValues contentValues = new ContentValues(); // Create new content values to store the contents

                                contentValues.putNull(COLUMN_ROWID);
                                contentValues.put(COLUMN_NOTIFICATION, deviceData.get(j).get(COLUMN_NOTIFICATION));
                                contentValues.put(COLUMN_LINK, deviceData.get(j).get(COLUMN_LINK));

                                if (isNew(Long.valueOf(deviceData.get(j).get(COLUMN_RECEIVED_DATE)))) { //still recent, keep as new, i.e status=no
                                    contentValues.put(COLUMN_STATUS, "no");

                                } else {
                                    contentValues.put(COLUMN_STATUS, "yes");
                                }
                                contentValues.put(COLUMN_SENT_STATUS, "yes");
                                contentValues.put(COLUMN_READ_STATUS, deviceData.get(j).get(COLUMN_READ_STATUS));

                                contentValues.put(COLUMN_RECEIVED_DATE, Long.valueOf(deviceData.get(j).get(COLUMN_RECEIVED_DATE)));
                                sqLiteDatabase.insert(TABLE, null, contentValues);

                            }
                    }
                }
            }
        }
    }

    /**
     * Returns every row of TABLE as string maps; received_date comes back as the decimal string of
     * its millisecond value, which updateDb parses with Long.valueOf. An empty table yields an
     * empty list because isAfterLast is true right after moveToFirst fails.
     */
    public ArrayList<HashMap<String,String>> getData(String TABLE){
        ArrayList<HashMap<String,String>> data=new ArrayList<>();

        String [] col={
                COLUMN_ROWID,
                COLUMN_NOTIFICATION,
                COLUMN_LINK,
                COLUMN_STATUS,
                COLUMN_SENT_STATUS,
                COLUMN_READ_STATUS,
                COLUMN_RECEIVED_DATE
        };
        Cursor cursor=sqLiteDatabase.query(TABLE,col,null,null,null,null,null);

        int iID=cursor.getColumnIndex(COLUMN_ROWID);
        int iNotification=cursor.getColumnIndex(COLUMN_NOTIFICATION);
        int iLink=cursor.getColumnIndex(COLUMN_LINK);
        int iStatus=cursor.getColumnIndex(COLUMN_STATUS);
        int iSentStatus=cursor.getColumnIndex(COLUMN_SENT_STATUS);
        int iReadStatus=cursor.getColumnIndex(COLUMN_READ_STATUS);
        int iReceivedDate=cursor.getColumnIndex(COLUMN_RECEIVED_DATE);

        for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()){ //retrieve all rows until last

            HashMap<String,String> notifications = new HashMap<>();

            notifications.put(COLUMN_ROWID,cursor.getString(iID));
            notifications.put(COLUMN_NOTIFICATION,cursor.getString(iNotification));
            notifications.put(COLUMN_LINK,cursor.getString(iLink));
            notifications.put(COLUMN_STATUS,cursor.getString(iStatus));
            notifications.put(COLUMN_SENT_STATUS,cursor.getString(iSentStatus));
            notifications.put(COLUMN_READ_STATUS,cursor.getString(iReadStatus));
            notifications.put(COLUMN_RECEIVED_DATE,cursor.getString(iReceivedDate));

            data.add(notifications);
        }
        cursor.close();
        return data;
    }

    /**
     * Selects rows whose status and sent_status equal the given values, for example "no","no" for
     * entries that are new and not yet pushed, returning only id, notification and link.
     */
    public ArrayList<HashMap<String,String>> getNotifications(String status, String sentStatus, String TABLE){

        ArrayList<HashMap<String,String>> data=new ArrayList<>();
        String selectionClause=COLUMN_STATUS+" =? AND "+COLUMN_SENT_STATUS+" =?";
        String []selectionArgs={status,sentStatus};
        String [] col={
                COLUMN_ROWID,
                COLUMN_NOTIFICATION,
                COLUMN_LINK
        };
        // The values are bound through selectionArgs, so status strings are matched literally and
        // not spliced into the SQL.
        Cursor cursor=sqLiteDatabase.query(TABLE,col,selectionClause,selectionArgs,null,null,null);

        int iID=cursor.getColumnIndex(COLUMN_ROWID);
        int iNotification=cursor.getColumnIndex(COLUMN_NOTIFICATION);
        int iLink=cursor.getColumnIndex(COLUMN_LINK);

        for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()){ //retrieve all rows until last

            HashMap<String,String> notifications = new HashMap<>();

            notifications.put(COLUMN_ROWID,cursor.getString(iID));
            notifications.put(COLUMN_NOTIFICATION,cursor.getString(iNotification));
            notifications.put(COLUMN_LINK,cursor.getString(iLink));

            data.add(notifications);
        }
        cursor.close();
        return data;
    }

    /**
     * Marks every unsent row in all four tables as sent; call it after the user has been shown the
     * rows from getNotifications, or they will be returned again.
     */
    public void updateSentStatus(){
        ContentValues contentValues=new ContentValues();
        contentValues.put(COLUMN_SENT_STATUS, "yes");
        String selection=COLUMN_SENT_STATUS+"=?"; //WHERE sent_status='no' ie, those not sent to user as notif yet
        String [] selectionArgs={"no"};
        sqLiteDatabase.update(NOTIFICATIONS_TABLE,contentValues,selection,selectionArgs);
        sqLiteDatabase.update(SELECTIONS_TABLE,contentValues,selection,selectionArgs);
        sqLiteDatabase.update(RELEASE_RECOMMENDATION_TABLE,contentValues,selection,selectionArgs);
        sqLiteDatabase.update(OFFICE_ORDERS_TABLE,contentValues,selection,selectionArgs);
    }
    /**
     * Same as the no-argument version but limited to one table, leaving unsent rows in the other
     * tables untouched.
     */
    public void updateSentStatus(String TABLE){
        ContentValues contentValues=new ContentValues();
        contentValues.put(COLUMN_SENT_STATUS, "yes");
        String selection=COLUMN_SENT_STATUS+"=?"; //WHERE sent_status='no' ie, those not sent to user as notif yet
        String [] selectionArgs={"no"};
        sqLiteDatabase.update(TABLE,contentValues,selection,selectionArgs);
    }

    /**
     * rowID is the id string as returned by getData or getNotifications; a value matching no row
     * leaves the table unchanged.
     */
    public void updateReadStatus(String TABLE, String rowID){
    ContentValues cV=new ContentValues();
    cV.put(COLUMN_READ_STATUS,"yes");
        String where=COLUMN_ROWID+"=?";
        String []whereArgs={rowID};
    sqLiteDatabase.update(TABLE,cV,where,whereArgs);
    }

    /**
     * Counts rows whose read_status equals the status argument (for example "no" for unread) by
     * stepping through the cursor, and returns 0 for an empty match.
     */
    public int getNotificationsCount(String status, String TABLE){

        ArrayList<HashMap<String,String>> data=new ArrayList<>();
        String selectionClause=COLUMN_READ_STATUS+" =?";
        String []selectionArgs={status};
        String [] col={
                COLUMN_ROWID,
                COLUMN_NOTIFICATION,
                COLUMN_LINK
        };
        Cursor cursor=sqLiteDatabase.query(TABLE,col,selectionClause,selectionArgs,null,null,null);
        cursor.moveToFirst();
        int count=0;

        for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()){ //count all rows until last

            count++;
        }
        cursor.close();
        return count;
    }

    /**
     * Treats a notice as new when at most 48 whole hours have passed since noticeTime, a
     * millisecond epoch value like the one stored in received_date.
     */
    public boolean isNew(long noticeTime){

        long in = new java.util.Date().getTime(); //current system time
        // Integer division truncates: 48 h 59 min gives 48 and counts as new, 49 h 0 min gives 49
        // and does not; a noticeTime in the future gives a negative value and also counts as new.
        long hours = (in - noticeTime) / (1000 * 60 * 60); //diff in hours between notif time and system time

        if(hours<=48) { // 48 hrs or less
            Log.d("TIME_DIFF_CHCK","NEW notice, time diff in hrs: "+hours+" hrs");
            return true;
        }
        return false;
    }



}
