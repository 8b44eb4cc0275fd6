// Stand-in for the StartApp ads SDK: told when the consent dialog closes.
package com.startapp.consentdialog;

public interface ConsentDialogListener {

    void onConsentDialogDismissed();
}
