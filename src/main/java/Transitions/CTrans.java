package Transitions;

import Services.CFile;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * Base of the screen and object transitions. start() keeps the destination and the two source
 * bitmaps, opens a Canvas on the destination and starts the clock that getTimePos() reads.
 */
public abstract class CTrans
{
	public Bitmap dest;
	public Bitmap source1;
	public Bitmap source2;
	public Canvas g2Dest;
	public Paint p2Dest;
	public int m_duration;
	public long m_startTime;

	public void start(Bitmap dest, Bitmap source1, Bitmap source2, int duration)
	{
		this.dest = dest;
		this.source1 = source1;
		this.source2 = source2;
		g2Dest = dest != null ? new Canvas(dest) : null;
		p2Dest = new Paint();
		m_duration = duration;
		m_startTime = System.currentTimeMillis();
	}

	/** Milliseconds since start(). */
	public int getTimePos()
	{
		return (int) (System.currentTimeMillis() - m_startTime);
	}

	public abstract void init(CTransitionData data, CFile file, Bitmap dest, Bitmap source1, Bitmap source2);

	public abstract void stepDraw(int flags);

	public abstract void end();
}
