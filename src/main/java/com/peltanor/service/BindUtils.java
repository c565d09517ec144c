/*
 * Stores OAuth tokens granted to clients. saveToken writes each token as Gson JSON into the
 * private TOKEN_STORE preferences, keyed by client ID, and caches its scopes in memory keyed by
 * that same JSON. isTokenValid and removeToken take a bare access-token string: they search the
 * memory cache first, then decode every stored preference value. getScopes instead reads one
 * preference by key. Also builds the ping intent and maps message-type codes to names.
 */
package com.peltanor.service;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.peltanor.AutomaticApplication;
import com.peltanor.net.NetUtils;
import com.peltanor.net.ResponsesPublic;
import com.peltanor.util.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BindUtils
{
	// serialized token -> list of scopes approved, kept in memory
	private static Map<String, String[]>	tokenScopes	= new HashMap<>();
	
	protected static Intent createPingIntent()
	{
		Intent pingIntent = new Intent();
		pingIntent.setAction("com.peltanor.ACTION_PING");
		
		return pingIntent;
	}
	
	/**
	 * A second save under the same client ID overwrites the preference entry, but the old JSON key
	 * stays in tokenScopes, because that map is keyed by the whole serialized token.
	 */
	protected static synchronized void saveToken(String clientID, ResponsesPublic.OAuthResponse token)
	{
		final SharedPreferences preferences = AutomaticApplication.getAppContext().getSharedPreferences("TOKEN_STORE", Context.MODE_PRIVATE);
		preferences.edit().putString(clientID, Utils.getGson().toJson(token)).apply();
		tokenScopes.put(Utils.getGson().toJson(token), token.getScopeArray());
	}
	
	/**
	 * The first cached entry whose access token matches decides the result, whether or not that
	 * token is expired; only when no cached entry matches does it scan the stored values,
	 * returning true on the first unexpired match.
	 */
	protected static boolean isTokenValid(String token)
	{
		if (tokenScopes.size() > 0)
		{
			for (String k : tokenScopes.keySet())
			{
				if (matchesToken(k, token))
				{
					return !NetUtils.isTokenExpired(Utils.getGson().fromJson(k, ResponsesPublic.OAuthResponse.class));
				}
			}
		}
		
		final SharedPreferences preferences = AutomaticApplication.getAppContext().getSharedPreferences("TOKEN_STORE", Context.MODE_PRIVATE);
		Collection<?> allValues = preferences.getAll().values();
		for (Object val : allValues)
		{
			ResponsesPublic.OAuthResponse front = Utils.getGson().fromJson((String) val, ResponsesPublic.OAuthResponse.class);
			if (front != null && front.access_token != null)
			{
				if (front.access_token.equals(token) && !NetUtils.isTokenExpired(front))
					return true;
			}
			else
			{
				continue;
			}
		}
		return false;
	}
	
	/**
	 * The argument is used directly as the preference key, the same key saveToken writes under; a
	 * missing entry, or one without an access token or scope, yields an empty mutable list.
	 */
	protected static List<String> getScopes(String token)
	{
		final SharedPreferences preferences = AutomaticApplication.getAppContext().getSharedPreferences("TOKEN_STORE", Context.MODE_PRIVATE);
		String s = preferences.getString(token, null);
		ResponsesPublic.OAuthResponse oAuthResponse = Utils.getGson().fromJson(s, ResponsesPublic.OAuthResponse.class);
		if (oAuthResponse != null && oAuthResponse.access_token != null && oAuthResponse.scope != null) return Arrays.asList(oAuthResponse.getScopeArray());
		return new ArrayList<>();
	}
	
	/**
	 * Matching keys are collected first and removed after the loop, because removing from a
	 * HashMap while iterating its keySet throws ConcurrentModificationException.
	 */
	public static synchronized void removeToken(String token)
	{
		List<String> keysToRemove = new ArrayList<>();
		if (tokenScopes.size() > 0)
		{
			for (String k : tokenScopes.keySet())
			{
				if (matchesToken(k, token))
					keysToRemove.add(k);
			}
		}
		for (String s : keysToRemove)
			tokenScopes.remove(s);
		// Every stored entry whose access token matches is removed, so a token saved under several
		// client IDs is dropped from all of them.
		final SharedPreferences preferences = AutomaticApplication.getAppContext().getSharedPreferences("TOKEN_STORE", Context.MODE_PRIVATE);
		Map<String, ?> allEntries = preferences.getAll();
		for (Map.Entry<String, ?> entry : allEntries.entrySet())
		{
			ResponsesPublic.OAuthResponse front = Utils.getGson().fromJson((String) entry.getValue(), ResponsesPublic.OAuthResponse.class);
			if (front != null && front.access_token != null && front.access_token.equals(token))
				preferences.edit().remove(entry.getKey()).apply();
		}
	}

	/**
	 * Decodes the cached JSON on every call; a null token never matches, since equals(null) is
	 * false.
	 */
	private static boolean matchesToken(String serialized, String token)
	{
		ResponsesPublic.OAuthResponse response = Utils.getGson().fromJson(serialized, ResponsesPublic.OAuthResponse.class);
		return response != null && response.access_token != null && response.access_token.equals(token);
	}

	/**
	 * Codes outside -1 and 1 to 13, including 0, return null, while -1 returns the literal text
	 * "null".
	 */
	public static String messageTypeName(int type)
	{
		switch (type)
		{
			case -1: return "null";
			case 1: return "MSG_AUTH_REQUEST";
			case 2: return "MSG_AUTH_RESPONSE";
			case 3: return "MSG_HANDSHAKE";
			case 4: return "MSG_UNAUTHORIZED";
			case 5: return "MSG_DISCONNECT";
			case 6: return "MSG_LOGOUT";
			case 7: return "MSG_IGNITION_EVENT";
			case 8: return "MSG_HARD_EVENT";
			case 9: return "MSG_TRIP_FINISHED";
			case 10: return "MSG_LOCATION_CHANGED";
			case 11: return "MSG_MIL_EVENT";
			case 12: return "MSG_STATE";
			case 13: return "MSG_CONNECTED_ADAPTER_INFO";
			default: return null;
		}
	}
}
