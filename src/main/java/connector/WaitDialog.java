/*
 * Shows a centred wait window that the user cannot close while a message is sent; reply dialogs
 * close it through CREATED and disposeWait. printWait sets the flag at once but builds the window
 * later on the event thread, so DIALOG stays null until that task has run.
 */
package connector;

import java.awt.Dimension;
import java.awt.Toolkit;

/**
 * Dialogové okno zobrazené po dobu odesílání zprávy do systému ČSSZ
 */
public class WaitDialog extends javax.swing.JDialog {
    
    /**
     * True, jakmile bylo okno čekání vytvořeno - dialogy odpovědí jej pak zavírají
     */
    public static boolean CREATED = false;
    private static WaitDialog DIALOG;
    
    public WaitDialog() {
        // Only disposeWait removes the window.
        setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
        setTitle(Identity.NAME_SW.equalsIgnoreCase("") ? "ČSSZ Connector" : Identity.NAME_SW);
        javax.swing.JLabel waitLabel = new javax.swing.JLabel("Probíhá komunikace se systémem ČSSZ, čekejte prosím...");
        waitLabel.setBorder(javax.swing.BorderFactory.createEmptyBorder(15, 20, 15, 20));
        getContentPane().add(waitLabel);
        pack();
        //Umístění do středu obrazovky
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        // Centres on the full screen size; for example, a 1920x1080 screen and a 400x60 window
        // give location 760,510.
        setLocation((screenSize.width - getWidth()) / 2, (screenSize.height - getHeight()) / 2);
    }
    
    /**
     * Zobrazí okno čekání
     */
    public static void printWait() {
        // Set at once, so a reply queued after this call always finds the window to close.
        CREATED = true;
        java.awt.EventQueue.invokeLater(new Runnable() {
            public void run() {
                DIALOG = new WaitDialog();
                DIALOG.setVisible(true);
            }
        });
    }
    
    /**
     * Zavře okno čekání
     */
    public static void disposeWait() {
        // DIALOG is null before printWait's queued task runs, and then there is nothing to
        // dispose.
        if (DIALOG != null) {
            DIALOG.dispose();
        }
    }
}
