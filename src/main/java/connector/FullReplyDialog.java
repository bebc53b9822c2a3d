/*
 * Shows the single final message of a run in a modal dialog at the bottom-right of the screen, and
 * ends the program when the user presses OK or closes it. The public static print methods turn
 * CSSZ results, a parsed response or a system error into a label and a text. They pass these to
 * printFullReply, which builds the dialog on the Swing event thread. Once the static flag
 * REPLY_EXIST is set, every later public print call does nothing, so the first reported reply
 * wins. printSystemError also writes the error as XML into the Identity.COMMUNICATE_FILE directory
 * before showing it.
 */
package connector;

import java.awt.Dimension;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Dialogové okno zobrazující odpověď ze systému ČSSZ (nebo chyby v systému konektoru)
 * Plná verze - vracen plný text odpovědi
 */
public class FullReplyDialog extends javax.swing.JDialog {

    /**
     * The dialog shown last. printFullReply disposes it before making a new one, so a repeatable
     * error can be replaced by a later message.
     */
    public static FullReplyDialog OLD_DIALOG = null;
    /**
     * Set by each public print method after it queues a reply, except printSystemError with
     * repeatable true. Nothing in this class resets it.
     */
    private static boolean REPLY_EXIST = false;
    public static String FAULT;
    /**
     * Base name of the error file written by saveToFile. Connector sets it to the XML name for
     * sendXML, and saveToFile falls back to "system" while it is null.
     */
    public static String SENDED_FILE_NAME;
    
