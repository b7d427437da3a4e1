/*
 * Keeps a persistent list of the SIM cards seen on the device and reports each newly seen one as a
 * SimCard. Cards are stored in a private SharedPreferences file as indexed keys (sim, name and
 * time followed by the index) with the count under multiSim, plus lastSim for the most recent
 * code. reportSimChange reads the operator code and name from TelephonyManager and, on a change,
 * updates NetInfo and searches the list, appending and reporting an unmatched pair. The prefs,
 * reporter, card id and last session SIM are static, so they are shared by all instances and the
 * static methods.
 */
package com.pelnevel.appanalyzer;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.telephony.TelephonyManager;

import java.util.ArrayList;
import java.util.List;

class SimCardLogic {

	private static final String TAG = "SimCardLogic";
	/**
	 * Code and name of the SIM last matched or added; reportSimChange acts only when a reading
	 * differs from this pair.
	 */
	private String currentSimMccMnc = "", currentSimOperatorName = "";
	private static String LAST_SIM = "lastSim", SIM_KEY = "sim"
        ,NAME_KEY = "name", TIME_KEY = "time", SIM_COUNT_KEY = "multiSim"
        , FULL_REPORT_TIME_KEY = "fullReportTime";
    private static final String LAST_REPORTED_SESSION_SIM = "lastReportedSessionSim";
	private static SharedPreferences sharedPreferences;
	private static Reporter reporter;
	private boolean simChanged = false;
    /**
     * 1-based index of the card last matched, added or listed; -1 until one of those runs.
     */
    private static int simCardId = -1;
    /**
     * Loaded in the constructor; while empty, isSimChanged reports no change.
     */
    private static String lastReportedSessionSimMccMnc = "";
    private NetInfo netInfo;

	SimCardLogic(Context context, NetInfo netInfo, Reporter reporter){
		SimCardLogic.reporter = reporter;
		sharedPreferences = context.getSharedPreferences("PelnevelTrafficMonitorSimCard", Context.MODE_PRIVATE);
        lastReportedSessionSimMccMnc = sharedPreferences.getString(LAST_REPORTED_SESSION_SIM, "");
		this.netInfo = netInfo;
		// Prefs and reporter are assigned above because this one-off report reads every stored
		// card; the flag is then cleared so later instances skip it.
		if(InternalSettings.shouldReportSimCard()){
		    // Report all stored SIM cards once.
            report();
            InternalSettings.setReportSimCard(false, context);
        }
	}

	void reportSimChange(Context context, int subCriptionId){
		TelephonyManager telephonyManager = (TelephonyManager) context.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
		// createForSubscriptionId exists from API 24; on older versions the default
		// TelephonyManager is used and the subscription id has no effect.
		if (Build.VERSION.SDK_INT >= 24)
			telephonyManager = telephonyManager.createForSubscriptionId(subCriptionId);
		reportSimChange(telephonyManager);
	}

	void reportSimChange(TelephonyManager telephonyManager){
		String mccmnc = telephonyManager.getSimOperator();
		String operatorName = telephonyManager.getSimOperatorName();
		// A null code clears the subscriber code; a non-null reading equal to the current pair
		// changes nothing.
		if (mccmnc != null && (!mccmnc.equals(currentSimMccMnc) || !operatorName.equals(currentSimOperatorName))) {
            NetInfo.setSubscriberMccMnc(mccmnc);
			checkIfSimCardHasBeenSeenAndSaveAndReportIfNot(mccmnc, operatorName);
		} else if (mccmnc == null){
            NetInfo.setSubscriberMccMnc("");
        }
	}

	static boolean isSimChanged(String mcc, String mnc) {
		// Null parts count as empty, so mcc 244 with mnc null compares as 244.
		String mccmnc = ((mcc == null) ? "" : mcc) + ((mnc == null) ? "" : mnc);
		if(lastReportedSessionSimMccMnc.isEmpty())
			return false; // We didn't report anything previously. Returning false as there is no right action anyway.
		return !lastReportedSessionSimMccMnc.equals(mccmnc);
    }

	/**
	 * If session entry has other than previous report sim MCC/MNC, update that information here.
	 *
	 * @param mcc MCC
	 * @param mnc MNC
     */
	static void setLastReportedSessionSim(String mcc, String mnc){
		String mccmnc = ((mcc == null) ? "" : mcc) + ((mnc == null) ? "" : mnc);
		// Writes only when the code changes and only once a constructor has set the prefs; before
		// that the call does nothing.
		if (!lastReportedSessionSimMccMnc.equals(mccmnc) && sharedPreferences != null) {
		    sharedPreferences.edit().putString(LAST_REPORTED_SESSION_SIM, mccmnc).commit();
		    lastReportedSessionSimMccMnc = mccmnc;
        }
    }

