/*
 * A dialog with no title bar whose window fills the screen over a transparent background, with the
 * screen behind it dimmed by dimAmount (0.5 unless set). The size, dim and background are applied
 * in onAttachedToWindow, once the window exists.
 */
package com.caldato.android.basic;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.view.WindowManager;

public class CustomDialog extends Dialog {
	protected Context context;
	protected float dimAmount = .5f;
	
	public CustomDialog(Context context) {
		super(context);
		this.context = context;
		init();
	}

	public CustomDialog(Context context, float dimAmount) {
		super(context);
		this.context = context;
		this.dimAmount = dimAmount;
		init();
	}

	/**
	 * Requesting a window feature only works before content is set, so both constructors call this
	 * first.
	 */
	private void init(){
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	}
	
	@Override
	public void onAttachedToWindow(){
		super.onAttachedToWindow();

		WindowManager.LayoutParams parm = getWindow().getAttributes();
		parm.dimAmount = dimAmount;
		parm.width = WindowManager.LayoutParams.FILL_PARENT;
		parm.height = WindowManager.LayoutParams.FILL_PARENT;
		
		// The changed attributes only take effect once they are set back on the window.
		getWindow().setAttributes(parm);
		getWindow().setBackgroundDrawableResource(android.R.color.transparent);

	}

}
