// Stand-in for the Facebook Android SDK 3 PickerFragment: a support Fragment whose view is a plain Done button.
package com.facebook.widget;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.facebook.FacebookException;

public abstract class PickerFragment<T> extends Fragment {

	private OnErrorListener onErrorListener;
	private OnDoneButtonClickedListener onDoneButtonClickedListener;

	public interface OnErrorListener {
		void onError(PickerFragment<?> fragment, FacebookException error);
	}

	public interface OnDoneButtonClickedListener {
		void onDoneButtonClicked(PickerFragment<?> fragment);
	}

	public void setOnErrorListener(OnErrorListener listener) {
		onErrorListener = listener;
	}

	public void setOnDoneButtonClickedListener(OnDoneButtonClickedListener listener) {
		onDoneButtonClickedListener = listener;
	}

	public abstract void loadData(boolean forceReload);

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The view is only a Done button, where the SDK builds a list of the items under a title
		// bar holding Done.
		Button done = new Button(getActivity());
		done.setText("Done");
		done.setOnClickListener(v -> {
			if (onDoneButtonClickedListener != null) onDoneButtonClickedListener.onDoneButtonClicked(this);
		});
		return done;
	}

	protected void onError(FacebookException error) {
		if (onErrorListener != null) onErrorListener.onError(this, error);
	}
}
