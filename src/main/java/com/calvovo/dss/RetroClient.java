/*
 * Wraps a Retrofit client for a JSON HTTP API and sends every request through a lazily created
 * singleton. The singleton builds one Gson-converting Retrofit instance against baseUrl, and
 * createBaseApi must run before any request method, because those methods call apiService. Each
 * request method builds its parameters from its arguments plus shared state in GlobalVariables
 * (token, custId, folder id, push token) and sends the token as "Bearer " plus its value. Each
 * method then either returns the Call for the caller to execute, or enqueues it and forwards the
 * outcome to a RetroCallback. Passwords pass through GlobalVariables.encryptPassword with spaces
 * removed before they are sent.
 */
package com.calvovo.dss;

import android.content.Context;
import android.util.Log;

import com.calvovo.common.utils.CommonUtils;
import com.calvovo.common.utils.RetroCallback;
import com.calvovo.dss.utils.GlobalVariables;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.HashMap;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * All request methods read GlobalVariables at call time, so the token and custId must be set
 * (after a successful login, for example) before any authorized call is made.
 */
public class RetroClient {

    //Get the Context
    private static Context mContext;

    //Get the Retrofit instance
    private static Retrofit retrofit = null;

    /**
     * Stays null until createBaseApi runs, so calling a request method first fails with a
     * NullPointerException.
     */
    private DSSApiService apiService;

    //Set the Base URL
    public static String baseUrl = "https://api.scrapservice.example/api/v1.0/firstedition/";

    /**
     * get instance
     */
    public static RetroClient getInstance( Context context) {

        // A null context keeps whatever context was stored by an earlier call instead of clearing
        // it.
        if (null != context){
            mContext = context;
        }

        // Touching SingletonHolder here triggers its one-time class initialization, so mContext is
        // assigned first and the constructor sees the context passed in the first call.
        return SingletonHolder.INSTANCE;
    }


    /**
     * baseUrl is read only here, when the singleton is first built, so changing the public baseUrl
     * field afterwards does not affect the stored Retrofit instance.
     */
    private RetroClient( Context context) {


        //Create the TokenInterceptor class
        TokenInterceptor interceptor = new TokenInterceptor();

        // Built but not attached to the Retrofit instance
        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .addInterceptor(interceptor)
                .build();

        //Making the Retrofit instance
        retrofit = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(GsonConverterFactory.create())
                .build();
    }


    /**
     * Create the default base api service instance
     */
    public RetroClient createBaseApi() {
        // Returns this so calls can be chained, as in getInstance(ctx).createBaseApi().login(...).
        apiService = create(DSSApiService.class);
        return this;
    }



    /**
     * @param service Service class
     * @param <T>     T
     * @return   Generated service
     */
    public <T> T create(final Class<T> service) {
        if (service == null) {
            // A null class is rejected here instead of being handed on to retrofit.create.
            throw new RuntimeException("Api service is null!");
        }
        // Retrofit builds a runtime proxy whose methods turn the interface's annotations into HTTP
        // calls; the interface must be a Java interface.
        return retrofit.create(service);
    }


    public Call<JsonObject> login(String username, String password){

        // Removing spaces affects only the encrypted text, for example "ab cd" becomes "abcd";
        // login and updatePass treat passwords the same way, so their encoded forms match.
        String newPassword=GlobalVariables.encryptPassword(password);
        newPassword=newPassword.replaceAll(" ","");

        HashMap<String,Object> map = new HashMap<>();
        // The device key comes from CommonUtils.getUniqueId; these keys use snake_case, unlike the
        // camelCase keys of the other requests.
        map.put("devc_key", CommonUtils.getUniqueId());
        map.put("devc_ty", "M");
        map.put("svc_program_id", 3031);
        map.put("username", username);
        map.put("userpassword",newPassword);

        // The Call is returned without being executed, so the caller chooses execute() or
        // enqueue().
        return apiService.login(map);

    }

    public Call<JsonObject> deviceList(int custId)
    {


        // Returns an unexecuted Call; the callback overload below builds the same request and
        // enqueues it.
        return apiService.deviceList(custId,"Bearer "+GlobalVariables.token);
    }


    public void deviceList(int custId, final RetroCallback callback)
    {

                Call<JsonObject> call = apiService.deviceList(custId,"Bearer "+GlobalVariables.token);

        call.enqueue(new Callback<JsonObject>() {
                    @Override
                    public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {

                        // Retrofit calls onResponse for any HTTP response, including 4xx and 5xx,
                        // so the callback must check the code it receives. On Android these
                        // callbacks run on the main thread.
                        callback.onSuccess(response.code(),response);
                    }
                    // When no response arrives, the cause goes to the callback's onError.
                    @Override
                    public void onFailure(Call<JsonObject> call, Throwable t) {
                        Log.e("ERR",String.valueOf(t.getLocalizedMessage()));
                        callback.onError(t);
                    }
                });
    }

