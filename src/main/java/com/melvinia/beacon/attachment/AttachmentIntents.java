/*
 * Builds an Intent that opens a local file in another app: the file is exposed through a
 * FileProvider content URI, its type is guessed from the extension, and read access is granted.
 */
package com.melvinia.beacon.attachment;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;

import java.io.File;

public final class AttachmentIntents {

    public static final AttachmentIntents INSTANCE = new AttachmentIntents();

    private AttachmentIntents() {}

    public static Intent createViewIntent(
        Context context,
        File attachment
    ) {

        // The authority is the package name plus a fixed suffix and must match a declared
        // FileProvider; getUriForFile throws IllegalArgumentException for files outside its
        // configured paths.
        Uri fileUri = FileProvider.getUriForFile(
            context,
            context.getApplicationContext().getPackageName() + ".hs.beacon.attachmentsProvider",
            attachment
        );

        String extension = MimeTypeMap.getFileExtensionFromUrl(fileUri.toString());
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);

        String type;
        if (mimeType == null || mimeType.isEmpty()) {
            type = "*/*";
        } else {
            type = mimeType;
        }

        Intent viewIntent = new Intent(Intent.ACTION_VIEW);
        viewIntent.setFlags(
            Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Added after setFlags because setFlags replaces every flag; this grant lets the receiving
        // app read the content URI.
        viewIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        viewIntent.setDataAndType(fileUri, type);

        return viewIntent;
    }
}
