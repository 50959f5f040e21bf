/*
 * Keeps captured chat messages, media file paths and per-name times in a local SQLite database,
 * data.db, using the tables WhatsApp, WhatsAppFile and dataShow. saveMessage handles each incoming
 * message keyed by TAG: a new tag is inserted, and a known tag that arrives with different text
 * marks the stored row as deleted and notifies the application. The read methods turn rows into
 * Discussion or FileItem objects, newest first, and give the first row of each day a day label.
 * countUnseenMessages counts deleted rows newer than the dataShow time written through
 * saveFileEntry.
 */
package com.obvonix.whatsapp.recover.database;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.format.DateFormat;
import android.text.format.DateUtils;

import com.obvonix.whatsapp.recover.R;
import com.obvonix.whatsapp.recover.application.RecoverApplication;

import java.util.ArrayList;

public class DatabaseHelper extends SQLiteOpenHelper {


    public DatabaseHelper(Context context) {
        // Version 1; raising it makes SQLiteOpenHelper run onUpgrade, which drops all three
        // tables.
        super(context, "data.db", null, 1);
    }

    private static String formatDate(long time) {
        // This serves both as the shown date and as the day key for spotting day changes, because
        // two timestamps on the same calendar day give the same string.
        return DateFormat.format("dd/MM/yyyy", time).toString();
    }

    public ArrayList<Discussion> getMessages() {
        try {
            ArrayList<Discussion> lstMessage = new ArrayList<>();
            SQLiteDatabase sqLiteDatabase = getWritableDatabase();
            // GROUP BY NAME yields one row per stored name. Columns are read by position in
            // onCreate order: 1 NAME, 2 MESSAGE, 3 TIME, 5 DELETED.
            Cursor cursor = sqLiteDatabase.rawQuery("select * from WhatsApp Group by NAME ORDER BY TIME DESC  ", null);
            while (cursor.moveToNext()) {
                String name = cursor.getString(1);
                String message = cursor.getString(2);
                long timestamp = cursor.getLong(3);
                long deleted = cursor.getLong(5);
                // For names with "@", the second "@"-separated part is kept, so "bob@team" is
                // listed as "team".
                if (name.contains("@")) {
                    String[] nameArray = name.split("@");
                    name = nameArray[1];
                }
                lstMessage.add(new Discussion(name, message, timestamp,deleted,""));
            }
            cursor.close();
            sqLiteDatabase.close();
            return lstMessage;
        } catch (NullPointerException e) {
            return null;
        }
    }

    public ArrayList<FileItem> getFiles(Activity activity) {
        try {
            ArrayList<FileItem> lstFile = new ArrayList<>();
            SQLiteDatabase sqLiteDatabase = getWritableDatabase();
            Cursor cursor = sqLiteDatabase.rawQuery("select * from WhatsAppFile ORDER BY TIME DESC", null);
            // Holds the day of the last labeled row. Rows come newest first, so each label lands
            // on the newest row of its day: files at 10:00 today, 08:00 today and on an earlier
            // day get "today", "" and that day's dd/MM/yyyy.
            String lastDate = "";
            while (cursor.moveToNext()) {
                long id = cursor.getLong(0);
                String name = cursor.getString(1);

                long timestamp = cursor.getLong(2);
                String currentDate = formatDate(timestamp);
                String date;
                if (!lastDate.equals("") && lastDate.equals(currentDate)) {
                    date = "";
                } else {
                    if (DateUtils.isToday(timestamp)) {
                        date = activity.getResources().getString(R.string.today);
                        lastDate = currentDate;
                    } else if (DateUtils.isToday(timestamp + DateUtils.DAY_IN_MILLIS)) {
                        date = activity.getResources().getString(R.string.yesterday);
                        lastDate = currentDate;
                    } else {
                        date = currentDate;
                        lastDate = date;
                    }
                }
                lstFile.add(new FileItem(id, name, timestamp, date));
            }
            cursor.close();
            sqLiteDatabase.close();
            return lstFile;
        } catch (NullPointerException e) {
            return null;
        }
    }

