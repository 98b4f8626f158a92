/*
 * Runs as a foreground service that watches the clipboard and listens to the validation agent.
 * When copied text passes HttpUtils.isCheckableUrl, the service keeps it and briefly shows a
 * floating overlay button. Tapping the button opens the editor with that text. Validation results
 * arrive in onUrlChecked and are posted to the handler made in onStartCommand, which raises
 * per-URL notifications and refreshes the foreground one. The static fields are shared with other
 * classes, such as NotificationUtils reading checkingEnabled. onCreate registers the listeners and
 * the overlay, and onDestroy undoes them.
 */
package com.prilania.urlchecker_amazon.services;

import android.app.Service;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.prilania.urlchecker_amazon.R;
import com.prilania.urlchecker_amazon.model.MonitoredUrl;
import com.prilania.urlchecker_amazon.model.MonitoredUrl.ValidationStatus;
import com.prilania.urlchecker_amazon.utils.HttpUtils;
import com.prilania.urlchecker_amazon.utils.NotificationUtils;
import com.prilania.urlchecker_amazon.utils.UiUtils;
import com.prilania.urlchecker_amazon.validation.ValidationAgent;
import com.prilania.urlchecker_amazon.validation.ValidationListener;

import app.util.Log2;

public class CheckerService extends Service implements ClipboardManager.OnPrimaryClipChangedListener, ValidationListener {

	//*************************************************************************************************
	//	Members
	//*************************************************************************************************

	public static CheckerService instance;
	/**
	 * Set in onCreate and cleared in onDestroy; it stops a second onCreate from registering again,
	 * and startIfNotRunning reads it.
	 */
	public static boolean serviceRunning;
	/**
	 * NotificationUtils.showForegroundNotification reads this to append the disabled label to the
	 * foreground title.
	 */
	public static boolean checkingEnabled = true;
	/**
	 * Latest id from onStartCommand, reused as the foreground notification id, so each refresh
	 * replaces the same notification.
	 */
	public static int startId;

	protected LinearLayout floatingView;
	protected LayoutParams layoutParams;

	/**
	 * Last clipboard text that passed isCheckableUrl; null until the first capture, and handed to
	 * the editor on tap.
	 */
	private String capturedUrl;
	/**
	 * Stays null until onStartCommand runs; onUrlChecked drops results while it is null.
	 */
	private Handler handler;


	//*************************************************************************************************
	//	Constructors
	//*************************************************************************************************

	public CheckerService() {
		super();
		// getInstance returns this field, and onUrlChecked uses getInstance to refresh the
		// foreground notification.
		instance = this;
		
	}

