/*
 * Hosts HiCOSLoginApplet outside a browser. It installs a handler for javascript: URLs and gives
 * the applet a stub and an applet context built as dynamic proxies. It then calls the applet's
 * page-facing methods one after another and prints each result. The calls keep the order a page
 * uses: setStub, init, registerCallbackHandler and start before any query, and stop at the end.
 * After every call, print also shows the handle code and message the applet keeps from that call.
 * The arguments are the PIN and the owner's ID number.
 */
import com.norvato.sac.pki.applet.HiCOSLoginApplet;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Map;

/**
 * Does the part of the browser's Java plug-in, which no registry serves, for HiCOSLoginApplet:
 * gives it its parameters, shows the javascript: URLs it would run, and makes the calls a page
 * makes. Arguments: the PIN and the owner's ID number.
 */
public class AppletPage {

    public static void main(String[] args) throws Exception {
        // the applet builds javascript: URLs for the page; the JDK has no handler for that scheme
        URL.setURLStreamHandlerFactory(protocol -> "javascript".equals(protocol) ? new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL url) {
                throw new UnsupportedOperationException("the page runs javascript: URLs");
            }
        } : null);
        // Only bgcolor is answered; every other parameter comes back null.
        Map<String, String> parameters = Map.of("bgcolor", "lightGray");
        // Each page the applet asks to show is printed instead of opened; every other context
        // method returns null.
        AppletContext context = (AppletContext) Proxy.newProxyInstance(AppletPage.class.getClassLoader(),
                new Class<?>[] {AppletContext.class}, (proxy, method, arguments) -> {
                    if (method.getName().equals("showDocument"))
                        System.out.println("page runs: " + arguments[0]);
                    return null;
                });
        // isActive answers true; every other stub method apart from the two above returns null.
        AppletStub stub = (AppletStub) Proxy.newProxyInstance(AppletPage.class.getClassLoader(),
                new Class<?>[] {AppletStub.class}, (proxy, method, arguments) -> switch (method.getName()) {
                    case "getParameter" -> parameters.get((String) arguments[0]);
                    case "getAppletContext" -> context;
                    case "isActive" -> true;
                    default -> null;
                });

        HiCOSLoginApplet applet = new HiCOSLoginApplet();
        applet.setStub(stub);
        applet.init();
        // The ready and event callback names, which the applet later sends to the page as
        // javascript: URLs.
        applet.registerCallbackHandler("onAppletReady", "onAppletEvent");
        applet.start();

        String pin = args[0];
        String id = args[1];
        print(applet, "getVersionInfo", applet.getVersionInfo());
        String slotIds = applet.getSlotIdListWithToken();
        print(applet, "getSlotIdListWithToken", slotIds);
        // The slot list prints like "[3, 5]": the brackets are stripped, the text is split on
        // commas and the first entry trimmed, giving 3.
        int slotId = Integer.parseInt(slotIds.replaceAll("[\\[\\]]", "").split(",")[0].trim());
        print(applet, "getTokenInfo", applet.getTokenInfo(slotId));
        print(applet, "getSlotInfoWithToken", applet.getSlotInfoWithToken(slotId));
        print(applet, "getAllSlots", Arrays.toString(applet.getAllSlots()));
        print(applet, "checkLoginValid", applet.checkLoginValid(pin, id));
        String signed = applet.makePemLoginSignedMessage(pin);
        print(applet, "makePemLoginSignedMessage", signed);
        print(applet, "makePemLoginSignedMessage(slot)", applet.makePemLoginSignedMessage(pin, slotId).length() + " characters");
        // Certificates are chosen by index, 1 or 2; the overloads with slotId also name the slot.
        X509Certificate cert1 = applet.getX509Certificate(pin, 1);
        print(applet, "getX509Certificate", cert1 == null ? null : cert1.getSubjectX500Principal());
        X509Certificate cert2 = applet.getX509Certificate(pin, slotId, 2);
        print(applet, "getX509Certificate(slot)", cert2 == null ? null : cert2.getSerialNumber().toString(16));
        print(applet, "getPemX509Certificate", applet.getPemX509Certificate(pin, 1));
        print(applet, "getPemX509Certificate(slot)", applet.getPemX509Certificate(pin, slotId, 2));
        print(applet, "getJsonX509Certificate", applet.getJsonX509Certificate(pin, 1));
        print(applet, "getLoginInfoFromPemSignedData", applet.getLoginInfoFromPemSignedData(signed));
        print(applet, "verifySignature", applet.verifySignature(signed));
        applet.callJS("登入完成 done");
        print(applet, "callJS", "");
        applet.stop();
        // Ends the JVM even if threads started by the applet or by AWT are still alive.
        System.exit(0);
    }

    /**
     * The handle code and message describe the call just made, so they are read right after it
     * returns.
     */
    private static void print(HiCOSLoginApplet applet, String call, Object result) {
        System.out.println(call + " -> " + result + "\n    [" + applet.getHandleCode() + " " + applet.getHandleMessage() + "]");
    }
}
