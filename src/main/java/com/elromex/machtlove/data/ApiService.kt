/*
 * Declares the Retrofit contract for the app's backend: each suspend method pairs one HTTP verb
 * and path with a call that Retrofit implements at runtime. Request bodies are string maps,
 * kotlinx JsonObject or JsonArray trees, or multipart parts. Responses decode into the data
 * package's models or stay as raw JsonObject. Every path begins with a slash, so Retrofit resolves
 * it against the host root of the base URL and drops any path segment the base URL carries.
 */
package com.elromex.machtlove.data

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import okhttp3.MultipartBody
import okhttp3.RequestBody
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query

interface ApiService {
    // auth
    @POST("/auth/register") suspend fun register(@Body body: Map<String, String>): Session
    /**
     * Takes a plain string map like register and returns the same Session type, so both sign-in
     * routes end in one shape.
     */
    @POST("/auth/login") suspend fun login(@Body body: Map<String, String>): Session

    // me
    @GET("/me") suspend fun me(): Me
    /**
     * Unlike the other map bodies, the values here are nullable, so a field can be sent explicitly
     * as null rather than left out.
     */
    @PATCH("/me") suspend fun updateMe(@Body body: Map<String, String?>): User
    @POST("/me/password") suspend fun password(@Body body: Map<String, String>): Ok
    @POST("/me/delete") suspend fun deleteAccount(@Body body: Map<String, String>): Ok
    /**
     * The part has no name in the annotation, so the MultipartBody.Part passed in must carry its
     * own form-data name and filename, as Retrofit requires.
     */
    @Multipart @POST("/me/avatar") suspend fun avatar(@Part file: MultipartBody.Part): User
    /**
     * Adding or deleting a photo returns a photo list, so callers can replace their local copy
     * without calling photos again.
     */
    @Multipart @POST("/me/photos") suspend fun addPhoto(@Part file: MultipartBody.Part): List<Photo>
    @GET("/me/photos") suspend fun photos(): List<Photo>
    @DELETE("/me/photos/{id}") suspend fun deletePhoto(@Path("id") id: Int): List<Photo>
    /**
     * Uploading returns a User, while deleteVideo returns only Ok, so a refresh through me is
     * needed to see the cleared state.
     */
    @Multipart @POST("/me/video") suspend fun video(@Part file: MultipartBody.Part): User
    @DELETE("/me/video") suspend fun deleteVideo(): Ok
    @POST("/me/referral") suspend fun referral(@Body body: Map<String, String>): JsonObject

    // wallet / packages / gifts / levels
    @GET("/wallet") suspend fun wallet(): Wallet
    @GET("/packages") suspend fun packages(): List<Package>
    @GET("/gifts") suspend fun gifts(): List<Gift>
    @GET("/levels") suspend fun levels(): LevelsInfo
    @GET("/payment-methods") suspend fun paymentMethods(): PaymentMethods

    // orders
    @POST("/orders") suspend fun createOrder(@Body body: JsonObject): Order
    @GET("/orders/{id}") suspend fun order(@Path("id") id: Int): Order

    // discovery
    @GET("/creators") suspend fun creators(
        @Query("category") category: String? = null,
        @Query("onlyNew") onlyNew: Boolean? = null,
        @Query("following") following: Boolean? = null,
        @Query("online") online: Boolean? = null,
        @Query("sort") sort: String? = "relevance",
        @Query("q") q: String? = null,
        @Query("limit") limit: Int = 50,
    ): List<Creator>
    @GET("/creators/{id}") suspend fun creator(@Path("id") id: Int): Creator
    @GET("/lives") suspend fun lives(): List<Live>

    // follow / rankings
    @POST("/creators/{id}/follow") suspend fun follow(@Path("id") id: Int): JsonObject
    /**
     * Shares its path with follow and differs only in the HTTP verb.
     */
    @DELETE("/creators/{id}/follow") suspend fun unfollow(@Path("id") id: Int): JsonObject
    /**
     * Period is a required free-form string, so only values the server accepts will work.
     */
    @GET("/rankings") suspend fun rankings(@Query("period") period: String): Ranking

