package OI;

import Application.CRunApp;

import OpenGL.GLRenderer;

/**
 * Stand-in for the host runtime's object common data: default size and the object's own shader
 * effect, loaded through the renderer the first time it is asked for.
 */
public class COC
{
	public int ocCx;
	public int ocCy;
	public String ocEffectName;
	public int ocEffectShader = -1;

	public int checkOrCreateEffectIfNeeded(CRunApp app, COI oi)
	{
		if (ocEffectShader == -1 && ocEffectName != null && GLRenderer.inst != null)
			ocEffectShader = GLRenderer.inst.addShaderFromFile(ocEffectName, new String[0], true, false);
		return ocEffectShader;
	}
}
