/*
 * Runs a request loop over stdin and stdout: each request is a 4-byte little-endian length
 * followed by that many bytes of UTF-8 JSON, and each reply is framed the same way. main builds
 * the launcher and calls start, which on the Swing thread creates the hidden log window, loads the
 * PKCS#11 wrapper library that matches the JVM bitness and records its path; only after that does
 * main start the thread that runs run. run decodes each frame and passes the JSON to
 * handleRequest, which opens a fresh Module, dispatches on the field f to Pkcs11TokenUtil or
 * CertificateUtil, and writes one reply with code, desc, rtn and the echoed correlId. All progress
 * and errors go to the log window.
 */
package com.norvato.sac.pki.console;

import com.norvato.sac.pki.applet.util.CertificateUtil;
import com.norvato.sac.pki.applet.util.DeviceErrorException;
import com.norvato.sac.pki.applet.util.NativeLibLoader;
import com.norvato.sac.pki.applet.util.Pkcs11TokenUtil;

import iaik.pkcs.pkcs11.Module;
import iaik.pkcs.pkcs11.wrapper.Functions;
import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Arrays;

import javax.swing.SwingUtilities;

import org.bouncycastle.util.encoders.Base64;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class HiCOSLauncher implements LauncherService,Runnable {
	/**
	 * Shown in the boot log line and returned as rtn by getVersionInfo.
	 */
	private static String version = "2.0.0522";
	private HiCOSFrame frame;
	/**
	 * Absolute path of the extracted wrapper library, set once in start and passed to every
	 * Module.getInstance call; it stays null if loading threw before the assignment.
	 */
	private String pkcs11WrapperPath;
	/**
	 * Created once and reused, since requests are handled one at a time on the single run thread.
	 */
	private JSONParser parser;
	
	public HiCOSLauncher() throws Throwable {
		Runtime.getRuntime().addShutdownHook(new Thread(new ShutdownHook()));
		// json parser
		parser = new JSONParser();
	}

	@Override
	public void start(final String[] args) throws Throwable {
		// invokeAndWait blocks until the window exists and the library load has been tried, so the
		// request thread that main starts afterwards never finds frame null.
		SwingUtilities.invokeAndWait(new Runnable(){
			@Override
			public void run() {
				// GUI
				frame = new HiCOSFrame();
				// The window starts hidden, and only an openConsole request shows it.
				frame.setVisible(false);
				frame.appendLog("boot: version="+version
						+" jvm="+System.getProperty("java.version"));
				if(args!=null)frame.appendLog("boot: args="+Arrays.toString(args));
				// native lib
				try{
					// A value of "64" selects WRAPPER_DLL_NAME_64; any other value, including a
					// missing property, selects WRAPPER_DLL_NAME.
					if("64".equals(System.getProperty("sun.arch.data.model"))){
						NativeLibLoader.extractAndLoadLibrary(HiCOSLauncher.class,NativeLibLoader.WRAPPER_DLL_NAME_64);
						pkcs11WrapperPath = new File(NativeLibLoader.TEMP_DIR,NativeLibLoader.WRAPPER_DLL_NAME_64).getAbsolutePath();
					}else{
						NativeLibLoader.extractAndLoadLibrary(HiCOSLauncher.class,NativeLibLoader.WRAPPER_DLL_NAME);
						pkcs11WrapperPath = new File(NativeLibLoader.TEMP_DIR,NativeLibLoader.WRAPPER_DLL_NAME).getAbsolutePath();
					}
					frame.appendLog("boot: pkcs11WrapperPath="+pkcs11WrapperPath);
				}catch(Throwable tt){
					// A load failure is only logged, so start returns normally and the request
					// loop still starts.
					logException(tt);
				}
			}
		});
	}
	
	@Override
	public void shutdown() throws Throwable {
		// nothing to do
	}
	
	@Override
	public void run(){
		// Any exception, including one from reading stdin, is logged and ends the loop; this path
		// does not call System.exit.
		try{
			while(true){
				// A fresh zeroed buffer matters at end of input: when readNBytes finds nothing to
				// read, the bytes stay zero, the length decodes to 0 and the process exits.
				byte[] lengthBuf = new byte[4];
				// read 4-byte length from stdin
				System.in.readNBytes(lengthBuf, 0, 4);
				// For example, the bytes 10 00 00 00 announce a 16-byte request, and 00 00 00 00
				// means no more requests.
				int requestLength = decodeLength(lengthBuf);
				
				// read request JSON
				if(requestLength==0){
					// the length indicates there will be no more request
					System.exit(0);
				}
				byte[] requestData = new byte[requestLength];
				System.in.readNBytes(requestData, 0, requestLength);

				handleRequest(new String(requestData, "UTF-8"));
			}
		}catch(Throwable tt){
			logException(tt);
		}
	}
	
	private void handleRequest(String requestJson){
		Module module = null;
		String correlId = null;	// optional
		try{
			// A new Module is loaded and initialized for each request and finalized in the finally
			// block, so no session state carries over between requests; this happens before
			// parsing, so even a malformed request opens the module.
			module = Module.getInstance("HiCOSPKCS11.dll",pkcs11WrapperPath);
			module.initialize(null);
			
			// json-simple parses JSON integers as Long, which is why slotId and certType are cast
			// to Long and narrowed with intValue; if a key is missing, the call fails with a
			// NullPointerException and the last catch reports it.
			JSONObject request = (JSONObject)parser.parse(requestJson);
			String f = (String) request.get("f");
			if(request.containsKey("correlId")){
				correlId = (String) request.get("correlId");
			}
			log("hicosreq: f="+f+" correlId="+correlId);
			
			// These defaults mean success; each catch block below sends its own code and desc
			// instead.
			String code = "0x00000000";
			String desc = "CKR_OK";
			Object rtn = "";
			if("getVersionInfo".equals(f)){
				rtn = version;
			}else if("getTokenInfo".equals(f)){
				rtn = Pkcs11TokenUtil.getTokenLabel(module,((Long)request.get("slotId")).intValue());
			}else if("getSlotIdListWithToken".equals(f)){
				// The ids come back as a single string made by Arrays.toString, while getAllSlots
				// wraps its result in a List, which json-simple writes as a JSON array.
				rtn = Arrays.toString(Pkcs11TokenUtil.getTokenIds(module));
			}else if("getSlotInfoWithToken".equals(f)){
				rtn = Pkcs11TokenUtil.getSlotDescription(module,((Long)request.get("slotId")).intValue());
			}else if("getAllSlots".equals(f)){
				rtn = Arrays.asList(Pkcs11TokenUtil.getSlotDescriptions(module));
			}else if("checkLoginValid".equals(f)){
				rtn = Pkcs11TokenUtil.verifyCertificateOwner(module,(String)request.get("pin"),(String)request.get("idn"));
			}else if("makePemLoginSignedMessage".equals(f)){
				// When slotId is present the certificates come from that slot; otherwise the
				// overload that takes only the pin is used.
				if(request.containsKey("slotId")){
					rtn = Pkcs11TokenUtil.exportCertificatesPem(module,(String)request.get("pin"),((Long)request.get("slotId")).intValue());
				}else{
					rtn = Pkcs11TokenUtil.exportCertificatesPem(module,(String)request.get("pin"));
				}
			}else if("getPemX509Certificate".equals(f)){
				if(request.containsKey("slotId")){
					rtn = CertificateUtil.getCertificatePemFromSession(module,(String)request.get("pin"),
							((Long)request.get("slotId")).intValue(),((Long)request.get("certType")).intValue());
				}else{
					rtn = CertificateUtil.getCertificatePem(module,(String)request.get("pin"),
							((Long)request.get("certType")).intValue());
				}
			}else if("getPemSignatureCertficate".equals(f)){
				// The Signature and Encrypted variants fix certType at 1 and 2 instead of reading
				// it from the request.
				rtn = CertificateUtil.getCertificatePemFromSession(module,(String)request.get("pin"),
						((Long)request.get("slotId")).intValue(),1);
			}else if("getPemEncryptedCertficate".equals(f)){
				rtn = CertificateUtil.getCertificatePemFromSession(module,(String)request.get("pin"),
						((Long)request.get("slotId")).intValue(),2);
			}else if("getJsonX509Certificate".equals(f)){
				// The certificate JSON is encoded as UTF-8 and then as Base64, so rtn is a plain
				// string and not nested JSON.
				rtn = Base64.toBase64String(CertificateUtil.getCertificateJson(module,(String)request.get("pin"),
						((Long)request.get("certType")).intValue()).getBytes("UTF-8"));
			}else if("getJsonSignatureCertficate".equals(f)){
				rtn = Base64.toBase64String(CertificateUtil.getCertificateJson(module,(String)request.get("pin"),
						1).getBytes("UTF-8"));
			}else if("getJsonEncryptedCertficate".equals(f)){
				rtn = Base64.toBase64String(CertificateUtil.getCertificateJson(module,(String)request.get("pin"),
						2).getBytes("UTF-8"));
			}else if("getLoginInfoFromPemSignedData".equals(f)){
				rtn = Base64.toBase64String(Pkcs11TokenUtil.readPemContent((String)request.get("pemSignedData")).getBytes("UTF-8"));
			}else if("verifySignature".equals(f)){
				rtn = Pkcs11TokenUtil.verifyCmsPem((String)request.get("pemSignedData"));
			}else if("getTokenId".equals(f)){
				rtn = Pkcs11TokenUtil.getTokenSerialNumber(module,((Long)request.get("slotId")).intValue());
			}else if("makeBase64PKCS1Signature".equals(f)){
				rtn = Pkcs11TokenUtil.signDataBase64(module,(String)request.get("tbs"),
						(String)request.get("pin"),((Long)request.get("slotId")).intValue());
			}else if("verifyBase64PKCS1Signature".equals(f)){
				rtn = Pkcs11TokenUtil.verifySignature(module,(String)request.get("data"),
						(String)request.get("base64SignBytes"),
						(String)request.get("pin"),
						((Long)request.get("slotId")).intValue());
			}else if("makePemPKCS7Signature".equals(f)){
				rtn = Pkcs11TokenUtil.signCms(module,(String)request.get("tbs"),
						(String)request.get("pin"),((Long)request.get("slotId")).intValue());
			}else if("verifyPemPKCS7Signature".equals(f)){
				rtn = Pkcs11TokenUtil.verifyCmsPemStrict((String)request.get("pemSignedData"));
			}else if("makePKCS7EnvelopedData".equals(f)){
				rtn = Pkcs11TokenUtil.encryptCms(module,(String)request.get("tbs"),
						(String)request.get("pin"),((Long)request.get("slotId")).intValue());
			}else if("makeBase64PKCS1RawData".equals(f)){
				rtn = Pkcs11TokenUtil.rsaEncryptBase64(module,(String)request.get("tbs"),
						(String)request.get("pin"),((Long)request.get("slotId")).intValue());
			}else if("decryptBase64PKCS1RawData".equals(f)){
				rtn = Pkcs11TokenUtil.rsaDecryptBase64(module,(String)request.get("base64EncryptedData"),
						(String)request.get("pin"),((Long)request.get("slotId")).intValue());
			}else if("decryptPemPKCS7EnvelopedData".equals(f)){
				rtn = Pkcs11TokenUtil.decryptCms(module,(String)request.get("pemEnvelopedData"),
						(String)request.get("pin"),((Long)request.get("slotId")).intValue());
			}else if("openConsole".equals(f)){
				// This only shows the log window, and rtn stays the empty string.
				frame.setVisible(true);
			}else{
				log("bad request: The request function is undefined. f="+f);
				// This exception has no message, so the last catch replies with code 0x00000005
				// and a null desc.
				throw new UnsupportedOperationException();
			}

			sendResponse(code,desc,rtn,correlId);
		}catch(ParseException pe){
			// correlId is still null here because parsing failed before it could be read.
			log("bad request: the request could not be understood by the HiCOS due to malformed syntax. msg="+requestJson);
			sendResponse("0x80000002","CKR_CHT_BAD_REQUEST","",correlId);
			logException(pe);
		}catch(DeviceErrorException dee){
			// Device and PKCS#11 errors report their own numeric code as a full hex string with a
			// 0x prefix, and their message as desc.
			sendResponse("0x"+Functions.toFullHexString((int)dee.getErrorCode()),dee.getMessage(),"",correlId);
			logException(dee);
		}catch(PKCS11Exception pke){
			sendResponse("0x"+Functions.toFullHexString((int)pke.getErrorCode()),pke.getMessage(),"",correlId);
			logException(pke);
		}catch(Throwable tt){
			// Every other failure, including bad casts and unknown functions, gets code
			// 0x00000005.
			sendResponse("0x00000005",tt.getMessage(),"",correlId);
			logException(tt);
		}finally{
			try{
				// A failure while releasing the module is only logged, because the reply has
				// already been sent.
				if(module!=null)module.finalize();
			}catch(Throwable tt){
				logException(tt);
			}
		}
	}
	
	private void sendResponse(String code, String desc, Object rtn,
			String correlId) {
		try{
			JSONObject response = new JSONObject();
			response.put("code", code);
			response.put("desc", desc);
			response.put("rtn", rtn);
			// When the request had no correlId the key is left out entirely instead of being
			// written as null.
			if(correlId!=null)response.put("correlId",correlId);
			String jsonString = response.toJSONString();
			log("hicosresp: code="+code+" desc="+desc+" correlId="+correlId);
			// The length prefix must count UTF-8 bytes, not characters, so it is taken from
			// jsonBytes.
			byte[] jsonBytes = jsonString.getBytes("UTF-8");
			// generate 4-byte length
			System.out.write(encodeLength(jsonBytes.length));
			// write JSON response to stdout
			System.out.write(jsonBytes);
			// Flushing pushes each reply to the reader at once instead of leaving it in the
			// buffer.
			System.out.flush();
		}catch(Throwable tt){
			// A write failure is only logged, and the request loop goes on.
			logException(tt);
		}
	}
	
	private void log(String log){
		// This needs frame to exist, which start guarantees before the loop thread begins.
		frame.appendLog(log);
	}
	
	private void logException(Throwable tt){
		StringWriter sw = new StringWriter();
		tt.printStackTrace(new PrintWriter(sw));
		log(sw.toString());
	}
	
	// Decode the 4-byte little-endian message length
	private int decodeLength(byte[] lengthBuf) {
		// Each shifted byte is masked because Java bytes are signed: unmasked, 0xFF at index 0
		// would sign-extend to -1 and set every bit. Example: FF 00 00 00 decodes to 255.
		return ((lengthBuf[3] << 24) & 0xFF000000)
			| ((lengthBuf[2] << 16)  & 0x00FF0000)
			| ((lengthBuf[1] << 8)  & 0x0000FF00)
			| ((lengthBuf[0] << 0)  & 0x000000FF);
	}

	// Encode the message length as 4 little-endian bytes
	private byte[] encodeLength(int length) {
		byte[] buf = new byte[4];
		// This reverses decodeLength; for example, 300 (0x12C) becomes 2C 01 00 00.
		buf[0] = (byte) (length & 0x000000FF);
		buf[1] = (byte) ((length >> 8) & 0x000000FF);
		buf[2] = (byte) ((length >> 16) & 0x000000FF);
		buf[3] = (byte) ((length >> 24) & 0x000000FF);
		return buf;
	}

	/**
	 * The JVM runs this at exit; it calls shutdown and ignores anything it throws.
	 */
	private class ShutdownHook implements Runnable {
		@Override
		public void run(){
			try {
				shutdown();
			} catch (Throwable t) {
			}
		}
	}
	
	public static void main(String[] args) throws Throwable {
		HiCOSLauncher launcher = new HiCOSLauncher();
		launcher.start(args);
		// The loop thread starts only after start has returned, so the frame and the library path
		// are ready before the first request is read.
		new Thread(launcher).start();
	}
}
