/*
 * Exposes device functions to uni-app JavaScript as a UniModule. Most methods get the
 * YxDeviceManager for the instance's context, store it in the yx field and forward one call to it.
 * setLed and setDoor write command strings to /proc/oem_gpio, and silentInstallApk hands off to
 * VendorSilentInstallHelper. When the context is not an Activity, getters return "无权限" and void
 * methods do nothing.
 */
package com.example.sysplugin;

import android.app.Activity;
import android.os.yx.YxDeviceManager;
import android.util.Log;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class YxPluginModule extends UniModule {
	private static final String TAG = "YxPlugin";

	private YxDeviceManager yx;

	/**
	 * 同步方法：返回两数之和
	 */
	@UniJSMethod(uiThread = false)
	public int add(int a,int b){

		return a+b;
	}

	@UniJSMethod(
			uiThread = true
	)
	public void startActivity() {
		// setDoor maps only "开" to io51, so this call always writes io50.
		String doorState="关";
		Log.d("m5612", doorState);
		setDoor(doorState);
	}


/**
 * 获取设备型号
 */
	@UniJSMethod(uiThread = false)
	public String getAndroidModle() {
		// A non-Activity context, such as an application context, is treated the same as no
		// permission.
		if (mUniSDKInstance != null && mUniSDKInstance.getContext() instanceof Activity) {
			yx = YxDeviceManager.getInstance(mUniSDKInstance.getContext());
			return yx.getAndroidModle();
		}
		return "无权限";
	}

	/**
	 * 获取设备序列号SN
	 */
	@UniJSMethod(uiThread = false)
	public String getSerialno() {
		if (mUniSDKInstance != null && mUniSDKInstance.getContext() instanceof Activity) {
			yx = YxDeviceManager.getInstance(mUniSDKInstance.getContext());
			return yx.getSerialno();
		}
		return "无权限";
	}

	/**
	 * 隐藏/显示底部导航栏
	 */
	@UniJSMethod(uiThread = true)
	public void setNavBarNew(boolean flag) {
		if (mUniSDKInstance != null && mUniSDKInstance.getContext() instanceof Activity) {
			yx = YxDeviceManager.getInstance(mUniSDKInstance.getContext());
			yx.setNavBarNew(flag);
		}
	}

	/**
	 * 当前设备IP地址
	 */
	@UniJSMethod(uiThread = false)
	public String getIpAddress() {
		if (mUniSDKInstance != null && mUniSDKInstance.getContext() instanceof Activity) {
			yx = YxDeviceManager.getInstance(mUniSDKInstance.getContext());
			return yx.getIpAddress();
		}
		return "无权限";
	}

	/**
	 * 立即重启本机
	 */
	@UniJSMethod(uiThread = true)
	public void rebootNow() {
		if (mUniSDKInstance != null && mUniSDKInstance.getContext() instanceof Activity) {
			yx = YxDeviceManager.getInstance(mUniSDKInstance.getContext());
			yx.rebootNow();
		}
	}

	/**
	 * 将指令原样写入 /proc/oem_gpio
	 */
	@UniJSMethod(uiThread = true)
	public void setLed(String ledName) {
		// The string is written as-is in the platform default charset. A null ledName throws
		// NullPointerException, which neither catch handles.
		try(FileOutputStream fops = new FileOutputStream("/proc/oem_gpio");) {
			fops.write(ledName.getBytes());
			fops.flush();
		} catch (FileNotFoundException e) {
			// Errors are only logged, and the JS caller gets no return value or callback either
			// way.
			Log.d("m5612","found error");
		} catch (IOException e) {
			Log.d("m5612","I0 error");
		}
	}

	/**
	 * "开" 写入 io51，其余写入 io50
	 */
	@UniJSMethod(uiThread = true)
	public void setDoor(String isOpen) {
		// The match is exact, so "open", a trailing space or null all write io50.
		String status="开".equals(isOpen) ? "io51" : "io50";
		try(FileOutputStream fops = new FileOutputStream("/proc/oem_gpio");) {
			fops.write(status.getBytes());
			fops.flush();
		} catch (FileNotFoundException e) {
			Log.d("m5612","found error");
		} catch (IOException e) {
			Log.d("m5612","I0 error");
		}
	}


	@UniJSMethod(uiThread = true)
	public void silentInstallApk(String apkUrlOrPath, boolean autostart, String launchPackage, UniJSCallback callback) {
		// Checking the context here sends -2 through the callback right away, without starting the
		// helper's thread.
		if (mUniSDKInstance == null || mUniSDKInstance.getContext() == null) {
			VendorSilentInstallHelper.reply(callback, false, -2, "no context");
			return;
		}
		// Returns immediately, and the callback fires later from the helper's worker thread.
		VendorSilentInstallHelper.install(mUniSDKInstance.getContext(), apkUrlOrPath, autostart, launchPackage, callback);
	}
}
