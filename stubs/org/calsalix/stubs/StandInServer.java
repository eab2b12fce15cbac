/*
 * Stand-in for the servers CalsaLix talks to and that cannot be had here: the CalsaLix file
 * manager servlet (accounts, sessions, the user's files, feedback), the CalsaLix query servlet,
 * and NCBI Entrez (esearch.fcgi and query.fcgi?cmd=retrieve over the small record set in
 * stubs/records.txt). It is not the CalsaLix server. It listens on 127.0.0.1 at the port that
 * META-INF/bq.xml names, and answers the Entrez addresses when the client reaches them through
 * its <Proxy> setting. Start: StandInServer <data folder>.
 */
package org.calsalix.stubs;

import com.lorvetec.utils.FileUtilites;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.calsalix.bqutils.BQProtocol;
import org.calsalix.bqutils.BQUser;
import org.calsalix.bqutils.UrlUtils;
import org.calsalix.gui.BQFrame;
import org.calsalix.gui.ProgramManager;
import org.calsalix.query.Query;
import org.calsalix.query.QueryFactory;
import org.calsalix.query.QuerySubmitter;
import org.calsalix.query.QueryXmlConverter;

public class StandInServer {

	private final File dataFolder;
	private final int port;
	private final List records;
	private final Map sessions = new ConcurrentHashMap();
	private ServerSocket serverSocket;
	private Thread acceptor;

	public static void main(String[] args) throws Exception {
		StandInServer server = new StandInServer(new File(args.length > 0 ? args[0] : "standin-data"));
		server.start();
		System.out.println("Stand-in server listening on 127.0.0.1:" + server.port + ", data in " + server.dataFolder);
		Thread.currentThread().join();
	}

	/**
	 * Reads bq.xml through ProgramManager, which also points this process's Entrez requests at the
	 * proxy, i.e. at this server.
	 */
	public StandInServer(File dataFolder) throws Exception {
		this.dataFolder = dataFolder;
		this.port = new URL(new ProgramManager().getFileManagerServletAddress()).getPort();
		this.records = readRecords(new File("stubs/records.txt"));
	}

	public void start() throws Exception {
		new File(dataFolder, "users").mkdirs();
		new File(dataFolder, "accounts").mkdirs();
		serverSocket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
		acceptor = new Thread(new Runnable() {
			public void run() {
				try {
					while (true) {
						final Socket socket = serverSocket.accept();
						Thread worker = new Thread(new Runnable() {
							public void run() {
								handle(socket);
							}
						});
						worker.setDaemon(true);
						worker.start();
					}
				} catch (IOException ex) {
					// the server socket was closed
				}
			}
		});
		acceptor.setDaemon(true);
		acceptor.start();
		createDemoAccount();
	}

	/**
	 * Returns once the port is closed, which happens when the acceptor has left accept().
	 */
	public void stop() throws Exception {
		serverSocket.close();
		acceptor.join();
	}

	// HTTP

	private void handle(Socket socket) {
		try {
			DataInputStream in = new DataInputStream(socket.getInputStream());
			String requestLine = readLine(in);
			if (requestLine == null)
				return;
			int length = 0;
			for (String header = readLine(in); header != null && header.length() > 0; header = readLine(in)) {
				if (header.toLowerCase().startsWith("content-length:"))
					length = Integer.parseInt(header.substring(15).trim());
			}
			byte[] body = new byte[length];
			in.readFully(body);
			String target = requestLine.split(" ")[1];
			// a request in proxy form names the whole URL
			if (target.startsWith("http://"))
				target = target.substring(target.indexOf('/', 7));
			String path = target.indexOf('?') < 0 ? target : target.substring(0, target.indexOf('?'));
			String query = target.indexOf('?') < 0 ? "" : target.substring(target.indexOf('?') + 1);
			byte[] answer;
			if (path.endsWith("esearch.fcgi"))
				answer = eSearch(entrezParameters(query)).getBytes("UTF-8");
			else if (path.endsWith("query.fcgi"))
				answer = retrieve(entrezParameters(query)).getBytes("UTF-8");
			else if (path.indexOf("FileManagerServlet") >= 0)
				answer = fileMethod(path, query, body);
			else if (path.indexOf("SubmitQueryServlet") >= 0)
				answer = queryMethod(query, body);
			else
				answer = (BQProtocol.ERROR_MESSAGE_HEADER + "\nUnknown address " + path + "\n").getBytes("UTF-8");
			OutputStream out = socket.getOutputStream();
			out.write(("HTTP/1.1 200 OK\r\nContent-Length: " + answer.length + "\r\nConnection: close\r\n\r\n").getBytes("UTF-8"));
			out.write(answer);
			out.flush();
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			try {
				socket.close();
			} catch (IOException ex) {
			}
		}
	}

