/*
 * Shows an HTML string in a WebView inside a dialog, can highlight every match of a search term,
 * and calls a registered listener when the fragment is destroyed. Arguments are read in
 * setArguments, so content and highlight are ready before onCreateView runs. The OK button
 * dismisses the dialog.
 */
package com.prilania.urlchecker_amazon.fragments;

import android.app.DialogFragment;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.prilania.urlchecker_amazon.R;

public class ContentDialogFragment extends DialogFragment {

	public interface DismissListener {
		public void onDismiss();
	};

	private DismissListener listener;
	private String content;
	private String highlight;

	public ContentDialogFragment() {
	}

	public void setListener(DismissListener listener) {
		this.listener = listener;
	}

	@Override
	public void setArguments(Bundle args)
	{
		super.setArguments(args);
		content = args.getString("PARAM_CONTENT");
		if (content != null) {
			// When PARAM_URL is present, a base tag goes in front of the HTML so that relative
			// links and resources resolve against that URL. The WebView itself is loaded with a
			// null base URL.
			content = (args.get("PARAM_URL")==null) ? content : "<base href=\"" + args.get("PARAM_URL") + "\"/>" + content;
		}
		highlight = args.getString("PARAM_HIGHLIGHT");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_show_content, container, false);
		WebView webView = view.findViewById(R.id.dialog_webview);
		webView.loadDataWithBaseURL(null, content, "text/html", "UTF-8", null);

		if (highlight != null) {
			// findAllAsync exists only from API 16 (Jelly Bean), so older versions use the
			// blocking findAll.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				webView.findAllAsync(highlight);
			}
			else {
				webView.findAll(highlight);
			}
		}

		View.OnClickListener onClickListener = new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				dismiss();
			}
		};
		view.findViewById(R.id.dialog_ok).setOnClickListener(onClickListener);
		return view;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The listener fires on destroy rather than on the OK click, so it runs whenever the
		// fragment goes away.
		if (listener != null) {
			listener.onDismiss();
		}
	}

}
