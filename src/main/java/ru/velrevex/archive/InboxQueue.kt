package ru.velrevex.archive

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.util.UUID
import java.util.concurrent.TimeUnit

/** Исходящая очередь: каждая запись лежит на диске в своей папке. */
object InboxQueue {

    fun root(context: Context): File =
        File(context.filesDir, "outbox").apply { mkdirs() }

    /** Сложить запись и вложения в очередь и запустить фоновую отправку. */
    fun enqueue(context: Context, text: String, uris: List<Uri> = emptyList()) {
        val id = UUID.randomUUID().toString()
        // The millisecond prefix makes pending() return entries in enqueue order, and the UUID
        // keeps two entries from the same millisecond apart. The name sort follows time order only
        // while the timestamps have the same number of digits.
        val dir = File(root(context), "${System.currentTimeMillis()}-$id")
        dir.mkdirs()

        val files = JSONArray()
        uris.forEachIndexed { i, uri ->
            // Отсекаем сверхбольшие файлы до чтения; если размер неизвестен, файл берётся.
            val (name, size) = describe(context, uri)
            if (size != null && size > MAX_FILE) return@forEachIndexed

            // The index also counts Uris that were skipped, so file numbers and default names can
            // have gaps.
            val local = File(dir, "file-$i")
            context.contentResolver.openInputStream(uri)?.use { input ->
                local.outputStream().use { input.copyTo(it) }
            } ?: return@forEachIndexed
            val mime = context.contentResolver.getType(uri) ?: "application/octet-stream"
            files.put(JSONObject().put("path", local.name).put("name", name ?: "файл-${i + 1}").put("mime", mime))
        }

        // Название записи = текст; если текста нет — имена файлов.
        val title = text.trim().ifEmpty { names(files).joinToString("\n") }.ifEmpty { "Без названия" }
        // item.json is written last, because pending() skips any directory without it, so an entry
        // whose attachments are still being copied is never picked up.
        File(dir, "item.json").writeText(
            JSONObject()
                .put("id", id)
                .put("text", title)
                .put("files", files)
                .put("uploaded", JSONArray())
                .toString(),
        )
        schedule(context)
    }

    private fun names(files: JSONArray): List<String> =
        (0 until files.length()).map { files.getJSONObject(it).getString("name") }

    /** Имя и размер файла по Uri; нужны, чтобы отсечь лишнее до копирования. */
    private fun describe(context: Context, uri: Uri): Pair<String?, Long?> {
        val cursor = context.contentResolver.query(
            uri, arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE), null, null, null,
        )
        cursor?.use { c ->
            if (c.moveToFirst()) {
                val name = c.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                    .takeIf { it >= 0 }?.let { c.getString(it) }
                val size = c.getColumnIndex(OpenableColumns.SIZE)
                    .takeIf { it >= 0 && !c.isNull(it) }?.let { c.getLong(it) }
                return name to size
            }
        }
        // Имени не вышло — берём его из пути Uri, размера тогда нет.
        return uri.lastPathSegment to null
    }

    /**
     * Sorting by directory name gives the timestamp order set in enqueue.
     */
    fun pending(context: Context): List<File> =
        root(context).listFiles().orEmpty().filter { File(it, "item.json").exists() }.sortedBy { it.name }

    /** Запросить выполнение, когда появится сеть. */
    fun schedule(context: Context) {
        val request = OneTimeWorkRequest.Builder(SendWorker::class.java)
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
            .build()
        // APPEND_OR_REPLACE: следующий запуск ставится после текущего, а не накладывается на него.
        WorkManager.getInstance(context).enqueueUniqueWork(
            "inbox-outbox",
            ExistingWorkPolicy.APPEND_OR_REPLACE,
            request,
        )
    }

    /**
     * 50 MiB, which is 52,428,800 bytes.
     */
    private const val MAX_FILE = 50L * 1024 * 1024
}
