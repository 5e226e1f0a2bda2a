/*
 * Borderless Swing dialog that asks for one password under a titled border showing the given
 * common name. OK, Enter in the field and Cancel all dispose it; Cancel and window closing also
 * set the canceled flag, which getPassword reads afterwards to return null instead of the field's
 * characters. CryptoUtils makes it modal, shows it and reads getPassword once it closes.
 */
package com.telnedor.businesscrypto.common.ui;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;

public class PasswordDialog extends JDialog implements  ActionListener, KeyListener {
    JPanel panel1 = new JPanel();
    JPasswordField passwordField = new JPasswordField();
    JButton okButton = new JButton("Ok");
    JButton cancelButton = new JButton("Cancelar");
    /**
     * Set only by cancel(); it tells a cancel apart from an accepted, possibly empty, password.
     */
    boolean canceled = false;

    public char[] getPassword() {
        if (canceled)
            return null;
        // Returns the field contents even when empty, so only a cancel yields null.
        return passwordField.getPassword();
    }

    public PasswordDialog(String commonName) {
        // Enabling window events lets processWindowEvent see WINDOW_CLOSING and treat it as a
        // cancel.
        enableEvents(AWTEvent.WINDOW_EVENT_MASK);
        enableInputMethods(false);
        // Undecorated, so the title set in jbInit is not shown and the common name appears only in
        // the border.
        setUndecorated(true);
        try  {
            jbInit(commonName);
        } catch (Exception e) {
            // Exceptions while building the layout are printed and the dialog is still
            // constructed.
            e.printStackTrace();
        }
    }
    private void jbInit(String commonName) throws Exception {
        this.setTitle("Acceso a clave...");
        // The icon is loaded from claves.png beside this class in its package.
        ImageIcon image = new ImageIcon(PasswordDialog.class.getResource("claves.png"));
        JLabel imageLabel = new JLabel();
        imageLabel.setIcon(image);
        panel1.setLayout(new BorderLayout());
        panel1.add(imageLabel, BorderLayout.WEST);
        panel1.setBackground(Color.WHITE);

        JPanel panel2 = new JPanel();
        panel2.setLayout(new BorderLayout());
        panel2.add(new JLabel("Introduzca la contraseña:  "), BorderLayout.NORTH);
        panel2.add(passwordField, BorderLayout.CENTER);
        panel2.setBackground(Color.WHITE);
        // Enter in the field accepts the password through keyPressed.
        passwordField.addKeyListener(this);

        JPanel buttonsPanel = new JPanel();
        buttonsPanel.add(okButton);
        buttonsPanel.add(cancelButton);
        buttonsPanel.setBackground(Color.WHITE);
        panel2.add(buttonsPanel, BorderLayout.SOUTH);

        okButton.addActionListener(this);
        cancelButton.addActionListener(this);

        panel1.add(panel2, BorderLayout.CENTER);

        // Pretty border
        TitledBorder titledBorder = BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), commonName);
        Font boldFont = new Font("MS Sans Serif", Font.BOLD, 11);
        titledBorder.setTitleFont(boldFont);
        Border border = BorderFactory.createCompoundBorder(
                BorderFactory.createCompoundBorder(
                        BorderFactory.createLineBorder(Color.BLACK, 2),
                        BorderFactory.createEmptyBorder(5, 5, 5, 5)
                ),
                titledBorder
        );
        panel1.setBorder(border);
        // Adds a further 5-pixel inner margin around the compound border; this call replaces the
        // border set just before.
        panel1.setBorder(BorderFactory.createCompoundBorder(
                border,
                BorderFactory.createEmptyBorder(5, 5, 5, 5)
                )
        );


        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(panel1, BorderLayout.NORTH);
        setResizable(false);
    }
    /**
     * Closing the window counts as a cancel, so a closed dialog returns null from getPassword.
     */
    protected void processWindowEvent(WindowEvent e) {
        if (e.getID() == WindowEvent.WINDOW_CLOSING) {
            cancel();
        } 
        super.processWindowEvent(e);
    }

    void cancel() {
        canceled = true;
        dispose();
    }
    public void actionPerformed(ActionEvent e) {
        if (e.getSource() == cancelButton) {
            cancel();
        } else if (e.getSource() == okButton) {
            // OK only disposes, leaving canceled false so the typed password is returned.
            dispose();
        }
    }
    /** Handle the key pressed listener. */
    public void keyPressed(KeyEvent e) {
        if (e.getKeyCode() == KeyEvent.VK_ENTER) {
           dispose();
        } 
    }

    /** Handle the key released listener. */
    public void keyReleased(KeyEvent e) {
    }

    /** Handle the key typed event from the text field. */
    public void keyTyped(KeyEvent e) {
    }

}
