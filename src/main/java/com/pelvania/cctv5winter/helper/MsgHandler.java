/*
 * Forwards Handler messages to a listener held weakly. A message is dropped if the listener is
 * gone, and is logged instead of delivered if the listener reports it is finishing.
 */
package com.pelvania.cctv5winter.helper;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

import org.fenvedor.library.debug.DEBUG;

public class MsgHandler extends Handler{

	private WeakReference<MsgListener> mReference;
	
	public MsgHandler(MsgListener listener) {
		this.mReference = new WeakReference<MsgListener>(listener);
	}
	
	@Override
	public void handleMessage(Message msg) {
		MsgListener listener = mReference.get();
		if (listener != null) {
			if (listener.isFinishing()) {
				DEBUG.i("MsgHandler", listener.getClass().getSimpleName() + " handleMessage but is finishing"); 
				DEBUG.i("MsgHandler", msg.toString()); 
			} else {
				listener.handleMessage(msg);
			}
		}
	}
	
	public interface MsgListener {
		
		boolean isFinishing();
		
		void handleMessage(Message msg);
	}

}
