/*
 * Builds the app's notifications. showForegroundNotification counts all URLs and OK URLs in the
 * agent's database, then makes the given service foreground with a summary that opens the list
 * screen. showUrlNotification posts one notification per URL, with a sound, an icon from the
 * content extractor and a back stack ending in the editor. The remaining helpers convert
 * ValidationMode to and from ordinals and look up status labels by resource name.
 */
package com.prilania.urlchecker_amazon.utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import com.prilania.contentExtractor.ContentExtractor;
import com.prilania.urlchecker_amazon.EditURLsActivity;
import com.prilania.urlchecker_amazon.ListUrlsActivity;
import com.prilania.urlchecker_amazon.R;
import com.prilania.urlchecker_amazon.data.UrlDatabase;
import com.prilania.urlchecker_amazon.model.MonitoredUrl;
import com.prilania.urlchecker_amazon.model.MonitoredUrl.ValidationMode;
import com.prilania.urlchecker_amazon.model.MonitoredUrl.ValidationStatus;
import com.prilania.urlchecker_amazon.services.CheckerService;
import com.prilania.urlchecker_amazon.validation.ValidationAgent;

import app.util.AppUtils;

public class NotificationUtils {

	//*************************************************************************************************
	//	Public Methods
	//*************************************************************************************************

	/**
	 * To show a notification and make the service unkillable by the OS
	 * 
	 * @param context
	 */
	public static void showForegroundNotification(Service context, int startId)	{

		Intent intent = new Intent(context, ListUrlsActivity.class);
		// Request code 0 with FLAG_UPDATE_CURRENT means every call reuses and updates one
		// PendingIntent.
		PendingIntent pi = PendingIntent.getActivity(context, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);

		UrlDatabase db = ValidationAgent.getInstance().getDatabase();
		// Both counts are queried on the caller's thread at every call.
		int totalUrls = db.getUrls().size();
		int okUrls = db.getOkUrls().size();
		
		Notification notification = new NotificationCompat.Builder(context)
		.setContentText(context.getString(R.string.check_list_total_urls_ok) + " " + okUrls)
		.setContentTitle(context.getString(R.string.check_list_total_urls) + " " + totalUrls 
				+ (CheckerService.checkingEnabled ? "" : " (" + context.getString(R.string.checking_disabled) + ")" ))
		.setContentIntent(pi)
		.setSmallIcon(R.mipmap.ic_launcher)
		.build();
		// Calling again with the same id replaces the displayed content.
		context.startForeground(startId, notification);
		
	}

	
	/**
	 * Creates a notification on URL change
	 * 
	 * @param context
	 * @param url
	 */
	public static void showUrlNotification(Context context, MonitoredUrl url) {

		ContentExtractor curExtractor = ContentExtractor.getContentExtractor(context);
		Uri soundUri;
		// Errors use the system default notification sound; other statuses use a resource URI
		// inside the app package.
		if (url.getStatus() == ValidationStatus.ERR) {
			soundUri = Uri.parse("content://settings/system/notification_sound"); 
		} else {
			soundUri =  Uri.parse("android.resource://" + context.getPackageName() + "/2131623936");
		}
		NotificationCompat.Builder nc = new NotificationCompat.Builder(
				context)
				.setContentTitle(url.getTitle())
				.setContentText(
						getStatusLabel(context, url) + ". " + (UiUtils.isAmazonBuild() ? UiUtils.buildPriceText(context, url) : url.getCategory()))
				.setAutoCancel(true)
				.setSound(soundUri);

		Bitmap bm = curExtractor.getCurrentIcon(context, url);
		// A small icon is set on both branches; the large icon is added only when the extractor
		// returns one.
		if (bm != null) {
			nc.setLargeIcon(bm);
			nc.setSmallIcon(R.mipmap.ic_launcher);
		} else {
			nc.setSmallIcon(R.mipmap.ic_launcher);
		}

		Intent intent = new Intent(context, EditURLsActivity.class);
		intent.putExtra("PARAM_SHOW_CONTENT",
				String.valueOf(url.getId()));
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
				| Intent.FLAG_ACTIVITY_NEW_TASK);

		// The parent stack of ListUrlsActivity goes below the editor, so Back from the editor
		// leads to the list.
		TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
		stackBuilder.addParentStack(ListUrlsActivity.class);
		stackBuilder.addNextIntent(intent);
		PendingIntent pendingIntent = stackBuilder.getPendingIntent(0,
				PendingIntent.FLAG_UPDATE_CURRENT);
		nc.setContentIntent(pendingIntent);
		NotificationManager mNM = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// The id is url.hashCode(), so URLs with equal hashes share one slot and replace each
		// other.
		mNM.notify(url.hashCode(), nc.build());
	}

	public static int getStatusCode(ValidationMode status) {
		// Null maps to 0, the same code as the first constant, so the two cannot be told apart
		// after a round trip.
		if (status == null)
			return 0;
		return status.ordinal();
	}

	public static ValidationMode statusFromCode(int code) {
		// Negative codes clamp to 0; codes at or above values().length throw
		// ArrayIndexOutOfBoundsException.
		if (code < 0)
			code = 0;
		return ValidationMode.values()[code];
	}

	public static String getStatusLabel(Context context, MonitoredUrl url)	{
		if (url.getStatus() == null)
			return context.getString(R.string.pending);
		else	{
			String suffix = UiUtils.isAmazonBuild() ? "_amazon" : "";
			// Looks up a string resource named status_rule plus the suffix; status ERR with rule R
			// gives "ERR_R" or "ERR_R_amazon".
			return AppUtils.getStringByName(context, (url.getStatus() + "_" + url.getRule() + suffix));
		}
	}


}
