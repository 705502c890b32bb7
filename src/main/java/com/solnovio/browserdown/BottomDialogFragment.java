/*
 * Shows a bottom sheet where the user picks one video option and one subtitle option, then passes
 * the matching download URLs to the main activity's download screen. onCreate decodes JSON strings
 * from the fragment arguments into maps and strings. onCreateView binds the two option maps to two
 * spinners. The button listener set in onActivityCreated reads both selections back, resolves them
 * against the URL maps, starts up to two downloads and dismisses the sheet. Arguments must be set
 * before onCreate runs, and the host activity must be a MainActivity that exposes
 * bottomNavigationView and smsFragment.
 */
package com.solnovio.browserdown;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Spinner;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.gson.Gson;
import com.solnovio.browserdown.fragments.SmsFragment;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class BottomDialogFragment extends BottomSheetDialogFragment {

    public static final String TAG = "EmailOrdersDialogFrag";

    private Button okBt;
    private Spinner Spinner01;
    private LinkedHashMapAdapter adapterSpinner01;
    private LinkedHashMap<String, String> mapDataSpinner01;

    private Spinner Spinner02;
    private LinkedHashMapAdapter adapterSpinner02;
    private LinkedHashMap<String, String> mapDataSpinner02;

    /**
     * Subtitle option map shown in Spinner02; on click, its keys are matched against the keys of
     * videoSubtitleDownUrlSpinner02.
     */
    LinkedHashMap<String, String> videoSubtitleExtSpinner02 = null;
    LinkedHashMap<String, String> videoSubtitleDownUrlSpinner02 = null;

    /**
     * Video option map shown in Spinner01; on click, the value of the chosen entry, not its key,
     * is the lookup key into videoDownUrlSpinner01 and the suffix of the saved file name.
     */
    public LinkedHashMap<String, String> videoExtSpinner01 = null;
    LinkedHashMap<String, String> videoDownUrlSpinner01 = null;

    /**
     * Header and cookie strings passed unchanged with each download request.
     */
    String videoHeader01 = null;
    String videoCookie01 = null;

    String videoTitle = "";

    /**
     * The context parameter is not used, so callers must still attach arguments with setArguments
     * before the fragment is created.
     */
    public static BottomDialogFragment newInstance(Context context) {
        return new BottomDialogFragment();
    }

    /**
     * Static, so one attached context is shared by every instance; it is set in onAttach and
     * cleared in onDetach.
     */
    public static Context context;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        BottomDialogFragment.context = context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        BottomDialogFragment.context = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Each argument is stored as a JSON string and parsed by Gson into a LinkedHashMap, so the
        // key order of the JSON is kept and the spinners list options in that order.
        videoSubtitleExtSpinner02 = new Gson().fromJson((String) getArguments().getSerializable("videoSubtitleExtSpinner02"), LinkedHashMap.class);
        videoSubtitleDownUrlSpinner02 = new Gson().fromJson((String) getArguments().getSerializable("videoSubtitleDownUrlSpinner02"), LinkedHashMap.class);

        videoExtSpinner01 = new Gson().fromJson((String) getArguments().getSerializable("videoExtSpinner01"), LinkedHashMap.class);
        videoDownUrlSpinner01 = new Gson().fromJson((String) getArguments().getSerializable("videoDownUrlSpinner01"), LinkedHashMap.class);

        videoTitle = new Gson().fromJson((String) getArguments().getSerializable("videoTitle"), String.class);

        videoHeader01 = new Gson().fromJson((String) getArguments().getSerializable("videoHeader01"), String.class);
        videoCookie01 = new Gson().fromJson((String) getArguments().getSerializable("videoCookie01"), String.class);

        Log.d("entrv", "11");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final View view = inflater.inflate(R.layout.bottom_sheet_dialog_layout, container, false);
        okBt = view.findViewById(R.id.downloadIt);

        Spinner01 = view.findViewById(R.id.Spinner01);
        Spinner02 = view.findViewById(R.id.Spinner02);

        mapDataSpinner01 = new LinkedHashMap<>();
        mapDataSpinner02 = new LinkedHashMap<>();

        // The adapters wrap the decoded maps. runOnUiThread runs the Runnable at once when called
        // on the main thread, as onCreateView is.
        adapterSpinner01 = new LinkedHashMapAdapter(getContext(), android.R.layout.simple_spinner_item, videoExtSpinner01);
        adapterSpinner01.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Spinner01.setAdapter(adapterSpinner01);
            }
        });

        adapterSpinner02 = new LinkedHashMapAdapter(getContext(), android.R.layout.simple_spinner_item, videoSubtitleExtSpinner02);
        adapterSpinner02.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Spinner02.setAdapter(adapterSpinner02);
            }
        });

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        okBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Video: the selected entry's value is looked up as a key in the download URL map
                String videoExtSpinner01Name = "";
                String videoExtSpinner01NameProcessed = "";
                try {
                    // Any exception while reading the selection or scanning the map is caught and
                    // leaves videoExtSpinner01NameProcessed empty, which skips the video download
                    // below.
                    int videoExtSpinner01Index = Spinner01.getSelectedItemPosition();
                    videoExtSpinner01Name = (String) ((Map.Entry) Spinner01.getAdapter().getItem(videoExtSpinner01Index)).getValue();

                    // Scans every key instead of calling get, so a selected value with no matching
                    // key leaves the URL empty.
                    Iterator<String> it = videoDownUrlSpinner01.keySet().iterator();
                    while (it.hasNext()) {
                        String keytemp = it.next();
                        if (keytemp.equals(videoExtSpinner01Name)) {
                            videoExtSpinner01NameProcessed = videoDownUrlSpinner01.get(keytemp);
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Subtitle: the selected entry's key is looked up in the subtitle URL map
                String videoSubtitleExtSpinner02Name = "";
                String videoSubtitleExtSpinner02NameProcessed = "";
                try {
                    int videoSubtitleExtSpinner02Index = Spinner02.getSelectedItemPosition();
                    // Unlike the video spinner, the subtitle selection uses the entry's key, both
                    // for the URL lookup and for the file name suffix.
                    videoSubtitleExtSpinner02Name = (String) ((Map.Entry) Spinner02.getAdapter().getItem(videoSubtitleExtSpinner02Index)).getKey();

                    Iterator<String> it = videoSubtitleDownUrlSpinner02.keySet().iterator();
                    while (it.hasNext()) {
                        String keytemp = it.next();
                        if (keytemp.equals(videoSubtitleExtSpinner02Name)) {
                            videoSubtitleExtSpinner02NameProcessed = videoSubtitleDownUrlSpinner02.get(keytemp);
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }

                SmsFragment.newInstance();

                {
                    // A video download starts only when a URL was resolved; the save name stays
                    // empty if the selected value is empty.
                    if (!videoExtSpinner01NameProcessed.equals(""))
                    {
                        String videoSaveName = "";
                            if (!videoExtSpinner01Name.equals(""))
                            {
                                videoSaveName = videoTitle + "_" + videoExtSpinner01Name;
                            }
                        // Switches the bottom navigation to the sms tab before calling
                        // downloadFile on the activity's smsFragment.
                        BottomNavigationView bottomNavigationView = ((MainActivity) getActivity()).bottomNavigationView;
                        bottomNavigationView.setSelectedItemId(R.id.navigation_sms);
                        ((MainActivity) getActivity()).smsFragment.downloadFile(videoExtSpinner01NameProcessed, videoSaveName, videoHeader01, videoCookie01);
                    }
                }


                // The subtitle download is independent of the video one, so a resolved subtitle
                // starts even when no video URL was found; this branch does not switch tabs.
                if (!videoSubtitleExtSpinner02NameProcessed.equals(""))
                {

                        String videoSaveName = "";
                        // With "Clip", "mp4" and key "en" the name is "Clip_mp4_en". If the video
                        // lookup failed, it is "Clip__en".
                        if (!videoSubtitleExtSpinner02Name.equals(""))
                        {
                            videoSaveName = videoTitle + "_" + videoExtSpinner01Name + "_" + videoSubtitleExtSpinner02Name;
                        }

                    ((MainActivity) getActivity()).smsFragment.downloadFile(videoSubtitleExtSpinner02NameProcessed, videoSaveName, videoHeader01, videoCookie01);
                }

                Log.d("entrv", "" + videoSubtitleExtSpinner02NameProcessed);

                Log.d("entrv", "" + videoExtSpinner01NameProcessed);

                // Closes the sheet after both attempts, whether or not any download started.
                dismiss();

            }
        });
    }
}
