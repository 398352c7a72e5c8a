// Stand-in for the call-list service that received faxes are forwarded to: its XML-RPC calls on 127.0.0.1.
package calllist;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.XmlRpcHandler;
import org.apache.xmlrpc.XmlRpcRequest;
import org.apache.xmlrpc.server.XmlRpcHandlerMapping;
import org.apache.xmlrpc.server.XmlRpcNoSuchHandlerException;
import org.apache.xmlrpc.webserver.WebServer;

/**
 * Keeps the entries (number_entry), their fax pages (insert_FaxPage) and page counts
 * (update_FaxPageCount) it is sent, and prints one line for each call.
 */
public class CallListService implements XmlRpcHandlerMapping {

	private final AtomicInteger lastCallId = new AtomicInteger();
	private final Map<String, List<Object>> entries = new ConcurrentHashMap<>();
	private final Map<String, Map<Integer, byte[]>> faxPages = new ConcurrentHashMap<>();
	private final Map<String, Integer> faxPageCounts = new ConcurrentHashMap<>();

	/** Serves on 127.0.0.1 at the port given as the only argument. */
	public static void main(String[] args) throws IOException {
		start(Integer.parseInt(args[0]));
	}

	public static WebServer start(int port) throws IOException {
		WebServer webServer = new WebServer(port, InetAddress.getLoopbackAddress());
		webServer.getXmlRpcServer().setHandlerMapping(new CallListService());
		webServer.start();
		System.out.println("Call-list service listening on http://127.0.0.1:" + webServer.getPort() + "/api/xmlrpc-server/calllistxmlrpc.php");
		return webServer;
	}

	@Override
	public XmlRpcHandler getHandler(String method) throws XmlRpcNoSuchHandlerException {
		switch (method) {
			case "number_entry":
				return this::numberEntry;
			case "insert_FaxPage":
				return this::insertFaxPage;
			case "update_FaxPageCount":
				return this::updateFaxPageCount;
			default:
				throw new XmlRpcNoSuchHandlerException("No such method: " + method);
		}
	}

	private Object numberEntry(XmlRpcRequest request) {
		List<Object> entry = new ArrayList<>();
		for (int i = 0; i < request.getParameterCount(); i++) {
			entry.add(request.getParameter(i));
		}
		String callId = String.valueOf(lastCallId.incrementAndGet());
		entries.put(callId, entry);
		System.out.println("call-list: number_entry(" + joined(entry) + ") -> callID " + callId);
		return answer(callId, "entry", joined(entry));
	}

	private Object insertFaxPage(XmlRpcRequest request) throws XmlRpcException {
		String callId = knownCallId(request);
		int page = Integer.parseInt((String) request.getParameter(1));
		byte[] content = Base64.getMimeDecoder().decode((String) request.getParameter(2));
		faxPages.computeIfAbsent(callId, id -> new ConcurrentHashMap<>()).put(page, content);
		System.out.println("call-list: insert_FaxPage(" + callId + ", " + page + ", " + content.length + " bytes, " + request.getParameter(3) + ")");
		return answer(callId, "pages", faxPages.get(callId).size());
	}

	private Object updateFaxPageCount(XmlRpcRequest request) throws XmlRpcException {
		String callId = knownCallId(request);
		int pageCount = Integer.parseInt((String) request.getParameter(1));
		faxPageCounts.put(callId, pageCount);
		System.out.println("call-list: update_FaxPageCount(" + callId + ", " + pageCount + ", " + request.getParameter(2) + ")");
		return answer(callId, "pageCount", pageCount);
	}

	private String knownCallId(XmlRpcRequest request) throws XmlRpcException {
		String callId = (String) request.getParameter(0);
		if (!entries.containsKey(callId)) {
			throw new XmlRpcException("Unknown callID " + callId);
		}
		return callId;
	}

	private static Map<String, Object> answer(String callId, String key, Object value) {
		Map<String, Object> answer = new HashMap<>();
		answer.put("callID", callId);
		answer.put(key, value);
		return answer;
	}

	private static String joined(List<Object> values) {
		return values.toString().substring(1, values.toString().length() - 1);
	}
}
