package vchat.contacts.detail

import com.google.gson.annotations.SerializedName
import com.kevin.core.http.net.RestClient
import kotlinx.coroutines.channels.Channel
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ConcurrentHashMap

/**
 * Puts photo-wall files into the server's MinIO-style bucket: the server hands out a one-time
 * upload address (GetMinioUploadUrl), the file is PUT there with progress, and the answer's
 * headers (ETag: the file's MD5) come back. The address each upload is served at is kept by its
 * ETag (urlOf).
 */
class MinioUploadManager private constructor() {

    /** Upload progress in percent, 0 to 100. */
    interface ProgressCb {
        fun onProgress(percent: Int)
    }

    /** The store's answer to one upload. */
    class Response(val headers: Map<String, String>, val url: String)

    private class UploadTarget {
        @SerializedName("upload_url")
        var uploadUrl: String = ""
        @SerializedName("url")
        var url: String = ""
    }

    /**
     * Maps each unquoted ETag to the address its upload is served at.
     */
    private val urls = ConcurrentHashMap<String, String>()

    /** Blocking. Throws IOException when the store refuses the file. */
    fun upload(path: String, cb: ProgressCb?): Response? {
        val file = File(path)
        // The extension has no dot, and is empty for a name without one.
        val target = RestClient.builder().url("/xchat/upload/uploadApi/GetMinioUploadUrl")
            .params("file_type", file.extension)
            .build(UploadTarget::class.java).execute()
        val conn = URL(target.uploadUrl).openConnection() as HttpURLConnection
        try {
            conn.requestMethod = "PUT"
            conn.doOutput = true
            // With a fixed length the body streams as it is written instead of being buffered
            // whole, so progress follows the writes.
            conn.setFixedLengthStreamingMode(file.length())
            conn.setRequestProperty("Content-Type", "application/octet-stream")
            // Keeps an empty file from dividing by zero; such a file reads nothing and reports no
            // progress at all.
            val total = file.length().coerceAtLeast(1)
            var sent = 0L
            var lastPercent = -1
            FileInputStream(file).use { input ->
                conn.outputStream.use { out ->
                    val buffer = ByteArray(64 * 1024)
                    while (true) {
                        val n = input.read(buffer)
                        if (n < 0) break
                        out.write(buffer, 0, n)
                        sent += n
                        // Integer percent, rounded down: 300 KB sent of 1,000 KB gives 30.
                        val percent = (sent * 100 / total).toInt()
                        // Reported only when the whole percent changes, so at most once per
                        // percent.
                        if (percent != lastPercent) {
                            lastPercent = percent
                            cb?.onProgress(percent)
                        }
                    }
                }
            }
            // A non-2xx status throws after the body is sent; the finally still disconnects.
            if (conn.responseCode !in 200..299) {
                throw IOException("upload refused: HTTP ${conn.responseCode}")
            }
            // Header names are matched without case, as HTTP has them.
            val headers = java.util.TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER)
            for ((name, values) in conn.headerFields) {
                if (name != null && values.isNotEmpty()) {
                    headers[name] = values[0]
                }
            }
            // Quotes are stripped before keying, so an ETag of "abc" is stored as abc and urlOf
            // must get it unquoted. With no ETag nothing is stored, but the response is still
            // returned.
            headers["ETag"]?.let { urls[it.replace("\"", "")] = target.url }
            return Response(headers, target.url)
        } finally {
            conn.disconnect()
        }
    }

    /** Where the upload that answered this ETag is served, or null for an unknown one. */
    fun urlOf(etag: String): String? = urls[etag]

    companion object {
        @JvmStatic
        val instance: MinioUploadManager by lazy { MinioUploadManager() }
    }
}

/**
 * Passes upload progress into a channel; a percent nobody is reading yet, or one after the
 * channel closed, is dropped. 100 closes the channel, which ends the reader's loop.
 */
class ChannelProgressCb(private val channel: Channel<Int>) : MinioUploadManager.ProgressCb {
    override fun onProgress(percent: Int) {
        runCatching { channel.offer(percent) }
        // Calls after the close are swallowed by runCatching above.
        if (percent >= 100) {
            channel.close()
        }
    }
}

/** Runs block holding lock and answers its result. */
inline fun <T> syncWithReturn(lock: Any, block: () -> T): T = synchronized(lock) { block() }
