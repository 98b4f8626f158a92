/*
 * UI helpers for opening the editor, a delete confirmation dialog, the status icon and its blink
 * animation, build detection by class name, a purchase dialog, and price text built from the
 * content extractor's current and previous values.
 */
package com.prilania.urlchecker_amazon.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;

import com.prilania.contentExtractor.ContentExtractor;
import com.prilania.urlchecker_amazon.EditURLsActivity;
import com.prilania.urlchecker_amazon.R;
import com.prilania.urlchecker_amazon.model.MonitoredUrl;
import com.prilania.urlchecker_amazon.model.MonitoredUrl.ValidationStatus;

import app.util.AppLinks;

public class UiUtils {

	//*************************************************************************************************
	//	Public Methods
	//*************************************************************************************************
	
	
	public static void openEditor(Context context, String urlToFill) {
		// NEW_TASK lets non-activity callers such as the service start the editor; CLEAR_TOP
		// brings an existing editor forward and removes the activities above it.
		Intent intent = new Intent(context, EditURLsActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
		if (urlToFill != null) {
			Bundle bundle = new Bundle();
			// Nothing is attached when urlToFill is null, so the editor opens empty.
			bundle.putString("PARAM_CHECK_ID", urlToFill);
			intent.putExtras(bundle);
		}
		context.startActivity(intent);
	}
	
	
	public static void showDeleteDialog(Context context, MonitoredUrl item,	DialogInterface.OnClickListener listener) {
		// The title fills the delete_question format; one listener serves both buttons and tells
		// them apart by its which argument.
		new AlertDialog.Builder(context)
				.setMessage(String.format(context.getString(R.string.delete_question), item.getTitle()))
				.setPositiveButton(android.R.string.yes, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.show();
	}


	public static void updateStatusIcon(ImageView icon, MonitoredUrl url) {
		// While validating, the icon fades from alpha 1 to 0 over 500 ms, reverses and repeats
		// without end until a later call with a non-validating URL.
		if (url.isValidating()) {
			icon.setImageResource(R.drawable.ic_autorenew_black_18dp);
			final Animation animation = new AlphaAnimation(1, 0); //Change alpha from fully visible to invisible
			animation.setDuration(500); //duration - half a second
			animation.setInterpolator(new LinearInterpolator()); //do not alter animation rate
			animation.setRepeatCount(Animation.INFINITE); //Repeat animation infinitely
			animation.setRepeatMode(Animation.REVERSE); 
			icon.setAnimation(animation);
			icon.startAnimation(animation);
		} else {
			// Cancelling and clearing the animation stops a reused view from blinking with its new
			// content.
			if (icon.getAnimation() != null)	{
				icon.getAnimation().cancel();
				icon.setAnimation(null);
			}
			// Checks run in order: alert, then ERR, then the refresh icon as a fallback.
			if (url.isAlert()) {
				icon.setImageResource(R.drawable.ic_done_black_18dp);
			} else if (url.getStatus() == ValidationStatus.ERR){
				icon.setImageResource(R.drawable.outline_error_black_18);
			} else {
				icon.setImageResource(R.drawable.ic_autorenew_black_18dp);
			}
		}
	}


	public static boolean isPaidBuild() {
		// Both checks test the fully qualified class name; the package above contains the word
		// isAmazonBuild looks for but not "paid", so isAmazonBuild is true and isPaidBuild is
		// false.
		return UiUtils.class.getName().contains("paid");
	}

	public static boolean isAmazonBuild() {
		return UiUtils.class.getName().contains("amazon");
	}
	
	public static void showLimitDialog(final Context context) {
		AlertDialog.Builder adb = new AlertDialog.Builder(context);
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Only the buy button acts; the neutral button just closes the dialog.
				if (which == AlertDialog.BUTTON_NEGATIVE) {
					// The target is this package name plus a suffix, and the underscore is left
					// out when isAmazonBuild is true: package P gives "Ppaid" there and "P_paid"
					// otherwise.
					String suffix = UiUtils.isAmazonBuild() ? "paid" : "_paid";
					String packageName = context.getPackageName() + suffix;
					AppLinks.open(context, packageName);
				}
			}
		};
		adb.setMessage(context.getString(R.string.limit_exceeded))
				.setNegativeButton(R.string.buy_paid, listener)
				.setNeutralButton(android.R.string.cancel, listener)
				.show();
		
	}




	public static String buildPriceText(Context context, MonitoredUrl url) {
		StringBuffer sb = new StringBuffer();
		ContentExtractor curExtractor = ContentExtractor.getContentExtractor(context);
		String curValidationText = curExtractor.getCurrentValidationText(context, url);
		// Shows the not-available text when there is no current value or the status is ERR;
		// otherwise it shows the current value converted from HTML.
		if ( curValidationText == null || url.getStatus() == ValidationStatus.ERR) {
			sb.append(context.getResources().getString(R.string.amazon_current_price_not_available));
		} else {
			sb.append(Html.fromHtml(curValidationText));
		}
		String oldValidationText = curExtractor.getPreviousValidationText(context, url);
		// Appends the old price when one exists and the current one is missing, errored or
		// different: current "10" and old "12" shows both, while equal values show only the
		// current.
		if (oldValidationText != null && 
				(curValidationText == null || 
					url.getStatus() == ValidationStatus.ERR || 
					!curValidationText.equals(oldValidationText)) ) {
			sb.append(String.format(context.getString(R.string.amazon_old_price_label), Html.fromHtml(oldValidationText)));
		}
		return sb.toString();
	}
}