	private void checkIfSimCardHasBeenSeenAndSaveAndReportIfNot(String mccmnc, String operatorName) {
        SharedPreferences.Editor editor = null;
		String previousSim = sharedPreferences.getString(LAST_SIM, "");
		if (previousSim != null && !previousSim.equals(mccmnc)) {
			// The change flag is raised only when an earlier SIM was recorded; the first SIM ever
			// seen just saves lastSim.
			if (!previousSim.equals(""))
				netInfo.setSimChanged();
			editor = sharedPreferences.edit();
			editor.putString(LAST_SIM, mccmnc);
		}
		int simCount = sharedPreferences.getInt(SIM_COUNT_KEY, 0);
        String currentSimKey, currentSimName, currentSim;
        boolean found = false;
        int i = 0;
        for(;i<simCount;i++){
            currentSimKey = SIM_KEY+i;
            currentSimName = NAME_KEY+i;
            currentSim = sharedPreferences.getString(currentSimKey, "");
            currentSimName = sharedPreferences.getString(currentSimName, "");
            if(currentSim != null){
                if(currentSimName == null)
                    currentSimName = "";
                // A match needs both code and name, so the same code under a new operator name
                // becomes a new card.
                found = currentSim.equals(mccmnc) && currentSimName.equals(operatorName);
            } else {
                found = false;
            }
            if(found){
            	currentSimMccMnc = currentSim;
                currentSimOperatorName = currentSimName;
                break;
            }

        }
        // With two stored cards, a match at index 1 gives 2, and no match gives 3, the id of the
        // card saveAndReportSimCard appends at index 2.
        simCardId = 1+i; // index of the found card plus one, or one past the stored cards if not found
        if(!found){
        	currentSimMccMnc = mccmnc;
            currentSimOperatorName = operatorName;
        	// The pending lastSim edit is passed on so it is committed together with the new
        	// entry.
        	saveAndReportSimCard(mccmnc, operatorName, simCount, editor);
		} else if (editor != null) {
			editor.commit();
		}
	}

	private void saveAndReportSimCard(String mccmnc, String operatorName, int simCount, SharedPreferences.Editor editor) {
	    long timeMicro = Time.getWallClockTimeInMicros();
	    if(editor == null)
	        editor = sharedPreferences.edit();
	    editor.putInt(SIM_COUNT_KEY, simCount+1);
        editor.putString(SIM_KEY+simCount, mccmnc);
        editor.putString(NAME_KEY+simCount, operatorName);
        editor.putLong(TIME_KEY+simCount, timeMicro);
        // commit writes synchronously, so the card is stored before it is reported.
        editor.commit();
        reportSimCard(mccmnc, operatorName, timeMicro);
	}

	void report(){
	    List<SimCard> simCards = getSimCardsList();
        for (SimCard simCard:simCards) {
            reporter.report(simCard);
        }
	}

	private void reportSimCard(String mccmnc, String operatorName, long timeMicro){
		String mcc = "";
        String mnc = "";
        // The first three characters become the MCC and the rest the MNC, so 24491 gives 244 and
        // 91; three characters or fewer leave both empty.
        if(mccmnc != null && mccmnc.length()>3){
            mcc = mccmnc.substring(0,3);
            mnc = mccmnc.substring(3);
        }
		SimCard sim = new SimCard( Util.getInstallationNumber(), simCardId, operatorName,
                mcc, mnc, timeMicro);
		reporter.report(sim);
	}

	private List<SimCard> getSimCardsList() {
        List<SimCard> simCards = new ArrayList<>();
        String currentSim, currentSimName;
        long currentTime;
        int simCount = sharedPreferences.getInt(SIM_COUNT_KEY, 0);
        for(int i=0;i<simCount;i++){
            // Sets the shared simCardId as it goes, so after report() it holds the count of stored
            // cards.
            simCardId = i+1;
            currentSimName = sharedPreferences.getString(NAME_KEY+i, "");
            currentSim = sharedPreferences.getString(SIM_KEY+i, "");
            currentTime = sharedPreferences.getLong(TIME_KEY+i, -1L);
            String mcc = "";
            String mnc = "";
            if(currentSim != null && currentSim.length()>3){
                mcc = currentSim.substring(0, 3);
                mnc = currentSim.substring(3);
            }
			// Entries without a stored time are reported with the current time.
			if(currentTime == -1L){
                currentTime = Time.getWallClockTimeInMicros();
            }
            simCards.add(new SimCard(Util.getInstallationNumber(), simCardId, currentSimName, mcc, mnc, currentTime));
        }
        return  simCards;
    }

    static int getSimCardId() {
        return simCardId;
    }
}
