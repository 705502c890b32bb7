/*
 * Downloads files into Downloads/browserdown and lists each download as a row in this tab.
 * onCreateView inflates the layout and keeps downloadList. downloadFile uses that list and
 * getLayoutInflater, so it can only run after the view exists, and it must run on the main thread
 * because it adds a row. downloadFile builds the request headers, picks the file name and adds the
 * row, then starts a worker thread. The worker uses open and copy to write one answer, or a
 * playlist's segments joined in order, and reaches the row only through post.
 */
package com.solnovio.browserdown.fragments;

import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.solnovio.browserdown.Helper;
import com.solnovio.browserdown.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The Download tab: each downloadFile call becomes a row with the file's name and a progress bar,
 * and the file is saved into Downloads/browserdown, where the gallery reads it.
 */
public class SmsFragment extends Fragment {
    /**
     * The container that gets one row per downloadFile call; it is null until onCreateView has
     * run.
     */
    LinearLayout downloadList;

    public SmsFragment() {
        // Required empty public constructor
    }

    public static SmsFragment newInstance() {
        return new SmsFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_sms, container, false);
        downloadList = view.findViewById(R.id.downloadList);
        return view;
    }

    /**
     * header is "referer=<referer>;useragent=<user agent>" or empty. An .m3u8 address is a
     * playlist whose segments are joined into one .ts file. An empty saveName keeps the address's
     * file name.
     */
    public void downloadFile(final String url, String saveName, String header, String cookie) {
        // A LinkedHashMap keeps insertion order, so open sets Referer, User-Agent, then Cookie in
        // that order on every request, playlist segments included.
        final Map<String, String> headers = new LinkedHashMap<>();
        // Both headers are parsed only when header starts with "referer=" and contains
        // ";useragent=": "referer=R;useragent=UA" gives Referer "R" and User-Agent "UA". Any other
        // value, null included, adds neither.
        int userAgentAt = header == null ? -1 : header.indexOf(";useragent=");
        if (userAgentAt >= 0 && header.startsWith("referer=")) {
            headers.put("Referer", header.substring("referer=".length(), userAgentAt));
            headers.put("User-Agent", header.substring(userAgentAt + ";useragent=".length()));
        }
        // A null or empty cookie adds no Cookie header.
        if (cookie != null && !cookie.isEmpty()) headers.put("Cookie", cookie);

        // The extension comes from the address's last segment with query and fragment dropped.
        // "list.m3u8?x=1" gives "m3u8", so the file is saved as .ts because its segments are
        // appended into one file.
        String urlExt = Helper.fileExt(url);
        final boolean playlist = urlExt.equals("m3u8");
        String ext = playlist ? "ts" : urlExt;
        // saveName must not be null. When it is empty, the last segment without query, fragment
        // and its last extension is used: ".../a/Clip.720.mp4?t=1" gives "Clip.720", which is
        // saved as "Clip.720.mp4".
        if (saveName.isEmpty()) {
            String fileName = url.replaceAll("[?#].*", "");
            saveName = fileName.substring(fileName.lastIndexOf('/') + 1).replaceAll("\\.[^.]*$", "");
        }
        File directory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "browserdown");
        directory.mkdirs();
        // An address with no extension saves under the bare name. An existing file with the same
        // name is overwritten by the FileOutputStream below.
        final File file = new File(directory, ext.isEmpty() ? saveName : saveName + "." + ext);

        // The row is built and added on the calling thread. name and progress are captured as
        // finals so the worker can post updates to them.
        View row = getLayoutInflater().inflate(R.layout.download_row, downloadList, false);
        final TextView name = row.findViewById(R.id.downloadName);
        final ProgressBar progress = row.findViewById(R.id.downloadProgress);
        name.setText(file.getName());
        downloadList.addView(row);

        // Each call gets its own thread for network and file work, and views are touched only
        // through post.
        new Thread() {
            public void run() {
                String result = "done";
                // try-with-resources closes the file before the final text is posted, whether the
                // download succeeded or failed.
                try (OutputStream out = new FileOutputStream(file)) {
                    if (playlist) {
                        List<URL> segments = new ArrayList<>();
                        URL playlistUrl = new URL(url);
                        // The playlist is read as UTF-8 text through the same headers as every
                        // other request.
                        BufferedReader reader = new BufferedReader(new InputStreamReader(open(playlistUrl, headers).getInputStream(), "UTF-8"));
                        for (String line; (line = reader.readLine()) != null; ) {
                            // Blank lines and "#" tag lines are skipped. Each other line is
                            // resolved against the playlist's address, so "seg1.ts" next to
                            // ".../v/list.m3u8" becomes ".../v/seg1.ts".
                            if (!line.trim().isEmpty() && !line.startsWith("#")) segments.add(new URL(playlistUrl, line.trim()));
                        }
                        reader.close();
                        // Segments are fetched one after another into the one output in playlist
                        // order. The bar moves once per finished segment, so 3 segments give 100/3
                        // = 33, 200/3 = 66, then 100.
                        for (int i = 0; i < segments.size(); i++) {
                            copy(open(segments.get(i), headers), out, null);
                            showProgress(progress, (i + 1) * 100 / segments.size());
                        }
                    } else {
                        // A single file passes its bar to copy, which moves it by bytes received.
                        copy(open(new URL(url), headers), out, progress);
                    }
                } catch (Exception e) {
                    // Any exception, including an error answer from getInputStream, deletes the
                    // partial file and marks the row failed.
                    Log.d("entrv", "download failed: " + url, e);
                    file.delete();
                    result = "failed";
                }
                // The row's name becomes the file name plus the result, e.g. "Clip.720.mp4 done".
                final String text = file.getName() + " " + result;
                name.post(new Runnable() {
                    @Override
                    public void run() {
                        name.setText(text);
                    }
                });
            }
        }.start();
    }

    /** Its getInputStream throws for an error answer. */
    private static HttpURLConnection open(URL url, Map<String, String> headers) throws Exception {
        // Only request headers are set here; method and timeouts stay at HttpURLConnection's
        // defaults.
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        for (Map.Entry<String, String> header : headers.entrySet()) {
            connection.setRequestProperty(header.getKey(), header.getValue());
        }
        return connection;
    }

    /**
     * Copies the answer into out; with a progress bar, the bar follows the bytes.
     */
    private static void copy(HttpURLConnection connection, OutputStream out, ProgressBar progress) throws Exception {
        // getContentLength is -1 when the length is unknown; total > 0 is then false and copy
        // never moves the bar.
        long total = connection.getContentLength();
        long done = 0;
        int shown = 0;
        byte[] buffer = new byte[8192];
        try (InputStream in = connection.getInputStream()) {
            for (int read; (read = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, read);
                done += read;
                // Only a change of the percentage reaches the main thread.
                if (progress != null && total > 0 && done * 100 / total != shown) {
                    // Integer division floors: 8192 of 200000 bytes gives 819200 / 200000 = 4, and
                    // the next post comes only when the floored value changes.
                    shown = (int) (done * 100 / total);
                    showProgress(progress, shown);
                }
            }
        }
    }

    /**
     * The worker threads may not touch the bar directly, so setProgress is queued on the main
     * thread through the view's post.
     */
    private static void showProgress(final ProgressBar progress, final int percent) {
        progress.post(new Runnable() {
            @Override
            public void run() {
                progress.setProgress(percent);
            }
        });
    }
}
