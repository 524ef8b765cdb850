/*
 * Robolectric tests of sharing and sending: ShareActivity filling InboxQueue, what enqueue keeps
 * and how it names an entry, and SendWorker uploading to a server process run from
 * stubs/InboxServer.java, whose stored files show which ids were sent. Each test gets a fresh test
 * WorkManager and a temporary folder.
 */
package ru.velrevex.archive

import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import androidx.work.ListenableWorker.Result
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.testing.WorkManagerTestInitHelper
import org.json.JSONArray
import org.json.JSONObject
import org.junit.*
import org.junit.Assert.assertEquals
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.fakes.BaseCursor
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class JobsTest {
    private val context = RuntimeEnvironment.getApplication()

    @get:Rule
    val temp = TemporaryFolder()

    @Before
    fun setUp() = WorkManagerTestInitHelper.initializeTestWorkManager(context)

    /**
     * Each file holds its own name as text, so copies and uploads can be checked by content, e.g.
     * file-0 reading a.txt.
     */
    private fun uris(vararg names: String) = names.map { Uri.fromFile(temp.newFile(it).apply { writeText(it) }) }

    private fun item(dir: File) = JSONObject(File(dir, "item.json").readText())

    private fun share(intent: Intent) {
        Robolectric.buildActivity(ShareActivity::class.java, intent).setup()
    }

    @Test
    fun shareReachesTheOutbox() {
        share(Intent(Intent.ACTION_SEND_MULTIPLE).putExtra(Intent.EXTRA_TEXT, "заметка")
            .putParcelableArrayListExtra(Intent.EXTRA_STREAM, ArrayList(uris("a.txt", "b.txt"))))

        val dir = InboxQueue.pending(context).single()
        val item = item(dir)
        assertEquals("заметка", item.getString("text"))
        assertEquals(2, item.getJSONArray("files").length())
        assertEquals("a.txt b.txt", "${File(dir, "file-0").readText()} ${File(dir, "file-1").readText()}")
        assertEquals(context.getString(R.string.saved_inbox), ShadowToast.getTextOfLatestToast())
        assertEquals(1, WorkManager.getInstance(context).getWorkInfosForUniqueWork("inbox-outbox").get().size)

        // An ACTION_SEND with neither text nor stream must add no entry, so the count stays 1.
        share(Intent(Intent.ACTION_SEND))
        assertEquals(context.getString(R.string.nothing_to_share), ShadowToast.getTextOfLatestToast())
        assertEquals(1, InboxQueue.pending(context).size)
    }

    /** What a provider answers about a shared file: its name and size. */
    private class Described(name: String, size: Long) : BaseCursor(), Cursor by
        (MatrixCursor(arrayOf("_display_name", "_size")).apply { addRow(arrayOf<Any>(name, size)) })

    @Test
    fun enqueueLeavesOutOversizedFilesAndNamesEntryAfterFiles() {
        val (big, small) = listOf("big", "small").map { Uri.parse("content://docs/$it") }
        Shadows.shadowOf(context.contentResolver).apply {
            // Described extends BaseCursor only because setCursor takes one, and hands every
            // Cursor call to a one-row MatrixCursor; 50L * 1024 * 1024 + 1 is one byte over 50
            // MiB.
            setCursor(big, Described("big.bin", 50L * 1024 * 1024 + 1))
            setCursor(small, Described("small.txt", 1))
            registerInputStream(small, "S".byteInputStream())
        }
        // Blank text and the big file dropped: the entry is expected to take the kept file's name
        // as text, and that file keeps its index 1 from the shared list, hence file-1.
        InboxQueue.enqueue(context, " ", listOf(big, small))

        val item = item(InboxQueue.pending(context).single())
        assertEquals("small.txt", item.getString("text"))
        assertEquals("file-1", item.getJSONArray("files").getJSONObject(0).getString("path"))
    }

    /** Starts the stand-in as its users do, on the port that BuildConfig names. */
    private fun withServer(test: (File) -> Unit) {
        val dir = temp.newFolder()
        val server = ProcessBuilder("java", "stubs/InboxServer.java", "8080", "$dir").start()
        try {
            // The server prints its first line only after it starts listening, so reading it waits
            // until requests can be served.
            server.inputStream.bufferedReader().readLine()
            test(dir)
        } finally {
            server.destroy()
            server.waitFor()
        }
    }

    /** The file ids of each entry the server holds, by the entry's text. */
    private fun entries(dir: File) = File(dir, "inbox").listFiles()!!.associate { f ->
        JSONObject(f.readText()).let { it.getString("text") to it.getJSONArray("files").toString() }
    }

    /**
     * Runs SendWorker.doWork directly on this thread, outside WorkManager, and returns its Result.
     */
    private fun send() = TestListenableWorkerBuilder<SendWorker>(context).build().doWork()

    @Test
    fun outboxIsSentToTheServer() = withServer { dir ->
        InboxQueue.enqueue(context, "первая", uris("a.txt", "b.txt"))
        InboxQueue.enqueue(context, "вторая")
        // Marking the unique work's constraints met lets the test WorkManager run it, so both
        // entries are sent.
        val driver = WorkManagerTestInitHelper.getTestDriver(context)!!
        WorkManager.getInstance(context).getWorkInfosForUniqueWork("inbox-outbox").get()
            .forEach { driver.setAllConstraintsMet(it.id) }

        // Each uploaded file sits alone in a folder named by its id; sorting by file name puts
        // a.txt first.
        val (a, b) = File(dir, "files").listFiles()!!.map { it.listFiles()!!.single() }.sortedBy { it.name }
        assertEquals("a.txt b.txt", "${a.readText()} ${b.readText()}")
        val ids = "[\"${a.parentFile!!.name}\",\"${b.parentFile!!.name}\"]"
        assertEquals(mapOf("первая" to ids, "вторая" to "[]"), entries(dir))
        assertEquals(0, InboxQueue.pending(context).size)
    }

    @Test
    fun failedSendKeepsEntryAndRetriesOnlyFilesNotYetUploaded() {
        InboxQueue.enqueue(context, "x", uris("a.txt", "b.txt"))
        // No server is running yet, so the connection fails with an IOException and the worker
        // asks for a retry.
        assertEquals(Result.retry(), send())
        val entry = InboxQueue.pending(context).single()
        assertEquals(listOf("file-0", "file-1", "item.json"), entry.list()!!.sorted())

        // Marks the first file as already sent under the id earlier, so the next run must upload
        // only b.txt and send both ids in order.
        File(entry, "item.json").writeText(item(entry).put("uploaded", JSONArray().put("earlier")).toString())
        withServer { dir ->
            assertEquals(Result.success(), send())
            val id = File(dir, "files").list()!!.single()
            assertEquals("b.txt", File(dir, "files/$id/b.txt").readText())
            assertEquals(mapOf("x" to "[\"earlier\",\"$id\"]"), entries(dir))
        }
    }
}
