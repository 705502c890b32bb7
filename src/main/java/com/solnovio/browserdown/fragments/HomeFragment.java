/*
 * Turns a WebView into a small browser that sends each loaded page's URL to a remote service and
 * offers the video formats and subtitles it returns in a bottom sheet. The address bar and
 * navigation buttons clear startCallApi before navigating. The page callbacks (onPageStarted,
 * onReceivedTitle, onPageFinished) share that flag so that normally one callApi request runs per
 * page. callApi runs on a worker thread, turns the JSON reply into ordered maps, serializes them
 * with Gson into a Bundle and shows addBottomDialogFragment. onCreateView must run first, because
 * it assigns every view and the dialog used elsewhere.
 */
package com.solnovio.browserdown.fragments;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.google.gson.Gson;
import com.solnovio.browserdown.BottomDialogFragment;
import com.solnovio.browserdown.R;

import im.delight.android.webview.AdvancedWebView;

import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Jsoup;

public class HomeFragment extends Fragment implements AdvancedWebView.Listener {

    /**
     * Public so that code holding this fragment can reach the browser; the lifecycle overrides
     * below forward their events to it.
     */
    public AdvancedWebView mWebView;
    /**
     * Created once in onCreateView and reused for every result; callApi replaces its arguments
     * each time it shows it.
     */
    BottomDialogFragment addBottomDialogFragment;
    EditText locationUrl;
    Button goButton;
    Button backButton;
    Button forwardButton;
    Button refreshButton;
    /**
     * True while a request for the current page has started. Navigation, onPageStarted and the end
     * of callApi clear it. It is volatile because the worker thread in callApi writes it.
     */
    volatile Boolean startCallApi = false;
    /**
     * Last address taken from the address bar, after a scheme has been added if it had none.
     */
    String goUrl = "";
    /**
     * URL of the page most recently started or finished; the refresh button reloads it, so before
     * any page loads it holds the empty initial value.
     */
    String nowUrl = "";

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;

    public HomeFragment() {
    }

    /**
     * Stores both values in the arguments bundle, which the framework keeps across fragment
     * recreation; onCreate reads them back.
     */
    public static HomeFragment newInstance(String param1, String param2) {
        HomeFragment fragment = new HomeFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    /**
     * Clearing the flag lets the next title or page-finished callback start a new API request.
     */
    public void startSettingFalse(){
        startCallApi = false;
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_home, container, false);

        mWebView = view.findViewById(R.id.webview);
        WebSettings webSettings = mWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        mWebView.getSettings().setDomStorageEnabled(true);
        webSettings.setAppCacheEnabled(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setSaveFormData(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        // The chrome client's onReceivedTitle is one of the two triggers for callApi;
        // onPageFinished is the other.
        mWebView.setWebChromeClient(mSWWebChromeClient);
        // Keeps every link navigation inside this WebView instead of handing it to another app.
        mWebView.setWebViewClient(new CallbackWebViewClient());
        mWebView.getSettings().setSupportMultipleWindows(true);

        // The dialog is built here, not per result, so the visibility check in callApi can see
        // whether it is already open.
        addBottomDialogFragment = BottomDialogFragment.newInstance(getActivity());

        locationUrl = view.findViewById(R.id.locationUrl);
        goButton = view.findViewById(R.id.goButton);
        backButton = view.findViewById(R.id.backButton);
        forwardButton = view.findViewById(R.id.forwardButton);
        refreshButton = view.findViewById(R.id.refreshButton);

        refreshButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                startSettingFalse();
                // Reloads from nowUrl rather than calling reload(), and clears the flag first so
                // the reloaded page is sent to the API again.
                mWebView.loadUrl(nowUrl);
            }
        });

