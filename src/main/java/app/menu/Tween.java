package app.menu;

public final class Tween {

	// Linear motion: the value moves from "from" to "to" while elapsed runs from 0 to duration.
	// For example, 0 to 176 over 1000 ms gives 88 at 500 ms.
	public static int interpolate(int from, int to, long elapsed, int duration) {
		return from + (int) ((to - from) * elapsed / duration);
	}
}
