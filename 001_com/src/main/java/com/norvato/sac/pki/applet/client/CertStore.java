/*
 * Starts certificate installation, using console prompts when any command-line argument is given
 * and Swing dialogs otherwise.
 */
package com.norvato.sac.pki.applet.client;

public class CertStore {

    public static void main(String[] args) throws Throwable {

        if (null != args && args.length > 0) {
            new ConsoleCertHandler().install();
        } else {
            new DialogCertHandler().install();
        }

    }

}
