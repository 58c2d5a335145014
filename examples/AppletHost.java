import java.awt.BorderLayout;

import javax.swing.JFrame;

import aist.caad.AppletMain;

/**
 * Does the part of an applet host and no more: puts an AppletMain into a frame and calls init()
 * and start(). Run with: java -cp target/classes examples/AppletHost.java
 */
public class AppletHost {
	public static void main(String[] args) {
		AppletMain applet = new AppletMain();
		JFrame frame = new JFrame("AppletMain");
		frame.getContentPane().add(applet, BorderLayout.CENTER);
		frame.setSize(300, 150);
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		applet.init();
		applet.start();
		frame.setVisible(true);
	}
}
