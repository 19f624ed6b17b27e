/*
 * Runs a map screen that tracks the serving cell, signal strength, location, battery and network
 * state, shows them on eleven text rows, and logs them to CSV files on external storage. onCreate
 * looks up the system services and device details and sets up the map; onResume reloads settings
 * from preferences, opens the cell and GPS files, writes a marker row and registers every listener
 * and receiver; onPause and onDestroy write marker rows, unregister and save the settings. The
 * listener objects built with this activity, and the static helpers that take the tracker as an
 * argument, fill the shared package-visible fields, which the row and CSV writers read. A cell
 * lookup sends the cell ids over HTTP in a binary request and parses a binary reply into a
 * position.
 */
package com.example.myandroid;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.GpsStatus;
import android.location.LocationProvider;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.PowerManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.text.DecimalFormat;
import java.util.Enumeration;

/**
 * Extends MapActivity so the layout can host a MapView. Nearly all fields are package-visible so
 * that listener classes built with this instance can write the latest readings straight into them.
 */
public class CellTracker extends MapActivity {

	// menu item ids
	public final int menuSave = Menu.FIRST;
	public final int menuExit = menuSave + 1;
	
	public final int menuMapView = menuExit + 1;
	public final int menuSatellite = menuMapView + 1;
	
	public final int menuAutoCenter = menuSatellite + 1;
	public final int menuDontCenter = menuAutoCenter + 1;

	public final int menuSmallStep = menuDontCenter + 1;
	public final int menuLargeStep = menuSmallStep + 1;
	
	public final int menuShortTime = menuLargeStep + 1;
	public final int menuLongTime = menuShortTime + 1;
	
	public final int menuAirplane = menuLongTime + 1;
	
	public final int menuVersion = menuAirplane + 1;

	/**
	 * Derived, not set freely: registerListeners, onResume and applyGpsParams recompute it as
	 * 10000 ms when longTime is set and 1000 ms otherwise.
	 */
	private int minTimeMs = 1000;
	/**
	 * Derived the same way from largeStep: 100 m when set, 10 m otherwise. It is passed with
	 * minTimeMs to both location providers.
	 */
	private float minDistanceM = 10;
	boolean centering = true;

    /**
     * One text row per kind of reading: 1 cell, 2 signal, 3 EvDo, 4 location, 5 motion, 6 operator
     * or base, 7 cell lookup, 8 IP, 9 battery, 10 radio, 11 LTE. They are null until onCreate has
     * run setContentView and findViewById.
     */
    TextView message1 = null; 
    TextView message2 = null;
    TextView message3 = null;
    TextView message4 = null;
    TextView message5 = null;
    private TextView message6 = null;
    private TextView message7 = null;
    private TextView message8 = null;
    TextView message9 = null;
    TextView message10 = null;
    TextView message11 = null;
	private SharedPreferences prefs = null;
	private TelephonyManager telephonyManager = null;
	private boolean phoneListening = false;
	/**
	 * Read once in onCreate. It chooses the CSV header in setupCellFile, the column set in
	 * writeCellRow and the text of the cell row, so header and rows agree only while it stays
	 * unchanged.
	 */
	int phoneType = TelephonyManager.PHONE_TYPE_NONE;
	private String networkOperator = "";
	String networkOperatorName = "";
	private String simOperator = "";
	private String simOperatorName = "";
	/**
	 * Stay -1 until parseMccMnc succeeds: first from the SIM operator in onCreate, then
	 * overwritten by the network operator in updateNetworkInfo.
	 */
	int mcc = -1;
	int mnc = -1;
	/**
	 * Holds the SIM MNC captured in onCreate before updateNetworkInfo replaces mnc with the
	 * network value.
	 */
	int simMnc = -1;
	boolean spareFlag = false;
	boolean isGsm = false;
	boolean signalRowVisible = false;
	boolean signalLevelOnly = false;
	boolean showLatLong = false;
	boolean hasLte = false;
	boolean extraFlag = false;
	int cdmaSid = 0;
	int cdmaNid = 0;
	int cdmaBid = 0;
	int cdmaExtra = 0;
	int cdmaExtraLat = 0;
	int cdmaExtraId = 0;
	int sectorSide = 0;
	/**
	 * Integer.MAX_VALUE is the "not received" mark. writeCellRow writes -1,-1 when the base is
	 * valid but either raw value still holds it, and the operator and LTE rows show these values
	 * in hex.
	 */
	int rawBaseLat = Integer.MAX_VALUE;
	int rawBaseLon = Integer.MAX_VALUE;
	int baseLat;
	int baseLon;
	boolean baseValid;
	int cdmaDbm = 0;
	int cdmaEcIo = 0;
	int gsmPsc = 0;
	int gsmLac = 0;
	int gsmCid = 0;
	int gsmSpare = 0;
	int gsmBsic = 0;
	int gsmAsu = 0;
	int gsmBer = 0;
	int evdoDbm = 0;
	/**
	 * In showEvdoRow, -1 means no EvDo Ec/Io, and the value is also hidden when it equals the CDMA
	 * Ec/Io.
	 */
	int evdoEcIo = 0;
	int evdoSnr = 0;
	boolean showExtra = false;
	boolean cellularOnly = false;
	boolean extendedMode = false;
	private String localIp = null;
	String externalIp = null;
	String spareLine = "";
	boolean showSpare = false;
	private boolean useActionBar = true;
	ConnectivityManager connectivityManager  = null;
	int netMcc = 0;
	int netMnc = 0;
	int lteTac = 0;
	int lteCi = 0;
	int ltePci = 0;
	int lteSpare = 0;
	int lteExtra = 0;
	int signalAsu = 0;
	/**
	 * LTE metrics use -1 for "unused"; updateNetworkInfo resets the signal ones to -1 whenever the
	 * network type is not LTE.
	 */
	int lteTa = -1;
	int lteSs = -1;
	int lteRsrp = -1;
	int lteRsrq = -1;
	int lteRssnr = -1;
	int lteCqi = -1;
	int lteReserved = -1;
	int networkType = TelephonyManager.NETWORK_TYPE_UNKNOWN;
	int dataState;
	String networkLocationType = null;
	String lastSsid = null;
	String pendingSsid = null;
	LocationManager locationManager = null;
	private boolean locationUpdating = false;
	double phoneLat = 0.0;
	double phoneLon = 0.0;
	double phoneAlt = 0.0;
	/**
	 * Position in millionths of a degree; showLocationRow divides by 1E06, so 37422000 is shown as
	 * 37.42200.
	 */
	int latE6;
	int lonE6;
	float accuracy = 0.0f;
	float speed = 0.0f;
	float bearing = 0.0f;
	String provider = "none";
	double priorLat = 0.0;
	double priorLon = 0.0;
	double deltaR = 0.0;
	int ghostCount = 0;
	int zoom = 0;
	int markerId = 0;
	boolean satellite = true;
	boolean largeStep = true;
	boolean longTime = true;
	/**
	 * Millisecond stamps. writeCellRow subtracts each of the other stamps from utcMillis to get
	 * the age columns; a stamp of 0 means "never set" and gives an age of 0.
	 */
	long utcMillis = 0L;
	long cellChangeMillis = 0L;
	long signalMillis = 0L;
	long netMillis = 0L;
	long gpsMillis = 0L;
	private PowerManager powerManager = null;
	private PowerManager.WakeLock wakeLock = null;
	private boolean wakeLockHeld = false;
	private boolean gpsListening = false;
	private boolean nmeaListening = false;
	/**
	 * Both directories are resolved once and reused by every file opened later, including the
	 * replacement files opened on rotation.
	 */
	private File storageDir = null;
	private File trackerDir = null;
	private String cellFileName;
	private String gpsFileName;
	/**
	 * A null stream means no file is open; every write, close and marker row checks for null
	 * first, and failed writes set it back to null.
	 */
	FileOutputStream cellStream = null;
	FileOutputStream gpsStream = null;
	/**
	 * cellRowId keeps counting across files, while cellRows restarts at 0 in setupCellFile and
	 * triggers a new file once it passes 5000.
	 */
	private int cellRowId = 0;
	int cellRows = 0;
	/**
	 * gpsWrittenRows counts across files; gpsRows is per file and drives the same 5000-row
	 * rotation as the cell file.
	 */
	private int gpsWrittenRows = 0;
	private int gpsRows = 0;
	/**
	 * Static, so the flags outlive the instance and are shared by every instance; saveState and
	 * onSaveInstanceState persist them, and onResume reloads them from preferences.
	 */
	static boolean cellWriteEnabled = true;
	static boolean gpsWriteEnabled = true;
	static boolean nmeaWriteEnabled = true;
	/**
	 * Each counter is bumped once per redraw of its row and masked with 3 to pick a SPINNER frame,
	 * so a changing glyph shows the row is live; the mask keeps the index in 0..3 even after
	 * overflow to a negative value.
	 */
	int cellSpin = 0;
	int signalSpin = 0;
	int evdoSpin = 0;
	int locSpin = 0;
	int batSpin = 0;
	private int operatorSpin = 0;
	int speedSpin = 0;
	private int mmapSpin = 0;
	int radioSpin = 0;
	int lteSpin = 0;
	private int ipSpin = 0;
	int gpsEventState = -1;
	int usedSats = 0;
	int trackedSats = 0;
	int gpsTicks = 0;
	int nmeaTicks = 0;
	int gpsIdleCount = 0;
	int nmeaIdleCount = 0;
	/**
	 * Reentry guards for the two writers; they are set on entry and cleared on the normal exit
	 * path.
	 */
	private boolean cellWriting = false;
	private boolean gpsWriting = false;
	/**
	 * Four frames indexed by counter & 3; for example a counter of 5 gives 5 & 3 = 1, the "/"
	 * frame.
	 */
	static final String [] SPINNER = {"|", "/", "-", "\\"};
	MapView mapView = null;
	MapController mapController;
	MyLocationOverlay locationOverlay = null;
	private boolean overlayEnabled = false;
	GeoPoint mapCenter = null;
	String cellText = "";
	String signalText = "";
	String locationText = "";
	String motionText = "";
	/**
	 * Latitude and longitude always show five decimals; mncFormat pads to three digits, so an MNC
	 * of 26 prints as "026".
	 */
	DecimalFormat latFormat = new DecimalFormat("##0.00000");
	DecimalFormat lonFormat = new DecimalFormat("###0.00000");
	DecimalFormat speedFormat = new DecimalFormat("#0.00");
	DecimalFormat mccFormat = new DecimalFormat("##0");
	DecimalFormat mncFormat = new DecimalFormat("000");
	Handler handler = null;
	/**
	 * Filled by a reflective lookup at the end of onCreate; it stays null when the class or method
	 * cannot be found.
	 */
	Method timeStampMethod = null;
	private String osRelease;
	private int sdkInt;

	// battery state
	int batteryStatus;
	int batteryPlugged;
	int batteryLevel;
	int batteryScale;
	int batteryHealth;
	int batteryPercent;
	float batteryVoltage;
	float batteryTemp;
	String batteryTechnology;

