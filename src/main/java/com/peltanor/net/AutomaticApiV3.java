/*
 * Declares the Retrofit 1 REST calls for cars, trips, scores, user accounts, preferences, linked
 * hardware, device setup, bug reports and emergencies. Retrofit builds a proxy for the interface
 * at runtime, and each void method runs asynchronously, handing the parsed result or the error to
 * its Callback. Every POST here carries the gzip Content-Encoding header, while the GET and DELETE
 * calls send no body and declare no header. The header only labels the body, so the RestAdapter's
 * converter must actually compress it, as AutomaticConverter does for non-NEWTON API types.
 */
package com.peltanor.net;

import java.io.File;

import retrofit.Callback;
import retrofit.http.Body;
import retrofit.http.DELETE;
import retrofit.http.GET;
import retrofit.http.Headers;
import retrofit.http.POST;
import retrofit.http.Path;
import retrofit.http.Query;

public interface AutomaticApiV3 {


    static final String HEADER_CONTENT_ENCODING_GZIP =
            "Content-Encoding: gzip";


    /*
        Parked Location Path
     */
    @Headers(HEADER_CONTENT_ENCODING_GZIP)
    @POST("/car/parked_location")
    public void getParkedLocation(@Body RequestsInternal.ParkedLocation requestBody,
                                  Callback<ResponsesPublic.ParkedLocation> callback);


    /*
        Trips path
     */
    @Headers(HEADER_CONTENT_ENCODING_GZIP)
    @POST("/user/trips")
    public void getTrips(@Body RequestsInternal.Trips requestBody,
                         Callback<ResponsesInternal.Trips> callback);

    /*
        Scores path
     */
    @Headers(HEADER_CONTENT_ENCODING_GZIP)
    @POST("/user/scores")
    public void getScores(@Body RequestsInternal.Scores requestBody,
                          Callback<ResponsesInternal.Scores> callback);

    /*
        CAR Path
     */
    @GET("/car")
    public void getCars(Callback<ResponsesInternal.Cars> callback);

    @Headers(HEADER_CONTENT_ENCODING_GZIP)
    @POST("/car")
    public void registerCar(@Body RequestsInternal.RegisterCar requestBody,
                            Callback<ResponsesInternal.RegisterCar> callback);

    /**
     * The vin fills the {vin} segment of the URL; a DELETE carries no body, so no encoding header
     * is declared.
     */
    @DELETE("/car/{vin}")
    public void unRegisterCar(@Path("vin") String vin,
                              Callback<String> callback);


    /*
        USER Path
     */
    @Headers(HEADER_CONTENT_ENCODING_GZIP)
    @POST("/user/create")
    public void createAccount(@Body RequestsInternal.NewAccount requestBody,
                              Callback<ResponsesInternal.Auth> callback);

    @Headers(HEADER_CONTENT_ENCODING_GZIP)
    @POST("/user/login")
    public void logIn(@Body RequestsInternal.Login requestBody,
                      Callback<ResponsesInternal.Auth> callback);

    @Headers(HEADER_CONTENT_ENCODING_GZIP)
    @POST("/user/password/reset")
    public void resetPassword(@Body RequestsInternal.ResetPassword requestBody,
                              Callback<String> callback);

    @Headers(HEADER_CONTENT_ENCODING_GZIP)
    @POST("/user/push_token")
    void postGCMToken(@Body RequestsInternal.GCMToken requestBody,
                      Callback<ResponsesPublic.BaseResponse> callback);

    /**
     * Two overloads share /user/upload, and Java picks one by the static type of the body. With
     * AutomaticConverter, an UploadData body is serialized through its log-file Gson adapter and
     * sent with chunked encoding.
     */
    @Headers(HEADER_CONTENT_ENCODING_GZIP)
    @POST("/user/upload")
    void userUpload(@Body RequestsInternal.UploadData requestBody,
                      Callback<String> callback);

    @Headers(HEADER_CONTENT_ENCODING_GZIP)
    @POST("/user/upload")
    void userUpload(@Body File requestBody,
                      Callback<String> callback);

    /**
     * The caller's path string fills the event name in the URL. The two overloads differ only in
     * body type, so the same event path can carry either properties object.
     */
    @Headers(HEADER_CONTENT_ENCODING_GZIP)
    @POST("/user/event/{path}")
    void userEvent(@Path("path") String path, @Body RequestsInternal.EventProperties requestBody,
                   Callback<String> callback);

