package com.caldato.android.element;

import android.content.Context;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.caldato.android.basic.CustomDialog;

/**
 * Full-screen dimmed dialog showing a centred spinner while data loads; a back press is reported
 * to the listener and then cancels the dialog.
 */
public class LoadingDialog extends CustomDialog {
	private OnLoadingBackPressListener onLoadingBackPressListener = null;

	public LoadingDialog(Context context) {
		super(context);

		RelativeLayout container = new RelativeLayout(context);
		ProgressBar progressBar = new ProgressBar(context);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		container.addView(progressBar, params);
		setContentView(container);
	}

	public void setOnLoadingBackPressListener(OnLoadingBackPressListener l) {
		onLoadingBackPressListener = l;
	}

	@Override
	public void onBackPressed() {
		if (onLoadingBackPressListener != null)
			onLoadingBackPressListener.backPress();
		super.onBackPressed();
	}

	public interface OnLoadingBackPressListener {
		public void backPress();
	}
}
