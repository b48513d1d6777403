/*
 * Drives a timed show or hide effect for one game object and, when it ends, either makes the
 * object visible or queues its removal. A caller must call startTimer before handle does anything.
 * Each handle call then turns elapsed wall-clock milliseconds into a 0..1 progress value,
 * published in currentProgress alongside the shader index. The screen-transition callbacks
 * inherited from CTrans are left empty.
 */
package Transitions;

import Objects.CObject;

import Services.CFile;

import Sprites.CRSpr;

import android.graphics.Bitmap;

public abstract class CObjectTransition extends CTrans
{
	protected CObject ho;

	protected boolean isFinished = false;
	protected CTransitionData data;
	protected boolean isFadeIn;
	protected int shaderIndex;
	protected long startTime;
	/**
	 * Rises from 0 to 1 when fading in and falls from 1 to 0 when fading out, so it starts at the
	 * value for zero elapsed time.
	 */
	public float currentProgress;

	public CObjectTransition(CObject object, CTransitionData data, boolean isFadeIn, int shaderIndex)
	{
		this.ho = object;
		this.data = data;
		this.isFadeIn = isFadeIn;
		this.shaderIndex = shaderIndex;
		this.startTime = 0; // Timer startet erst mit startTimer()
		this.currentProgress = isFadeIn ? 0f : 1f;
	}

	public CObject getOriginalObject()
	{
		return ho;
	}

	/**
	 * Der Kern-Loop. Aktualisiert den Fortschritt und prueft auf Abschluss.
	 */
	public final void handle()
	{
		// A startTime of 0 means startTimer has not been called yet, so currentProgress keeps its
		// initial value.
		if (isFinished || startTime == 0)
			return;

		long currentTime = System.currentTimeMillis();
		long elapsed = currentTime - startTime;
		// Example: with transDuration 500 and 200 ms elapsed, progress is 0.4, so currentProgress
		// becomes 0.4 when fading in and 0.6 when fading out.
		float progress = (float) elapsed / data.transDuration;

		// Clamping stops a late frame's overshoot from carrying currentProgress past its end
		// value.
		if (progress >= 1.0f)
		{
			progress = 1.0f;
			isFinished = true;
		}

		// Aktualisiere den Fortschritt
		currentProgress = isFadeIn ? progress : (1f - progress);

		if (isFinished)
		{
			onTransitionFinished();
		}
	}

	/* *******************************************************************************
	 * ** Lifecycle for Shaders
	 * *******************************************************************************/

	protected abstract String getShaderName();

	protected abstract String[] getShaderUniforms();

	public abstract void prepareShader();

	protected void onTransitionFinished()
	{
		// The reference may already have been dropped by clearObject, and then no sprite state is
		// reset.
		if (ho == null)
			return;

		CRSpr ros = ho.ros;
		ros.rsIsTransitioning = false;
		ros.rsTrans = null;

		// A finished fade-out removes the object through the run header, while a finished fade-in
		// shows it.
		if (!isFadeIn)
			ho.hoAdRunHeader.destroy_Add(ho.hoNumber);
		else
			ros.obShow();
	}

	public int getShaderIndex()
	{
		return shaderIndex;
	}

	public boolean isFadeIn()
	{
		return isFadeIn;
	}

	// --- Lifecycle / Timer Control ---
	public void startTimer()
	{
		if (startTime == 0)
		{
			startTime = System.currentTimeMillis();
		}
	}

	public void clearObject()
	{
		ho = null;
	}

	/* *******************************************************************************
	 * ** Leere Implementierung des Screen-Transition-Lifecycles
	 * *******************************************************************************/

	@Override
	public void init(CTransitionData data, CFile file, Bitmap dest, Bitmap source1, Bitmap source2)
	{
	}

	@Override
	public void end()
	{
	}

	@Override
	public void stepDraw(int flags)
	{
	}
}
