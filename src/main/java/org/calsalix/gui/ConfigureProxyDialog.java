/*
 * A modal dialog that shows the current proxyHost and proxyPort system properties in two text
 * fields and lets the user accept or cancel edits. The constructor builds the layout and then
 * calls show(). Because the dialog is modal, the constructor returns only after the dialog is
 * hidden. Callers then read wasCancelled, getProxyHost and getProxyPort. The dialog reads the
 * system properties but never writes them.
 */
package org.calsalix.gui;

import com.lorvetec.swingtools.TablePane;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextField;

class ConfigureProxyDialog extends JDialog {
    
    private BQFrame myFrame = null;

    private JTextField proxyHostField = new JTextField(25);

    private JTextField proxyPortField = new JTextField(5);
    
    /**
     * Set only by saveConfiguration, so it stays null unless OK was pressed.
     */
    private String proxyHost = null;
    
    private String proxyPort = null;

    /**
     * Only OK sets this to false, so a window closed from its title bar counts as cancelled.
     */
    private boolean cancelled = true;
    

    public ConfigureProxyDialog (BQFrame frame) {
        this(
            frame,
            "Configure Proxy Server",
            "<html><b>Enter settings for your HTTP proxy server.</b></html>"
        );
    }
    
    public ConfigureProxyDialog (BQFrame frame, String message) {
        this(frame, "Configure Proxy Server", message);
    }

    public ConfigureProxyDialog (
        BQFrame frame,
        String title,
        String message) 
    {
        // Modal, so the show() call at the end of the constructor blocks until cancel or
        // saveConfiguration hides the dialog.
        super(frame, title, true /* modal */);
        myFrame = frame;
        initialize(message);
        // Must come after initialize, because layout, pack and positioning have to be done before
        // the blocking show.
        show();
    }

    private void initialize (String message) {

        TablePane outerTable = new TablePane(8, 4);

        outerTable.addRow();
        outerTable.addCell(new JLabel(message));

        // An unset property gives null, and setText(null) leaves the field empty.
        proxyHostField.setText(System.getProperty("proxyHost"));
        proxyPortField.setText(System.getProperty("proxyPort"));

        TablePane textTable = new TablePane(8, 4);
        textTable.addRow();

        // proxy server name
        textTable.addCell(
            new JLabel("<html>Proxy server name <br>(or IP address): "),
            1.0f
        );
        textTable.addCell(proxyHostField, 0.0f);

        // proxy port number
        textTable.addRow();
        textTable.addCell(new JLabel("<html>Proxy port number: "), 1.0f);
        textTable.addCell(proxyPortField, 0.0f);

        outerTable.addRow();
        outerTable.addCell(textTable);
        
        JButton saveConfigurationButton = new JButton("OK");
        JButton cancelButton = new JButton("Cancel");

        saveConfigurationButton.addActionListener (new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                saveConfiguration();
            }
        });
        
        cancelButton.addActionListener (new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                cancel();
            }
        });
        
        TablePane buttonTable = new TablePane(10, 2);
        buttonTable.addRow();
        buttonTable.addCell(saveConfigurationButton);
        buttonTable.addCell(cancelButton);
        
        outerTable.addRow();
        outerTable.addCell(buttonTable);

        getContentPane().add(outerTable, BorderLayout.CENTER);
        pack();

        // center the window over the parent window
        int x = myFrame.getX() + myFrame.getWidth() / 2 - getWidth() / 2;
        int y = myFrame.getY() + myFrame.getHeight() / 2 - getHeight() / 2;
        setLocation(x, y);
    }
    
    public void cancel() {
        cancelled = true;
        hide();
    }

    public void saveConfiguration() {
        // Trimmed text is stored, so an empty field yields "" rather than null.
        proxyHost = proxyHostField.getText().trim();
        proxyPort = proxyPortField.getText().trim();
        cancelled = false;
        hide();
    }

    
    public boolean wasCancelled () {
        return cancelled;
    }
    
    public String getProxyHost() {
        return proxyHost;
    } 

    public String getProxyPort() {
        return proxyPort;
    } 
    
}
