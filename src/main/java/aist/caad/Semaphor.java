/*
 * Counting semaphore: down waits for a free permit, ignoring interrupts. setCount moves both the
 * limit and the free count by the same difference.
 */
package aist.caad;

public class Semaphor
{
	int maxN,n;

	public Semaphor()
	{
		this(1);
	}

	public Semaphor(int count)
	{
		super();
		maxN=count;
		n=maxN;
	}

	synchronized void setCount(int count)
	{
		int d=count-maxN;
		maxN=maxN+d;
		n=n+d;
		notifyAll();
	}

	public synchronized void down()
	{
		while(n<=0) try {
			wait();
		} catch(InterruptedException e){

		}
		n--;
	}

	public synchronized void up()
	{
		if(n>=maxN) throw new RuntimeException("Illegal up() call on this Semaphor");
		n++;
		// Waiters are woken only when permits go from none to one.
		if(n==1) notifyAll();
	}
}
