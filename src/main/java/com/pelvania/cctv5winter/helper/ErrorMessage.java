/*
 * Maps numeric result codes to Chinese messages for the user through one switch, and defines the
 * codes as constants. Codes with no case, such as E_VCODE_IDENTICAL (415) or E_UNKNOWN (999), fall
 * back to the unknown-error text followed by the number, so 415 gives "未知错误 415".
 */
package com.pelvania.cctv5winter.helper;

public class ErrorMessage {
	public static String getErrorMessage(int error_code) {
		String str = "未知错误 " + error_code;

		switch (error_code) {
		// 200 maps to a success text, so callers can pass any result code here without checking it
		// first.
		case E_OK:
			str = "成功";
			break;
		case E_ACCESS: // 404
			str = "访问失败";
			break;
		case E_USER_EXPIRED: // 420
			str = "用户名已过期";
			break;

		case E_USER_OR_PWD_FAIL:
			str = "用户名或密码错误";
			break;

		case E_MOBILE_FORMAT:
			str = "手机号码格式错误";
			break;
		// 411 is a notice that the code was sent rather than an error, yet it is looked up here
		// like the others.
		case CODE_HAS_BEEN_SENT:
			str = "手机验证码已发送，请查收!";
			break;
		case E_PASSWORD_DIGIT:
			str = "密码为6-20位字母、数字、下划线组成";
			break;
		case E_VCODE_FORMAT:
			str = "手机验证码必须为6位数字";
			break;
		case E_USER_EXISTS:
			str = "用户名已存在";
			break;
		case E_ADD_USER:
			str = "添加用户失败";
			break;
		case E_VCODE_FAIL:
			str = "你申请的手机验证码已失效，请重新申请!";
			break;
		case E_MOBILE_NOT:
			str = "用户名不存在";
			break;
		case E_CHANGE_PASSWORD:
			str = "找回密码失败";
			break;

		// 423 and 425 share the same message.
		case E_ANSWER_ERROR:
			str = "很遗憾，您的答案不正确，下次再努力！";
			break;
		case E_ANSWER_FAIL:
			str = "很遗憾，您的答案不正确，下次再努力！";
			break;

		case E_CHANGE_NICKNAME_FAIL:
			str = "修改昵称失败";
			break;
		case E_ANSWERED:
			str = "您已经答过此题，不能重复答题";
			break;
		case E_LOTTERY_FAIL:
			str = "很遗憾，没有中奖";
			break;
		case E_LOTTERY_AGAIN:
			str = "您获得了再来一次的机会，加油，惊喜等着您！";
			break;

		case E_CURRENT_NO_ANSWER:
			str = "今天无答题";
			break;
		// 800 has its own case, separate from 426, although both report a wrong username or
		// password.
		case E_USER_PWD:
			str = "用户名或者密码错误";
			break;

		case E_INVALID_PARAM:
			str = "参数错误";
			break;
		case E_INVALID_SIGN:
			str = "签名错误";
			break;
		// FilePoster.post returns -1 after an exception and -2 after a cancel, so its results map
		// to the unreachable-server and network-error texts. -3 shares the -2 text.
		case -3:
		case -2:
			str = "网络错误";
			break;

		case -1:
			str = "无法访问服务器";
			break;

		case E_VERSION_EXPIRED:
			str = "版本过旧，请下载新版本";
			break;
		case E_INVALID_JSON:
			str = "返回数据格式错误";
			break;

		}

		return str;
	}

	// ========================= RETURN CODES ====================================
	public static final int E_OK = 200; // 成功
	/**
	 * These static finals are compile-time constants, which the switch cases need, so declaring
	 * them after getErrorMessage changes nothing.
	 */
	public static final int E_ACCESS = 404; // 访问失败
	// 410 手机号码格式错误
	public static final int E_MOBILE_FORMAT = 410;
	// 411 手机验证码已发送，请查收
	public static final int CODE_HAS_BEEN_SENT = 411;
	// 412 密码格式错误
	public static final int E_PASSWORD_DIGIT = 412;
	// 413 手机验证码为6为数字
	public static final int E_VCODE_FORMAT = 413;
	// 414 手机验证码失效
	public static final int E_VCODE_FAIL = 414;
	// 415 验证码与原验证码相同
	public static final int E_VCODE_IDENTICAL = 415;
	// 416 用户名已存在
	public static final int E_USER_EXISTS = 416;
	// 417 添加用户失败
	public static final int E_ADD_USER = 417;
	// 418 用户名不存在
	public static final int E_MOBILE_NOT = 418;
	// 419 找回密码失败
	public static final int E_CHANGE_PASSWORD = 419;
	// 420 用户名已过期
	public static final int E_USER_EXPIRED = 420;
	// 422 更新头像失败
	public static final int E_USER_PHOTO_UPDATE_FAIL = 422;
	// 423 回答失败
	public static final int E_ANSWER_ERROR = 423;
	// 424 修改呢称失败
	public static final int E_CHANGE_NICKNAME_FAIL = 424;
	// 425 回答失败
	public static final int E_ANSWER_FAIL = 425;
	// 426 用户名或者密码错误
	public static final int E_USER_OR_PWD_FAIL = 426;
	// 427 没中奖
	public static final int E_LOTTERY_FAIL = 427;
	// 428 再来一次
	public static final int E_LOTTERY_AGAIN = 428;
	// 429 您已经答过此题，不能重复答题
	public static final int E_ANSWERED = 429;

	// 430 无此题
	public static final int E_CURRENT_NO_ANSWER = 430;
	// 409 密钥已经过期
	public static final int E_KEY_EXPIRED = 409;
	// 432 您已提交竞猜，请等待结果
	public static final int E_GUESS_WAITING = 432;

	// 800 用户名或者密码错误
	public static final int E_USER_PWD = 800;
	// 参数错误
	public static final int E_INVALID_PARAM = 801;
	// 签名错误
	public static final int E_INVALID_SIGN = 802;
	// 登录签名错误
	public static final int E_INVALID_SIGN_IN = 803;

	// 999 处理失败
	public static final int E_UNKNOWN = 999;

	// 版本过旧，请下载新版本
	public static final int E_VERSION_EXPIRED = 901;
	// 返回数据格式错误
	public static final int E_INVALID_JSON = 902;
}
