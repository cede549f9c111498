/*
 * Stand-in for the reader's content server, which can't be had here: a small HTTP server on this
 * machine. It builds the Atom feed of the packages (.nupkg zips) in its folder, the latest version
 * of each id whose id holds the search term, reading id, version and texts from each package's
 * .mspec; it serves those packages with a Content-Length, and the files under its folder (images,
 * pages); and it records the registration and form requests it gets, so they can be seen.
 *
 * Run: java contentserver.ContentServer FOLDER [PORT]
 */
package contentserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Serves a folder over HTTP on the loopback address, routing each request by path prefix in one
 * handler. Requests under /api/v2/ get an Atom feed built from the .nupkg zips in the packages
 * subfolder, keeping for each id that contains the searchTerm, ignoring case, the entry with the
 * highest dotted numeric version read from the package's top-level .mspec. Requests under /gcm/ or
 * /record are appended to the shared synchronized requests list and answered with OK. Any other
 * path is served as a file only if it resolves inside the folder, otherwise 404, and any exception
 * becomes a 500 carrying the exception text.
 */
public class ContentServer {
	public static final int DEFAULT_PORT = 8765;
	private static final Pattern SEARCH = Pattern.compile("searchTerm='([^']*)'");
	private final File m_folder;
	private final HttpServer m_server;
	/** The registration and form requests received, oldest first: "METHOD path?query body". */
	public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

	public ContentServer(File folder, int port) throws IOException {
		m_folder = folder;
		m_server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		m_server.createContext("/", this::handle);
	}

	public void start() {
		m_server.start();
	}

	public void stop() {
		m_server.stop(0);
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			String sPath = ex.getRequestURI().getPath();
			String sQuery = ex.getRequestURI().getRawQuery();
			if (sPath.startsWith("/api/v2/")) {
				Matcher m = SEARCH.matcher(URLDecoder.decode(sQuery == null ? "" : sQuery, "UTF-8"));
				send(ex, 200, "application/atom+xml", feed(m.find() ? m.group(1) : "").getBytes("UTF-8"));
			}
			else if (sPath.startsWith("/gcm/") || sPath.startsWith("/record")) {
				String sBody = new String(readAll(ex.getRequestBody()), "UTF-8");
				requests.add(ex.getRequestMethod() + " " + sPath + (sQuery == null ? "" : "?" + sQuery) + (sBody.isEmpty() ? "" : " " + sBody));
				send(ex, 200, "text/plain", "OK".getBytes("UTF-8"));
			}
			else {
				File f = new File(m_folder, sPath).getCanonicalFile();
				if (!f.getPath().startsWith(m_folder.getCanonicalPath() + File.separator) || !f.isFile()) {
					send(ex, 404, "text/plain", "Not found".getBytes("UTF-8"));
				}
				else {
					send(ex, 200, Files.probeContentType(f.toPath()), Files.readAllBytes(f.toPath()));
				}
			}
		}
		catch (Exception e) {
			send(ex, 500, "text/plain", String.valueOf(e).getBytes("UTF-8"));
		}
	}

	/** The Atom feed of the latest version of each package whose id holds the term. */
	String feed(String sTerm) throws IOException {
		Map<String, Map<String, String>> latest = new TreeMap<String, Map<String, String>>();
		File[] files = new File(m_folder, "packages").listFiles();
		for (File f : files == null ? new File[0] : files) {
			if (!f.getName().endsWith(".nupkg")) continue;
			Map<String, String> spec = readMspec(f);
			String sId = spec.get("id");
			if (sId == null || !sId.toLowerCase().contains(sTerm.toLowerCase())) continue;
			Map<String, String> old = latest.get(sId);
			if (old == null || compareVersions(spec.get("version"), old.get("version")) > 0) {
				latest.put(sId, spec);
			}
		}
		SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		fmt.setTimeZone(TimeZone.getTimeZone("UTC"));
		String sBase = "http://localhost:" + m_server.getAddress().getPort();
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
				+ "<feed xmlns=\"http://www.w3.org/2005/Atom\" xmlns:d=\"http://schemas.microsoft.com/ado/2007/08/dataservices\""
				+ " xmlns:m=\"http://schemas.microsoft.com/ado/2007/08/dataservices/metadata\">\n<title type=\"text\">Search</title>\n");
		for (Map<String, String> spec : latest.values()) {
			File f = new File(spec.get("file"));
			String sCreated = fmt.format(new Date(f.lastModified()));
			sb.append("<entry>\n<title type=\"text\">").append(esc(spec.get("id"))).append("</title>\n")
				.append("<updated>").append(sCreated).append("</updated>\n")
				.append("<content type=\"application/zip\" src=\"").append(sBase).append("/packages/").append(esc(f.getName())).append("\"/>\n")
				.append("<m:properties>\n<d:Version>").append(esc(spec.get("version"))).append("</d:Version>\n")
				.append("<d:Description>").append(esc(spec.getOrDefault("description", ""))).append("</d:Description>\n")
				.append("<d:ReleaseNotes>").append(esc(spec.getOrDefault("releaseNotes", ""))).append("</d:ReleaseNotes>\n")
				.append("<d:Created>").append(sCreated).append("</d:Created>\n")
				.append("<d:PackageSize>").append(f.length()).append("</d:PackageSize>\n")
				.append("<d:IsLatestVersion>true</d:IsLatestVersion>\n<d:IsPrerelease>false</d:IsPrerelease>\n")
				.append("</m:properties>\n</entry>\n");
		}
		return sb.append("</feed>\n").toString();
	}

	/** The elements of the package's .mspec metadata, by name, and "file" for its path. */
	private static Map<String, String> readMspec(File f) throws IOException {
		Map<String, String> spec = new TreeMap<String, String>();
		spec.put("file", f.getPath());
		ZipFile zip = new ZipFile(f);
		try {
			for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements();) {
				ZipEntry entry = e.nextElement();
				if (!entry.getName().endsWith(".mspec") || entry.getName().contains("/")) continue;
				String sXml = new String(readAll(zip.getInputStream(entry)), "UTF-8");
				Matcher m = Pattern.compile("<(\\w+)>([^<]*)</\\1>").matcher(sXml);
				while (m.find()) {
					spec.put(m.group(1), m.group(2).trim());
				}
				break;
			}
		}
		finally {
			zip.close();
		}
		return spec;
	}

	static int compareVersions(String a, String b) {
		String[] pa = a.split("\\."), pb = b.split("\\.");
		for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
			int ia = i < pa.length ? Integer.parseInt(pa[i]) : 0;
			int ib = i < pb.length ? Integer.parseInt(pb[i]) : 0;
			if (ia != ib) return Integer.compare(ia, ib);
		}
		return 0;
	}

	private static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static byte[] readAll(InputStream is) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int iRead;
		while ((iRead = is.read(buffer)) > 0) {
			bos.write(buffer, 0, iRead);
		}
		return bos.toByteArray();
	}

	private static void send(HttpExchange ex, int iStatus, String sType, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", sType == null ? "application/octet-stream" : sType);
		ex.sendResponseHeaders(iStatus, body.length);
		OutputStream os = ex.getResponseBody();
		os.write(body);
		os.close();
	}

	public static void main(String[] args) throws IOException {
		ContentServer server = new ContentServer(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : DEFAULT_PORT);
		server.start();
		System.out.println("Content server on port " + server.m_server.getAddress().getPort() + ", folder " + args[0]);
	}
}