	private static String readLine(DataInputStream in) throws IOException {
		StringBuffer line = new StringBuffer();
		int c = in.read();
		while (c != -1 && c != '\n') {
			if (c != '\r')
				line.append((char) c);
			c = in.read();
		}
		return (c == -1 && line.length() == 0) ? null : line.toString();
	}

	// FILE MANAGER SERVLET

	private byte[] fileMethod(String path, String query, byte[] body) throws Exception {
		Hashtable params = query.equals("") ? new Hashtable() : UrlUtils.getAllParameters(query);
		String method = (String) params.get(BQProtocol.FILE_METHOD);
		String user = null;
		int session = path.indexOf(";jsessionid=");
		if (session >= 0)
			user = (String) sessions.get(path.substring(session + 12));
		if (method == null || method.equals(""))
			return text(BQProtocol.ERROR_MESSAGE_HEADER, "No file method given.");
		if (method.equals(BQProtocol.LOGIN) || method.equals(BQProtocol.CREATE_NEW_ACCOUNT))
			return account(method.equals(BQProtocol.LOGIN), body);
		if (method.equals(BQProtocol.SEND_FEEDBACK)) {
			FileWriter writer = new FileWriter(new File(dataFolder, "feedback.txt"), true);
			writer.write(new String(body, "UTF-8") + "\n\n");
			writer.close();
			return text(BQProtocol.SUCCESS);
		}
		if (user == null)
			return text(BQProtocol.ERROR_MESSAGE_HEADER, "Not logged in.");
		String folder = new File(new File(dataFolder, "users"), user).getPath();
		String file = folder + params.get(BQProtocol.FILE_PATH);
		String newFile = (String) params.get(BQProtocol.NEW_FILE);
		boolean done;
		if (method.equals(BQProtocol.LOGOUT)) {
			sessions.remove(path.substring(session + 12));
			done = true;
		} else if (method.equals(BQProtocol.UPDATE_FILE_LIST)) {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			ObjectOutputStream out = new ObjectOutputStream(bytes);
			out.writeObject(FileUtilites.retrieveFileList(folder));
			out.close();
			return bytes.toByteArray();
		} else if (method.equals(BQProtocol.OPEN_FILE)) {
			File f = new File(file);
			if (!f.isFile())
				return text(BQProtocol.ERROR_MESSAGE_HEADER + "file not found: " + params.get(BQProtocol.FILE_PATH));
			return Files.readAllBytes(f.toPath());
		} else if (method.equals(BQProtocol.CREATE_DIRECTORY)) {
			done = FileUtilites.createDirectory(file);
		} else if (method.equals(BQProtocol.SAVE_FILE)) {
			done = FileUtilites.saveFile(new ByteArrayInputStream(body), file);
		} else if (method.equals(BQProtocol.DELETE_FILE)) {
			done = FileUtilites.deleteFile(file);
		} else if (method.equals(BQProtocol.MOVE_FILE)) {
			done = FileUtilites.moveFile(file, folder + newFile);
		} else if (method.equals(BQProtocol.COPY_FILE)) {
			done = FileUtilites.copyFile(file, folder + newFile);
		} else if (method.equals(BQProtocol.RENAME_FILE)) {
			done = FileUtilites.renameFile(file, newFile);
		} else {
			return text(BQProtocol.ERROR_MESSAGE_HEADER, "Unknown file method " + method);
		}
		return text(done ? BQProtocol.SUCCESS : BQProtocol.FAILURE);
	}

