// Stand-in for the StartApp ads SDK's consent dialog: a plain dialog asking for consent to ads.
// Either answer saves the decision in the stand-in's own SharedPreferences.
package com.startapp.consentdialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class ConsentDialogFragment {

    private static final String PREFS = "startapp_consent";

    public static boolean isUserDecisionSaved(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).contains("consent");
    }

    public static void show(final Activity activity) {
        DialogInterface.OnClickListener answer = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                        .putBoolean("consent", which == DialogInterface.BUTTON_POSITIVE).commit();
            }
        };
        new AlertDialog.Builder(activity)
                .setMessage("May this app show ads chosen for you?")
                .setPositiveButton("Yes", answer)
                .setNegativeButton("No", answer)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        if (activity instanceof ConsentDialogListener) {
                            ((ConsentDialogListener) activity).onConsentDialogDismissed();
                        }
                    }
                })
                .show();
    }
}
