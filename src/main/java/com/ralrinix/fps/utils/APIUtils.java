/*
 * Declares the payment backend's HTTP endpoints as a Retrofit interface, plus a generic callback
 * shape for reporting results. Retrofit turns each WebService method into a Call, resolves its
 * relative path against the base URL that ApiClient sets up, and converts bodies with that
 * client's Gson. Most calls send the bearer token in the Authorization header. Payment, eDDA,
 * payee and transfer calls that change state also send a jws signature header, while login and
 * version check send neither. Several flows come in pairs: a create or initial call, and then a
 * confirm call that names the resource in its path.
 */
package com.ralrinix.fps.utils;

import com.google.gson.JsonObject;
import com.ralrinix.fps.model.PayeeInfo;
import com.ralrinix.fps.model.event.ApiResult;
import com.ralrinix.fps.model.event.MandateRequest;
import com.ralrinix.fps.model.event.PaymentRequest;

import java.util.HashMap;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * Holds no state. It only groups the service interface and the callback interface.
 */
public class APIUtils {

    /**
     * Each method only describes a request. Nothing is sent until the returned Call is executed or
     * enqueued, and a Call runs only once, so it must be cloned to retry. The paths have no
     * leading slash, so they are added to the base URL's path instead of replacing it.
     */
    public interface WebService {

        //Post Sending APIs
        @Headers("Accept: application/json")
        @POST("gw/ifpsmicroservice/api/ifps/payments")
        Call<JsonObject> sendMoney(
                @Header("Authorization") String accessToken,
                @Header("jws") String requestSign,
                @Body PaymentRequest paymentRequest);

        /**
         * This is the second step of a payment. The id fills the {resourceId} segment, which
         * Retrofit URL-encodes, and the map is sent as the JSON body.
         */
        @Headers("Accept: application/json")
        @POST("gw/ifpsmicroservice/api/ifps/payments/{resourceId}/confirm")
        Call<JsonObject> sendMoneyConfirm(
                @Header("Authorization") String accessToken,
                @Header("jws") String requestSign,
                @Path("resourceId") String paymentId,
                @Body HashMap<String, String> paymentRequest
        );

        /**
         * Encode and decode use the same shape: the token, a jws signature and a string map body.
         * Both return the raw JSON for the caller to read.
         */
        @Headers("Accept: application/json")
        @POST("gw/ifpsmicroservice/api/ifps/paymentTemplateQRCode/encode")
        Call<JsonObject> qrcodeGenerate(
                @Header("Authorization") String accessToken,
                @Header("jws") String requestSign,
                @Body HashMap<String, String> paymentRequest
        );

        @Headers("Accept: application/json")
        @POST("gw/ifpsmicroservice/api/ifps/paymentTemplateQRCode/decode")
        Call<JsonObject> qrcodeDecode(
                @Header("Authorization") String accessToken,
                @Header("jws") String requestSign,
                @Body HashMap<String, String> paymentRequest
        );

        @Headers("Accept: application/json")
        @POST("gw/ifpsmicroservice/api/ifps/edda")
        Call<JsonObject> submitEdda(
                @Header("Authorization") String accessToken,
                @Header("jws") String requestSign,
                @Body MandateRequest mandateRequest);

        /**
         * Confirms a submitted mandate. The mandate id fills the {resourceId} segment.
         */
        @Headers("Accept: application/json")
        @POST("gw/ifpsmicroservice/api/ifps/edda/{resourceId}/confirm")
        Call<JsonObject> confirmEdda(
                @Header("Authorization") String accessToken,
                @Header("jws") String requestSign,
                @Path("resourceId") String mandateId,
                @Body HashMap<String, String> mandateRequest);

        /**
         * Cancellation takes two calls. cancelEddaInitial below starts it without a jws header,
         * and this call confirms it with one; both put the mandate id in the path.
         */
        @Headers("Accept: application/json")
        @POST("gw/ifpsmicroservice/api/ifps/edda/{resourceId}/cancellation/confirm")
        Call<JsonObject> cancelEddaConfirm(
                @Header("Authorization") String accessToken,
                @Header("jws") String requestSign,
                @Path("resourceId") String mandateId,
                @Body HashMap<String, String> mandateRequest);

        @Headers("Accept: application/json")
        @POST("gw/ifpsmicroservice/api/ifps/edda/{mandateId}/cancellation")
        Call<JsonObject> cancelEddaInitial(
                @Header("Authorization") String accessToken,
                @Path("mandateId") String mandateId,
                @Body HashMap<String, String> mandateRequest);