	// screen geometry
	private int screenWidthPx;
	private int screenHeightPx;
	private float xDpi;
	private float yDpi;
	private float widthIn;
	private float heightIn;
	private float diagonalIn;
    private String phoneNumber;

    Menu optionsMenu;
	ActionBar actionBar;
	
	int sectorDir;
	int sectorSpare;

	boolean airplaneMode = false;
	// The serving cell of the previous location event; -1 before the first one.
	int lastMnc = -1;
	int lastLac = -1;
	int lastCid = -1;
	int lastSid = -1;
	int lastNid = -1;
	int lastBid = -1;
	int lastBidFragment = -1;
	boolean isVerizon = false;
	String voiceType = "";
	boolean voiceGsmLte = false;
	boolean voiceCdma = false;
	boolean wasLte = false;
	int lteDbm = -1;
	int lteAsu = -1;
	int lteLevel = -1;
	int lteTimingAdvance = -1;
	String travelState = null;
	String networkLocationSource = null;
	boolean wifiLocation = false;
	boolean gpsFix = false;
	boolean lastFixWasGps = false;
	int timeToFirstFix = -1;
	int lastSatellitesInView = 0;
	int lastSatellitesUsed = 0;
	int currentZoom = 0;
	boolean updatesEnabled = true;
	AlertDialog infoDialog = null;
	private ToneGenerator toneGenerator = null;

	/**
	 * These objects are built with this instance during field initialisation, before onCreate
	 * runs; registerListeners and onResume attach them later.
	 */
	private View.OnLongClickListener longClickListener = 
		new DialogLongClickListener(this);

    private BroadcastReceiver statusReceiver =
    	new StatusReceiver(this);

    private PhoneStateListener phoneStateListener =
    	new CellStateListener(this);

    private LocationListener locationListener =
        new CellTrackerLocationListener(this);

    private GpsStatus.Listener gpsStatusListener =
        new GpsStatusListener(this);

    private GpsStatus.NmeaListener nmeaListener =
        new NmeaListener(this);

    /**
     * Posted with a 10 second delay by exitApp when an exit message is given.
     */
    private Runnable shutdownTask = 
     	new ShutdownTask(this);

    // MMAP HTTP details
    int mmapVersion = 21;
    int mmapSubVersion = 27;
    /**
     * Overwritten per request by writeMmapRequest: 3 for GSM lookups, 4 for CDMA.
     */
    int mmapType = 4;
    String mmapUrl = "http://www.google.com/glm/mmap";
	/**
	 * Filled only when a reply's result code is 0, so after a failed lookup they still hold the
	 * previous position.
	 */
	int mmapLatE6;
	int mmapLonE6;
	/**
	 * 0 means a position was found; -1 is set locally when the cell ids are incomplete; other
	 * codes come from the reply. It starts at 0, so createNewHttpPostMmapRunner(false) starts a
	 * lookup only once a non-zero result has been recorded.
	 */
	int mmapResult;
	int mmapAccuracy;

    /**
     * Restarting the counter puts the location row back on the first spinner frame.
     */
    static void resetLocationSpinner(CellTracker tracker) {
    	tracker.locSpin = 0;
    }

    static void resetGpsIdleCount(CellTracker tracker) {
    	tracker.gpsIdleCount = 0;
    }

    static void resetNmeaIdleCount(CellTracker tracker) {
    	tracker.nmeaIdleCount = 0;
    }

    @Override
    public boolean isRouteDisplayed() {
        /*
         * Return false since we are not planning to
         * show a route.
         */
        return false;
    }

    /**
     * Reports to MapActivity that the device position is shown, which matches the
     * MyLocationOverlay added in onCreate.
     */
    @Override
	public boolean isLocationDisplayed() {
	    return true;
	}
    	  
    /**
     * The format makes file names sort by time and differ once per second.
     */
    private static String timestamp() {
        return DateFormat.format("yyyyMMdd_kkmmss", System.currentTimeMillis()).toString();
    }

    /**
     * mkdirs returns false both when the folder already exists and when it cannot be made, so only
     * a fresh creation is logged; the File is returned either way and opening a file in it fails
     * later if the folder is missing.
     */
    private File trackerDirectory() {
        if (storageDir == null) {
            storageDir = Environment.getExternalStorageDirectory();
        }
    	String sd = storageDir.getAbsolutePath() + "/CellTracker";
        File tf = new File(sd);
        if (tf.mkdirs()) {
        	Log.i("CellTracker", "Made new directory " + sd);
        }
        return tf;
    }

    /**
     * Does nothing while a cell file is open. A failed open leaves the stream null, which silently
     * disables every later cell write until a successful reopen.
     */
    private void setupCellFile() {
        if (cellStream == null) {
       		Log.d("CellTracker", "in [setupCellFile()]...");
        	cellFileName = "cell_data_" + timestamp() + ".csv";
        	if (trackerDir == null) {
        		trackerDir = trackerDirectory();
        	}
        	File file = new File(trackerDir, cellFileName);
            try {
                cellStream = new FileOutputStream(file);
        		Log.d("CellTracker", "Opened: " + trackerDir + "/" + cellFileName);
            } catch(IOException e) {
            	cellStream = null;
            	Log.e("CellTracker", "File open failed: e " + e);
            }
            // The count restarts even when the open failed, so the rotation check in writeCellRow
            // starts fresh for the new file.
            cellRows = 0;
            // With writing disabled or no stream the file gets no header; the header line is also
            // not counted in cellRows.
            if (!cellWriteEnabled || cellStream == null) {
            	return;
            }
        	StringBuilder sb = new StringBuilder(256);
        	sb.append("id,source,mUTC");
        	// The header columns must match the order writeCellRow appends: change age, three cell
        	// ids, two position columns, signal age, then two signal values per phone type.
        	switch(phoneType) {
        	case TelephonyManager.PHONE_TYPE_CDMA:
            	sb.append(",c_dt,SID,NID,BID,Cdma_Lat,Cdma_Lon");
            	sb.append(",s_dt,CDMA_dBm,CDMA_ECIO");
            	break;
        	case TelephonyManager.PHONE_TYPE_GSM:
            	sb.append(",c_dt,PSC,LAC,CID,Cdma_Lat,Cdma_Lon");
            	sb.append(",s_dt,gsmSignalStrength,gsmBitErrorRate");
            	break;
        	case TelephonyManager.PHONE_TYPE_NONE:
        	default:
        		sb.append(",c_dt,???,???,???,???,???");
            	sb.append(",s_dt,???,???");
        		break;
        	}
        	// These trailing columns are shared by all phone types and mirror the second half of
        	// writeCellRow.
        	sb.append(",EvDo_dBm,EvDo_SNR,EvDo_ECIO");
        	sb.append(",mSS,mRSRP,mRSRQ,mRSSNR,mCQI");
        	sb.append(",n_dt,NetworkType");
            sb.append(",g_dt");
        	sb.append(",Provider,Phone_Lat,Phone_Lon,Phone_Alt");
        	sb.append(",Accuracy,Speed,Bearing");
        	sb.append(",UsedSats,TrackedSats");
        	sb.append(",TAC,CI,PCI");
        	sb.append("\n");
        	writeCellString(sb.toString());
        }
    }

    /**
     * Opens the shared GPS and NMEA file, used while either kind of logging is enabled; unlike the
     * cell file it gets no header, and lines are stored exactly as passed to writeGpsRow.
     */
    private void setupGpsFile() {
        if (gpsStream == null) {
       		Log.d("CellTracker", "in [setupGpsNmeaFile()]...");
        	gpsFileName = "gps_data_" + timestamp() + ".csv";
        	if (trackerDir == null) {
        		trackerDir = trackerDirectory();
        	}
        	File file = new File(trackerDir, gpsFileName);
            try {
                gpsStream = new FileOutputStream(file);
        		Log.d("CellTracker", "Opened: " + trackerDir + "/" + gpsFileName);
            } catch(IOException e) {
            	gpsStream = null;
            	Log.e("CellTracker", "File open failed: e " + e);
            }
            gpsRows = 0;
        }
    }

    /**
     * The stream is cleared only after a successful close; if close throws, it stays non-null and
     * later writes still try it.
     */
    private void closeCellFile() {
    	if (cellStream != null) {
        	try {
				cellStream.close();
		        Log.d("CellTracker", "Closed: " + trackerDir + "/" + cellFileName + " with " + cellRows + " rows");
		        cellStream = null;
			} catch (IOException e) {
            	Log.e("CellTracker", "File close failed: e " + e);
			}
    	}
    }

    private void closeGpsFile() {
    	if (gpsStream != null) {
        	try {
				gpsStream.close();
		        Log.d("CellTracker", "Closed: " + trackerDir + "/" + gpsFileName + " with " + gpsRows + " rows");
		        gpsStream = null;
			} catch (IOException e) {
            	Log.e("CellTracker", "File close failed: e " + e);
			}
    	}
    }


	/**
	 * Dereferences telephonyManager, so it can run only after onCreate has obtained it. It also
	 * writes row 6 through updateOperatorRow, so message6 must already be bound.
	 */
	final void updateNetworkInfo() {
    	networkOperator = telephonyManager.getNetworkOperator();
    	networkOperatorName = telephonyManager.getNetworkOperatorName();
    	if (networkOperatorName.equals("Searching for Service")) {
    		showToast(networkOperatorName);
    	}
    	Log.d("CellTracker", "NetworkOperator: " + networkOperator + " NetworkOperatorName: " + networkOperatorName);
    	// Overwrites the SIM-derived mcc and mnc with the network values; a short or non-numeric
    	// operator string leaves them as they were.
    	parseMccMnc(networkOperator);
    	Log.d("CellTracker", "Network PhoneType: " + phoneTypeName(phoneType) + " MCC+MNC " + mcc + ":" + mnc);
    	networkType = telephonyManager.getNetworkType();
		Log.e("CellTracker", "DATA: " + networkTypeName(networkType));
    	switch(networkType) {
    	case TelephonyManager.NETWORK_TYPE_LTE:
        	break;
    	default:
        	lteSs = lteRsrp = lteRsrq = lteRssnr = lteCqi = -1; // mark unused
    		break;
    	}
    	updateOperatorRow(1);
    }

    /**
     * Expects an operator string of the form MCC+MNC. For example, "310260" gives mcc 310 and mnc
     * 260, and "31026" gives mcc 310 and mnc 26. If parsing fails, the fields keep whatever they
     * held before.
     */
    private void parseMccMnc(String operator) {
    	// A string of 3 or 4 characters sets only mcc. At most three MNC digits are read, so
    	// "3102601" gives mnc 260. If the MNC part fails to parse after the MCC succeeded, mcc is
    	// updated and mnc kept.
    	int len = operator.length();
    	try {
    		if (len >= 3) {
                mcc = Integer.parseInt(operator.substring(0, 3));
    		}
    		if (len >= 5) {
                mnc = Integer.parseInt(operator.substring(3, Math.min(len, 6)));
    		}
	    } catch (Exception ex) {
	    	Log.e("parseOperator", "PARSE ERROR" + ex);
	    }
    }
	/**
	 * The local address is found on this thread; the external one is fetched on a new thread, and
	 * clearing externalIp first makes updateIpRow show only the local part until that fetch sets
	 * it again.
	 */
	final void startIpLookup() {
    	localIp = findLocalIp();
    	if (localIp != null) {
    		Log.i("CellTracker", "Local IP " + localIp);
    	}
    	if (localIp != null) {
    		updateIpRow();
    	}
     	externalIp = null;
    	ExternalIpFetcher fetcher = new ExternalIpFetcher(this);
        new Thread(fetcher).start();
    }

