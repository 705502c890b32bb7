/*
 * Robolectric test of PathUtil.getPath. A file address maps to its path, an external storage
 * document address on the primary volume maps to a path under external storage, and an address
 * from a provider nobody registered gives null. The external storage documents provider is first
 * registered with the shadow package manager under the documents-provider intent filter, so
 * DocumentsContract treats the built address as a document.
 */
package com.solnovio.browserdown;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class PathUtilTest {

    @Test
    public void fileAndExternalStorageDocumentUrisBecomePaths() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("/sdcard/Download/a.mp4", PathUtil.getPath(context, Uri.fromFile(new File("/sdcard/Download/a.mp4"))));

        // The device's external storage documents provider
        ProviderInfo provider = new ProviderInfo();
        provider.authority = "com.android.externalstorage.documents";
        provider.packageName = "com.android.externalstorage";
        provider.name = "ExternalStorageProvider";
        shadowOf(context.getPackageManager()).addOrUpdateProvider(provider);
        shadowOf(context.getPackageManager()).addIntentFilterForProvider(new ComponentName(provider.packageName, provider.name),
                new IntentFilter(DocumentsContract.PROVIDER_INTERFACE));
        // The document id "primary:Movies/a.mp4" names the primary volume and a path relative to
        // its root.
        Uri document = DocumentsContract.buildDocumentUri(provider.authority, "primary:Movies/a.mp4");
        assertEquals(Environment.getExternalStorageDirectory() + "/Movies/a.mp4", PathUtil.getPath(context, document));

        // No provider is registered under this authority, so no path can be found.
        assertNull(PathUtil.getPath(context, Uri.parse("content://com.example.none/1")));
    }
}
