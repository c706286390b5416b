/*
 * STAND-IN, NOT THE REAL PORTAL. A plain stand-in for the reserved area of the Agenzia Entrate
 * portal, written from what uty.Connettore sends and reads, so that its jobs run on this machine.
 * JDK only (com.sun.net.httpserver). Every page is computed from the request and from the data
 * file (stubs/portale.txt): users, delegators, cadastre, tax drawer, notices and receipts.
 * Password changes and downloads change the data in memory for as long as it runs.
 *
 * Alone:     java stubs/portale/PortaleSimulato.java PORT DATAFILE
 * In tests:  new PortaleSimulato(Paths.get("stubs/portale.txt")).avvia(0) gives the port.
 */
package portale;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class PortaleSimulato implements HttpHandler {

	static final String	HTML		= "text/html; charset=ISO-8859-1";
	static final String	SERVLET		= "/ConsultazioneCassetto/CassettoFiscaleServlet?Ric=";

	/** A user's session, opened by the login and ended by CloseSessions. */
	static class Sessione {
		String[]	utente;
		String		delegante	= "";
		boolean		pinCatasto;
		String		tipoPersona	= "F";
		String		tipoCatasto	= "T";
		String		cassetto;		// tax code open in the tax drawer, null when closed

		String soggetto() { return delegante.isEmpty() ? utente[1] : delegante; }
	}

	private final List<String[]>		dati		= new ArrayList<>();
	private final Map<String, Sessione>	sessioni	= new HashMap<>();
	private HttpServer					server;

	public PortaleSimulato(Path file) throws IOException
	{
		for (String riga : Files.readAllLines(file, StandardCharsets.UTF_8)) {
			if (!riga.isBlank() && !riga.startsWith("#")) dati.add(riga.split("\\|", -1));
		}
	}

	public static void main(String[] args) throws IOException
	{
		int porta = new PortaleSimulato(Paths.get(args[1])).avvia(Integer.parseInt(args[0]));
		System.out.println("Portale simulato su http://127.0.0.1:" + porta);
	}

	public int avvia(int porta) throws IOException
	{
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", porta), 0);
		server.createContext("/", this);
		server.start();
		return server.getAddress().getPort();
	}

	public void ferma()
	{
		server.stop(0);
	}

	/** The records of a kind whose first fields equal the given keys. */
	private List<String[]> righe(String tipo, String... chiavi)
	{
		List<String[]> trovate = new ArrayList<>();
		for (String[] r : dati) {
			boolean ok = r[0].equals(tipo);
			for (int i = 0; ok && i < chiavi.length; i++) ok = r.length > i + 1 && r[i + 1].equals(chiavi[i]);
			if (ok) trovate.add(r);
		}
		return trovate;
	}

	private String[] uno(String tipo, String... chiavi)
	{
		List<String[]> trovate = righe(tipo, chiavi);
		return trovate.isEmpty() ? null : trovate.get(0);
	}

	/****************************************************************
	 * Smistamento delle richieste per percorso                     *
	 ****************************************************************/
	@Override
	public void handle(HttpExchange ex) throws IOException
	{
		try {
			String percorso = ex.getRequestURI().getPath();
			Map<String, String> p = parametri(ex);
			Sessione se = sessione(ex);
			if (percorso.endsWith(".css")) {
				rispondi(ex, 200, "text/css", ("@CHARSET \"ISO-8859-1\";\n/* " + percorso + " */\nbody { font-family: Arial, sans-serif; }\n").getBytes(StandardCharsets.ISO_8859_1));
			}
			else if (percorso.equals("/Servizi/j_security_check")) accesso(ex, p);
			else if (se == null) pagina(ex, 403, "Sessione non valida", "<p>Eseguire l'accesso.</p>");
			else if (percorso.equals("/Servizi/CloseSessions")) {
				sessioni.values().remove(se);
				pagina(ex, 200, "Uscita", "<p>Sessione chiusa.</p>");
			}
			else if (percorso.startsWith("/Servizi/Utente/")) utenza(ex, percorso, p, se);
			else if (percorso.equals("/Servizi/Messaggi.jsp")) messaggi(ex, se);
			else if (percorso.startsWith("/territorio/Visure/")) catasto(ex, percorso.substring(19), p, se);
			else if (percorso.equals("/Servizi/RegAccessiExt") || percorso.equals("/Cassetto/CassettoServlet")) accessocassetto(ex, p, se);
			else if (percorso.equals("/ConsultazioneCassetto/CassettoFiscaleServlet")) cassetto(ex, p, se);
			else if (percorso.startsWith("/Servizi/Preavvisi/")) avvisi(ex, p, se);
			else if (percorso.equals("/Ricevute/Servizio/ricevute.do")) ricevute(ex, se);
			else pagina(ex, 404, "Pagina non trovata", esc(percorso));
		}
		catch (RuntimeException e) {
			pagina(ex, 500, "Errore", esc(e.toString()));
		}
	}

	/****************************************************************
	 * Accesso, deleganti, cambio password, messaggi                *
	 ****************************************************************/
	private void accesso(HttpExchange ex, Map<String, String> p) throws IOException
	{
		String[] utente = uno("utente", p.getOrDefault("j_username", ""));
		if (utente == null || !utente[2].equals(p.get("j_password"))) {
			pagina(ex, 200, "Accesso", "<div class=\"errore_txt\">Nome utente o password errati.</div>");
			return;
		}
		Sessione se = new Sessione();
		se.utente = utente;
		String token = UUID.randomUUID().toString();
		sessioni.put(token, se);
		ex.getResponseHeaders().add("Set-Cookie", "LtpaToken2=" + token + "; Path=/");
		redirigi(ex, righe("delegante", utente[1]).isEmpty() ? "/Servizi/Messaggi.jsp" : "/Servizi/Utente/SceltaProfilo/CreaListaDeleganti1.do");
	}

	private void utenza(HttpExchange ex, String percorso, Map<String, String> p, Sessione se) throws IOException
	{
		String codice = se.utente[1];
		if (percorso.endsWith("/CreaListaDeleganti1.do")) {
			StringBuilder sb = new StringBuilder("<form id=\"deleganti\" name=\"deleganti\" method=\"post\" action=\"AssociazioneProfilo1.do\"><select name=\"sceltaDelegante\"><option value=\"\"></option>");
			sb.append(opzione(codice, codice));
			for (String[] d : righe("delegante", codice)) sb.append(opzione(d[2], d[3]));
			pagina(ex, 200, "Scelta utenza di lavoro", sb.append("</select></form>").toString());
		}
		else if (percorso.endsWith("/AssociazioneProfilo1.do")) {
			String scelta = p.getOrDefault("sceltaDelegante", "");
			if (scelta.equals(codice) || uno("delegante", codice, scelta) != null) {
				se.delegante = scelta;
				pagina(ex, 200, "Utenza di lavoro", "<p>Stai operando per conto di <strong>" + esc(scelta) + "</strong></p>");
			}
			else pagina(ex, 200, "Utenza di lavoro", "<p>Utenza di lavoro non consentita.</p>");
		}
		else if (percorso.endsWith("/CambioPassword.do")) {
			String nuova = p.getOrDefault("newpw", "");
			List<String> errori = new ArrayList<>();
			if (!se.utente[2].equals(p.get("oldpw")))	errori.add("La password attuale non &egrave; corretta.");
			if (!nuova.equals(p.get("newpwf")))			errori.add("Le due nuove password non coincidono.");
			if (nuova.length() < 8)						errori.add("La nuova password deve avere almeno 8 caratteri.");
			if (nuova.equals(p.get("oldpw")))			errori.add("La nuova password deve essere diversa da quella attuale.");
			if (errori.isEmpty()) {
				se.utente[2] = nuova;
				pagina(ex, 200, "Cambio password", "<p><strong>Cambio password effettuato con successo.</strong></p>");
			}
			else pagina(ex, 200, "Cambio password", "<div class=\"errore_txt\"><ul><li>" + String.join("</li><li>", errori) + "</li></ul></div>");
		}
		else pagina(ex, 404, "Pagina non trovata", esc(percorso));
	}

	private void messaggi(HttpExchange ex, Sessione se) throws IOException
	{
		String soggetto = se.soggetto();
		long giorni = ChronoUnit.DAYS.between(LocalDate.now(), LocalDate.parse(se.utente[4], DateTimeFormatter.ofPattern("dd/MM/yyyy")));
		StringBuilder sb = new StringBuilder("<ul>");
		if (giorni > 0) sb.append("<li><strong>Scadenza password fra " + giorni + " giorni</strong></li>");
		sb.append("<li><strong>Ambiente di sicurezza disponibile con scadenza il " + se.utente[3] + "</strong></li>");
		sb.append("<li><a href=\"/Servizi/AvvisiReg/ListaAvvisiReg.do?tipoDoc=ARI\">Avvisi regolari: " + righe("avviso", soggetto, "ARI").size() + "</a></li>");
		sb.append("<li><a href=\"/Servizi/Preavvisi/ListaPreavvisi.do?tipoDoc=PTI\">Avvisi irregolari: " + righe("avviso", soggetto, "PTI").size() + "</a></li>");
		sb.append("<li><a href=\"/Ricevute/Dispatcher?type=I&amp;func=RNL\">Ricevute: " + righe("ricevuta", soggetto).size() + "</a></li></ul>");
		pagina(ex, 200, "Messaggi", sb.toString());
	}

	/****************************************************************
	 * Catasto: PIN, province, comuni, soggetti, immobili           *
	 ****************************************************************/
	private void catasto(HttpExchange ex, String pagina, Map<String, String> p, Sessione se) throws IOException
	{
		if (pagina.equals("VerificaPin.do")) {
			se.pinCatasto = se.utente[5].equals(p.get("pincode"));
			if (se.pinCatasto) pagina(ex, 200, "Visure catastali", "<p>PIN verificato.</p>");
			else pagina(ex, 200, "Visure catastali", "<div class=\"errore_txt\">Il PIN inserito non corrisponde a quello dell'utente.</div>");
			return;
		}
		if (!se.pinCatasto) {
			pagina(ex, 200, "Visure catastali", "<form method=\"post\" action=\"VerificaPin.do\"><input name=\"pincode\"></form>");
			return;
		}
		StringBuilder sb = new StringBuilder();
		switch (pagina) {
			case "NuovaRicerca.do":
				sb.append("<form method=\"post\" action=\"provincia.do\"><select name=\"provincia\"><option value=\"--\">--Selezionare--</option><option value=\"IT, NAZIONALE\">NAZIONALE</option>");
				for (String[] r : righe("provincia")) sb.append(opzione(r[1] + " " + r[2], r[2]));
				sb.append("</select></form>");
				break;
			case "provincia.do":
				se.tipoPersona = p.getOrDefault("tipoPersona", "F");
				sb.append("<form method=\"post\" action=\"pfCodFisc.do\"><select name=\"comune\"><option value=\"--\">--Selezionare--</option>");
				String sigla = p.getOrDefault("provincia", "").substring(0, 2);
				for (String[] r : righe("comune", sigla)) sb.append(opzione(r[2] + "    " + r[3], r[3]));
				sb.append("</select><input name=\"codFisc\"></form>");
				break;
			case "pfCodFisc.do":
				se.tipoCatasto = p.getOrDefault("tipoCatasto", "T");
				List<String[]> soggetti = new ArrayList<>();
				for (String[] r : righe("soggetto")) {
					if (r[2].equals(p.get("codFisc")) && r[3].equals(se.tipoPersona)) soggetti.add(riga(r[1], Arrays.copyOfRange(r, 4, r.length)));
				}
				sb.append(tabella("omonimi", "soggetti " + se.tipoPersona, soggetti));
				break;
			case "ElencoProvincieImmobili.do":
				Set<String> comuni = new LinkedHashSet<>();
				for (String[] r : righe("immobile", p.get("idSoggSelez"), se.tipoCatasto)) comuni.add(r[3]);
				List<String[]> luoghi = new ArrayList<>();
				for (String codice : comuni) {
					String[] c = comune(codice);
					luoghi.add(riga(c[2] + "," + c[3], new String[] {c[3], c[1], "" + righe("immobile", p.get("idSoggSelez"), se.tipoCatasto, codice).size()}));
				}
				sb.append(tabella("provincie", "provincie", luoghi));
				break;
			case "SoggettoDaProvincie.do":
				String[] soggetto = uno("soggetto", p.get("idSoggSelez"));
				String[] comune = comune(p.getOrDefault("codProvincia", "").split(",")[0]);
				List<String[]> immobili = new ArrayList<>();
				for (String[] r : righe("immobile", p.get("idSoggSelez"), se.tipoCatasto, comune[2])) immobili.add(riga(null, Arrays.copyOfRange(r, 4, r.length)));
				sb.append("<fieldset><legend>Dati della ricerca</legend><p>Soggetto: " + esc(String.join(" ", Arrays.copyOfRange(soggetto, 4, soggetto.length)))
						+ "</p><p>Comune: " + esc(comune[3]) + " (" + comune[1] + ") - Catasto " + (se.tipoCatasto.equals("T") ? "Terreni" : "Fabbricati") + "</p></fieldset>");
				sb.append(tabella("immobili", "immobili " + se.tipoCatasto, immobili));
				break;
			default:
				pagina(ex, 404, "Pagina non trovata", esc(pagina));
				return;
		}
		pagina(ex, 200, "Visure catastali", sb.toString());
	}

	private String[] comune(String codice)
	{
		for (String[] r : righe("comune")) if (r[2].equals(codice)) return r;
		return new String[] {"comune", "", codice, codice};
	}

	/** A row of escaped cells, led by a cell whose input holds the choice's value, when there is one. */
	private static String[] riga(String valore, String[] celle)
	{
		List<String> riga = new ArrayList<>();
		if (valore != null) riga.add("<input type=\"radio\" name=\"scelta\" value=\"" + esc(valore) + "\">");
		for (String cella : celle) riga.add(esc(cella));
		return riga.toArray(new String[0]);
	}

	/** A table of results, its headings from the "colonne" record of that kind. */
	private String tabella(String cosa, String colonne, List<String[]> righe)
	{
		String[] intestazioni = uno("colonne", colonne);
		StringBuilder sb = new StringBuilder("<table summary=\"Questa tabella elenca i risultati per " + cosa + ".\"><tr>");
		for (int i = 2; i < intestazioni.length; i++) sb.append("<th id=\"header" + (i - 1) + "\">" + esc(intestazioni[i]) + "</th>");
		sb.append("</tr>");
		for (String[] r : righe) {
			sb.append("<tr>");
			for (int i = 0; i < r.length; i++) sb.append("<td headers=\"header" + (i + 1) + "\">" + r[i] + "</td>");
			sb.append("</tr>");
		}
		return sb.append("</table>").toString();
	}

	/****************************************************************
	 * Cassetto fiscale                                             *
	 ****************************************************************/
	private void accessocassetto(HttpExchange ex, Map<String, String> p, Sessione se) throws IOException
	{
		boolean entratel = !se.utente[7].isEmpty();
		if (!p.containsKey("PINCODE")) {
			pagina(ex, 200, "Cassetto fiscale", "<form method=\"post\" action=\"/Cassetto/CassettoServlet\"><input id=\"pin\" name=\"PINCODE\" type=\"password\">"
					+ (entratel ? "<input id=\"cfCliente\" name=\"CF\">" : "") + "</form>");
			return;
		}
		String errore = null;
		if (!se.utente[6].equals(p.get("PINCODE"))) errore = "Il PIN inserito non &egrave; corretto.";
		else if (entratel && !Arrays.asList(se.utente[7].split(",")).contains(p.get("CF"))) errore = "Il codice fiscale indicato non &egrave; tra i clienti dell'utente.";
		if (errore != null) {
			pagina(ex, 200, "Cassetto fiscale", "<div class=\"errore_diagn\">" + errore + "</div>");
			return;
		}
		se.cassetto = entratel ? p.get("CF") : se.soggetto();
		pagina(ex, 200, "Cassetto fiscale", "<p>Cassetto fiscale di <strong>" + esc(se.cassetto) + "</strong></p>");
	}

	/** F23 or F24 payments of the open tax drawer in a year. */
	private List<String[]> versamenti(Sessione se, String tipo, String anno)
	{
		List<String[]> trovati = new ArrayList<>();
		for (String[] r : righe(tipo.toLowerCase(), se.cassetto)) if (r[2].endsWith("/" + anno)) trovati.add(r);
		return trovati;
	}

	private List<String[]> deleghe(String[] versamento)
	{
		List<String[]> trovate = new ArrayList<>();
		for (String[] d : righe("delega", versamento[5])) trovate.add(new String[] {"delega", versamento[1], d[2], d[3], versamento[4], versamento[5], d[4]});
		return trovate;
	}

	private void cassetto(HttpExchange ex, Map<String, String> p, Sessione se) throws IOException
	{
		String ric = p.getOrDefault("Ric", "");
		if (ric.equals("logoff")) {
			se.cassetto = null;
			pagina(ex, 200, "Cassetto fiscale", "<p>Uscita dal cassetto fiscale.</p>");
			return;
		}
		if (se.cassetto == null) {
			pagina(ex, 200, "Cassetto fiscale", "<div class=\"errore_diagn\">Accesso al cassetto fiscale non eseguito.</div>");
			return;
		}
		String anno = p.getOrDefault("Anno", "");
		String tipo = p.getOrDefault("Tipo", "F24");
		StringBuilder sb = new StringBuilder();
		if (ric.endsWith("Pres")) {
			Set<String> anni = new LinkedHashSet<>();
			for (String[] r : righe(ric.substring(0, 3).toLowerCase(), se.cassetto)) anni.add(r[2].substring(6));
			sb.append("<ul class=\"livello3\">");
			for (String a : anni) sb.append("<li><a href=\"" + SERVLET + ric.substring(0, 3) + "&amp;Anno=" + a + "\">" + a + "</a></li>");
			sb.append("</ul>");
		}
		else if (ric.equals("F23") || ric.equals("F24") || ric.equals("Deleghe")) {
			String modulo = ric.equals("F23") ? "F23" : "F24";
			List<String[]> righe = versamenti(se, modulo, anno);
			if (ric.equals("Deleghe")) righe = deleghe(righe.get(Integer.parseInt(p.get("indice")) - 1));
			sb.append("<div class=\"dati_contenuto\"><table class=\"dati\">");
			for (int i = 1; i <= righe.size(); i++) {
				String[] r = righe.get(i - 1);
				String rif = SERVLET + "Delega&amp;Tipo=" + modulo + "&amp;Anno=" + anno + "&amp;indice="
						+ (ric.equals("Deleghe") ? p.get("indice") + "&amp;prog=" + i : "" + i);
				String quietanza = r[6].equals("S") ? "<a href=\"" + rif.replace("Delega&amp;", "Quietanza&amp;") + "\">Quietanza</a>" : "";
				int numero = ric.equals("F24") ? Math.max(1, deleghe(r).size()) : 0;
				if (numero > 1) rif = SERVLET + "Deleghe&amp;Anno=" + anno + "&amp;indice=" + i;
				if (ric.equals("F23")) sb.append("<tr><td headers=\"dettaglio\"><a href=\"" + rif + "\">" + i + "</a></td><td headers=\"dataversamento\">" + r[2]
						+ "</td><td headers=\"causale\">" + esc(r[5]) + "</td><td headers=\"saldo\">" + r[3] + " " + r[4] + "</td></tr>");
				else sb.append("<tr><td><a href=\"" + rif + "\">" + i + "</a></td>" + (numero > 0 ? "<td>" + numero + "</td>" : "") + "<td>" + r[2] + "</td><td>"
						+ r[3] + " " + r[4] + "</td><td>" + esc(r[5]) + "</td><td>" + quietanza + "</td></tr>");
			}
			sb.append("</table></div>");
		}
		else if (ric.equals("Delega") || ric.equals("Quietanza")) {
			String[] r = versamenti(se, tipo, anno).get(Integer.parseInt(p.get("indice")) - 1);
			if (p.containsKey("prog")) r = deleghe(r).get(Integer.parseInt(p.get("prog")) - 1);
			List<String> testo = Arrays.asList((ric.equals("Delega") ? "Delega " : "Quietanza ") + tipo, "Codice fiscale: " + r[1], "Data: " + r[2],
					"Importo: " + r[3] + " " + r[4], (tipo.equals("F23") ? "Causale: " : "Protocollo: ") + r[5]);
			if (ric.equals("Quietanza") && !r[6].equals("S")) sb.append("<div class=\"errore_diagn\">Quietanza non disponibile.</div>");
			else if (ric.equals("Quietanza") || p.containsKey("stampa")) {
				rispondi(ex, 200, "application/pdf", pdf(testo));
				return;
			}
			else {
				sb.append("<div class=\"centrato\"><div class=\"primo\">Contribuente: <strong>" + esc(r[1]) + "</strong></div><table class=\"dati\">");
				for (String t : testo.subList(2, testo.size())) sb.append("<tr><td>" + esc(t) + "</td></tr>");
				sb.append("</table><p><a href=\"" + SERVLET + "Delega&amp;Tipo=" + tipo + "&amp;Anno=" + anno + "&amp;indice=" + p.get("indice")
						+ (p.containsKey("prog") ? "&amp;prog=" + p.get("prog") : "") + "&amp;stampa=P\"><img src=\"/img/pdf.gif\" alt=\"\"> stampa</a></p></div>");
			}
		}
		else {
			pagina(ex, 404, "Pagina non trovata", esc(ric));
			return;
		}
		pagina(ex, 200, "Cassetto fiscale", sb.toString());
	}

	/** A one-page PDF document holding the lines of text. */
	static byte[] pdf(List<String> righe)
	{
		StringBuilder testo = new StringBuilder("BT /F1 12 Tf 16 TL 50 800 Td");
		for (String r : righe) testo.append(" (" + r.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)") + ") '");
		testo.append(" ET");
		String[] oggetti = {
				"<< /Type /Catalog /Pages 2 0 R >>",
				"<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
				"<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
				"<< /Length " + testo.length() + " >>\nstream\n" + testo + "\nendstream",
				"<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"};
		StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
		StringBuilder xref = new StringBuilder("xref\n0 " + (oggetti.length + 1) + "\n0000000000 65535 f \n");
		for (int i = 0; i < oggetti.length; i++) {
			xref.append(String.format("%010d 00000 n \n", pdf.length()));
			pdf.append((i + 1) + " 0 obj\n" + oggetti[i] + "\nendobj\n");
		}
		int inizio = pdf.length();
		pdf.append(xref).append("trailer\n<< /Size " + (oggetti.length + 1) + " /Root 1 0 R >>\nstartxref\n" + inizio + "\n%%EOF\n");
		return pdf.toString().getBytes(StandardCharsets.ISO_8859_1);
	}

	/****************************************************************
	 * Avvisi e ricevute                                            *
	 ****************************************************************/
	private void avvisi(HttpExchange ex, Map<String, String> p, Sessione se) throws IOException
	{
		if (p.containsKey("file")) {
			String[] avviso = null;
			for (String[] r : righe("avviso", se.soggetto())) if (r[3].equals(p.get("file"))) avviso = r;
			if (avviso == null) {
				pagina(ex, 404, "Avviso non trovato", esc(p.get("file")));
				return;
			}
			avviso[4] = "S";
			ex.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"" + avviso[3] + "\"");
			rispondi(ex, 200, "application/octet-stream", avviso[7].getBytes(StandardCharsets.ISO_8859_1));
			return;
		}
		StringBuilder sb = new StringBuilder("<table class=\"ricevute\"><tr><th>Nome file</th><th>Data</th><th>Oggetto</th><th>Scarica</th></tr>");
		for (String[] r : righe("avviso", se.soggetto(), p.getOrDefault("tipoDoc", ""))) {
			sb.append("<tr><td headers=\"nomefile\">" + esc(r[3]) + "</td><td headers=\"data\">" + r[5] + "</td><td headers=\"oggetto\">" + esc(r[6])
					+ "</td><td headers=\"elenco\"><a href=\"/Servizi/Preavvisi/Scarica.do?file=" + esc(r[3]) + "\"><img src=\"/img/"
					+ (r[4].equals("S") ? "downlded.gif" : "download.gif") + "\" alt=\"scarica\"></a></td></tr>");
		}
		pagina(ex, 200, "Avvisi", sb.append("</table>").toString());
	}

	private void ricevute(HttpExchange ex, Sessione se) throws IOException
	{
		String[] celle = {"", "", "protocollo", "tipodoc", "ricevuta", "stato", "nomefile", "datainvio", "inviante", "incaricato", "motivoscarto",
				"documenti totale", "documenti acquisiti", "documenti scartati"};
		StringBuilder sb = new StringBuilder("<table class=\"ricevute\">");
		List<String[]> elenco = righe("ricevuta", se.soggetto());
		for (String[] r : elenco) {
			sb.append("<tr>");
			for (int i = 2; i < celle.length; i++) {
				String valore = esc(r[i]);
				if (i == 4) {
					valore = "<img src=\"/img/" + r[4] + ".gif\" alt=\"" + r[4] + "\">";
					if (!r[4].equals("notready")) valore = "<a href=\"/Ricevute/Servizio/scarica.do?protocollo=" + esc(r[2]) + "\">" + valore + "</a>";
				}
				sb.append("<td headers=\"" + celle[i] + "\">" + valore + "</td>");
			}
			sb.append("</tr>");
		}
		pagina(ex, 200, "Ricevute", sb.append("<tr><td colspan=\"12\">Ricevute: " + elenco.size() + "</td></tr></table>").toString());
	}

	/****************************************************************
	 * Richieste e risposte                                         *
	 ****************************************************************/
	private static Map<String, String> parametri(HttpExchange ex) throws IOException
	{
		String query = ex.getRequestURI().getRawQuery();
		String testo = (query == null ? "" : query) + "&" + new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
		Map<String, String> p = new HashMap<>();
		for (String coppia : testo.split("&")) {
			int pos = coppia.indexOf('=');
			if (pos > 0) p.put(URLDecoder.decode(coppia.substring(0, pos), StandardCharsets.UTF_8), URLDecoder.decode(coppia.substring(pos + 1), StandardCharsets.UTF_8));
		}
		return p;
	}

	private Sessione sessione(HttpExchange ex)
	{
		for (String cookie : ex.getRequestHeaders().getOrDefault("Cookie", List.of())) {
			for (String c : cookie.split(";")) {
				String[] nv = c.trim().split("=", 2);
				if (nv[0].equals("LtpaToken2") && nv.length == 2 && sessioni.containsKey(nv[1])) return sessioni.get(nv[1]);
			}
		}
		return null;
	}

	private static String opzione(String valore, String testo)
	{
		return "<option value=\"" + esc(valore) + "\">" + esc(testo) + "</option>";
	}

	private static String esc(String testo)
	{
		return testo.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static void redirigi(HttpExchange ex, String percorso) throws IOException
	{
		ex.getResponseHeaders().set("Location", "http://" + ex.getRequestHeaders().getFirst("Host") + percorso);
		rispondi(ex, 302, HTML, new byte[0]);
	}

	private static void pagina(HttpExchange ex, int codice, String titolo, String corpo) throws IOException
	{
		rispondi(ex, codice, HTML, ("<html><head><meta http-equiv=\"Content-Type\" content=\"" + HTML + "\"><title>" + titolo + "</title></head><body><h1>"
				+ titolo + "</h1>" + corpo + "</body></html>").getBytes(StandardCharsets.ISO_8859_1));
	}

	private static void rispondi(HttpExchange ex, int codice, String tipo, byte[] corpo) throws IOException
	{
		ex.getResponseHeaders().set("Content-Type", tipo);
		ex.sendResponseHeaders(codice, corpo.length == 0 ? -1 : corpo.length);
		ex.getResponseBody().write(corpo);
		ex.close();
	}
}
