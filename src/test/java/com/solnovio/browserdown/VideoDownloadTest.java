/*
 * Robolectric tests that drive the download flow from a finished page load to files on disk.
 * Before each test, a LocalSite HTTP server is filled with pages, media, subtitles and an HLS
 * playlist, and VideoInfoServer is started on a free port that the "api_url" preference is pointed
 * at. Each test fires onPageFinished, waits for the lookup, then checks or clicks the bottom
 * sheet. It then polls the download list until a row reports its end, and reads the result from
 * the Downloads/browserdown folder. Both servers are stopped after each test.
 */
package com.solnovio.browserdown;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;

import videoinfo.VideoInfoServer;

@RunWith(RobolectricTestRunner.class)
public class VideoDownloadTest {
    LocalSite site;
    HttpServer videoInfo;
    MainActivity activity;
    /**
     * Folder where waitFor and failedDownloadLeavesNoFile look for finished files.
     */
    final File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "browserdown");

    @Before
    public void startServers() throws Exception {
        site = new LocalSite();
        // Two sources sized 360 and 720, and subtitle tracks en and ko. Only v720.mp4 and ko.vtt
        // are served, because the download test picks the second entry of each spinner.
        site.put("/clip.html", "<title>Clip</title><video poster=\"p.jpg\"><source src=\"v360.mp4\" size=\"360\">"
                + "<source src=\"v720.mp4\" size=\"720\"><track kind=\"subtitles\" srclang=\"en\" src=\"en.vtt\">"
                + "<track kind=\"captions\" srclang=\"ko\" src=\"ko.vtt\"></video>");
        site.put("/v720.mp4", "video 720");
        site.put("/ko.vtt", "WEBVTT\n");
        site.put("/live.html", "<title>Live</title><video src=\"hls/live.m3u8\" height=\"480\"></video>");
        // One segment is relative and one is root-absolute; both resolve to /hls/, so the joined
        // file reads "first-second".
        site.put("/hls/live.m3u8", "#EXTM3U\n#EXTINF:1,\nseg0.ts\n#EXTINF:1,\n/hls/seg1.ts\n#EXT-X-ENDLIST\n");
        site.put("/hls/seg0.ts", "first-");
        site.put("/hls/seg1.ts", "second");
        // Port 0 lets the system pick a free port; the real one is read back from getAddress for
        // api_url.
        videoInfo = VideoInfoServer.start(0);
        activity = MainActivityTest.start(true);
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putString("api_url", "http://127.0.0.1:" + videoInfo.getAddress().getPort() + "/django/").apply();
    }

    @After
    public void stopServers() {
        site.server.stop(0);
        videoInfo.stop(0);
    }

    /** The host's part: the page at url finished loading; then waits for callApi's answer. */
    BottomDialogFragment pageFinished(String url) throws Exception {
        WebView web = activity.homeFragment.mWebView;
        web.loadUrl(url);
        // Robolectric's WebView loads nothing, so the test calls the registered client's
        // onPageFinished itself.
        shadowOf(web).getWebViewClient().onPageFinished(web, url);
        // Polls the private startCallApi flag every 50 ms, at most 200 times (about 10 s), while
        // it is true. If the flag is already false, no wait happens.
        for (int i = 0; i < 200 && Boolean.TRUE.equals(get(activity.homeFragment, "startCallApi")); i++) Thread.sleep(50);
        // Runs the UI work posted by the lookup so that the sheet is added. If no fragment has the
        // tag, the result is null, which failedLookupOpensNoSheet relies on.
        ShadowLooper.idleMainLooper();
        return (BottomDialogFragment) activity.getSupportFragmentManager().findFragmentByTag(BottomDialogFragment.TAG);
    }

    /**
     * getDeclaredField only finds fields declared on the object's own class, not on its
     * superclasses.
     */
    static Object get(Object object, String field) throws Exception {
        java.lang.reflect.Field f = object.getClass().getDeclaredField(field);
        f.setAccessible(true);
        return f.get(object);
    }

    /**
     * Renders each adapter row and reads its text, so tests compare what the user would see. Each
     * row view must be a TextView.
     */
    static String[] shown(Spinner spinner) {
        String[] rows = new String[spinner.getAdapter().getCount()];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = ((TextView) spinner.getAdapter().getView(i, null, spinner)).getText().toString();
        }
        return rows;
    }

    /**
     * Each pass idles the main looper so that posted progress updates reach the rows. A row is
     * matched by the prefix name plus a space. The first matching row must already read "<name>
     * done" at progress 100, or the assertion fails on that pass.
     */
    File waitFor(String name) throws Exception {
        File file = new File(folder, name);
        ViewGroup rows = activity.findViewById(R.id.downloadList);
        for (int i = 0; i < 200; i++) {
            ShadowLooper.idleMainLooper();
            for (int r = 0; r < rows.getChildCount(); r++) {
                String text = ((TextView) rows.getChildAt(r).findViewById(R.id.downloadName)).getText().toString();
                if (text.startsWith(name + " ")) {
                    assertEquals(name + " done", text);
                    assertEquals(100, ((ProgressBar) rows.getChildAt(r).findViewById(R.id.downloadProgress)).getProgress());
                    return file;
                }
            }
            Thread.sleep(50);
        }
        // Reached after about 10 s with no row for the name.
        throw new AssertionError("no end for " + name);
    }

    @Test
    public void pageFinishedOpensSheetWithFormatsByHeightAndSubtitles() throws Exception {
        BottomDialogFragment sheet = pageFinished(site.url("/clip.html"));
        View view = sheet.getView();
        // Formats are listed by height in source order, and subtitles by srclang.
        assertArrayEquals(new String[] {"360", "720"}, shown(view.findViewById(R.id.Spinner01)));
        assertArrayEquals(new String[] {"en", "ko"}, shown(view.findViewById(R.id.Spinner02)));
    }

    @Test
    public void failedLookupOpensNoSheet() throws Exception {
        assertNull(pageFinished(site.url("/missing.html")));
    }

    @Test
    public void sheetDownloadsChosenFormatAndSubtitleWithThePagesHeaders() throws Exception {
        BottomDialogFragment sheet = pageFinished(site.url("/clip.html"));
        ((Spinner) sheet.getView().findViewById(R.id.Spinner01)).setSelection(1);
        ((Spinner) sheet.getView().findViewById(R.id.Spinner02)).setSelection(1);
        // Index 1 in each spinner selects format 720 and subtitle ko.
        sheet.getView().findViewById(R.id.downloadIt).performClick();
        ShadowLooper.idleMainLooper();
        // The click dismisses the sheet and switches to the download screen.
        assertFalse(sheet.isAdded());
        assertEquals("Download", activity.getSupportActionBar().getTitle());
        assertTrue(activity.smsFragment.isVisible());

        // Names are built from the title, height and extension, so Clip, 720 and mp4 give
        // Clip_720.mp4. The subtitle adds its language: Clip_720_ko.vtt.
        assertEquals("video 720", new String(Files.readAllBytes(waitFor("Clip_720.mp4").toPath())));
        assertEquals("WEBVTT\n", new String(Files.readAllBytes(waitFor("Clip_720_ko.vtt").toPath())));
        // LocalSite keeps the request headers per path. The video request must carry the page as
        // Referer, the User-Agent that fetched the page, and the page's cookie.
        com.sun.net.httpserver.Headers sent = site.requests.get("/v720.mp4");
        assertEquals(site.url("/clip.html"), sent.getFirst("Referer"));
        assertEquals(site.requests.get("/clip.html").getFirst("User-Agent"), sent.getFirst("User-Agent"));
        assertEquals("session=abc", sent.getFirst("Cookie"));
        assertEquals("session=abc", site.requests.get("/ko.vtt").getFirst("Cookie"));
    }

    @Test
    public void m3u8FormatArrivesAsOneTsOfItsSegments() throws Exception {
        BottomDialogFragment sheet = pageFinished(site.url("/live.html"));
        // This video has no size attribute, so its height attribute, 480, names the format.
        assertArrayEquals(new String[] {"480"}, shown(sheet.getView().findViewById(R.id.Spinner01)));
        sheet.getView().findViewById(R.id.downloadIt).performClick();
        // The segments are joined in playlist order into a single .ts file.
        assertEquals("first-second", new String(Files.readAllBytes(waitFor("Live_480.ts").toPath())));
        // Segment requests carry the page's Referer as well.
        assertEquals(site.url("/live.html"), site.requests.get("/hls/seg1.ts").getFirst("Referer"));
    }

    @Test
    public void failedDownloadLeavesNoFile() throws Exception {
        // Starts a download of a path the site does not serve. Row 0 is taken to be this download.
        activity.smsFragment.downloadFile(site.url("/gone.mp4"), "", "", "");
        ViewGroup rows = activity.findViewById(R.id.downloadList);
        TextView name = rows.getChildAt(0).findViewById(R.id.downloadName);
        for (int i = 0; i < 200 && !name.getText().toString().endsWith("failed"); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertEquals("gone.mp4 failed", name.getText().toString());
        // A failed download must leave no file under the URL's name.
        assertFalse(new File(folder, "gone.mp4").exists());
    }
}
