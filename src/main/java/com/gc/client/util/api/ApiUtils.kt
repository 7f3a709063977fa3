/*
 * Wraps each ApiConfig endpoint in a method that takes a NetCallback. Requests go through one
 * shared OkHttpClient, Retrofit hands replies to the main thread, and enqueue turns the raw body
 * into either a result or an error message through a parser. The two request overloads choose that
 * parser: the plain one yields a CommonResult, and the typed one parses into a given class through
 * JsonHandle.parseChild. An interceptor redirects every request addressed to the default host to
 * baseUrl. download bypasses Retrofit and streams a file through the same client.
 */
package com.gc.client.util.api

import android.os.Handler
import android.os.Looper
import com.gc.client.main.entity.DepartmentDetailEntity
import com.gc.client.main.entity.DoctorDetailEntity
import com.gc.client.main.entity.OrderInfoEntity
import com.gc.client.mine.entity.RegisterMsgEntity
import com.gc.client.mine.entity.UserEntity
import java.io.File
import java.io.IOException
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit

/**
 * 网络请求入口：每个方法调用 ApiConfig 中对应的接口，回调在主线程执行。
 *
 * 服务器地址默认为医院的接口地址；系统属性 gc.api.base（如 http://127.0.0.1:8080/）可将其指向
 * 其他服务器，例如 stubs/ 中的替身服务器，ApiConfig 中 single/api 的两个完整地址也随之改写。
 */
object ApiUtils {
    private const val DEFAULT_BASE = "https://api.hospital.example/"
    /**
     * Sent as keyId with every request for a registration SMS code.
     */
    private const val KEY_ID = "1"
    /**
     * These two messages are what callers receive in onFailure, so they are written for display to
     * the user.
     */
    private const val PARSE_ERROR = "数据解析错误"
    private const val NET_ERROR = "网络连接失败，请稍后重试"

    /**
     * Only the host is kept, because the redirect interceptor decides by comparing hosts alone.
     */
    private val defaultHost = HttpUrl.get(DEFAULT_BASE).host()
    /**
     * The property is read once, when ApiUtils is first touched, so it must be set before any
     * request is made.
     */
    private val baseUrl = HttpUrl.get(System.getProperty("gc.api.base") ?: DEFAULT_BASE)

    /**
     * Interceptors run in the order they are added, so AddCookiesInterceptor sees each request
     * before its host is rewritten.
     */
    private val client = OkHttpClient.Builder()
        .addInterceptor(AddCookiesInterceptor())
        .addInterceptor { chain ->
            val request = chain.request()
            val url = request.url()
            // Requests to any other host, for example absolute URLs elsewhere, pass through
            // unchanged.
            if (url.host() != defaultHost) {
                chain.proceed(request)
            } else {
                val target = url.newBuilder().scheme(baseUrl.scheme()).host(baseUrl.host()).port(baseUrl.port()).build()
                chain.proceed(request.newBuilder().url(target).build())
            }
        }
        .build()

    /**
     * Posts work to the main looper; Retrofit uses it as its callback executor below.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Because of the callback executor, the Callback in enqueue, and therefore every NetCallback,
     * runs on the main thread.
     */
    private val api: ApiConfig = Retrofit.Builder().baseUrl(baseUrl).client(client)
        .callbackExecutor { mainHandler.post(it) }.build().create(ApiConfig::class.java)

