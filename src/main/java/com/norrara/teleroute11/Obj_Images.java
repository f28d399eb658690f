package com.norrara.teleroute11;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Pictures waiting in the Images table to be sent to the server. uri holds the file:// address of
 * the picture's scaled-down JPEG; the row and that file are removed once the server has it.
 */
public class Obj_Images {

    private Context appContext;

    public SQLiteDatabase db;
    public Util_DB sql;

    /**
     * 0 means no row is loaded; otherwise it holds that row's tr_img_id.
     */
    public Integer data_id = 0;
    public String uri = "";
    public String img_unique_id = "0";
    public String tme_in = "";

    public Obj_Images(Context appContext) {
        this.appContext = appContext;
    }

    public void openDB(){
        sql = Util_DB.getInstance(appContext);
        db = sql.openDatabase();
    }

    // Drops old Images table and recreates
    public void rebuildImgTable(){
        openDB();
        try {
            // Every stored unsent picture row is lost; the files stay in the Pictures folder.
            db.execSQL("DROP TABLE IF EXISTS Images");
            db.execSQL(sql.IMAGES_TABLE_CREATE);
        } catch (SQLiteException e) { Log.e("TR", "SQL Error", e); }
    }

    public long getNumberOfUnsent(){
        // returns the number of pictures stored in the local SQLite DB

        openDB();
        long count = 0;

        String qry = "SELECT COUNT(*) AS unsent " +
                "         FROM Images ";
        try {
            Cursor curSrc = db.rawQuery(qry, null);
            if (curSrc != null) {
                if (curSrc.getCount() > 0) {
                    curSrc.moveToFirst();
                    count = curSrc.getLong(curSrc.getColumnIndex("unsent"));
                }
                curSrc.close();
            }
        } catch (SQLiteException e) { Log.e("TR", "SQL Error", e); }

        return count;
    }

    public void sendSavedImages(){
        // Sends the stored pictures, oldest first, on the calling thread

        Util_Lib lib = new Util_Lib(appContext);
        loadNextImage();

        // Stops on an empty table, without a connection allowed for pictures, or at the first
        // failed send; the failed row is retried on the next call rather than looped on.
        while (data_id > 0 && lib.isConnectedImages() && sendImage() && deleteImage()) {
            loadNextImage();
        }
    }

    protected void loadNextImage(){
        // fills object with the oldest picture stored in the SQLite DB if it exists

        openDB();
        // An empty table or a swallowed SQLiteException leaves data_id 0, which means nothing to
        // send.
        this.data_id = 0;

        String qry = "SELECT * " +
                "         FROM Images " +
                "     ORDER BY tr_img_id " +
                "        LIMIT 1 ";
        try {
            Cursor curSrc = db.rawQuery(qry, null);
            if (curSrc != null) {
                if (curSrc.getCount() > 0) {
                    curSrc.moveToFirst();
                    this.data_id = curSrc.getInt(curSrc.getColumnIndex("tr_img_id"));
                    this.uri = curSrc.getString(curSrc.getColumnIndex("uri"));
                    this.img_unique_id = curSrc.getString(curSrc.getColumnIndex("img_unique_id"));
                    this.tme_in = curSrc.getString(curSrc.getColumnIndex("tme_in"));
                }
                curSrc.close();
            }
        } catch (SQLiteException e) { Log.e("TR", "SQL Error", e); }
    }

    /**
     * Posts the loaded picture. True on HTTP 200, and also when its file is gone, as such a row has
     * nothing left to send; false on any other answer or an IOException.
     */
    protected boolean sendImage(){
        File file = new File(Uri.parse(this.uri).getPath());
        if (!file.exists()) {
            return true;
        }

        try {
            byte[] bytes = new byte[(int) file.length()];
            DataInputStream in = new DataInputStream(new FileInputStream(file));
            try { in.readFully(bytes); } finally { in.close(); }

            URL url = new URL(TRApp.getTRUrl());
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            // Read timeout 10 s, connect timeout 15 s.
            conn.setReadTimeout(10000 /* milliseconds */);
            conn.setConnectTimeout(15000 /* milliseconds */);
            conn.setRequestMethod("POST");
            conn.setDoInput(true);
            conn.setDoOutput(true);

            // The JPEG goes base64-encoded without line breaks in img.
            String query = new Uri.Builder()
                    .appendQueryParameter("action", "put")
                    .appendQueryParameter("type", "image")
                    .appendQueryParameter("img_unique_id", this.img_unique_id)
                    .appendQueryParameter("tme_in", this.tme_in)
                    .appendQueryParameter("img", Base64.encodeToString(bytes, Base64.NO_WRAP))
                    .build().getEncodedQuery();

            OutputStream os = conn.getOutputStream();
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
            writer.write(query);
            writer.flush();
            writer.close();
            os.close();
            conn.connect();
            int responseCode = conn.getResponseCode();
            conn.disconnect();

            return responseCode == HttpURLConnection.HTTP_OK;
        } catch (IOException e) {
            Log.e("TR", "No Connection");
            return false;
        }
    }

    /**
     * Deletes the loaded row, matched by its tr_img_id, then its file. False when no row was
     * deleted, which ends a drain.
     */
    protected boolean deleteImage(){
        int deleted = 0;
        try {
            openDB();
            deleted = db.delete("Images", "tr_img_id = ?", new String[] { this.data_id.toString() });
        } catch (SQLiteException e) { Log.e("TR", "SQL Error", e); }

        if (deleted > 0) {
            new File(Uri.parse(this.uri).getPath()).delete();
        }
        return deleted > 0;
    }
}
