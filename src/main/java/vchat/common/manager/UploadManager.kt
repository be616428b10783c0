package vchat.common.manager

import android.graphics.Bitmap
import android.text.TextUtils

import com.alibaba.sdk.android.oss.ClientException
import com.alibaba.sdk.android.oss.OSSClient
import com.alibaba.sdk.android.oss.ServiceException
import com.alibaba.sdk.android.oss.callback.OSSProgressCallback
import com.alibaba.sdk.android.oss.common.auth.OSSFederationToken
import com.alibaba.sdk.android.oss.common.auth.OSSStsTokenCredentialProvider
import com.alibaba.sdk.android.oss.model.PutObjectRequest
import com.blankj.utilcode.util.EncodeUtils
import com.blankj.utilcode.util.ImageUtils
import com.kevin.core.app.KlCore
import com.kevin.core.http.net.RestClient
import com.kevin.core.http.net.exception.RestException
import com.kevin.core.rxtools.RxTools
import com.kevin.core.utils.LogUtil

import java.io.ByteArrayOutputStream
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeoutException

import kotlin.math.max
import kotlin.math.min

import vchat.common.entity.response.UploadImageResponse
import vchat.common.greendao.im.ImNtfMagicFace
import vchat.common.util.LogMonitor
import vchat.common.widget.CommonToast

object UploadManager {
    /**
     * Keyed by task id. An entry exists only while makeMagicFace waits for that task, and the
     * finally block removes it even when the wait throws.
     */
    private val pendingMakers : ConcurrentHashMap<Long, ImNtfMagicFaceMaker> = ConcurrentHashMap()

    /**
     * sampleSize is the byte count in whole MiB, capped by max(width/300, height/300). For
     * example, a 2000x1500 ARGB_8888 bitmap has 12,000,000 bytes, giving 11, capped by max(6, 5) =
     * 6, so it is sampled by 6. A 600x400 bitmap gives 0, so it is not sampled. The caller's
     * bitmap is not usable afterwards: it is recycled directly when no sampling is done, and the
     * sampling call is passed true as its recycle flag.
     */
    private fun compressToBase64(image : Bitmap?) : String{
        if (image == null || image.isRecycled) {
            throw RuntimeException("图片有问题")
        }
        val baos = ByteArrayOutputStream()
        var sampleSize = image.byteCount / 1024 / 1024
        sampleSize = min(sampleSize, max(image.width / 300, image.height / 300))
        var bitmap: Bitmap? = image
        if (sampleSize > 1) {
            bitmap = ImageUtils.compressBySampleSize(image, sampleSize, true)
        }
        bitmap!!.compress(Bitmap.CompressFormat.JPEG, 100, baos)
        bitmap.recycle()
        return EncodeUtils.base64Encode2String(baos.toByteArray())
    }

    /**
     * A non-null url is used as is, even when blob is also given; only blob == null together with
     * a null or empty url throws. Progress is reported as a fraction: the upload covers 0 to 0.5,
     * a given url jumps straight to 0.5, the server call moves it to 0.75, and a successful result
     * moves it to 1. Returns the generated image URL paired with the face URL that was sent.
     */
    @Throws(InterruptedException::class, TimeoutException::class)
    private fun makeMagicFace(
        templateId: Long,
        blob: ByteArray?,
        url: String?,
        progress: IProgress?
    ): Pair<String, String> {
        if (blob == null && TextUtils.isEmpty(url)) {
            throw RuntimeException("这是要上传啥？")
        }
        val progressWrapper = if (progress != null) ProgressProxy(progress) else null
        val avatarUrl = if (url != null) {
            progressWrapper?.onProgress(0.5f)
            url
        } else {
            uploadToOss(
                null,
                blob,
                "face.jpg",
                callback = object : OSSProgressCallback<PutObjectRequest> {
                    // the upload covers the first half of the progress
                    override fun onProgress(request: PutObjectRequest?, currentSize: Long, totalSize: Long) {
                        progressWrapper?.onProgress(currentSize.toFloat() / totalSize * 0.5f)
                    }
                },
                ossType = "default"
            )
        }
        // The server replies with the task id that the asynchronous result will carry back through
        // onMagicFaceResult.
        val info =
            RestClient.builder().url("/xchat/patch/patchApi/MagicFace")
                .param("template_id", templateId)
                .param("user_face_url", avatarUrl)
                .responseClass(TaskInfo::class.java)
                .request() as TaskInfo
        progressWrapper?.onProgress(0.75f)
        // Each task gets its own lock object, so results for different tasks never wake each
        // other's waits.
        val maker = ImNtfMagicFaceMaker(info.taskId, Any())
        pendingMakers.put(info.taskId, maker)
        // Wakes on onMagicFaceResult's notify or after 10 s; a null result afterwards is treated
        // as a timeout. A result that came before the wait is used at once.
        try {
            synchronized(maker.lock) {
                if (maker.imNtfMagicFace == null) {
                    (maker.lock as Object).wait(10 * 1000L)
                }
            }
        } finally {
            pendingMakers.remove(info.taskId)
        }
        // Only a null here means timeout; an interrupt during the wait has already thrown
        // InterruptedException.
        val ntf = maker.imNtfMagicFace ?: throw TimeoutException()
        // Result code 0 means success. Code 10010 becomes a RestException carrying that code and
        // the server message; any other nonzero code becomes a MagicFaceMakeException.
        if (ntf.code != 0) {
            if (ntf.code == 10010) {
                throw RestException(Throwable(), ntf.code, ntf.message)
            } else {
                throw MagicFaceMakeException(ntf.message)
            }
        }
        if (progressWrapper != null) {
            progressWrapper.onProgress(1f)
            try {
                // An interrupt during this short pause is swallowed, and the result is still
                // returned.
                Thread.sleep(100)
            } catch (ignore: Exception) {
            }
        }
        return Pair(ntf.url, avatarUrl)
    }

