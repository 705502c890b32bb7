/*
 * Robolectric tests of the gallery. Before each test, three files are written into
 * Downloads/browserdown with set modification times: a 65-second MP4 a minute before now, a
 * subtitle at now, and an empty .ts file two days earlier. MainActivity is then started with
 * storage granted. The first test drives the gallery tab's NewVideoRecyclerAdapter, which shows
 * day groups that each hold a nested horizontal list. The second test puts a VideoRecyclerAdapter,
 * a flat list of date headers and rows, on the same RecyclerView. Both tests open the video, build
 * a multi-selection, delete it through the action mode menu, and check the files on disk and the
 * shrunken list.
 */
package com.solnovio.browserdown;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.view.ActionMode;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mp4parser.boxes.iso14496.part12.MovieBox;
import org.mp4parser.boxes.iso14496.part12.MovieHeaderBox;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class GalleryTest {
    /**
     * 24 * 3600 * 1000 = 86,400,000 milliseconds; the long literal keeps the multiples such as 2 *
     * DAY in long arithmetic.
     */
    static final long DAY = 24 * 3600 * 1000L;
    final File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "browserdown");
    /**
     * One timestamp for the whole test, so the file times and the expected day headers agree.
     */
    final long now = System.currentTimeMillis();
    MainActivity activity;

    /** Today: a 65-second MP4 and a subtitle; two days ago: an older video. */
    @Before
    public void downloads() throws Exception {
        folder.mkdirs();
        // With a timescale of 1000 units per second, a duration of 65000 units is 65 seconds,
        // which the gallery is expected to show as "00:01:05".
        MovieHeaderBox header = new MovieHeaderBox();
        header.setTimescale(1000);
        header.setDuration(65000);
        header.setCreationTime(new Date(now));
        header.setModificationTime(new Date(now));
        MovieBox movie = new MovieBox();
        movie.addBox(header);
        // Only the movie box is written, which is enough for the duration to be read from the
        // file.
        try (FileOutputStream out = new FileOutputStream(new File(folder, "Clip_720.mp4"))) {
            movie.getBox(out.getChannel());
        }
        // The video is a minute older than the subtitle, so newest-first ordering puts the
        // subtitle first within its day group.
        new File(folder, "Clip_720.mp4").setLastModified(now - 60000);
        assertTrue(new File(folder, "Clip_720_en.vtt").createNewFile());
        new File(folder, "Clip_720_en.vtt").setLastModified(now);
        // An empty .ts file dated two days back forms the second day group.
        assertTrue(new File(folder, "Old_360.ts").createNewFile());
        new File(folder, "Old_360.ts").setLastModified(now - 2 * DAY);
        // The activity starts after all three files exist, so its gallery reads them.
        activity = MainActivityTest.start(true);
    }

    /**
     * Formats a time as the day key the headers show, using the default time zone like the code
     * under test.
     */
    static String day(long time) {
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date(time));
    }

    /**
     * Robolectric runs no layout pass here, so measuring at 480 wide and up to 4000 high, then
     * laying out, creates the RecyclerView children the asserts read.
     */
    static void layOut(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST));
        view.layout(0, 0, 480, view.getMeasuredHeight());
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void galleryGroupsByDayNewestFirst_opensSelectsAndDeletes() {
        ((BottomNavigationView) activity.findViewById(R.id.navigationView)).setSelectedItemId(R.id.navigation_notifications);
        ShadowLooper.idleMainLooper();
        RecyclerView days = activity.findViewById(R.id.recycled);
        layOut(days);
        // Two day groups, with the newest day first.
        assertEquals(2, days.getChildCount());
        assertEquals(day(now), text(days.getChildAt(0), R.id.tv_timeline_time));
        assertEquals(day(now - 2 * DAY), text(days.getChildAt(1), R.id.tv_timeline_time));
        RecyclerView today = days.getChildAt(0).findViewById(R.id.rv_sub_item);
        // Inside today's nested list, the newer subtitle comes before the video.
        assertEquals("Clip_720_en.vtt", text(today.getChildAt(0), R.id.tv_timeline_horizontal_card_name));
        View video = today.getChildAt(1);
        assertEquals("Clip_720.mp4", text(video, R.id.tv_timeline_horizontal_card_name));
        assertEquals("00:01:05", text(video, R.id.media_details));
        // A row that is not a video gets an empty details text.
        assertEquals("", text(today.getChildAt(0), R.id.media_details));

        // The first click starts ACTION_VIEW with the file's MIME type and a FileProvider content
        // address under the app's authority.
        video.performClick();
        Intent viewer = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals("video/mp4", viewer.getType());
        assertEquals("content://com.solnovio.browserdown/browserdown/Clip_720.mp4", viewer.getData().toString());
        // With checkActivities(true), starting an activity that nothing resolves throws. The
        // second click therefore cannot open a viewer, and the app shows the "File is not video"
        // snackbar instead.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        video.performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("File is not video", text(activity.getWindow().getDecorView(), com.google.android.material.R.id.snackbar_text));

        NewVideoRecyclerAdapter adapter = (NewVideoRecyclerAdapter) days.getAdapter();
        // A long click opens the action mode with the video already selected.
        video.performLongClick();
        assertEquals("1 selected", adapter.mActionMode.getTitle().toString());
        layOut(days);
        // After relayout the row views are new, so the nested list is looked up again.
        today = days.getChildAt(0).findViewById(R.id.rv_sub_item);
        assertEquals("Clip_720_en.vtt", text(today.getChildAt(0), R.id.tv_timeline_horizontal_card_name));
        assertEquals("", text(today.getChildAt(0), R.id.media_details));
        View old = ((RecyclerView) days.getChildAt(1).findViewById(R.id.rv_sub_item)).getChildAt(0);
        // In selection mode each click toggles the old file: selected, unselected, then selected
        // again.
        old.performClick();
        assertEquals("2 selected", adapter.mActionMode.getTitle().toString());
        old.performClick();
        assertEquals("1 selected", adapter.mActionMode.getTitle().toString());
        old.performClick();
        Menu menu = adapter.mActionMode.getMenu();
        assertEquals("Delete", menu.getItem(0).getTitle().toString());
        // Running Delete, the menu's first item, removes both selected files. The subtitle stays,
        // one day group remains, and selection mode ends.
        menu.performIdentifierAction(menu.getItem(0).getItemId(), 0);
        ShadowLooper.idleMainLooper();
        assertFalse(new File(folder, "Clip_720.mp4").exists() || new File(folder, "Old_360.ts").exists());
        assertTrue(new File(folder, "Clip_720_en.vtt").exists());
        layOut(days);
        assertEquals(1, days.getChildCount());
        assertFalse(adapter.multiSelect);
    }

    @Test
    public void flatListHasDateHeadersAndRows_opensSelectsAndDeletes() throws Exception {
        RecyclerView list = activity.findViewById(R.id.recycled);
        // The flat adapter replaces the gallery's adapter on the same RecyclerView and is given
        // the same directory listing.
        VideoRecyclerAdapter adapter = new VideoRecyclerAdapter(activity, activity.notificationsFragment.loadDrectory(), activity.notificationsFragment);
        list.setAdapter(adapter);
        layOut(list);
        // Five rows: today's header, the subtitle, the video, the older day's header and the old
        // file.
        assertEquals(5, list.getChildCount());
        assertEquals(day(now), text(list.getChildAt(0), R.id.tv_timeline_time));
        assertEquals("Clip_720_en.vtt", text(list.getChildAt(1), R.id.tv_timeline_horizontal_card_name));
        assertEquals("Clip_720.mp4", text(list.getChildAt(2), R.id.tv_timeline_horizontal_card_name));
        assertEquals(day(now - 2 * DAY), text(list.getChildAt(3), R.id.tv_timeline_time));

        list.getChildAt(2).performClick();
        assertEquals("video/mp4", shadowOf(activity).getNextStartedActivity().getType());

        // Row 2 is the video and row 4 the old file; row 1, the subtitle, is toggled on and off,
        // which leaves 2 selected.
        list.getChildAt(2).performLongClick();
        layOut(list);
        list.getChildAt(4).performClick();
        list.getChildAt(1).performClick();
        list.getChildAt(1).performClick();
        // The adapter's mActionMode is read by reflection through VideoDownloadTest's helper.
        ActionMode mode = (ActionMode) VideoDownloadTest.get(adapter, "mActionMode");
        assertEquals("2 selected", mode.getTitle().toString());
        // Rebinding row 2 while it is selected must show its check mark.
        adapter.notifyItemChanged(2);
        layOut(list);
        assertEquals(View.VISIBLE, list.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.check_image).getVisibility());
        mode.getMenu().performIdentifierAction(mode.getMenu().getItem(0).getItemId(), 0);
        ShadowLooper.idleMainLooper();
        assertFalse(new File(folder, "Clip_720.mp4").exists() || new File(folder, "Old_360.ts").exists());
        // After the delete, only today's header and the subtitle row remain.
        layOut(list);
        assertEquals(2, list.getChildCount());
        assertEquals("Clip_720_en.vtt", text(list.getChildAt(1), R.id.tv_timeline_horizontal_card_name));
    }
}