	//*************************************************************************************************
	//	Public Methods
	//*************************************************************************************************

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Service callbacks run on the main thread, so work posted here runs there; each start
		// replaces the handler.
		handler = new Handler();
		CheckerService.startId = startId;
		// START_STICKY asks the system to recreate the service after it is killed.
		NotificationUtils.showForegroundNotification(CheckerService.this, startId);
		return Service.START_STICKY;
	}
	
	@Override
	public void onCreate() {
		Log2.d("CheckerService", "CheckerService onCreate");
		// Because the flag is static, a repeated onCreate in the same process returns before
		// adding listeners a second time.
		if (serviceRunning) {
			return;
		}
		serviceRunning = true;
		startIfNotRunning(this);

		ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
		clipboard.addPrimaryClipChangedListener(this);

		ValidationAgent.getInstance().addListener(this);
		// The listener is added before start so the agent's first results reach this service.
		ValidationAgent.getInstance().start();

		createFloatingView();

	}

	@Override
	public void onDestroy() {
		Log2.d("CheckerService", "CheckerService onDestroy");
		serviceRunning = false;
		ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
		clipboard.removePrimaryClipChangedListener(this);

		ValidationAgent.getInstance().removeListener(this);
		ValidationAgent.getInstance().stop();
		// Only the creation that added the floating view has one to take away.
		if (floatingView != null) {
			((WindowManager) getSystemService(WINDOW_SERVICE)).removeView(floatingView);
		}
	}

	public static CheckerService getInstance() {
		return instance;
	}

	/**
	 * Calls startService only while serviceRunning is false; once onCreate has set the flag,
	 * further calls do nothing.
	 */
	public static void startIfNotRunning(Context context) {
		if (!serviceRunning) {
			if (Log.isLoggable("CheckerService", Log.INFO)) {
				Log2.info("CheckerService", "Starting service!");
			}
			context.startService(new Intent(context, CheckerService.class));
		}
	}

	//*************************************************************************************************
	//	Listener Methods
	//*************************************************************************************************

	@Override
	public void onPrimaryClipChanged() {
		ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
		// With no primary clip there is nothing to inspect.
		if (!clipboard.hasPrimaryClip()) {
			return;
		}

		ClipData clipData = clipboard.getPrimaryClip();
		try {
			// Only the first item is read; a null text throws at toString and lands in the catch
			// below.
			CharSequence text = clipData.getItemAt(0).getText();
			String newUrl = text.toString();
			// Each new capture overwrites capturedUrl and restarts the hide timer, because the
			// pending hide is removed before the new one is posted.
			if (HttpUtils.isCheckableUrl(newUrl)) {
				Log2.d("CheckerService", "Captured URI from clipboard " + newUrl);
				capturedUrl = newUrl;
				floatingView.setVisibility(View.VISIBLE);
				// The prompt hides itself 5 seconds after the latest capture.
				floatingView.removeCallbacks(hideFloatingView);
				floatingView.postDelayed(hideFloatingView, 5000);
			}
		} catch (Exception e) {
			// Ignore exceptions, clipboard may contain no text
		}
	}

	/**
	 * One shared Runnable instance, so removeCallbacks can find and cancel the hide that is still
	 * pending.
	 */
	private Runnable hideFloatingView = new Runnable() {
		@Override
		public void run() {
			floatingView.setVisibility(View.GONE);
		}
	};

	/**
	 * Adds the overlay window with top-left gravity, x set to the display width and y to a quarter
	 * of the height; a 1080x1920 display gives x=1080, y=480.
	 */
	public void createFloatingView() {

		final WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);

		layoutParams = new LayoutParams();

		layoutParams.type = LayoutParams.TYPE_PHONE;
		layoutParams.format = PixelFormat.RGBA_8888;
		// Without focus the overlay leaves key input to the app underneath.
		layoutParams.flags = LayoutParams.FLAG_NOT_FOCUSABLE;
		layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
		layoutParams.width = LayoutParams.WRAP_CONTENT;
		layoutParams.height = LayoutParams.WRAP_CONTENT;

		final Point size = new Point();
		windowManager.getDefaultDisplay().getSize(size);
		layoutParams.x = size.x; 
		layoutParams.y = size.y / 4; // Offset from the top

		floatingView = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.floating_component, null);
		windowManager.addView(floatingView, layoutParams);
		floatingView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		// Starts INVISIBLE after being added; later hides use GONE.
		floatingView.setVisibility(View.INVISIBLE);
		
		ImageButton iconButton = floatingView.findViewById(R.id.floating_component_image);
		iconButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens the editor with the last captured text and hides the overlay at once; the
				// pending hide runnable still fires later.
				UiUtils.openEditor(CheckerService.this, capturedUrl);
				floatingView.setVisibility(View.GONE);
			}
		});

	}

	@Override
	public void onValidationStarted() {
	}


	@Override
	public void onUrlChecked(final MonitoredUrl monitoredUrl) {
		if (handler == null)
			return; // Nothing to do if service is not running
		
		// Posting moves notification work onto the handler's thread, whichever thread the agent
		// calls from.
		handler.post(new Runnable() {
			@Override
			public void run() {
				// Notifies on any ERR status; otherwise, a title without "TEST" notifies only when
				// isAlert is true, and a title with "TEST" only when it is false.
				if (monitoredUrl.getTitle().contains("TEST") == !monitoredUrl.isAlert() || monitoredUrl.getStatus() == ValidationStatus.ERR)	{
					Log2.d("CheckerService", "Creating notification for " + monitoredUrl.getTitle());
					NotificationUtils.showUrlNotification(CheckerService.this, monitoredUrl);
				}
				// Refreshed after every result so the totals and ok counts follow the database.
				NotificationUtils.showForegroundNotification(getInstance(), startId);
			}
		});
	}


	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means clients cannot bind; the service runs only when started.
		return null;
	}
	

}