    /**
     * At least one of file and blob is required, and a blob needs a name. The file's name takes
     * precedence over name. The type sent to the token API is the text after the last dot, so
     * "face.jpg" gives "jpg" and "a.tar.gz" gives "gz". A name with no dot throws after the
     * checks. With useId the bare object key is returned; otherwise a URL is built from bucket,
     * endpoint and key.
     */
    private fun uploadToOss(
        file: File?, blob: ByteArray?, name: String?,
        useId: Boolean = false,
        callback: OSSProgressCallback<PutObjectRequest>? = null,
        ossType: String
    ): String {
        LogUtil.debug("zhangsan", "${file?.absolutePath} ${file?.length()}")
        if (file == null && blob == null) {
            throw RuntimeException("这是要上传啥？")
        }
        if (blob != null && name == null) {
            throw RuntimeException("上传数据，麻烦带个名字xxx.xxx的")
        }
        val fileName = (if (file != null) file.name else null) ?: name ?: ""
        if (fileName.contains(".")) {
            val index = fileName.lastIndexOf(".") + 1
            val fileType = fileName.substring(index)
            val info =
                RestClient.builder().url("/xchat/upload/uploadApi/getUploadToken").param(
                    "file_type",
                    fileType
                ).param("oss_type", ossType)
                    .responseClass(TokenInfo::class.java).request() as TokenInfo
            val oss = OSSClient(
                KlCore.getApplicationContext(),
                info.endpoint,
                object : OSSStsTokenCredentialProvider(info.accessKeyId, info.accessKeySecret, info.securityToken) {
                    // Every call rebuilds the federation token from the same values fetched above;
                    // nothing is refreshed during the upload.
                    override fun getFederationToken(): OSSFederationToken {
                        return OSSFederationToken(
                            info.accessKeyId,
                            info.accessKeySecret,
                            info.securityToken,
                            info.expiration
                        )
                    }
                })
            // A file is uploaded from its path, and a blob from memory.
            val request = if (file != null) PutObjectRequest(
                info.bucket,
                info.objectKey,
                file.absolutePath
            ) else PutObjectRequest(
                info.bucket,
                info.objectKey,
                blob
            )
            request.progressCallback = callback
            try {
                oss.putObject(request)
            } catch (e: ClientException) {
                throw AliUploadException(e.message)
            } catch (se: ServiceException) {
                throw AliUploadException(se.message)
            }
            return if (useId) info.objectKey else "http://${info.bucket}.${info.endpoint}/${info.objectKey}"
        }
        throw RuntimeException("这是啥文件啊？")
    }

