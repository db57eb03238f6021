/*
 * Shows a login dialog that checks a mobile number and password, sends them in one login request,
 * and then either stores the parsed user in the app and notifies the main activity or shows the
 * error as a toast. The mProgress field doubles as the in-flight flag: showLoading(true) creates
 * the progress dialog, showLoading(false) dismisses it and nulls the field, and cancelling that
 * dialog aborts the request through cancelLogin. Outside release builds a failed response is
 * rewritten into a test login before the result is checked.
 */
package com.pelvania.cctv5winter.fragments;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.pelvania.cctv5winter.App;
import com.pelvania.cctv5winter.MainActivity;
import com.pelvania.cctv5winter.R;
import com.pelvania.cctv5winter.helper.HttpHelper;
import com.pelvania.cctv5winter.helper.Parser;
import com.pelvania.cctv5winter.helper.Protocol;
import com.pelvania.cctv5winter.helper.Utils;
import com.pelvania.cctv5winter.model.User;
import com.ut.UT;

import java.net.HttpURLConnection;

public class LoginFragment extends DialogFragment implements HttpHelper.HttpListener, View.OnClickListener {
	private static final String TAG = "LoginFragment";
	/**
	 * Holds the latest login request so cancelLogin can cancel it; each login call replaces it.
	 */
	protected HttpHelper mHttpHelper;
	/**
	 * Non-null exactly while a request is shown as pending, which is what isLoading reports.
	 */
	private ProgressDialog mProgress;
	private View mBtnLogin, mBtnRegister;
	private EditText mEditName, mEditPwd;

	public static LoginFragment newInstance() {
		LoginFragment f = new LoginFragment();
		Bundle bundle = new Bundle();
		f.setArguments(bundle);

		return f;
	}

	@Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
		UT.Ext.commitEvent(123, TAG);
        Dialog dialog = new Dialog(getActivity(), R.style.MMTheme_DataSheet);
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_login, null, false);
        view.setMinimumWidth(10000);
        init(view);
        dialog.setContentView(view);

        return dialog;
    }

	/**
	 * Initializes the fragment state
	 *
	 * @param v
	 *            the view to initialize the state from
	 */
	private void init(View v) {
		mBtnLogin = v.findViewById(R.id.btn_login);
		mBtnRegister = v.findViewById(R.id.btn_register);
		mEditName = (EditText)v.findViewById(R.id.editTextName);
		mEditPwd = (EditText)v.findViewById(R.id.editTextPwd);
		// Dismisses and clears any progress dialog this instance still holds, so isLoading starts
		// out false.
		showLoading(false);
		mBtnLogin.setOnClickListener(this);
		mBtnRegister.setOnClickListener(this);
	}

	@Override
	public void onHttpFinished(String cmd, String json, int httpCode) {
		User user = new User();
		// parseUser fills the freshly created User from the response.
		Parser.ParsedResult value = Parser.parseUser(json, httpCode, user);
		// Must run before the success check so that, outside release builds, a failure can be
		// turned into a login with the test account.
		testData(value, user);
		if(value.isSuccess()) {
			UT.updateUserAccount(user.getUserName(), "Success");
			App.instance().setUser(user);
			MainActivity.instance().onUserLogined();
		} else {
			String message = value.getErrorMessage();
			Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
		}
		// Runs on both outcomes; clearing mProgress also lets the next tap on login send a new
		// request.
		showLoading(false);
	}

	private void testData(Parser.ParsedResult value, User user) {
		if(App.RELEASE)return;

		if(!value.isSuccess()) {
			String message = value.getErrorMessage();
			// Sets the result's code to HTTP OK and puts a test id and name on the same User that
			// onHttpFinished then stores. The toast shows the server's error plus a note naming
			// the test account.
			value.code = HttpURLConnection.HTTP_OK;
			user.setId("98798797");
			user.setName("小石头");
			message += "\n测试账号：<"+user.getName() +"> 登录";
			Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.btn_login:
			startLogin();
			break;
		case R.id.btn_register:
			startRegister();
			break;
		}
	}

	private void startRegister() {
		MainActivity.instance().showRegisterDialog();
	}

	private void startLogin() {
		// Checks run in order: valid mobile number, then non-empty password, then no request
		// already pending. Each failing check returns before anything is sent.
		String name = mEditName.getEditableText().toString();
		if(!User.isValidMobile(name)) {
			Toast.makeText(getActivity(), R.string.e_mobile, Toast.LENGTH_SHORT).show();
			return;
		}

		String pwd = mEditPwd.getEditableText().toString();
		if(pwd.equals("")) {
			Toast.makeText(getActivity(), R.string.e_pwd_empty, Toast.LENGTH_SHORT).show();
			return;
		}

		// A repeated tap while a request is pending returns here, so no second request is sent.
		if(isLoading())return;
		UT.updateUserAccount(name, "Try");
		// The keyboard is hidden from whichever of the two fields has focus; if neither has focus,
		// the keyboard is left alone.
		EditText focus = null;
		if(mEditName.isFocused())focus = mEditName;
		else if(mEditPwd.isFocused())focus = mEditPwd;
		if(focus != null) {
			Utils.hideSoftKeyboard(getActivity(), focus);
		}
		showLoading(true);
		login(name, pwd);
	}

	private boolean isLoading() {
		return mProgress != null;
	}

	protected void cancelLogin() {
		showLoading(false);
		if (mHttpHelper != null) {
			mHttpHelper.cancel(true);
		}
	}
	
	/**
	 * Creates a new helper for each attempt. Protocol builds the request URL from the name and
	 * password.
	 */
	private void login(String name, String pwd) {
		String cmd = "login";
		mHttpHelper = new HttpHelper(cmd, this, null, null);
		String url = Protocol.genUserLogin(name, pwd);
		mHttpHelper.request(url);
	}

	public void showLoading(boolean show) {
		if (show) {
			// The dialog is indeterminate and cancelable, so pressing back cancels it and runs
			// mCancelListener. Its content is then replaced with the loading layout.
			mProgress = ProgressDialog.show(getActivity(), null, null, true, true, mCancelListener);
			mProgress.setContentView(R.layout.list_loading);

		} else {
			// When nothing is shown this does nothing, so repeated calls with false are harmless.
			if(mProgress != null) {
				mProgress.dismiss();
				mProgress = null;
			}
		}
	}

	/**
	 * Cancels the login when the progress dialog is cancelled
	 */
	private DialogInterface.OnCancelListener mCancelListener = new DialogInterface.OnCancelListener() {
		@Override
		public void onCancel(DialogInterface dialog) {
			cancelLogin();
		}
	};
}
