/*
 * Builds a 400 by 300 read-only scrolling text window for log output; closing it only hides the
 * window and does not end the program.
 */
package com.norvato.sac.pki.console;

import java.util.Date;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class HiCOSFrame extends JFrame{
	private JTextArea outputArea = new JTextArea("");
	
	public HiCOSFrame() {
		super("範例公司讀卡元件主控台");
		setSize(400, 300);
		setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);
		outputArea.setEditable(false);
		this.getContentPane().add("Center", outputArea);
		add(new JScrollPane(outputArea));
	}
	
	/**
	 * Each entry gets the current Date as a prefix and ends with a newline.
	 */
	public void appendLog(String log){
		outputArea.append(new Date() + " " + log + "\n");
	}
}