    /**
     * Creates new form FullReplyDialog
     */
    public FullReplyDialog(java.awt.Frame parent, boolean modal) {
        super(parent, modal);
        initComponents();
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">                          
    private void initComponents() {

        jPanel1 = new javax.swing.JPanel();
        OKButton = new javax.swing.JButton();
        replyLabel = new javax.swing.JLabel();
        jScrollPanel = new javax.swing.JScrollPane();
        faultTextArea = new javax.swing.JTextArea();

        // Disposing alone would leave the program running, so printFullReply adds a listener that
        // exits on closing.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setTitle("ČSSZ Connector");

        jPanel1.setBorder(javax.swing.BorderFactory.createTitledBorder(null, "Odpověď", javax.swing.border.TitledBorder.DEFAULT_JUSTIFICATION, javax.swing.border.TitledBorder.DEFAULT_POSITION, new java.awt.Font("Tahoma", 1, 12))); // NOI18N
        // Minimum, maximum and preferred size are all 400 by 205, so the panel starts at this size
        // and longer text scrolls inside jScrollPanel.
        jPanel1.setMaximumSize(new java.awt.Dimension(400, 205));
        jPanel1.setMinimumSize(new java.awt.Dimension(400, 205));
        jPanel1.setPreferredSize(new java.awt.Dimension(400, 205));
        jPanel1.setRequestFocusEnabled(false);

        OKButton.setText("OK");
        OKButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                OKButtonActionPerformed(evt);
            }
        });

        replyLabel.setText("replyLabel");

        faultTextArea.setEditable(false);
        faultTextArea.setColumns(20);
        faultTextArea.setFont(new java.awt.Font("Tahoma", 0, 10));
        // Line wrapping keeps long lines within the panel width, so only vertical scrolling is
        // needed.
        faultTextArea.setLineWrap(true);
        faultTextArea.setRows(5);
        jScrollPanel.setViewportView(faultTextArea);

        javax.swing.GroupLayout jPanel1Layout = new javax.swing.GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        jPanel1Layout.setHorizontalGroup(
            jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                .addGroup(jPanel1Layout.createSequentialGroup().addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(jPanel1Layout.createSequentialGroup().addGap(170, 170, 170).addComponent(OKButton).addGap(0, 161, Short.MAX_VALUE))
                    .addGroup(jPanel1Layout.createSequentialGroup().addContainerGap().addComponent(replyLabel, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                    .addGroup(jPanel1Layout.createSequentialGroup().addContainerGap().addComponent(jScrollPanel)))
                        .addContainerGap())
        );
        jPanel1Layout.setVerticalGroup(
            jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                .addGroup(jPanel1Layout.createSequentialGroup().addContainerGap().addComponent(replyLabel).addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED).addComponent(jScrollPanel, javax.swing.GroupLayout.DEFAULT_SIZE, 116, Short.MAX_VALUE).addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED).addComponent(OKButton).addGap(5, 5, 5))
        );

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                .addComponent(jPanel1, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                .addComponent(jPanel1, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        );

        pack();
    }// </editor-fold>                        

    private void OKButtonActionPerformed(java.awt.event.ActionEvent evt) {                                      
        this.dispose();
        // Pressing OK ends the whole JVM, so nothing in the program runs after the user confirms a
        // reply.
        System.exit(0);
    }                                     

    // Variables declaration - do not modify                     
    private javax.swing.JButton OKButton;
    private javax.swing.JTextArea faultTextArea;
    private javax.swing.JPanel jPanel1;
    private javax.swing.JScrollPane jScrollPanel;
    private javax.swing.JLabel replyLabel;
    // End of variables declaration                   
    
    /**
     * Vytiskne odpověď s daným textem
     */
    private static void printFullReply (final String label, final String textArea) {
        // Swing components are created and shown on the event dispatch thread. Callers return at
        // once, and the dialog appears after they have queued it.
        java.awt.EventQueue.invokeLater(new Runnable() {
            public void run() {
                //Zavření starého okna
                if (OLD_DIALOG != null) {
                    // Disposing the previous dialog keeps only one reply window open when a second
                    // message is shown.
                    OLD_DIALOG.dispose();
                }
                //Vytvoření nového dialogu
                FullReplyDialog dialog = new FullReplyDialog(new javax.swing.JFrame(), true);
                // Closing the window from its title bar exits the program, just as OK does.
                dialog.addWindowListener(new java.awt.event.WindowAdapter() {
                    @Override
                    public void windowClosing(java.awt.event.WindowEvent e) {
                        System.exit(0);
                    }
                });
                //Zjištění velikosti obrazovky
                Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
                //Zjištění velikosti panelu
                Dimension frameSize = dialog.getPreferredSize(); // paneSize
                //Umístění panelu
                dialog.setLocation(screenSize.width - frameSize.width, screenSize.height - taskBarHeight(screenSize) - frameSize.height);
                //Přidání názvu aplikace do nadpisu panelu
                if (!Identity.NAME_SW.equalsIgnoreCase("")) {
                    // While NAME_SW is still empty, as it is before any Identity is built, the
                    // title stays "ČSSZ Connector" from initComponents.
                    dialog.setTitle(Identity.NAME_SW);
                }               
                dialog.replyLabel.setText(label);
                dialog.faultTextArea.setText(textArea);
                //Zavření dialogů čekání
                if (WaitDialog.CREATED) {
                    WaitDialog.disposeWait();
                }
                // Stored before setVisible, because setVisible on a modal dialog does not return
                // until the dialog is closed.
                OLD_DIALOG = dialog;      
                dialog.setVisible(true);       
            }
        } );
    }
    
    /**
     * Vrátí velikost lišty "Start", pro správné umístění okna v pravém dolním rohu
     * 
     * @param screenSize - velikost obrazovky 
     */
    private static int taskBarHeight(Dimension screenSize) {
        // Computed as the screen height minus the height of the usable window area, so space
        // reserved at either the top or the bottom edge counts. Example: a 1920 by 1080 screen
        // with maximum bounds 1040 high gives 40. A 400 by 230 dialog then lands at x = 1520 and y
        // = 1080 - 40 - 230 = 810.
        Rectangle winSize = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
        return screenSize.height - winSize.height;
    }
    
    /**
     * Vypíše chyby v připojení do systému ČSSZ - 
     *      hlavička, aplikační chyby a aplikační varování
     *      
     * @param hlavickaStatus - stav komunikace
     * @param aplikacniStatus - stav zpracování žádosti
     * @param hlavickaChyby - chyby komunikace
     * @param aplikacniChyby - aplikační chyby zpracování
     * @param aplikacniVarovani - aplikační varování
     */
    public static void printCSSZFault (String hlavickaStatus, String aplikacniStatus, List<Result> hlavickaChyby, List<Result> aplikacniChyby, List<Result> aplikacniVarovani) {
        // None of the three lists may be null, since isEmpty is called on each. Each non-empty
        // list adds a headed section, and the processing and warning sections always begin with a
        // newline. So with no call errors the text opens with an empty line. Example: one
        // processing error E1 and nothing else gives "\nChyby zpracování: \nE1\n".
        if (!REPLY_EXIST){
            String description = "";
            if(!hlavickaChyby.isEmpty()) {
                description = "Chyby volání: \n" + getResultsText(hlavickaChyby);
            }
            if(!aplikacniChyby.isEmpty()) {
                description = description +"\nChyby zpracování: \n" + getResultsText(aplikacniChyby);
            }
            if(!aplikacniVarovani.isEmpty()) {
                description = description +"\nVarování zpracování: \n" + getResultsText(aplikacniVarovani);
            }                                                    
            // The label carries both status values even when all three lists are empty, in which
            // case the text area stays empty.
            printFullReply("ČSSZ: Požadavek nebyl vyřízen! Volání: "+hlavickaStatus+", Zpracování: "+aplikacniStatus, description); 
            REPLY_EXIST = true;
        }
    }
    
    /**
     * Převede výsledky na text
     * 
     * @param results - výsledky, po kterých nastal problém
     * @return text výsledků
     */
    private static String getResultsText(List<Result> results){
        // Writes one line per result: the code, then " - " and the description when it is not
        // null. Example: codes A and B, with B described as x, give "A\nB - x\n". An empty list
        // gives an empty string.
        StringBuilder builder = new StringBuilder();
        for(Result result: results){
            builder.append(result.getCode());
            if(result.getDescription() != null){
                builder.append(" - ");
                builder.append(result.getDescription());
            }
            builder.append("\n");
        }          
        return builder.toString();
    }
    
    /**
     * Vypíše varování zpracování žádosti
     * 
     * @param aplikacniVarovani - aplikační varování
     */
    public static void printCSSZWarn(List<Result> aplikacniVarovani) {
        if (!REPLY_EXIST) {
            printFullReply("ČSSZ: Požadavek byl vyřízen s varováním", "Varování zpracování: \n" + getResultsText(aplikacniVarovani));
            REPLY_EXIST = true;
        }
    }    
    
    /**
     * Vypíše odpověď ze systému ČSSZ (ne pro ZalozeniPredpisu, ZmenaPredpisu a ZruseniPredpisu)
     * 
     * @param message - zpráva (odpověď) ze systému ČSSZ
     */
    public static void printCSSZReply(XMLMessage message) {
        if (!REPLY_EXIST){
            printFullReply("Požadavek byl úspěšně vyřízen",printAll(message.getMessage()));
            REPLY_EXIST = true;
        }
    }
    
    /**
     * Vypíše chybu programu (výpadek systému)
     * 
     * @param errorReason - důvod chyby
     * @param exception - chyba
     * @param repeatable - možnost opakovat
     */
    public static void printSystemError(String errorReason, String exception, boolean repeatable){
        if (!REPLY_EXIST) {
            // The error is written to file first. The dialog then shows the text saveToFile
            // returns, which carries an extra note when writing failed.
            exception = saveToFile(errorReason, exception);
            printFullReply(errorReason, exception);
            // A repeatable error leaves REPLY_EXIST false, so a later reply or error is still
            // shown and disposes this dialog.
            if (!repeatable) {
                REPLY_EXIST = true;
            }
        }
    }
    
    /**
     * Vypíše odpověď na požadavek kromě odpovědi od NS ČSSZ
     * 
     * @param reply - odpověď kromě NS ČSSZ
     */
    public static void printSystemReply(String reply){
        if (!REPLY_EXIST) {
            printFullReply("Požadavek byl úspěšně vyřízen", reply);
            REPLY_EXIST = true;
        }
    }
    
    /**
     * Vypíše obsah zprávy pro uživatele - vybraná data z odpovědi
     * 
     * @param xml - XML odpovědi ze systému ČSSZ
     * @return vypsaná data
     */
    private static String printAll(String xml) {
        String printout = "";
        DocumentBuilderFactory dbFactory = null;
        DocumentBuilder dBuilder = null;
        Document doc = null;
        try {
            dbFactory = DocumentBuilderFactory.newInstance();
            // Namespace awareness is needed for getLocalName, which returns null on nodes built by
            // a parser that is not namespace aware.
            dbFactory.setNamespaceAware(true);
            // DOCTYPE declarations are rejected, so a response carrying one fails to parse and
            // ends in the error dialog below.
            dbFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            dBuilder = dbFactory.newDocumentBuilder();
            doc = dBuilder.parse(new InputSource(new ByteArrayInputStream(xml.getBytes("utf-8"))));
            doc.getDocumentElement().normalize();
            printout = "Odpověď: " + doc.getDocumentElement().getLocalName();
            // The "*" list holds every element in document order with the root first, which is why
            // the loop starts at index 1.
            NodeList nList = doc.getElementsByTagName("*");
            printout = printout + "\n---------------------------------------------";
            for (int i = 1; i < nList.getLength(); i++) {
                Node node = nList.item(i);
                // Listing stops at the first element named Signature, compared case-insensitively,
                // so that element and every element after it are left out.
                if (node.getLocalName().equalsIgnoreCase("Signature")) {
                    break;
                }
                printout = printout + "\n" + node.getLocalName() +": ";
                if (node.getNodeType() == Node.ELEMENT_NODE) {
                    // getTextContent joins all descendant text, so a parent element repeats its
                    // children's text on its own line. Example: <a><b>1</b><c>2</c></a> lists "a:
                    // 12", then "b: 1" and "c: 2".
                    printout = printout + node.getTextContent();
                }
            }
        } catch (Exception e) {
            // The error dialog is shown directly, and the method still returns whatever text was
            // built before the exception.
            printFullReply("Chyba při výpisu XML - volejte správce", e.toString());
        }
        return printout;
    }
    
    
    /**
     * Builds a listing headed eRecept from the same kind of parse as printAll, but does not stop
     * at a Signature element.
     */
    private static String printPrescription(String xml) {
        String printout = "";
        DocumentBuilderFactory dbFactory = null;
        DocumentBuilder dBuilder = null;
        Document doc = null;
        try {
            dbFactory = DocumentBuilderFactory.newInstance();
            dbFactory.setNamespaceAware(true);
            dbFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            dBuilder = dbFactory.newDocumentBuilder();
            doc = dBuilder.parse(new InputSource(new ByteArrayInputStream(xml.getBytes("utf-8"))));
            doc.getDocumentElement().normalize();
            printout = "eRecept";
            NodeList nList = doc.getElementsByTagName("*");
            printout = printout + "\n---------------------------------------------";
            for (int i = 1; i < nList.getLength(); i++) {
                Node node = nList.item(i);
                // Only elements with at most one child node are listed. This keeps text leaves and
                // empty elements, and also an element whose single child is another element, shown
                // with that child's text. Example: <a><b>1</b></a> gives "a: 1" and "b: 1", while
                // <a><b>1</b><c/></a> leaves a out.
                if (node.getNodeType() == Node.ELEMENT_NODE && node.getChildNodes().getLength() <= 1) {
                    printout = printout + "\n" + node.getLocalName() + ": ";
                    printout = printout + node.getTextContent();                   
                }
            }
        } catch (Exception e) {
            printFullReply("Chyba při výpisu eReceptu - volejte správce", e.toString());
        }
        return printout;
    }
    
    /**
     * Uloží výpis chyby do souboru
     * 
     * @param errorReason - důvod chyby
     * @param exception - výpis chyby
     * @return výpis chyby, doplněný o chybu zápisu, pokud se soubor nepodařilo uložit
     */
    private static String saveToFile(String errorReason, String exception){
        // Gives the file a name when no XML name was set, as for argument errors reported by
        // Connector.
        if (SENDED_FILE_NAME == null) {
            SENDED_FILE_NAME = "system";
        }
        // Example: COMMUNICATE_FILE "out" and SENDED_FILE_NAME "msg" give out/msg_err.xml.
        File errorFile = new File(Identity.COMMUNICATE_FILE + "/" + SENDED_FILE_NAME + "_err.xml"); 
        if (errorFile.exists()) {
            // Any earlier record with the same name is removed first, so the file holds only the
            // latest error.
            errorFile.delete();
        }    
        try {
            DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder docBuilder = docFactory.newDocumentBuilder();

            // root elements
            Document doc = docBuilder.newDocument();
            Element rootElement = doc.createElement("SystemErr");
            doc.appendChild(rootElement);
            
            // Duvod element
            Element duvod = doc.createElement("Duvod");
            // Text nodes are escaped when the transformer writes them, so characters such as < or
            // & in the reason or description do not break the file.
            duvod.appendChild(doc.createTextNode(errorReason));
            rootElement.appendChild(duvod);
            
            // Popis element
            Element popis = doc.createElement("Popis");
            popis.appendChild(doc.createTextNode(exception));
            rootElement.appendChild(popis);
            
            // write the content into xml file
            TransformerFactory transformerFactory = TransformerFactory.newInstance();
            Transformer transformer = transformerFactory.newTransformer();
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");    
            transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
            transformer.setOutputProperty(OutputKeys.ENCODING, "utf-8");
            DOMSource source = new DOMSource(doc);
            StreamResult result = new StreamResult(errorFile);

            // Writes <SystemErr> with <Duvod> and <Popis>, UTF-8 and 2-space indent. A failure is
            // added to the text of the dialog, which is still shown.
            transformer.transform(source, result);
        } catch (Exception e) {
            return exception + "\nZáznam chyby se nepodařilo uložit (" + errorFile.getPath() + ")\n" + e.toString();
        }
        return exception;
    }
    
}
