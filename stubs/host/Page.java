package host;

import com.zalnelin.applet.infor.signature.signing.online.SignOnline;

import java.applet.AppletStub;
import java.io.FileInputStream;
import java.lang.reflect.Proxy;
import java.util.*;
import java.util.regex.*;

import netscape.javascript.JSObject;

/**
 * Stand-in for the e-tax page in a browser that loads SignOnline with the Java Plug-in
 */
public class Page extends JSObject {
	public final SignOnline applet = new SignOnline();
	private final Map<String, JSObject> fields = new HashMap<>();
	public String submitted;

	public Page(Properties properties) {
		for (String name : new String[] { "hashValue", "pincode", "id_ctu", "signature", "notSign" }) {
			if (properties.containsKey(name)) {
				fields.put(name, new JSObject());
				fields.get(name).setMember("value", properties.getProperty(name));
			}
		}
	}

	public static Page open(Properties properties) {
		Page page = new Page(properties);
		// Every AppletStub method answers by looking its first argument up in the properties,
		// unlike the Plug-in's stub.
		page.applet.setStub((AppletStub) Proxy.newProxyInstance(null, new Class<?>[] { AppletStub.class },
				(stub, method, args) -> properties.getProperty((String) args[0])));
		window = page;
		page.applet.init();
		page.applet.start();
		return page;
	}

	public String value(String field) {
		return (String) fields.get(field).getMember("value");
	}

	/**
	 * Recognises three script shapes and runs none, unlike a browser page, which executes any
	 * script.
	 */
	public Object eval(String script) {
		Matcher field = Pattern.compile("document.getElementById\\('(\\w+)'\\)").matcher(script);
		Matcher finish = Pattern.compile("document.finishSignFrom.dse_nextEventName.value='(\\w*)';"
				+ "\\$\\('#finishSignFrom'\\).submit\\(\\);").matcher(script);
		if (field.matches()) {
			return fields.get(field.group(1));
		} else if (finish.matches()) {
			submitted = "finishSignFrom " + finish.group(1);
		} else if (script.equals("document.forms[0].submit()")) {
			submitted = "forms[0]";
		}
		return null;
	}

	public static void main(String[] args) throws Exception {
		Properties properties = new Properties();
		properties.load(new FileInputStream(args[0]));
		Page page = open(properties);
		System.out.println("signature=" + page.value("signature") + "\nnotSign=" + page.value("notSign")
				+ "\nsubmitted=" + page.submitted);
		System.exit(0);
	}
}
