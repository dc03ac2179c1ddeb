package com.telvizo.cgh.application.framework;

import com.telvizo.cgh.stacked.StackedTriageView;
import com.telvizo.cgh.util.CGHUtil;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.KeyEvent;

import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

/**
 * Owns the program's main window and starts the program.
 */
public class CGHUIManager {
	public static JFrame frame;
	public static CGHUIManager uiMgr;

	public static Component getParentComponent() {
		return frame;
	}

	/** Opens the main window: the records view and the menu. */
	public static void main(String[] args) {
		SwingUtilities.invokeLater(() -> {
			uiMgr = new CGHUIManager();
			frame = new JFrame("SNP Copy Number Analysis");
			frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
			frame.getContentPane().add(StackedTriageView.getInstance(), BorderLayout.CENTER);
			frame.setJMenuBar(uiMgr.createMenuBar());
			frame.setSize(1000, 650);
			frame.setLocationRelativeTo(null);
			frame.setVisible(true);
		});
	}

	private JMenuBar createMenuBar() {
		JMenuBar menuBar = new JMenuBar();
		JMenu file = new JMenu("File");
		file.setMnemonic(KeyEvent.VK_F);
		JMenuItem exit = new JMenuItem("Exit");
		exit.addActionListener(e -> System.exit(0));
		file.add(exit);
		menuBar.add(file);
		JMenu tools = new JMenu("Tools");
		tools.setMnemonic(KeyEvent.VK_T);
		JMenuItem jobMonitor = new JMenuItem("Job Monitor");
		jobMonitor.addActionListener(e -> CGHUtil.showJobMonitor());
		tools.add(jobMonitor);
		menuBar.add(tools);
		return menuBar;
	}
}
