/*
 * Keeps a user's challenge progress in one shared instance: server-reported completion and prize
 * flags with per-ride check-in counts, local check-ins still waiting to be sent, per-ride selfie
 * reminder flags, and a few preference flags. The constructor loads everything from a private
 * preferences file, and saveState writes changes to the cached state back by rewriting the whole
 * state there. Methods lock on the instance, and the getters hand out copies of the collections.
 * Totals such as ride count, distance and inversions add the server counts and the waiting
 * check-ins together.
 */
package com.alronia.challenge.common;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.alronia.challenge.MyApplication;
import com.alronia.challenge.R;
import com.alronia.challenge.local_notification.LocalNotificationBroadcastReciever;
import com.alronia.challenge.web.WebSettings;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CheckInStatus {
    private static final String LOCAL_NOTIFICATION = "LocalNotification";
    private static final String CHALLENGE_COMPLETE = "ChallengeComplete";
    private static final String PRIZE_AVAILABLE = "PrizeAvailable";
    private static final String PREFS_NAME = "checkInStatus.Preferences";
    private static final String LAST_CHECK_IN_TIME = "LastCheckIn";
    /**
     * Each ride's count is saved under this prefix plus the ride id, for example _check_ins_12.
     */
    private static final String CHECKIN_PREFIX = "_check_ins_";
    private static final String PENDING_KEY = "_pending_";
    private static final String SELFIES_KEY = "_selfies_";
    /**
     * Here and in the next key the trailing space is part of the saved key, so changing it would
     * lose values already stored.
     */
    private static final String ALLOW_UPLOAD = "AllowUpload ";
    private static final String PERMISSION_REQUESTED = "PermissionRequested ";
    private static final String SHOWN_COMPLETED_SCREEN = "ShownCompletedScreen";

    /**
     * One check-in recorded on the device but not yet cleared. The guid picks it out for
     * removePending and failedPending, and the failure count decides when it is given up.
     */
    public class PendingCheckIn {
        private long rideId;
        private String confirmation;
        private long failedAttempts;
        private String guid;

        public long rideId() {
            return rideId;
        }
        public String confirmation() {
            return confirmation;
        }

        public String guid() {
            return guid;
        }

        public long failedAttempts() {
            return failedAttempts;
        }

        public void incrementFailedAttempts() { failedAttempts += 1; }

        public PendingCheckIn(long rideId, String confirmation, String guid, long failedAttempts) {
            this.rideId = rideId;
            this.confirmation = confirmation;
            this.guid = guid;
            this.failedAttempts = failedAttempts;
        }
    }

    private static CheckInStatus instance = null;

    private boolean isChallengeComplete = false;
    private boolean isPrizeAvailable = false;
    private boolean hasSentLocalNotification = false;
    /**
     * Counts from the server, keyed by ride id as text.
     */
    private HashMap<String, Long> checkins = new HashMap<String, Long>();
    private ArrayList<PendingCheckIn> pending = new ArrayList<PendingCheckIn>();
    /**
     * False means a selfie reminder is still open for that ride; true means it was completed.
     */
    private HashMap<Long, Boolean> selfieNotification = new HashMap<Long, Boolean>();
    private SharedPreferences sharedPreferences;

    /**
     * The preference flags are read and written straight to the file rather than held in fields.
     */
    public boolean permissionRequested() {
        synchronized (this) {
            return sharedPreferences.getBoolean(PERMISSION_REQUESTED, false);
        }
    }

    public void setPermissionRequested(boolean newValue) {
        synchronized (this) {
            // commit writes synchronously before returning.
            sharedPreferences.edit().putBoolean(PERMISSION_REQUESTED, newValue).commit();
        }
    }

    public boolean allowUpload() {
        synchronized (this) {
            return sharedPreferences.getBoolean(ALLOW_UPLOAD, false);
        }
    }

    public void setAllowUpload(boolean newValue) {
        synchronized (this) {
            sharedPreferences.edit().putBoolean(ALLOW_UPLOAD, newValue).commit();
        }
    }

    public boolean isChallengeComplete() {
        synchronized (this) {
            return isChallengeComplete;
        }
    }

    public boolean isPrizeAvailable() {
        synchronized (this) {
            return isPrizeAvailable;
        }
    }

    public boolean hasShownCompletedScreen() {
        synchronized (this) {
            // The completed screen counts as shown only for the token that was current when it was
            // marked. A new token makes it unshown again.
            // A null token matches the empty string that setShownCompletedScreen stores for it.
            String token = WebSettings.getInstance().getToken();
            return sharedPreferences.getString(SHOWN_COMPLETED_SCREEN, "").equals(token == null ? "" : token);
        }
    }

    /**
     * Marks the completed screen as shown for the current token, storing a null token as the empty
     * string.
     */
    public void setShownCompletedScreen() {
        synchronized (this) {
            String token = WebSettings.getInstance().getToken();
            if (token == null)
                token = "";
            sharedPreferences.edit().putString(SHOWN_COMPLETED_SCREEN, token).commit();
        }
    }

    /**
     * Loading here means the instance starts with whatever was last saved.
     */
    public CheckInStatus() {
        sharedPreferences = MyApplication.getAppContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        loadState();
    }

    public HashMap<String, Long> getCheckIns() {
        synchronized (this) {
            // Callers get a snapshot; changing it leaves the stored counts alone.
            return (HashMap<String, Long>) checkins.clone();
        }
    }

    public ArrayList<PendingCheckIn> getPending() {
        synchronized (this) {
            // Only the list is copied. The items are the same objects, so incrementing one through
            // the copy changes the stored item.
            return (ArrayList<PendingCheckIn>) pending.clone();
        }
    }

    /**
     * Each waiting check-in counts as one ride; server counts of {3: 2, 5: 1} plus two waiting
     * check-ins give 5.
     */
    public long getRideCount() {
        long rideCount = 0;
        synchronized (this) {
            for (Long cnt : checkins.values()) {
                rideCount += cnt;
            }
            rideCount += pending.size();
        }

        return rideCount;
    }

    /**
     * Each ride's distance is multiplied by its server count, and each waiting check-in adds its
     * ride's distance once. Rides not in the catalogue add nothing.
     */
    public double getRideDistance() {
        double rideDistance = 0.0;
        Rides rides = Rides.getInstance();
        synchronized (this) {
            for (String rideId : checkins.keySet()) {
                long cnt = checkins.get(rideId);
                Ride ride = rides.getRide(rideId);
                if (ride != null)
                    rideDistance += ride.getTotalDistance() * cnt;
            }

            for (PendingCheckIn item : pending) {
                Ride ride = rides.getRide(item.rideId);
                if (ride != null)
                    rideDistance += ride.getTotalDistance();
            }
        }

        return rideDistance;
    }

    /**
     * Summed the same way as the distance, using each ride's inversion count.
     */
    public long getInversionsCount() {
        long inversions = 0;
        Rides rides = Rides.getInstance();
        synchronized (this) {
            for (String rideId : checkins.keySet()) {
                long cnt = checkins.get(rideId);
                Ride ride = rides.getRide(rideId);
                if (ride != null)
                    inversions += ride.getTotalInversions() * cnt;
            }

            for (PendingCheckIn item : pending) {
                Ride ride = rides.getRide(item.rideId);
                if (ride != null)
                    inversions += ride.getTotalInversions();
            }
        }

        return inversions;
    }

    /**
     * Replaces the flags and counts with a server reply that must hold challenge_complete,
     * prize_available and a check_ins object mapping ride id to count, such as {"12": 3}. A
     * missing key or a non-numeric count clears all three in memory without saving, so the file
     * keeps the previous values. Waiting check-ins and selfie flags are left as they were.
     */
    public void loadFromJSON(String json) {
        synchronized (this) {
            isChallengeComplete = false;
            isPrizeAvailable = false;
            checkins.clear();
            try {
                JSONObject jsonObject = new JSONObject(json);

                isChallengeComplete = jsonObject.getBoolean("challenge_complete");
                isPrizeAvailable = jsonObject.getBoolean("prize_available");

                JSONObject chk = jsonObject.getJSONObject("check_ins");
                Iterator<?> keys = chk.keys();
                while (keys.hasNext()) {
                    String key = (String) keys.next();

                    checkins.put(key, chk.getLong(key));
                }

                saveState();
            } catch (JSONException e) {
                isChallengeComplete = false;
                isPrizeAvailable = false;
                checkins.clear();
            }
        }

    }

    /**
     * The check takes the lock on its own, then the lock is taken again to clear the flag and
     * save; a failure to save is ignored.
     */
    public void claimedPrize() {
        if (isPrizeAvailable()) {
            synchronized (this) {
                isPrizeAvailable = false;

                try {
                    saveState();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Writes every field and collection through one editor and commits them together. The lock is
     * reentrant, so callers already holding it can call this.
     */
    private void saveState() {
        synchronized (this) {
            SharedPreferences.Editor editor = sharedPreferences.edit();

            editor.putBoolean(CHALLENGE_COMPLETE, isChallengeComplete);
            editor.putBoolean(PRIZE_AVAILABLE, isPrizeAvailable);
            editor.putBoolean(LOCAL_NOTIFICATION, hasSentLocalNotification);

            // Rides the server no longer lists lose their saved count; the others are put again.
            for (String key : sharedPreferences.getAll().keySet()) {
                if (key.startsWith(CHECKIN_PREFIX))
                    editor.remove(key);
            }
            for (String key : checkins.keySet()) {
                editor.putLong(String.format("%s%s", CHECKIN_PREFIX, key), checkins.get(key));
            }

            // Waiting check-ins are stored as one JSON array string, each item like {"ride" : 12,
            // "confirmation" : "ABC", "guid": "g1", "failed" : 0}.
            JSONArray jsonArray = new JSONArray();
            for (int i = 0; i < pending.size(); i++) {
                PendingCheckIn item = pending.get(i);
                try {
                    jsonArray.put(new JSONObject(String.format("{\"ride\" : %d, \"confirmation\" : \"%s\", \"guid\": \"%s\", \"failed\" : %d}",
                            item.rideId,
                            item.confirmation,
                            item.guid,
                            item.failedAttempts)));
                } catch (JSONException e) {
                }
            }
            String json = jsonArray.toString();
            editor.putString(PENDING_KEY, json);

            jsonArray = new JSONArray();
            Set<Long> keys = selfieNotification.keySet();
            for (Long key : keys) {
                Boolean value = selfieNotification.get(key);
                try {
                    // Flags are stored as the strings True and False, which loadState compares
                    // against True.
                    jsonArray.put(new JSONObject(String.format("{\"ride\" : %d, \"value\" : \"%s\"}",
                            key,
                            (value ? "True" : "False"))));
                } catch (JSONException e) {
                }
            }
            json = jsonArray.toString();
            editor.putString(SELFIES_KEY, json);

            editor.commit();
        }
    }

    /**
     * Rebuilds the flags, the counts from the prefixed keys, and the two JSON arrays from the
     * file. A missing value falls back to false or an empty array.
     */
    public void loadState() {
        synchronized (this) {
            isChallengeComplete = sharedPreferences.getBoolean(CHALLENGE_COMPLETE, false);
            isPrizeAvailable = sharedPreferences.getBoolean(PRIZE_AVAILABLE, false);
            hasSentLocalNotification = sharedPreferences.getBoolean(LOCAL_NOTIFICATION, false);

            Map<String, ?> all = sharedPreferences.getAll();
            checkins.clear();
            pending.clear();
            selfieNotification.clear();
            for (String key : all.keySet()) {
                if (key.startsWith(CHECKIN_PREFIX)) {
                    // saveState writes counts with putLong, so each stored value comes back as a
                    // Long.
                    Long val = (Long) all.get(key);
                    // _check_ins_12 becomes the ride id 12.
                    key = key.substring(CHECKIN_PREFIX.length(), key.length());
                    checkins.put(key, val);
                }
            }

            String jsonPending = sharedPreferences.getString(PENDING_KEY, "[]");
            JSONArray jsonArray;
            // Items parsed before a bad item are kept; the rest of the array is skipped.
            try {
                jsonArray = new JSONArray(jsonPending);
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject item = jsonArray.getJSONObject(i);
                    long rideId = item.getLong("ride");
                    String confirmation = item.getString("confirmation");
                    String guid = item.getString("guid");
                    long failedAttempts = item.getLong("failed");
                    pending.add(new PendingCheckIn(rideId, confirmation, guid, failedAttempts));
                }
            } catch (JSONException e) {
            }

            String jsonSelfies = sharedPreferences.getString(SELFIES_KEY, "[]");
            try {
                jsonArray = new JSONArray(jsonSelfies);
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject item = jsonArray.getJSONObject(i);
                    long rideId = item.getLong("ride");
                    boolean val = item.getString("value").equals("True");
                    selfieNotification.put(rideId, val);
                }
            } catch (JSONException e) {
            }
        }
    }

    /**
     * Each new check-in gets a random guid and a failure count of zero, and is saved at once.
     */
    public void pendingCheckIn(long rideId, String confirmation) {
        synchronized (this) {
            pending.add(new PendingCheckIn(rideId, confirmation, UUID.randomUUID().toString(), 0));
        }
        saveState();
    }

    /**
     * Opens a reminder for the ride, and also reopens one already completed.
     */
    public void pendingSelfie(long rideId) {
        synchronized (this) {
            selfieNotification.put(rideId, false);
        }
        saveState();
    }

    /**
     * Rides with no open reminder are ignored, though the state is still saved.
     */
    public void pendingSelfieComplete(long rideId) {
        synchronized (this) {
            if (selfieNotification.containsKey(rideId))
                selfieNotification.put(rideId, true);
        }
        saveState();
    }

    /**
     * Returns a ride whose reminder is still open, or null. The map has no fixed order, so when
     * several rides are open, which one comes back is not defined.
     */
    public Long getPendingSelfie() {
        synchronized (this) {
            for (Long key : selfieNotification.keySet()) {
                Boolean value = selfieNotification.get(key);
                if (!value)
                    return key;
            }
        }

        return null;
    }

    /**
     * Drops the first check-in with this guid; an unknown guid changes nothing.
     */
    public void removePending(String guid) {
        synchronized (this) {
            for (int i = 0; i < pending.size(); i++) {
                PendingCheckIn item = pending.get(i);
                if (item.guid.equals(guid)) {
                    pending.remove(i);
                    break;
                }

            }
        }

        saveState();
    }

    /**
     * An item is dropped when its count passes 15, that is, on its sixteenth failure. An unknown
     * guid changes nothing.
     */
    public void failedPending(String guid, Exception exc) {
        synchronized (this) {
            for (int i = 0; i < pending.size(); i++) {
                PendingCheckIn item = pending.get(i);
                if (!item.guid.equals(guid))
                    continue;

                item.incrementFailedAttempts();
                if (item.failedAttempts > 15) {
                    pending.remove(i);
                }
                break;
            }
        }

        saveState();
    }

    /**
     * Static shortcuts that run on the shared instance.
     */
    public static void updateCheckInTime(Ride ride) {
        getInstance().updateCheckInTimeInternal(ride);
    }

    public static boolean isCheckInWithin2Minutes() {
        return getInstance().isCheckInWithin2MinutesInternal();
    }

    /**
     * Created lazily on first call, once for all threads. If the constructor throws, null is
     * returned and the next call tries again.
     */
    public static synchronized CheckInStatus getInstance() {
        if (instance == null) {
            try {
                instance = new CheckInStatus();
            } catch (Exception e) {
                instance = null;
            }
        }
        return instance;
    }

    /**
     * Saves the current UTC time as the last check-in, then schedules the one-time reminder.
     */
    private void updateCheckInTimeInternal(Ride ride) {
        synchronized (this) {
            sharedPreferences.edit().putString(LAST_CHECK_IN_TIME, TimeUtils.getCurrentUtcTime()).commit();
        }

        // The flag is persisted, so this reminder is scheduled only once; it fires a day later.
        if (!hasSentLocalNotification) {
            // Set up notification to occur 24 hours in the future
            Context context = MyApplication.getAppContext();
            Intent notificationIntent = new Intent(context, LocalNotificationBroadcastReciever.class);
            notificationIntent.putExtra("Message", String.format(context.getString(R.string.remember_that_time), ride.getName()));
            // FLAG_ONE_SHOT lets the pending intent be used only once.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, notificationIntent, PendingIntent.FLAG_ONE_SHOT);
            long futureInMillis = System.currentTimeMillis() + AlarmManager.INTERVAL_DAY;
            AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
            // RTC_WAKEUP uses wall-clock time and wakes the device when the alarm goes off.
            alarmManager.set(AlarmManager.RTC_WAKEUP, futureInMillis, pendingIntent);

            hasSentLocalNotification = true;
            saveState();
        }
    }

    /**
     * True only when a saved time parses and lies less than 120 seconds from now in either
     * direction; an empty or unparsable value gives false.
     */
    private boolean isCheckInWithin2MinutesInternal() {
        boolean result = false;
        synchronized (this) {
            String lastCheckIn = sharedPreferences.getString(LAST_CHECK_IN_TIME, "");
            if (!lastCheckIn.isEmpty()) {
                Date lastDate = TimeUtils.parseUtc(lastCheckIn);

                if (lastDate != null && Math.abs(TimeUtils.getSecondsDifference(lastDate, TimeUtils.getUTC())) < 120) {
                    result = true;
                }
            }
        }
        return result;
    }
}
