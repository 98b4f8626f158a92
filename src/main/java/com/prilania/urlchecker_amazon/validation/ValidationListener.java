/*
 * Callbacks that a validation task calls from its background thread around each check.
 */
package com.prilania.urlchecker_amazon.validation;

import com.prilania.urlchecker_amazon.model.MonitoredUrl;

public interface ValidationListener {
    public void onUrlChecked(MonitoredUrl url);
    public void onValidationStarted();
}
