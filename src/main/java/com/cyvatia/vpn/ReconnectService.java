/*
 * Reconnects the VPN to a saved server after a delay, as a wakeful intent service. The
 * reconnectAfter methods acquire the lock from getLock before starting the service, and the queued
 * intent then runs doWakefulWork. That method picks the server id and saved credentials, waits,
 * and connects only while the reconnecting flag is set in the default shared preferences. The
 * returned ActorStatus ties the work's completion to the actor's bound service.
 */
package com.cyvatia.vpn;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.ConditionVariable;
import android.preference.PreferenceManager;
import android.util.Log;

import com.ralreren.utils.MyIntentService;
import com.ralreren.utils.WakefulIntentService;
import com.ralreren.vpn.VpnProfile;

public class ReconnectService extends WakefulIntentService{

    public static final String NAME_EXTRA = "name";
    public static final String PROFILE_EXTRA = "profile";
    
    public static final String RECONNECT_TRIES_LEFT_PREF = "reconnect_tries_left";
    protected static final String RECONNECT_TRIES_PREF = "reconnect_tries";
    
    /** The time in milliseconds allowed for the reconnect work to finish */
    private static final int TIMEOUT = 10 * 1000;
    
    public static final String DELAY_EXTRA = "delay";
    public static final String FORCE_EXTRA = "force";
    public static final String FORCE_SAME_EXTRA = "force";
    
    private static final String TAG = CyvaTia.TAG;

    private static final String LAST_CONNECTED = null;

    public static final String KEY_RECONNECTING = "ReconnectService.reconnecting";
    
	public ReconnectService(){
		super("PandaReconnectService");
		// If the process is killed before the work finishes, Android redelivers the intent so the
		// reconnect is attempted again.
		this.setIntentRedelivery(true);
	}
	
    public static void reconnectAfter(Context context, int delay) {
       reconnectAfter(context, delay, -1);
    }
    
    public static void reconnectAfter(Context context, int delay, int pandaId) {
        Intent intent = new Intent(context, ReconnectService.class);
        intent.putExtra(DELAY_EXTRA, delay);
        // The two-argument overload passes -1, which leaves the extra out so doWakefulWork falls
        // back to the saved server id.
        if(pandaId >= 0)
            intent.putExtra(NAME_EXTRA, pandaId);
        
        getLock(context).acquire();
        context.startService(intent);
    }
    
	@Override
	protected MyIntentService.WorkStatus doWakefulWork(Intent intent) {
	    SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
	    // With no id in the intent, the saved preference is used; a negative result means there is
	    // no server to reconnect to.
	    int pandaId = intent.getIntExtra(NAME_EXTRA, settings.getInt("last_connnected", -1));
	    if(pandaId < 0)
	        return null;
	    
	    String username = settings.getString("username", null);
	    String password = settings.getString("password", null);
	    if(username == null || password == null)
	        return null;

	    // The delay is in seconds and defaults to 5 when the intent has none.
	    int delay = intent.getIntExtra(DELAY_EXTRA, 5);
        Log.i(TAG, String.format("Restarting in %d seconds", delay));

        // Wait a little longer than the requested delay before reconnecting
        ConditionVariable cv = new ConditionVariable();
        cv.close();
        // Nothing opens the closed variable, so this always waits the full timeout, e.g. delay 5
        // gives 7000 ms.
        cv.block((delay + 2)*1000);

	    Server panda = Server.getServer(pandaId);
	    VpnProfile vpn = Server.serverToProfile(this, panda);
	    CyvaTiaActor actor = new CyvaTiaActor(this, vpn);
	    vpn.setSavedUsername(username);
	    vpn.setSavedPassword(password);

	    // A missing flag counts as cancelled.
	    boolean reconnect = settings.getBoolean(KEY_RECONNECTING, false);
	    if(reconnect) {
	        Log.i(TAG, String.format("Restarting CyvaTia %d", pandaId));
	        actor.connect(username, password);
	        // The flag is cleared after connecting, so a redelivered intent finds it gone and does
	        // not connect twice.
	        settings.edit().remove(KEY_RECONNECTING).commit();
	        return new ActorStatus(actor, TIMEOUT);
	    } else {
	        Log.i(TAG, "Reconnecting cancelled");
	        return null;
	    }
	}

	@Override
	protected int getTimeout() {
		return TIMEOUT;
	}

    /**
     * The work counts as done once the actor has no bound service, and finishing it unbinds that
     * service.
     */
    private class ActorStatus extends MyIntentService.WorkStatus {
        CyvaTiaActor mActor;

        ActorStatus(CyvaTiaActor actor, int time) {
            super(time);
            mActor = actor;
        }

        @Override
        protected void finishWork() {
            mActor.unbindBoundService();
        }

        @Override
        protected boolean isFinished() {
            return !mActor.hasBoundService();
        }
    }
}
