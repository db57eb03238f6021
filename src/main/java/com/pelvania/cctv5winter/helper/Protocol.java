/*
 * Builds the GET request URLs for every server command the app uses. Each public builder starts
 * from cmd, which puts the api_url resource and the encoded command name together, then adds
 * "&name=value" pairs through param. Builders for per-user requests also call userParam, which
 * reads the current user from the App instance on each call. For example, genPageUrl("x", 2, 20)
 * gives the base URL followed by "?cmd=x&page=2&pagesize=20".
 */
package com.pelvania.cctv5winter.helper;

import com.pelvania.cctv5winter.App;
import com.pelvania.cctv5winter.R;
import com.pelvania.cctv5winter.model.User;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Builds the GET URLs of the server API on the base URL in the api_url string. Values are
 * URL-encoded; a null value leaves its parameter out.
 */
public class Protocol {

	/**
	 * With a null id and a null type the result is only the base URL and "?cmd=…".
	 */
	public static String genGetApiUrl(String cmd, String id, String type) {
		return cmd(cmd) + param("id", id) + param("type", type);
	}

	public static String genPageUrl(String cmd, int page, int pageSize) {
		return cmd(cmd) + param("page", "" + page) + param("pagesize", "" + pageSize);
	}

	public static String genGetEPG(String date) {
		return cmd("getepg") + param("date", date);
	}

	/**
	 * Adds "&userid=…" only while a user is logged in, so logged-out calls send no userid.
	 */
	public static String genUserApiUrl(String cmd, String id, String type) {
		return genGetApiUrl(cmd, id, type) + userParam();
	}

	public static String genUserLogin(String mobile, String pwd) {
		return cmd("login") + param("mobile", mobile) + param("pwd", pwd);
	}

	public static String genUserSignupCode(String mobile) {
		return cmd("regcode") + param("mobile", mobile);
	}

	public static String genUserSignup(String mobile, String code, String pwd) {
		return cmd("signup") + param("mobile", mobile) + param("code", code) + param("pwd", pwd);
	}

	public static String genApiDayevent() {
		return cmd("getguess") + userParam();
	}

	public static String genApiDayeventResult(String questionId, String optionId) {
		return cmd("getguessresult") + param("id", questionId) + param("option", optionId) + userParam();
	}

	public static String genUserPrize() {
		return cmd("getprize") + userParam();
	}

	/**
	 * pageSize 0 asks for the server's default page size.
	 */
	public static String genUserFinished(int page, int pageSize) {
		// page and pageSize are always sent, because "" + int is never null.
		return genPageUrl("getcompletion", page, pageSize) + userParam();
	}

	/**
	 * The gift page is HTML, not JSON.
	 */
	public static String genUserGift(String dcode) {
		return cmd("gift") + param("code", dcode);
	}

	/**
	 * The resource is read again on every call, so the App instance must exist before any URL is
	 * built.
	 */
	private static String cmd(String cmd) {
		return App.instance().getString(R.string.api_url) + "?cmd=" + encode(cmd);
	}

	/**
	 * Returns "" when no user is logged in, because param drops null values.
	 */
	private static String userParam() {
		User user = App.instance().getCurrentUser();
		return param("userid", user == null ? null : user.getId());
	}

	private static String param(String name, String value) {
		if (value == null) {
			return "";
		}
		return "&" + name + "=" + encode(value);
	}

	/**
	 * URLEncoder turns spaces into "+" and other reserved characters into %XX. Java always
	 * supports UTF-8, so the catch is never reached in practice.
	 */
	private static String encode(String value) {
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}
}
