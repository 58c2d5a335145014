/*
 * Applet showing one translated button, padded by glue on all four sides, that starts
 * ImgBreed.main with a null argument array when pressed.
 */
package aist.caad;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.JApplet;
import javax.swing.JButton;

public class AppletMain extends JApplet {
	public AppletMain() {
		super();
		Translations.load();
		setLayout(new BorderLayout());
		add(Box.createGlue(), BorderLayout.EAST);
		add(Box.createGlue(), BorderLayout.WEST);
		add(Box.createGlue(), BorderLayout.NORTH);
		add(Box.createGlue(), BorderLayout.SOUTH);
		JButton start = new JButton(Translator.t("Programm starten"));
		add(start, BorderLayout.CENTER);
		start.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Exceptions from the started program are printed instead of reaching the event
				// thread.
				try {
					ImgBreed.main(null);
				} catch (Exception e1) {
					e1.printStackTrace();
				}
			}
		});
	}
}
