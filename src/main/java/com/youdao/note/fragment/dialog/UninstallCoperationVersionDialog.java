/*
 * Asks the user to uninstall another installed package and, on confirmation, opens the system
 * uninstall screen for it; both buttons close the dialog.
 */
package com.youdao.note.fragment.dialog;

import android.content.Intent;
import android.net.Uri;

import com.youdao.corp.R;

public class UninstallCoperationVersionDialog extends AlertDialogFragment {

    @Override
    protected String getTitle() {
        return null;
    }

    @Override
    protected String getMessage() {
        return getString(R.string.coperation_version_installed_checking_hint);
    }

     @Override
    protected String getPositiveButtonLabel() {
        return getString(R.string.button_uninstall_coperation_version);
    }

    @Override
    protected String getNegativeButtonLabel() {
        return getString(R.string.cancel);
    }

    @Override
    protected void onPositiveButtonClick() {
        // The package: scheme plus ACTION_DELETE is what the system uninstaller expects to
        // identify the target app.
        Uri packageURI = Uri.parse("package:com.youdao.note.qun");
        Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageURI);
        startActivity(uninstallIntent);
        dismiss();
    }

    @Override
    protected void onNegativeButtonClick() {
        dismiss();
    }

}