    static String networkInfoText(NetworkInfo netInfo) {
    	return describeNetwork(netInfo);
    }

    /**
     * Gives the literal "null" when there is no active network, so callers can log the result
     * without a null check.
     */
    private static String describeNetwork(NetworkInfo netInfo) {
        String strNetInfo = "null";
        if (netInfo != null) {
            int netTypeId = netInfo.getType();
            String netType = netInfo.getTypeName();
            int netSubTypeId = netInfo.getSubtype();
            String netSubType = netInfo.getSubtypeName();
            strNetInfo = "NetType: " + netType + " (" + netTypeId + ") NetSubType: " + netSubType + " (" + netSubTypeId + ")";
        }
        return strNetInfo;
    }
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("CellTracker", "******************************************** onCreate");
        Log.d("CellTracker", "in [onCreate()]... " + savedInstanceState);
        // restore settings from the saved instance state
        if (savedInstanceState != null) {
        	zoom = savedInstanceState.getInt("Zoom", 16);
        	satellite = savedInstanceState.getBoolean("Satellite", true);
        	centering = savedInstanceState.getBoolean("Centering", true);
        	longTime = savedInstanceState.getBoolean("LongTime", true);
        	largeStep = savedInstanceState.getBoolean("LargeStep", true);
        	cellWriteEnabled = savedInstanceState.getBoolean("CellWrite", true);
        	gpsWriteEnabled = savedInstanceState.getBoolean("GpsWrite", true);
        	nmeaWriteEnabled = savedInstanceState.getBoolean("NmeaWrite", true);
        	// Same derivation as elsewhere: longTime true gives 10000 ms and false 1000 ms;
        	// largeStep true gives 100 m and false 10 m.
        	minTimeMs = longTime ? 10000 : 1000;
        	minDistanceM = largeStep ? 100 : 10;
        	Log.w("CellTracker", stateString("recoverInstanceState"));
        }
        this.setContentView(R.layout.main);
        prefs = getPreferences(MODE_PRIVATE);
         handler = new Handler();
    	Log.d("CellTracker", "in [initialize()]...");
        // Capture our UI members
        message1 = (TextView) findViewById(R.id.txt_message_1);
        message2 = (TextView) findViewById(R.id.txt_message_2);
        message3 = (TextView) findViewById(R.id.txt_message_3);
        message4 = (TextView) findViewById(R.id.txt_message_4);
        message5 = (TextView) findViewById(R.id.txt_message_5);
        message6 = (TextView) findViewById(R.id.txt_message_6);
        message7 = (TextView) findViewById(R.id.txt_message_7);
        message8 = (TextView) findViewById(R.id.txt_message_8);
        message9 = (TextView) findViewById(R.id.txt_message_9);
        message10 = (TextView) findViewById(R.id.txt_message_10);
        message11 = (TextView) findViewById(R.id.txt_message_11);
        if (telephonyManager == null) {
        	telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        }
        if (connectivityManager == null) {
        	connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        }
        if (locationManager == null) {
        	locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        }
        if (powerManager == null) {
        	powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        }
        // Created once; the dim-screen lock with ACQUIRE_CAUSES_WAKEUP is acquired in
        // registerListeners and released in unregisterListeners, tracked by wakeLockHeld.
        if (wakeLock == null) {
        	wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK 
        	|	                PowerManager.ACQUIRE_CAUSES_WAKEUP, 
        			               "CellTracker");
        }
        if (telephonyManager != null) {
        	phoneType = telephonyManager.getPhoneType();
        	isGsm = phoneType == TelephonyManager.PHONE_TYPE_GSM;
        	simOperator = telephonyManager.getSimOperator();
        	simOperatorName = telephonyManager.getSimOperatorName();
        	Log.d("CellTracker", "SimOperator: " + simOperator + " SimOperatorName: " + simOperatorName);
        	// simMnc must be copied right after this parse, because updateNetworkInfo later
        	// replaces mnc with the network's value.
        	parseMccMnc(simOperator);
        	simMnc = mnc;
        	Log.d("CellTracker", "SIM PhoneType: " + phoneTypeName(phoneType) + " MCC+MNC " + mcc + ":" + mnc);
        	sdkInt = Build.VERSION.SDK_INT;
            osRelease = Build.VERSION.RELEASE;
        	Log.i("CellTracker", "API: " + sdkInt + " Android: " + osRelease);
        	Log.i("CellTracker", 
        			"Model: " + Build.MODEL + 
        			" device: " + Build.DEVICE + 
        			" product:" + Build.PRODUCT + 
        			" board: " + Build.BOARD);
        	Log.i("CellTracker", 
        			"Brand: " + Build.BRAND + 
        			" display: " + Build.DISPLAY + 
        			" fingerprint: " + Build.FINGERPRINT + 
        			" host: " + Build.HOST);
            phoneNumber = telephonyManager.getLine1Number();
        	Log.i("CellTracker", "Phone Number: " + phoneNumber);
    		DisplayMetrics dm = new DisplayMetrics();
    		getWindowManager().getDefaultDisplay().getMetrics(dm);
    		screenWidthPx = dm.widthPixels;
    		screenHeightPx = dm.heightPixels;
    		xDpi = dm.xdpi;
    		yDpi = dm.ydpi;
    		// Physical size is pixels divided by dots per inch; for 720 x 1280 px at 320 dpi this
    		// gives 2.25 by 4 inches and a diagonal of sqrt(2.25² + 4²), about 4.59 inches.
    		widthIn = screenWidthPx / xDpi;
    		heightIn = screenHeightPx / yDpi;
    		diagonalIn = (float)Math.sqrt(widthIn * widthIn + heightIn * heightIn);
         	Log.i("CellTracker", "Screen  " + screenWidthPx + " x " + screenHeightPx + " (" 
    					+ xDpi + " x " + yDpi + " dpi) (" + widthIn + "\" x " 
    					+ heightIn + "\" -> " + diagonalIn + "\")");
        }
        if (connectivityManager != null) {
            NetworkInfo netInfo = connectivityManager.getActiveNetworkInfo();
            if (netInfo == null) {
            	Log.e("CellTracker", "netInfo is null");
            } else {
            	Log.i("CellTracker", "netInfo " + describeNetwork(netInfo));
            }
        }
        // The dialog text is fixed here from values read above, so later changes to those fields
        // do not reach it.
        infoDialog = new AlertDialog.Builder(this)
                .setTitle("CellTracker")
                .setMessage("Model: " + Build.MODEL + "\nAndroid: " + osRelease + " (API " + sdkInt + ")"
                        + "\nScreen: " + screenWidthPx + " x " + screenHeightPx + " px, " + diagonalIn + "\""
                        + "\nPhone: " + phoneTypeName(phoneType) + " " + phoneNumber)
                .create();
        updateNetworkInfo();       
        startIpLookup();
    	Log.d("CellTracker", "in [setupMapView()]...");
        /* MapView requires a Google Maps API Key, which is tied to the 
         * application's signing key. */
         mapView = (MapView) findViewById(R.id.mapview);
         mapView.setBuiltInZoomControls(true);
         mapController = mapView.getController();
         locationOverlay = new MyLocationOverlay(this, mapView);
         mapView.getOverlays().add(locationOverlay);
         // The action bar and the long press on the first row are set up only on API 11 and later.
         if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
	         if (useActionBar) {
	        	 	actionBar = getActionBar();
	        	 	actionBar.setDisplayShowTitleEnabled(false);
	         }
             message1.setOnLongClickListener(longClickListener);
         }
         getWindow().getDecorView();
         
         // The lookup is done by reflection so the code still loads where the class or method is
         // absent; any failure is logged and leaves timeStampMethod null.
         try {
        	timeStampMethod = Class.forName("android.telephony.CellInfo").getMethod("getTimeStampType");
        	Log.e("CellTracker", "getMethod success " + timeStampMethod);
	    } catch (Exception ex) {
	    	Log.e("CellTracker", "Exception " + ex);
	    }
    }
    @Override
    public void onStart() {
        super.onStart();
        Log.d("CellTracker", "in [onStart()]...");
    }

    /**
     * Runs on every return to the foreground: reloads settings, opens whichever files are enabled
     * but not yet open, writes marker row 19 and registers listeners, the wake lock, the overlay
     * and the broadcast receivers, all of which onPause undoes.
     */
    @Override
	public void onResume() {
        super.onResume();
        Log.d("CellTracker", "in [onResume()]...");
        if (prefs == null) {
        	prefs = getPreferences(MODE_PRIVATE);
        }
    	zoom = prefs.getInt("Zoom", 16);
    	satellite = prefs.getBoolean("Satellite", true);
    	centering = prefs.getBoolean("Centering", true);
    	longTime = prefs.getBoolean("LongTime", true);
    	largeStep = prefs.getBoolean("LargeStep", true);
    	cellWriteEnabled = prefs.getBoolean("CellWrite", true);
    	gpsWriteEnabled = prefs.getBoolean("GpsWrite", true);
    	nmeaWriteEnabled = prefs.getBoolean("NmeaWrite", true);
    	minTimeMs = longTime ? 10000 : 1000;
    	minDistanceM = largeStep ? 100 : 10;
        Log.w("CellTracker", stateString("restoreState"));
        if (cellWriteEnabled && cellStream == null) {
    		setupCellFile();
        }
        // GPS and NMEA lines share one file, so it is opened when either kind of logging is
        // enabled.
        if ((gpsWriteEnabled || nmeaWriteEnabled) && gpsStream == null) {
    		setupGpsFile();
        }
        // Source code 19 in the second column marks a resume row, just as 20 marks pause, 21
        // destroy, 15 save and 16 menu exit.
        if (cellWriteEnabled && cellStream != null) {
        	writeCellRow(19);
        }
        registerListeners();
        // Register for battery changing events
        registerReceiver(statusReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        registerReceiver(statusReceiver, new IntentFilter(Intent.ACTION_BATTERY_LOW));
        registerReceiver(statusReceiver, new IntentFilter(Intent.ACTION_BATTERY_OKAY));
        registerReceiver(statusReceiver, new IntentFilter(Intent.ACTION_POWER_CONNECTED));
        // Register for power lost events
        registerReceiver(statusReceiver, new IntentFilter(Intent.ACTION_POWER_DISCONNECTED));
        // Register for airplane state change events
        registerReceiver(statusReceiver, new IntentFilter(Intent.ACTION_AIRPLANE_MODE_CHANGED));
        // Register for connectivity change events
        registerReceiver(statusReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /**
     * Each resource has its own flag, so calling this again while registered changes nothing;
     * unregisterListeners clears the flags so the next call registers afresh.
     */
    final void registerListeners() {
    	int phoneFlags = PhoneStateListener.LISTEN_SIGNAL_STRENGTHS |
					PhoneStateListener.LISTEN_CELL_LOCATION |
					PhoneStateListener.LISTEN_DATA_CONNECTION_STATE;
    	// Cell info updates are requested only on API 17 and later.
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
    		phoneFlags |= PhoneStateListener.LISTEN_CELL_INFO;
    	}
        if (telephonyManager != null) {
         	if (!phoneListening) {
	        	telephonyManager.listen(phoneStateListener, phoneFlags);
	        	phoneListening = true;
         	}
        }
        if (locationManager != null) {
         	if (!locationUpdating) {
	        	minTimeMs = longTime ? 10000 : 1000;
		    	minDistanceM = largeStep ? 100 : 10;
	        	// Both providers feed the same listener with the same time and distance
	        	// thresholds.
	        	locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, minTimeMs, minDistanceM, locationListener);
	        	locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, minTimeMs, minDistanceM, locationListener);
	        	locationUpdating = true;
         	}
        }
        if (locationManager != null) {
        	if (!gpsListening) {
	        	locationManager.addGpsStatusListener(gpsStatusListener);
	        	gpsListening = true;
        	}
        	if (!nmeaListening) {
	        	locationManager.addNmeaListener(nmeaListener);
	        	nmeaListening = true;
	        }
        }
        if (wakeLock != null) {
        	if (!wakeLockHeld) {
	        	wakeLock.acquire();
	        	wakeLockHeld = true;
        	}
        }
        // The overlay starts tracking once, and FirstLocationTask is handed to runOnFirstFix each
        // time the overlay is switched on.
        if (locationOverlay != null) {
        	if (!overlayEnabled) {
		        Log.d("CellTracker", "in [startupOverlay()]...");
		        Log.d("CellTracker", "in [initOverlay()]...");
		     	 if (!overlayEnabled) {
		     		locationOverlay.enableMyLocation();
		     		overlayEnabled = true;
		     	 }
	         	locationOverlay.runOnFirstFix(new FirstLocationTask(this));
	         	mapView.setEnabled(true);
	         	mapView.setClickable(true);
		     	 if (!overlayEnabled) {
		     		locationOverlay.enableMyLocation();
		     		overlayEnabled = true;
		     	 }
	         	mapView.setEnabled(true);
	         	mapView.setClickable(true);
        	}
        }
}
    
    /**
     * Builds one log line with every persisted setting, used after restore and save.
     */
    private String stateString(String head) {
    	StringBuilder sb = new StringBuilder(head);
    	sb.append(":  zoom ").append(zoom);
    	sb.append(" Satellite ").append(satellite);
    	sb.append(" Center ").append(centering);
    	sb.append(" LongTime ").append(longTime);
    	sb.append(" LargeStep ").append(largeStep);
    	sb.append(" CellWrite ").append(cellWriteEnabled);
    	sb.append(" GpsWrite ").append(gpsWriteEnabled);
    	sb.append(" NmeaWrite ").append(nmeaWriteEnabled);
    	return sb.toString();
    }
    
    /**
     * Zoom and satellite mode are read back from the map first, so changes made on the map itself
     * are stored. Needs mapView, so it can run only after onCreate. commit writes synchronously.
     */
    private void saveState() {
        if (prefs == null) {
        	prefs = getPreferences(MODE_PRIVATE);
        }
    	SharedPreferences.Editor edit = prefs.edit();
    	zoom = mapView.getZoomLevel();
    	edit.putInt("Zoom", zoom);
    	satellite = mapView.isSatellite();
    	edit.putBoolean("Satellite", satellite);
    	edit.putBoolean("Centering", centering);
    	edit.putBoolean("LongTime", longTime);
    	edit.putBoolean("LargeStep", largeStep);
    	edit.putBoolean("CellWrite", cellWriteEnabled);
    	edit.putBoolean("GpsWrite", gpsWriteEnabled);
    	edit.putBoolean("NmeaWrite", nmeaWriteEnabled);
    	edit.commit();
        Log.w("CellTracker", stateString("saveState"));
    }
    
    /*
     * Saves the map and logging settings into the instance state bundle.
     */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
    	zoom = mapView.getZoomLevel();
    	savedInstanceState.putInt("Zoom", zoom);
    	savedInstanceState.putBoolean("Satellite", satellite);
    	savedInstanceState.putBoolean("Centering", centering);
    	savedInstanceState.putBoolean("LongTime", longTime);
    	savedInstanceState.putBoolean("LargeStep", largeStep);
    	savedInstanceState.putBoolean("CellWrite", cellWriteEnabled);
    	savedInstanceState.putBoolean("GpsWrite", gpsWriteEnabled);
    	savedInstanceState.putBoolean("NmeaWrite", nmeaWriteEnabled);
		Log.e("CellTracker", "in [onSaveInstanceState()]...");
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		Log.w("CellTracker", "in [onBackPressed()]...");
	}

	@Override
	public void onRestart() {
		super.onRestart();
		Log.w("CellTracker", "in [onRestart()]...");
	}

    /**
     * The marker row is written before unregistering so it carries the last readings. One
     * unregisterReceiver call covers every filter registered in onResume for that receiver.
     */
    @Override
	public void onPause() {
        super.onPause();
        Log.d("CellTracker", "in [onPause()]...");
        if (cellWriteEnabled && cellStream != null) {
        	writeCellRow(20);
        }
		unregisterListeners();
        unregisterReceiver(statusReceiver);
        saveState();
    }

	@Override
	public void onStop() {
	    super.onStop();
		Log.w("CellTracker", "in [onStop()]...");
	}

    /**
     * Writes marker row 21, closes both files and saves settings. The unregister call finds its
     * flags already cleared after onPause and skips those steps.
     */
    @Override
	public void onDestroy() {
        super.onDestroy();
        Log.d("CellTracker", "in [onDestroy()]...");
        if (cellWriteEnabled && cellStream != null) {
        	writeCellRow(21);
        }
        if (cellStream != null) {
        	closeCellFile();
        }
        if (gpsStream != null) {
        	closeGpsFile();
        }
        unregisterListeners();
        saveState();
        Log.i("CellTracker", "******************************************** onDestroy");
    }
    
    /**
     * Each step runs only if its flag shows it is active, so this is harmless after a previous
     * call. The wake lock flag is cleared before release.
     */
    final void unregisterListeners() {
        if (telephonyManager != null) {
         	if (phoneListening) {
	        	telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
	        	phoneListening = false;
         	}
        }
        if (locationManager != null) {
         	if (locationUpdating) {
	        	locationManager.removeUpdates(locationListener);
	        	locationManager.removeUpdates(locationListener);
		    	locationUpdating = false;
         	}
        }
        if (locationManager != null) {
        	if (gpsListening) {
	        	locationManager.removeGpsStatusListener(gpsStatusListener);
		    	gpsListening = false;
        	}
        	if (nmeaListening) {
	        	locationManager.removeNmeaListener(nmeaListener);
		    	nmeaListening = false;
        	}
        }
        if (wakeLock != null) {
        	if (wakeLockHeld) {
            	wakeLockHeld = false;
	        	wakeLock.release();
        	}
        }
    	if (locationOverlay != null) {
        	if (overlayEnabled) {
            	overlayEnabled = false;
        		locationOverlay.disableMyLocation();
        		mapView.setEnabled(false);
        		mapView.setClickable(false);
        	}
    	}
    }

    /**
     * Animates only when a target is known and the map is not already centred on it.
     */
    final void recenterMap() {
        if (mapController != null && mapCenter != null && !mapCenter.equals(mapView.getMapCenter())) {
        	mapController.animateTo(mapCenter);
        }
    }

    /** Sounds the alert tone until stopAlert. */
    final void startAlert() {
        // The generator is made once on the alarm stream at full volume and reused; stopAlert does
        // nothing if no tone was ever started.
        if (toneGenerator == null) {
            toneGenerator = new ToneGenerator(AudioManager.STREAM_ALARM, ToneGenerator.MAX_VOLUME);
        }
        toneGenerator.startTone(ToneGenerator.TONE_CDMA_EMERGENCY_RINGBACK);
    }

    final void stopAlert() {
        if (toneGenerator != null) {
            toneGenerator.stopTone();
        }
    }

    /** Looks the serving cell up, unless the last lookup found it and the lookup is not forced. */
    final void createNewHttpPostMmapRunner(boolean force) {
        // For CDMA the SID, NID and BID go into the mnc, lac and cid slots of the same request.
        if (force || mmapResult != 0) {
            if (isGsm) {
                startMmapLookup(this, mcc, mnc, gsmLac, gsmCid, true);
            } else {
                startMmapLookup(this, mcc, cdmaSid, cdmaNid, cdmaBid, false);
            }
        }
    }

    final void sendUpdate() {
        createNewHttpPostMmapRunner(false);
    }

    /**
     * Gives "Y" or "N" for compact flag text.
     */
    static String yesNo(boolean flag) {
    	return flag ? "Y" : "N";
    }

    /** Shows the serving cell on the first row; a new text is built only when the cell changed. */
    static void showCellRow(CellTracker tracker, boolean changed) {
    	// cellId stays 0 for phone types other than GSM and CDMA, so their hex tag is "00".
    	int cellId = 0;
    	if (changed) {
    		String cell;
    		switch (tracker.phoneType) {
    		case TelephonyManager.PHONE_TYPE_NONE:
    			cell = "NONE no radio!";
    			break;
    		case TelephonyManager.PHONE_TYPE_GSM:
    			cell = "GSM " + tracker.gsmPsc + ":" + tracker.gsmLac + ":" + tracker.gsmCid;
    			cellId = tracker.gsmCid;
    			break;
    		case TelephonyManager.PHONE_TYPE_CDMA:
    			cell = "CDMA " + tracker.cdmaSid + ":" + tracker.cdmaNid + ":" + tracker.cdmaBid
    					+ (tracker.cdmaBid < 1000 ? " " : "");
    			cellId = tracker.cdmaBid;
    			break;
    		case TelephonyManager.PHONE_TYPE_SIP:
    			cell = "SIP";
    			break;
    		default:
    			cell = "PhoneType " + tracker.phoneType;
    			break;
    		}
    		String hex;
    		// -1 is shown as FFFF. Otherwise one zero pads short hex: 0x1A3 becomes "01A3" and
    		// 0x1A becomes "01A", while five or more digits are left as they are.
    		if (cellId == -1) {
    			hex = "FFFF";
    		} else {
    			hex = Integer.toHexString(cellId).toUpperCase();
    		}
    		if (hex.length() < 4) {
    			hex = "0" + hex;
    		}
    		cell += " (" + hex + ")";
    		// Codes 0 to 3 give blank, SW, NW and E; any other value shows ER. The side code -1, 0
    		// or 1 gives L, blank or R, and anything else E.
    		switch (tracker.sectorDir) {
    		case 0:
    			cell += "   ";
    			break;
    		case 1:
    			cell += " SW";
    			break;
    		case 2:
    			cell += " NW";
    			break;
    		case 3:
    			cell += " E ";
    			break;
    		default:
    			cell += " ER";
    			break;
    		}
    		switch (tracker.sectorSide) {
    		case -1:
    			cell += " L";
    			break;
    		case 0:
    			cell += "  ";
    			break;
    		case 1:
    			cell += " R";
    			break;
    		default:
    			cell += " E";
    			break;
    		}
    		tracker.cellText = cell;
    	}
    	// The spinner advances and the row count refreshes on every call, even when the cell text
    	// is reused; only a changed cell is logged.
    	String line = tracker.cellText + " (" + tracker.cellRows + ")";
    	line += " " + SPINNER[(tracker.cellSpin++) & 3];
    	tracker.message1.setText(line);
    	if (changed) {
    		Log.d("CellTracker", line);
    	}
    }

    /**
     * Also stores the line in signalText, which showEvdoRow uses as its trigger and then clears.
     */
    static void showSignalRow(CellTracker tracker) {
    	String line;
    	if (tracker.isGsm) {
    		line = "GSM ASU " + tracker.gsmAsu + " BER " + tracker.gsmBer;
    	} else {
    		// dBm above -100 has at most two digits, so a space keeps the width; Ec/Io is held in
    		// tenths, so -75 shows as -7.5 and -70 as -7.
    		line = "CDMA dBm " + tracker.cdmaDbm + (tracker.cdmaDbm > -100 ? " " : "");
    		if (isInteger(tracker.cdmaEcIo / 10.0)) {
    			line += " EcIo " + (int) (tracker.cdmaEcIo / 10.0);
    		} else {
    			line += " EcIo " + tracker.cdmaEcIo / 10.0;
    		}
    	}
    	line += " " + SPINNER[(tracker.signalSpin++) & 3];
    	tracker.message2.setText(line);
    	tracker.signalText = line;
    }

    /**
     * Draws only after showSignalRow has stored a line, logs both lines together and then clears
     * signalText, so each signal update is logged once with its EvDo line.
     */
    static void showEvdoRow(CellTracker tracker) {
    	if (!tracker.signalText.equals("")) {
    		String line = "EvDo dBm " + tracker.evdoDbm + (tracker.evdoDbm > -100 ? " " : "");
    		line += " SNR " + tracker.evdoSnr;
    		if (tracker.evdoEcIo != -1 && tracker.evdoEcIo != tracker.cdmaEcIo) {
    			line += " EcIo " + tracker.evdoEcIo / 10.0;
    		}
    		line += " " + networkTypeName(tracker.networkType);
    		line += " " + SPINNER[(tracker.evdoSpin++) & 3];
    		tracker.message3.setText(line);
    		Log.d("CellTracker", tracker.signalText + " " + line);
    		tracker.signalText = "";
    	}
    }

    /**
     * Also stores the line in locationText, which showMotionRow puts in front of its log line and
     * then clears.
     */
    static void showLocationRow(CellTracker tracker) {
    	// The network location type is shown when there is one, else the provider name.
    	String line = tracker.networkLocationType == null ? tracker.provider.toUpperCase() : tracker.networkLocationType.toUpperCase();
    	line += " " + tracker.latFormat.format(tracker.latE6 / 1E06);
    	line += " " + tracker.lonFormat.format(tracker.lonE6 / 1E06);
    	if (tracker.showExtra) {
    		line += " " + Math.round(tracker.phoneAlt);
    	}
    	line += " " + SPINNER[(tracker.locSpin++) & 3];
    	tracker.message4.setText(line);
    	tracker.locationText = line;
    }

    static void showMotionRow(CellTracker tracker, boolean changed) {
    	String line;
    	// With changed false the previously built text is reused, and only the satellite counts
    	// are refreshed.
    	if (changed) {
    		int radius = (int) tracker.accuracy;
    		// Two padding spaces for one digit and one for two keep columns steady: an accuracy of
    		// 5.7 m gives "R 5  ", 42 gives "R 42 ".
    		line = "R " + radius + (radius < 100 ? " " : "") + (radius < 10 ? " " : "");
    		if (tracker.showExtra) {
    			line += " vel " + tracker.speedFormat.format(tracker.speed);
    			int azimuth = (int) tracker.bearing;
    			line += " azi " + azimuth + (azimuth < 100 ? " " : "") + (azimuth < 10 ? " " : "");
    		}
    		tracker.motionText = line;
    	} else {
    		line = tracker.motionText;
    	}
    	// The satellite part and its spinner appear only once some satellite is tracked or used.
    	if (tracker.trackedSats > 0 || tracker.usedSats > 0) {
    		line += " S " + tracker.usedSats + "/" + tracker.trackedSats;
    		line += " " + SPINNER[(tracker.speedSpin++) & 3];
    	}
    	tracker.message5.setText(line);
    	// deltaR is cut to whole units for the log, and the log line is written only when the
    	// motion values changed.
    	String logLine = line + " (dR " + (int) tracker.deltaR + ")";
    	if (changed) {
    		Log.w("CellTracker", tracker.locationText + " " + logLine);
    	}
    	tracker.locationText = "";
    }

    static void showOperatorRow(CellTracker tracker, int source) {
    	tracker.updateOperatorRow(source);
    }

    static void showMmapRow(CellTracker tracker, int result, boolean gsm) {
    	tracker.showMmapStatus(result, gsm);
    }

    /**
     * Plug codes other than 0, AC and USB show "???". A whole temperature drops its fraction, so
     * 31.0 shows as 31 while 31.5 stays.
     */
    static void showBatteryRow(CellTracker tracker) {
    	String line;
    	switch (tracker.batteryPlugged) {
    	case 0:
    		line = "BAT ";
    		break;
    	case BatteryManager.BATTERY_PLUGGED_AC:
    		line = "PWR ";
    		break;
    	case BatteryManager.BATTERY_PLUGGED_USB:
    		line = "USB ";
    		break;
    	default:
    		line = "??? ";
    		break;
    	}
    	line += tracker.batteryPercent + "% " + tracker.batteryVoltage + " V ";
    	if (isInteger(tracker.batteryTemp)) {
    		line += (int) tracker.batteryTemp + " C ";
    	} else {
    		line += tracker.batteryTemp + " C ";
    	}
    	line += tracker.batteryTechnology + " " + SPINNER[(tracker.batSpin++) & 3];
    	tracker.message9.setText(line);
    	Log.d("CellTracker", line);
    }

    static void showRadioRow(CellTracker tracker) {
    	String line;
    	// All three LTE ids below zero means no LTE cell; since they start at 0, the LTE form is
    	// shown until something sets them negative.
    	if (tracker.lteCi < 0 && tracker.ltePci < 0 && tracker.lteTac < 0) {
    		line = tracker.isLegacyNetwork(tracker.networkType) ? "2G " : "3G ";
    		line += "MCC:MNC " + tracker.netMcc + ":" + tracker.netMnc;
    	} else {
    		line = "4G LTE " + tracker.lteTac + ":" + tracker.lteCi + ":" + tracker.ltePci;
    	}
    	line += " " + SPINNER[(tracker.radioSpin++) & 3];
    	tracker.message10.setText(line);
    }

    /**
     * Uses the same LTE test as showRadioRow. Timing advance is added only when it is zero or
     * more, so -1 hides it.
     */
    static void showLteRow(CellTracker tracker) {
    	String line;
    	if (tracker.lteCi < 0 && tracker.ltePci < 0 && tracker.lteTac < 0) {
    		line = tracker.isLegacyNetwork(tracker.networkType) ? "2G " : "3G ";
    		line += networkTypeName(tracker.networkType);
    		if (tracker.showLatLong) {
    			line += " (LAT " + Integer.toHexString(tracker.rawBaseLat).toUpperCase()
    					+ " LONG " + Integer.toHexString(tracker.rawBaseLon).toUpperCase() + ")";
    		}
    	} else {
    		line = "4G LTE SS " + tracker.lteSs + " dBm " + tracker.lteRsrp + " " + tracker.lteRsrq + " "
    				+ tracker.lteRssnr + " CQI " + tracker.lteCqi;
    		if (tracker.lteTa >= 0) {
    			line += " TA " + tracker.lteTa;
    		}
    	}
    	line += " " + SPINNER[(tracker.lteSpin++) & 3];
    	tracker.message11.setText(line);
    }

    static boolean isWholeNumber(double value) {
    	return isInteger(value);
    }

    /**
     * Lets code outside the instance append a cell row with its own source code.
     */
    static void logCellRow(CellTracker tracker, int source) {
    	tracker.writeCellRow(source);
    }
    
    /**
     * Synchronized so listener threads cannot interleave rows; the cellWriting flag also stops a
     * nested call on the same thread, which the monitor alone would allow.
     */
    private synchronized void writeCellRow(int source) {
        if (cellStream == null) {
        	return;
        }
    	if (cellWriting) { // not reentrant
    		Log.e("CellTracker", "ERROR: " + "writeCellRow RE-ENTERED!"); 
    		return;
    	}
    	cellWriting = true;
    	// Ages are utcMillis minus each stamp, for example utcMillis 10000 and signalMillis 7500
    	// give sAge 2500; the cast to int covers about 24 days of difference.
    	int cAge = 0;
    	if (cellChangeMillis != 0) {
    		cAge = (int)(utcMillis - cellChangeMillis);
    	}
    	int sAge = 0;
    	if (signalMillis != 0) {
        	sAge = (int)(utcMillis - signalMillis);
    	}
    	int nAge = 0;
    	if (netMillis != 0) {
        	nAge = (int)(utcMillis - netMillis);
    	}
    	int gAge = 0;
    	if (gpsMillis != 0) {
        	gAge = (int)(utcMillis - gpsMillis);
    	}
    	StringBuilder sb = new StringBuilder(256);
       	sb.append(cellRowId).append(",").append(source).append(",").append(utcMillis);
    	switch(phoneType) {
       	case TelephonyManager.PHONE_TYPE_CDMA:
        	sb.append("," + cAge + "," + cdmaSid + "," + cdmaNid + "," + cdmaBid);
        	// Whether the base position is valid and whether the raw values are still at their
        	// sentinel together decide what goes in the two position columns: degrees, -1,-1, or
        	// the raw values.
        	if (baseValid) {
        		if (rawBaseLat == Integer.MAX_VALUE || rawBaseLon == Integer.MAX_VALUE) {
	        		sb.append(",-1,-1");
        		} else {
	        		sb.append("," + baseLat / 1000000.0 + "," + baseLon / 1000000.0);
        		}
        	} else {
        		sb.append("," + rawBaseLat + "," + rawBaseLon);
        	}
        	sb.append("," + sAge + "," + cdmaDbm + "," + cdmaEcIo);
        	break;
       	case TelephonyManager.PHONE_TYPE_GSM:
        	sb.append("," + cAge + "," + gsmPsc + "," + gsmLac + "," + gsmCid);
        	// GSM rows put -1 in both position columns so the column count matches the header.
        	sb.append(",-1,-1");
        	sb.append("," + sAge + "," + gsmAsu + "," + gsmBer);
        	break;
    	case TelephonyManager.PHONE_TYPE_NONE:
    	default:
    		// Without a radio the ids, position and signal columns are zero-filled, keeping the
    		// column count.
    		sb.append("," + cAge + ",0,0,0");
        	sb.append(",0,0");
        	sb.append("," + sAge + ",0,0");
    		break;
    	}
    	sb.append("," + evdoDbm + "," + evdoSnr + "," + evdoEcIo);
    	// When hasLte is false the five LTE signal columns hold -1, the same unused mark
    	// updateNetworkInfo sets.
    	if (hasLte) {
        	sb.append("," + lteSs + "," + lteRsrp + "," + lteRsrq + "," 
        			+ lteRssnr + "," + lteCqi);
    	} else {
    		sb.append(",-1,-1,-1,-1,-1");
    	}
    	sb.append("," + nAge + "," + networkTypeName(networkType));
    	sb.append("," + gAge + "," + provider);
    	sb.append("," + phoneLat + "," + phoneLon);
    	// Whole numbers are written without a fraction: an altitude of 120.0 is written as 120 and
    	// 120.5 as 120.5.
    	if (isInteger(phoneAlt)) {
    		sb.append("," + (int)phoneAlt);
    	} else {
    		sb.append("," + phoneAlt);
    	}
    	if (isInteger(accuracy)) {
    		sb.append("," + (int)accuracy);
    	} else {
    		sb.append("," + accuracy);
    	}
    	sb.append("," + speed + "," + bearing);
    	sb.append("," + usedSats + "," + trackedSats);
    	sb.append("," + lteTac + "," + lteCi + "," + ltePci);
    	sb.append("\n");
    	writeCellString(sb.toString());
    	// Both counters advance after the write; only cellRows restarts with a new file.
    	cellRowId++;
    	cellRows++;
    	// Once a file passes 5000 data rows it is closed and a new timestamped file opened with a
    	// fresh header; setupCellFile writes through writeCellString, so the reentry guard is not
    	// hit.
    	if (cellRows > 5000) {
    		closeCellFile();
    		setupCellFile();
    	}
    	cellWriting = false;
    }
    
    /**
     * getBytes uses the platform default charset. After a failed write, the stream is closed and set
     * to null, and all later writes are skipped.
     */
    private void writeCellString(String line) {
    	if (cellStream != null) {
            byte[] bytes = line.getBytes();
    		try {
				cellStream.write(bytes, 0, bytes.length);
			} catch (IOException e) {
            	Log.e("CellTracker", "File write failed: e " + e);
            	// closeCellFile leaves the stream set when close fails, so it is cleared here to
            	// stop later writes.
            	closeCellFile();
            	cellStream = null;
			}
    	}
    }

    static void logGpsRow(CellTracker tracker, String line) {
    	tracker.writeGpsRow(line);
    }
    
    /**
     * Writes the caller's text unchanged, adding no separator or newline, and rotates to a new
     * file after 5000 lines like the cell writer.
     */
    private synchronized void writeGpsRow(String line) {
        if (gpsStream == null) {
        	return;
        }
    	if (gpsWriting) { // not reentrant
    		Log.e("CellTracker", "ERROR: " + "writeGpsRow RE-ENTERED!"); 
    		return;
    	}
    	gpsWriting = true;
    	if (gpsStream != null) {
            byte[] bytes = line.getBytes();
    		try {
				gpsStream.write(bytes, 0, bytes.length);
			} catch (IOException e) {
            	Log.e("CellTracker", "File write failed: e " + e);
            	closeGpsFile();
            	gpsStream = null;
			}
    	}
    	gpsWrittenRows++;
    	gpsRows++;
    	if (gpsRows > 5000) {
    		closeGpsFile();
    		setupGpsFile();
    	}
    	gpsWriting = false;
    }

    static void popToast(CellTracker tracker, CharSequence text) {
    	tracker.showToast(text);
    }

    /**
     * Used only below API 17. Items in groups 2 to 5 form the paired choices, and an asterisk
     * marks the option currently in effect.
     */
    private void fillMenu(Menu menu) {
        Log.e("CellTracker", "in [FillMenu()]..." + menu);
	    menu.add(Menu.FIRST, menuExit, 3, "Exit");
	    menu.add(Menu.FIRST, menuSave, 6, "Save");
	    menu.add(Menu.FIRST, menuVersion, 7, "Version Info");
	    menu.add(Menu.FIRST, menuAirplane, 8, "Toggle Airplane Mode");
	    menu.add(Menu.FIRST + 1, menuMapView, 1, "Map View " + (satellite ? "" : "*"));
	    menu.add(Menu.FIRST + 1, menuSatellite, 4, "Satellite " + (satellite ? "*" : ""));
	    menu.add(Menu.FIRST + 2, menuAutoCenter, 2, "Auto Center " + (centering ? "*" : ""));
	    menu.add(Menu.FIRST + 2, menuDontCenter, 5, "Don't Center " + (centering ? "" : "*"));
	    menu.add(Menu.FIRST + 3, menuSmallStep, 9, "Small Step 10 m " + (minDistanceM == 10.0f ? "*" : ""));
	    menu.add(Menu.FIRST + 3, menuLargeStep, 10, "Large Step 100 m " + (minDistanceM == 100.0f ? "*" : ""));
	    menu.add(Menu.FIRST + 4, menuShortTime, 11, "Short Time 1 sec " + (minTimeMs == 1000 ? "*" : ""));
	    menu.add(Menu.FIRST + 4, menuLongTime, 12, "Long Time 10 sec " + (minTimeMs == 10000 ? "*" : ""));
   }
    /**
     * Any source other than 1, 2 or 3 leaves the text empty, so the row shows only the spinner.
     */
    private void updateOperatorRow(int source) {
    	String oLine = "";
    	switch (source) {
        // Source 1 shows the network operator, with the MNC padded to three digits (for example,
        // 26 becomes "026"). Sources 2 and 3 show the base position, or the raw values in hex.
        case 1: // set at updateNetworkInfo()
        	oLine = "MCC:MNC " + 
        			mccFormat.format(mcc) + ":" +
        			mncFormat.format(mnc) + " " +
        			networkOperatorName;
        	break;
        case 2:
        case 3:
        	oLine = (baseValid ? 
        			"BASE " + latFormat.format(baseLat / 1E06) + " " + lonFormat.format(baseLon / 1E06) : 
        			"BAD " + "(LAT " + Integer.toHexString(rawBaseLat).toUpperCase() + 
        					" LONG " + Integer.toHexString(rawBaseLon).toUpperCase() + ")");
        	break;
        default:
        	break;
    	}
	    oLine += " " + SPINNER[(operatorSpin++) & 3];
    	message6.setText(oLine);
		// Source 2 also logs the raw values in decimal.
		Log.d("CellTracker", (source == 2 ? (oLine + " (" + rawBaseLat + ", " + rawBaseLon + ")") : oLine));
    }
    
    
    /**
     * The status codes mirror the ones set by startMmapLookup and read by readMmapResponse; the
     * GSM cell is shown as MNC, LAC and CID, the CDMA cell as SID, NID and BID.
     */
    private void showMmapStatus(int result, boolean gsm) {
    	String message = "";
    	// A result of 0 means a location was found and shows its coordinates. Other values are
    	// status codes, shown with the cell that was searched.
    	if (result == 0) {
    		message = "MMAP ";
    		message += latFormat.format(mmapLatE6/1000000.0);
    		message += " ";
    		message += lonFormat.format(mmapLonE6/1000000.0);
    		message += " " + mmapAccuracy;
    	} else {
    		switch(result) {
    		case 0:
    			message = "MMAP " + "OK";
    			break;
    		case 1:
    			message = "MMAP " + "NOT FOUND";
    			break;
    		case -1:
    			message = "MMAP " + "SEARCHING";
    			break;
    		case -2:
    			message = "MMAP " + "TIMEOUT";
    			break;
    		case -3:
    			message = "MMAP " + "MALFORMED";
    			break;
    		case -4:
    			message = "MMAP " + "PROTOCOL";
    			break;
    		case -5:
    			message = "MMAP " + "I/O";
    			break;
    		default:
    			message = "MMAP " + result; 
    			break;
    		}
    		if (gsm) {
	    		message += " for " + 
	    				mnc + ":" +
	    				gsmLac + ":" +
	    				gsmCid;
    		} else {
	    		message += " for " + 
	    				cdmaSid + ":" +
	    				cdmaNid + ":" +
	    				cdmaBid;
    		}
    	}
    	message += " " + SPINNER[(mmapSpin++) & 3];
    	message7.setText(message);
    	// On success the cell is added only after the row has been set, so the screen stays short
    	// while the log line still names the cell.
    	if (result == 0) {
    		if (gsm) {
	    		message += " for " + 
	    				mnc + ":" +
	    				gsmLac + ":" +
	    				gsmCid;
    		} else {
	    		message += " for " + 
	    				cdmaSid + ":" +
	    				cdmaNid + ":" +
	    				cdmaBid;
    		}
    	}
    	Log.d("CellTracker", message);
    }
    
    /**
     * Either address may be null; the row then shows only the part that is known.
     */
    final void updateIpRow() {
    	String message = "IP ";
    	if (localIp != null) {
    		message += localIp;
    	}
    	if (externalIp != null) {
    		message += " " + externalIp;
    		message = message.substring(0, message.length() - 1); // drop the trailing character of the external IP
    	}
    	message += " " + SPINNER[(ipSpin++) & 3];
    	message8.setText(message);
    }

    /** Initialize the contents of the Activity's standard options menu. */
	public boolean onCreateOptionsMenu(Menu menu) {
	    Log.i("CellTracker", "in [onCreateOptionsMenu()]..." + menu);
	    // From API 17 the menu comes from the XML resource and is kept in optionsMenu; older
	    // versions build it in code.
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
	    	optionsMenu = menu;
		    MenuInflater inflater = getMenuInflater();
		    inflater.inflate(R.menu.mainmenu, menu);
        } else {
        	super.onCreateOptionsMenu(menu);
		    fillMenu(menu);
        }
        return true;
    }
 
    /** Initialize the contents of the Activity's standard options menu. */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // From API 17 the check marks are synced with the fields each time the menu opens; older
        // versions clear and rebuild it so the asterisks match the current state.
        super.onPrepareOptionsMenu(menu);
	    Log.i("CellTracker", "in [onPrepareOptionsMenu()]..." + menu);
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
	    	menu.findItem(R.id.menuSatellite).setChecked(satellite);
	    	menu.findItem(R.id.menuCenter).setChecked(centering);
	    	menu.findItem(R.id.menuLargeStep).setChecked(largeStep);
	    	menu.findItem(R.id.menuLongTime).setChecked(longTime);
	    	menu.findItem(R.id.menuCell).setChecked(cellWriteEnabled);
	    	menu.findItem(R.id.menuGps).setChecked(gpsWriteEnabled);
	    	menu.findItem(R.id.menuNmea).setChecked(nmeaWriteEnabled);
        } else {
        	menu.clear();
	        fillMenu(menu);
        }
        return true;
    }
 
    /**
     * Writes marker row 15, then closes and reopens each file. The message uses the row count
     * before setupCellFile resets it, so it reports the rows of the file just closed.
     */
    private void saveAndFlush() {
        if (cellWriteEnabled && cellStream != null) {
        	writeCellRow(15);
        }
        if (cellStream != null) {
        	closeCellFile();
        	showMessage("Saved: " + trackerDir + "/" + cellFileName + " with " + cellRows + " lines");
        	setupCellFile();
        }
        if (gpsStream != null) {
        	closeGpsFile();
        	showMessage("Saved: " + trackerDir + "/" + gpsFileName + " with " + gpsRows + " lines");
        	setupGpsFile();
        }
    }
 
    /**
     * Writes marker row 16; exitApp then adds a row with reason 11, and with no message it ends
     * the process at once.
     */
    private void exitActivity() {
        if (cellWriteEnabled && cellStream != null) {
        	writeCellRow(16);
        }
	    Log.d("CellTracker", "EXIT ---- leaving activity...");
	    unregisterListeners();
        exitApp(null, 11);
    }
 
    public void onMenuSave(MenuItem item)
    {
	    Log.e("CellTracker", "Save " + item);
        saveAndFlush();
    }

    public void onMenuExit(MenuItem item)
    {
	    Log.e("CellTracker", "Exit " + item);
        exitActivity();
    }

    /**
     * Hides the action bar on API 11 and later.
     */
    public void onMenuFlush(MenuItem item) {
	    Log.e("CellTracker", "Flush " + item);
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
    		actionBar.hide();
    	}
    }

    public void onMenuVersion(MenuItem item)
    {
	    Log.e("CellTracker", "Version " + item);
        showVersion();
    }

    /**
     * Flips the item's check mark and the map mode together.
     */
    public void onMenuSatellite(MenuItem item) {
   		if (item.isChecked()) {
   			item.setChecked(false);
           	satellite = false;
   		} else {
   			item.setChecked(true);
           	satellite = true;
   		}
    	mapView.setSatellite(satellite);
    }
    
    /**
     * Turning centring on recentres at once; turning it off leaves the map where it is.
     */
    public void onMenuCenter(MenuItem item) {
   		if (item.isChecked()) {
   			item.setChecked(false);
           	centering = false;
   		} else {
   			item.setChecked(true);
           	centering = true;
        	recenterMap();
   		}
    }

    /**
     * applyGpsParams derives the actual distance from largeStep and re-registers both providers
     * with it.
     */
    public void onMenuLargeStep(MenuItem item) {
   		if (item.isChecked()) {
   			item.setChecked(false);
           	largeStep = false;
           	minDistanceM = 100.0f;
   		} else {
   			item.setChecked(true);
           	largeStep = true;
           	minDistanceM = 10.0f;
   		}
       	applyGpsParams();
    }
    
    /**
     * applyGpsParams then derives minTimeMs from longTime and re-registers both providers.
     */
    public void onMenuLongTime(MenuItem item) {
   		if (item.isChecked()) {
   			item.setChecked(false);
           	longTime = false;
           	minTimeMs = 1000;
   		} else {
   			item.setChecked(true);
           	longTime = true;
           	minTimeMs = 10000;
   		}
       	applyGpsParams();
    }

    /**
     * The flag is set before setupCellFile on purpose: setupCellFile writes the header only while
     * writing is enabled, so the opposite order would leave the new file without a header.
     */
    public boolean onMenuCell(MenuItem item) {
   		if (item.isChecked()) {
   			item.setChecked(false);
   	        if (cellStream != null) {
   	        	closeCellFile();
   	        }
           	cellWriteEnabled = false;
   		} else {
   			item.setChecked(true);
           	cellWriteEnabled = true;
   	        if (cellStream == null) {
   	    		setupCellFile();
   	        }
   		}
		return true;
    }

    /**
     * The file is shared with NMEA logging, so it is closed only when NMEA logging is also off.
     */
    public boolean onMenuGps(MenuItem item) {
   		if (item.isChecked()) {
   			item.setChecked(false);
   	        if (gpsStream != null && !nmeaWriteEnabled) {
   	        	closeGpsFile();
   	        }
           	gpsWriteEnabled = false;
   		} else {
   			item.setChecked(true);
   	        if (gpsStream == null) {
   	    		setupGpsFile();
   	        }
           	gpsWriteEnabled = true;
   		}
		return true;
    }

    /**
     * Mirror of onMenuGps: the shared file is closed only when GPS logging is also off.
     */
    public boolean onMenuNmea(MenuItem item) {
   		if (item.isChecked()) {
   			item.setChecked(false);
   	        if (gpsStream != null && !gpsWriteEnabled) {
   	        	closeGpsFile();
   	        }
           	nmeaWriteEnabled = false;
   		} else {
   			item.setChecked(true);
   	        if (gpsStream == null) {
   	    		setupGpsFile();
   	        }
           	nmeaWriteEnabled = true;
   		}
		return true;
    }

    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        int itemId = item.getItemId();
        Log.e("CellTracker", "Menu Item: ID [" + itemId + "] selected");
        // Handles the ids added by fillMenu; unknown ids go to the superclass.
        switch (itemId) 
        {
        case menuSave:
        	saveAndFlush();
	        break;
        case menuExit:
        	exitActivity();
	        break;
        case menuMapView:
	       	satellite = false;
	    	mapView.setSatellite(satellite);
	        break;
        case menuSatellite:
	       	satellite = true;
	    	mapView.setSatellite(satellite);
	        break;
        case menuAutoCenter:
           	centering = true;
        	recenterMap();
	        break;
        case menuDontCenter:
           	centering = false;
	        break;
        case menuSmallStep:
           	largeStep = false;
           	applyGpsParams();
	        break;
        case menuLargeStep:
           	largeStep = true;
           	applyGpsParams();
	        break;
        case menuShortTime:
           	longTime = false;
           	applyGpsParams();
	        break;
        case menuLongTime:
           	longTime = true;
           	applyGpsParams();
	        break;
        case menuAirplane:
		        // Below API 17 this sets the airplane setting on, broadcasts the change with and
		        // without a state extra, then sets it off and broadcasts again; on later versions
		        // it does nothing.
		        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
		        	String airplane = android.provider.Settings.System.getString(getContentResolver(), 
		        			android.provider.Settings.System.AIRPLANE_MODE_RADIOS);
		        	Log.i("CellTracker", "Turning airplane mode on (" + airplane + ")");
		        	android.provider.Settings.System.putInt(getContentResolver(),
		        			android.provider.Settings.System.AIRPLANE_MODE_ON, 1);
		        	Intent intent = new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED);
		        	intent.putExtra("state", true);
		           	sendBroadcast(new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED));
		        	sendBroadcast(intent);
		        	// switch it back
		        	Log.i("CellTracker", "Turning airplane mode off");
		        	android.provider.Settings.System.putInt(getContentResolver(),
		        			android.provider.Settings.System.AIRPLANE_MODE_ON, 0);
		        	intent.putExtra("state", false);
		        	sendBroadcast(new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED));
		        	sendBroadcast(intent);
		        	Log.i("CellTracker", "Finished toggling airplane mode");
		        }    	        	
            break;
        case menuVersion:
        	showVersion();
	        break;
        default:
	        Log.e("CellTracker", "Menu: UNKNOWN ID selected: " + itemId);
	        handled = super.onOptionsItemSelected(item);
	        break;
        }
        return handled;
    }

	/** Shows the package version in a toast. */
    private void showVersion() {
        // A missing package only logs an error and shows nothing.
        PackageManager pm = getPackageManager();
        String p = getPackageName();
        String message;
        try 
        {
                PackageInfo pi = pm.getPackageInfo(p, 0);
                message = "Version " + pi.versionName + "  (" +  pi.versionCode + ")";
                message += " release";
                showMessage(message);
        }
        catch (PackageManager.NameNotFoundException e)
        {
                Log.e("CellTracker", "Version info not found for " + p);
        }
    }

    /**
     * Lets code outside the instance end the app with a message and a reason code.
     */
    static void requestExit(CellTracker tracker, String exitMessage, int exitReason) {
    	tracker.exitApp(exitMessage, exitReason);
    }
  
   /**
     * Exits the application after writing a final cell row,
     * closing the data files and saving the settings.
     * 
     * @param exitMessage message shown before a delayed exit, or null to exit at once
     * @param exitReason source code of the final cell row
     */
    private void exitApp(String exitMessage, int exitReason) {
        // The reason code becomes the source column of the last cell row.
        if (cellWriteEnabled && cellStream != null) {
        	writeCellRow(exitReason);
        }
        if (cellStream != null) {
        	closeCellFile();
        }
        if (gpsStream != null) {
        	closeGpsFile();
        }
        saveState();
        Log.i("CellTracker", "******************************************** exitApp");
        // With a message the process keeps running for 10 seconds so the toast can be read; the
        // Handler is tied to the looper of the calling thread. Listeners are not unregistered
        // here.
        if (exitMessage != null) {
        	String message = "Exiting: " + exitMessage;
	        showMessage(message);
	         // run the shutdown task after 10 seconds
	        new Handler().postDelayed(shutdownTask, 10000);
        }
        else
        {
	       	// Without a message finalizers are run and the process ends immediately.
	       	System.runFinalization();
	       	Runtime.getRuntime().exit(0);
        }
    }
    
    /**
     * Location thresholds are fixed when updates are requested, so the listener is removed and
     * registered again with values derived from longTime and largeStep.
     */
    private void applyGpsParams()
    {
        Log.d("CellTracker", "in [setGPSParams()]...");
        if (locationManager != null) {
         	if (locationUpdating) {
	        	locationManager.removeUpdates(locationListener);
	        	locationManager.removeUpdates(locationListener);
		    	locationUpdating = false;
         	}
        	minTimeMs = longTime ? 10000 : 1000;
	    	minDistanceM = largeStep ? 100 : 10;
        	Log.d("CellTracker", "GPS minDistance " + minDistanceM + " minTime " + minTimeMs);
         	if (!locationUpdating) {
		    	locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, minTimeMs, minDistanceM, locationListener);
		    	locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, minTimeMs, minDistanceM, locationListener);
		    	locationUpdating = true;
         	}
        }
    }

    /**
     * These wrappers log under the same tag as the activity so outside code can share it.
     */
    static void logDebug(String message) {
    	Log.d("CellTracker", message);
    }

    static void logInfo(String message) {
    	Log.i("CellTracker", message);
    }

    static void logWarn(String message) {
    	Log.w("CellTracker", message);
    }

    static void logError(String message) {
    	Log.e("CellTracker", message);
    }
    
    /**
     * Unlisted codes include their number in the text, so they can still be told apart in logs.
     */
    private static String phoneTypeName(int phoneType) {
    	String pt = "";
       	switch (phoneType) {
       	case TelephonyManager.PHONE_TYPE_CDMA:
       		pt = "CDMA";
       		break;
       	case TelephonyManager.PHONE_TYPE_GSM:
       		pt = "GSM";
       		break;
       	case TelephonyManager.PHONE_TYPE_NONE:
       		pt = "NONE";
       		break;
       	case TelephonyManager.PHONE_TYPE_SIP:
       		pt = "SIP";
       		break;
       	default:
       		pt = "Unknown PhoneType " + phoneType;
       		break;
       	}
       	return pt;
    }

    /**
     * Same codes as showBatteryRow, in a longer wording for log text.
     */
    static String pluggedName(int plugged) {
    	String name;
    	switch (plugged) {
    	case 0:
    		name = "on BAT";
    		break;
    	case BatteryManager.BATTERY_PLUGGED_AC:
    		name = "on PWR";
    		break;
    	case BatteryManager.BATTERY_PLUGGED_USB:
    		name = "on USB";
    		break;
    	default:
    		name = "unknown " + plugged;
    		break;
    	}
    	return name;
    }

    static String batteryStatusName(int status) {
    	String name;
    	switch (status) {
    	case BatteryManager.BATTERY_STATUS_UNKNOWN:
    		name = "unknown";
    		break;
    	case BatteryManager.BATTERY_STATUS_CHARGING:
    		name = "charging";
    		break;
    	case BatteryManager.BATTERY_STATUS_DISCHARGING:
    		name = "discharging";
    		break;
    	case BatteryManager.BATTERY_STATUS_NOT_CHARGING:
    		name = "not_charging";
    		break;
    	case BatteryManager.BATTERY_STATUS_FULL:
    		name = "full";
    		break;
    	default:
    		name = "unknown " + status;
    		break;
    	}
    	return name;
    }

    static String batteryHealthName(int health) {
    	String name;
    	switch (health) {
    	case BatteryManager.BATTERY_HEALTH_UNKNOWN:
    		name = "unknown";
    		break;
    	case BatteryManager.BATTERY_HEALTH_GOOD:
    		name = "good";
    		break;
    	case BatteryManager.BATTERY_HEALTH_OVERHEAT:
    		name = "overheat";
    		break;
    	case BatteryManager.BATTERY_HEALTH_DEAD:
    		name = "dead";
    		break;
    	case BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE:
    		name = "over voltage";
    		break;
    	case BatteryManager.BATTERY_HEALTH_UNSPECIFIED_FAILURE:
    		name = "failure";
    		break;
    	case BatteryManager.BATTERY_HEALTH_COLD:
    		name = "cold";
    		break;
    	default:
    		name = "unknown " + health;
    		break;
    	}
    	return name;
    }

    /** Returns the part after the last dot, or the whole name when it has none. */
    static String shortName(String name) {
    	// For example "a.b.Name" gives "Name", and a name ending in a dot gives an empty string.
    	int dot = name.lastIndexOf('.');
    	if (dot >= 0) {
    		dot++;
    		name = name.substring(dot);
    	}
    	return name;
    }

    static String providerStatusName(int status) {
    	String name;
    	switch (status) {
    	case LocationProvider.OUT_OF_SERVICE:
    		name = "Out of service";
    		break;
    	case LocationProvider.TEMPORARILY_UNAVAILABLE:
    		name = "Temporarily unavailable";
    		break;
    	case LocationProvider.AVAILABLE:
    		name = "Available";
    		break;
    	default:
    		name = "unknown " + status;
    		break;
    	}
    	return name;
    }

    /**
     * Unlisted codes keep their number, for example "unknown 16".
     */
    static String networkTypeName(int networkType) {
    	String nt = "";
        switch (networkType) {
       	case TelephonyManager.NETWORK_TYPE_CDMA: //4
       		nt = "CDMA";
       		break;
       	case TelephonyManager.NETWORK_TYPE_1xRTT:
       		nt = "1xRTT";
       		break;
       	case TelephonyManager.NETWORK_TYPE_EDGE: //2
       		nt = "EDGE";
       		break;
       	case TelephonyManager.NETWORK_TYPE_EVDO_0: //5
       		nt = "EvDo 0";
       		break;
       	case TelephonyManager.NETWORK_TYPE_EVDO_A: //6
       		nt = "EvDo A";
       		break;
       	case TelephonyManager.NETWORK_TYPE_EVDO_B: //12
       		nt = "EvDo B";
       		break;
       	case TelephonyManager.NETWORK_TYPE_EHRPD: //14
       		nt = "eHRPD";
       		break;
       	case TelephonyManager.NETWORK_TYPE_GPRS: //1
       		nt = "GPRS";
       		break;
       	case TelephonyManager.NETWORK_TYPE_HSDPA: //8
       		nt = "HSDPA";
       		break;
       	case TelephonyManager.NETWORK_TYPE_HSPA: //10
       		nt = "HSPA";
       		break;
       	case TelephonyManager.NETWORK_TYPE_HSPAP: //15
       		nt = "HSPA+";
       		break;
       	case TelephonyManager.NETWORK_TYPE_HSUPA: //9
       		nt = "HSUPA";
       		break;
       	case TelephonyManager.NETWORK_TYPE_IDEN: //11
       		nt = "iDEN";
       		break;
       	case TelephonyManager.NETWORK_TYPE_LTE: //13
       		nt = "LTE";
       		break;
       	case TelephonyManager.NETWORK_TYPE_UMTS: //3
       		nt = "UMTS";
       		break;
       	case TelephonyManager.NETWORK_TYPE_UNKNOWN: //0
       		nt = "UNKNOWN";
       		break;
       	default:
       		nt = "unknown " + networkType;
       		break;
       	}
       	return nt;
    }
    
    /**
     * UNKNOWN falls back to the type currently reported by the telephony service. Only GPRS, EDGE,
     * EvDo 0 and 1xRTT count as legacy, and the rows label them 2G.
     */
    final boolean isLegacyNetwork(int networkType) {
    	if (networkType== TelephonyManager.NETWORK_TYPE_UNKNOWN) {
    		networkType = telephonyManager.getNetworkType();
    	}
    	return networkType== TelephonyManager.NETWORK_TYPE_GPRS ||
    			networkType == TelephonyManager.NETWORK_TYPE_EDGE ||
    			networkType == TelephonyManager.NETWORK_TYPE_EVDO_0 || 
    			networkType == TelephonyManager.NETWORK_TYPE_1xRTT;
    }

    static String dataStateName(int state) {
    	String name;
    	switch (state) {
    	case TelephonyManager.DATA_DISCONNECTED:
    		name = "disconnected";
    		break;
    	case TelephonyManager.DATA_CONNECTING:
    		name = "connecting";
    		break;
    	case TelephonyManager.DATA_CONNECTED:
    		name = "connected";
    		break;
    	case TelephonyManager.DATA_SUSPENDED:
    		name = "suspended";
    		break;
    	default:
    		name = "unknown " + state;
    		break;
    	}
    	return name;
    }

    /** Starts an MMAP lookup on a new thread, or reports SEARCHING when the cell is incomplete. */
    static void startMmapLookup(CellTracker tracker, int mcc, int mnc, int lac, int cid, boolean gsm) {
    	// -1 in mnc, lac or cid marks the cell as incomplete and shows SEARCHING; mcc is not
    	// checked. The request then runs on its own thread.
    	if (mnc != -1 && lac != -1 && cid != -1) {
    		HttpPostTask task = new HttpPostTask(tracker, mcc, mnc, lac, cid, gsm);
    		new Thread(task).start();
    	} else {
    		tracker.mmapResult = -1;
    		tracker.showMmapStatus(tracker.mmapResult, gsm);
    	}
    }

    /**
     * Reads big-endian: a short version, a byte sub-version and an int result, then three ints of
     * position only when the result is 0. A version mismatch is only logged; a short reply throws
     * EOFException, an IOException.
     */
    static int readMmapResponse(CellTracker tracker, InputStream in) throws IOException {
    	DataInputStream dis = new DataInputStream(in);
    	short version = dis.readShort();
    	byte subVersion = dis.readByte();
    	if (version != tracker.mmapVersion || subVersion != tracker.mmapSubVersion) {
    		Log.e("CellTracker", "MMAP n1r n2r " + version + " " + subVersion
    				+ " versus " + tracker.mmapVersion + " " + tracker.mmapSubVersion);
    	}
    	tracker.mmapResult = dis.readInt();
    	if (tracker.mmapResult == 0) {
    		tracker.mmapLatE6 = dis.readInt();
    		tracker.mmapLonE6 = dis.readInt();
    		tracker.mmapAccuracy = dis.readInt();
    	}
    	return tracker.mmapResult;
    }

    /**
     * Fields go out big-endian in a fixed order; writeUTF adds a two-byte length before each
     * string. The cell ids follow the type field as cid, lac, mnc, then mcc.
     */
    static void writeMmapRequest(CellTracker tracker, OutputStream out, int mcc, int mnc, int lac, int cid, boolean gsm)
    		throws IOException {
    	tracker.mmapType = gsm ? 3 : 4;
    	DataOutputStream dos = new DataOutputStream(out);
    	dos.writeShort(tracker.mmapVersion);
    	dos.writeLong(0L);
    	dos.writeUTF("en");
    	dos.writeUTF("Galaxy Nexus");
    	dos.writeUTF("1.0");
    	dos.writeUTF("Web");
    	dos.writeByte(tracker.mmapSubVersion);
    	dos.writeInt(0);
    	dos.writeInt(0);
    	dos.writeInt(tracker.mmapType);
    	dos.writeUTF("");
    	dos.writeInt(cid);
    	dos.writeInt(lac);
    	dos.writeInt(mnc);
    	dos.writeInt(mcc);
    	dos.writeInt(-1);
    	dos.writeInt(0);
    	dos.flush();
    }

	/**
	 * @param d value to test
	 * @return true when the value has no fractional part
	 */
	private static boolean isInteger(double d) {
		// The cast cuts off the fraction and clamps large values, so 3.0 gives true, 3.5 false,
		// and 3e9 false because it becomes Integer.MAX_VALUE; NaN gives false.
		return (d == (int)d);
	}
    /**
     * Identical to showMessage; both show a long toast and need a thread with a looper.
     */
    private void showToast(CharSequence m) {
        Toast.makeText(this, m, Toast.LENGTH_LONG).show();
    }

    /**
     * Display a message using the Android toast functionality.
     * 
     * @param m the message
     */
    private void showMessage(CharSequence m) {
        Toast.makeText(this, m, Toast.LENGTH_LONG).show();
    }
    
	private String findLocalIp() {
    	// The outer loop runs once: either the list is obtained or the exception breaks out.
    	for (Enumeration<NetworkInterface> en = null; en == null;) {
    		try {
    			en = NetworkInterface.getNetworkInterfaces();
    		} catch (SocketException ex) {
    			Log.e("CellTracker", "SockedException in getting local IP " + ex);
    			break;
    		}
	    	for (NetworkInterface intf = null; en.hasMoreElements();) {
	    		intf = en.nextElement();
	    		for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
	    			InetAddress inetAddress = enumIpAddr.nextElement();
	    			if (!inetAddress.isLoopbackAddress()) {
	    				// The field is set for every non-loopback address tried, but only a text
	    				// with a dot, an IPv4 form, is returned; otherwise the search continues
	    				// and null comes back when none is found.
	    				localIp = inetAddress.getHostAddress();
	    				if (localIp.indexOf('.') >= 0) {
	    					return localIp;
	    				}
	    			}
	    		}
	    	}
    	}
    	return null;
    }
}
