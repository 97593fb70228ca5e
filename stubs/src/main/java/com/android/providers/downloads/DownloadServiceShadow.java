/*
 * Starts each download at once on a new thread, makes a single attempt and never reports
 * STATUS_PAUSED, unlike the real download service, which waits for the network and retries.
 */
package com.android.providers.downloads;

import android.app.DownloadManager;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the device's download service: a Robolectric shadow of DownloadManager, registered
 * in robolectric.properties, that fetches each request's http(s) URL with HttpURLConnection on its
 * own thread into the request's destination file, keeps a row for it and announces the end with
 * ACTION_DOWNLOAD_COMPLETE.
 */
@Implements(DownloadManager.class)
public class DownloadServiceShadow
{
    private static final String[] COLUMNS = {
            DownloadManager.COLUMN_ID, DownloadManager.COLUMN_URI, DownloadManager.COLUMN_TITLE,
            DownloadManager.COLUMN_DESCRIPTION, DownloadManager.COLUMN_STATUS, DownloadManager.COLUMN_REASON,
            DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR, DownloadManager.COLUMN_TOTAL_SIZE_BYTES,
            DownloadManager.COLUMN_LOCAL_URI};
    private static final int STATUS = 4, REASON = 5, BYTES = 6, TOTAL = 7, LOCAL_URI = 8;

    private static final Map<Long, Object[]> rows = new LinkedHashMap<Long, Object[]>();
    private static long nextId = 1;

    @Resetter
    public static void reset()
    {
        synchronized (rows)
        {
            rows.clear();
        }
    }

    @Implementation
    protected long enqueue(DownloadManager.Request request)
    {
        ShadowDownloadManager.ShadowRequest shadow = Shadow.extract(request);
        final Object[] row = {0L, shadow.getUri().toString(), String.valueOf(shadow.getTitle()),
                String.valueOf(shadow.getDescription()), DownloadManager.STATUS_PENDING, 0, 0L, -1L,
                shadow.getDestination().toString()};
        synchronized (rows)
        {
            row[0] = nextId++;
            rows.put((Long) row[0], row);
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                fetch(row);
            }
        }).start();
        return (Long) row[0];
    }

    private static void fetch(Object[] row)
    {
        int status = DownloadManager.STATUS_SUCCESSFUL;
        int reason = 0;
        try
        {
            HttpURLConnection connection = (HttpURLConnection) new URL((String) row[1]).openConnection();
            int code = connection.getResponseCode();
            if (code >= 400)
            {
                status = DownloadManager.STATUS_FAILED;
                reason = code;
            }
            else
            {
                set(row, STATUS, DownloadManager.STATUS_RUNNING);
                set(row, TOTAL, connection.getContentLengthLong());
                File file = new File(Uri.parse((String) row[LOCAL_URI]).getPath());
                file.getParentFile().mkdirs();
                InputStream in = connection.getInputStream();
                OutputStream out = new FileOutputStream(file);
                byte[] buffer = new byte[8192];
                long done = 0;
                int len;
                while ((len = in.read(buffer)) > 0)
                {
                    out.write(buffer, 0, len);
                    done += len;
                    set(row, BYTES, done);
                }
                out.close();
                in.close();
                set(row, TOTAL, done);
            }
            connection.disconnect();
        }
        catch (IOException ex)
        {
            status = DownloadManager.STATUS_FAILED;
            reason = DownloadManager.ERROR_HTTP_DATA_ERROR;
        }
        set(row, REASON, reason);
        set(row, STATUS, status);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, (Long) row[0]));
    }

    private static void set(Object[] row, int column, Object value)
    {
        synchronized (rows)
        {
            row[column] = value;
        }
    }

    @Implementation
    protected Cursor query(DownloadManager.Query query)
    {
        long[] ids = ((ShadowDownloadManager.ShadowQuery) Shadow.extract(query)).getIds();
        // The cursor has only these nine columns, while the real DownloadManager query also
        // returns others, for example COLUMN_MEDIA_TYPE and COLUMN_LAST_MODIFIED_TIMESTAMP.
        MatrixCursor cursor = new MatrixCursor(COLUMNS);
        synchronized (rows)
        {
            for (Object[] row : rows.values())
            {
                boolean asked = ids == null;
                for (int i = 0; !asked && i < ids.length; i++)
                {
                    asked = ids[i] == (Long) row[0];
                }
                if (asked)
                {
                    cursor.addRow(row.clone());
                }
            }
        }
        return cursor;
    }

    /**
     * Removes only the rows; the real DownloadManager also deletes each download's partial or
     * complete file.
     */
    @Implementation
    protected int remove(long... ids)
    {
        int removed = 0;
        synchronized (rows)
        {
            for (long id : ids)
            {
                removed += rows.remove(id) != null ? 1 : 0;
            }
        }
        return removed;
    }

    @Implementation
    protected ParcelFileDescriptor openDownloadedFile(long id) throws FileNotFoundException
    {
        Object[] row;
        synchronized (rows)
        {
            row = rows.get(id);
        }
        if (row == null || !Integer.valueOf(DownloadManager.STATUS_SUCCESSFUL).equals(row[STATUS]))
        {
            throw new FileNotFoundException("no downloaded file for id " + id);
        }
        return ParcelFileDescriptor.open(new File(Uri.parse((String) row[LOCAL_URI]).getPath()),
                ParcelFileDescriptor.MODE_READ_ONLY);
    }
}
