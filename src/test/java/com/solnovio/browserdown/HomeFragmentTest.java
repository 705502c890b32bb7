/*
 * Robolectric tests of the home browser tab. They cover the address bar with its go button and
 * Enter key, the refusal of one host, the back and forward buttons over WebView history, and the
 * JavaScript confirm dialog. Each test starts MainActivity with storage granted and reads its
 * results from ShadowWebView, the latest toast or the latest dialog.
 */
package com.solnovio.browserdown;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.view.KeyEvent;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class HomeFragmentTest {

    @Test
    public void goAndEnterLoadWithHttps_youtubeIsRefused_backAndForwardStep() {
        MainActivity activity = MainActivityTest.start(true);
        WebView web = activity.homeFragment.mWebView;
        EditText address = activity.findViewById(R.id.locationUrl);
        address.setText("example.org");
        activity.findViewById(R.id.goButton).performClick();
        assertEquals("https://example.org", shadowOf(web).getLastLoadedUrl());

        address.setText("example.net/b");
        // The Enter key in the address field loads the address the same way as the go button.
        address.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertEquals("https://example.net/b", shadowOf(web).getLastLoadedUrl());

        // The refused address raises a toast and leaves the last loaded address unchanged.
        address.setText("m.youtube.com/watch");
        activity.findViewById(R.id.goButton).performClick();
        assertEquals("유튜브는 안 됩니다.", ShadowToast.getTextOfLatestToast());
        assertEquals("https://example.net/b", shadowOf(web).getLastLoadedUrl());

        // An address that already has a scheme is loaded as written, so it stays plain http.
        address.setText("http://example.com/c");
        activity.findViewById(R.id.goButton).performClick();
        assertEquals("http://example.com/c", shadowOf(web).getLastLoadedUrl());

        // The shadow history is filled directly, so back and forward move between these two
        // entries, not between the loads above.
        ShadowWebView history = shadowOf(web);
        history.pushEntryToHistory("https://example.org");
        history.pushEntryToHistory("https://example.net/b");
        activity.findViewById(R.id.backButton).performClick();
        assertEquals("https://example.org", web.getUrl());
        activity.findViewById(R.id.forwardButton).performClick();
        assertEquals("https://example.net/b", web.getUrl());
    }

    @Test
    public void javaScriptConfirmOpensDialogWhoseButtonsAnswer() {
        MainActivity activity = MainActivityTest.start(true);
        WebView web = activity.homeFragment.mWebView;
        final boolean[] confirmed = {false};
        // okResult stores its answer in confirmed; cancelResult does nothing itself and lets the
        // shadow record the cancellation.
        JsResult okResult = new JsResult(r -> confirmed[0] = r.getResult());
        JsResult cancelResult = new JsResult(r -> { });
        for (JsResult result : new JsResult[] {okResult, cancelResult}) {
            // onJsConfirm must return true, meaning the app shows its own dialog and answers the
            // result itself.
            assertTrue(shadowOf(web).getWebChromeClient().onJsConfirm(web, "https://example.org", "Leave?", result));
            ShadowLooper.idleMainLooper();
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals("Leave?", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
            // The positive button answers the first result and the negative button cancels the
            // second.
            dialog.getButton(result == okResult ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE).performClick();
            ShadowLooper.idleMainLooper();
        }
        assertTrue(confirmed[0]);
        assertTrue(shadowOf(cancelResult).wasCancelled());
    }
}
