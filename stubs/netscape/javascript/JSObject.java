package netscape.javascript;

import java.applet.Applet;
import java.util.*;

/**
 * Stand-in for the Java Plug-in's JSObject; host.Page sets the window
 */
public class JSObject {
	public static JSObject window;
	private final Map<String, Object> members = new HashMap<>();

	public static JSObject getWindow(Applet applet) {
		return window;
	}

	/**
	 * Returns null without running the script, unlike the Plug-in's JSObject, which evaluates it.
	 */
	public Object eval(String script) {
		return null;
	}

	public Object getMember(String name) {
		return members.get(name);
	}

	public void setMember(String name, Object value) {
		members.put(name, value);
	}
}
