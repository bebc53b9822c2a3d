/*
 * Shows a one-line reply in a small dialog placed at the bottom-right of the usable screen area,
 * and ends the JVM when the user dismisses it. printShortReply builds the dialog on the event
 * thread, sets its title and text, closes the wait window if one was opened, then shows it
 * modally. Both the OK button and closing the window call System.exit, so this dialog is the last
 * thing the program shows.
 */
package connector;

import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;

/**
 * Dialogové okno zobrazující odpověď ze systému ČSSZ
 * Krátká verze - pouze hláška o výsledku
 */
public class ShortReplyDialog extends javax.swing.JDialog {
    
    private final javax.swing.JLabel replyLabel = new javax.swing.JLabel();
    
    public ShortReplyDialog(java.awt.Frame parent, boolean modal) {
        super(parent, modal);
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setTitle("ČSSZ Connector");
        javax.swing.JButton OKButton = new javax.swing.JButton("OK");
        // OK ends the whole application, as in FullReplyDialog.
        OKButton.addActionListener(evt -> {
            dispose();
            System.exit(0);
        });
        javax.swing.JPanel jPanel1 = new javax.swing.JPanel(new java.awt.BorderLayout(0, 10));
        jPanel1.setBorder(javax.swing.BorderFactory.createTitledBorder(null, "Odpověď", javax.swing.border.TitledBorder.DEFAULT_JUSTIFICATION, javax.swing.border.TitledBorder.DEFAULT_POSITION, new java.awt.Font("Tahoma", 1, 12))); // NOI18N
        jPanel1.add(replyLabel, java.awt.BorderLayout.CENTER);
        javax.swing.JPanel buttonPanel = new javax.swing.JPanel();
        buttonPanel.add(OKButton);
        jPanel1.add(buttonPanel, java.awt.BorderLayout.SOUTH);
        getContentPane().add(jPanel1);
        setMinimumSize(new java.awt.Dimension(300, 120));
    }
    
    /**
     * Vytiskne krátkou odpověď s daným textem v pravém dolním rohu obrazovky
     * 
     * @param label - text odpovědi
     */
    public static void printShortReply(final String label) {
        java.awt.EventQueue.invokeLater(new Runnable() {
            public void run() {
                // A new hidden JFrame serves only as owner; because the dialog is modal,
                // setVisible does not return until the dialog is closed.
                ShortReplyDialog dialog = new ShortReplyDialog(new javax.swing.JFrame(), true);
                dialog.addWindowListener(new java.awt.event.WindowAdapter() {
                    @Override
                    public void windowClosing(java.awt.event.WindowEvent e) {
                        System.exit(0);
                    }
                });
                //Přidání názvu aplikace do nadpisu panelu
                if (!Identity.NAME_SW.equalsIgnoreCase("")) {
                    dialog.setTitle(Identity.NAME_SW);
                }
                dialog.replyLabel.setText(label);
                dialog.pack();
                //Umístění panelu nad lištu "Start"
                Rectangle winSize = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
                // Aligns the dialog's bottom-right corner with that of the maximum window bounds.
                // For example, bounds 0,0,1920x1040 and a 300x120 dialog give location 1620,920.
                dialog.setLocation(winSize.x + winSize.width - dialog.getWidth(), winSize.y + winSize.height - dialog.getHeight());
                //Zavření dialogů čekání
                if (WaitDialog.CREATED) {
                    WaitDialog.disposeWait();
                }
                dialog.setVisible(true);
            }
        });
    }
}
