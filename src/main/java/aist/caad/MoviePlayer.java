/*
 * Loops through an array of frames on its own thread, drawing the next one every 100 ms onto a
 * 100x100 area. start launches a thread only if none is running; stop clears running so the loop
 * ends after its current sleep. run clears runner in finally, so start can launch again later.
 * synxxor guards runner and frameIndex.
 */
package aist.caad;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.image.BufferedImage;

import javax.swing.Box;
import javax.swing.JPanel;

public class MoviePlayer extends JPanel implements Runnable
{
	Object synxxor=new Object();
	Component canvas=Box.createRigidArea(new Dimension(100,100));
	BufferedImage[] movie;
	Thread runner;
	boolean running;
	int frameIndex=0;
	
	public void start()
	{
		synchronized(synxxor){
			if(runner==null){
				runner=new Thread(this);
				runner.start();
			}
		}
	}
	
	public void stop()
	{
		running=false;
		Thread.yield();
	}
	
	public void repaintFrame()
	{
		synchronized(synxxor){
			Graphics g=canvas.getGraphics();
			if(g==null) return;
			g.drawImage(movie[frameIndex],0,0,null);
			g.dispose();
		}
	}
	
	public void run()
	{
		try {
			for(running=true;running;){
				try {
					Thread.sleep(100);
				} catch(InterruptedException x){
					x.printStackTrace();
				}
				synchronized(synxxor){
					// The index advances before drawing, so with several frames the first one
					// drawn is index 1.
					++frameIndex;
					if(frameIndex>=movie.length) frameIndex=0;
				}
				repaintFrame();
			}
		} finally {
			synchronized(synxxor){
				runner=null;
				running=false;
			}
		}
	}

	public MoviePlayer(BufferedImage[] frames)
	{
		super();
		add(canvas);
		movie=frames;
	}
}
