/*
 * Loads the PKCS#11 wrapper and the HiCOS token driver that match the detected OS and
 * architecture, then exposes token, certificate and signed-message operations for page scripts to
 * call. init loads the native libraries and initializes one shared Module. stop finalizes that
 * module, and start re-initializes it and then fires the registered init-complete script callback.
 * Each delegating method returns a fallback value on failure and records a status code and
 * message, which the page reads afterwards through getHandleCode and getHandleMessage.
 */
package com.norvato.sac.pki.applet;

import com.norvato.sac.pki.applet.util.CertificateUtil;
import com.norvato.sac.pki.applet.util.ColorUtil;
import com.norvato.sac.pki.applet.util.DeviceErrorException;
import com.norvato.sac.pki.applet.util.NativeLibLoader;
import com.norvato.sac.pki.applet.util.Pkcs11TokenUtil;

import iaik.pkcs.pkcs11.Module;
import iaik.pkcs.pkcs11.wrapper.Functions;
import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

import java.applet.Applet;
import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Hashtable;

import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;

/**
 * HiCOS Login Applet
 *
 */
@SuppressWarnings("deprecation")
public class HiCOSLoginApplet extends Applet {
	
	private static final long serialVersionUID = 4247259564783035163L;
	
	/**
	 * Key under which registerCallbackHandler stores the init-complete function name and under
	 * which start looks it up.
	 */
	private static final String INIT_COMPLETE_KEY = "APPLET_INIT_COMPLETE";
	
	/**
	 * These codes double as indexes into both library-name arrays, so their values and the array
	 * order must stay in step: 0 to 2 are 32-bit builds and 3 to 5 are 64-bit builds.
	 */
	private static final int PLATFORM_OTHER_32 	= 0;
	private static final int PLATFORM_WIN_32 	= 1;
	private static final int PLATFORM_MAC_32 	= 2;
	private static final int PLATFORM_OTHER_64 	= 3;
	private static final int PLATFORM_WIN_64 	= 4;
	private static final int PLATFORM_MAC_64 	= 5;
	
	/**
	 * Indexed by the code from detectPlatform, so WRAPPER_LIBRARY_NAMES[4] is the 64-bit Windows
	 * wrapper; both Mac entries use the same file.
	 */
	private static final String[] WRAPPER_LIBRARY_NAMES = {
		"libpkcs11wrapper.so", "PKCS11Wrapper.dll", "libpkcs11wrapper.jnilib", 
		"libpkcs11wrapper64.so", "PKCS11Wrapper64.dll", "libpkcs11wrapper.jnilib"
	};

	/**
	 * Indexed the same way; the Windows entries are passed to Module.getInstance by bare name,
	 * while the others are first extracted from the jar and loaded by absolute path.
	 */
	private static final String[] HICOS_LIBRARY_NAMES = {
		"libHicos_p11v1_32.so", "HiCOSPKCS11.dll", "libHicos_p11v1.dylib", 
		"libHicos_p11v1_64.so", "HiCOSPKCS11.dll", "libHicos_p11v1.dylib"
	};
	
	/**
	 * The one module shared by every token call. It stays null if init fails before
	 * Module.getInstance returns, and later calls then end in their generic catch with code 5.
	 */
	private Module pkcs11Module;
	/**
	 * Set by stop after finalizing, so start knows to initialize again when the page is revisited.
	 */
	private boolean pkcs11ModuleFinalized = false;

	private Hashtable<String, String> callbacks = new Hashtable<String, String>();
	private String callbackHandler = "";
	
	/**
	 * Status of the last delegating call, overwritten by each one, so the page must read it before
	 * making its next call.
	 */
	private String handleCode = "";
	private String handleMessage = "";
	
	private JcaSimpleSignerInfoVerifierBuilder helper = new JcaSimpleSignerInfoVerifierBuilder();
	
	public HiCOSLoginApplet() {
	}

	public String getVersionInfo() {
		return "1.6.0503";
	}

