/*
 * Declares the server API for Retrofit. Retrofit builds each request from the annotations, and
 * every method returns Call<ResponseBody>, so callers get the raw body and must parse it
 * themselves. Paths are relative to the base URL of the Retrofit instance, except the two
 * single-api methods, whose absolute URLs replace it. Query text written into a path stays fixed,
 * and any @Query arguments are appended after it. @FormUrlEncoded methods send their @Field
 * arguments as a form body; Kotlin fills in parameter defaults before Retrofit sees the values, so
 * a default is sent like any other field.
 */
package com.gc.client.util.api

import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

/**
 * Retrofit can only proxy an interface, so every member here is abstract and carries its request
 * in annotations.
 */
interface ApiConfig {
    //----------- captcha -----------//
    @GET("captcha/api")
    fun getPhotoCode(): Call<ResponseBody>

    //----------- app -----------//
    @GET("app/api")
    fun getGuestId(@Query("type") type: String): Call<ResponseBody>

    //----------- verification -----------//
    @FormUrlEncoded
    @POST("verification/api?type=sendSmsCode")
    fun getPhoneCodeNormal(
        @Field("mobile") mobile: String,
        @Field("captcha_id") photoCodeId: String,
        @Field("captcha_code") photoCode: String
    ): Call<ResponseBody>

    //----------- member -----------//
    @FormUrlEncoded
    @POST("member/api?type=getSmsCode")
    fun getPhoneCodeForRegister(
        @Field("type") type: String = "getSmsCode",
        @Field("key_id") keyId: String,
        @Field("content") content: String
    ): Call<ResponseBody>

    /**
     * Both password fields go to the server as given; nothing here checks that they match.
     */
    @FormUrlEncoded
    @POST("member/api?type=action&action=signUp")
    fun doRegister(
        @Field("mobile") mobile: String,
        @Field("verification_code") verification_code: String,
        @Field("password") password: String,
        @Field("password_repeat") password_repeat: String,
        @Field("name") name: String,
        @Field("idtypecode") idtypecode: String,
        @Field("idnumber") idnumber: String
    ): Call<ResponseBody>

    /**
     * The hash and verification_code fields are forwarded exactly as the caller passes them.
     */
    @FormUrlEncoded
    @POST("member/api?type=action&action=signIn")
    fun doLogin(
        @Field("mobile") mobile: String,
        @Field("password") password: String,
        @Field("hash") hash: String,
        @Field("verification_code") verification_code: String
    ): Call<ResponseBody>

    /**
     * The auth and refresh_key values travel as form fields in the body, separate from any Cookie
     * header the client adds.
     */
    @FormUrlEncoded
    @POST("member/api?type=action&action=refreshAuth")
    fun refreshToken(@Field("auth") auth: String, @Field("refresh_key") refreshKey: String): Call<ResponseBody>

    /**
     * This shares its endpoint with resetPwd; the server can only tell the two apart by which
     * fields are present. This call sends mobile and name alone.
     */
    @FormUrlEncoded
    @POST("member/api?type=action&action=resetPassword")
    fun resetPwdGetCode(@Field("mobile") mobile: String, @Field("name") name: String): Call<ResponseBody>

    /**
     * This is the same resetPassword action as resetPwdGetCode, with the code and the new password
     * fields added.
     */
    @FormUrlEncoded
    @POST("member/api?type=action&action=resetPassword")
    fun resetPwd(
        @Field("mobile") mobile: String,
        @Field("name") name: String,
        @Field("verification_code") verificationCode: String,
        @Field("password") password: String,
        @Field("password_repeat") passwordRepeat: String
    ): Call<ResponseBody>

    /**
     * This takes no arguments, so which member's info comes back depends on something outside
     * them, such as the request headers.
     */
    @GET("member/my?type=getInfo")
    fun getUserInfo(): Call<ResponseBody>

    /**
     * This posts to member/my rather than member/api, like getUserInfo.
     */
    @FormUrlEncoded
    @POST("member/my?type=action&action=updateInfo")
    fun updateUserInfo(
        @Field("name") name: String,
        @Field("idtypecode") idTypeCode: String,
        @Field("idnumber") idNumber: String
    ): Call<ResponseBody>

    /**
     * The new mobile and its verification code are sent together in one form body.
     */
    @FormUrlEncoded
    @POST("member/my?type=action&action=changeMobile")
    fun changeMobile(@Field("mobile") mobile: String, @Field("verification_code") verificationCode: String): Call<ResponseBody>

