/*
 * Shows a themed dialog built from a layout the caller gives, sets its message and an optional OK
 * button, and returns the dialog already shown. The layout must contain a TextView R.id.text.
 * R.id.btn_ok may be absent, and then no OK handling is set up.
 */
package com.pelvania.cctv5winter.helper;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.pelvania.cctv5winter.R;

/**
 * 提示对话框
 * 
 */
public  final class FlashAlert {
	
	public static Dialog showAlert(Context context, String title, String ok,
			int layoutId, final View.OnClickListener alertOk,
			DialogInterface.OnCancelListener cancel) {

		final Dialog dlg = new Dialog(context, R.style.MMTheme_DataSheet);

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		
		View layout = inflater.inflate(layoutId, null);
		layout.setMinimumWidth(10000);

		TextView tv = (TextView) layout.findViewById(R.id.text);
		tv.setText(title);

		TextView ok_btn = (TextView) layout.findViewById(R.id.btn_ok);
		if (ok_btn != null) {
			ok_btn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// The dialog is dismissed before alertOk runs, so it closes even if the
					// callback throws. Dismissing does not fire the cancel listener.
					dlg.dismiss();
					if (alertOk != null)
						alertOk.onClick(v);
				}
			});
			ok_btn.setText(ok);
		}
		// A touch outside cancels the dialog, and only then does the cancel listener run.
		dlg.setCanceledOnTouchOutside(true);
		if (cancel != null)
			dlg.setOnCancelListener(cancel);
		dlg.setContentView(layout);
		dlg.show();
		return dlg;
	}

	public interface OnAlertSelectId {
		public void onClick(int whichButton);
	}

	
}
