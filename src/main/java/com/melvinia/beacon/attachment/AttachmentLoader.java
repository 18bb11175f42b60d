/*
 * Turns a list of URI strings into AttachmentFile objects. Each string is parsed, only content-
 * and file-scheme URIs are kept, and each remaining URI is wrapped with a DocumentFile resolved
 * through the stored context. Other schemes are dropped silently, so the result can be shorter
 * than the input while keeping its order.
 */
package com.melvinia.beacon.attachment;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;

import androidx.documentfile.provider.DocumentFile;

import com.melvinia.beacon.action.model.AttachmentFile;
import com.melvinia.beacon.internal.ui.extensions.AttachmentExtensionsKt;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import kotlin.jvm.internal.Intrinsics;

/**
 * A class for loading {@link AttachmentFile}s from {@link Uri}s.
 *
 * context: the context to be used for resolving the {@link Uri}s.
 */
public final class AttachmentLoader {
    private final Context context;

    public AttachmentLoader(Context context) {
        this.context = context;
    }

    public final List<AttachmentFile> loadAttachments(List<String> uris) {
        List<Uri> parsedUris = new ArrayList<>(uris.size());
        for (String it : uris) {
            parsedUris.add(Uri.parse(it));
        }

        List<Uri> supportedUris = new ArrayList<>();
        for (Uri it : parsedUris) {
            // Scheme checks come from AttachmentExtensionsKt; a URI they reject never reaches
            // resolveSource.
            if (AttachmentExtensionsKt.isContentScheme(it) || AttachmentExtensionsKt.isFileScheme(it)) {
                supportedUris.add(it);
            }
        }

        List<AttachmentFile> attachments = new ArrayList<>(supportedUris.size());
        for (Uri uri : supportedUris) {
            String stringValue = uri.toString();
            DocumentFile source = resolveSource(uri);
            // resolveSource returns null only for a scheme other than content or file; a null here
            // throws and stops the whole load rather than skipping one entry.
            if (source == null) {
                Intrinsics.throwNpe();
            }
            attachments.add(new AttachmentFile(
                stringValue,
                source
            ));
        }
        return attachments;
    }

    private DocumentFile resolveSource(Uri uri) {
        // Content URIs become a single-document DocumentFile through the context, and file URIs
        // are wrapped through a File built from the path.
        if (Intrinsics.areEqual(uri.getScheme(), ContentResolver.SCHEME_CONTENT)) {
            return DocumentFile.fromSingleUri(context, uri);
        } else if (Intrinsics.areEqual(uri.getScheme(), ContentResolver.SCHEME_FILE)) {
            return DocumentFile.fromFile(new File(uri.getPath()));
        } else {
            return null;
        }
    }
}