	@Override
	public void init() {
		try {
			// Builds the background from three decimal parameters; a missing or non-numeric value,
			// or a value outside 0 to 255, throws and drops to the named-colour fallback.
			setBackground(ColorUtil.colorFromRgb(super.getParameter("bgcolor_r"),
					super.getParameter("bgcolor_g"), 
					super.getParameter("bgcolor_b")));
		} catch (Throwable e) {
			setBackground(ColorUtil.colorByName(super.getParameter("bgcolor")));
		}

		try {
			/* 載入 Library 並取得共用物件 */
			int platform = detectPlatform();
			/* 載入 pkcs11wrapper */
			final String pkcs11Wrapper = WRAPPER_LIBRARY_NAMES[platform];
			// The wrapper is extracted and loaded first on every platform, because
			// Module.getInstance receives its absolute path in the temp directory in both branches
			// below.
			NativeLibLoader.extractAndLoadLibrary(HiCOSLoginApplet.class, pkcs11Wrapper);
			if (platform == PLATFORM_WIN_32 || platform == PLATFORM_WIN_64)
			{
				/* 載入 Driver */
				final String hicosLibrary = HICOS_LIBRARY_NAMES[platform];
				// On Windows the driver name goes in without a path, so it is resolved by the
				// system library search rather than from the temp directory.
				this.pkcs11Module = Module.getInstance(hicosLibrary, 
						new File(NativeLibLoader.TEMP_DIR, pkcs11Wrapper).getAbsolutePath());
			}
			else
			{
				/* 載入 Driver */
				final String hicosLibrary = HICOS_LIBRARY_NAMES[platform];
				// Elsewhere the driver is extracted beside the wrapper and handed over by absolute
				// path.
				NativeLibLoader.extractAndLoadLibrary(HiCOSLoginApplet.class, hicosLibrary);
				this.pkcs11Module = Module.getInstance(
						new File(NativeLibLoader.TEMP_DIR, hicosLibrary).getAbsolutePath(), 
						new File(NativeLibLoader.TEMP_DIR, pkcs11Wrapper).getAbsolutePath());
			}
			// Any failure in this block is only printed, so the applet still starts and token
			// calls later report errors through the handle status.
			this.pkcs11Module.initialize(null);
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	@Override
	public void start() {
		System.out.println("########### start");
		
		try {
			/* 回到頁面時重新初始化 stop() 釋放的共用物件 */
			if (pkcs11ModuleFinalized) {
				this.pkcs11Module.initialize(null);
				pkcs11ModuleFinalized = false;
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
		
		try {
			// The callback fires on every start, including after each return to the page, and only
			// when a non-empty function name has been registered.
			String callbackMethod = this.callbacks.get(INIT_COMPLETE_KEY);
			if (null != callbackMethod && callbackMethod.length() != 0)
				executeJavaScriptCallBack(callbackMethod);
		} catch (Throwable e) {
			e.printStackTrace();
		}
		
		System.out.println("########### start end");
	}
	
	@Override
	public void stop() {
		System.out.println("########### stop");
		try {
			/* 釋放共用物件 */
			pkcs11Module.finalize();
			pkcs11ModuleFinalized = true;
		} catch (Throwable e) {
			e.printStackTrace();
		}
		System.out.println("########### stop end");
	}
	
	/**
	 * 註冊Javascript Call back function
	 * @param init_completed
	 * @param handler
	 */
	public void registerCallbackHandler(String init_completed, String handler) {
		// Hashtable rejects null values, so a null init_completed makes this put throw
		// NullPointerException.
		this.callbackHandler = handler;
		this.callbacks.put(INIT_COMPLETE_KEY, init_completed);
	}

	/**
	 * JavaScript Call back function
	 * @param javaScriptMethod
	 */
	public void executeJavaScriptCallBack(String javaScriptMethod)
	{
		try {
			// Runs the named page function through a javascript: URL, for example "onReady"
			// becomes javascript:onReady(); nothing happens without an applet context.
			if (null != getAppletContext())
				getAppletContext().showDocument(new URL("javascript:" + javaScriptMethod + "()"));
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 執行 javascript alert();
	 * @param param
	 */
	public void callJS(String param) {
		try {
			if (null != getAppletContext())
				getAppletContext().showDocument(new URL("javascript:doAlert(\"" + toJavaScriptStringContent(param) + "\")"));
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 將文字轉為 JavaScript 字串內容 (非英數字元以 \\uXXXX 表示)
	 * @param value
	 * @return
	 */
	private static String toJavaScriptStringContent(String value) {
		// String.valueOf turns a null argument into the four letters "null", which then pass
		// through unchanged.
		final String text = String.valueOf(value);
		final StringBuilder builder = new StringBuilder(text.length() * 6);
		for (int i = 0; i < text.length(); i++) {
			final char c = text.charAt(i);
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9'))
				builder.append(c);
			else
				builder.append(String.format("\\u%04x", (int) c));
		}
		return builder.toString();
	}
	
	/**
	 * 清除 CK 狀態
	 */
	private void clearHandleStatus()
	{
		this.handleCode = "";
		this.handleMessage = "";
	}

	/**
	 * 設定 CK 狀態
	 * @param handleCode
	 * @param handleMessage
	 */
	private void setHandleStatus(long handleCode, String handleMessage)
	{
		// The code is cast to int, so only its lower 32 bits are formatted; 0x80000001 from
		// CertificateUtil still fits.
		this.handleCode = "0x" + Functions.toFullHexString((int)handleCode);
		this.handleMessage = handleMessage;
	}
	
	/**
	 * 取得 CK 回傳碼
	 * @return
	 */
	public String getHandleCode()
	{
		return this.handleCode;
	}

	/**
	 * 取得 CK 回傳訊息
	 * @return
	 */
	public String getHandleMessage()
	{
		return this.handleMessage;
	}

	/**
	 * 取得 HiCOS 序號
	 * @param slotId
	 * @return
	 */
	public String getTokenInfo(int slotId)
	{
		String tokenLabel = "Unknown";
		try {
			/* 查Token序號 */
			tokenLabel = Pkcs11TokenUtil.getTokenLabel(pkcs11Module, slotId);
			setHandleStatus(0, "CKR_OK");
		} catch (PKCS11Exception e) {
			setHandleStatus(e.getErrorCode(), e.getMessage());
			e.printStackTrace();
		} catch (Exception e) {
			// Code 5 marks failures that carry no PKCS#11 return value of their own.
			setHandleStatus(5, e.getMessage());
			e.printStackTrace();
		}
		return tokenLabel;
	}
	
	/**
	 * 取得 HiCOS Slot 列表
	 * @return
	 */
	public String getSlotIdListWithToken()
	{
		long[] slotIds = null;
		try {
			slotIds = Pkcs11TokenUtil.getTokenIds(pkcs11Module);
			setHandleStatus(0, "CKR_OK");
		} catch (PKCS11Exception e) {
			setHandleStatus(e.getErrorCode(), e.getMessage());
			e.printStackTrace();
		} catch (Exception e) {
			setHandleStatus(5, e.getMessage());
			e.printStackTrace();
		}
		// Arrays.toString gives "null" when the lookup failed and text such as "[1, 3]" on
		// success.
		return Arrays.toString(slotIds);
	}
	
	/**
	 * 取得 Slot 描述
	 * @param slotId
	 * @return
	 */
	public String getSlotInfoWithToken(int slotId)
	{
		String slotDescription = "Unknown";
		try {
			slotDescription = Pkcs11TokenUtil.getSlotDescription(pkcs11Module, slotId);
			setHandleStatus(0, "CKR_OK");
		} catch (PKCS11Exception e) {
			setHandleStatus(e.getErrorCode(), e.getMessage());
			e.printStackTrace();
		} catch (Exception e) {
			setHandleStatus(5, e.getMessage());
			e.printStackTrace();
		}
		return slotDescription;
	}
	
	/**
	 * 取得 Slot 列表
	 * @return
	 */
	public String[] getAllSlots()
	{
		String[] slotDescriptions = null;
		try {
			// Returns null on failure, not an empty array.
			slotDescriptions = Pkcs11TokenUtil.getSlotDescriptions(pkcs11Module);
			setHandleStatus(0, "CKR_OK");
		} catch (PKCS11Exception e) {
			setHandleStatus(e.getErrorCode(), e.getMessage());
			e.printStackTrace();
		} catch (Exception e) {
			setHandleStatus(5, e.getMessage());
			e.printStackTrace();
		}
		return slotDescriptions;
	}

	/**
	 * 測試 Token PIN Code 是否正確
	 */
	public boolean checkLoginValid(String pin, String identification)
	{
		boolean checkLoginValid = false;
		try {
			// Returns false when the check fails or any call throws; callers must read the handle
			// code to tell those apart.
			checkLoginValid = Pkcs11TokenUtil.verifyCertificateOwner(pkcs11Module, pin, identification);
			setHandleStatus(0, "CKR_OK");
		} catch (DeviceErrorException e) {
			setHandleStatus(e.getErrorCode(), e.getMessage());
			e.printStackTrace();
		} catch (PKCS11Exception e) {
			setHandleStatus(e.getErrorCode(), e.getMessage());
			e.printStackTrace();
		} catch (Exception e) {
			setHandleStatus(5, e.getMessage());
			e.printStackTrace();
		}
		return checkLoginValid;
	}
	
	/**
	 * 產生 PEM 格式登入簽章訊息
	 * @param pin
	 * @return
	 */
	public String makePemLoginSignedMessage(String pin) {
		String pemLoginSignedMessage = "";
		try {
			// This overload selects the certificate inside Pkcs11TokenUtil; the one below passes
			// an explicit certificate number.
			pemLoginSignedMessage = Pkcs11TokenUtil.exportCertificatesPem(pkcs11Module, pin);
			setHandleStatus(0, "CKR_OK");
		} catch (DeviceErrorException e) {
			setHandleStatus(e.getErrorCode(), e.getMessage());
			e.printStackTrace();
		} catch (PKCS11Exception e) {
			setHandleStatus(e.getErrorCode(), e.getMessage());
			e.printStackTrace();
		} catch (Exception e) {
			setHandleStatus(5, e.getMessage());
			e.printStackTrace();
		}
		return pemLoginSignedMessage;
	}
	
	/**
	 * 產生 PEM 格式登入簽章訊息
	 * @param pin
	 * @param certificate
	 * @return
	 */
	public String makePemLoginSignedMessage(String pin, int certificate) {
		String pemLoginSignedMessage = "";
		try {
			pemLoginSignedMessage = Pkcs11TokenUtil.exportCertificatesPem(pkcs11Module, pin, certificate);
			setHandleStatus(0, "CKR_OK");
		} catch (DeviceErrorException e) {
			setHandleStatus(e.getErrorCode(), e.getMessage());
			e.printStackTrace();
		} catch (PKCS11Exception e) {
			setHandleStatus(e.getErrorCode(), e.getMessage());
			e.printStackTrace();
		} catch (Exception e) {
			setHandleStatus(5, e.getMessage());
			e.printStackTrace();
		}
		return pemLoginSignedMessage;
	}

	/**
	 * 取得捅證資訊
	 * @param pin
	 * @param certificateIndex
	 * @return
	 */
	public X509Certificate getX509Certificate(String pin, int certificateIndex)
	{
		X509Certificate x509Certificate = null;
		try {
			// Goes through CertificateUtil.getCertificate, which requires exactly one token slot
			// and otherwise reports an error.
			x509Certificate = CertificateUtil.getCertificate(pkcs11Module, pin, certificateIndex);
			setHandleStatus(0, "CKR_OK");
		} catch (DeviceErrorException e) {
			setHandleStatus(e.getErrorCode(), e.getMessage());
			e.printStackTrace();
		} catch (PKCS11Exception e) {
			setHandleStatus(e.getErrorCode(), e.getMessage());
			e.printStackTrace();
		} catch (Exception e) {
			setHandleStatus(5, e.getMessage());
			e.printStackTrace();
		}
		return x509Certificate;
	}

	/**
	 * 取得捅證{session}
	 * @param pin
	 * @param slotId
	 * @param certificateIndex
	 * @return
	 */
	public X509Certificate getX509Certificate(String pin, int slotId, int certificateIndex)
	{
		X509Certificate x509Certificate = null;
		try {
			x509Certificate = CertificateUtil.getCertificateFromSession(pkcs11Module, pin, slotId, certificateIndex);
			// The session lookup can return null without throwing, for example for a type other
			// than 1 or 2, so that case gets its own status.
			if (null != x509Certificate)
				setHandleStatus(0, "CKR_OK");
			else
				setHandleStatus(5, "X509Certificate Not Found");
			return x509Certificate;
		} catch (DeviceErrorException e) {
			setHandleStatus(e.getErrorCode(), e.getMessage());
			e.printStackTrace();
		} catch (PKCS11Exception e) {
			setHandleStatus(e.getErrorCode(), e.getMessage());
			e.printStackTrace();
		} catch (Exception e) {
			setHandleStatus(5, e.getMessage());
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * 取得捅證資訊
	 * @param pin
	 * @param certificateIndex
	 * @return
	 */
	public String getPemX509Certificate(String pin, int certificateIndex)
	{
		String pemX509Certificate = "";
		try {
			// Returns an empty string both on failure and when no certificate matched; only the
			// handle code separates the two.
			pemX509Certificate = CertificateUtil.getCertificatePem(pkcs11Module, pin, certificateIndex);
			setHandleStatus(0, "CKR_OK");
		} catch (DeviceErrorException e) {
			setHandleStatus(e.getErrorCode(), e.getMessage());
			e.printStackTrace();
		} catch (PKCS11Exception e) {
			setHandleStatus(e.getErrorCode(), e.getMessage());
			e.printStackTrace();
		} catch (Exception e) {
			setHandleStatus(5, e.getMessage());
			e.printStackTrace();
		}
		return pemX509Certificate;
	}
	
	/**
	 * 取得 PEM 格式捅證{session}
	 * @param pin
	 * @param slotId
	 * @param certificateIndex
	 * @return
	 */
	public String getPemX509Certificate(String pin, int slotId, int certificateIndex)
	{
		String pemX509Certificate = "";
		try {
			pemX509Certificate = CertificateUtil.getCertificatePemFromSession(pkcs11Module, pin, slotId, certificateIndex);
			setHandleStatus(0, "CKR_OK");
		} catch (DeviceErrorException e) {
			setHandleStatus(e.getErrorCode(), e.getMessage());
			e.printStackTrace();
		} catch (PKCS11Exception e) {
			setHandleStatus(e.getErrorCode(), e.getMessage());
			e.printStackTrace();
		} catch (Exception e) {
			setHandleStatus(5, e.getMessage());
			e.printStackTrace();
		}
		return pemX509Certificate;
	}
	
	/**
	 * 取得捅證資訊
	 * @param pin
	 * @param certificateIndex
	 * @return 以 Json 格式呈現捅證資訊
	 */
	public String getJsonX509Certificate(String pin, int certificateIndex)
	{
		String jsonX509Certificate = "";
		try {
			jsonX509Certificate = CertificateUtil.getCertificateJson(pkcs11Module, pin, certificateIndex);
			setHandleStatus(0, "CKR_OK");
		} catch (DeviceErrorException e) {
			setHandleStatus(e.getErrorCode(), e.getMessage());
			e.printStackTrace();
		} catch (PKCS11Exception e) {
			setHandleStatus(e.getErrorCode(), e.getMessage());
			e.printStackTrace();
		} catch (Exception e) {
			setHandleStatus(5, e.getMessage());
			e.printStackTrace();
		}
		return jsonX509Certificate;
	}
	
	/**
	 * 取得會員/捅籤資料
	 * @param pemSignedData
	 * @return
	 */
	public String getLoginInfoFromPemSignedData(String pemSignedData) {
		String loginInfo = "";
		try {
			// Works on the PEM text alone without the module, so no PKCS#11 code can arise and
			// every failure records code 5.
			loginInfo = Pkcs11TokenUtil.readPemContent(pemSignedData);
			setHandleStatus(0, "CKR_OK");
		} catch (Exception e) {
			setHandleStatus(5, e.getMessage());
			e.printStackTrace();
		}
		return loginInfo;
	}
	
	/**
	 * Verify CMS PEM
	 * @param pemSignedData
	 * @return
	 */
	public boolean verifySignature(String pemSignedData) {
		boolean verifySignature = false;
		try {
			// A false result with code 0 means verification ran and did not pass; code 5 means it
			// threw.
			verifySignature = Pkcs11TokenUtil.verifyCmsPem(pemSignedData);
			setHandleStatus(0, "CKR_OK");
		} catch (Exception e) {
			setHandleStatus(5, e.getMessage());
			e.printStackTrace();
		}
		return verifySignature;
	}

	/**
	 * 檢查作業平台
	 * @return
	 */
	private int detectPlatform()
	{
		// Only the name is lowercased, which is enough for the checks below because the
		// architecture test matches only digits.
		final String osName = System.getProperty("os.name").toLowerCase();
		final String osArch = System.getProperty("os.arch");
		
		// Architecture is tested first: any value containing "64", such as "amd64" or "x86_64",
		// picks the 64-bit code. For example, "Windows 10" on amd64 returns 4, which selects
		// PKCS11Wrapper64.dll.
		if (osArch.indexOf("64") > -1) {
			if (osName.indexOf("win") > -1) {
				return PLATFORM_WIN_64;
			} else if (osName.indexOf("mac") > -1) {
				return PLATFORM_MAC_64;
			} else {
				return PLATFORM_OTHER_64;
			}	
		} else {
			if (osName.indexOf("win") > -1) {
				return PLATFORM_WIN_32;
			} else if (osName.indexOf("mac") > -1) {
				return PLATFORM_MAC_32;
			} else {
				return PLATFORM_OTHER_32;
			}
		}
	}
}
