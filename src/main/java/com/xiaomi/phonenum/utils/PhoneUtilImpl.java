/*
 * Answers per-SIM-slot questions (data switch, operator, roaming, SIM identity, SIM state, phone
 * type) and sends SMS through the Android telephony, connectivity and SMS services fetched once in
 * the constructor. Most slot queries first turn the slot index into a subscription id through
 * reflective SubscriptionManager calls, then reflectively invoke the int-parameter
 * TelephonyManager variant. When any reflective step yields null, the code falls back to the plain
 * TelephonyManager call, which is not tied to the slot. waitForCellular blocks a worker thread
 * until a cellular network is granted, and SMS receiving and service waits are delegated to
 * SmsUtil and PhoneInServiceHelper.
 */
package com.xiaomi.phonenum.utils;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.os.Build;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.xiaomi.phonenum.bean.Sim;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicReference;

public class PhoneUtilImpl implements PhoneUtil {
	public static final String TAG = "PhoneUtilImpl";
	private Logger logger = LoggerManager.getLogger();
	private Context context;
	private TelephonyManager telephonyManager;
	private ConnectivityManager connectivityManager;

	public PhoneUtilImpl(Context context) {
		this.context = context;
		telephonyManager = (TelephonyManager) context.getSystemService(
				Context.TELEPHONY_SERVICE);
		connectivityManager = (ConnectivityManager) context.getSystemService(
				Context.CONNECTIVITY_SERVICE);
	}

	@SuppressLint ({"MissingPermission", "HardwareIds"})
	@Override
	public String getImei() {
		return telephonyManager.getDeviceId();
	}


	@Override
	public boolean getDataEnabled(int slotId) {
		// The slot-mismatch check applies only when both ids resolve; for example, default data
		// sub 2 against this slot's sub 1 gives false, while a null on either side skips the check
		// and the global data switch decides.
		Integer defaultDataSubId = getDataSubId();
		Integer subId = getSubId(slotId);
		if (defaultDataSubId != null && subId != null) {
			// 默认数据subId 和 当前subId不一致时返回false
			if (defaultDataSubId.intValue() != subId.intValue()) {
				return false;
			}
		}
		return getDataEnabled();
	}

	private boolean getDataEnabled() {
		// A null from reflection (missing method or a thrown call) is reported as disabled.
		Boolean enabled = (Boolean) reflectTMCall("getDataEnabled");
		return enabled == null ? false : enabled;
	}


