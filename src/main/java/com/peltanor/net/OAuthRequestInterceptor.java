/*
 * Retries an HTTP call at most once after a 401, using the access token held by an OAuthHandler,
 * which it refreshes if that token has expired. Each request proceeds normally, and only a 401
 * makes the thread wait on a fair lock, so concurrent 401s are handled one at a time in arrival
 * order. A thread that gets the lock after another thread's refresh finds the stored token
 * unexpired and resends with the current token instead of refreshing again. The handler stores the
 * token, performs the refresh and is told through onRefreshFailed when no refresh is possible.
 */
package com.peltanor.net;

import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

public class OAuthRequestInterceptor implements Interceptor {
	/**
	 * Fair mode grants the lock to waiting threads in the order they asked for it.
	 */
	private final ReentrantLock lock = new ReentrantLock(true);
	private OAuthHandler oAuthHandler;
	private LogInterface logInterface;

	/**
	 * Leaves logInterface null, which makes both logging helpers do nothing.
	 */
	public OAuthRequestInterceptor(OAuthHandler oAuthHandler) {
		this.oAuthHandler = oAuthHandler;
	}

	public OAuthRequestInterceptor(OAuthHandler oAuthHandler, LogInterface logInterface) {
		this.oAuthHandler = oAuthHandler;
		this.logInterface = logInterface;
	}

	@Override
	public Response intercept(Chain chain) throws IOException {
		Request request = chain.request();
		Response response = chain.proceed(request);

		// The refresh request itself runs through this interceptor on the thread that holds the
		// lock. refreshToken takes only a 401 as a refused refresh (any other status counts as
		// refreshed), so the OAuth server refuses with 401, and that 401 goes back to refreshToken
		// as is instead of starting another refresh.
		if (null != response && response.code() == 401 && !lock.isHeldByCurrentThread()) {
			logDebug("OAuth: Warning: Got 401 from OAuth-based network request: " + request.toString());
			boolean locked = false;
			if (!lock.isHeldByCurrentThread()) {
				try {
					logDebug("OAuth: Locking thread!");
					// Waits at most two minutes. A timeout or an interrupt leaves locked false,
					// and the original 401 response is returned.
					locked = lock.tryLock(2, TimeUnit.MINUTES);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			if (!locked) {
				return response;
			}

			// The lock is released in finally only along this path, because the early return above
			// happens before the lock was taken.
			try {
				logDebug("OAuth: Unlocked thread!");
				final ResponsesPublic.OAuthResponse oAuthResponse = oAuthHandler.getToken();
				if (null != oAuthResponse && null != oAuthResponse.refresh_token) {
					if(NetUtils.isTokenExpired(oAuthResponse)) {
						logDebug("OAuth: Token had expired, attempting to refresh");
						if (oAuthHandler.refreshToken(oAuthResponse)) {
							logDebug("OAuth: Success! Got new OAuth token back!");
							// The retry swaps in the token that refreshToken just stored, read
							// again from the handler. The old response body is closed before the
							// call proceeds again, and the retried response is returned as is,
							// even if it is another 401.
							request = request.newBuilder()
									.removeHeader("Authorization")
									.addHeader("Authorization", "bearer " + oAuthHandler.getToken().access_token)
									.build();
							response.body().close();
							response = chain.proceed(request);
						} else {
							logDebug("OAuth: Error: Request to refresh OAuth token failed");
							logException("OAuth Error: Request to refresh OAuth token failed");
							oAuthHandler.onRefreshFailed();
						}
					} else {
						logDebug("Token wasn't expired; not refreshing");
						// Gets here when another thread already refreshed while this one waited.
						// The request is resent only if the header it carried does not end with
						// the current token, so a stale header is replaced, while a 401 for the
						// current token is returned unchanged.
						String sent = request.header("Authorization");
						if (sent != null && oAuthResponse.access_token != null
								&& !sent.endsWith(" " + oAuthResponse.access_token)) {
							request = request.newBuilder()
									.removeHeader("Authorization")
									.addHeader("Authorization", "bearer " + oAuthResponse.access_token)
									.build();
							response.body().close();
							response = chain.proceed(request);
						}
					}
				} else {
					// With no stored token or no refresh token there is nothing to refresh with,
					// so the handler is told at once.
					logDebug("OAuth: Fatal error: Failed to find valid refresh_token.  Calling onRefreshFailed()");
					oAuthHandler.onRefreshFailed();
				}
			} finally {
				lock.unlock();
				logDebug("OAuth: Unlocked RequestInterceptor; everything should be back to normal.");
			}
		}

		return response;
	}

	private void logDebug(String message) {
		if (logInterface != null) {
			logInterface.logDebug(message);
		}
	}
	
	private void logException(String message) {
		if (logInterface != null) {
			logInterface.logException(message);
		}		
	}
}
