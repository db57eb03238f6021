/*
 * Shows a dialog with three selectable icons and sets the chosen one as the current user's photo
 * on the server. A tap on an icon maps it to a number from 1 to 3, opens a cancelable progress
 * dialog and sends a changeuserphoto request through HttpHelper, with this fragment as the
 * listener. The reply is parsed against the current user. On success the photo in MainActivity is
 * refreshed and the dialog closes; on failure the server's message is shown. Canceling the
 * progress dialog, or destroying the view, cancels the pending request and closes the progress
 * dialog.
 */
package com.pelvania.cctv5winter.fragments;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

import com.pelvania.cctv5winter.App;
import com.pelvania.cctv5winter.MainActivity;
import com.pelvania.cctv5winter.R;
import com.pelvania.cctv5winter.helper.HttpHelper;
import com.pelvania.cctv5winter.helper.Parser;
import com.pelvania.cctv5winter.helper.Protocol;
import com.pelvania.cctv5winter.model.User;

public class UserFaceFragment extends DialogFragment implements HttpHelper.HttpListener, android.view.View.OnClickListener {
    /**
     * Holds the progress dialog while a request runs, and is null when none is shown.
     */
    private ProgressDialog mProgress;
    private View mbtnCancel;
    
    /**
     * Holds the latest photo request so that cancelChangePhoto can stop it while it is still
     * pending.
     */
    protected HttpHelper mHttpHelper;
    
    
    /**
     * Passed to ProgressDialog.show as the cancel listener of a cancelable dialog, so backing out
     * of the progress dialog also cancels the request.
     */
    private DialogInterface.OnCancelListener mCancelListener = new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
            cancelChangePhoto();
        }
    };
    
    public static UserFaceFragment newInstance() {
        UserFaceFragment f = new UserFaceFragment();
        
        Bundle args = new Bundle();
        f.setArguments(args);
        
        return f;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity(), R.style.MMTheme_DataSheet);
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_user_icon, null, false);
        view.setMinimumWidth(10000);
        
        init(view);
        
        dialog.setContentView(view);

        return dialog;
    }

    private void init(View v) {
        // The btn_ok view acts as the cancel button; onClick only dismisses the dialog for it.
        mbtnCancel = v.findViewById(R.id.btn_ok);
        View image = v.findViewById(R.id.imageView1);
        image.setOnClickListener(this);
        v.findViewById(R.id.imageView2).setOnClickListener(this);
        v.findViewById(R.id.imageView3).setOnClickListener(this);

        showLoading(false);
        
        mbtnCancel.setOnClickListener(this);
    }



    @Override
    public void onDestroyView() {
        // A request still pending when the dialog goes away is dropped with its progress dialog.
        cancelChangePhoto();
        super.onDestroyView();
    }

    @Override
    public void onHttpFinished(String cmd, String json, int code) {
        // Parser.parseUserPhoto is handed the current user object together with the reply and its
        // code.
        User user = App.instance().getCurrentUser();
        Parser.ParsedResult value = Parser.parseUserPhoto(json, code, user);
        
        if (value.isSuccess()) {
            MainActivity.instance().updateUserPhoto();
            dismiss();
        } else {
            String message = value.getErrorMessage();
            
            Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
        }
        // Runs on both paths, so the progress dialog closes once any reply arrives.
        showLoading(false);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_ok) {
            dismiss();
            return;
        }
        
        // Example: a tap on imageView2 gives icon 2, which is sent as the id "2". Any other view
        // id returns without sending a request.
        int icon = 0;
        switch (v.getId()) {
        case R.id.imageView1:
            icon = 1;
            break;
        case R.id.imageView2:
            icon = 2;
            break;
        case R.id.imageView3:
            icon = 3;
            break;
        default:
            return;
        }
        
        startChangePhoto(icon);
    }
    

    private void startChangePhoto(int icon) {
        showLoading(true);
        changePhoto(icon);
    }
    
    protected void cancelChangePhoto() {
        showLoading(false);
        if (mHttpHelper != null) {
            mHttpHelper.cancel(true);
        }
    }
    
    /**
     * Each call replaces mHttpHelper, so cancelChangePhoto only reaches the latest request.
     */
    private void changePhoto(int icon) {
        String cmd = "changeuserphoto";
        mHttpHelper = new HttpHelper(cmd, this, null, null);
        String id = "" + icon;
        String url = Protocol.genUserApiUrl(cmd, id, null);
        mHttpHelper.request(url);
    }
    
    public void showLoading(boolean loading) {
        if (loading) {
            // Indeterminate and cancelable; its default content is replaced by the list_loading
            // layout.
            mProgress = ProgressDialog.show(getActivity(), null, null, true, true, mCancelListener);
            mProgress.setContentView(R.layout.list_loading);
        } else {
            if (mProgress != null) {
                mProgress.dismiss();
                mProgress = null;
            }
        }
    }
}