	/**
	 * An account is kept as the serialized BQUser the client sent when it was created; a login
	 * succeeds when the client sends the same bytes, i.e. the same name and password.
	 */
	private byte[] account(boolean login, byte[] body) throws Exception {
		BQUser user = (BQUser) new ObjectInputStream(new ByteArrayInputStream(body)).readObject();
		File account = new File(new File(dataFolder, "accounts"), user.getUsername());
		if (login) {
			if (!account.isFile() || !Arrays.equals(Files.readAllBytes(account.toPath()), body))
				return text(BQProtocol.FAILURE);
		} else {
			if (account.exists() || !new File(new File(dataFolder, "users"), user.getUsername()).mkdir())
				return text(BQProtocol.FAILURE);
			Files.write(account.toPath(), body);
		}
		String id = UUID.randomUUID().toString().replace("-", "");
		sessions.put(id, user.getUsername());
		return text(BQProtocol.SUCCESS, id);
	}

	private void createDemoAccount() throws Exception {
		File folder = new File(new File(dataFolder, "users"), BQFrame.DEMO_USERNAME);
		if (folder.exists())
			return;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(bytes);
		out.writeObject(new BQUser(BQFrame.DEMO_USERNAME, BQFrame.DEMO_PASSWORD.toCharArray()));
		out.close();
		if (!BQProtocol.SUCCESS.equals(new String(account(false, bytes.toByteArray()), "UTF-8").split("\n")[0]))
			throw new IOException("Cannot create the demo account in " + folder);
		Query sample = QueryFactory.createQuery("NCBI PubMed");
		sample.setName("p53 in cancer");
		sample.addQueryLine().setQueryText("p53");
		sample.addQueryLine().setQueryText("cancer[ti]");
		sample.addQueryLine().setQueryText("#1 AND #2");
		sample.setSubmitLine(3);
		sample.getQueryDescriptor().setFilePath("/p53 in cancer.qry");
		QueryXmlConverter.writeQuery(sample, new File(folder, "p53 in cancer.qry"));
		StringWriter page = new StringWriter();
		BufferedReader results = sample.getQuerySubmitter().getQueryResults();
		for (int c = results.read(); c != -1; c = results.read())
			page.write(c);
		Files.write(new File(folder, "p53 in cancer results.html").toPath(), page.toString().getBytes("UTF-8"));
	}

	// QUERY SERVLET

	private byte[] queryMethod(String query, byte[] body) throws Exception {
		StringBuffer answer = new StringBuffer();
		try {
			String method = (String) UrlUtils.getAllParameters(query).get(BQProtocol.QUERY_METHOD);
			Query theQuery = QueryXmlConverter.readQuery(new ByteArrayInputStream(body));
			if (theQuery == null)
				throw new IOException(BQProtocol.INVALID_QUERY_OBJECT);
			QuerySubmitter submitter = theQuery.getQuerySubmitter();
			answer.append(BQProtocol.BEGIN_QUERYLINE_DATA + "\n");
			BufferedReader data = submitter.getQueryData();
			for (String line = data == null ? null : data.readLine(); line != null; line = data.readLine())
				answer.append(line + "\n");
			answer.append(BQProtocol.BEGIN_QUERYLINE_RESULTS + "\n");
			if (BQProtocol.GET_QUERY_RESULTS.equals(method)) {
				BufferedReader results = submitter.getQueryResults();
				for (int c = results == null ? -1 : results.read(); c != -1; c = results.read())
					answer.append((char) c);
			} else if (!BQProtocol.GET_QUERY_DATA.equals(method)) {
				throw new IOException(BQProtocol.QUERYPROTOCOL_ERROR);
			}
		} catch (Exception ex) {
			answer = new StringBuffer(BQProtocol.QUERY_ERROR + "\n" + ex.getMessage() + "\n");
		}
		return answer.toString().getBytes("UTF-8");
	}

	// ENTREZ

	private static Map entrezParameters(String query) throws Exception {
		Map params = new HashMap();
		String[] pairs = query.split("&");
		for (int i = 0; i < pairs.length; i++) {
			int eq = pairs[i].indexOf('=');
			if (eq > 0)
				params.put(pairs[i].substring(0, eq), URLDecoder.decode(pairs[i].substring(eq + 1), "UTF-8"));
		}
		return params;
	}

