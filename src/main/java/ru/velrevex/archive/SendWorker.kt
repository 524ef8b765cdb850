/*
 * Uploads each entry that InboxQueue.pending lists: every file not yet sent goes as a POST whose
 * answer is its id, then the text and those ids go as one PUT, and only then is the entry's folder
 * deleted. Any IOException, a non-2xx answer included, ends the run with Result.retry.
 */
package ru.velrevex.archive

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import org.json.JSONObject
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/** Отправка очереди на сервер: старые записи первыми. */
class SendWorker(context: Context, params: WorkerParameters) : Worker(context, params) {

    override fun doWork(): Result = try {
        // An entry that throws stops the loop, so later entries wait for the retry, while earlier
        // ones are already deleted.
        InboxQueue.pending(applicationContext).forEach { send(it) }
        Result.success()
    } catch (e: IOException) {
        // Запись и отметки о загруженных файлах остаются до следующей попытки.
        Result.retry()
    }

    private fun send(dir: File) {
        val meta = File(dir, "item.json")
        val item = JSONObject(meta.readText())
        val files = item.getJSONArray("files")
        val uploaded = item.getJSONArray("uploaded")
        // uploaded holds the ids of files already sent, in order: a retry sends none twice.
        for (i in uploaded.length() until files.length()) {
            // With two files and uploaded holding one id, i runs from 1 only, so just the second
            // file is sent.
            val file = files.getJSONObject(i)
            val name = URLEncoder.encode(file.getString("name"), "UTF-8")
            val bytes = File(dir, file.getString("path")).readBytes()
            uploaded.put(call("POST", "/files?name=$name", file.getString("mime"), bytes))
            // Saved after every file, so a failure at the next one still keeps this id.
            meta.writeText(item.toString())
        }
        val body = JSONObject().put("text", item.getString("text")).put("files", uploaded)
        call("PUT", "/inbox/${item.getString("id")}", "application/json", body.toString().toByteArray())
        dir.deleteRecursively()
    }

    /** Один запрос к серверу; ответ вне 2xx — такая же ошибка, как обрыв связи. */
    private fun call(method: String, path: String, type: String, body: ByteArray): String {
        val connection = URL(BuildConfig.SERVER_URL + path).openConnection() as HttpURLConnection
        connection.requestMethod = method
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", type)
        connection.outputStream.use { it.write(body) }
        if (connection.responseCode !in 200..299) throw IOException("HTTP ${connection.responseCode}")
        return connection.inputStream.bufferedReader().use { it.readText() }
    }
}
