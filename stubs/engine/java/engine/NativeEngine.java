package engine;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the game's native engine (native-lib), which is not rebuilt here. Every native call
 * is recorded as one line, its name and arguments; each call answers a plain value: 1 for
 * native_isCompatible, 0 for the rest, or what a run has set with answer().
 */
public final class NativeEngine
{
	private static final List<String> calls = new ArrayList<String>();
	private static final Map<String, Integer> answers = new HashMap<String, Integer>();

	static int call(String name, Object... args)
	{
		StringBuilder line = new StringBuilder(name);
		for (Object arg : args)
			line.append(' ').append(arg instanceof android.content.Context ? arg.getClass().getSimpleName() : arg);
		synchronized (calls)
		{
			calls.add(line.toString());
			Integer answer = answers.get(name);
			return answer != null ? answer : name.equals("native_isCompatible") ? 1 : 0;
		}
	}

	public static void answer(String name, int value)
	{
		synchronized (calls)
		{
			answers.put(name, value);
		}
	}

	public static List<String> calls()
	{
		synchronized (calls)
		{
			return new ArrayList<String>(calls);
		}
	}

	/**
	 * Forgets the calls and the set answers.
	 */
	public static void reset()
	{
		synchronized (calls)
		{
			calls.clear();
			answers.clear();
		}
	}
}