    /**
     * With deletedOnly, only rows whose DELETED is 1 are returned.
     */
    public ArrayList<Discussion> getMessagesForContact(Activity activity, String localContactName, boolean deletedOnly) {
        try {
            ArrayList<Discussion> lstMessage = new ArrayList<>();
            SQLiteDatabase sqLiteDatabase = getWritableDatabase();
            Cursor cursor = sqLiteDatabase.rawQuery("select * from WhatsApp WHERE NAME = ? ORDER BY TIME DESC", new String[]{String.valueOf(localContactName)});
            String lastDate = "";
            while (cursor.moveToNext()) {
                long id = cursor.getLong(0);
                String name = cursor.getString(1);
                String message = cursor.getString(2);
                long timestamp = cursor.getLong(3);
                long deleted = cursor.getLong(5);
                // Skipped rows are dropped before the date logic, so day labels are placed only
                // among the rows that are returned.
                if (deletedOnly == true && deleted!=1)
                    continue;
                String currentDate = formatDate(timestamp);
                String date;
                if (!lastDate.equals("") && lastDate.equals(currentDate)) {
                    date = "";
                } else {
                    if (DateUtils.isToday(timestamp)) {
                        date = activity.getResources().getString(R.string.today);
                        lastDate = currentDate;
                    } else if (DateUtils.isToday(timestamp + DateUtils.DAY_IN_MILLIS)) {
                        date = activity.getResources().getString(R.string.yesterday);
                        lastDate = currentDate;
                    } else {
                        date = currentDate;
                        lastDate = date;
                    }
                }
                // Column 6 is FULLNAME, the raw name that MessageAdapter splits to show a group
                // sender.
                lstMessage.add(new Discussion(id, name, message, timestamp,deleted, date,cursor.getString(6)));
            }
            cursor.close();
            sqLiteDatabase.close();
            return lstMessage;
        } catch (NullPointerException e) {
            return null;
        }
    }

    /**
     * timeStamp is stored as TAG, which is UNIQUE and identifies one message, while time becomes
     * TIME.
     */
    public void saveMessage(Context context, long timeStamp, String name, String message, long time, String fullName) {
        SQLiteDatabase sqLiteDatabase = getWritableDatabase();
        boolean result = false;
        boolean already_exists = false;
        String lastMessage = "";
        RecoverApplication application = (RecoverApplication) context;

        // At most one row can match, because TAG is UNIQUE.
        Cursor cursor = sqLiteDatabase.rawQuery("select * from WhatsApp WHERE  TAG = '" + timeStamp + "'", null);

        while (cursor.moveToNext()) {
            lastMessage = cursor.getString(2);
            long deleted = cursor.getLong(5);
            // The same text again, or a row that is already flagged, counts as known and changes
            // nothing.
            if (message.equals(lastMessage) || deleted!=0) {
                already_exists = true;

            } else {
                // Same tag with a different text: the stored message is marked as deleted
                ContentValues contentValues = new ContentValues();
                contentValues.put("DELETED", 1);
                contentValues.put("TIME", time);

                // For example, tag 42 stored as "hello" and arriving again with other text gets
                // DELETED 1 and the new TIME. MESSAGE stays "hello", which is the text passed to
                // setDeletedMessage.
                sqLiteDatabase.update("WhatsApp", contentValues, "TAG= ?", new String[]{Long.toString(timeStamp)});
                result = true;
                already_exists = true;
                break;
            }
        }
        cursor.close();
        if (already_exists) {
            // Only the path that marks a row deleted sends events; a repeat of known text stays
            // silent.
            if (result) {
                application.setDeletedMessage(name, lastMessage);
                application.sendEvent("showNotification");
                application.sendEvent("refresh");
            }
        } else {

                ContentValues contentValues = new ContentValues();
                contentValues.put("NAME", name);
                contentValues.put("MESSAGE", message);
                contentValues.put("TIME", time);
                contentValues.put("TAG", timeStamp);
                contentValues.put("DELETED", 0);
                contentValues.put("FULLNAME", fullName);

                // insert returns -1 on failure, which ends the method without sending refresh.
                long id = sqLiteDatabase.insert("WhatsApp", null, contentValues);
                if (id == -1) {
                    return;
                }

                application.sendEvent("refresh");
                cursor.close();
                sqLiteDatabase.close();

        }

    }

