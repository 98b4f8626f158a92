/*
 * Lists the stored checks grouped by category, with totals, per-row actions (run now, edit,
 * delete) and menu entries to import or export checks through a file dialog. Data comes from the
 * ValidationAgent singleton's database. While attached, the fragment is registered as a
 * ValidationListener, and each validation event rebuilds the whole list on the UI thread.
 * refreshList sorts the checks with checkOrder, builds a fresh adapter and updates the counters.
 * Rows draw a category header only where the category changes, which depends on that sort. The
 * free build caps checks at five and drives an AdLoader created in onCreate.
 */
package com.prilania.urlchecker_amazon.fragments;

import app.ads.AdLoader;
import app.util.Log2;
import app.util.PathUtils;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.a.a.a.a.a_2;
import com.prilania.contentExtractor.ContentExtractor;
import com.prilania.urlchecker_amazon.R;
import com.prilania.urlchecker_amazon.data.CheckFileIo;
import com.prilania.urlchecker_amazon.data.UrlDatabase;
import com.prilania.urlchecker_amazon.utils.NotificationUtils;
import com.prilania.urlchecker_amazon.utils.UiUtils;
import com.prilania.urlchecker_amazon.model.MonitoredUrl;
import com.prilania.urlchecker_amazon.services.CheckerService;
import com.prilania.urlchecker_amazon.validation.ValidationAgent;
import com.prilania.urlchecker_amazon.validation.ValidationListener;

import java.io.File;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Fragment listing the monitored URL checks.
 */
@SuppressWarnings("Convert2Lambda")
public class ListUrlsFragment extends Fragment implements ValidationListener {
	private static String TAG = "ListURLsFragment";
	/**
	 * Set by importFromFile or exportToFile just before the dialog opens, and read again inside
	 * the dialog callback to choose between import and export.
	 */
	private boolean importMode;
	/**
	 * Replaced on every refreshList that finds at least one check, and null until then, so filter
	 * does nothing before the first non-empty build.
	 */
	private CheckListAdapter listAdapter;
	/**
	 * Only created in free builds, so it stays null in the paid build; every use below is guarded
	 * by !isPaidBuild.
	 */
	private AdLoader adLoader;


	public ListUrlsFragment() {
	}