    @Headers(HEADER_CONTENT_ENCODING_GZIP)
    @POST("/user/event/{path}")
    void userEvent(@Path("path") String path, @Body RequestsInternal.RealTimeLocationProperties requestBody,
                   Callback<String> callback);

    /**
     * Preferences travel as a raw String body. With AutomaticConverter, a non-NEWTON String is
     * URL-encoded and gzipped without being wrapped in JSON.
     */
    @Headers(HEADER_CONTENT_ENCODING_GZIP)
    @POST("/user/preferences")
    void userPreferences(@Body String requestBody, Callback<String> callback);

    /**
     * Typed as String, so with AutomaticConverter the response text comes back unparsed for the
     * caller to read.
     */
    @GET("/user/preferences")
    void getUserPrefs(Callback<String> callback);

    @Headers(HEADER_CONTENT_ENCODING_GZIP)
    @POST("/user/preferences/licenseplus")
    void userPreferencesLicensePlus(@Body String requestBody, Callback<String> callback);

    @GET("/user/preferences/licenseplus")
    void getUserPrefsLicensePlus( Callback<String> callback);

    /**
     * With AutomaticConverter this type goes through the generic lenient map conversion rather
     * than a direct Gson parse.
     */
    @GET("/config/params")
    void getGlobalPrefs(Callback<ResponsesInternal.GlobalPrefs> callback);

    @Headers(HEADER_CONTENT_ENCODING_GZIP)
    @POST("/car/fuel_grade")
    void postFuelGradeUpdate(@Body RequestsInternal.FuelGradeUpdate fuelGradeUpdate,
                             Callback<String> callback);

    @Headers(HEADER_CONTENT_ENCODING_GZIP)
    @POST("/link/info")
    void postLinkInfo(@Body RequestsInternal.LinkInfo linkInfo,
                      Callback<String> callback);

    /**
     * With AutomaticConverter, LinkInfoList responses are parsed directly by Gson rather than
     * through the map conversion.
     */
    @GET("/link/info")
    void getLinkInfo(Callback<ResponsesInternal.LinkInfoList> callback);

    /**
     * The device id fills the last path segment and identifies which link record the server
     * deletes.
     */
    @DELETE("/link/info/{hardware_device_id}")
    void deleteLinkInfo(@Path("hardware_device_id") String hardwareDeviceId,  Callback<String> callback);

    @Headers(HEADER_CONTENT_ENCODING_GZIP)
    @POST("/setup/register")
    void setupRegister(@Body RequestsInternal.RegisterHardwareData requestBody,
                      Callback<ResponsesInternal.HardwareResponse> callback);

    /**
     * Both values go into the query string, and Retrofit 1 leaves out any query parameter whose
     * value is null.
     */
    @GET("/setup/pin_to_mac")
    void getMacForPin(@Query("macAddressList") String macAddressList, @Query("devicePin") String devicePin,
                      Callback<ResponsesInternal.MacFromPinResponse> callback);

    @Headers(HEADER_CONTENT_ENCODING_GZIP)
    @POST("/mobileapp/bugreport")
    void reportProblem(@Body RequestsInternal.ProblemData requestBody,
                       Callback<String> callback);

    /**
     * The trailing slash is part of the relative path as written and is appended to the endpoint
     * unchanged.
     */
    @Headers(HEADER_CONTENT_ENCODING_GZIP)
    @POST("/dtc/description/")
    void dtcDescription(@Body RequestsInternal.DtcDescription requestBody,
                      Callback<ResponsesPublic.DtcDescriptionResponse> callback);

    /*
       Emergency Path
     */
    @Headers(HEADER_CONTENT_ENCODING_GZIP)
    @POST("/emergency/create")
    void createEmergency(@Body RequestsInternal.Emergency requestBody,
                       Callback<ResponsesPublic.EmergencyCreate> callback);

    @Headers(HEADER_CONTENT_ENCODING_GZIP)
    @POST("/emergency/update")
    void updateEmergency(@Body RequestsInternal.EmergencyUpdate requestBody,
                         Callback<String> callback);

    @Headers(HEADER_CONTENT_ENCODING_GZIP)
    @POST("/emergency/contacts")
    void emergencyContacts(@Body RequestsInternal.EmergencyContacts requestBody,
                         Callback<String> callback);

    @Headers(HEADER_CONTENT_ENCODING_GZIP)
    @POST("/emergency/status")
    void emergencyStatus(@Body RequestsInternal.EmergencyStatus requestBody,
                           Callback<String> callback);

    @GET("/user/phone_verification_code")
    void getVerificationCode(Callback<ResponsesPublic.PhoneVerificationCode> callback);

}
