/*
 * Activity helpers that finish with a result, navigate up to the declared parent, hand a local
 * file to another app through the FileProvider, open the system document picker and show a
 * one-button alert. None of the functions keep or share state. Each acts only on the receiving
 * Activity. The picker's choice comes back through the Activity's onActivityResult under the
 * request code it passes.
 */
package com.melvinia.beacon.internal.ui.extensions

import android.app.Activity
import android.app.TaskStackBuilder
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.webkit.MimeTypeMap
import androidx.appcompat.app.AlertDialog
import androidx.core.app.NavUtils
import androidx.core.content.FileProvider
import com.melvinia.beacon.internal.ui.common.BeaconFileProvider
import java.io.File

/**
 * The result is set before finish so that the calling activity's onActivityResult receives
 * resultCode.
 */
internal fun Activity.finishWithResult(resultCode: Int) {
    setResult(resultCode)
    finish()
}

internal fun Activity.getIntentStringExtra(key: String): String {
    return intent.getStringExtra(key)
}

internal fun Activity.handleUpFromSecondary() {
    // Throws when this activity declares no parent activity, so callers need a parent set in the
    // manifest.
    val upIntent = NavUtils.getParentActivityIntent(this)
        ?: throw IllegalStateException("No Parent Activity Intent")

    // If up navigation must recreate the task, the parent back stack is rebuilt in a new task.
    // Otherwise the existing parent is brought forward, CLEAR_TOP drops the activities above it,
    // and this activity finishes.
    if (NavUtils.shouldUpRecreateTask(this, upIntent)) {
        TaskStackBuilder.create(this)
            .addNextIntentWithParentStack(upIntent)
            .startActivities()
    } else {
        startActivity(upIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
        finish()
    }
}

internal fun Activity.openFileFromUri(uri: Uri) {
    // Only the Uri's path is used, so its scheme is ignored. The file is then re-exposed as a
    // content Uri under this package's provider authority, which the receiving app can read
    // through the granted read permission.
    val file = File(uri.path)
    val uriFromFile = FileProvider.getUriForFile(
        this,
        applicationContext.packageName + BeaconFileProvider.authoritySuffix,
        file
    )

    val extension = MimeTypeMap.getFileExtensionFromUrl(uriFromFile.toString())
    var mimetype = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension)
    val intent = Intent(Intent.ACTION_VIEW)

    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)

    if (mimetype != null && mimetype.isNotEmpty())
        intent.setDataAndType(uriFromFile, mimetype)
    else
        intent.setDataAndType(uriFromFile, "*/*")

    startActivity(Intent.createChooser(intent, "Select an application to open the file"))
}

internal fun Activity.openFileSelector() {
    // Asks for one openable document of any type.
    val intent = Intent(Intent.ACTION_OPEN_DOCUMENT)
    intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false)
    intent.addCategory(Intent.CATEGORY_OPENABLE)
    intent.type = "*/*"
    // Request code of the file selector result
    startActivityForResult(intent, 1009)
}

/**
 * The dialog closes on back, on a touch outside it, or through its single positive button, which
 * only dismisses it.
 */
internal fun Activity.showDialog(title: String, message: String, okButton: String = "Okay") {
    val alertDialog = AlertDialog.Builder(this).create()
    alertDialog.setTitle(title)
    alertDialog.setCancelable(true)
    alertDialog.setCanceledOnTouchOutside(true)
    alertDialog.setMessage(message)
    alertDialog.setButton(
        DialogInterface.BUTTON_POSITIVE,
        okButton
    ) { dialog, _ -> dialog.dismiss() }
    alertDialog.show()
}
