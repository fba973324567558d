package de.sollezo.dcestub;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

/**
 * STAND-IN for the Distinct Crypto Engine (DCE) signing server, which cannot be had here.
 * <p>
 * A small TCP server that speaks the engine's line-based protocol (a reply is the lines
 * "100|101|200 text", its data lines and an empty line) with real state: logon check,
 * the key entries of a PKCS12 keystore as certificates, selectcert, start with and without
 * PIN (the PIN must recover the selected key), the transitions
 * Initialized/Stopped -&gt; Running -&gt; Paused -&gt; Running -&gt; Stopped, and an event log
 * that grows with every state change. It signs nothing, so its document counts stay 0.
 * <p>
 * Arguments: port (0 for any free one), user, password, keystore, keystore password,
 * product (Autosigner or Autoverifier).
 */
public class DceEngineStub {

	static final String RUNNING = "1";
	static final String PAUSED = "2";
	static final String STOPPED = "3";
	static final String INITIALIZED = "4";
	static final String QC_STATEMENTS = "1.3.6.1.5.5.7.1.3";

	private final String user;
	private final String password;
	private final String product;
	private final KeyStore keyStore;
	private final Map<String, X509Certificate> certificates = new LinkedHashMap<String, X509Certificate>();
	private final ServerSocket serverSocket;
	private final List<String> events = new ArrayList<String>();
	private final List<Socket> clients = Collections.synchronizedList(new ArrayList<Socket>());

	private String status = INITIALIZED;
	private Date activeSince;
	private String selectedAlias;