    /**
     * Follows the same steps and rules as uploadToOss, but always returns both results: the object
     * key first and the http URL second.
     */
    private fun uploadBothToOss(
        file: File?, blob: ByteArray?, name: String?,
        callback: OSSProgressCallback<PutObjectRequest>?,
        ossType: String
    ): Pair<String, String> {
        LogUtil.debug("zhangsan", "${file?.absolutePath} ${file?.length()}")
        if (file == null && blob == null) {
            throw RuntimeException("这是要上传啥？")
        }
        if (blob != null && name == null) {
            throw RuntimeException("上传数据，麻烦带个名字xxx.xxx的")
        }
        val fileName = (if (file != null) file.name else null) ?: name ?: ""
        if (fileName.contains(".")) {
            val index = fileName.lastIndexOf(".") + 1
            val fileType = fileName.substring(index)
            val info =
                RestClient.builder().url("/xchat/upload/uploadApi/getUploadToken").param(
                    "file_type",
                    fileType
                ).param("oss_type", ossType)
                    .responseClass(TokenInfo::class.java).request() as TokenInfo
            val oss = OSSClient(
                KlCore.getApplicationContext(),
                info.endpoint,
                object : OSSStsTokenCredentialProvider(info.accessKeyId, info.accessKeySecret, info.securityToken) {
                    override fun getFederationToken(): OSSFederationToken {
                        return OSSFederationToken(
                            info.accessKeyId,
                            info.accessKeySecret,
                            info.securityToken,
                            info.expiration
                        )
                    }
                })
            val request = if (file != null) PutObjectRequest(
                info.bucket,
                info.objectKey,
                file.absolutePath
            ) else PutObjectRequest(
                info.bucket,
                info.objectKey,
                blob
            )
            request.progressCallback = callback
            try {
                oss.putObject(request)
            } catch (e: ClientException) {
                throw AliUploadException(e.message)
            } catch (se: ServiceException) {
                throw AliUploadException(se.message)
            }
            return Pair(info.objectKey, "http://${info.bucket}.${info.endpoint}/${info.objectKey}")
        }
        throw RuntimeException("这是啥文件啊？")
    }

    @Throws(InterruptedException::class, TimeoutException::class)
    fun makeMagicFaceByUrl(
        templateId: Long,
        url: String,
        progress: IProgress?
    ): Pair<String, String> {
        return makeMagicFace(templateId, null, url, progress)
    }

    @Throws(InterruptedException::class, TimeoutException::class)
    fun makeMagicFaceByData(
        templateId: Long,
        data: ByteArray,
        progress: IProgress?
    ): Pair<String, String> {
        return makeMagicFace(templateId, data, null, progress)
    }

    /**
     * name must contain a dot, because its extension picks the upload type. Returns the URL.
     */
    fun uploadBytes(
        data: ByteArray,
        name: String
    ): String {
        return uploadToOss(null, data, name, false, null, "default")
    }

    /**
     * The name and extension come from the file. Returns the http URL, not the key.
     */
    fun uploadFile(file: File): String {
        return uploadToOss(file, null, null, false, null, "default")
    }

    /** Like uploadFile, reporting the upload's progress in percent (0 to 100) on the upload thread. */
    fun uploadFile(file: File, progress: (Int) -> Unit): String {
        return uploadToOss(file, null, null, false, object : OSSProgressCallback<PutObjectRequest> {
            override fun onProgress(request: PutObjectRequest?, currentSize: Long, totalSize: Long) {
                // Zero-size totals are skipped to avoid dividing by zero; for example, 512 of 2048
                // bytes reports 25.
                if (totalSize > 0) {
                    progress((currentSize * 100 / totalSize).toInt())
                }
            }
        }, "default")
    }

    /**
     * Unlike the other file uploads, this returns the bare object key because useId is true.
     */
    fun uploadFileWithOssType(file: File, ossType: String): String {
        return uploadToOss(file, null, null, true, null, ossType)
    }

    fun uploadFileWithCallback(
        file: File,
        useId: Boolean = false,
        callback: OSSProgressCallback<PutObjectRequest>? = null
    ): String {
        return uploadToOss(file, null, null, useId, callback, "default")
    }

    /**
     * Returns the object key paired with the http URL.
     */
    fun uploadFileBoth(file: File): Pair<String, String> {
        return uploadBothToOss(file, null, null, null, "default")
    }

    /**
     * The bitmap passes through compressToBase64, so it is recycled before this returns.
     */
    fun uploadAvatar(bitmap : Bitmap, name: String): UploadImageResponse {
        return RestClient.builder().url("/xchat/upload/uploadApi/UploadAvatar")
            .param("file_name", name)
            .bodyParam("file_base", compressToBase64(bitmap), false)
            .responseClass(UploadImageResponse::class.java)
            .request() as UploadImageResponse
    }

    fun uploadDefaultLog(): String {
        return uploadLogFile("log.zip")
    }

