/*
 * Downloads and parses SVGA animations from URLs one at a time and hands each parsed entity to the
 * view. loadSvga starts a task that takes the mutex through queueExec and waits on a one-slot
 * channel for the parser's callback. It then switches to the main dispatcher to call showVideo
 * repeat times. Creating the presenter also installs an HTTP response cache in the app's cache
 * directory.
 */
package vchat.common.player

import android.net.http.HttpResponseCache

import com.kevin.core.app.KlCore
import com.kevin.core.utils.LogUtil
import com.opensource.svgaplayer.SVGAParser
import com.opensource.svgaplayer.SVGAVideoEntity

import java.io.File
import java.net.URL

import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

import vchat.common.mvp.ExecPresenter

/**
 * 请求并下载svga播放
 */
class SvgaPlayPresenter : SvgaPlayerContract.Presenter() {

    private val mutex = Mutex()
    private var parser = SVGAParser(context)

    init {
        val cacheDir = KlCore.getApplicationContext().cacheDir
        // The cache lives in an "http" subfolder of the cache directory and is capped at 128 MiB
        // (1024 × 1024 × 128 bytes).
        HttpResponseCache.install(File(cacheDir, "http"), 1024 * 1024 * 128L)
    }

    /**
     * 默认通知播放1次
     */
    fun loadSvgaDefault(url: String) = loadSvga(url, 1)

    /**
     * 加载完成后通知视图播放
     * @param repeat 通知视图播放的次数,小于1时不播放
     */
    fun loadSvga(url: String, repeat: Int) {
        launchExec(false) {
            queueExec {
                // Capacity 1 lets offer in the parser callback store the result without
                // suspending; null stands for a parse error.
                val channel = Channel<SVGAVideoEntity?>(1)
                LogUtil.log("jdoe", "start load $url <$repeat>")
                parser.parse(URL(url), object : SVGAParser.ParseCompletion {
                    override fun onComplete(videoItem: SVGAVideoEntity) {
                        channel.offer(videoItem)
                    }

                    override fun onError() {
                        channel.offer(null)
                    }
                })
                val entity = try {
                    // Suspends until the callback fires while still holding the mutex, so the next
                    // queued URL starts only after this one completes or fails.
                    channel.receive()
                } catch (e: Exception) {
                    LogUtil.e("jdoe", "", e)
                    null
                } finally {
                    try {
                        channel.close()
                    } catch (e: Exception) {
                    }
                }
                if (entity != null) {
                    LogUtil.log("jdoe", "load finish$url")
                    withContext(ExecPresenter.mainDispatcher) {
                        // Calls showVideo once per repeat with the same entity: 3 gives three
                        // calls, and 0 or less gives none.
                        repeat(repeat) {
                            view?.showVideo(entity)
                        }
                    }
                }
            }
        }
    }

    // 加载任务依次执行
    internal suspend fun <R> queueExec(block: suspend () -> R): R {
        mutex.withLock {
            return block.invoke()
        }
    }

}