	public DceEngineStub(int port, String user, String password, File keystore, String keystorePassword, String product) throws Exception {
		this.user = user;
		this.password = password;
		this.product = product;
		keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(keystore)) {
			keyStore.load(in, keystorePassword.toCharArray());
		}
		for (String alias : Collections.list(keyStore.aliases())) {
			if (keyStore.isKeyEntry(alias)) {
				certificates.put(alias, (X509Certificate) keyStore.getCertificate(alias));
			}
		}
		serverSocket = new ServerSocket(port);
	}

	public static void main(String[] args) throws Exception {
		if (args.length != 6) {
			System.err.println("usage: DceEngineStub port user password keystore keystore-password Autosigner|Autoverifier");
			System.exit(1);
		}
		DceEngineStub stub = new DceEngineStub(Integer.parseInt(args[0]), args[1], args[2], new File(args[3]), args[4], args[5]);
		System.out.println("DCE engine stand-in (" + args[5] + ") listening on port " + stub.getPort());
		stub.start();
		Thread.currentThread().join();
	}

	public int getPort() {
		return serverSocket.getLocalPort();
	}

	/** Accepts connections in a daemon thread. */
	public void start() {
		Thread acceptor = new Thread(new Runnable() {
			@Override
			public void run() {
				while (!serverSocket.isClosed()) {
					try {
						final Socket socket = serverSocket.accept();
						clients.add(socket);
						Thread t = new Thread(new Runnable() {
							@Override
							public void run() {
								serve(socket);
							}
						}, "dce-stub-client");
						t.setDaemon(true);
						t.start();
					} catch (IOException ex) {
						// closed
					}
				}
			}
		}, "dce-stub-acceptor");
		acceptor.setDaemon(true);
		acceptor.start();
	}

	public void close() throws IOException {
		serverSocket.close();
		synchronized (clients) {
			for (Socket s : clients) {
				s.close();
			}
		}
	}

	private void serve(Socket socket) {
		try (Socket s = socket) {
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
			OutputStream out = s.getOutputStream();
			send(out, Collections.singletonList("Welcome on Host " + InetAddress.getLoopbackAddress().getHostName() + " - DCE engine stand-in"));
			String loggedOnAs = null;
			boolean authenticated = false;
			String line;
			while ((line = in.readLine()) != null) {
				String[] cmd = line.trim().split("\\s+", 2);
				String verb = cmd[0].toLowerCase();
				String arg = cmd.length > 1 ? cmd[1].trim() : null;
				List<String> reply;
				if ("quit".equals(verb)) {
					send(out, Collections.singletonList("100 Bye"));
					return;
				} else if ("logon".equals(verb)) {
					loggedOnAs = arg;
					authenticated = false;
					reply = lines("100 Benutzer " + arg);
				} else if ("passwd".equals(verb)) {
					authenticated = user.equals(loggedOnAs) && password.equals(arg);
					if (authenticated) {
						reply = lines("100 Angemeldet");
					} else {
						event(3, 14, "Anmeldung fehlgeschlagen für Benutzer " + loggedOnAs);
						reply = lines("200 Benutzer oder Passwort falsch");
					}
				} else if (!authenticated) {
					reply = lines("200 Nicht angemeldet");
				} else {
					reply = command(verb, arg);
				}
				send(out, reply);
			}
		} catch (IOException ex) {
			// client went away
		}
	}

	private synchronized List<String> command(String verb, String arg) throws IOException {
		SimpleDateFormat df = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss");
		if ("status".equals(verb)) {
			return lines("100 OK", "Status\t" + status, "Description\t" + description(),
					"Active since\t" + (activeSince == null ? "" : df.format(activeSince)),
					"Documents total\t0", "Documents successful\t0", "Documents failed\t0");
		} else if ("version".equals(verb)) {
			return lines("100 OK", "Version\tDistinct Crypto Engine " + product + " 4.2");
		} else if ("appmode".equals(verb)) {
			return lines("100 OK", "Application mode Service");
		} else if ("eventcount".equals(verb)) {
			return lines("100 OK", "Count: " + events.size(), "First: " + (events.isEmpty() ? 0 : 1), "Last: " + events.size());
		} else if ("eventlog".equals(verb)) {
			List<String> res = lines("100 OK", "ID|Severity|Module|Date|File|Message");
			String[] range = arg == null ? new String[0] : arg.split("\\s+");
			if (range.length != 2) {
				return lines("200 eventlog erwartet zwei Event-IDs");
			}
			int from = Math.max(1, Integer.parseInt(range[0]));
			int to = Math.min(events.size(), Integer.parseInt(range[1]));
			for (int id = from; id <= to; id++) {
				res.add(events.get(id - 1));
			}
			res.add("EVENT-LOG-END");
			return res;
		} else if ("getcerts".equals(verb)) {
			return certificateList(certificates.keySet(), df);
		} else if ("signercert".equals(verb)) {
			return certificateList(selectedAlias == null ? Collections.<String>emptyList() : Collections.singletonList(selectedAlias), df);
		} else if ("selectcert".equals(verb)) {
			if (RUNNING.equals(status) || PAUSED.equals(status)) {
				return lines("200 Zertifikatsauswahl nur im gestoppten Zustand");
			}
			for (String alias : certificates.keySet()) {
				X509Certificate cert = certificates.get(alias);
				if (fingerprint(cert).equalsIgnoreCase(arg) || serial(cert).equalsIgnoreCase(arg)) {
					selectedAlias = alias;
					event(1, 8, "Zertifikat ausgewählt: " + cert.getSubjectX500Principal().getName());
					return lines("100 Zertifikat ausgewählt");
				}
			}
			return lines("200 Zertifikat nicht gefunden");
		} else if ("start".equals(verb)) {
			if (!STOPPED.equals(status) && !INITIALIZED.equals(status)) {
				return lines("200 Start im Zustand " + description() + " nicht möglich");
			}
			if (!"Autoverifier".equalsIgnoreCase(product)) {
				if (selectedAlias == null) {
					return lines("200 Kein Zertifikat ausgewählt");
				}
				if (arg != null && !pinRecoversKey(arg)) {
					event(3, 1, "PIN falsch für Zertifikat " + selectedAlias);
					return lines("200 PIN falsch");
				}
			}
			return change(RUNNING, "Engine gestartet");
		} else if ("stop".equals(verb)) {
			return RUNNING.equals(status) || PAUSED.equals(status) ? change(STOPPED, "Engine gestoppt") : refused();
		} else if ("pause".equals(verb)) {
			return RUNNING.equals(status) ? change(PAUSED, "Engine pausiert") : refused();
		} else if ("resume".equals(verb)) {
			return PAUSED.equals(status) ? change(RUNNING, "Engine fortgesetzt") : refused();
		}
		return lines("200 Unbekanntes Kommando " + verb);
	}

	private List<String> refused() {
		return lines("200 Nicht möglich im Zustand " + description());
	}

	private List<String> change(String newStatus, String message) {
		if (RUNNING.equals(newStatus) && !PAUSED.equals(status)) {
			activeSince = new Date();
		}
		status = newStatus;
		event(1, 8, message);
		return lines("100 " + message);
	}

	private boolean pinRecoversKey(String pin) {
		try {
			return keyStore.getKey(selectedAlias, pin.toCharArray()) != null;
		} catch (Exception ex) {
			return false;
		}
	}

	private synchronized void event(int severity, int module, String message) {
		String date = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss").format(new Date());
		events.add((events.size() + 1) + "|" + severity + "|" + module + "|" + date + "||" + message);
	}

	private String description() {
		if (RUNNING.equals(status)) {
			return "Running";
		} else if (PAUSED.equals(status)) {
			return "Paused";
		} else if (STOPPED.equals(status)) {
			return "Stopped";
		}
		return "Initialized";
	}

	private List<String> certificateList(Collection<String> aliases, SimpleDateFormat df) throws IOException {
		List<String> res = lines("100 OK", "Serial|Fingerprint|Subject|Email|Organization|Issuer|Keyusage|NotBefore|NotAfter|Qualified");
		for (String alias : aliases) {
			X509Certificate cert = certificates.get(alias);
			res.add(serial(cert) + "|" + fingerprint(cert) + "|" + cert.getSubjectX500Principal().getName() + "|" + email(cert)
					+ "|" + organization(cert) + "|" + cert.getIssuerX500Principal().getName() + "|" + keyUsage(cert)
					+ "|" + df.format(cert.getNotBefore()) + "|" + df.format(cert.getNotAfter())
					+ "|" + (cert.getExtensionValue(QC_STATEMENTS) != null ? "1" : "0"));
		}
		res.add("CERTIFICATE-LIST-END");
		return res;
	}

	static String serial(X509Certificate cert) {
		return cert.getSerialNumber().toString(16).toUpperCase();
	}

	static String fingerprint(X509Certificate cert) throws IOException {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("SHA-1").digest(cert.getEncoded())) {
				sb.append(String.format("%02X", b));
			}
			return sb.toString();
		} catch (Exception ex) {
			throw new IOException(ex);
		}
	}

	static String email(X509Certificate cert) throws IOException {
		try {
			if (cert.getSubjectAlternativeNames() != null) {
				for (List<?> san : cert.getSubjectAlternativeNames()) {
					if (Integer.valueOf(1).equals(san.get(0))) {
						return String.valueOf(san.get(1));
					}
				}
			}
			return "";
		} catch (Exception ex) {
			throw new IOException(ex);
		}
	}

	static String organization(X509Certificate cert) throws IOException {
		try {
			for (Rdn rdn : new LdapName(cert.getSubjectX500Principal().getName()).getRdns()) {
				if ("O".equalsIgnoreCase(rdn.getType())) {
					return String.valueOf(rdn.getValue());
				}
			}
			return "";
		} catch (Exception ex) {
			throw new IOException(ex);
		}
	}

	/** The X.509 key usage bits as the engine sends them: digitalSignature 0x80 ... decipherOnly 0x100. */
	static int keyUsage(X509Certificate cert) {
		boolean[] ku = cert.getKeyUsage();
		int res = 0;
		for (int i = 0; ku != null && i < ku.length && i < 9; i++) {
			if (ku[i]) {
				res |= i == 8 ? 0x100 : 0x80 >> i;
			}
		}
		return res;
	}

	private static List<String> lines(String... lines) {
		List<String> res = new ArrayList<String>();
		Collections.addAll(res, lines);
		return res;
	}

	private static void send(OutputStream out, List<String> reply) throws IOException {
		StringBuilder sb = new StringBuilder();
		for (String l : reply) {
			sb.append(l).append("\r\n");
		}
		sb.append("\r\n");
		out.write(sb.toString().getBytes(StandardCharsets.ISO_8859_1));
		out.flush();
	}
}
