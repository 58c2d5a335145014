/*
 * A window for hand-editing, one at a time, the used constants of an ImageNet with a
 * ComplexSlider, while a 100x100 preview is rendered on a low-priority background thread. The
 * constructor compiles prod, collects each used constant's output object, keeps a copy of each for
 * resetting, and builds one radio button per constant. Each slider change runs updateValue, which
 * changes the selected constant in place, then updatePreview and updateLabels. Buttons restore
 * values, hand a new ImageNet built from prod to owner as a new slot, or collect frames into an
 * Animation and play them in a MoviePlayer dialog.
 */
package aist.caad;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.beans.EventHandler;

import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.ButtonModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class ManualValueChanger extends JFrame
{
	ImageNet prod;

	Container cp=getContentPane();

	ImgBreed owner;

	BufferedImage buff=new BufferedImage(100,100,BufferedImage.TYPE_INT_RGB);

	/**
	 * Parallel to usedConstants: index i holds the values constant i had when the window opened,
	 * for the reset buttons.
	 */
	CpxVar[] origValues;
	CpxVar[] usedConstants;
	/**
	 * The currently selected constant. It is the object held in usedConstants, not a copy, so
	 * edits reach prod directly.
	 */
	CpxVar inneMangel;
	ComplexSlider cs=new ComplexSlider();
	
	JPanel numericLabels=new JPanel(new GridLayout(4,2));
	JLabel realL=new JLabel(),imagL=new JLabel(),radL=new JLabel(),argL=new JLabel();
	
	JPanel radioButtonBox=new JPanel();
	
	ButtonGroup radioButtonGroup=new ButtonGroup();
	ButtonGroup copt=new ButtonGroup();
	JRadioButton[] radioButtons;
	JRadioButton add=new JRadioButton(Translator.t("Additive Änderung"));
	JRadioButton mult=new JRadioButton(Translator.t("Multiplikative Änderung"));

	JButton reset=new JButton(Translator.t("Zurücksetzen"));
	JButton resetAll=new JButton(Translator.t("Alle zurücksetzen"));
	JButton addToBreed=new JButton(Translator.t("Zur Züchtung hinzufügen"));
	JButton addToAni=new JButton(Translator.t("Zur Animation hinzufügen"));
	JButton makeAni=new JButton(Translator.t("Animation erzeugen"));

	JLabel preview=new JLabel(new ImageIcon(buff));
	
	/**
	 * Sets the step size in updateValue; with JSlider's default range of 0 to 100 and start value
	 * 50, the factor starts at 1.
	 */
	JSlider scala=new JSlider();
	
	/**
	 * The empty property name passes the whole ChangeEvent to radioButtonStateChanged; bal below
	 * passes only the event source to buttonClicked, so only JButtons may register bal.
	 */
	ChangeListener rbl=EventHandler.create(	ChangeListener.class,this,"radioButtonStateChanged","","stateChanged");
			
	ActionListener bal=EventHandler.create(	ActionListener.class,this,"buttonClicked","source","actionPerformed");

	public void updateValue()
	{
		// Worked example: slider value 54 gives factor exp(1), about 2.72; value 50 gives 1.
		// Changes pile up on each slider event rather than being measured from the original value.
		double factor=Math.exp(0.25*(scala.getValue()-50)),mre,mim;
		if(add.getModel().isSelected()){
			inneMangel.re+=cs.getReal()*factor;
			inneMangel.im+=cs.getImag()*factor;
		} else {
			double ang=cs.getImag()*factor;
			double rad=Math.exp(cs.getReal()*factor);

			mre=rad*Math.cos(ang);
			mim=rad*Math.sin(ang);
			// The old real part is kept because re is overwritten before im is computed from it.
			double oldRe=inneMangel.re;
			inneMangel.re=mre*oldRe-mim*inneMangel.im;
			inneMangel.im=mim*oldRe+mre*inneMangel.im;
		}
	}

	/**
	 * chduc records that parameters changed while a render was already running, so that render
	 * loop makes another pass.
	 */
	boolean calculating=false,chduc=false;
	/**
	 * imageVersion starts at Long.MIN_VALUE so the first mustRepaint check always asks for a
	 * render.
	 */
	long paramVersion=System.currentTimeMillis(),imageVersion=Long.MIN_VALUE;
	
	public void updatePreview(){
		paramVersion=System.currentTimeMillis();
		// Only one render thread runs at a time; later calls just set chduc.
		synchronized(inneMangel){
			if(!calculating){
				calculating=true;
				Thread t=new JobThread(this,"calculate",new Object[0]);
				t.setPriority(Thread.MIN_PRIORITY);
				t.start();
			} else chduc=true;
		}
	}
	
	/**
	 * True until the image is at least 100 ms newer than the last parameter change: paramVersion
	 * 1000 and imageVersion 1050 give 1100 > 1050, so another render follows.
	 */
	boolean mustRepaint(){
		if(paramVersion+100>imageVersion) return true;
		return false;
	}
	
	public void updateLabels(){
		realL.setText("re: "+(float)inneMangel.re);
		imagL.setText("im: "+(float)inneMangel.im);
		radL.setText("abs: "+(float)inneMangel.abs());
		argL.setText("arg: "+(float)Math.atan2(inneMangel.im,inneMangel.re));
	}

	public ManualValueChanger(ImageNet n,ImgBreed o)
	{
		super();
		
		JPanel p3=new JPanel(new BorderLayout());
		
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		
		cp.setLayout(new FlowLayout());
		
		cp.add(radioButtonBox);
		Box b=Box.createVerticalBox();
		cp.add(b);

		b.add(preview);
		b.add(addToBreed);
		b.add(addToAni);
		b.add(makeAni);

		cp.add(cs);

		cs.setPreferredSize(new Dimension(150,150));

		realL.setPreferredSize(new Dimension(100,30));
		imagL.setPreferredSize(new Dimension(100,30));
		radL.setPreferredSize(new Dimension(100,30));
		argL.setPreferredSize(new Dimension(100,30));
		
		p3.add(numericLabels);
		p3.add(scala,BorderLayout.SOUTH);
		
		cp.add(p3);
		
		// GridLayout fills row by row, so the rows read re|abs, im|arg, mult|add, reset|resetAll.
		numericLabels.add(realL);
		numericLabels.add(radL);
		numericLabels.add(imagL);
		numericLabels.add(argL);

		numericLabels.add(mult);
		numericLabels.add(add);
		numericLabels.add(reset);
		numericLabels.add(resetAll);
		
		copt.add(mult);
		copt.add(add);
		
		// Multiplicative change is the starting mode.
		mult.getModel().setSelected(true);

		cs.addChangeListener(new ChangeListener(){
			public void stateChanged(ChangeEvent e)
			{
				updateValue();
				updatePreview();
				updateLabels();
			}
		});

		setTitle("Bildparameter manuell ändern");

		prod=n;
		owner=o;
		
		prod.compile();

		int nuc=0,i;
		
		// count the constants in use, starting at index 1
		for(i=1;i<prod.consts.size();i++) if(prod.consts.get(i).isUsed) nuc++;
		
		usedConstants=new CpxVar[nuc];
		origValues=new CpxVar[nuc];
		
		nuc=0;
		for(i=1;i<prod.consts.size();i++) if(prod.consts.get(i).isUsed) usedConstants[nuc++]=prod.consts.get(i).output;

		// The first used constant is selected at start, matching radio button 0 below.
		inneMangel=usedConstants[0];
		
		radioButtons=new JRadioButton[usedConstants.length];
		radioButtonBox.setLayout(new GridLayout(usedConstants.length,0));
		for(i=0;i<usedConstants.length;i++){
			radioButtonBox.add(radioButtons[i]=new JRadioButton(""+i));
			radioButtonGroup.add(radioButtons[i]);
			radioButtons[i].addChangeListener(rbl);
			origValues[i]=new CpxVar(usedConstants[i]);
		}

		radioButtons[0].getModel().setSelected(true);
		
		updateLabels();
		updatePreview();

		reset.addActionListener(bal);
		resetAll.addActionListener(bal);
		addToBreed.addActionListener(bal);
		addToAni.addActionListener(bal);
		makeAni.addActionListener(bal);
	}

	public void radioButtonStateChanged(ChangeEvent e)
	{
		ButtonModel bm=radioButtonGroup.getSelection();

		// A ChangeListener also fires on rollover, press and deselect, so only the event from the
		// newly selected button goes on.
		if(((JRadioButton)e.getSource()).getModel()!=bm) return;

		for(int i=0;i<radioButtons.length;i++)
			if(bm==radioButtons[i].getModel())
				selectConst(i);
	}

	public void buttonClicked(JButton b)
	{
		if(b==reset){
			int i;
			for(i=0;i<radioButtons.length;i++)
				if(inneMangel==usedConstants[i]) usedConstants[i].set(origValues[i]);
			updateLabels();
			updatePreview();
		} else if(b==resetAll){
			int i;
			for(i=0;i<radioButtons.length;i++)
				usedConstants[i].set(origValues[i]);
			updateLabels();
			updatePreview();
		} else if(b==addToBreed){
			ImgSlot is=new ImgSlot(owner);
				is.producer=new ImageNet(prod);
			owner.addSlot(is);
			owner.validateScroll();
			owner.scrollDown();
		} else if(b==addToAni){
			// The Animation is created on the first click and reused; each click adds a frame from
			// the current constant values.
			if(ani==null){
				ImgSlot is=new ImgSlot(owner);
					is.producer=new ImageNet(prod);
				ani=new Animation(is);
			}
			ani.addFrame(usedConstants);
		} else if(b==makeAni){
			// Nothing happens until at least one frame has been added.
			if(ani==null) return;
			ani.createAnimation(3);
			BufferedImage[] movie=ani.createMovie(50,90,90);
			MoviePlayer mp=new MoviePlayer(movie);
			mp.start();
			// The modal dialog blocks until closed, so the player is stopped only after the user
			// dismisses it.
			JOptionPane.showMessageDialog(this,mp);
			mp.stop();
		}
		
	}

	Animation ani;

	public void selectConst(int i)
	{
		inneMangel=usedConstants[i];
		// The slider is set back to zero so the next drag starts from no change to the newly
		// selected constant.
		cs.setValue(0,0);
		updateLabels();
	}

	public void calculate(){
		try {
			synchronized(prod){
				// Rendering repeats until the image is newer than the parameters and no change is
				// pending; prod is compiled again on each pass, under prod's lock.
				while(mustRepaint() || chduc){
					MutBool stopper=new MutBool();
					stopper.v=true;
					prod.compile();
					prod.calculate(buff,stopper,false,false);
					imageVersion=System.currentTimeMillis();
					chduc=false;
					preview.repaint();
				}
			}
		} finally {
			// Cleared in finally, so a failed render does not block all later previews.
			calculating=false;
		}
		// An updatePreview that came after the loop ended but before the flag cleared only set
		// chduc, so this check starts a new render for it.
		if(mustRepaint() || chduc) updatePreview();
	}
}