    public Call<JsonObject> deviceReg(String devckey){

        HashMap<String,Object> map = new HashMap<>();
        map.put("devcKey", devckey);
        // Integer.parseInt throws NumberFormatException on the caller's thread when custId is null
        // or not numeric, before any request is built.
        map.put("custId", Integer.parseInt(GlobalVariables.custId));
        map.put("devcTyCd", "DV4");
        // The program id is stored as a String here, while login stores it as an int.
        map.put("svcPrgrmId", String.valueOf(3031));
        map.put("devcToken", GlobalVariables.get().gcmToken);
        map.put("devcOs", "Android");

        return apiService.deviceReg("Bearer "+GlobalVariables.token,map);

    }

    public void deviceReg(String devicekey, String devicename, final RetroCallback callback)
    {

        // Same fields as the Call-returning deviceReg, plus the device name under "devcNm".
        HashMap<String,Object> map = new HashMap<>();
        map.put("custId", Integer.parseInt(GlobalVariables.custId));
        map.put("devcKey", devicekey);
        map.put("devcTyCd", "DV4");
        map.put("svcPrgrmId", String.valueOf(3031));
        map.put("devcNm", devicename);
        map.put("devcToken", GlobalVariables.get().gcmToken);
        map.put("devcOs", "Android");

        // The logged map includes the push token and the device key.
        Log.e("MAP",map.toString());
        Call<JsonObject> call = apiService.deviceReg("Bearer "+GlobalVariables.token,map);

        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {

                callback.onSuccess(response.code(),response);
            }
            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                Log.e("ERR",String.valueOf(t.getLocalizedMessage()));
                callback.onError(t);
            }
        });

    }

    public Call<JsonObject> deviceDelete(int deviceid){

        // The device is identified by its numeric id together with the parsed customer id.
        HashMap<String,Object> map = new HashMap<>();
        map.put("devcId", deviceid);
        map.put("custId", Integer.parseInt(GlobalVariables.custId));

        return apiService.deviceDelete("Bearer "+GlobalVariables.token,map);
    }

    public void deviceDelete(int deviceid, final RetroCallback callback)
    {

        HashMap<String,Object> map = new HashMap<>();
        map.put("devcId", deviceid);
        map.put("custId", Integer.parseInt(GlobalVariables.custId));
        Log.e("DELETE MAP",map.toString());
        Call<JsonObject> call = apiService.deviceDelete("Bearer "+GlobalVariables.token,map);

        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {

                callback.onSuccess(response.code(),response);
            }
            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                Log.e("ERR",String.valueOf(t.getLocalizedMessage()));
                callback.onError(t);
            }
        });
    }


    public void paperList(String paperid, String date, final RetroCallback callback)
    {

        // The paper id and date are passed through as given, with no parsing or formatting.
        Call<JsonObject> call = apiService.paperList("Bearer "+GlobalVariables.token,paperid,date);

        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {

                callback.onSuccess(response.code(),response);
            }
            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                Log.e("ERR",String.valueOf(t.getLocalizedMessage()));
                callback.onError(t);
            }
        });
    }

    public void deletescrap(String schScrapid, final RetroCallback callback) {
        HashMap<String,Object> map = new HashMap<>();
        // Only one id string is sent under "custScrapIdList", exactly as the caller passes it; the
        // folder id comes from GlobalVariables rather than from a parameter.
        map.put("custId", Integer.parseInt(GlobalVariables.custId));
        map.put("custFldrId", GlobalVariables.custFldrId);
        map.put("custScrapIdList", schScrapid);
        Log.e("deletescrap MAP",map.toString());
        Call<JsonObject> call = apiService.scrapDelete("Bearer "+GlobalVariables.token,map);

        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {

                callback.onSuccess(response.code(),response);
            }
            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                Log.e("ERR", String.valueOf(t.getLocalizedMessage()));
                callback.onError(t);
            }
        });
    }



    public void scrapList(int pageno,int pagesize, final RetroCallback callback)
    {

        // custId is passed here as the raw string, while the other requests parse it to an int
        // first.
        Call<JsonObject> call = apiService.scrapList("Bearer "+GlobalVariables.token,GlobalVariables.custId,pageno,pagesize);

        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {

                callback.onSuccess(response.code(),response);
            }
            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                Log.e("ERR", String.valueOf(t.getLocalizedMessage()));
                callback.onError(t);
            }
        });
    }


    public void ScrapCropArticle( String areaScrapYn, int custFldrId, String gccUrl,
                                  File imgFileCrop,
                                  String imgUrl, int imgWidthPx, int imgHeightPx,
                                  int mediaCmpnyId, int pageNo, String poly,
                                  String schKeyword, String scrapTitle, String scrapTyCd,
                                  int x, int y, final RetroCallback callback)
    {

        // The crop upload is a multipart request, so each text field becomes its own text/plain
        // part; ints are converted to decimal text, for example 320 becomes "320".
        HashMap<String, RequestBody> map = new HashMap<>();
        map.put("areaScrapYn",toRequestBody( areaScrapYn));
        map.put("custFldrId",toRequestBody( custFldrId));
        map.put("custId",toRequestBody( GlobalVariables.custId));
        map.put("gcc",toRequestBody( gccUrl));
        map.put("imgHeightPx",toRequestBody( imgHeightPx));
        map.put("imgWidthPx",toRequestBody( imgWidthPx));
        map.put("mediaCmpnyId",toRequestBody( mediaCmpnyId));
        map.put("poly",toRequestBody( poly));
        // Only schKeyword is left out when null; every other string argument is wrapped as given.
        if (null!=schKeyword)
            map.put("schKeyword",toRequestBody( schKeyword));
        map.put("scrapTitle",toRequestBody( scrapTitle));
        map.put("scrapTyCd",toRequestBody( scrapTyCd));
        map.put("svcPrgrmId",toRequestBody( 3031));
        map.put("pageNo",toRequestBody( pageNo));
        map.put("x",toRequestBody( x));
        map.put("Y",toRequestBody( y));

        Log.e("MAP",map.toString());
        // The whole cropped file becomes the body of the file part, with the multipart/form-data
        // media type.
        RequestBody requestFile =
                RequestBody.create(imgFileCrop, MediaType.parse("multipart/form-data"));

        // MultipartBody.Part is used to send also the actual file name
        MultipartBody.Part body =
                MultipartBody.Part.createFormData("image", imgFileCrop.getName(), requestFile);

          // The text parts map and the file part named "image" go to scrapSaveCrop together with
          // the bearer header.
          Call<JsonObject> call = apiService.scrapSaveCrop("Bearer "+GlobalVariables.token,map, body);

          call.enqueue(new Callback<JsonObject>() {
                    @Override
                    public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {

                        callback.onSuccess(response.code(),response);
                    }
                    @Override
                    public void onFailure(Call<JsonObject> call, Throwable t) {
                        Log.e("ERR",String.valueOf(t.getLocalizedMessage()));
                        callback.onError(t);
                    }
                });
    }
    /**
     * Each value becomes a text/plain part, which is the form that multipart text fields are sent
     * in.
     */
    public RequestBody toRequestBody(String value) {
        return RequestBody.create(value, MediaType.parse("text/plain"));
    }
    /**
     * Int overload: the number is turned into its decimal string first, so 3031 is sent as the
     * text "3031".
     */
    public RequestBody toRequestBody(int value) {
        return RequestBody.create(String.valueOf(value), MediaType.parse("text/plain"));
    }
    public void ScrapArticle( String areaScrapYn, int custFldrId, String gccUrl,
                                  RequestBody body,
                                  String imgUrl, int imgWidthPx, int imgHeightPx,
                                  int mediaCmpnyId, int pageNo, String poly,
                                  String schKeyword, String scrapTitle, String scrapTyCd,
                                  int x, int y, final RetroCallback callback)
    {

        // Unlike ScrapCropArticle, this builds a plain map of Object values and sends the image
        // URL rather than uploading a file.
        HashMap<String,Object> map = new HashMap<>();
        map.put("areaScrapYn",areaScrapYn);
        map.put("custFldrId",custFldrId);
        map.put("imageUrl", imgUrl);
        map.put("custId", Integer.parseInt(GlobalVariables.custId));
        map.put("gcc",gccUrl);
        // The image body, poly and schKeyword are added only when non-null, so their keys are
        // absent from the map instead of holding null.
        if(null!=body)
            map.put("image",body);
        map.put("imgHeightPx",imgHeightPx);
        map.put("imgWidthPx",imgWidthPx);
        map.put("mediaCmpnyId",mediaCmpnyId);
        if (null!=poly)
            map.put("poly",poly);
        if (null!=schKeyword)
            map.put("schKeyword",schKeyword);
        map.put("scrapTitle",scrapTitle);
        map.put("scrapTyCd",scrapTyCd);
        map.put("svcPrgrmId",3031);
        map.put("pageNo",pageNo);
        map.put("x",x);
        map.put("Y",y);

        Log.e("MAP",map.toString());

        Call<JsonObject> call = apiService.scrapSave("Bearer "+GlobalVariables.token,map);

        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {

                callback.onSuccess(response.code(),response);
            }
            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                Log.e("ERR",String.valueOf(t.getLocalizedMessage()));
                callback.onError(t);
            }
        });
    }

    /**
     * Same map as the Call-returning login, but the request is enqueued and its result is
     * forwarded to the callback.
     */
    public void login(String username, String password, final RetroCallback callback){

        String newPassword=GlobalVariables.encryptPassword(password);
        newPassword=newPassword.replaceAll(" ","");

        HashMap<String,Object> map = new HashMap<>();
        map.put("devc_key", CommonUtils.getUniqueId());
        map.put("devc_ty", "M");
        map.put("svc_program_id", 3031);
        map.put("username", username);
        map.put("userpassword",newPassword);

        Call<JsonObject> call = apiService.login(map);

        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {

                callback.onSuccess(response.code(),response);
            }
            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                Log.e("ERR",String.valueOf(t.getLocalizedMessage()));
                callback.onError(t);
            }
        });

    }

    public void userLog(final RetroCallback callback){

        int devcintId = GlobalVariables.devcintId;
        getLocalIpAddress();
        Integer.parseInt(GlobalVariables.custId);

        // Sends the parsed customer id, the device id, the current IPv4 address, the program id
        // and the bearer header; the address is null when getLocalIpAddress finds no match.
        Call<JsonObject> call = apiService.userLog(Integer.parseInt(GlobalVariables.custId), GlobalVariables.devcintId,
                getLocalIpAddress(), 3031, "Bearer "+GlobalVariables.token);

        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {

                callback.onSuccess(response.code(),response);
            }
            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                Log.e("ERR",String.valueOf(t.getLocalizedMessage()));
                callback.onError(t);
            }
        });
    }

    /**
     * Returns the first non-loopback IPv4 address of this device, or null if none is found.
     */
    public static String getLocalIpAddress()
    {
        try
        {
            Enumeration<NetworkInterface> nilist=NetworkInterface.getNetworkInterfaces();
            while(nilist.hasMoreElements())
            {
                Enumeration<InetAddress> ialist=nilist.nextElement().getInetAddresses();
                while(ialist.hasMoreElements()){
                    InetAddress address=ialist.nextElement();
                    // IPv6 addresses fail the Inet4Address test, so a device with only IPv6
                    // addresses gets null.
                    if(!address.isLoopbackAddress()&& address instanceof Inet4Address)
                    {
                        return address.getHostAddress();
                    }
                }

            }

        }
        catch(SocketException ex){
            // A failure to list interfaces is logged and falls through to the null result.
            ex.printStackTrace();
        }
        return null;
    }


    public void updatePass(String username, String oldPass, String newPass,final RetroCallback callback){

        // Both the old and the new password are encrypted and stripped of spaces, the same way
        // login does it.
        String old=GlobalVariables.encryptPassword(oldPass);
        old=old.replaceAll(" ","");
        String newPassword=GlobalVariables.encryptPassword(newPass);
        newPassword=newPassword.replaceAll(" ","");

        HashMap<String,Object> map = new HashMap<>();
        map.put("newPassword", newPassword);
        map.put("password", old);
        map.put("svcPrgrmId", 3031);
        // The username is sent under the key "userId".
        map.put("userId",username);

        Call<JsonObject> call = apiService.passUpdate("Bearer "+GlobalVariables.token,map);

        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {

                callback.onSuccess(response.code(),response);
            }
            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                Log.e("ERR",String.valueOf(t.getLocalizedMessage()));
                callback.onError(t);
            }
        });

    }







    /**
    * interceptor class to modify original request
    *
    */
    public class TokenInterceptor implements Interceptor {

        /**
         * Reads no state of its own; the token is read when each request passes through intercept.
         */
        public TokenInterceptor() {
        }

        @Override
        public okhttp3.Response intercept(Chain chain) throws IOException {

            // header() replaces any Authorization header already on the request, and the token is
            // read per request, so a changed GlobalVariables.token applies to the next call.
            Request newRequest = chain.request().newBuilder()
                    .header("Authorization", "Bearer "+GlobalVariables.token)
                    .build();

            // The rebuilt request continues down the chain; the response is returned unchanged.
            return chain.proceed(newRequest);
        }
    }

    private static class SingletonHolder {
        /**
         * The JVM initializes this holder class once, on first access from getInstance, which
         * makes the lazy creation thread-safe without locking.
         */
        private static RetroClient INSTANCE = new RetroClient(mContext);
    }

}
