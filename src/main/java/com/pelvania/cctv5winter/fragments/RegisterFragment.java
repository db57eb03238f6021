/*
 * Runs a registration dialog where the user enters a mobile number, password and SMS code. Tapping
 * send-code validates the number and checks a 60-second gap stored in preferences. It then
 * requests "regcode" and starts a one-second countdown, driven by MsgHandler messages, that
 * rewrites the send-code label. Tapping register validates all three fields and requests "signup".
 * Both requests share mHttpHelper and the progress dialog, whose presence serves as the loading
 * flag. onHttpFinished tells them apart by cmd. A successful signup stores the user in App,
 * dismisses the dialog and notifies MainActivity. Cancelling the progress dialog cancels the
 * current request.
 */
package com.pelvania.cctv5winter.fragments;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvania.cctv5winter.App;
import com.pelvania.cctv5winter.MainActivity;
import com.pelvania.cctv5winter.R;
import com.pelvania.cctv5winter.helper.ErrorMessage;
import com.pelvania.cctv5winter.helper.HttpHelper;
import com.pelvania.cctv5winter.helper.MsgHandler;
import com.pelvania.cctv5winter.helper.Parser;
import com.pelvania.cctv5winter.helper.Protocol;
import com.pelvania.cctv5winter.helper.Utils;
import com.pelvania.cctv5winter.model.User;
import com.ut.UT;

import java.net.HttpURLConnection;