    /**
     * With isFile true, a media path is added to WhatsAppFile. With isFile false, a TIME is
     * recorded for a name in dataShow, and countUnseenMessages uses that TIME as its cutoff.
     */
    public void saveFileEntry(Context context, String path, long time, boolean isFile) {
        SQLiteDatabase sqLiteDatabase = getWritableDatabase();
        long result;
        ContentValues contentValues = new ContentValues();
        contentValues.put("NAME", path);
        contentValues.put("TIME", time);
        if (isFile) {
            result = sqLiteDatabase.insert("WhatsAppFile", null, contentValues);
            RecoverApplication application = (RecoverApplication) context;
            // refreshMedia is sent whether or not the insert succeeded.
            application.sendEvent("refreshMedia");
        } else {
            // dataShow keeps a single TIME per NAME
            Cursor cursor = sqLiteDatabase.rawQuery("select * from dataShow WHERE  NAME = ?", new String[]{String.valueOf(path)});
            if (cursor.getCount() > 0) {
                ContentValues contentValuesUpdate = new ContentValues();
                contentValuesUpdate.put("TIME", time);
                sqLiteDatabase.update("dataShow", contentValuesUpdate, "NAME= ?", new String[]{path});
                // The update path sets -1, so it ends at the same early return as a failed insert.
                result = -1;
            } else {
                result = sqLiteDatabase.insert("dataShow", null, contentValues);
            }
            cursor.close();
        }

        if (result == -1) {
            return;
        }
        sqLiteDatabase.close();
    }

    public void deleteMessage(Discussion discussion) {
        SQLiteDatabase sqLiteDatabase = getWritableDatabase();
        // A row is removed only when both its id and its NAME match the Discussion.
        sqLiteDatabase.delete("WhatsApp", "id = ? AND NAME = ?", new String[]{String.valueOf(discussion.getId()), String.valueOf(discussion.getName())});
        sqLiteDatabase.close();
    }
    public void deleteMessagesByName(String localContactName) {
        SQLiteDatabase sqLiteDatabase = getWritableDatabase();
        sqLiteDatabase.delete("WhatsApp", "NAME = ?", new String[]{String.valueOf(localContactName)});
        sqLiteDatabase.close();
    }
    /**
     * Counts rows for the name that have DELETED 1 and a TIME strictly after the name's dataShow
     * TIME. With a cutoff of 1000 and deleted rows at 900 and 1500, the count is 1. With no
     * dataShow row, the cutoff stays 0.
     */
    public int countUnseenMessages(String localContactName) {
        SQLiteDatabase sqLiteDatabase = getWritableDatabase();
        Cursor cu = sqLiteDatabase.rawQuery("select * from dataShow WHERE NAME = ?", new String[]{String.valueOf(localContactName)});
        long lastSeen = 0;
        if(cu!=null){
            while (cu.moveToNext()) {
                // Column 2 is TIME; if several rows match, the last one read wins.
                lastSeen = cu.getLong(2);
            }
        }
        if(cu!=null) cu.close();

        Cursor c = sqLiteDatabase.rawQuery("select * from WhatsApp WHERE NAME = ?", new String[]{String.valueOf(localContactName)});
        int cp = 0;
        if(c!=null){
            while (c.moveToNext()) {
                long deleted = c.getLong(5);
                long timestamp = c.getLong(3);
                if(deleted==1 && timestamp>lastSeen) cp++;
            }
        }
        if(c!=null) c.close();
        sqLiteDatabase.close();

        return cp;
    }

    public void deleteFile(long id) {
        SQLiteDatabase sqLiteDatabase = getWritableDatabase();
        // Removes only the database row; this method does not touch the file at the stored path.
        sqLiteDatabase.delete("WhatsAppFile", "id ='" + id + "'", null);
        sqLiteDatabase.close();
    }

    public void deleteAllFiles(){
        SQLiteDatabase sqLiteDatabase = getWritableDatabase();
        // A null where clause deletes every row of WhatsAppFile.
        sqLiteDatabase.delete("WhatsAppFile", null,null);
        sqLiteDatabase.close();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // This column order fixes the positions that the cursor reads above: 0 id, 1 NAME, 2
        // MESSAGE, 3 TIME, 4 TAG, 5 DELETED, 6 FULLNAME. Inserting a column would shift them.
        db.execSQL("create table WhatsApp (id INTEGER PRIMARY KEY AUTOINCREMENT ,NAME TEXT,MESSAGE TEXT, TIME INTEGER, TAG INTEGER UNIQUE, DELETED INTEGER,FULLNAME TEXT )");
        db.execSQL("create table WhatsAppFile (id INTEGER PRIMARY KEY AUTOINCREMENT ,NAME TEXT, TIME INTEGER )");
        db.execSQL("create table dataShow (id INTEGER PRIMARY KEY AUTOINCREMENT ,NAME TEXT, TIME INTEGER )");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Every upgrade discards all stored messages, file entries and times before the tables are
        // created again.
        db.execSQL("DROP TABLE IF EXISTS WhatsApp");
        db.execSQL("DROP TABLE IF EXISTS WhatsAppFile");
        db.execSQL("DROP TABLE IF EXISTS dataShow");
        onCreate(db);
    }
}
