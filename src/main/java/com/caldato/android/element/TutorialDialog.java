package com.caldato.android.element;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.caldato.android.basic.CustomDialog;

/**
 * Full-screen tutorial that shows the given images one at a time; a tap goes to the next image and
 * closes the dialog after the last one.
 */
public class TutorialDialog extends CustomDialog {
	private int[] tutorialResID = new int[0];
	private int index = 0;
	private ImageView imageView;

	public TutorialDialog(Context context) {
		super(context);
		imageView = new ImageView(context);
		imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		imageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showPage(index + 1);
			}
		});
		setContentView(imageView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
	}

	/**
	 * Sets the pages and starts again from the first one.
	 */
	public void setTutorialResID(int[] resID) {
		tutorialResID = resID;
		showPage(0);
	}

	private void showPage(int page) {
		if (page >= tutorialResID.length) {
			dismiss();
			return;
		}
		index = page;
		imageView.setImageResource(tutorialResID[page]);
	}
}