    /**
     * 在主线程回调；无法解析的返回值与网络错误都走 onFailure
     */
    private fun <T> enqueue(call: Call<ResponseBody>, callback: NetCallback<T>, parse: (String) -> Pair<T?, String>) {
        call.enqueue(object : Callback<ResponseBody> {
            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                // For non-2xx replies Retrofit puts the content in errorBody, so a server error
                // JSON still reaches the parser. string() reads and closes the body.
                val body = response.body()?.string() ?: response.errorBody()?.string()
                val (result, msg) = try {
                    // A reply with no body at all counts as unparsable.
                    if (body == null) Pair(null, PARSE_ERROR) else parse(body)
                } catch (e: Exception) {
                    // Any Exception thrown while parsing, such as malformed JSON, becomes the
                    // generic parse error; the parser's own message is lost.
                    Pair(null, PARSE_ERROR)
                }
                // The result alone decides success; the message is used only when the result is
                // null.
                if (result != null) callback.onSuccess(result) else callback.onFailure(msg)
            }

            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                // Every transport failure maps to the same message, and the Throwable is dropped.
                callback.onFailure(NET_ERROR)
            }
        })
    }

    private fun request(call: Call<ResponseBody>, callback: NetCallback<CommonResult>) {
        enqueue(call, callback) {
            val result = JsonHandle.parseData(it)
            // Only code -1 counts as failure, and CommonResult starts with code -1, so a reply
            // that never sets a code fails. Every other code reaches onSuccess, which therefore
            // has to check code itself.
            Pair(if (result.code == -1) null else result, result.message)
        }
    }

    private fun <T> request(call: Call<ResponseBody>, clazz: Class<T>, callback: NetCallback<T>) {
        // parseChild returns the parsed object and a message; a null object sends that message to
        // onFailure.
        enqueue(call, callback) { JsonHandle.parseChild(it, clazz) }
    }

    fun getPhotoCode(callback: NetCallback<CommonResult>) = request(api.getPhotoCode(), callback)

    fun getGuestId(callback: NetCallback<CommonResult>) = request(api.getGuestId("guest"), callback)

    fun getPhoneCodeNormal(phone: String, captchaId: String, captchaCode: String, callback: NetCallback<CommonResult>) =
        request(api.getPhoneCodeNormal(phone, captchaId, captchaCode), callback)

    /**
     * content is an encrypted string; the tests pass RSAUtils.rsaEncode of a JSON object holding
     * guest_id and mobile.
     */
    fun getPhoneCodeForRegister(content: String, callback: NetCallback<CommonResult>) =
        request(api.getPhoneCodeForRegister(keyId = KEY_ID, content = content), callback)

    fun doRegister(info: RegisterMsgEntity, callback: NetCallback<CommonResult>) =
        request(api.doRegister(info.phone, info.phoneCode, info.pwd, info.pwd, info.name, info.idType, info.id), callback)

    fun doLogin(phone: String, pwd: String, hash: String, code: String, callback: NetCallback<CommonResult>) =
        request(api.doLogin(phone, pwd, hash, code), callback)

    fun refreshToken(auth: String, refreshKey: String, callback: NetCallback<CommonResult>) =
        request(api.refreshToken(auth, refreshKey), callback)

    fun resetPwdGetCode(phone: String, name: String, callback: NetCallback<CommonResult>) =
        request(api.resetPwdGetCode(phone, name), callback)

    fun resetPwd(phone: String, name: String, code: String, pwd: String, callback: NetCallback<CommonResult>) =
        request(api.resetPwd(phone, name, code, pwd, pwd), callback)

    /**
     * The only user call parsed into a typed entity rather than a CommonResult.
     */
    fun getUserInfo(callback: NetCallback<UserEntity>) = request(api.getUserInfo(), UserEntity::class.java, callback)

    fun updateUserInfo(name: String, idType: String, idNumber: String, callback: NetCallback<CommonResult>) =
        request(api.updateUserInfo(name, idType, idNumber), callback)

    fun changeMobile(phone: String, code: String, callback: NetCallback<CommonResult>) =
        request(api.changeMobile(phone, code), callback)

    fun addMember(user: UserEntity, callback: NetCallback<CommonResult>) =
        request(api.addMember(user.name, user.mobile, idtypecode = user.idtypecode, idnumber = user.idnumber), callback)

    fun getMembers(callback: NetCallback<CommonResult>) = request(api.getMembers(), callback)

    fun commitFeedback(text: String, callback: NetCallback<CommonResult>) = request(api.commitFeedback(text), callback)

    /**
     * memberId 为空时为本人绑卡
     */
    fun bindCardForMember(cardNo: String, memberId: String?, callback: NetCallback<CommonResult>) =
        request(if (memberId == null) api.bindCard(cardNo) else api.bindCardForMember(cardNo, memberId), callback)

    fun getCardList(callback: NetCallback<CommonResult>) = request(api.getCardList(), callback)

    fun getCollectList(callback: NetCallback<CommonResult>) = request(api.getCollectList(), callback)

    fun collectDoctor(id: String, callback: NetCallback<CommonResult>) = request(api.collectDoctor(id), callback)

    fun cancelCollectDoctor(id: String, callback: NetCallback<CommonResult>) = request(api.cancelCollectDoctor(id), callback)

    /**
     * The literal "list" or "detail" passed first chooses the action on the same kind of endpoint.
     */
    fun getDepartmentList(callback: NetCallback<CommonResult>) = request(api.getDepartmentList("list"), callback)

    fun getDepartmentDetail(id: String, callback: NetCallback<DepartmentDetailEntity>) =
        request(api.getDepartmentDetail("detail", id), DepartmentDetailEntity::class.java, callback)

    fun getDoctorList(id: String, callback: NetCallback<CommonResult>) = request(api.getDoctorList("list", id), callback)

    fun getDoctorDetail(id: String, callback: NetCallback<DoctorDetailEntity>) =
        request(api.getDoctorDetail("detail", id), DoctorDetailEntity::class.java, callback)

    fun getRecordDoctors(ids: String, callback: NetCallback<CommonResult>) = request(api.getRecordDoctors(ids), callback)

    /**
     * type has a default but comes before callback, so a call that leaves type out must pass
     * callback by name.
     */
    fun getDoctorSchedule(id: String, type: Int = 2, callback: NetCallback<CommonResult>) =
        request(api.getDoctorSchedule(id, type), callback)

    fun getServerSchedule(serverId: String, projectId: String, type: Int, callback: NetCallback<CommonResult>) =
        request(api.getServerSchedule(serverId, projectId, type), callback)

    fun getServerDetail(id: String, callback: NetCallback<CommonResult>) = request(api.getServerDetail(id), callback)

    fun doSearch(keyword: String, callback: NetCallback<CommonResult>) = request(api.doSearch(keyword = keyword), callback)

    fun getProtocol(id: String, callback: NetCallback<CommonResult>) = request(api.getProtocol(id), callback)

    fun getUpgradeMsg(callback: NetCallback<CommonResult>) = request(api.getUpgradeMsg(), callback)

    fun addAppointmentApp(order: OrderInfoEntity, callback: NetCallback<CommonResult>) = request(
        api.addAppointmentApp(order.category, order.doctorId, order.departmentId, order.serviceId, order.serviceSubsetId,
            order.timeframeId.toString(), order.type, order.commitDate), callback
    )

    fun addMemberAppointmentApp(order: OrderInfoEntity, memberId: String, callback: NetCallback<CommonResult>) = request(
        api.addMemberAppointmentApp(order.category, order.doctorId, order.departmentId, order.serviceId, order.serviceSubsetId,
            order.timeframeId.toString(), order.type, order.commitDate, memberId), callback
    )

    fun addServerAppointment(serverId: String, projectId: String, order: OrderInfoEntity, callback: NetCallback<CommonResult>) = request(
        api.addServerAppointment(serviceId = serverId, serviceSubsetId = projectId, timeframeId = order.timeframeId.toString(),
            type = order.type, date = order.commitDate), callback
    )

    fun addMemberServerAppointment(serverId: String, projectId: String, memberId: String, order: OrderInfoEntity, callback: NetCallback<CommonResult>) = request(
        api.addMemberServerAppointment(serviceId = serverId, serviceSubsetId = projectId, timeframeId = order.timeframeId.toString(),
            type = order.type, date = order.commitDate, memberId = memberId), callback
    )

    fun getAppointments(callback: NetCallback<CommonResult>) =
        request(api.getAppointments(timestamp = (System.currentTimeMillis() / 1000).toString()), callback)

    fun cancelAppointment(id: String, callback: NetCallback<CommonResult>) = request(api.cancelAppointment(id), callback)

    /**
     * 下载文件到 path，回调在下载线程执行
     */
    fun download(url: String, path: String, callback: DownloadCallback) {
        // This uses the shared client, so the cookie and host-redirect interceptors apply to
        // downloads as well.
        client.newCall(Request.Builder().url(url).build()).enqueue(object : okhttp3.Callback {
            override fun onFailure(call: okhttp3.Call, e: IOException) {
                callback.onFailure(NET_ERROR)
            }

            override fun onResponse(call: okhttp3.Call, response: okhttp3.Response) {
                val body = response.body()
                // A non-2xx status or a missing body ends the download before any file is opened,
                // reporting the status, for example 下载失败（404）.
                if (!response.isSuccessful || body == null) {
                    callback.onFailure("下载失败（${response.code()}）")
                    return
                }
                try {
                    // contentLength is -1 when the server gives no length; the guard below then
                    // skips all progress calls.
                    val total = body.contentLength()
                    var done = 0L
                    // Both use blocks close their streams, even when a read or write throws.
                    body.byteStream().use { input ->
                        File(path).outputStream().use { output ->
                            val buffer = ByteArray(8192)
                            var n = input.read(buffer)
                            while (n != -1) {
                                output.write(buffer, 0, n)
                                done += n
                                // Progress is computed in Long so done * 100 cannot overflow; for
                                // example, 1000 of 2000 bytes gives 50. It is reported after every
                                // chunk, even when the percentage has not changed.
                                if (total > 0) callback.onProgress((done * 100 / total).toInt())
                                n = input.read(buffer)
                            }
                        }
                    }
                    // This is reached only after both streams are closed, so the file at path is
                    // complete.
                    callback.onSuccess(path)
                } catch (e: IOException) {
                    // Only IOException is caught here; a failure after some bytes were written
                    // leaves that part at path.
                    callback.onFailure("下载失败")
                }
            }
        })
    }
}