	public static ListUrlsFragment newInstance() {
		return new ListUrlsFragment();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Required so that onOptionsItemSelected receives the import and export menu clicks.
		setHasOptionsMenu(true);
		if (!UiUtils.isPaidBuild()) {
			Log2.d(TAG, "Creating adds");
			adLoader = new AdLoader(getActivity()).setBanner(R.id.adView,
				"ADDS_DEFAULT_BANNER").setAdUnit("ADDS_DEFAULT_INTERSTITIAL");
			adLoader.execute();
		}
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Log2.d(TAG, "onOptionsItemSelected");
		int id = item.getItemId();
		if (id == R.id.action_load_from_file) {
			importFromFile();
			return true;
		} else if (id == R.id.export_to_file) {
			exportToFile();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.list_urls_fragment, container, false);
		FloatingActionButton addButton = view.findViewById(R.id.add_check);
		addButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// open the editor for a new check, unless the free limit is reached
				int checks = ValidationAgent.getInstance().getDatabase().getUrls().size();
				// The free build allows at most five checks. With five or more stored, the limit
				// dialog replaces the editor.
				if  (!UiUtils.isPaidBuild() && checks >=5) {
						UiUtils.showLimitDialog(getContext());
					} else {
						// A null id opens the editor for a new check.
						UiUtils.openEditor(getContext(), null);
						if (!UiUtils.isPaidBuild()) {
							adLoader.notifyShown();
						}
					}
				}
			});
        return view;
    }

	@Override
	public void onResume() {
		Log2.d(TAG, "onResume");
		super.onResume();
		// Rebuilds the list each time the fragment comes back, so changes made in the editor
		// appear on return.
		refreshList(getView(), "*");
		if (!UiUtils.isPaidBuild()) {
			adLoader.refresh();
		}
	}

	/**
	 * Orders by category, then status, then title. A check with no status comes after those with
	 * one.
	 */
	private static final Comparator<MonitoredUrl> checkOrder = new Comparator<MonitoredUrl>() {
		@Override
		public int compare(MonitoredUrl check1, MonitoredUrl check2) {
			int categoryCompare = check1.getCategory().compareTo(check2.getCategory());

			if (categoryCompare != 0) {
				return categoryCompare;
			}

			// Within one category, a check with a null status sorts after any check that has a
			// status. When both are null, neither branch returns, both rank 0, and title decides.
			if ((check1.getStatus() == null) || (check2.getStatus() == null)) {
				if (check1.getStatus() != check2.getStatus()) {
					return check1.getStatus() == null ? 1 : -1;
				}
			}


			// Example: status ordinals 1 and 3 under OK_IF_REGEXP rank 1 and 3, so the ordinal 1
			// check comes first. Under any other rule they rank -1 and -3, so the ordinal 3 check
			// comes first.
			if (statusRank(check1) != statusRank(check2)) {
				return statusRank(check1) - statusRank(check2);
			}

			// Ties fall back to String.compareTo on titles, which is case sensitive.
			return check1.getTitle().compareTo(check2.getTitle());
		}

		/**
		 * Each check's own rule decides where its status goes. OK_IF_REGEXP and
		 * OK_IF_SECTOR_CHANGED sort status ascending, and every other rule sorts it descending.
		 */
		private int statusRank(MonitoredUrl check) {
			if (check.getStatus() == null) {
				return 0;
			}
			if ((check.getRule()==MonitoredUrl.ValidationMode.OK_IF_REGEXP) ||
				(check.getRule()==MonitoredUrl.ValidationMode.OK_IF_SECTOR_CHANGED))
				return check.getStatus().ordinal();
			else
				return -check.getStatus().ordinal();
		}
	};

	public void filter(CharSequence constraint) {
		if (listAdapter != null) {
			// ArrayAdapter's filter runs in the background, so this notifyDataSetChanged fires
			// before the narrowed result is published.
			listAdapter.getFilter().filter(constraint);
			listAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * The filter argument is not read here. With no checks, only the empty-state layout is shown
	 * and the adapter and counters are left as they were.
	 */
	private void refreshList(final View view, final String filter) {
		UrlDatabase db = ValidationAgent.getInstance().getDatabase();
		int checkNr = db.getUrls().size();
		ListView listView = view.findViewById(R.id.check_url_list);
		LinearLayout noValidationsLayout = view.findViewById(R.id.no_validations_layout);

		if (checkNr == 0) {
			listView.setVisibility(View.GONE);
			noValidationsLayout.setVisibility(View.VISIBLE);
			return;
		}
		else {
			noValidationsLayout.setVisibility(View.GONE);
		}

		List<MonitoredUrl> checks = db.getUrls();
		// Sorting must come before the adapter is built, because getView compares each row with
		// the row above to decide whether to show the category header.
		Collections.sort(checks, checkOrder);
		listAdapter = new CheckListAdapter(getActivity(), R.layout._check_list_item, checks);

		// Open the editor when a check is tapped
		AdapterView.OnItemClickListener itemClickListener=
			new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

					// The item is taken from the adapter, so the position matches the sorted order
					// that is on screen.
					MonitoredUrl check = listAdapter.getItem(position);
					UiUtils.openEditor(getActivity(), String.valueOf(check.getId()));
					if (!UiUtils.isPaidBuild()) {
						adLoader.notifyShown();
					}
				}
			};

		listView.setOnItemClickListener(itemClickListener);
		listView.setVisibility(View.VISIBLE);
		listView.setAdapter(listAdapter);

		// update counters
		TextView tv = view.findViewById(R.id.check_total);
		tv.setText(String.valueOf(checkNr));

		// The OK counter comes from the database's getOkUrls list. Both counters are written only
		// when at least one check exists.
		int checkOk = db.getOkUrls().size();
		tv = view.findViewById(R.id.check_total_ok);
		tv.setText(String.valueOf(checkOk));
		if (!UiUtils.isPaidBuild()) {
			updateAds();
		}
	}

	private void updateAds() {

		// Skips the ad refresh when the fragment is no longer attached to an activity.
		if (getActivity() == null) {
			return;
		}
		adLoader.refresh();
	}

	@Override
	public void onAttach(Context context) {
		// Stays registered for the whole time the fragment is attached. onDetach removes it, so
		// later validation events no longer reach this fragment.
		ValidationAgent.getInstance().addListener(this);
		super.onAttach(context);
	}

	@Override
	public void onDetach() {
		ValidationAgent.getInstance().removeListener(this);
		super.onDetach();
	}

	@Override
	public void onValidationStarted() {
		// Both validation callbacks go through refreshListOnUiThread, which posts the rebuild to
		// the UI thread before touching views.
		refreshListOnUiThread();
	}

	@Override
	public void onUrlChecked(MonitoredUrl validatedUrl) {
		refreshListOnUiThread();
	}

	/**
	 * Posts a status icon update to the UI thread for the one-shot listeners of the row status
	 * buttons. It does nothing once the fragment has no activity.
	 */
	private void loadIcon(final ImageView icon, final MonitoredUrl check) {
		if (getActivity() == null) {
			return;
		}

		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				UiUtils.updateStatusIcon(icon, check);
			}
		});
	}

	private void refreshListOnUiThread() {
		if (getActivity() == null) {
			return;
		}

		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The view is gone while the fragment waits on the back stack; onResume
				// rebuilds the list when it returns.
				if (getView() != null) {
					refreshList(getView(), "*");
				}
			}
		});
	}

	public void confirmDelete(final MonitoredUrl check) {
		DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Only the positive button deletes. Other buttons fall through and leave the check
				// in place.
				switch(which) {
					case DialogInterface.BUTTON_POSITIVE:
						Log2.d(TAG, "Deleting check " + check.getTitle());
						ValidationAgent.getInstance().getDatabase().delete(check);
						// After the delete, the foreground notification is redrawn using
						// CheckerService's instance and start id, then the list is rebuilt.
						NotificationUtils.showForegroundNotification(CheckerService.getInstance(), CheckerService.startId);
						refreshList(getView(), "*");
						break;
				}
			}
		};

		UiUtils.showDeleteDialog(getActivity(), check, onClickListener);
	}

	private class CheckListAdapter extends ArrayAdapter<MonitoredUrl> {
		public CheckListAdapter(Context context, int resource, List<MonitoredUrl> checks) {
			super(context, resource, checks);
		}


		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			LinearLayout view;
			// A recycled row is reused as is. A new row is a LinearLayout with the item layout
			// inflated into it.
			if (convertView != null) {
				view = (LinearLayout) convertView;
			} else {
				view = new LinearLayout(getActivity());
				LayoutInflater li = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				li.inflate(R.layout._check_list_item, view, true);
			}

			// configure components
			final TextView textTitle = view.findViewById(R.id.list_item_title);
			final TextView textName = view.findViewById(R.id.url_check_name);
			final TextView textType = view.findViewById(R.id.list_validation_type);
			final TextView textTypeLabel = view.findViewById(R.id.list_validation_type_label);
			final TextView textTime = view.findViewById(R.id.list_validation_time);
			final TextView textLastChecked = view.findViewById(R.id.url_last_checked);
			final ImageView statusIcon = view.findViewById(R.id.status_check);
			final ImageView editButton = view.findViewById(R.id.edit_check);
			final ImageView removeButton = view.findViewById(R.id.remove_check);
			MonitoredUrl check = getItem(position);
			MonitoredUrl previousCheck = null;

			if (position > 0) {
				previousCheck = getItem(position - 1);
			}

			// The header shows on the first row and wherever the category differs from the row
			// above. Example: categories A, A, B show headers on rows 0 and 2.
			boolean showCategory = previousCheck == null || !previousCheck.getCategory().equals(check.getCategory());
			textTitle.setVisibility(showCategory ? View.VISIBLE : View.GONE);
			textTitle.setText(check.getCategory());
			textName.setText(check.getTitle());

			// Checks limited to online use show the Wi-Fi variant of the next-validation text. The
			// interval in minutes is formatted into either string.
			int textValidation = check.isOnlyWhenOnline() ? R.string.check_list_next_validation_on_wifi
				: R.string.check_list_next_validation;

			textTime.setText(String.format(getString(textValidation), check.getIntervalMinutes()));
			// A check that has never run shows "---" instead of a last-checked label.
			if (check.getLastChecked() == null) {
				textLastChecked.setText("---");
			} else {
				textLastChecked.setText(check.getLastCheckedLabel());
			}

			// configure status icon
			UiUtils.updateStatusIcon(statusIcon, check);
			final ImageView icon = view.findViewById(R.id.list_item_icon);
			LinearLayout iconLayout = view.findViewById(R.id.list_item_icon_layout);

			// The Amazon build shows the product icon, loaded off the UI thread, and the current
			// price. Other builds show a status label instead.
			if (UiUtils.isAmazonBuild()) {
				iconLayout.setVisibility(View.VISIBLE);
				new IconLoaderTask(icon).execute(check);
				String price = UiUtils.buildPriceText(getActivity(), check);
				textType.setText(price);
				textTypeLabel.setText(view.getResources().getString(R.string.amazon_current_price_label));
			} else {
				iconLayout.setVisibility(View.GONE);
				textType.setText(NotificationUtils.getStatusLabel(getContext(), check));
				textTypeLabel.setVisibility(View.GONE);
				textTypeLabel.setText(view.getResources().getString(R.string.store_validation_type_label));
			}

			// Tapping the status icon runs this check at once through ValidationAgent.
			statusIcon.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View button) {
					final ImageView icon = (ImageView)button;
					final MonitoredUrl check = getItem(position);
					// The last-checked time is stamped as the user starts the run, before the
					// agent reports a result.
					check.setLastChecked(Calendar.getInstance());
					// One-shot listener: it removes itself on the onUrlChecked of its own check.
					ValidationListener listener = new ValidationListener() {

						@Override
						public void onValidationStarted() {
							loadIcon(icon, check);
						}

						@Override
						public void onUrlChecked(MonitoredUrl validatedUrl) {
							// Results for other checks are ignored, so the listener stays
							// registered until its own check is reported, then removes itself.
							if (validatedUrl.getId() != check.getId()) {
								return;
							}
							loadIcon(icon, validatedUrl);
							ValidationAgent.getInstance().removeListener(this);
						}
					};

					// The listener is added before checkUrl, so events raised by that run can
					// reach it.
					ValidationAgent.getInstance().addListener(listener);
					ValidationAgent.getInstance().checkUrl(check);
				}
			});

			editButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View button) {
					MonitoredUrl check = getItem(position);
					UiUtils.openEditor(getActivity(), String.valueOf(check.getId()));
					if (!UiUtils.isPaidBuild()) {
						adLoader.notifyShown();
					}
				}
			});

			removeButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View button) {
					// Deletion always goes through the confirmation dialog in confirmDelete.
					final MonitoredUrl item = getItem(position);
					confirmDelete(item);
				}
			});

			return view;
		}
	}

	/**
	 * Fetches a check's current icon through ContentExtractor in the background and posts it to
	 * the ImageView on the UI thread. The launcher icon is used when no icon comes back.
	 */
	private class IconLoaderTask extends AsyncTask<MonitoredUrl, Void, Void> {
		private ImageView imageView;

		IconLoaderTask(ImageView imageView) {
			this.imageView = imageView;
		}

		protected Void doInBackground(MonitoredUrl... monitoredUrl) {
			// The activity is read again on each use below. The task quits early if the fragment
			// is already detached.
			if (getActivity() == null) {
				return null;
			}
			// Only the first check passed to execute is used.
			final Bitmap icon = ContentExtractor.getContentExtractor(getActivity()).
				getCurrentIcon(getActivity(), monitoredUrl[0]);
			if (icon == null) {
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						imageView.setImageResource(R.mipmap.ic_launcher);
					}
				});
				return null;
			}
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					imageView.setImageBitmap(icon);
				}
			});
			return null;
		}
	}


	/**
	 * Both menu actions share one dialog, and importMode selects which action its callback
	 * performs.
	 */
	private void importFromFile() {
		importMode = true;
		showImportExportDialog();
	}

	private void exportToFile() {
		importMode = false;
		showImportExportDialog();
	}

	/**
	 * The dialog opens at the app's storage path, and its title depends on importMode.
	 */
	private void showImportExportDialog() {
		String path = PathUtils.getStoragePath(getActivity());
		a_2 builder = new a_2()
				.U(getActivity())
				.aH(path)
				.n(importMode? R.string.import_dialog_title : R.string.export_dialog_title, android.R.string.ok, android.R.string.cancel)
				.a(new a_2.a_3() {
					@Override
					public void a(String path, File pathFile)
					{
						String message;
						if (importMode) {
							// Paid builds pass Integer.MAX_VALUE as the import limit. Free builds
							// pass the room left under five; for example, three stored checks
							// leave two.
							int checksAvailable = Integer.MAX_VALUE;
							if (!UiUtils.isPaidBuild()) {
								checksAvailable = 5 - ValidationAgent.getInstance().getDatabase().getUrls().size();
							}
							boolean success = CheckFileIo.importFile(path, ListUrlsFragment.this.getActivity(), checksAvailable);
							message = success ? getString(R.string.import_result_message) : getString(R.string.import_result_message_errors);
							// After an import, ValidationAgent.checkNeverChecked is called and the
							// list is rebuilt through refreshListOnUiThread, which also skips the
							// rebuild if the view is gone.
							ValidationAgent.getInstance().checkNeverChecked();
							refreshListOnUiThread();
						} else {
							// The export file goes into the chosen directory, named from the
							// current time in the yyyyMMdd_kkmmss pattern with an "-export.txt"
							// suffix.
							String newPath = path + "/" + DateFormat.format("yyyyMMdd_kkmmss", System.currentTimeMillis()) + "-export.txt";
							CheckFileIo.exportFile(newPath, ListUrlsFragment.this.getActivity());
							message = String.format(getString(R.string.export_result_message), newPath);
						}
						Toast.makeText(ListUrlsFragment.this.getActivity(), message, Toast.LENGTH_LONG).show();
					}
				});

		if (!importMode) {
			builder.a(true, false);
		}

		builder.pe().pf();
	}

}
