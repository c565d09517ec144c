/*
 * Retrofit interface for the device and licenseplus endpoints. Each method returns void and takes
 * a Callback last, so the request runs asynchronously and its result or error reaches the
 * callback. The licenseplus path is hit with GET, POST, PATCH and DELETE for reading, enabling,
 * changing the coach phone and disabling, and a reminder sub-path takes a POST.
 */
package com.peltanor.net;

import retrofit.Callback;
import retrofit.http.Body;
import retrofit.http.DELETE;
import retrofit.http.GET;
import retrofit.http.PATCH;
import retrofit.http.POST;
import retrofit.http.Path;

public interface AutomaticApiNewtonInternal {
    @GET("/device/")
    void getDeviceList(Callback<ResponsesInternal.DeviceList> callback);

    @POST("/internal/licenseplus/")
    void enableLicensePlusWithCoach(@Body RequestsInternal.LicensePlus.Enable licensePlusEnabled, Callback<ResponsesInternal.LicensePlus.EnabledResponse> callback);

    @DELETE("/internal/licenseplus/")
    void disableLicensePlus(Callback<ResponsesInternal.BaseResponse> callback);

    @GET("/internal/licenseplus/")
    void getLicensePlusState(Callback<ResponsesInternal.LicensePlus.State> callback);

    /**
     * The phone string is sent as the request body through the configured converter, and the reply
     * is read as a String.
     */
    @PATCH("/internal/licenseplus/")
    void setCoachPhone(@Body String coachPhoneNumber, Callback<String> callback);

    @POST("/internal/licenseplus/reminder/")
    void sendReminder(Callback<ResponsesInternal.BaseResponse> callback);

    @GET("/device/{device_id}/")
    void getDeviceInfo(@Path("device_id") String deviceId, Callback<ResponsesInternal.DeviceList.AutomaticDevice> callback);
}