        /**
         * Sends only the token and a string map. eddaCallbackConfirm below then adds the jws
         * signature and puts the request id in the path.
         */
        @Headers("Accept: application/json")
        @POST("gw/ifpsmicroservice/api/ifps/eddaCallback")
        Call<JsonObject> eddaCallback(
                @Header("Authorization") String accessToken,
                @Body HashMap<String, String> callbackRequest);

        @Headers("Accept: application/json")
        @POST("gw/ifpsmicroservice/api/ifps/eddaCallback/{resourceId}/confirm")
        Call<JsonObject> eddaCallbackConfirm(
                @Header("Authorization") String accessToken,
                @Header("jws") String requestSign,
                @Path("resourceId") String requestId,
                @Body HashMap<String, String> callbackRequest);

        /**
         * Sends a token but no jws signature, with a string map as the body.
         */
        @Headers("Accept: application/json")
        @POST("gw/ifpsmicroservice/api/ifps/register-user")
        Call<JsonObject> registerUser(
                @Header("Authorization") String accessToken,
                @Body HashMap<String, String> loginRequest);

        /**
         * Payee and transfer calls pass lang as a query parameter. If lang is null, Retrofit
         * leaves the parameter out of the URL.
         */
        @Headers("Accept: application/json")
        @POST("gw/ifpsmicroservice/api/ifps/emq-remittance-payee/create")
        Call<JsonObject> createPayee(
                @Header("Authorization") String accessToken,
                @Header("jws") String requestSign,
                @Query("lang") String lang,
                @Body PayeeInfo request);

        /**
         * The body map holds Object values, so numbers or nested objects can be sent. Gson
         * converts each value by its own runtime type.
         */
        @Headers("Accept: application/json")
        @POST("gw/ifpsmicroservice/api/ifps/emq-remittance-transfer/create")
        Call<JsonObject> createEmqTransfer(
                @Header("Authorization") String accessToken,
                @Header("jws") String requestSign,
                @Query("lang") String lang,
                @Body HashMap<String, Object> request);

        /**
         * Confirms a transfer named by the resource id in the path, with lang as a query parameter
         * and the signature in the jws header.
         */
        @Headers("Accept: application/json")
        @POST("gw/ifpsmicroservice/api/ifps/emq-remittance-transfer/{resourceId}/confirm")
        Call<JsonObject> confirmEmqTransfer(
                @Header("Authorization") String accessToken,
                @Header("jws") String requestSign,
                @Path("resourceId") String resourceId,
                @Query("lang") String lang,
                @Body HashMap<String, String> request);

        /**
         * Updates an existing payee. The id goes in the path and a full PayeeInfo goes in the
         * body, the same model that createPayee sends.
         */
        @Headers("Accept: application/json")
        @POST("gw/ifpsmicroservice/api/ifps/emq-remittance-payee/update/{payeeId}")
        Call<JsonObject> updatePayeeDetail(
                @Header("Authorization") String accessToken,
                @Header("jws") String requestSign,
                @Path("payeeId") String payeeId,
                @Query("lang") String lang,
                @Body PayeeInfo request);

        /**
         * Sends no Authorization header, so it can be called before any token exists.
         */
        @Headers("Accept: application/json")
        @POST("gw/ifpsmicroservice/api/authz/p/login-code")
        Call<JsonObject> loginUser(
                @Body HashMap<String, String> loginRequest);

        /**
         * This PUT, like updatePushToken and setProfileLang, sends the token but no jws header.
         */
        @Headers("Accept: application/json")
        @PUT("gw/ifpsmicroservice/api/ifps/profile/updateNickname")
        Call<JsonObject> updateNickname(
                @Header("Authorization") String accessToken,
                @Body HashMap<String, String> nicknameRequest);

        /**
         * Deletion is a POST with no body. Only the payee id in the path and the lang query
         * identify what is removed.
         */
        @Headers("Accept: application/json")
        @POST("gw/ifpsmicroservice/api/ifps/emq-remittance-payee/delete/{payeeId}")
        Call<JsonObject> deletePayeeDetail(
                @Header("Authorization") String accessToken,
                @Path("payeeId") String payeeId,
                @Query("lang") String lang
        );

        /**
         * Like loginUser, it runs without a token.
         */
        @Headers("Accept: application/json")
        @POST("gw/ifpsmicroservice/api/authz/p/versionCheck")
        Call<JsonObject> versionCheck(
                @Body HashMap<String, String> checkVersionRequest
        );

