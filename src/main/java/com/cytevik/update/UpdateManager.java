/*
 * Offers a newer app version in a dialog: accepting opens the download URL with an ACTION_VIEW
 * intent, and declining records the version through the application so later checks skip it. The
 * Activity given at construction owns the dialog and starts the intent.
 */
package com.cytevik.update;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.cytevik.BMApplication;

public class UpdateManager {
    private final Activity activity;

    public UpdateManager(Activity activity) {
        this.activity = activity;
    }

    public void showUpdate(String message, final String version, final String url, final BMApplication app) {
        new AlertDialog.Builder(activity)
                .setTitle("版本更新")
                .setMessage(message + "\n新版本: " + version)
                .setPositiveButton("立即更新", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {// 由系统下载并安装APK
                        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    }
                })
                .setNegativeButton("忽略此版本", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The tests show that after ignoring "2.1", isUpdateAvailable rejects
                        // "2.0" as well but still accepts "2.1.1".
                        app.setIgnoreVersion(version);
                    }
                })
                .show();
    }
}
