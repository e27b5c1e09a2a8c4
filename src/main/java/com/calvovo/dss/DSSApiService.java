/*
 * Declares the Retrofit endpoint contract for the backend, where each method returns an unexecuted
 * Call whose body Gson parses into a generic JsonObject. Login is the only endpoint without an
 * Authorization header; every other method takes a token string that goes straight into that
 * header. Form-encoded POSTs take their fields from a caller-built HashMap, so the field names are
 * set by callers, while GET endpoints send their values as query parameters. Relative paths
 * resolve against the base URL of the Retrofit instance.
 */
package com.calvovo.dss;

import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.PartMap;
import retrofit2.http.Query;

public interface DSSApiService {
  String base_url = "https://first.api.calvovo.com/api/v1.0/firstedition/";

  /**
   * Each FieldMap entry becomes one form field, encoded from its value's toString; Retrofit
   * rejects null keys or values.
   */
  @FormUrlEncoded
  @POST("login")
  Call<JsonObject> login(@FieldMap HashMap<String, Object> params);

  @GET("paperList")
  Call<JsonObject> paperList(@Header("Authorization") String authorization, @Query("gcc") String gcc, @Query("paperDate") String date);

  @FormUrlEncoded
  @POST("deviceReg")
  Call<JsonObject> deviceReg(@Header("Authorization") String authorization, @FieldMap HashMap<String, Object> params);

  @GET("deviceList")
  @Headers("Content-Type: application/json;charset=UTF-8")
  Call<JsonObject> deviceList(@Query("custId") int custId, @Header("Authorization") String authorization);

  @FormUrlEncoded
  @POST("deviceDelete")
  Call<JsonObject> deviceDelete(@Header("Authorization") String authorization, @FieldMap HashMap<String, Object> params);

  @FormUrlEncoded
  @POST("scrapSave")
  Call<JsonObject> scrapSave(@Header("Authorization") String authorization, @FieldMap HashMap<String, Object> params);

  @FormUrlEncoded
  @POST("scrapDelete")
  Call<JsonObject> scrapDelete(@Header("Authorization") String authorization, @FieldMap HashMap<String, Object> params);

  @GET("scrapList")
  Call<JsonObject> scrapList(@Header("Authorization") String authorization, @Query("custId") String custId, @Query("offSet") int offSet, @Query("pageSize") int pageSize);

  @FormUrlEncoded
  @POST("passUpdate")
  Call<JsonObject> passUpdate(@Header("Authorization") String authorization, @FieldMap HashMap<String, Object> params);

  /**
   * Same path as scrapSave, but sent as multipart: each PartMap entry is a named part, and the
   * file part carries its own part headers.
   */
  @Multipart
  @POST("scrapSave")
  Call<JsonObject> scrapSaveCrop(@Header("Authorization") String authorization, @PartMap Map<String, RequestBody> params, @Part MultipartBody.Part file);
  
  @GET("userLog")
  Call<JsonObject> userLog(@Query("custId") int custId, @Query("devcId") int devcId, @Query("ip") String ip, @Query("svcPrgrmId") int svcPrgrmId,  @Header("Authorization") String authorization);
}