	@Override
	public String getNetworkMccMnc(int slotId) {
		String methodName = "getNetworkOperatorForSubscription";
		// The method name depends on the SDK level; both are looked up as int-parameter overloads,
		// and a null result (no sub id or no such method) falls back to the default
		// getNetworkOperator().
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			methodName = "getNetworkOperator";
		}
		String mccMnc = (String) reflectTMCallForSub(methodName, getSubId(slotId));
		if (mccMnc == null) {
			mccMnc = telephonyManager.getNetworkOperator();
		}
		return mccMnc;
	}

	@Override
	public boolean isNetworkRoaming(int slotId) {
		// A null result means the per-subscription call could not be made, so the slot-independent
		// roaming flag is used instead.
		Boolean isRoaming = (Boolean) reflectTMCallForSub("isNetworkRoaming", getSubId(slotId));
		if (isRoaming != null) {
			return isRoaming;
		}
		return telephonyManager.isNetworkRoaming();
	}


	@Override
	public boolean isNetWorkTypeMobile() {
		// No active network counts as not mobile.
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		return networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_MOBILE;
	}


	@Override
	public Sim getSim(int slotId) {
		// getSubId is resolved again for each of the four lookups, repeating the reflective
		// SubscriptionManager call every time.
		String id = (String) reflectTMCallForSub("getSimSerialNumber", getSubId(slotId));
		String imsi = (String) reflectTMCallForSub("getSubscriberId", getSubId(slotId));
		String mccMnc = (String) reflectTMCallForSub("getSimOperator", getSubId(slotId));

		String methodName = "getLine1NumberForSubscriber";
		// The switch happens above M, that is from N on; the phone number may be null and is not
		// checked.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
			methodName = "getLine1Number";
		}
		String phoneNumber = (String) reflectTMCallForSub(methodName, getSubId(slotId));
		// Only the serial number and the IMSI decide success, so a missing mccMnc or number still
		// yields a Sim; otherwise the answer comes from the default, slot-independent
		// TelephonyManager calls.
		if (id == null || imsi == null) { //找不到
			return getSim();
		}
		return new Sim(id, imsi, mccMnc, phoneNumber);
	}


	@SuppressLint (
			{"MissingPermission", "HardwareIds"})
	private Sim getSim() {
		String id = telephonyManager.getSimSerialNumber();
		String imsi = telephonyManager.getSubscriberId();
		String mccMnc = telephonyManager.getSimOperator();
		String phoneNumber = telephonyManager.getLine1Number();
		if (id == null || imsi == null) { //找不到
			return null;
		}
		return new Sim(id, imsi, mccMnc, phoneNumber);
	}

	@Override
	public boolean isSimStateReady(int slotId) {
		// getSimState is called with the slot index itself rather than a subscription id.
		Integer state = (Integer) reflectTMCallForSlot("getSimState",
				slotId);
		if (state == null) {
			return telephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY;
		}
		return state == TelephonyManager.SIM_STATE_READY;
	}

	@Override
	public Network waitForCellular(int slotId, long timeOutMs)
			throws InterruptedException, TimeoutException {
		// The wait below blocks the calling thread, so running it on the main looper is refused up
		// front.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			throw new IllegalStateException("can not wait at main Thread");
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// The reference and the one-count latch carry the result from the callback thread to
			// the waiting thread; the first countDown releases the waiter.
			AtomicReference<Network> cellularNetwork = new AtomicReference<>(null);
			CountDownLatch latch = new CountDownLatch(1);
			NetworkRequest request = new NetworkRequest.Builder()
					.addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
					.addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
					.build();

			ConnectivityManager.NetworkCallback networkCallback = new ConnectivityManager
					.NetworkCallback() {
				@SuppressLint ("NewApi")
				@Override
				public void onAvailable(Network network) {
					NetworkInfo networkInfo = connectivityManager.getNetworkInfo(network);
					// Networks reported as DISCONNECTED are ignored, so the waiter keeps blocking
					// until another onAvailable arrives or the timeout expires.
					if (networkInfo.getState() == NetworkInfo.State.DISCONNECTED) {
						logger.i(TAG, "network get DISCONNECTED:");
						super.onAvailable(network);
						return;
					}
					logger.i(TAG, "get cellularNetwork");
					cellularNetwork.set(network);
					latch.countDown();
					super.onAvailable(network);
				}
			};
			connectivityManager.requestNetwork(request, networkCallback);

			// Blocks the calling thread for up to timeOutMs. It returns the first usable network
			// delivered by the callback, or withdraws the request and throws TimeoutException.
			if (latch.await(timeOutMs, TimeUnit.MILLISECONDS)) {
				return cellularNetwork.get();
			}
			connectivityManager.unregisterNetworkCallback(networkCallback);
			throw new TimeoutException();
		} else {
			logger.e(TAG, "SDK_INT < LOLLIPOP");
			// Below Lollipop there is no network request API, so callers get null without any
			// wait.
			return null;
		}
	}


	@Override
	public int getPhoneType(int slotId) {
		// A null result falls back to the phone type of the default subscription.
		Integer type = (Integer) reflectTMCallForSub("getCurrentPhoneType",
				getSubId(slotId));
		if (type != null) {
			return type;
		}
		return telephonyManager.getPhoneType();
	}

	@Override
	public int getPhoneCount() {
		// Before M the multi-SIM count is not queried and a single phone is assumed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return telephonyManager.getPhoneCount();
		}
		return 1;
	}

	@Override
	public boolean sendSmsAndWait(int slotId, String destinationAddress,
								  String text, long timeOutMs)
			throws TimeoutException, InterruptedException {
		return SmsUtil.sendSmsAndWait(context, this, slotId, destinationAddress, text, timeOutMs);
	}

	@Override
	public void sendSms(int slotId, String destinationAddress, String text, PendingIntent sentIntent)
			throws InterruptedException {
		SmsManager smsManager = null;
		// A subscription-specific SmsManager is used only from LOLLIPOP_MR1 on and only when the
		// slot's sub id resolves; otherwise the default SmsManager sends from the default SIM.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
			Integer subId = getSubId(slotId);
			if (subId != null) {
				smsManager = SmsManager.getSmsManagerForSubscriptionId(subId);
			}
		}
		if (smsManager == null) {
			smsManager = SmsManager.getDefault();
		}
		// No service center and no delivery intent are passed, so only the sent status reaches the
		// caller, through sentIntent.
		smsManager.sendTextMessage(
				destinationAddress, null, text, sentIntent,
				null
		);
	}

	@Override
	public PhoneUtil.SmsWaiter startReciveSms() {
		return SmsUtil.startReciveSms(context);
	}

	@Override
	public void stopReciveSms(PhoneUtil.SmsWaiter smsWaiter) {
		SmsUtil.stopReciveSms(context, smsWaiter);
	}

	@Override
	public boolean waitForService(int slotId, long timeOutMS) throws InterruptedException {
		return PhoneInServiceHelper.waitForService(context, slotId, timeOutMS);
	}

	/**
	 * Returns the default data subscription id, or null below Lollipop or on any reflection
	 * failure, and getDataEnabled(int) then skips its comparison. The method name changes at N,
	 * and the return type is int from LOLLIPOP_MR1 but long on plain Lollipop, which is narrowed
	 * with intValue.
	 */
	private Integer getDataSubId() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			return null;
		}
		try {
			Class c = Class.forName("android.telephony.SubscriptionManager");
			Method method = null;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				method = c.getMethod("getDefaultDataSubscriptionId");
			} else {
				method = c.getMethod("getDefaultDataSubId");
			}
			method.setAccessible(true);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
				Integer subId = (Integer) method.invoke(null);
				if (subId != null) {
					return subId;
				}
			} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				Long subId = (Long) method.invoke(null);
				if (subId != null) {
					return subId.intValue();
				}
			}

		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Static so it needs no instance state. It returns the first subscription id that
	 * SubscriptionManager reports for the slot, or null when the SDK is too old, the array is
	 * null, or reflection fails. On plain Lollipop the ids are longs and are cast to int.
	 */
	static Integer getSubId(int slotId) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			return null;
		}
		try {
			Class c = Class.forName("android.telephony.SubscriptionManager");
			Method method = c.getMethod("getSubId", int.class);
			method.setAccessible(true);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
				int[] subIds = (int[]) method.invoke(null, slotId);
				if (subIds != null) {
					return subIds[0];
				}
			} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				long[] subIds = (long[]) method.invoke(null, slotId);
				if (subIds != null) {
					return (int) subIds[0];
				}
			}
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Invokes a no-argument TelephonyManager method by name; the four listed exceptions turn into
	 * null, while other runtime exceptions still propagate.
	 */
	private Object reflectTMCall(String method) {
		try {
			Class c = telephonyManager.getClass();
			Method m = c.getMethod(method);
			m.setAccessible(true);
			return m.invoke(telephonyManager);
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * A null subId short-circuits to null so every caller reaches its fallback; otherwise the
	 * Integer is unboxed into the int parameter.
	 */
	private Object reflectTMCallForSub(String method, Integer subId) {
		if (subId == null) {
			return null;
		}
		try {
			Class c = telephonyManager.getClass();
			Method m = c.getMethod(method, int.class);
			m.setAccessible(true);
			return m.invoke(telephonyManager, subId);
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		}
		return null;
	}

	private Object reflectTMCallForSlot(String method, int slotId) {
		try {
			Class c = telephonyManager.getClass();
			Method m = c.getMethod(method, int.class);
			m.setAccessible(true);
			return m.invoke(telephonyManager, slotId);
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * True only when the property read returns non-empty text; an IO failure (null) or empty
	 * output gives false.
	 */
	public static boolean isMIUIRom() { // MIUI
		String version = getSystemProperty("ro.miui.ui.version.name");
		return !TextUtils.isEmpty(version);
	}

	private static String getSystemProperty(String propName) {
		String line;
		BufferedReader input = null;
		try {
			// Runs the getprop shell command and keeps only its first output line, which is null
			// if the command prints nothing.
			java.lang.Process p = Runtime.getRuntime().exec("getprop " + propName);
			input = new BufferedReader(new InputStreamReader(p.getInputStream()), 1024);
			line = input.readLine();
			input.close();
		} catch (IOException ex) {
			return null;
		} finally {
			if (input != null) {
				try {
					input.close();
				} catch (IOException e) {
				}
			}
		}
		return line;
	}

	@Override
	public boolean checkPermission(@NonNull String permission) {
		// Checks the permission for this app's own process and uid rather than a caller's.
		int state = context.checkPermission(permission, android.os.Process.myPid(), android.os.Process.myUid());
		return state == PackageManager.PERMISSION_GRANTED;
	}
}
