/*
 * Declares the wallet server's endpoints for Retrofit, each a suspend function whose JSON reply
 * Gson turns into the return type. Endpoints that return ResponseBody hand back the raw body, for
 * calls whose content isn't parsed. Replies outside 2xx throw HttpException, which the callers
 * shown here pass through safeApiCall. create builds the client, with an OkHttp interceptor that
 * adds the bearer token.
 */
package vr

import auth.AuthManager
import com.eldarel.common.model.network.request.ChangePinRequest
import com.eldarel.common.model.network.request.DeleteBulkRequest
import com.eldarel.common.model.network.request.MoveGroupRequest
import com.eldarel.common.model.network.response.OpenMembershipDetailResponse
import com.eldarel.common.model.network.response.WalletResponse
import com.eldarel.wallet.datasource.db.cache.entity.CardDetail
import com.eldarel.wallet.datasource.db.cache.entity.Item
import com.eldarel.wallet.datasource.db.cache.entity.Perk
import com.eldarel.wallet.datasource.db.cache.entity.VoucherEntity
import okhttp3.OkHttpClient
import okhttp3.ResponseBody
import promotion.PromotionItem
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

interface WalletApi {
    /**
     * Paths are relative to baseUrl, so cardDetail(5) sends GET to baseUrl plus "wallets/5".
     */
    @GET("wallets/{id}") suspend fun cardDetail(@Path("id") walletId: Long): CardDetail
    @GET("wallets/{id}/perks") suspend fun perks(@Path("id") walletId: Long): List<Perk>
    @GET("wallets/{id}/vouchers") suspend fun vouchers(@Path("id") walletId: Long): List<VoucherEntity>
    @GET("wallets/{id}/items") suspend fun redeemItems(@Path("id") walletId: Long): List<Item>
    @GET("wallets/{id}/promotions") suspend fun promotions(@Path("id") walletId: Long): List<PromotionItem>
    @GET("wallets") suspend fun wallets(): List<WalletResponse>
    @POST("wallets/move-group") suspend fun moveGroup(@Body request: MoveGroupRequest): List<WalletResponse>
    @POST("wallets/delete") suspend fun deleteCards(@Body request: DeleteBulkRequest): ResponseBody
    /**
     * ids goes into the query string as the caller joined it, URL-encoded by Retrofit.
     */
    @GET("memberships") suspend fun membershipDetail(@Query("ids") ids: String): OpenMembershipDetailResponse
    @POST("logout") suspend fun logout(): ResponseBody
    @POST("rewards/{cardId}/cancel") suspend fun cancelReward(@Path("cardId") cardId: Int): ResponseBody
    @POST("orders/{orderId}/continue") suspend fun continueReward(@Path("orderId") orderId: String): ResponseBody
    @POST("pin") suspend fun changePin(@Body request: ChangePinRequest): ResponseBody

    companion object {
        /** baseUrl must end with "/". Every request carries the stored token, when there is one. */
        fun create(baseUrl: String, authManager: AuthManager): WalletApi {
            // The token is read on every request, so a token stored or cleared after create
            // applies to the next call.
            val client = OkHttpClient.Builder().addInterceptor { chain ->
                val token = authManager.token
                val request = chain.request().newBuilder()
                if (token != null) request.header("Authorization", "Bearer $token")
                chain.proceed(request.build())
            }.build()
            // Retrofit rejects a baseUrl without a trailing slash with IllegalArgumentException.
            return Retrofit.Builder().baseUrl(baseUrl).client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .build().create(WalletApi::class.java)
        }
    }
}
