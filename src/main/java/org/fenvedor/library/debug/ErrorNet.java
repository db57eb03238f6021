/*
 * Negative error codes, kept apart from the positive HTTP status codes that the same methods
 * return.
 */
package org.fenvedor.library.debug;

/**
 * 网络错误定义
 */
public class ErrorNet {
	/**
	 * 网络无法连接，或返回码不正常,返回各自的异常对象中得字串获得详细信息
	 */
	public static final int E_CONNECT = -1;
	public static final int E_CLIENT_PROTOCOL = -2;
	public static final int E_IOEXCEPTION = -3;
}
