/*
 * Shows a progress bar for a batch run and lets worker code move it through static calls.
 * getInstance creates the single dialog lazily. increase, setMaximum, setIndeterminate and finish
 * each post a Runnable to the Swing event thread; when it runs, the Runnable looks up the instance
 * and skips the change if there is none. Workers therefore never touch Swing directly, and calls
 * made in a run with no dialog have no effect.
 */
package com.telnedor.businesscrypto.common.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

/**
 * Progress of a run. Only getInstance builds the dialog; the static calls queue their change on
 * the event thread, after the dialog's creation, and do nothing when no dialog was ever built
 * (ui:0 runs and tests).
 */
public class ProgressDialog extends JDialog {

	/**
	 * Set once by getInstance and never cleared, even after finish disposes the dialog; it is read
	 * under the class lock.
	 */
	private static ProgressDialog instance;

	JProgressBar progressBar = new JProgressBar();

	private ProgressDialog() {
		setTitle("Procesando...");
		// The user cannot close the dialog; only finish removes it.
		setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
		JPanel panel = new JPanel(new BorderLayout());
		panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		panel.setBackground(Color.WHITE);
		panel.add(new JLabel("Procesando documentos, espere por favor..."), BorderLayout.NORTH);
		progressBar.setPreferredSize(new Dimension(300, 20));
		progressBar.setStringPainted(true);
		panel.add(progressBar, BorderLayout.CENTER);
		getContentPane().add(panel);
		setResizable(false);
	}

	public static synchronized ProgressDialog getInstance() {
		if (instance == null) {
			instance = new ProgressDialog();
		}
		return instance;
	}

	/**
	 * Uses the same lock as getInstance, so a Runnable sees an instance that another thread
	 * created.
	 */
	private static synchronized ProgressDialog getShown() {
		return instance;
	}

	public static void increase(final int steps) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				ProgressDialog dlg = getShown();
				if (dlg != null) {
					// Adds to the current value: at 3 of 10, increase(2) shows 5. JProgressBar
					// keeps the value within its maximum.
					dlg.progressBar.setValue(dlg.progressBar.getValue() + steps);
				}
			}
		});
	}

	public static void setMaximum(final int maximum) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				ProgressDialog dlg = getShown();
				if (dlg != null) {
					// Leaves the indeterminate mode that setIndeterminate may have turned on.
					dlg.progressBar.setIndeterminate(false);
					dlg.progressBar.setMaximum(maximum);
				}
			}
		});
	}

	public static void setIndeterminate() {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				ProgressDialog dlg = getShown();
				if (dlg != null) {
					dlg.progressBar.setIndeterminate(true);
					// The percentage text is hidden while the end is unknown, and setMaximum does
					// not turn it back on.
					dlg.progressBar.setStringPainted(false);
				}
			}
		});
	}

	/**
	 * Closes the dialog.
	 */
	public static void finish() {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				ProgressDialog dlg = getShown();
				if (dlg != null) {
					dlg.dispose();
				}
			}
		});
	}
}
