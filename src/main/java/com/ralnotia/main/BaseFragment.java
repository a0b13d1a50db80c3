package com.ralnotia.main;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.View;

/**
 * Base of the app's fragments: keeps the hosting activity as {@link #context} from the moment the
 * fragment is attached, and is the click listener its subclasses register on their views.
 */
public class BaseFragment extends Fragment implements View.OnClickListener {

	/** The hosting activity; null until the fragment is attached. */
	public Context context;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		context = activity;
	}

	@Override
	public void onClick(View v) {
	}
}