	private String eSearch(Map params) {
		List found = new TermSearch(recordsOf((String) params.get("db")), (String) params.get("term")).run();
		int min, max;
		try {
			// Each date must have all three year/month/day parts here, so a mindate of 2020 or
			// 2020/3 gets the ERROR answer, while NCBI esearch also accepts YYYY and YYYY/MM.
			min = date((String) params.get("mindate"), 0);
			max = date((String) params.get("maxdate"), 99999999);
		} catch (IllegalArgumentException ex) {
			return "<?xml version=\"1.0\"?>\n<!DOCTYPE eSearchResult>\n<eSearchResult><ERROR>Invalid date</ERROR></eSearchResult>\n";
		}
		List ids = new ArrayList();
		for (int i = 0; i < found.size(); i++) {
			int d = date((String) ((Map) found.get(i)).get("dp"), 0);
			if (d >= min && d <= max)
				ids.add(((Map) found.get(i)).get("id"));
		}
		StringBuffer xml = new StringBuffer("<?xml version=\"1.0\"?>\n<!DOCTYPE eSearchResult>\n<eSearchResult>");
		xml.append("<Count>" + ids.size() + "</Count>");
		// The IdList is written only when rettype is uilist, and RetMax and RetStart are never
		// written; NCBI esearch returns both along with the IdList by default and leaves the list
		// out only for rettype=count.
		if ("uilist".equals(params.get("rettype"))) {
			// retstart and retmax must both be present here, because a missing one makes parseInt
			// throw and the connection closes with no answer; NCBI esearch defaults them to 0 and
			// 20.
			int start = Integer.parseInt((String) params.get("retstart"));
			int end = Math.min(ids.size(), start + Integer.parseInt((String) params.get("retmax")));
			xml.append("<IdList>");
			for (int i = start; i < end; i++)
				xml.append("<Id>" + ids.get(i) + "</Id>");
			xml.append("</IdList>");
		}
		return xml.append("</eSearchResult>\n").toString();
	}

	/**
	 * "2020/3/15" as 20200315; a missing date gives the default, and any other form is refused.
	 */
	private static int date(String text, int missing) {
		if (text == null)
			return missing;
		String[] parts = text.split("/");
		if (parts.length != 3)
			throw new IllegalArgumentException(text);
		return Integer.parseInt(parts[0]) * 10000 + Integer.parseInt(parts[1]) * 100 + Integer.parseInt(parts[2]);
	}

	private String retrieve(Map params) {
		String format = (String) params.get("dopt");
		List ids = Arrays.asList(((String) params.get("list_uids")).split(","));
		int max = Integer.parseInt((String) params.get("dispmax"));
		List all = recordsOf((String) params.get("db"));
		StringBuffer page = new StringBuffer("<html><body>\n");
		int n = 0;
		for (int i = 0; i < all.size() && n < max; i++) {
			Map r = (Map) all.get(i);
			if (ids.contains(r.get("id")))
				page.append("<pre>" + render(++n, r, format) + "</pre>\n");
		}
		return page.append("</body></html>\n").toString();
	}

	private static String render(int n, Map r, String format) {
		String seq = field(r, "seq");
		if (format.equals("Abstract"))
			return n + ": " + field(r, "ta") + ". " + field(r, "dp") + ".\n\n<b>" + field(r, "ti") + "</b>\n\n"
					+ field(r, "au") + "\n\n" + field(r, "ab") + "\n\nPMID: " + field(r, "id");
		if (format.equals("Brief"))
			return n + ": " + field(r, "au").split(",")[0] + " et al. " + field(r, "ti") + ". PMID: " + field(r, "id");
		if (format.equals("FASTA")) {
			StringBuffer fasta = new StringBuffer(">" + field(r, "id") + " " + field(r, "ti") + " [" + field(r, "orgn") + "]");
			for (int i = 0; i < seq.length(); i += 70)
				fasta.append("\n" + seq.substring(i, Math.min(seq.length(), i + 70)));
			return fasta.toString();
		}
		if (format.equals("GenPept") || format.equals("GenBank")) {
			StringBuffer entry = new StringBuffer("LOCUS       " + field(r, "id") + "  " + seq.length()
					+ (format.equals("GenPept") ? " aa  " : " bp  ") + field(r, "dp") + "\nDEFINITION  " + field(r, "ti")
					+ "\nSOURCE      " + field(r, "orgn") + "\nORIGIN");
			// The position that starts each ORIGIN line is written with no padding, while GenBank
			// flat files right-align it in a fixed-width column.
			for (int i = 0; i < seq.length(); i += 10)
				entry.append((i % 60 == 0 ? "\n" + (i + 1) + " " : " ") + seq.substring(i, Math.min(seq.length(), i + 10)).toLowerCase());
			return entry.append("\n//").toString();
		}
		return "Unknown format: " + format;
	}

