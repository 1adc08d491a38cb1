// Stand-in for FancyCoverFlow's FancyCoverFlowAdapter: a BaseAdapter whose views come from getCoverFlowItem.
package at.technikum.mti.fancycoverflow;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

public abstract class FancyCoverFlowAdapter extends BaseAdapter {

	@Override
	public View getView(int i, View reusableView, ViewGroup viewGroup) {
		// This returns the item as is; the library wraps it in a FancyCoverFlowItemWrapper.
		return getCoverFlowItem(i, reusableView, viewGroup);
	}

	public abstract View getCoverFlowItem(int i, View reusableView, ViewGroup viewGroup);
}