        locationUrl.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int i, KeyEvent keyEvent) {
                // Acts only on the key-down of Enter; returning false for every other key leaves
                // normal text editing alone.
                if ((keyEvent.getAction() == KeyEvent.ACTION_DOWN) && (i == KeyEvent.KEYCODE_ENTER)) {
                    startSettingFalse();
                    goUrl = locationUrl.getText().toString();
                    if(!goUrl.startsWith("https") && !goUrl.startsWith("http://")) goUrl = "https://"+goUrl;
                    // Any address containing "youtube" shows a toast and is not loaded; returning
                    // false lets the Enter key reach other handlers.
                    if(goUrl.contains("youtube")){
                        Toast.makeText(getContext(),"유튜브는 안 됩니다.",Toast.LENGTH_SHORT).show();
                        return false;
                    }
                    mWebView.loadUrl(goUrl);
                    return true;
                }

                return false;
            }
        });


        // Same normalization and youtube check as the Enter key; setLocationUrl also reaches this
        // path through performClick.
        goButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startSettingFalse();
                goUrl = locationUrl.getText().toString();
                if(!goUrl.startsWith("https") && !goUrl.startsWith("http://")) goUrl = "https://"+goUrl;
                if(goUrl.contains("youtube")){
                    Toast.makeText(getContext(),"유튜브는 안 됩니다.",Toast.LENGTH_SHORT).show();
                    return ;
                }
                mWebView.loadUrl(goUrl);

            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startSettingFalse();
                if(mWebView.canGoBack()){
                    mWebView.goBack();
                }
            }
        });

        forwardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startSettingFalse();
                if(mWebView.canGoForward()){
                    mWebView.goForward();
                }
            }
        });

        mWebView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                // Handles the hardware back key on ACTION_UP only, and only while the WebView has
                // history. Otherwise it returns false, so the key falls through and the host can
                // close the screen.
                if( (keyCode == KeyEvent.KEYCODE_BACK) && (keyEvent.getAction() == KeyEvent.ACTION_UP) && mWebView.canGoBack() ) {
                    mWebView.goBack();
                    return true;
                }
                return false;
            }
        });

        // Registers this fragment as the AdvancedWebView listener, which is what routes
        // onPageStarted and onPageFinished below into this class.
        mWebView.setListener(getActivity(), this);
        mWebView.setMixedContentAllowed(false);

        return view;
    }

    /**
     * Lets other code navigate the same way the user does. The URL goes into the address bar and
     * the go button's click runs, so scheme-adding and the youtube check apply here too.
     */
    public void setLocationUrl(String url){
        locationUrl.setText(url);
        goButton.performClick();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The WebView is told to resume after the fragment, and in onPause and onDestroy it is
        // told before the fragment's own call.
        mWebView.onResume();
    }

    @Override
    public void onPause() {
        mWebView.onPause();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        mWebView.onDestroy();
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Passes every activity result on to the WebView as well, so results for requests it
        // started reach it.
        mWebView.onActivityResult(requestCode, resultCode, intent);
    }

    private class CallbackWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            Log.d("entrv","shouldOverrideUrlLoading : " + mWebView.getUrl());
            // Every navigation is loaded in this same view with a plain loadUrl, which also logs
            // the URL being left.
            view.loadUrl(request.getUrl().toString());
            // The page is loaded above, so the WebView must not load it a second time.
            return true;
        }
    }

    private final WebChromeClient mSWWebChromeClient = new WebChromeClient() {
        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            return super.onJsAlert(view, url, message, result);
        }

        @Override
        public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
            // Shows a native OK/Cancel dialog for a page's confirm(). Returning true below tells
            // the WebView that this dialog will settle the JsResult, and each button settles it.
            new AlertDialog.Builder(view.getContext())
                    .setTitle("타이틀")
                    .setMessage(message)
                    .setPositiveButton(android.R.string.ok,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    result.confirm();
                                }
                            })
                    .setNegativeButton(android.R.string.cancel,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    result.cancel();
                                }
                            })
                    .create()
                    .show();

            return true;
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);

            Log.d("entrv","onReceivedTitle : startCallApi :" + startCallApi);
            Log.d("entrv","onReceivedTitle : " + mWebView.getUrl());
            // Whichever of onReceivedTitle and onPageFinished sees the flag clear first sets it
            // and starts the request, so the other callback does not start a second one.
            if(!startCallApi) {
                startCallApi = true;
                callApi(mWebView.getUrl());
            }
        }
    };

    @Override
    public void onPageStarted(String url, Bitmap favicon) {
        Log.d("entrv","onPageStarted : " + mWebView.getUrl());
        // A new page load, including a redirect, clears the flag, so the next title or finish
        // callback can start a fresh request for that URL.
        nowUrl = url;

        locationUrl.setText(url);
        startSettingFalse();
    }

    @Override
    public void onPageFinished(final String url) {
        Log.d("entrv","onPageFinished : startCallApi :" + startCallApi);
        Log.d("entrv","onPageFinished : url : " + mWebView.getUrl());

        // Same guard as in onReceivedTitle; a page that fires no title callback still gets its
        // request here.
        if(!startCallApi) {
            startCallApi = true;
            callApi(mWebView.getUrl());
        }

        nowUrl = url;

        locationUrl.setText(url);
    }

    @Override
    public void onPageError(int errorCode, String description, String failingUrl) {

    }

    @Override
    public void onDownloadRequested(String url, String suggestedFilename, String mimeType, long contentLength, String contentDisposition, String userAgent) {

    }

    @Override
    public void onExternalPageRequest(String url) {

    }

    public void callApi(String url){
        // Rewrites the query key before sending, e.g. "…?list=a&playlist=b" becomes
        // "…?list=a&playlist444=b"; any other URL is sent unchanged.
        if(url.contains("playlist=")){
            url = url.replace("playlist=","playlist444=");
        }
        Log.d("entrv","postUrl : "+url);
        final String postUrl = url;
        // The request runs on a new thread each call, because Android throws
        // NetworkOnMainThreadException for network I/O on the main thread.
        new Thread() {
            public void run() {
                String text = "";
                Map<String, String> params = new HashMap<>();
                params.put("url", postUrl);
                String videoHeader = "";
                String videoCookie = "";
                try {
                    Map<String, String> videoExtSpinner01 = new LinkedHashMap<>();
                    Map<String, String> videoDownUrlSpinner01 = new LinkedHashMap<>();
                    Map<String, String> videoSubtitleExtSpinner02 = new LinkedHashMap<>();
                    Map<String, String> videoSubtitleDownUrlSpinner02 = new LinkedHashMap<>();
                    // Posts a form field "url" to the endpoint stored under the "api_url"
                    // preference (a built-in default is used when it is unset). The call allows up
                    // to 50 seconds, accepts a non-HTML reply, and keeps only the body text, which
                    // must be a JSON object.
                    text = Jsoup.connect(PreferenceManager.getDefaultSharedPreferences(getContext()).getString("api_url", "http://203.0.113.10/django/")).timeout(50000).ignoreContentType(true).data(params).post().text();
                    JSONObject jsonObject = new JSONObject(text);
                    Log.d("entrv","d");

                    // A reply without "formats", like any other parse failure outside the inner
                    // try blocks, jumps to the outer catch, and no dialog is shown.
                    JSONArray formats = jsonObject.getJSONArray("formats");

                    for (int i = 0; i < formats.length(); i++) {

                        JSONObject obj = formats.getJSONObject(i);
                        String aExt = obj.getString("ext");
                        // Height fallback: use "height" if present; otherwise format_id "HQ" gives
                        // "720" and "Regular" gives "480"; anything else stays "unknown_height".
                        String height = "unknown_height";
                        try {
                            // 기존 방식의 고도화
                            height = obj.getString("height");
                        } catch (Exception e){
                            try {
                                // m3u8용 고도화
                                String format_id =  obj.getString("format_id");
                                if(format_id.equals("HQ"))
                                    height = "720";
                                else if(format_id.equals("Regular"))
                                    height = "480";
                            } catch (Exception e1){
                                e.printStackTrace();
                            }
                        }
                        String downUrl = obj.getString("url");
                        // A format is kept only if its URL contains ".m3u8" or "mp4" and its ext
                        // is "mp4" or "https". For example, ext "webm" with an mp4 URL is skipped.
                        if(downUrl.contains(".m3u8") || downUrl.contains("mp4")){
                            // A missing "protocol" throws into the catch below and skips just this
                            // format.
                            String protocol = obj.getString("protocol");
                            // http_headers
                            try {
                                if (aExt.equals("mp4") || aExt.equals("https")) {
                                    Log.d("entrv", "formatsextandheight : " + aExt + height);
                                    Log.d("entrv", "downUrl : " + downUrl);

                                    // a failure while reading the headers still keeps this format
                                    try {
                                        // Headers come from the top-level object, not from the
                                        // format, so each kept format recomputes the same
                                        // videoHeader and videoCookie.
                                        JSONObject http_headers = jsonObject.getJSONObject("http_headers");
                                        // Host useragent; Accept-Charset; Referer ;Cookie 잇엉
                                        String useragent = http_headers.getString("User-Agent");
                                        String acceptcharset = http_headers.getString("Accept-Charset");
                                        URL refererurl = new URL(postUrl);
                                        String refProtocol = refererurl.getProtocol();
                                        String refHost = refererurl.getHost();
                                        int refPort = refererurl.getPort();
                                        String referer = "";

                                        if(protocol.equals("m3u8_native"))
                                            protocol = "https";
                                        if(refPort == -1){
                                            referer = String.format("%s://%s", protocol, refHost);
                                        } else {
                                            referer = String.format("%s://%s:%d", protocol, refHost, refPort);
                                        }

                                        try {
                                            // A Referer header in the reply overrides the derived
                                            // value; if it is missing, the derived one is kept.
                                            referer = http_headers.getString("Referer");
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }

                                        try {
                                            videoCookie = http_headers.getString("Cookie");
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            videoCookie = "";
                                        }

                                        // Packs both values into one string,
                                        // "referer=<referer>;useragent=<agent>", for the dialog to
                                        // read.
                                        videoHeader = "referer=" + referer + ";" + "useragent=" + useragent;
                                        Log.d("entrv", "videoHeader01:" + videoHeader);
                                        Log.d("entrv", "videoCookie01:" + videoCookie);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    // Both maps are keyed by height. When two formats share a
                                    // height, the later URL replaces the earlier one, but the key
                                    // keeps its first position because re-putting into a
                                    // LinkedHashMap does not change insertion order.
                                    videoExtSpinner01.put(height, height);
                                    videoDownUrlSpinner01.put(height, downUrl);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }


                    // A missing title or thumbnail throws to the outer catch, so no dialog appears
                    // even when formats were found.
                    String title = jsonObject.getString("title");
                    String videoThumbnail = jsonObject.getString("thumbnail");

                    // check subs
                    try {
                        // Keeps only "vtt" entries of each subtitle language key. A later vtt
                        // entry for the same key replaces the earlier URL.
                        JSONObject subtitles = jsonObject.getJSONObject("subtitles");

                        Iterator<String> keys = subtitles.keys();

                        while( keys.hasNext() ){

                            String subtitleExt = keys.next(); // 키 값을 가져옴
                            JSONArray subtitleArray = (JSONArray)subtitles.get(subtitleExt);

                            for(int i=0; i<subtitleArray.length(); i++) {
                                JSONObject obj = subtitleArray.getJSONObject(i);
                                String ex = obj.getString("ext");
                                String du = obj.getString("url");

                                if (ex.equals("vtt")) {
                                    Log.d("entrv", "subtit :" + subtitleExt + ":" + ex + du);
                                    videoSubtitleExtSpinner02.put(subtitleExt, subtitleExt);
                                    videoSubtitleDownUrlSpinner02.put(subtitleExt, du);
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }


                    // automatic_captions
                    try {
                        // Automatic captions go into the same two maps, so a caption under the
                        // same key as a subtitle replaces the subtitle's URL.
                        JSONObject automatic_captions = jsonObject.getJSONObject("automatic_captions");

                        Iterator<String> keys = automatic_captions.keys();

                        while( keys.hasNext() ){

                            String subtitleExt = keys.next(); // 키 값을 가져옴
                            JSONArray subtitleArray = (JSONArray)automatic_captions.get(subtitleExt);

                            for(int i=0; i<subtitleArray.length(); i++) {
                                JSONObject obj = subtitleArray.getJSONObject(i);
                                String ex = obj.getString("ext");
                                String du = obj.getString("url");

                                if (ex.equals("vtt")) {
                                    Log.d("entrv", "subtit2 :" + subtitleExt + ":" + ex + du);
                                    videoSubtitleExtSpinner02.put(subtitleExt, subtitleExt);
                                    videoSubtitleDownUrlSpinner02.put(subtitleExt, du);
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }


                    Bundle bundle = new Bundle();
                    Gson gson = new Gson();
                    // Each map becomes a JSON object string such as {"720":"720"}. The string
                    // values are also passed through toJson, so a title My Video is stored quoted
                    // as "My Video" and the receiver must parse it as JSON.
                    String videoSubtitleExtSpinner02_string = gson.toJson(videoSubtitleExtSpinner02);
                    String videoSubtitleDownUrlSpinner02_string = gson.toJson(videoSubtitleDownUrlSpinner02);
                    String videoExtSpinner01_string = gson.toJson(videoExtSpinner01);
                    String videoDownUrlSpinner01_string = gson.toJson(videoDownUrlSpinner01);
                    String videoTitle = gson.toJson(title);
                    String videoHeader01 = gson.toJson(videoHeader);
                    String videoCookie01 = gson.toJson(videoCookie);

                    bundle.putSerializable("videoSubtitleExtSpinner02", videoSubtitleExtSpinner02_string);
                    bundle.putSerializable("videoSubtitleDownUrlSpinner02", videoSubtitleDownUrlSpinner02_string);
                    bundle.putSerializable("videoExtSpinner01", videoExtSpinner01_string);
                    bundle.putSerializable("videoDownUrlSpinner01", videoDownUrlSpinner01_string);
                    bundle.putSerializable("videoTitle", videoTitle);
                    bundle.putSerializable("videoHeader01", videoHeader01);
                    bundle.putSerializable("videoCookie01", videoCookie01);


                    // If the sheet is already open, the new result is dropped. Because this return
                    // leaves run() early, the flag is not cleared at the end and stays set until
                    // the next navigation clears it.
                    if(addBottomDialogFragment.isVisible()){
                        Log.d("entrv","addBottomDialogFragment.isVisible():"+addBottomDialogFragment.isVisible());
                        return ;
                    }

                    // Replaces the arguments on the same dialog instance before showing it, so the
                    // dialog reads only the latest result.
                    addBottomDialogFragment.setArguments(bundle);
                    addBottomDialogFragment.show(getFragmentManager(), BottomDialogFragment.TAG);

                    Log.d("entrv","d");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Reached after a shown dialog or any caught exception. It clears the flag, so a
                // later title or finish callback for the same page can request again.
                startCallApi = false;
            }
        }.start();
    }
}