public class RegisterFragment extends DialogFragment 
	implements HttpHelper.HttpListener, View.OnClickListener, MsgHandler.MsgListener {

	private static final String TAG = "register";
	/**
	 * The `what` code of countdown tick messages. stopTimer removes pending ticks by this code.
	 */
	private static final int MSG_CODE = 1;
	
	private EditText mEditName;
	private EditText mEditPwd;
	private EditText mEditCode;
	private View mBtnRegister;
	private ProgressDialog mProgress;
	private String mName;
	private TextView mTextSendCode;

	/**
	 * Runs when the user backs out of the progress dialog, which showLoading creates as
	 * cancelable.
	 */
	private DialogInterface.OnCancelListener mCancelListener = 
	        new DialogInterface.OnCancelListener() {

	            @Override
	            public void onCancel(DialogInterface dialog) {
	                cancelRequest();
	            }
	        };
	        
    /**
     * Only the most recent request can be cancelled, because each send or register call overwrites
     * mHttpHelper.
     */
    protected void cancelRequest() {
        if(mHttpHelper != null) {
            mHttpHelper.cancel(true);
        }
        showLoading(false);
    }	        

	protected HttpHelper mHttpHelper;
	
	/**
	 * Countdown in seconds shown on the send-code label; it matches CODE_INTERVAL, which is in
	 * milliseconds (60 × 1000).
	 */
	private static final int DEFAULT_REMAIN =  60;
	/**
	 * Delivers the delayed tick messages to handleMessage below.
	 */
	private MsgHandler mHandler = new MsgHandler(this);
	private int mTimeRemain = DEFAULT_REMAIN;
	
    /**
     * Minimum gap in milliseconds between two code requests. It is checked against the time saved
     * under KEY_CODE_SENT, which is stored through Utils preferences and so outlives this dialog
     * instance.
     */
    public static final int CODE_INTERVAL = 60 * 1000;
    public static final String KEY_CODE_SENT = "key_code_sent";        

	
	public static RegisterFragment newInstance() {
		final RegisterFragment f = new RegisterFragment();
		final Bundle args = new Bundle();
		f.setArguments(args);
		return f;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		UT.Ext.commitEvent(123, TAG);
		// Uses the app's sheet-style dialog theme with the layout from init as its whole content
		// and no title.
		Dialog dialog = new Dialog(getActivity(), R.style.MMTheme_DataSheet);
		View v = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_register, null, false);
		init(v);
		dialog.setTitle(null);
		dialog.setContentView(v);
		dialog.show();
		return dialog;
	}
	
	private void init(View view) {
		mBtnRegister = view.findViewById(R.id.btn_register);
		mEditName = (EditText) view.findViewById(R.id.editTextName);
		mEditPwd = (EditText) view.findViewById(R.id.editTextPwd);
		mEditCode = (EditText) view.findViewById(R.id.editTextCode);
		// The send-code view is both a click target and the countdown label.
		View v = view.findViewById(R.id.text_sendcode);
		v.setOnClickListener(this);
		mTextSendCode = (TextView) v;
		v = view.findViewById(R.id.text_agreement);
		v.setOnClickListener(this);
		
		showLoading(false);
		mBtnRegister.setOnClickListener(this);
	}
	
	
	@Override
	public void onHttpFinished(String cmd, String json, int errCode) {
	    // The regcode reply only produces a toast. The countdown and the saved timestamp were set
	    // before sending, so they stay in force even when sending failed.
	    if(cmd == "regcode") {
	        final Parser.ParsedResult value = Parser.parseCode(json, errCode);
	        if(value.isSuccess()) {
	            Toast.makeText(getActivity(), R.string.sms_code_sended, Toast.LENGTH_LONG).show();
	        } else {
                final String message = ErrorMessage.getErrorMessage(value.code);
                Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
	        }
	    } else if(cmd == "signup") {
			final User user = new User();
			final Parser.ParsedResult value = Parser.parseUser(json, errCode, user);
			// In non-release builds a failed signup is turned into success here.
			testData(value, user);
			if(value.isSuccess()) {
			    // The stored user name is the number captured in startRegister, not a value from
			    // the response.
			    user.setUserName(mName);
			    UT.userRegister(mName, "success");
				App.instance().setUser(user);
				// dismiss also stops the countdown before MainActivity is told that a user is
				// logged in.
				dismiss();
				MainActivity.instance().onUserLogined();
			} else {
				String message = ErrorMessage.getErrorMessage(value.code);
				Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
			}
	    }
		// The progress dialog is closed for both commands, on success and on failure alike.
		showLoading(false);
	}
	
	/**
	 * Applies only when App.RELEASE is false and the parse failed. It forces the code to HTTP_OK
	 * and fills the user with a fixed id and name.
	 */
	private void testData(Parser.ParsedResult value, User user) {
		if(!App.RELEASE) {
			if(!value.isSuccess()) {
				value.code = HttpURLConnection.HTTP_OK;
				user.setId("98798797");
				user.setName("小石头");
			}
		}
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.btn_register:
		    startRegister();
		    break;
		case R.id.text_sendcode:
		    startSendCode();
		    break;
		case R.id.text_agreement:
		    showAgreement();
		    break;
		}
	}

	private void startSendCode() {
	    String name = mEditName.getEditableText().toString();
        if(!User.isValidMobile(name)) {
            Toast.makeText(getActivity(), R.string.e_mobile, Toast.LENGTH_SHORT).show();
            return;
        }
        
        // Example: a code sent at time t blocks another one until t + 60 s. A tap at t + 59 s
        // shows the too-fast toast, and a tap at t + 61 s proceeds. A tap while a request is in
        // flight does nothing.
        long lastSent = Utils.getPrefLong(getActivity(), KEY_CODE_SENT);
        long now = System.currentTimeMillis();
        if(now - lastSent > CODE_INTERVAL) {
            if(!isLoading()) {
                // The timestamp and countdown are set before the request, so a request that fails
                // still counts toward the interval.
                Utils.savePref(getActivity(), KEY_CODE_SENT, now);
                mTimeRemain = DEFAULT_REMAIN;
                startTimer();
                showLoading(true);
                sendCode(name);
            }
	        
        } else {
            Toast.makeText(getActivity(), R.string.e_too_fast, Toast.LENGTH_SHORT).show();
        }
	}
	
	private void startTimer() {
	    // Schedules one tick a second from now. handleMessage schedules the next one.
	    mHandler.sendMessageDelayed(Message.obtain(mHandler, MSG_CODE), 1000L);
	}
	
	private void stopTimer() {
	    mHandler.removeMessages(MSG_CODE);
	}
	
	private void sendCode(String mobile) {
	    final String cmd = "regcode";
	    mHttpHelper = new HttpHelper(cmd, this, null, null);
	    final String url = Protocol.genUserSignupCode(mobile);
	    mHttpHelper.request(url);
	}
	
	
	@Override
	public void dismiss() {
	    // Removing pending ticks keeps handleMessage from touching the label after the dialog goes
	    // away.
	    stopTimer();
	    super.dismiss();
	}

    private void showAgreement() {
        MainActivity.instance().showAgreement();
    }

    private void startRegister() {
		String name = mEditName.getEditableText().toString();
		
		// mName is set before validation, so it always holds the last attempted number, even when
		// that number is invalid.
		mName = name;
		if(!User.isValidMobile(name)) {
			Toast.makeText(getActivity(), R.string.e_mobile, Toast.LENGTH_SHORT).show();
			return;
		}
		String pwd = mEditPwd.getEditableText().toString();
		
		// The password is only checked for being non-empty.
		if(pwd.equals("")) {
			Toast.makeText(getActivity(), R.string.e_pwd_empty, Toast.LENGTH_SHORT).show();
			mEditPwd.requestFocus();
			return;
		}
		String code = mEditCode.getEditableText().toString();
		
		if(code.equals("")) {
			Toast.makeText(getActivity(), R.string.e_name_pwd_empty, Toast.LENGTH_SHORT).show();
			mEditCode.requestFocus();
		} else {
			if(!isLoading()) {
			    // Finds whichever field has focus so the soft keyboard can be hidden from it. If
			    // no field is focused, null is passed.
			    EditText focusView = null;
			    if(mEditName.isFocused()) {
			        focusView = mEditName;
			    } else if(mEditPwd.isFocused()) {
	                focusView = mEditPwd;
			    } else if(mEditCode.isFocused()) {
                    focusView = mEditCode;
			    }
			    Utils.hideSoftKeyboard(getActivity(), focusView);
				showLoading(true);
				register(name, pwd, code);
			}
		}
	}
	
	private boolean isLoading() {
		// A non-null progress dialog means a request is in flight. showLoading(false) clears it.
		return mProgress != null;
	}
	
	private void register(String name, String pwd, String code) {
	    final String cmd = "signup";
	    mHttpHelper = new HttpHelper(cmd, this, null, null);
	    final String url = Protocol.genUserSignup(name, code, pwd);
		mHttpHelper.request(url);
	}
	
	public void showLoading(boolean loading) {
		if(loading) {
			// The dialog is indeterminate and cancelable, with mCancelListener attached, and its
			// content is replaced by the list_loading layout.
			mProgress = ProgressDialog.show(getActivity(), null, null, true, true, mCancelListener);
			mProgress.setContentView(R.layout.list_loading);
		} else {
			if(mProgress != null) {
				mProgress.dismiss();
				mProgress = null;
			}
		}
	}
	
	@Override
	public void handleMessage(Message msg) {
	    // Each tick decrements first. Starting from 60, the first tick after one second shows
	    // "59". The tick that reaches 0 restores the send_code text and schedules no further tick.
	    mTimeRemain --;
	    if(mTimeRemain <= 0) {
	        mTextSendCode.setText(R.string.send_code);
	    } else {
	        // Ticks stop being rescheduled once isFinishing reports true.
	        if(!isFinishing()) {
	            mTextSendCode.setText("" + mTimeRemain);
	            startTimer();
	        }
	    }
	}
	
	   /**
	    * Counts the fragment as finishing when it no longer shows itself as a dialog.
	    */
	   @Override
	    public boolean isFinishing() {
	        return !super.getShowsDialog();
	    }	
}
