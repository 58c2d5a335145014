package aist.caad;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import javax.swing.JDialog;
import javax.swing.JComponent;
import javax.swing.JOptionPane;

/** Shared parts of the tests: a breed to start from, and the hands of a person at the window. */
class BreedFixture {

	/**
	 * A net in the breed file format: constants S1, S2 and the unused S3, the constant function S4
	 * and the four functions S5 to S8 of the coordinate input S0.
	 */
	static final String NET = "9_5_4_0_S0_0_f_S0_0|0_1_f_S1_0.5|0.25_2_f_S2_2|0_3_f_S3_7|7_"
			+ "4_f_S4_S1 * S2 _5_f_S5_S0 * S4 _6_f_S6_S5 + S2 _7_f_S7_S6 sqrt _8_f_S8_S7 * S0 _";

	/** Another net with a constant of its own, S1, besides the coordinate input. */
	static final String NET2 = "4_2_2_0_S0_0_f_S0_0|0_1_f_S1_-0.3|0.7_2_f_S2_S0 + S1 _3_f_S3_S2 ln _";

	static final File DIR = new File("target/test-files");

	static {
		new File(System.getProperty("user.home")).mkdirs();
		DIR.mkdirs();
	}

	/** A breed window read from the given slot lines, shown on the screen, its images computed. */
	static ImgBreed breed(String... lines) {
		StringBuilder text = new StringBuilder("e3#ver=0\n");
		for (String l : lines)
			text.append(l).append("#\n");
		ImgBreed ib = ImgBreed.restoreFrom(text.toString());
		ib.reloadProperties();
		ib.setVisible(true);
		for (ImgSlot s : ib.slots)
			computed(s);
		return ib;
	}

	/** Waits until the slot's calculation thread has left its image and ended. */
	static BufferedImage computed(ImgSlot s) {
		for (int i = 0; i < 600 && (s.dim == null || s.calcer != null); i++) {
			s.startCalculationThread();
			sleep(50);
		}
		if (s.dim == null)
			throw new AssertionError("image not computed");
		return s.dim;
	}

	/** The net drawn at size x size, the way the slots compute it; drawn from a copy. */
	static int[] render(ImageNet net, int size) {
		net = new ImageNet(net);
		BufferedImage im = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
		MutBool go = new MutBool();
		go.v = true;
		net.compile();
		net.calculate(im, go, false, true);
		net.forgetCompiled();
		return pixels(im);
	}

	static int[] pixels(BufferedImage im) {
		return im.getRGB(0, 0, im.getWidth(), im.getHeight(), null, 0, im.getWidth());
	}

	static MouseEvent click(Component on, int button, int modifiers) {
		return new MouseEvent(on, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), modifiers, 5, 5, 1,
				button == MouseEvent.BUTTON3, button);
	}

	/** A right click on the image, then the item of the menu it opens. */
	static void menu(ImgBreed ib, ImgSlot on, JComponent item) {
		ib.mousePressed(on, click(on, MouseEvent.BUTTON3, InputEvent.BUTTON3_DOWN_MASK));
		ib.pum.setVisible(false);
		ib.actionPerformed(new ActionEvent(item, ActionEvent.ACTION_PERFORMED, ""));
	}

	/**
	 * Answers the next modal dialogs on another thread, one action each and in turn, as a person
	 * would; the caller goes on at once. A dialog is answered only once the caller waits in its
	 * modal loop: closed before, the dialog leaves the caller waiting for good.
	 */
	@SafeVarargs
	static Thread answer(Consumer<JDialog>... actions) {
		Thread caller = Thread.currentThread();
		Thread t = new Thread(() -> {
			List<Window> seen = new ArrayList<>();
			for (Consumer<JDialog> action : actions) {
				JDialog d = null;
				for (int i = 0; i < 400 && d == null; i++) {
					for (Window w : Window.getWindows())
						if (w instanceof JDialog && w.isShowing() && !seen.contains(w) && inModalLoop(caller))
							d = (JDialog) w;
					sleep(50);
				}
				if (d == null)
					return;
				seen.add(d);
				final JDialog dialog = d;
				try {
					javax.swing.SwingUtilities.invokeAndWait(() -> action.accept(dialog));
				} catch (Exception x) {
					throw new RuntimeException(x);
				}
			}
		});
		t.setDaemon(true);
		t.start();
		return t;
	}

	static boolean inModalLoop(Thread t) {
		for (StackTraceElement e : t.getStackTrace())
			if (e.getClassName().equals("java.awt.WaitDispatchSupport"))
				return true;
		return false;
	}

	/** An action for answer: the option pane's choice. */
	static Consumer<JDialog> choose(Object option) {
		return d -> find(d, JOptionPane.class).get(0).setValue(option);
	}

	static <T> List<T> find(Container c, Class<T> type) {
		List<T> r = new ArrayList<>();
		for (Component k : c.getComponents()) {
			if (type.isInstance(k))
				r.add(type.cast(k));
			if (k instanceof Container)
				r.addAll(find((Container) k, type));
		}
		return r;
	}

	static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException x) {
			throw new RuntimeException(x);
		}
	}

	/** The three settings files the program writes: for all users, the user and new files. */
	static File[] settingsFiles() {
		return new File[] { new File(System.getProperty("java.home"), ".imgbreed"),
				new File(System.getProperty("user.home"), ".imgbreed"),
				new File(System.getProperty("java.home"), ".imgbreed.new") };
	}

	/** Keeps the settings files as they are, so that the runnable may write them. */
	static void keepingSettingsFiles(ThrowingRunnable r) throws Exception {
		Map<File, byte[]> before = new HashMap<>();
		for (File f : settingsFiles())
			before.put(f, f.exists() ? Files.readAllBytes(f.toPath()) : null);
		try {
			r.run();
		} finally {
			for (File f : settingsFiles()) {
				if (before.get(f) == null)
					f.delete();
				else
					Files.write(f.toPath(), before.get(f));
			}
		}
	}

	interface ThrowingRunnable {
		void run() throws Exception;
	}
}
