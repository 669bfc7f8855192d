/*
 * Static registry of CodeMatcher listeners. dispatch calls handle with the shared context on the
 * target of every matching listener, and returns -10 for a null event, -40 if none matched, and 0
 * otherwise.
 */
package unnamed;

public class Dispatcher {

	private static CodeMatcher[] listeners;
	private static int listenerCount = 0;

	public static int dispatch(InputEvent event, Object context) {

		if (event == null) {
			return -10;
		}

		int handled = 0;

		for (int i = 0; i < listenerCount; i++) {
			CodeMatcher listener;
			listener = listeners[i];
			if (listener.matches(event)) {
				handled++;
				listener.getTarget().handle(event, context);
			}
		}

		if (handled == 0) {
			return -40;
		}
		return 0;
	}

	public static boolean addListener(CodeMatcher listenerRule) {

		if (listenerRule == null) {
			return false;
		}

		if (listeners == null) {
			listeners = new CodeMatcher[20];
		}

		int sz = listenerCount;

		// Starts at 20 slots and grows by 10 when full; duplicate rules are kept and run twice.
		if (sz == listeners.length) {
			CodeMatcher[] grown = new CodeMatcher[sz + 10];
			System.arraycopy(listeners, 0, grown, 0, sz);
			listeners = grown;
		}

		listeners[sz] = listenerRule;
		listenerCount++;

		return true;
	}

}
