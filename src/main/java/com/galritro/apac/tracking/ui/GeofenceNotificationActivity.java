/*
 * Shows incoming geofence notifications as a full-screen list that can appear over the lock
 * screen, plays an alert sound and wakes the screen. Each intent carrying notification data is
 * wrapped in a NotificationUIData with its attachment actions and put at the front of the static
 * notificationList. Such intents arrive at launch through onCreate or later through onNewIntent.
 * DriverNotificationAdaptor renders that list with at most one entry expanded. Entries leave
 * through acknowledge, close, attachment or navigation buttons, through a delete intent, or after
 * a 30 second timer when no acknowledgement is needed. List changes broadcast the new count, and
 * dismissals are broadcast with the entry's listener id.
 */
package com.galritro.apac.tracking.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.galritro.apac.common.device.Utils;
import com.galritro.apac.common.drivernotification.GeofenceNotificationData;
import com.galritro.apac.common.ui.TNDialogKt;
import com.galritro.apac.tracking.R;
import com.galritro.apac.tracking.util.GeofenceLogger;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps no per-entry state in the instance: entries live in the static notificationList so they
 * outlive a single instance, while the instance owns the views, wake lock, media player and
 * text-to-speech helper.
 */
public class GeofenceNotificationActivity extends Activity {
    /**
     * Keys shared with senders and receivers: the delete flag, the serialized
     * GeofenceNotificationData, the canceled flag and listener id of the dismissal broadcast, that
     * broadcast's action, and the text-to-speech flag.
     */
    public static final String DN_DRIVER_NOTIFICATION_DELETE = "notification.delete";
    public static final String DN_DRIVER_NOTIFICATION_DATA = "notification.data";
    public static final String DN_EXTRA_DIALOG_CANCELED = "dialog_canceled";
    public static final String DN_EXTRA_LISTENER_ID = "action_listener_id";
    public static final String DN_ACTION_DIALOG_DIMISSED = "dialog_dimissed";
    public static final String DN_PLAY_TEXT_TO_SPEECH = "playTextToSpeech";

    /**
     * Action of the count broadcast and the key of its integer extra, both used by
     * sendNotificationCountUpdate.
     */
    public static final String DRIVER_NOTIFICATION_COUNT = "notification.count";
    public static final String DRIVER_NOTIFICATION_UPDATE = "notification.update";

    /**
     * Static, so every instance in the process shares it and it survives recreation of the
     * activity; new entries go to index 0, so the newest is first. clearAllNotifications replaces
     * the list object rather than emptying it.
     */
    static List<NotificationUIData> notificationList = new ArrayList<>();
    /**
     * True between onResume and onPause; the auto-dismiss timer reads it to choose between routing
     * removal through an intent and updating the list directly.
     */
    static boolean isDisplayed = false;

    /**
     * Created while the activity is built on the main thread, so posted runnables (auto-dismiss,
     * wake-lock release, navigation) run where views may be touched.
     */
    Handler handler = new Handler();
    /**
     * Acquired briefly by turnScreenON when an entry arrives and released 200 ms later.
     */
    private PowerManager.WakeLock wakeLock;
    DriverNotificationAdaptor driverNotificationAdaptor;
    ListView notificationsListView;
    MediaPlayer mMediaPlayer;
    /**
     * Cleared when volume setup or player creation in onCreate throws; after that neither the
     * alert nor text-to-speech plays.
     */
    private boolean okToPlayAudio = true;
    /**
     * Assigned in onCreate; used for install checks and text-to-speech.
     */
    Utils utils = null;
    private View lastShownExpandedView;
    TextView headingTxt;


    @Override
    protected void onNewIntent(Intent newIntent) {
        super.onNewIntent(newIntent);

        // Delete takes precedence: an intent with the delete flag is only removed even though it
        // also carries data, as the auto-dismiss intent does. Intents with neither extra are
        // ignored.
        if (newIntent.getBooleanExtra(DN_DRIVER_NOTIFICATION_DELETE, false)) {
            removeNotification(newIntent);
        }

        else if (newIntent.hasExtra(DN_DRIVER_NOTIFICATION_DATA)) {
            addNotificationData(newIntent);
        }
    }