	private static String field(Map r, String key) {
		String value = (String) r.get(key);
		return value == null ? "" : value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private List recordsOf(String db) {
		List list = new ArrayList();
		for (int i = 0; i < records.size(); i++)
			if (((Map) records.get(i)).get("db").equals(db))
				list.add(records.get(i));
		return list;
	}

	/**
	 * Blocks of "key: value" lines, one record a block; lines starting with # are comments.
	 */
	private static List readRecords(File file) throws IOException {
		List list = new ArrayList();
		Map record = null;
		List lines = Files.readAllLines(file.toPath());
		for (int i = 0; i < lines.size(); i++) {
			String line = ((String) lines.get(i)).trim();
			if (line.startsWith("#"))
				continue;
			if (line.equals("")) {
				record = null;
			} else {
				if (record == null) {
					record = new HashMap();
					list.add(record);
				}
				record.put(line.substring(0, line.indexOf(':')), line.substring(line.indexOf(':') + 1).trim());
			}
		}
		return list;
	}

	private static byte[] text(String line) throws IOException {
		return (line + "\n").getBytes("UTF-8");
	}

	private static byte[] text(String line, String next) throws IOException {
		return (line + "\n" + next + "\n").getBytes("UTF-8");
	}

	/**
	 * Evaluates an Entrez term over records: case-insensitive words, a [field] tag limits a word
	 * to that field, AND, OR, NOT (NEAR as AND) from left to right, parentheses, and AND between
	 * two terms with no operator.
	 */
	static class TermSearch {
		private final List records;
		private final List tokens = new ArrayList();
		private int next = 0;

		TermSearch(List records, String term) {
			this.records = records;
			String[] parts = term.replace("(", " ( ").replace(")", " ) ").trim().split("\\s+");
			for (int i = 0; i < parts.length; i++)
				if (!parts[i].equals(""))
					tokens.add(parts[i]);
		}

		List run() {
			return tokens.isEmpty() ? new ArrayList() : expression();
		}

		private List expression() {
			List result = term();
			while (next < tokens.size() && !tokens.get(next).equals(")")) {
				String op = (String) tokens.get(next);
				if (op.equals("AND") || op.equals("OR") || op.equals("NOT") || op.equals("NEAR"))
					next++;
				else
					op = "AND";
				List right = term();
				List combined = new ArrayList();
				for (int i = 0; i < records.size(); i++) {
					Object r = records.get(i);
					boolean left = result.contains(r);
					boolean in = right.contains(r);
					if (op.equals("OR") ? (left || in) : op.equals("NOT") ? (left && !in) : (left && in))
						combined.add(r);
				}
				result = combined;
			}
			return result;
		}

		private List term() {
			String token = (String) tokens.get(next++);
			if (token.equals("(")) {
				List result = expression();
				next++; // the closing parenthesis
				return result;
			}
			String field = null;
			// The tag text, lowercased, is used directly as a record key, so only tags spelled
			// like the keys in records.txt (such as ti or au) find anything; PubMed also accepts
			// full tag names such as [Title].
			if (token.endsWith("]") && token.indexOf('[') > 0) {
				field = token.substring(token.indexOf('[') + 1, token.length() - 1).toLowerCase();
				token = token.substring(0, token.indexOf('['));
			}
			List words = words(token);
			List result = new ArrayList();
			for (int i = 0; i < records.size(); i++) {
				// An untagged word is matched only as a plain word in these six fields, with no
				// automatic term mapping to MeSH or other indexes as PubMed applies.
				Map r = (Map) records.get(i);
				String text = field != null ? (String) r.get(field)
						: r.get("ti") + " " + r.get("au") + " " + r.get("ta") + " " + r.get("dp") + " " + r.get("ab") + " " + r.get("orgn");
				if (text != null && words(text).containsAll(words))
					result.add(r);
			}
			return result;
		}

		private static List words(String text) {
			List words = new ArrayList(Arrays.asList(text.toLowerCase().split("[^a-z0-9]+")));
			words.remove("");
			return words;
		}
	}
}
