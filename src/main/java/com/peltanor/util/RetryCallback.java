/*
 * Wraps a Retrofit callback so that a failed API call is reissued after a delay. The retry
 * reflectively calls the same named method on the AutomaticApiV3 client, with this wrapper as its
 * callback. success logs the body, cancels any pending retry and forwards the result. failure
 * logs, then either forwards the error or posts a retry on the main thread. The attempt counter
 * and the delay array decide when retrying stops: each delay allows one retry.
 */
package com.peltanor.util;

import android.os.Handler;
import android.os.Looper;

import com.peltanor.exceptions.AutomaticNetworkException;
import com.google.common.base.Charsets;
import com.google.common.io.CharStreams;
import com.peltanor.net.AutomaticApiV3;
import com.peltanor.net.AutomaticClientInternal;
import com.peltanor.ui.debug.DebugActivity;
import com.crashlytics.android.Crashlytics;

import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.UnknownHostException;
import java.util.Arrays;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class RetryCallback<T> implements Callback<T> {
    private Callback<T> delegate;
    /**
     * Retries are posted to the main thread's looper, so retry runs there.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    private String methodName;
    private Class paramType;
    private String paramName;
    private Object param;
    /**
     * Delay in milliseconds before each retry; the array's length is the retry limit.
     */
    private int[] delays = RetryCallback.defaultBackoff;
    private int attempt = 0;
    private Runnable retryRunnable;

    /**
     * Shared by all instances. The preset arrays below are filled from it once, when the class
     * loads.
     */
    private static int timeout = 10 * 1000;

    public static final int[] shortBackoff = {timeout, timeout};
    public static final int[] mediumBackoff = {timeout, timeout, timeout, timeout};
    public static final int[] longBackoff = {
            timeout, timeout, timeout, timeout, timeout,
            timeout, timeout, timeout, timeout, timeout,
            timeout, timeout, timeout, timeout, timeout,
            timeout, timeout, timeout, timeout, timeout,
            timeout, timeout, timeout, timeout, timeout
    };
    /**
     * Waits of 10 s, 20 s and so on up to 60 s.
     */
    public static final int[] linearBackoff = {
            timeout, timeout * 2, timeout * 3, timeout * 4,
            timeout * 5, timeout * 6
    };

    public static final int[] timeouts = {5 * 1000, 8 * 1000, 10 * 1000, 20 * 1000, 60 * 1000};

    public static final int[] defaultBackoff = mediumBackoff;

    public RetryCallback(String name, Callback<T> callback) {
        delegate = callback;
        methodName = name;
    }

    public RetryCallback(String name, int[] delays, Callback<T> callback) {
        this(name, callback);
        this.delays = delays;
    }

    /**
     * Also overwrites the class-wide timeout, but the preset arrays keep their values. This
     * instance gets defaultBackoff.length (4) retries, each waiting timeout ms.
     */
    public RetryCallback(String name, int timeout, Callback<T> callback) {
        this(name, callback);
        RetryCallback.timeout = timeout;
        this.delays = new int[RetryCallback.defaultBackoff.length];
        Arrays.fill(this.delays, timeout);
    }

    /**
     * param and paramType must match an AutomaticApiV3 method taking (paramType, Callback), or
     * (String, paramType, Callback) when paramName is given.
     */
    public RetryCallback(String name, Object param, Class paramType, Callback<T> callback) {
        this(name, callback);
        this.paramType = paramType;
        this.param = param;
    }

    public RetryCallback(String name, String paramName, Object param, Class paramType, Callback<T> callback) {
        this(name, callback);
        this.paramType = paramType;
        this.paramName = paramName;
        this.param = param;
    }

    public RetryCallback(String name, Object param, Class paramType, int[] delays, Callback<T> callback) {
        this(name, delays, callback);
        this.paramType = paramType;
        this.param = param;
    }

    @Override
    public void success(T t, Response response) {
        // -1 when no response is present.
        int responseCode = response != null ? response.getStatus() : -1;
        try {
            if (response != null && response.getBody() != null) {
                String content = CharStreams.toString(new InputStreamReader(response.getBody().in(), Charsets.UTF_8));
                ALog.logInfoWithDetail(responseCode + ": " + methodName, content);
            }
        } catch (IOException e) {
            ALog.logDebug(responseCode + ": " + methodName + " (error parsing response body)");
            e.printStackTrace();

        }

        // Cancels any retry still waiting, so the delegate does not receive a second result.
        handler.removeCallbacks(retryRunnable);
        delegate.success(t, response);
    }


    @Override
    public void failure(final RetrofitError error) {
        int code = -1;
        String url = "unknown";
        try {
            if (error != null && error.getResponse() != null) {
                code = error.getResponse().getStatus();
                if (error.getUrl() != null) url = error.getUrl();
            }

            // A 401 is reported to Crashlytics. As a 4xx status it is also forwarded below without
            // a retry.
            if (code == 401) {
                Crashlytics.logException(new AutomaticNetworkException("Fatal Error: Got 401 from ApiV3"));
                ALog.logInfo("Fatal Error: Got 401 from ApiV3 calling: " + url);
            }

            String errorMessage = "";
            if (error != null && error.getResponse() != null && error.getResponse().getBody() != null)
                errorMessage = (String) error.getBodyAs(String.class);

            if (attempt < delays.length) {
                ALog.logDebugWithDetail(code + ": Failed to " + methodName + ", retrying in " + delays[attempt] + ", attempts: " + attempt, errorMessage);
            }
            else {
                ALog.logDebugWithDetail(code + ": Failed to " + methodName + ", no longer retrying.", errorMessage);
                // Logged only when retries are used up, with param serialized to JSON.
                DebugActivity.logTagged("Server Error (" + code + "), click for request body", Utils.getGson().toJson(param));
            }
        } catch (Exception  e) {
            e.printStackTrace();
            Crashlytics.logException(e);
            ALog.logInfo("RetryCallback error: Couldn't log failure");
        }

        // Forwards the error without retrying when retries are used up, the status starts with 4,
        // or the host could not be resolved. With no response the code is -1, and the call is
        // retried. With mediumBackoff, failures at attempts 0 to 3 each wait 10 s, and the fifth
        // failure is forwarded.
        if (attempt >= delays.length || String.valueOf(code).startsWith("4") || ( error != null && error.getCause() instanceof UnknownHostException)) {
            delegate.failure(error);
            return;
        }

        retryRunnable = new Runnable() {
            @Override
            public void run() {
                retry(error);
            }
        };

        // Waits delays[attempt]; attempt goes up only after retry has reissued the call.
        handler.postDelayed(retryRunnable, delays[attempt]);
    }

    /**
     * Chooses the method overload by which of param and paramName are set and invokes it on the
     * current client. Passing this means the new outcome comes back to this wrapper.
     */
    private void retry(RetrofitError originalError) {
        try {
            Method method;
            if (param == null) {
                method = AutomaticApiV3.class.getDeclaredMethod(methodName, Callback.class);
            } else if (paramName == null) {
                method = AutomaticApiV3.class.getDeclaredMethod(methodName, paramType, Callback.class);
            } else {
                method = AutomaticApiV3.class.getDeclaredMethod(methodName, String.class, paramType, Callback.class);
            }
            method.setAccessible(true);
            if (param == null) {
                method.invoke(AutomaticClientInternal.client().apiV3(), this);
            } else if (paramName == null) {
                method.invoke(AutomaticClientInternal.client().apiV3(), param, this);
            } else {
                method.invoke(AutomaticClientInternal.client().apiV3(), paramName, param, this);
            }
            // Incremented after invoke returns; the reissued call's outcome arrives later through
            // success or failure.
            attempt += 1;
        } catch (Exception e) {
            // Any lookup or invocation failure stops retrying and reports the original error.
            abort(originalError, e);
        }
    }

    /**
     * Logs the retry exception, cancels any pending retry, and gives the delegate the error that
     * started the retry.
     */
    private void abort(RetrofitError originalError, Exception e) {
        e.printStackTrace();
        Crashlytics.logException(e);
        ALog.logDebug("Error: Retry exception; aborting network request");

        handler.removeCallbacks(retryRunnable);
        delegate.failure(originalError);
    }
}
