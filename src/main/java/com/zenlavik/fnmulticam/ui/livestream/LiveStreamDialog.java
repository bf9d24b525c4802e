/*
 * Shows the live broadcast dialog for the current activity. If the stream manager already holds a
 * tag under "liveStreamTag", the dialog reports that broadcast's type, state and RTMP link.
 * Otherwise it offers two fields, for an address and a stream key. Confirming a filled form does
 * three things: it stores a new tag with the manager, writes the same link and platform to
 * GpsPrefs, and then asks the settings screens to reload.
 */
package com.zenlavik.fnmulticam.ui.livestream;

import android.app.Activity;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.zenlavik.fnmulticam.MainActivity;
import com.zenlavik.fnmulticam.MultiCamApplication;
import com.zenlavik.fnmulticam.StringRes;
import com.zenlavik.fnmulticam.camera.CameraDevice;
import com.zenlavik.fnmulticam.prefs.GpsPrefs;
import com.zenlavik.fnmulticam.stream.LiveStreamManager;
import com.zenlavik.fnmulticam.stream.LiveStreamTag;
import com.zenlavik.fnmulticam.ui.FragmentNavigator;
import com.zenlavik.fnmulticam.widget.MessageDialog;

/**
 * The live broadcast dialog: it shows the broadcast that is set up, or lets the user set one up
 * with the RTMP address and the stream key of the platform.
 */
public class LiveStreamDialog {

    public static void show(final CameraDevice camera, boolean animate) {
        MultiCamApplication.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                // With no current activity there is nothing to attach the dialog to, so the call
                // does nothing.
                final Activity activity = MainActivity.current;
                if (activity == null)
                    return;
                final LiveStreamManager manager = LiveStreamManager.getInstance(activity);
                // The form's OK handler stores its tag under this same key, so showing the dialog
                // again after a successful set-up takes the summary branch.
                LiveStreamTag tag = manager.getTag("liveStreamTag");
                MessageDialog dialog = new MessageDialog(activity);
                dialog.setTitle(activity.getString(StringRes.fn_live_stream_dialog_title));
                if (tag != null) {
                    // Type and state go on the first line and the RTMP link on the second.
                    dialog.setMessage(tag.getType() + ": " + tag.getState() + "\n" + tag.getInfo().getRtmpLink());
                    // The summary branch passes no listener, so pressing OK here changes no stored
                    // state.
                    dialog.setPositiveButton(activity.getString(StringRes.fn_live_stream_dialog_ok), null, true);
                } else {
                    LinearLayout form = new LinearLayout(activity);
                    form.setOrientation(LinearLayout.VERTICAL);
                    final EditText address = new EditText(activity);
                    address.setHint("rtmp://");
                    final EditText key = new EditText(activity);
                    key.setHint("stream key");
                    form.addView(address);
                    form.addView(key);
                    dialog.setView(form);
                    dialog.setPositiveButton(activity.getString(StringRes.fn_live_stream_dialog_ok), new MessageDialog.ButtonListener() {
                        @Override
                        public void onClick(MessageDialog d, int which) {
                            // Both values are trimmed, so spaces typed around them do not end up
                            // in the link.
                            String url = address.getText().toString().trim();
                            String streamKey = key.getText().toString().trim();
                            // If either field is empty, the handler returns before anything is
                            // stored.
                            if (url.length() == 0 || streamKey.length() == 0)
                                return;
                            // The platform is chosen by substring: any address containing
                            // "facebook" becomes FACEBOOK_LIVE, and every other address becomes
                            // YOUTUBE_LIVE.
                            boolean facebook = url.contains("facebook");
                            // The link is the address and the key joined by a slash, so address
                            // "A" and key "K" give "A/K".
                            String link = url + "/" + streamKey;
                            manager.putTag(new LiveStreamTag("liveStreamTag",
                                    facebook ? LiveStreamTag.LiveStreamType.FACEBOOK_LIVE : LiveStreamTag.LiveStreamType.YOUTUBE_LIVE,
                                    new LiveStreamTag.Account(url, streamKey), new LiveStreamTag.Info(streamKey, link)));
                            // The key doubles as the broadcast id. The two type flags are written
                            // as opposites, so exactly one of them is true.
                            GpsPrefs.putString2("broadcast_id", streamKey);
                            GpsPrefs.putString2("rtmp_link", link);
                            GpsPrefs.putBoolean2("live_stream_type_youtube", !facebook);
                            GpsPrefs.putBoolean2("live_stream_type_facebook", facebook);
                            // This runs after the prefs are written, so screens that reload see
                            // the new link and type.
                            FragmentNavigator.notifySettingsReloaded();
                        }
                    }, true);
                    // Only the set-up form gets a Cancel button.
                    dialog.setNegativeButton(activity.getString(StringRes.fn_btn_cancel), null, true);
                }
                dialog.show();
            }
        });
    }
}
