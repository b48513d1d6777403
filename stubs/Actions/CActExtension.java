package Actions;

import RunLoop.CRun;

/**
 * Stand-in for the host runtime's extension action: it hands back the parameters that the host
 * has already evaluated, in order.
 */
public class CActExtension
{
	public Object[] params;

	public CActExtension(Object... params)
	{
		this.params = params;
	}

	public String getParamExpString(CRun rh, int num)
	{
		return (String) params[num];
	}

	public int getParamExpression(CRun rh, int num)
	{
		return ((Number) params[num]).intValue();
	}
}