    /**
     * idtypecode defaults to "1" but comes before the required idnumber, so callers who want to
     * skip it must use named arguments.
     */
    @FormUrlEncoded
    @POST("member/others?type=action&action=create")
    fun addMember(
        @Field("name") name: String,
        @Field("mobile") mobile: String,
        @Field("idtypecode") idtypecode: String = "1",
        @Field("idnumber") idnumber: String
    ): Call<ResponseBody>

    @POST("member/others?type=list")
    fun getMembers(): Call<ResponseBody>

    /**
     * Paging here defaults to 0, whereas getAppointments defaults to page 1.
     */
    @FormUrlEncoded
    @POST("member/message?type=list")
    fun getMessages(@Field("page") page: Int = 0): Call<ResponseBody>

    /**
     * The Kotlin parameter is called text, but it is sent under the form name content.
     */
    @FormUrlEncoded
    @POST("member/feedback?type=action&action=create")
    fun commitFeedback(@Field("content") text: String): Call<ResponseBody>

    /**
     * This uses the same bind action as bindCardForMember; leaving out other_id is the only
     * difference.
     */
    @FormUrlEncoded
    @POST("member/card?type=action&action=bind")
    fun bindCard(@Field("cardno") cardNo: String): Call<ResponseBody>

    /**
     * The extra other_id field makes the bind apply to another member, not the caller.
     */
    @FormUrlEncoded
    @POST("member/card?type=action&action=bind")
    fun bindCardForMember(@Field("cardno") cardNo: String, @Field("other_id") otherId: String): Call<ResponseBody>

    /**
     * This is a POST with an empty body, like getMembers.
     */
    @POST("member/card?type=list")
    fun getCardList(): Call<ResponseBody>

    /**
     * This is also a POST with an empty body; it reads the list that collectDoctor and
     * cancelCollectDoctor change.
     */
    @POST("member/doctors?type=list")
    fun getCollectList(): Call<ResponseBody>

    /**
     * This pairs with cancelCollectDoctor; both send only doctor_id and differ in the action
     * create or remove.
     */
    @FormUrlEncoded
    @POST("member/doctors?type=action&action=create")
    fun collectDoctor(@Field("doctor_id") id: String): Call<ResponseBody>

    @FormUrlEncoded
    @POST("member/doctors?type=action&action=remove")
    fun cancelCollectDoctor(@Field("doctor_id") id: String): Call<ResponseBody>

    //----------- department -----------//
    @GET("department/api")
    fun getDepartmentList(@Query("type") type: String): Call<ResponseBody>

    /**
     * This shares department/api with getDepartmentList; the caller's type value selects the
     * operation, and the request becomes department/api?type=<type>&id=<id>.
     */
    @GET("department/api")
    fun getDepartmentDetail(@Query("type") type: String, @Query("id") id: String): Call<ResponseBody>

    //----------- doctor -----------//
    @GET("doctor/api")
    fun getDoctorList(@Query("type") type: String, @Query("department_id") id: String): Call<ResponseBody>

    /**
     * This shares doctor/api with getDoctorList; the type query chooses between them.
     */
    @GET("doctor/api")
    fun getDoctorDetail(@Query("type") type: String, @Query("id") id: String): Call<ResponseBody>

    /**
     * Retrofit appends doctors after the fixed type=list, giving
     * doctor/api?type=list&doctors=<id>.
     */
    @GET("doctor/api?type=list")
    fun getRecordDoctors(@Query("doctors") id: String): Call<ResponseBody>

    /**
     * Here one type sits in the URL (getSchedule) and a separate type goes in the body (default
     * 2). For example, doctorId "9" yields a POST to
     * appointment/doctor/api?type=getSchedule&doctor_id=9 with body type=2.
     */
    @FormUrlEncoded
    @POST("appointment/doctor/api?type=getSchedule")
    fun getDoctorSchedule(@Query("doctor_id") doctorId: String, @Field("type") body_type: Int = 2): Call<ResponseBody>

    /**
     * Unlike getDoctorSchedule, the body type has no default here, and both ids go into the query
     * string.
     */
    @FormUrlEncoded
    @POST("appointment/service/api?type=getSchedule")
    fun getServerSchedule(@Query("service_id") serverId: String, @Query("service_subset_id") projectId: String, @Field("type") body_type: Int): Call<ResponseBody>

    //----------- service -----------//
    @GET("service/api?type=detail")
    fun getServerDetail(@Query("id") id: String): Call<ResponseBody>

