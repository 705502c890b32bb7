/*
 * Lists the files in a "browserdown" folder under the public Downloads directory, newest first,
 * and groups them by the local calendar day each was last modified for display in a RecyclerView.
 * onCreateView and refreshRecycerView each scan the folder twice: loadDrectory builds a flat list
 * of date headers, each followed by its files, and loadDrectoryHashMap builds a map from date to
 * files. Only the map is passed to NewVideoRecyclerAdapter. Both scans rebuild the shared fields
 * myOptions, consolidatedList and consolidatedListHashMap from scratch. refreshRecycerView depends
 * on onCreateView having created the adapter.
 */
package com.solnovio.browserdown.fragments;

import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.solnovio.browserdown.DateItem;
import com.solnovio.browserdown.GeneralItem;
import com.solnovio.browserdown.ListItem;
import com.solnovio.browserdown.NewVideoRecyclerAdapter;
import com.solnovio.browserdown.PojoOfJsonArray;
import com.solnovio.browserdown.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import org.threeten.bp.Instant;
import org.threeten.bp.OffsetDateTime;
import org.threeten.bp.ZoneId;
import org.threeten.bp.ZoneOffset;
import org.threeten.bp.ZonedDateTime;

public class NotificationsFragment extends Fragment {
    /**
     * Bundle keys shared by newInstance, which writes the two strings, and onCreate, which reads
     * them back.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private List<PojoOfJsonArray> myOptions = new ArrayList<>();
    List<ListItem> consolidatedList = new ArrayList<>();
    HashMap<String, List<PojoOfJsonArray>> consolidatedListHashMap = new HashMap<String, List<PojoOfJsonArray>>();
    private String mParam1;
    private String mParam2;

    public NotificationsFragment() {
        // Required empty public constructor
    }

    /**
     * Storing the values in the arguments Bundle rather than in fields lets the framework restore
     * them when it recreates the fragment through the empty constructor.
     */
    public static NotificationsFragment newInstance(String param1, String param2) {
        NotificationsFragment fragment = new NotificationsFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are null when the fragment was built without newInstance; mParam1 and mParam2
        // then stay null.
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    /**
     * Returns one DateItem per distinct day, each followed by a GeneralItem for every file from
     * that day, in newest-first order. Any exception, for example when listFiles returns null
     * because the path is not a readable directory, is caught and an empty list is returned.
     */
    public List<ListItem> loadDrectory() {
        try {
            String directory_path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + "/browserdown";
            File file = new File(directory_path);
            // Creates the folder on first use; the boolean result is ignored, so an existing
            // folder is fine.
            file.mkdir();
            File[] fileNames = file.listFiles();
            // Arguments are swapped to sort newest first: with f1 modified at 1000 and f2 at 2000,
            // compare returns compare(2000, 1000) > 0, so f2 comes before f1.
            Arrays.sort(fileNames, new Comparator<File>() {
                public int compare(File f1, File f2) {
                    return Long.compare(f2.lastModified(), f1.lastModified());
                }
            });


            Log.d("entrv", "Size: " + fileNames.length);
            // The current local and UTC times are only logged and play no part in the result.
            ZonedDateTime currLocalDateTime = ZonedDateTime.now(ZoneId.systemDefault());
            OffsetDateTime currUTCDateTime = currLocalDateTime.toOffsetDateTime().withOffsetSameInstant(ZoneOffset.UTC);
            Log.d("entrv", "Local:" + currLocalDateTime);
            Log.d("entrv", "--> UTCTime:" + currUTCDateTime);
            // Resetting these fields keeps repeated calls from appending to the previous scan's
            // results.
            consolidatedList = new ArrayList<>();
            consolidatedListHashMap = new HashMap<String, List<PojoOfJsonArray>>();
            myOptions = new ArrayList<>();
            for (int i = 0; i < fileNames.length; i++) {
                Log.d("entrv", "FileName:" + fileNames[i].getAbsolutePath());

                // The modification time is converted to the device's time zone, so the day a file
                // falls on can change with the zone.
                ZonedDateTime createdUpdatedHereDate = ZonedDateTime.ofInstant(Instant.ofEpochMilli(fileNames[i].lastModified()), ZoneId.systemDefault());
                // Month and day are zero-padded, so month 3 and day 7 become "03" and "07", giving
                // fixed-width year-month-day keys; files from the same day share an identical key.
                String createdDateYmd = createdUpdatedHereDate.getYear() + "-" + String.format("%02d", createdUpdatedHereDate.getMonthValue()) + "-" + String.format("%02d", createdUpdatedHereDate.getDayOfMonth());
                Log.d("entrv", "FileName:" + createdDateYmd);

                myOptions.add(new PojoOfJsonArray(fileNames[i].getName(), createdDateYmd, fileNames[i].getAbsolutePath()));

            }

            // Because the files are already sorted newest first and the grouping map keeps
            // insertion order, the date keys also come out newest first.
            HashMap<String, List<PojoOfJsonArray>> stringListHashMap = groupDataIntoHashMap(myOptions);
            //Adding consolidatedList with date and video attributes
            for (String date : stringListHashMap.keySet()) {
                DateItem dateItem = new DateItem();
                dateItem.setDate(date);
                consolidatedList.add(dateItem);
                for (PojoOfJsonArray pojoOfJsonArray : stringListHashMap.get(date)) {
                    GeneralItem generalItem = new GeneralItem();
                    generalItem.setPojoOfJsonArray(pojoOfJsonArray);
                    consolidatedList.add(generalItem);
                }
            }

            return consolidatedList;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return new ArrayList<>();
    }

    /**
     * Same scan as loadDrectory, except it does not create the folder and returns the grouped map
     * directly instead of flattening it. On any exception it returns an empty map.
     */
    public HashMap<String, List<PojoOfJsonArray>> loadDrectoryHashMap() {
        try {
            String directory_path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + "/browserdown";
            File file = new File(directory_path);
            File[] fileNames = file.listFiles();

            Arrays.sort(fileNames, new Comparator<File>() {
                public int compare(File f1, File f2) {
                    return Long.compare(f2.lastModified(), f1.lastModified());
                }
            });


            Log.d("entrv", "Size: " + fileNames.length);
            ZonedDateTime currLocalDateTime = ZonedDateTime.now(ZoneId.systemDefault());
            OffsetDateTime currUTCDateTime = currLocalDateTime.toOffsetDateTime().withOffsetSameInstant(ZoneOffset.UTC);
            Log.d("entrv", "Local:" + currLocalDateTime);
            Log.d("entrv", "--> UTCTime:" + currUTCDateTime);
            // This resets consolidatedList to an empty list as a side effect, overwriting whatever
            // loadDrectory stored there.
            consolidatedList = new ArrayList<>();
            consolidatedListHashMap = new HashMap<String, List<PojoOfJsonArray>>();
            myOptions = new ArrayList<>();
            for (int i = 0; i < fileNames.length; i++) {
                Log.d("entrv", "FileName:" + fileNames[i].getAbsolutePath());

                ZonedDateTime createdUpdatedHereDate = ZonedDateTime.ofInstant(Instant.ofEpochMilli(fileNames[i].lastModified()), ZoneId.systemDefault());
                String createdDateYmd = createdUpdatedHereDate.getYear() + "-" + String.format("%02d", createdUpdatedHereDate.getMonthValue()) + "-" + String.format("%02d", createdUpdatedHereDate.getDayOfMonth());

                Log.d("entrv", "FileName createdDateYmd:" + createdDateYmd);
                myOptions.add(new PojoOfJsonArray(fileNames[i].getName(), createdDateYmd, fileNames[i].getAbsolutePath()));
            }

            return groupDataIntoHashMap(myOptions);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return new HashMap<String, List<PojoOfJsonArray>>();
    }

    RecyclerView mRecyclerView;
    NewVideoRecyclerAdapter adapter;

    /**
     * Rescans the folder and hands the fresh date-to-files map to the adapter. It must only be
     * called after onCreateView, since adapter is null until then.
     */
    public void refreshRecycerView() {
        consolidatedList = loadDrectory();
        consolidatedListHashMap = loadDrectoryHashMap();
        adapter.refreshVideo(consolidatedListHashMap);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_notifications, container, false);

        mRecyclerView = view.findViewById(R.id.recycled);
        // Tells RecyclerView that adapter content changes do not alter its own size, which lets it
        // skip some layout passes.
        mRecyclerView.setHasFixedSize(true);

        consolidatedList = loadDrectory();
        consolidatedListHashMap = loadDrectoryHashMap();

        // The adapter is built from the grouped map, not from the flat consolidatedList.
        adapter = new NewVideoRecyclerAdapter(getContext(), consolidatedListHashMap, this);
        LinearLayoutManager recyclerLayoutManager = new LinearLayoutManager(getContext());
        mRecyclerView.setAdapter(adapter);
        mRecyclerView.setLayoutManager(recyclerLayoutManager);


        return view;
    }

    /**
     * Walks the list in order and appends each entry under its date string, creating a list the
     * first time a date is seen. For dates A, A, B the result is {A: [first, second], B: [third]};
     * an empty input yields an empty map.
     */
    private HashMap<String, List<PojoOfJsonArray>> groupDataIntoHashMap(List<PojoOfJsonArray> listOfPojosOfJsonArray) {

        // A LinkedHashMap is used because it iterates keys in insertion order, which preserves the
        // caller's sort order; a plain HashMap would not.
        HashMap<String, List<PojoOfJsonArray>> groupedHashMap = new LinkedHashMap<String, List<PojoOfJsonArray>>();

        for (PojoOfJsonArray pojoOfJsonArray : listOfPojosOfJsonArray) {

            String hashMapKey = pojoOfJsonArray.getDate();

            if (groupedHashMap.containsKey(hashMapKey)) {
                // The key is already in the HashMap; add the pojo object
                // against the existing key.
                groupedHashMap.get(hashMapKey).add(pojoOfJsonArray);
            } else {
                // The key is not there in the HashMap; create a new key-value pair
                List<PojoOfJsonArray> list = new ArrayList<>();
                list.add(pojoOfJsonArray);
                groupedHashMap.put(hashMapKey, list);
            }
        }

        return groupedHashMap;
    }

}