    // chat
    @GET("/conversations") suspend fun conversations(): List<Conversation>
    @GET("/messages/{userId}") suspend fun messages(@Path("userId") userId: Int): List<Message>
    @POST("/messages") suspend fun send(@Body body: JsonObject): Message

    // calls
    @POST("/calls") suspend fun call(@Body body: JsonObject): CallJoin
    @POST("/calls/random") suspend fun randomCall(@Body body: JsonObject): CallJoin
    @GET("/calls") suspend fun calls(): List<Call>
    @GET("/calls/{id}") suspend fun getCall(@Path("id") id: Int): Call
    /**
     * Accepting yields a CallJoin, the same type that call and randomCall return, so one join path
     * can serve all three.
     */
    @POST("/calls/{id}/accept") suspend fun accept(@Path("id") id: Int): CallJoin
    @POST("/calls/{id}/hangup") suspend fun hangup(@Path("id") id: Int): Call
    @GET("/calls/{id}/report") suspend fun callReport(@Path("id") id: Int): CallReport

    // live (creator side)
    @GET("/me/live-cards") suspend fun liveCards(): List<LiveCard>
    /**
     * The whole card array goes in one PUT body, and the server's resulting list comes back.
     */
    @PUT("/me/live-cards") suspend fun saveLiveCards(@Body body: JsonArray): List<LiveCard>
    @POST("/lives") suspend fun startLive(@Body body: JsonObject): LiveJoin
    @POST("/lives/{id}/join") suspend fun joinLive(@Path("id") id: Int): LiveJoin
    @POST("/lives/{id}/end") suspend fun endLive(@Path("id") id: Int): Ok
    @GET("/lives/{id}/report") suspend fun liveReport(@Path("id") id: Int): LiveReport

    // gifts
    @POST("/gifts/send") suspend fun sendGift(@Body body: JsonObject): GiftResult
    @GET("/me/gifts") suspend fun myGifts(): List<GiftLog>

    // creator area
    @GET("/creator/progress") suspend fun progress(): Progress
    @GET("/affiliate") suspend fun affiliate(): Affiliate
    @GET("/withdrawals") suspend fun withdrawals(): Withdrawals
    /**
     * POST on the same path that withdrawals reads with GET.
     */
    @POST("/withdrawals") suspend fun withdraw(@Body body: JsonObject): Withdrawal
    @PATCH("/creator/prices") suspend fun prices(@Body body: JsonObject): JsonObject
    @PATCH("/creator/availability") suspend fun availability(@Body body: JsonObject): JsonObject
    @POST("/creator/apply") suspend fun applyCreator(@Body body: JsonObject): JsonObject

    /**
     * The three text fields are named RequestBody parts. The two file parts are unnamed, so each
     * MultipartBody.Part must carry its own name.
     */
    @Multipart @POST("/kyc")
    suspend fun kyc(
        @Part("fullName") fullName: RequestBody,
        @Part("cpf") cpf: RequestBody,
        @Part("pixKey") pixKey: RequestBody,
        @Part doc: MultipartBody.Part,
        @Part selfie: MultipartBody.Part,
    ): JsonObject

    @Multipart @POST("/me/cover")
    suspend fun cover(@Part file: MultipartBody.Part): User

    // manager
    @GET("/manager/creators") suspend fun managed(): List<ManagedCreator>

    // claim task / denúncias
    @POST("/tasks/{id}/claim") suspend fun claim(@Path("id") id: Int): ClaimResult
    /**
     * The body and the reply are raw JSON, with no model type on either side.
     */
    @POST("/reports") suspend fun report(@Body body: JsonObject): JsonObject

    // app updates (em /download)
    // "t" muda a cada chamada, para a URL nunca se repetir
    @GET("/download/version.json") suspend fun version(@Query("t") t: Long = System.currentTimeMillis()): AppVersion
}
