/*
 * Declares the Retrofit client for the study backend: login and logout, task listing, starting,
 * pausing, continuing, ending or aborting a study session, reading and writing its expectation,
 * submitting and fetching AI tasks, and reading or creating report fragments and paged reports.
 * Every call suspends and returns an ApiEnvelope around its payload, and calls whose payload is
 * not modeled take raw JsonElement. Most calls are keyed by a taskNum or sessionNum path segment.
 */
package com.ixvatro.lpt.data

import kotlinx.serialization.json.JsonElement
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

interface LptApi {
    /**
     * The payload is left as raw JSON; extractToken accepts either a bare JSON string or an object
     * with a token field.
     */
    @POST("login") suspend fun login(@Body body: LoginRequest): ApiEnvelope<JsonElement>
    @POST("logout") suspend fun logout(): ApiEnvelope<JsonElement>
    @GET("tasks") suspend fun tasks(): ApiEnvelope<TaskPage>
    @GET("tasks/{taskNum}/study-sessions/start-or-continue") suspend fun startOrContinue(@Path("taskNum") taskNum: String): ApiEnvelope<SessionDetail>
    /**
     * Retrofit leaves a null excludeTaskNum out of the query string, so by default no task is
     * excluded.
     */
    @GET("study-sessions/active") suspend fun activeSession(@Query("excludeTaskNum") excludeTaskNum: String? = null): ApiEnvelope<ActiveSession>
    @GET("study-sessions/{sessionNum}") suspend fun sessionDetail(@Path("sessionNum") sessionNum: String): ApiEnvelope<SessionDetail>
    @GET("study-sessions/{sessionNum}/expectation") suspend fun getExpectation(@Path("sessionNum") sessionNum: String): ApiEnvelope<Expectation>
    @PUT("study-sessions/{sessionNum}/expectation") suspend fun putExpectation(@Path("sessionNum") sessionNum: String, @Body body: ExpectationRequest): ApiEnvelope<Expectation>
    /**
     * A null endTime is dropped from the query in the same way.
     */
    @POST("study-sessions/{sessionNum}/study-sessions/pause") suspend fun pauseSession(@Path("sessionNum") sessionNum: String, @Query("endTime") endTime: String? = null): ApiEnvelope<JsonElement>
    @POST("study-sessions/{sessionNum}/study-sessions/continue") suspend fun continueSession(@Path("sessionNum") sessionNum: String): ApiEnvelope<JsonElement>
    @POST("study-sessions/{sessionNum}/study-sessions/ended") suspend fun endSession(@Path("sessionNum") sessionNum: String, @Body body: EndSessionRequest): ApiEnvelope<JsonElement>
    @POST("study-sessions/{sessionNum}/study-sessions/abort") suspend fun abortSession(@Path("sessionNum") sessionNum: String, @Body body: AbortRequest): ApiEnvelope<JsonElement>
    @POST("ai/tasks") suspend fun submitAiTask(@Body body: SubmitAiTaskRequest): ApiEnvelope<AiTask>
    @GET("ai/tasks/{taskNum}") suspend fun aiTask(@Path("taskNum") taskNum: String): ApiEnvelope<AiTask>
    @GET("report-fragments/session/{sessionNum}") suspend fun fragmentsBySession(@Path("sessionNum") sessionNum: String): ApiEnvelope<List<FragmentItem>>
    @GET("study-sessions/{sessionNum}/all-fragments") suspend fun allFragments(@Path("sessionNum") sessionNum: String): ApiEnvelope<List<String>>
    @POST("report-fragments") suspend fun createFragment(@Body body: CreateFragmentRequest): ApiEnvelope<JsonElement>
    /**
     * The defaults request the first page of ten reports, and a null keyword adds no filter.
     */
    @GET("study-sessions/tasks/{taskNum}/reports") suspend fun reports(@Path("taskNum") taskNum: String, @Query("page") page: Int = 1, @Query("size") size: Int = 10, @Query("keyword") keyword: String? = null): ApiEnvelope<ReportPage>
}