    //----------- search -----------//
    @GET("search/api")
    fun doSearch(@Query("type") type: String = "service", @Query("keyword") keyword: String): Call<ResponseBody>

    //----------- single -----------//
    @GET("https://api.hospital.example/single/api?type=detail")
    fun getProtocol(@Query("id") id: String): Call<ResponseBody>

    /**
     * This is getProtocol's absolute endpoint with the id fixed in the URL, so it takes no
     * arguments and ignores the base URL.
     */
    @GET("https://api.hospital.example/single/api?type=detail&id=7")
    fun getUpgradeMsg(): Call<ResponseBody>

    //----------- appointment -----------//
    @FormUrlEncoded
    @POST("appointment/api?type=action&action=create")
    fun addAppointment(
        @Field("category") category: Int = 0,
        @Field("doctor_id") doctorId: String,
        @Field("department_id") departmentId: String,
        @Field("service_id") serviceId: String = "",
        @Field("service_subset_id") serviceSubsetId: String = "",
        @Field("timeframe_id") timeframeId: String,
        @Field("name") name: String,
        @Field("mobile") mobile: String,
        @Field("verification_code") verificationCode: String,
        @Field("idtypecode") idTypeCode: String = "1",
        @Field("idnumber") idNumber: String,
        @Field("regular") regular: Int = 0,
        @Field("type") type: Int = 2,
        @Field("date") date: String
    ): Call<ResponseBody>

    /**
     * This posts to appointment/member instead of appointment/api and drops addAppointment's name,
     * mobile, code and identity fields. Service ids default to empty strings, which Retrofit still
     * sends as empty form fields.
     */
    @FormUrlEncoded
    @POST("appointment/member?type=action&action=create")
    fun addAppointmentApp(
        @Field("category") category: Int = 0,
        @Field("doctor_id") doctorId: String,
        @Field("department_id") departmentId: String,
        @Field("service_id") serviceId: String = "",
        @Field("service_subset_id") serviceSubsetId: String = "",
        @Field("timeframe_id") timeframeId: String,
        @Field("type") type: Int = 2,
        @Field("date") date: String
    ): Call<ResponseBody>

    /**
     * These are the same fields as addAppointmentApp, plus a required other_id, which has no
     * default and comes last.
     */
    @FormUrlEncoded
    @POST("appointment/member?type=action&action=create")
    fun addMemberAppointmentApp(
        @Field("category") category: Int = 0,
        @Field("doctor_id") doctorId: String,
        @Field("department_id") departmentId: String,
        @Field("service_id") serviceId: String = "",
        @Field("service_subset_id") serviceSubsetId: String = "",
        @Field("timeframe_id") timeframeId: String,
        @Field("type") type: Int = 2,
        @Field("date") date: String,
        @Field("other_id") memberId: String
    ): Call<ResponseBody>

    /**
     * category defaults to 1 here, not 0 as in the doctor booking calls. There are no doctor or
     * department fields, and type must be given.
     */
    @FormUrlEncoded
    @POST("appointment/member?type=action&action=create")
    fun addServerAppointment(
        @Field("category") category: Int = 1,
        @Field("service_id") serviceId: String,
        @Field("service_subset_id") serviceSubsetId: String,
        @Field("timeframe_id") timeframeId: String,
        @Field("type") type: Int,
        @Field("date") date: String
    ): Call<ResponseBody>

    /**
     * These are the same fields as addServerAppointment, plus other_id to book for another member.
     */
    @FormUrlEncoded
    @POST("appointment/member?type=action&action=create")
    fun addMemberServerAppointment(
        @Field("category") category: Int = 1,
        @Field("service_id") serviceId: String,
        @Field("service_subset_id") serviceSubsetId: String,
        @Field("timeframe_id") timeframeId: String,
        @Field("type") type: Int,
        @Field("date") date: String,
        @Field("other_id") memberId: String
    ): Call<ResponseBody>

    /**
     * With the defaults, the request is
     * appointment/member?type=myList&page=1&timestamp=<timestamp>&recent=1; only timestamp must be
     * supplied.
     */
    @GET("appointment/member?type=myList")
    fun getAppointments(
        @Query("page") page: Int = 1,
        @Query("timestamp") timestamp: String,
        @Query("recent") recent: String = "1"
    ): Call<ResponseBody>

    /**
     * The id is the appointment's id, sent as a single form field.
     */
    @FormUrlEncoded
    @POST("appointment/member?type=action&action=cancel")
    fun cancelAppointment(@Field("id") id: String): Call<ResponseBody>
}