        @FormUrlEncoded
        @Headers("Accept: application/json")
        @POST("auth/realms/ifps/protocol/openid-connect/logout")
        Call<ResponseBody> logout(
                @Header("Authorization") String accessToken,
                @Field("client_id") String client_id,
                @Field("refresh_token") String refresh_token);

        /**
         * Sends a string map body with only the bearer token.
         */
        @Headers("Accept: application/json")
        @PUT("gw/ifpsmicroservice/api/ifps/profile/updatePushToken")
        Call<JsonObject> updatePushToken(
                @Header("Authorization") String accessToken,
                @Body HashMap<String, String> pushTokenRequest);

        /**
         * The language travels as a query parameter on a PUT that has no body.
         */
        @Headers("Accept: application/json")
        @PUT("gw/ifpsmicroservice/api/ifps/profile/updateLang")
        Call<JsonObject> setProfileLang(
                @Header("Authorization") String accessToken,
                @Query("lang") String lang);

//Get requesting APIs
        @GET("gw/ifpsmicroservice/api/ifps/friends")
        @Headers("Accept: application/json")
        Call<JsonObject> getFriends(
                @Header("Authorization") String accessToken,
                @Query("lang") String lang,
                @Query("type") String friendsType
        );

        /**
         * A DELETE keyed by two path segments, the proxy type and then the proxy id, in that
         * order.
         */
        @DELETE("gw/ifpsmicroservice/api/ifps/friends/{proxyIdType}/{proxyId}")
        @Headers("Accept: application/json")
        Call<JsonObject> deleteFriends(
                @Header("Authorization") String accessToken,
                @Path("proxyIdType") String proxyIdType,
                @Path("proxyId") String proxyId
        );

        /**
         * List and search take the same parameters and differ only in path. page and size are
         * primitive ints, so they are always sent, while a null query string is left out.
         */
        @GET("gw/ifpsmicroservice/api/ifps/emq-remittance-payee/list")
        @Headers("Accept: application/json")
        Call<JsonObject> getEmqPayeeList(
                @Header("Authorization") String accessToken,
                @Query("lang") String lang,
                @Query("page") int page,
                @Query("size") int size,
                @Query("query") String query);

        @GET("gw/ifpsmicroservice/api/ifps/emq-remittance-payee/search")
        @Headers("Accept: application/json")
        Call<JsonObject> searchEmqPayeeList(
                @Header("Authorization") String accessToken,
                @Query("lang") String lang,
                @Query("page") int page,
                @Query("size") int size,
                @Query("query") String query);

        /**
         * Fetches one payee by the id in the path.
         */
        @GET("gw/ifpsmicroservice/api/ifps/emq-remittance-payee/get/{payeeId}")
        @Headers("Accept: application/json")
        Call<JsonObject> getPayeeDetail(
                @Header("Authorization") String accessToken,
                @Path("payeeId") String payeeId,
                @Query("lang") String lang
        );

        /**
         * Banks, states and cities are all looked up by country in the path. The city lookup adds
         * the state as a second segment.
         */
        @GET("gw/ifpsmicroservice/api/ifps/emq-remittance-payee/banks/{country}")
        @Headers("Accept: application/json")
        Call<JsonObject> getEmqBankList(
                @Header("Authorization") String accessToken,
                @Path("country") String country,
                @Query("lang") String lang);

        @GET("gw/ifpsmicroservice/api/ifps/emq-remittance-payee/states/{country}")
        @Headers("Accept: application/json")
        Call<JsonObject> getEmqState(
                @Header("Authorization") String accessToken,
                @Path("country") String country,
                @Query("lang") String lang);

        @GET("gw/ifpsmicroservice/api/ifps/emq-remittance-payee/cities/{country}/{state}")
        @Headers("Accept: application/json")
        Call<JsonObject> getEmqCities(
                @Header("Authorization") String accessToken,
                @Path("country") String country,
                @Path("state") String state,
                @Query("lang") String lang);

        /**
         * This is the only GET that carries a jws signature. Its three flags are strings and are
         * sent exactly as given.
         */
        @GET("gw/ifpsmicroservice/api/ifps/profile")
        @Headers("Accept: application/json")
        Call<JsonObject> getUserProfile(
                @Header("Authorization") String accessToken,
                @Header("jws") String requestSign,
                @Query("lang") String lang,
                @Query("isUpdateLastLoginTime") String isUpdateLastLoginTime,
                @Query("termsAndConditionsVersion") String termsAndConditionsVersion,
                @Query("checkIsActiveHkiclAcc") String checkIsActiveHkiclAcc
        );

