package Runtime;

/**
 * Stand-in for the host runtime's log: messages go to the Android log.
 */
public class Log
{
	public static void Log(String message)
	{
		android.util.Log.i("Runtime", message);
	}
}
