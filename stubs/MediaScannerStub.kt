// Stands in for the device's media scanner, which Robolectric does not have (its own shadow only
// records the paths): scanning a file has the stub media store read its tags again into its row
// and the framework's metadata, notify the row's uri, and then calls the scan callback.
// Registered for the tests and the launcher in src/test/resources/robolectric.properties.
package com.cymero.music.stubs

import android.content.Context
import android.media.MediaScannerConnection
import android.provider.MediaStore
import java.io.File
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(MediaScannerConnection::class)
class MediaScannerStub {

    companion object {
        @JvmStatic
        @Implementation
        fun scanFile(
            context: Context,
            paths: Array<String>,
            mimeTypes: Array<String>?,
            callback: MediaScannerConnection.OnScanCompletedListener?
        ) {
            val store = context.contentResolver.acquireContentProviderClient(MediaStore.AUTHORITY)
                ?.use { it.localContentProvider as? MediaStoreStub }
            paths.forEach { path -> callback?.onScanCompleted(path, store?.rescan(File(path))) }
        }
    }
}