        /**
         * Paged history filtered by a type string. Because page and size are ints, both are always
         * in the URL.
         */
        @GET("gw/ifpsmicroservice/api/ifps/payments")
        @Headers("Accept: application/json")
        Call<JsonObject> getTransactionHistory(
                @Header("Authorization") String accessToken,
                @Query("lang") String lang,
                @Query("page") int page,
                @Query("size") int size,
                @Query("type") String type
        );

        /**
         * Fetches the detail of one transaction, named by the trxId path segment.
         */
        @GET("gw/ifpsmicroservice/api/ifps/payments/{trxId}/detail")
        @Headers("Accept: application/json")
        Call<JsonObject> getTransactionDetail(
                @Header("Authorization") String accessToken,
                @Path("trxId") String trxId,
                @Query("lang") String lang
        );

        /**
         * Paged participant list, filtered by the bankName query. A null bankName is left out.
         */
        @GET("gw/ifpsmicroservice/api/ifps/participants")
        @Headers("Accept: application/json")
        Call<JsonObject> getParticipants(
                @Header("Authorization") String accessToken,
                @Query("lang") String lang,
                @Query("page") int page,
                @Query("size") int size,
                @Query("bankName") String bankName
        );

        /**
         * isRealtimeMode is passed as a string query value, not as a boolean.
         */
        @GET("gw/ifpsmicroservice/api/ifps/participants/{clearingCode}")
        @Headers("Accept: application/json")
        Call<JsonObject> getParticipant(
                @Header("Authorization") String accessToken,
                @Path("clearingCode") String clearingCode,
                @Query("lang") String lang,
                @Query("isRealtimeMode") String isRealtimeMode
        );

        /**
         * Paged corporate list, filtered by the name query.
         */
        @GET("gw/ifpsmicroservice/api/ifps/corporates")
        @Headers("Accept: application/json")
        Call<JsonObject> getCorporates(
                @Header("Authorization") String accessToken,
                @Query("lang") String lang,
                @Query("page") int page,
                @Query("size") int size,
                @Query("name") String name
        );

        /**
         * Looks up the account bound to a proxy type and id. agent is sent as a query parameter.
         */
        @GET("gw/ifpsmicroservice/api/ifps/addressing/{proxyIdType}/{proxyId}")
        @Headers("Accept: application/json")
        Call<JsonObject> getAddressing(
                @Header("Authorization") String accessToken,
                @Path("proxyIdType") String proxyIdType,
                @Path("proxyId") String proxyId,
                @Query("lang") String lang,
                @Query("agent") String agent
        );

        /**
         * Paged notification list. It has no filter beyond lang.
         */
        @GET("gw/ifpsmicroservice/api/ifps/notifications")
        @Headers("Accept: application/json")
        Call<JsonObject> getMessageList(
                @Header("Authorization") String accessToken,
                @Query("lang") String lang,
                @Query("page") int page,
                @Query("size") int size
        );

        /**
         * messageId is an int query parameter, not a path segment, so it is always sent.
         */
        @GET("gw/ifpsmicroservice/api/ifps/notifications/detail")
        @Headers("Accept: application/json")
        Call<JsonObject> getMessageDetail(
                @Header("Authorization") String accessToken,
                @Query("lang") String lang,
                @Query("messageId") int messageId
        );

        /**
         * Paged mandate history, filtered by type in the same way as getTransactionHistory.
         */
        @GET("gw/ifpsmicroservice/api/ifps/edda")
        @Headers("Accept: application/json")
        Call<JsonObject> getEddaHistory(
                @Header("Authorization") String accessToken,
                @Query("lang") String lang,
                @Query("page") int page,
                @Query("size") int size,
                @Query("type") String type
        );

        /**
         * Fetches the detail of one mandate, with a type query next to the mandateId path.
         */
        @GET("gw/ifpsmicroservice/api/ifps/edda/{mandateId}/detail")
        @Headers("Accept: application/json")
        Call<JsonObject> eddaMandateDetail(
                @Header("Authorization") String accessToken,
                @Path("mandateId") String mandateId,
                @Query("lang") String lang,
                @Query("type") String type
        );
    }

    /**
     * Has one method that receives only a status, one that receives a status with typed data T,
     * and one that receives a status with the raw response JSON.
     */
    public interface ApiCallback<T> {
        void onStateChanged(ApiResult apiResult);

        void onSuccess(ApiResult apiResult, T data);

        void onResponse(ApiResult apiResult, JsonObject jsonObject);
    }
}