    /**
     * Always requests a "zip" token and sends no oss_type. The last path segment of the issued key
     * is replaced with saveName, so "logs/x1.zip" becomes "logs/log.zip"; a key without "/" is
     * left unchanged.
     */
    fun uploadLogFile(saveName: String): String {
        val file = LogUtil.getLogZipFile()
        LogUtil.debug("zhangsan", "${file.absolutePath} ${file.length()}")
        val filename = file.name
        if (filename.contains(".")) {
            val fileType = "zip"
            val info =
                RestClient.builder().url("/xchat/upload/uploadApi/getUploadToken").param(
                    "file_type",
                    fileType
                )
                    .responseClass(TokenInfo::class.java).request() as TokenInfo
            val oss = OSSClient(
                KlCore.getApplicationContext(),
                info.endpoint,
                object : OSSStsTokenCredentialProvider(info.accessKeyId, info.accessKeySecret, info.securityToken) {
                    override fun getFederationToken(): OSSFederationToken {
                        return OSSFederationToken(
                            info.accessKeyId,
                            info.accessKeySecret,
                            info.securityToken,
                            info.expiration
                        )
                    }
                })
            val filekey = info.objectKey.replaceAfterLast("/", saveName)
            LogUtil.debug("zhangsan", filekey)
            val request = PutObjectRequest(info.bucket, filekey, file.absolutePath)
            try {
                oss.putObject(request)
            } catch (e: ClientException) {
                throw AliUploadException(e.message)
            } catch (se: ServiceException) {
                throw AliUploadException(se.message)
            }
            return "http://${info.bucket}.${info.endpoint}/$filekey"
        }
        throw RuntimeException("这是啥文件啊？")
    }

    /**
     * Same flow as uploadLogFile, but it zips the LogMonitor directory and deletes that zip only
     * after a successful upload; on an upload error the zip stays on disk.
     */
    fun uploadMonitorLog(logfilename:String): String {
        val file = LogMonitor.getInstance().zipLogDir()
        LogUtil.debug("zhangsan", "${file.absolutePath} ${file.length()}")
        val filename = file.name
        if (filename.contains(".")) {
            val fileType = "zip"
            val info =
                RestClient.builder().url("/xchat/upload/uploadApi/getUploadToken").param(
                    "file_type",
                    fileType
                )
                    .responseClass(TokenInfo::class.java).request() as TokenInfo
            val oss = OSSClient(
                KlCore.getApplicationContext(),
                info.endpoint,
                object : OSSStsTokenCredentialProvider(info.accessKeyId, info.accessKeySecret, info.securityToken) {
                    override fun getFederationToken(): OSSFederationToken {
                        return OSSFederationToken(
                            info.accessKeyId,
                            info.accessKeySecret,
                            info.securityToken,
                            info.expiration
                        )
                    }
                })
            val filekey = info.objectKey.replaceAfterLast("/", logfilename)
            LogUtil.debug("zhangsan", filekey)
            val request = PutObjectRequest(info.bucket, filekey, file.absolutePath)
            try {
                oss.putObject(request)
            } catch (e: ClientException) {
                throw AliUploadException(e.message)
            } catch (se: ServiceException) {
                throw AliUploadException(se.message)
            }
            file.delete()
            return "http://${info.bucket}.${info.endpoint}/$filekey"
        }
        throw RuntimeException("这是啥文件啊？")
    }

    /**
     * Runs uploadDefaultLog through RxTools.newThreadWithError and reports only success or failure
     * in a toast; the returned URL is not used.
     */
    fun uploadLogWithSync() {
        RxTools.newThreadWithError(object : RxTools.IRxNewThreadWithError<String> {
            override fun onError(e: Throwable) {
                CommonToast.show("Upload Failed")
            }

            override fun onSuccess(result: String) {
                CommonToast.show("Upload Success")
            }

            override fun runInBackground(param: Any): String? {
                return uploadDefaultLog()
            }
        })
    }

    /**
     * Hands a task's result (the MAGIC_FACE_NTF notice) to the makeMagicFace call waiting for it;
     * a result for no waiting task is dropped.
     */
    fun onMagicFaceResult(ntf: ImNtfMagicFace) {
        // A result with no waiting entry (timed out, finished, or unknown) is ignored.
        val maker = pendingMakers[ntf.task_id] ?: return
        // The result is stored and notifyAll is called under the same monitor the waiter holds, so
        // the waiter reads the value after it wakes.
        synchronized(maker.lock) {
            maker.imNtfMagicFace = ntf
            (maker.lock as Object).notifyAll()
        }
    }

    /**
     * lock is a plain object used only as the wait/notify monitor. imNtfMagicFace stays null until
     * onMagicFaceResult sets it.
     */
    private data class ImNtfMagicFaceMaker(
        val taskId : Long,
        val lock : Any,
        var imNtfMagicFace : ImNtfMagicFace? = null
    ){
        override fun toString(): String {
            return "ImNtfMagicFaceMaker(task_id=$taskId, lock=$lock, imNtfMagicFace=$imNtfMagicFace)"
        }
    }

    /**
     * Receives fractions from 0 to 1, not percentages.
     */
    interface IProgress {
        fun onProgress(value: Float)
    }
}
