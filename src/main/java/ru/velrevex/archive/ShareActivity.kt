/*
 * Reads shared text and stream Uris from the intent and hands them to InboxQueue.enqueue, or only
 * shows a toast when both are empty; either way the activity closes at once.
 */
package ru.velrevex.archive

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.Toast

/** Приём из меню «Поделиться»: текст и файлы уходят в исходящую очередь. */
class ShareActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val text = intent.getStringExtra(Intent.EXTRA_TEXT).orEmpty()
        @Suppress("DEPRECATION")
        val uris: List<Uri> = if (intent.action == Intent.ACTION_SEND_MULTIPLE) {
            intent.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM).orEmpty()
        } else {
            listOfNotNull(intent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM))
        }
        if (text.isEmpty() && uris.isEmpty()) {
            Toast.makeText(this, R.string.nothing_to_share, Toast.LENGTH_SHORT).show()
        } else {
            InboxQueue.enqueue(this, text, uris)
            Toast.makeText(this, R.string.saved_inbox, Toast.LENGTH_SHORT).show()
        }
        finish()
    }
}
