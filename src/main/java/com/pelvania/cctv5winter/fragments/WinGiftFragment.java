/*
 * Shows a dialog that announces a won prize with its name and image and leads the user to the
 * finished list. The Prize arrives as a Parcelable argument and is read in onCreateDialog before
 * init builds the views. Without a prize the dialog dismisses itself. The confirm button closes
 * the dialog and asks MainActivity to open the finished menu.
 */
package com.pelvania.cctv5winter.fragments;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvania.cctv5winter.MainActivity;
import com.pelvania.cctv5winter.R;
import com.pelvania.cctv5winter.model.Prize;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.ut.UT;

public class WinGiftFragment extends DialogFragment implements android.view.View.OnClickListener {
    private static final String TAG = "Gift";
    private Prize mPrize;
    protected ImageView mImage;
    private View mBtnGetGift;
    private TextView mtvName;
    
    /**
     * Key for the Prize in the arguments, shared by newInstance and onCreateDialog.
     */
    private static final String KEY_PRIZE = "prize";

    public static WinGiftFragment newInstance(Prize prize) {
        WinGiftFragment f = new WinGiftFragment();
        
        Bundle args = new Bundle();
        args.putParcelable(KEY_PRIZE, prize);
        f.setArguments(args);
        
        return f;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity(), R.style.MMTheme_DataSheet);
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_win_gift, null, false);

        UT.Ext.commitEvent(123, TAG);
        
        Bundle bundle = getArguments();
        if (bundle != null) {
            mPrize = (Prize) bundle.getParcelable(KEY_PRIZE);
        }
        
        init(view);
        
        dialog.setContentView(view);
        return dialog;
    }

    private void init(View v) {
        // Views are looked up and bound only when a prize exists; with none, dismiss is called
        // while the dialog is still being created.
        if (mPrize != null) {
            mBtnGetGift = v.findViewById(R.id.btn_ok);
            mtvName = (TextView) v.findViewById(R.id.name);
            mImage = (ImageView) v.findViewById(R.id.gift_image);
            mBtnGetGift.setOnClickListener(this);

            mtvName.setText(mPrize.getName());
            
            // The image is not kept in the memory cache, is cached on disk and is scaled to the
            // size of the target view.
            DisplayImageOptions options = new DisplayImageOptions.Builder()
            .cacheInMemory(false)
            .cacheOnDisc(true)
            .imageScaleType(ImageScaleType.EXACTLY)
            .build();
            ImageLoader.getInstance().displayImage(mPrize.getImage(), mImage, options);
        } else {
            dismiss();
        }
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.btn_ok:
            getGift();
            break;
        default:
            break;
        }
    }
 
    private void getGift() {
        // Closes the dialog before switching MainActivity to the finished-list menu.
        dismiss();
        
        MainActivity.instance().onMenuClick(R.id.action_finished, null);
        
    }
}