    private void updateCount() {
        // For example, with three entries the value 3 is formatted into the
        // notification_pending_count string.
        headingTxt.setText(getString(R.string.notification_pending_count, notificationList.size()));
    }

    /**
     * Removes the first entry whose data id equals the id in the intent's data; if none matches,
     * nothing changes. After a removal it refreshes the list view, updates and broadcasts the
     * count, and finishes the activity once the list is empty. The intent must carry the data
     * extra.
     */
    public void removeNotification(Intent newIntent) {
        GeofenceNotificationData notificationData = (GeofenceNotificationData) newIntent
                .getSerializableExtra(DN_DRIVER_NOTIFICATION_DATA);
        NotificationUIData dataToRemove = null;
        for(NotificationUIData dialogData : notificationList) {

            if (dialogData.notificationData.getId().equals(notificationData.getId())) {
                dataToRemove = dialogData;
                break;
            }
        }
        if(dataToRemove != null) {
            notificationList.remove(dataToRemove);
            // Setting the adapter again makes the list view re-read the shared list.
            notificationsListView.setAdapter(driverNotificationAdaptor);
            updateCount();
            sendNotificationCountUpdate();
            if(notificationList.size() == 0) {
                finish();
            }
        }
    }

    public void addNotificationData(Intent newIntent) {
        // The listener id may be null; it is later passed along in dismissal broadcasts only when
        // present.
        String listenerId = newIntent.getStringExtra(DN_EXTRA_LISTENER_ID);
        final GeofenceNotificationData notificationData = (GeofenceNotificationData) newIntent
                .getSerializableExtra(DN_DRIVER_NOTIFICATION_DATA);
        boolean shouldPlayTTS = newIntent.getBooleanExtra(DN_PLAY_TEXT_TO_SPEECH, false);

        final ATTACHMENT_TYPE attachment1Type;
        final ATTACHMENT_TYPE attachment2Type;

        // The first slot can only hold a pre-trip checklist and the second only a document. A
        // missing reference leaves the slot null, which gives null button text and hides that
        // button.
        if(notificationData.getPtcRef() != null) {
            attachment1Type = ATTACHMENT_TYPE.PTC;
        } else {
            attachment1Type = null;
        }

        if(notificationData.getDocumentRef() != null) {
            attachment2Type = ATTACHMENT_TYPE.DOCUMENT;
        } else {
            attachment2Type = null;
        }


        // Each runnable checks both types. With the assignments above, the first only opens a
        // checklist and the second only a document.
        Runnable attachment1Runnable = new Runnable() {
            @Override
            public void run() {

                if(attachment1Type == ATTACHMENT_TYPE.PTC) {
                    startPTC(notificationData.getPtcRef());
                } else if(attachment1Type == ATTACHMENT_TYPE.DOCUMENT) {
                    startEasyDocs(notificationData.getDocumentRef());
                }
            }
        };

        Runnable attachment2Runnable = new Runnable() {
            @Override
            public void run() {
                if(attachment2Type == ATTACHMENT_TYPE.PTC) {
                    startPTC(notificationData.getPtcRef());
                } else if(attachment2Type == ATTACHMENT_TYPE.DOCUMENT) {
                    startEasyDocs(notificationData.getDocumentRef());
                }
            }
        };

        // A PTC slot yields "View Pre Trip Checklist", a DOCUMENT slot "View Document", and a null
        // slot null.
        String attachment1ButtonTxt = getAttachmentBtnText(attachment1Type);
        String attachment2ButtonTxt = getAttachmentBtnText(attachment2Type);

        final NotificationUIData uiData = new NotificationUIData(notificationData,
                attachment1Runnable, attachment2Runnable, attachment1ButtonTxt,
                attachment2ButtonTxt, listenerId);

        // The insert must come first: the new entry then sits at index 0, so
        // toggleNotificationExpand(0, true) expands it and collapses every older one.
        addNotificationToList(uiData);
        toggleNotificationExpand(0, true);
        // Every content change installs a new adapter instead of notifying the old one.
        driverNotificationAdaptor = new DriverNotificationAdaptor();
        notificationsListView.setAdapter(driverNotificationAdaptor);

        // Speech is requested only when audio setup succeeded and the sender asked for it.
        if (okToPlayAudio) {
            playAlert();
            if (shouldPlayTTS) {
                utils.requestTextToSpeech(notificationData.getMessage());
            }
        }

        // Auto dismiss if no acknowledgement is required
        if (!notificationData.isRequiresAck()) {
            // Runs 30000 ms (30 seconds) after arrival. Entries already removed by a button or a
            // delete fail the contains check, which compares this exact uiData object, so the
            // timer then does nothing.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {

                    // check if still in the list
                    if (notificationList.contains(uiData)) {

                        // While the screen is showing, removal goes through an intent back to this
                        // activity. SINGLE_TOP sends it to onNewIntent, where removeNotification
                        // also refreshes the list and count. Off screen, the shared list, this
                        // screen's list and count and the count broadcast are updated here.
                        if (isDisplayed) {
                            Intent intentSendMsgRemove = new Intent(getBaseContext(),
                                    GeofenceNotificationActivity.class);
                            intentSendMsgRemove.putExtra(DN_DRIVER_NOTIFICATION_DATA,
                                    notificationData);
                            intentSendMsgRemove.putExtra(DN_DRIVER_NOTIFICATION_DELETE, true);
                            intentSendMsgRemove.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intentSendMsgRemove);
                        } else {
                            notificationList.remove(uiData);
                            notificationsListView.setAdapter(driverNotificationAdaptor);
                            updateCount();
                            sendNotificationCountUpdate();
                        }
                    }
                }
            }, 30000L);
        }

        // Holding the screen-bright wake lock with ACQUIRE_CAUSES_WAKEUP lights the screen. It is
        // released after 200 ms, and the window flags set in onCreate keep the screen on while the
        // activity shows.
        turnScreenON();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                releaseScreenON();
            }
        }, 200);

        // Runs last, so the heading reflects the entry just added.
        updateCount();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // ACQUIRE_CAUSES_WAKEUP makes acquiring the lock turn the screen on instead of only
        // keeping an already-on screen lit.
        int wakeLockFlags = PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP;

        wakeLock = powerManager.newWakeLock(
                wakeLockFlags, "DriverNotification:Screen on while dialog displayed");

        // setting volume , playing alert sound
        AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        try {
            am.setRingerMode(AudioManager.RINGER_MODE_NORMAL);// switch to normal ringer mode
            // Multiplying before dividing keeps integer division from truncating the ratio to
            // zero. For example, with music max 15, ring volume 5 and ring max 7, music becomes
            // 15*5/7 = 10. A ring max of 0 throws ArithmeticException, and the catch handles it.
            am.setStreamVolume(AudioManager.STREAM_MUSIC, am.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
                                    * am.getStreamVolume(AudioManager.STREAM_RING)
                            / am.getStreamMaxVolume(AudioManager.STREAM_RING)
                    , 0);// scale music volume to the ring volume level

            mMediaPlayer = MediaPlayer.create(this, R.raw.alert);
        } catch (Exception e) {
            okToPlayAudio = false;
            GeofenceLogger.error("Geofence Notification", "Unable to play alert, User might be in Do Not Disturb Mode!");
        }

        // requestWindowFeature has to be called before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);// to remove title tab
        setContentView(R.layout.geofence_notification);

        Window window = getWindow();
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Lets the activity show over the lock screen, turn the screen on and keep it on while
        // visible.
        getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                        | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);


        utils = new Utils(this);
        Intent intent = getIntent();

        driverNotificationAdaptor = new DriverNotificationAdaptor();

        headingTxt = findViewById(R.id.heading);
        notificationsListView = findViewById(R.id.notificationListView);
        notificationsListView.setAdapter(driverNotificationAdaptor);
        setTitle(R.string.notifications_title);

        // Sends one acknowledged broadcast per pending entry (canceled extra false), then empties
        // the shared list and closes.
        findViewById(R.id.notification_positive_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for (NotificationUIData uiData : notificationList){
                    finishWithAck(uiData.listenerId, false);
                }
                clearAllNotifications();
                GeofenceNotificationActivity.this.finish();
            }
        });

        // Closes without acknowledging or removing anything; the entries stay in the static list
        // and the count is unchanged.
        findViewById(R.id.notification_negative_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GeofenceNotificationActivity.this.finish();
            }
        });

        // A null saved state means a fresh launch, so the launch intent's data is added. On
        // recreation the entries are already in the static list, and adding the launch data again
        // would duplicate one, so only the count is refreshed.
        if (savedInstanceState == null) {
            if (intent.hasExtra(DN_DRIVER_NOTIFICATION_DATA)) {
                addNotificationData(intent);
            } else {
                updateCount();
            }
        } else {
            updateCount();
        }
    }

    /**
     * Maps a slot type to its full button label, or to null for an empty slot. The collapsed row
     * shortens these labels to PTC or DOC.
     */
    private String getAttachmentBtnText(ATTACHMENT_TYPE attachmentType) {
        if(attachmentType != null) {
            if(attachmentType.equals(ATTACHMENT_TYPE.DOCUMENT)) {
                return "View Document";
            } else if(attachmentType.equals(ATTACHMENT_TYPE.PTC)) {
                return "View Pre Trip Checklist";
            }
        }

        return null;
    }

    /**
     * Builds and shows a dialog whose single OK button cancels it.
     */
    private void showErrorMsg(String title, String msg) {
        AlertDialog.Builder confirmationDialog = new AlertDialog.Builder(GeofenceNotificationActivity.this);
        confirmationDialog.setTitle(title);
        confirmationDialog.setMessage(msg);
        confirmationDialog.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
            }
        });

        confirmationDialog.show();
    }


    /**
     * Opens the given document through an explicit component, passing the reference as
     * "document.id". When that package is not installed, a long toast is shown instead.
     */
    private void startEasyDocs(String documentRef) {
        if(utils.isApplicationInstalled("com.galritro.apac.easydocs")) {
            Intent launchIntent = new Intent();
            launchIntent.setComponent(new ComponentName("com.galritro.apac.easydocs", "com.galritro.apac.easydocs.ui.ActivityMain"));
            launchIntent.putExtra("document.id", documentRef);
            startActivity(launchIntent);
        } else {
            TNDialogKt.showToast(getApplicationContext(), getString(R.string.easy_docs_not_found), Toast.LENGTH_LONG);
        }
    }


    /**
     * Opens the checklist through an explicit component, passing the reference as "EXTRA_CHK_ID".
     * When that package is not installed, a long toast is shown instead.
     */
    private void startPTC(String ptcRef) {
        if(utils.isApplicationInstalled("com.galritro.apac.pretrip")) {
            Intent launchIntent = new Intent();
            launchIntent.setComponent(new ComponentName("com.galritro.apac.pretrip", "com.galritro.apac.pretrip.ui.ChecklistActivity"));
            launchIntent.putExtra("EXTRA_CHK_ID", ptcRef);
            startActivity(launchIntent);
        } else {
            TNDialogKt.showToast(getApplicationContext(), getString(R.string.pre_trip_not_found), Toast.LENGTH_LONG);
        }
    }

    /**
     * Sends the coordinates as strings under "lat" and "lon" with the navigate flag. sendBroadcast
     * returns nothing, so this method cannot learn whether navigation started.
     */
    private void startNav(String lat, String lng, boolean navigate) {
        Intent intent = new Intent("com.galritro.apac.smartnav3d.action.navigate_to");
        intent.putExtra("lat", lat);
        intent.putExtra("lon", lng);
        intent.putExtra("navigate", navigate);
        sendBroadcast(intent);
    }

    private void turnScreenON() {
        // The isHeld checks keep overlapping arrivals from acquiring twice. For example, arrivals
        // at 0 and 100 ms: the second finds the lock held, the 200 ms timer releases it, and the
        // 300 ms timer finds nothing to release.
        if (!wakeLock.isHeld()) {
            wakeLock.acquire();
        }
    }

    private void releaseScreenON() {
        if (wakeLock.isHeld()) {
            wakeLock.release();
        }
    }


    @Override
    protected void onResume() {
        // Marks the screen visible, then re-broadcasts the count, so listeners get the current
        // size whenever the activity comes back.
        isDisplayed = true;
        sendNotificationCountUpdate();
        super.onResume();
    }


    @Override
    protected void onPause() {
        // From here until the next resume, the auto-dismiss timer removes entries directly instead
        // of sending an intent.
        isDisplayed = false;
        super.onPause();
    }


    @Override
    protected void onDestroy() {
        // The player is null when audio setup threw before it was created.
        if (null != mMediaPlayer) {
            mMediaPlayer.release();
        }

        // Shuts down the text-to-speech helper owned by this instance.
        utils.closeTextToSpeech();
        super.onDestroy();
    }

    /**
     * Callers only reach this when okToPlayAudio is true.
     */
    protected void playAlert() {

        Log.i("MessageAlertDialog", "Starting");
        mMediaPlayer.start();
    }

    /**
     * Sets isExpanded to value on the entry at position and to false on every other entry, so at
     * most one entry is expanded. With three entries, (1, true) expands only index 1, while (1,
     * false) collapses all of them.
     */
    private void toggleNotificationExpand(int position, boolean value) {

        for(int i=0; i<notificationList.size(); i++) {
            NotificationUIData notificationUIData = notificationList.get(i);
            if (i==position) {
                notificationUIData.isExpanded = value;
            } else {
                notificationUIData.isExpanded = false;
            }
        }
    }

    /**
     * Prepends, so the newest entry is at index 0, and broadcasts the new size.
     */
    private void addNotificationToList(NotificationUIData notificationUIData) {
        notificationList.add(0, notificationUIData);
        sendNotificationCountUpdate();
    }

    /**
     * Removes by index, skipping an index at or past the end, and broadcasts the count either way.
     * Callers pass the position captured when the row was built.
     */
    private void removeNotificationFromList(int position) {
        if(notificationList.size() > position) {
            notificationList.remove(position);
        }
        sendNotificationCountUpdate();
    }

    /**
     * Swaps in a new empty list and broadcasts a count of zero.
     */
    private void clearAllNotifications() {
        notificationList = new ArrayList<>();
        sendNotificationCountUpdate();
    }

    /**
     * Broadcasts the current size of the shared list under DRIVER_NOTIFICATION_COUNT.
     */
    private void sendNotificationCountUpdate() {
        Intent intentUpdateNotificationCount = new Intent(DRIVER_NOTIFICATION_UPDATE);
        intentUpdateNotificationCount.putExtra(DRIVER_NOTIFICATION_COUNT, notificationList.size());
        sendBroadcast(intentUpdateNotificationCount);
    }

    /**
     * Broadcasts the dismissal with the canceled extra false, meaning acknowledged, plus the
     * listener id when one is given. The activity finishes only when shouldFinish is true.
     */
    private void finishWithAck(String listenerId, boolean shouldFinish) {
        setResult(Activity.RESULT_CANCELED);
        Intent intentNotificationDimissed = new Intent(DN_ACTION_DIALOG_DIMISSED);
        intentNotificationDimissed.putExtra(DN_EXTRA_DIALOG_CANCELED, false);
        if(listenerId != null) {
            intentNotificationDimissed.putExtra(DN_EXTRA_LISTENER_ID, listenerId);
        }
        Log.w("TESTING", "Cancel PRESSED");
        sendBroadcast(intentNotificationDimissed);

        if (shouldFinish) {
            finish();
        }
    }


    /**
     * Sends the same broadcast as finishWithAck except that the canceled extra is true, marking a
     * dismissal without acknowledgement. The close buttons use it.
     */
    private void finishWithoutAck(String listenerId, boolean shouldFinish) {
        setResult(Activity.RESULT_CANCELED);
        Intent intentNotificationDimissed = new Intent(DN_ACTION_DIALOG_DIMISSED);
        intentNotificationDimissed.putExtra(DN_EXTRA_DIALOG_CANCELED, true);
        if(listenerId != null) {
            intentNotificationDimissed.putExtra(DN_EXTRA_LISTENER_ID, listenerId);
        }
        Log.w("TESTING", "Cancel PRESSED");
        sendBroadcast(intentNotificationDimissed);

        if (shouldFinish) {
            finish();
        }
    }



    /**
     * Reads the static notificationList directly and holds no copy, so each new instance set on
     * the list view shows the list's current contents.
     */
    class DriverNotificationAdaptor extends BaseAdapter {

        @Override
        public int getCount() {
            return notificationList.size();
        }

        @Override
        public Object getItem(int position) {
            return notificationList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0; nothing here depends on stable ids.
            return 0;
        }

        //show expanded and minimised view
        @Override
        public View getView(final int position, View row, ViewGroup parent) {
            // Every listener below captures this entry together with position; both describe the
            // list as it was when the row was built.
            final NotificationUIData dialogData = notificationList.get(position);
            // Decides whether the route button appears. In the collapsed row it also decides
            // whether the title or the title hint is shown.
            boolean hasLatLng = dialogData.notificationData.getLat() != null;
            // Rows are filled only when inflated, so a recycled row, which would keep another
            // entry's layout, text and listeners, is not used.
            row = null;

            // Collapsed entries use notification_parent with short labels. The expanded entry uses
            // notification_child with full labels, an ack button and a fallback heading.
            if(!dialogData.isExpanded) {
                if(row==null) {
                    LayoutInflater inflater = (LayoutInflater)getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    row = inflater.inflate(R.layout.notification_parent, null);
                    TextView dialogTitle = row.findViewById(R.id.title);
                    TextView dialogMessage = row.findViewById(R.id.message);
                    // With coordinates the title is shown, otherwise the title hint.
                    String title = (dialogData.notificationData.getLat() != null) ? dialogData.notificationData.getTitle() : dialogData.notificationData.getTitleHint();
                    dialogTitle.setText(title);
                    dialogMessage.setText(dialogData.notificationData.getMessage());

                    if(dialogData.ext1Text != null) {
                        Button ptcBtn = row.findViewById(R.id.notification_ext1_btn);
                        ptcBtn.setVisibility(View.VISIBLE);
                        // "View Pre Trip Checklist" lowercased contains "pre", so it shows PTC;
                        // "View Document" does not, so it shows DOC.
                        ptcBtn.setText(dialogData.ext1Text.toLowerCase().contains("pre") ? "PTC" : "DOC");
                        ptcBtn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Opening an attachment counts as acknowledgement: the entry is
                                // removed, the acknowledged broadcast is sent and the activity
                                // finishes.
                                dialogData.ext1Runnable.run();
                                removeNotificationFromList(position);
                                finishWithAck(dialogData.listenerId, true);
                            }
                        });
                    }

                    if(dialogData.ext2Text != null) {
                        Button docBtn = row.findViewById(R.id.notification_ext2_btn);
                        docBtn.setVisibility(View.VISIBLE);
                        docBtn.setText(dialogData.ext2Text.toLowerCase().contains("pre") ? "PTC" : "DOC");
                        docBtn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialogData.ext2Runnable.run();
                                removeNotificationFromList(position);
                                finishWithAck(dialogData.listenerId, true);
                            }
                        });
                    }

                    if(hasLatLng) {
                        Button routeToButton = row.findViewById(R.id.notification_route_to_btn);
                        routeToButton.setVisibility(View.VISIBLE);
                        routeToButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Posted, so navigation and the list rebuild run after the click
                                // callback returns. The entry is removed without a dismissal
                                // broadcast, and the activity stays open.
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        startNav(dialogData.notificationData.getLat(), dialogData.notificationData.getLng(), dialogData.notificationData.isNavigate());
                                        removeNotificationFromList(position);
                                        driverNotificationAdaptor = new DriverNotificationAdaptor();
                                        notificationsListView.setAdapter(driverNotificationAdaptor);
                                        updateCount();
                                    }
                                });
                            }
                        });
                    }

                    final Button dismissBtn = row.findViewById(R.id.notification_close_btn);
                    // Entries that need acknowledgement get no close button while collapsed, so
                    // they must be expanded to be acknowledged, unless an attachment, route or the
                    // positive button ends them.
                    if(dialogData.notificationData.isRequiresAck()) {
                        dismissBtn.setVisibility(View.GONE);
                    } else {
                        dismissBtn.setVisibility(View.VISIBLE);
                        dismissBtn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Collapses all entries before removing this one, so no shifted
                                // index stays expanded. The removal is reported as not
                                // acknowledged, and the activity closes when nothing is left.
                                toggleNotificationExpand(position, false);
                                removeNotificationFromList(position);
                                finishWithoutAck(dialogData.listenerId, false);
                                updateCount();
                                if(notificationList.size() == 0) {
                                    finish();
                                }
                                driverNotificationAdaptor = new DriverNotificationAdaptor();
                                notificationsListView.setAdapter(driverNotificationAdaptor);
                            }
                        });
                    }


                    row.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            toggleNotificationExpand(position, true);
                            driverNotificationAdaptor = new DriverNotificationAdaptor();
                            notificationsListView.setAdapter(driverNotificationAdaptor);
                            // Rebuilds with the tapped entry expanded, then scrolls it to the top
                            // of the list.
                            notificationsListView.setSelectionFromTop(position, 0);
                        }
                    });
                }
            } else {
                if(row==null) {
                    LayoutInflater inflater = (LayoutInflater)getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    row = inflater.inflate(R.layout.notification_child, null);
                    TextView dialogTitle = row.findViewById(R.id.notification_heading);
                    TextView dialogTitleHint = row.findViewById(R.id.notification_heading_hint);
                    TextView dialogMessage = row.findViewById(R.id.notification_message);
                    // Uses the geofence_notification string when the data has no title.
                    String title = (dialogData.notificationData.getTitle() == null) ?
                            getString(R.string.geofence_notification) : dialogData.notificationData.getTitle();
                    dialogTitle.setText(title);
                    dialogTitleHint.setText(dialogData.notificationData.getTitleHint());
                    dialogMessage.setText(dialogData.notificationData.getMessage());

                    if (dialogData.ext1Text != null) {
                        Button ptcBtn = row.findViewById(R.id.notification_ext1_btn);
                        ptcBtn.setVisibility(View.VISIBLE);
                        // The expanded row shows the full label from getAttachmentBtnText.
                        ptcBtn.setText(dialogData.ext1Text);
                        ptcBtn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialogData.ext1Runnable.run();
                                removeNotificationFromList(position);
                                finishWithAck(dialogData.listenerId, true);
                            }
                        });
                    }

                    if(dialogData.ext2Text != null) {
                        Button docBtn = row.findViewById(R.id.notification_ext2_btn);
                        docBtn.setVisibility(View.VISIBLE);
                        docBtn.setText(dialogData.ext2Text);
                        docBtn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialogData.ext2Runnable.run();
                                removeNotificationFromList(position);
                                finishWithAck(dialogData.listenerId, true);
                            }
                        });
                    }

                    if(hasLatLng) {
                        Button routeToButton = row.findViewById(R.id.notification_route_to_btn);
                        routeToButton.setVisibility(View.VISIBLE);
                        routeToButton.setText(R.string.navigate);
                        routeToButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        startNav(dialogData.notificationData.getLat(), dialogData.notificationData.getLng(), dialogData.notificationData.isNavigate());
                                        removeNotificationFromList(position);
                                        driverNotificationAdaptor = new DriverNotificationAdaptor();
                                        notificationsListView.setAdapter(driverNotificationAdaptor);
                                        updateCount();
                                     }
                                });
                            }
                        });
                    }

                    if(dialogData.notificationData.isRequiresAck()) {
                        Button ackBtn = row.findViewById(R.id.notification_ack_btn);
                        // With coordinates the route button already offers navigation, so the ack
                        // button is labelled dismiss; it still sends the acknowledged broadcast.
                        if(hasLatLng) {
                            ackBtn.setText(R.string.dismiss);
                        }
                        ackBtn.setVisibility(View.VISIBLE);
                        ackBtn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Acknowledges without opening anything and keeps the activity
                                // open while entries remain.
                                removeNotificationFromList(position);
                                finishWithAck(dialogData.listenerId, false);
                                driverNotificationAdaptor = new DriverNotificationAdaptor();
                                notificationsListView.setAdapter(driverNotificationAdaptor);
                                updateCount();
                                if(notificationList.size() == 0) {
                                    finish();
                                }
                            }
                        });
                    }

                    final Button closeBtn = row.findViewById(R.id.notification_close_btn);
                    // Same rule as the collapsed row: entries that need acknowledgement can only
                    // be closed through the ack button or an action.
                    if(dialogData.notificationData.isRequiresAck()) {
                        closeBtn.setVisibility(View.GONE);
                    } else {
                        closeBtn.setVisibility(View.VISIBLE);
                        closeBtn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                toggleNotificationExpand(position, false);
                                removeNotificationFromList(position);
                                finishWithoutAck(dialogData.listenerId, false);
                                driverNotificationAdaptor = new DriverNotificationAdaptor();
                                notificationsListView.setAdapter(driverNotificationAdaptor);
                                updateCount();
                                if(notificationList.size() == 0) {
                                    finish();
                                }
                            }
                        });
                    }

                    row.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Passing false for this position collapses every entry, so tapping
                            // the expanded row returns to the all-collapsed view.
                            toggleNotificationExpand(position, false);
                            driverNotificationAdaptor = new DriverNotificationAdaptor();
                            notificationsListView.setAdapter(driverNotificationAdaptor);
                        }
                    });
                    lastShownExpandedView = row;
                }
            }
            return row;
        }
    }

    /**
     * One displayed entry: the data, two attachment actions with their labels (a null label means
     * no button), the listener id for dismissal broadcasts, and whether it is the expanded row.
     */
    class NotificationUIData {
        public GeofenceNotificationData notificationData;
        public Runnable ext1Runnable;
        public Runnable ext2Runnable;
        public boolean isExpanded = false;
        public String ext1Text;
        public String ext2Text;
        public String listenerId;


        public NotificationUIData(GeofenceNotificationData notificationData, Runnable attachment1Runnable,
                                  Runnable attachment2Runnable, String attachment1Text, String attachment2Text, String listenerId) {
            this.notificationData = notificationData;
            this.ext1Runnable = attachment1Runnable;
            this.ext2Runnable = attachment2Runnable;
            this.ext1Text = attachment1Text;
            this.ext2Text = attachment2Text;
            this.listenerId = listenerId;
        }
    }


    /**
     * Kinds of attachment an entry can open; a slot with no attachment holds null instead.
     */
    public enum ATTACHMENT_TYPE {
        DOCUMENT,
        PTC
    }
}
