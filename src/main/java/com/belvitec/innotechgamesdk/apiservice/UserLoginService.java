/*
 * Retrofit declarations of the account endpoints. Each one is a form-encoded POST whose relative
 * path is resolved against the base URL that UserLoginServiceImpl takes from SDKConfig.BASE_URL; a
 * base ending in .../v1/ gives .../v1/login. Most methods send a caller-built map of form fields,
 * while board, pushBanner, sdklog and channel send fixed named fields. Each returns an rx
 * Observable of HttpResultModel, typed with the payload Gson decodes, or raw where no payload is
 * read.
 */
package com.belvitec.innotechgamesdk.apiservice;

import com.belvitec.innotechgamesdk.model.BannerModel;
import com.belvitec.innotechgamesdk.model.BindModel;
import com.belvitec.innotechgamesdk.model.BoardModel;
import com.belvitec.innotechgamesdk.model.HttpResultModel;
import com.belvitec.innotechgamesdk.model.ServerInfoModel;
import com.belvitec.innotechgamesdk.model.UserModel;

import java.util.Map;

import retrofit2.http.Field;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;
import rx.Observable;

/**
 * Account requests to the game server, relative to SDKConfig.BASE_URL.
 */
public interface UserLoginService {

    /**
     * Each map entry becomes one form field; Retrofit rejects a null map, key or value with
     * IllegalArgumentException.
     */
    @FormUrlEncoded
    @POST("login")
    Observable<HttpResultModel<UserModel>> login(@FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST("reg")
    Observable<HttpResultModel<UserModel>> reg(@FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST("changepass")
    Observable<HttpResultModel<UserModel>> changepass(@FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST("init")
    Observable<HttpResultModel<UserModel>> init(@FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST("heart")
    Observable<HttpResultModel<UserModel>> heart(@FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST("rolename")
    Observable<HttpResultModel<ServerInfoModel>> rolename(@FieldMap Map<String, String> params);

    /**
     * Raw HttpResultModel: the body is decoded without a typed payload.
     */
    @FormUrlEncoded
    @POST("level")
    Observable<HttpResultModel> level(@FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST("query-bind")
    Observable<HttpResultModel<BindModel>> queryBind(@FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST("appstart")
    Observable<HttpResultModel> appstart(@FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST("bind-google")
    Observable<HttpResultModel> bindGoogle(@FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST("bind-facebook")
    Observable<HttpResultModel> bindFacebook(@FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST("bind-naver")
    Observable<HttpResultModel> bindNaver(@FieldMap Map<String, String> params);

    /**
     * Sent as four form fields under these names; Retrofit leaves out a field whose value is null.
     */
    @FormUrlEncoded
    @POST("board")
    Observable<HttpResultModel<BoardModel>> board(@Field("common") String common, @Field("uid") String uid,
                                                  @Field("token") String token, @Field("username") String username);

    @FormUrlEncoded
    @POST("banner")
    Observable<HttpResultModel<BannerModel>> pushBanner(@Field("common") String common, @Field("uid") String uid,
                                                        @Field("token") String token, @Field("username") String username);

    @FormUrlEncoded
    @POST("sdklog")
    Observable<HttpResultModel> sdklog(@Field("common") String common, @Field("uid") String uid,
                                       @Field("username") String username, @Field("result_msg") String result_msg,
                                       @Field("logtag") String logtag);

    /**
     * google_aaid and channel go as form fields next to the serialized common value.
     */
    @FormUrlEncoded
    @POST("channel")
    Observable<HttpResultModel> channel(@Field("common") String common, @Field("google_aaid") String google_aaid,
                                        @Field("channel") String channel);
}
