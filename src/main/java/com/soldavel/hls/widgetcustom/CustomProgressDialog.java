/*
 * Builds a centred dialog from the customprogressdialog layout. It spins its loading image while
 * the window has focus and lets callers change its line of text.
 */
package com.soldavel.hls.widgetcustom;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.ValteNor.activity.R;

/**
 * A small dialog with a turning circle and a line of text, shown while a request is on its way.
 */
public class CustomProgressDialog extends Dialog {

	public CustomProgressDialog(Context context, int theme) {
		super(context, theme);
	}

	/**
	 * Use this rather than the constructor: setMessage and the spin find their views only in this
	 * layout.
	 */
	public static CustomProgressDialog createDialog(Context context) {
		CustomProgressDialog dialog = new CustomProgressDialog(context, R.style.Theme_dialog);
		dialog.setContentView(R.layout.customprogressdialog);
		dialog.getWindow().getAttributes().gravity = Gravity.CENTER;
		return dialog;
	}

	/**
	 * The spin restarts each time focus returns and is cleared when focus goes, so it runs only
	 * while the dialog is in front.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		ImageView imageView = (ImageView) findViewById(R.id.loadingImageView);
		if (hasFocus) {
			imageView.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.progress_round));
		} else {
			imageView.clearAnimation();
		}
	}

	public void setMessage(String strMessage) {
		TextView tvMsg = (TextView) findViewById(R.id.id_tv_loadingmsg);
		if (tvMsg != null) {
			tvMsg.setText(strMessage);
		}
	}
}
