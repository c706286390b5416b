/*
 * Logs a user into a remote reserved-area website over HTTP and scrapes several of its services:
 * cadastral subject searches, the tax drawer's F23/F24 payment lists, PDFs and receipts, notices,
 * delegators, account status and password change. Every request goes through generapost or
 * generaget into one cookie-keeping client held in a static field. elaboraentity then leaves the
 * response either as a parsed Jericho Source in s or as a raw body in entity. The public methods
 * read those fields and report failure by setting fatal and logging through Gerrori rather than by
 * throwing. Callers must first build an instance with the three-argument constructor and call
 * autentica (which also runs sceglidelegante), then call service methods, then call a logout
 * method and spegni.
 */
package uty;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Formatter;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.htmlparser.jericho.Attribute;
import net.htmlparser.jericho.Element;
import net.htmlparser.jericho.MasonTagTypes;
import net.htmlparser.jericho.MicrosoftTagTypes;
import net.htmlparser.jericho.PHPTagTypes;
import net.htmlparser.jericho.Source;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

/**
 * Public fields hold both the service URLs and the results of the most recent request, so callers
 * read location, s, entity, ct, cdfn and fatal directly after each call instead of relying on
 * return values.
 */
public class Connettore {

	/**
	 * Used to join rc.dirtemp with generated file names for the HTML and PDF files written below.
	 */
	public String				FS	= File.separator;

	// istanza di gerrori
	private Class				localclasse	= getClass();
	/**
	 * Replaced by a new Gerrori on every reported failure; it is static, so it is shared by all
	 * instances.
	 */
	private static Gerrori		err;
	/**
	 * Set only by the three-argument constructor and passed to most Gerrori calls; being static,
	 * the class from the most recently constructed instance applies to every instance.
	 */
	private static Class		classe;

	// istanze di httpclient
	private static DefaultHttpClient	httpclient;
	/**
	 * Holds the last response of the shared client and is overwritten by every request, including
	 * the follow-up GET that eseguimetodopost issues after a 302.
	 */
	private static HttpResponse			response;
	private static HttpGet				httpget;
	private static HttpPost				httppost;
	/**
	 * Source of credentials, delegante, pincode, proxy settings, debug and html flags, the temp
	 * directory and the output file paths read throughout; static, so all instances share the last
	 * one passed in.
	 */
	private static RigaComando			rc;
	/**
	 * Content-Disposition headers of the last response, refreshed by elaboraentity.
	 */
	private static Header[]				cd;
	
	// variabili richieste http
	private HttpContext localContext = new BasicHttpContext();
	/**
	 * targethost and req are copied from localContext after each request; autentica combines them
	 * to rebuild the final URL reached after redirects.
	 */
	private HttpHost targethost;
	private HttpUriRequest req;

	// variabili di uscita
	public String		location;
	/**
	 * Raw body of the last response when it was not parsed as HTML; it is null whenever s is set,
	 * and null when there is no body.
	 */
	public HttpEntity	entity;
	/**
	 * Parsed page of the last HTML or JavaScript response, or null; most scraping methods read it
	 * right after their request.
	 */
	public Source		s;
	/**
	 * Content type of the last response, or "" when the entity has no Content-Type header, or null
	 * when there is no entity.
	 */
	public String		ct;
	/**
	 * File name from the last Content-Disposition header with any directory part removed; recavv
	 * uses it to name downloaded files.
	 */
	public String		cdfn;
	
	
	/**
	 * Cleared at the start of most public methods and set when a step fails, so callers check it
	 * after each call.
	 */
	public boolean	fatal;

	// url per area riservata
	public	String	urlbase			= System.getProperty("urlbase", "https://telematici.agenziaentrate.gov.it");
	/**
	 * Each URL here is concatenated from urlbase when the instance is created, so assigning
	 * urlbase afterwards does not change them; the base itself can be overridden with the urlbase
	 * system property.
	 */
	public	String	autpage			= urlbase + "/Servizi/j_security_check";
	public	String	seldele			= urlbase + "/Servizi/Utente/SceltaProfilo/AssociazioneProfilo1.do";
	public	String	listdele		= urlbase + "/Servizi/Utente/SceltaProfilo/CreaListaDeleganti1.do";
	public	String	chgpwd			= urlbase + "/Servizi/Utente/CambioPassword/CambioPassword.do";
	public	String	logoutcata		= urlbase + "/Servizi/CloseSessions";
	public	String	verificapincata	= urlbase + "/territorio/Visure/VerificaPin.do";
	public	String	nuovaricercacata= urlbase + "/territorio/Visure/NuovaRicerca.do";
	public	String	provinciacata	= urlbase + "/territorio/Visure/provincia.do";
	public	String	soggetticata	= urlbase + "/territorio/Visure/pfCodFisc.do";
	public	String	elecomcata		= urlbase + "/territorio/Visure/ElencoProvincieImmobili.do";
	public	String	sodaprocata		= urlbase + "/territorio/Visure/SoggettoDaProvincie.do";
	/**
	 * Fetched in this order by recuperacsscata and embedded as style blocks in the cadastral HTML
	 * files.
	 */
	public String[]	csscata			= {
			urlbase + "/css/telent_F.css",
			urlbase + "/css/stampa.css",
			urlbase + "/territorio/theme/sisterCitizen.css"
			};
	/**
	 * Static cache of the embedded cadastral styles; it is filled only while empty, so the sheets
	 * are downloaded at most once per process unless a failure leaves it empty.
	 */
	public static String	scsscata 	= "";
	/**
	 * Filled by ricercaprovincia with the province option values; it is null until that method
	 * runs.
	 */
	public List				recpro;

	// url di base per cassetto fiscale
	public	String	basecassetto	= urlbase + "/Servizi/RegAccessiExt?servizio=SERPI&url=/Cassetto/Dispatcher&type=D&func=CAS&menu=INT";
	public	String	logincassetto	= urlbase + "/Cassetto/CassettoServlet";
	public	String	logoffcassetto	= urlbase + "/ConsultazioneCassetto/CassettoFiscaleServlet?Ric=logoff";
	/**
	 * Index 0 is the F23 page and index 1 is the F24 page; the flag argument of controllaanni and
	 * recuperatabella selects one of them, and annosubmit gets the year appended.
	 */
	public	String[]	ricercaanno		= {urlbase + "/ConsultazioneCassetto/CassettoFiscaleServlet?Ric=F23Pres", urlbase + "/ConsultazioneCassetto/CassettoFiscaleServlet?Ric=F24Pres"};
	public	String[]	annosubmit		= {urlbase + "/ConsultazioneCassetto/CassettoFiscaleServlet?Ric=F23&Anno=", urlbase + "/ConsultazioneCassetto/CassettoFiscaleServlet?Ric=F24&Anno="};
	/**
	 * Downloaded by recuperacsscassetto and inlined into every tax-drawer HTML file written by
	 * recuperapagina.
	 */
	public	String[]	csscassetto			= {
			urlbase + "/css/canali.css",
			urlbase + "/css/contenuti_home.css",
			urlbase + "/css/footer.css",
			urlbase + "/css/menu_canali.css",
			urlbase + "/css/menu_principale.css",
			urlbase + "/css/menu_tab.css",
			urlbase + "/css/servizi_telematici.css",
			urlbase + "/css/servizi_telematici_EF.css",
			urlbase + "/css/struttura_sito.css",
			urlbase + "/css/testata.css",
			urlbase + "/ConsultazioneCassetto/css/tabelle_cassetto.css",
			urlbase + "/ConsultazioneCassetto/css/menu_cassetto.css",
			urlbase + "/ConsultazioneCassetto/css/base_cassetto.css"
			};
	public	String	clipage			= urlbase + "/Servizi/CassettoI/ElencoClientiCassetto.do";
	public	String	ctriva			= urlbase + "/ConsultazioneCassetto/CassettoFiscaleServlet?Ric=Comp";
	public	String	pdiva			= urlbase + "/ConsultazioneCassetto/CassettoFiscaleServlet?Ric=PROPres";
	/**
	 * Per-instance cache of the tax-drawer styles, filled on the first recuperapagina call.
	 */
	public String	scsscassetto 	= "";
	public int		tipocassetto	= 0;	// 0 = ignoto, 1 = Fisconline, 2 = Entratel
	/**
	 * Set by recuperapagina to the tax code it used, which may have been read from the page.
	 */
	public String	Cfglobal;
	
	// url conservazione sostitutiva
	public	String	avvirr			= urlbase + "/Servizi/Preavvisi/ListaPreavvisi.do?tipoDoc=PTI";
	/**
	 * recavv selects this URL for tipo 0 and avvirr for tipo 1.
	 */
	public	String	avvreg			= urlbase + "/Servizi/Preavvisi/ListaPreavvisi.do?tipoDoc=ARI";
	public	String	ricpage			= urlbase + "/Ricevute/Servizio/ricevute.do";
	/**
	 * Page scraped by recuperainformazioni for password expiry, security-environment expiry and
	 * notice counts.
	 */
	public	String	messaggi		= urlbase + "/Servizi/Messaggi.jsp";
	
	// variabile stampe video
	private Video vi;

	/****************************************************************
	 * Costruttore senza parametri                                  *
	 ****************************************************************/
	public Connettore()
	{
	}

	/****************************************************************
	 * Costruttore con parametri                                    *
	 ****************************************************************/
	public Connettore(Class classechiamante, RigaComando rigacomando, Video videocomando)
	//****************************************************************
	{
		// classe and rc are static, so constructing a new instance changes them for existing
		// instances too; the no-argument constructor sets none of these, and its instance's vi
		// stays null.
		classe = classechiamante;
		rc	= rigacomando;
		vi	= videocomando;

		// With debug on, these system properties route Apache Commons Logging to its simple logger
		// at debug level for the org.apache.http packages; they are set before the client is built
		// below.
		if (rc.debug) {
			System.setProperty("org.apache.commons.logging.Log", "org.apache.commons.logging.impl.SimpleLog");
			System.setProperty("org.apache.commons.logging.simplelog.log.org.apache.http", "debug");
		}

		// crea l'istanza del client http (gestisce anche i cookie)
		httpclient = new DefaultHttpClient();
		// imposta i tentativi di ripetizione e i redirect circolari
		httpclient.setHttpRequestRetryHandler(new DefaultHttpRequestRetryHandler(3, true));
		// The retry handler above retries a failed request up to three times, even when the
		// request was already sent. This parameter stops the client from rejecting redirect chains
		// that revisit a URL.
		httpclient.getParams().setParameter("http.protocol.allow-circular-redirects", true);          
		// imposta il proxy se presente
		if (!rc.proxyh.trim().equals("") && rc.proxyp != 0) {
			// The proxy is used only when both a non-blank host and a non-zero port are given;
			// otherwise connections go direct.
			HttpHost hcProxyHost = new HttpHost(rc.proxyh, rc.proxyp);
			httpclient.getParams().setParameter("http.route.default-proxy", hcProxyHost);
		}
	}
	
	/****************************************************************
	 * Metodo per ispezione di un determinato cookie                *
	 ****************************************************************/
	private	boolean trovacookie(String cookie)
	//****************************************************************
	{
		// Searches every cookie in the shared store, whatever its domain, and compares names
		// without regard to case.
		List<Cookie> cookies = httpclient.getCookieStore().getCookies();
		if (cookies.isEmpty()) return false;
		for (int i=0; i<cookies.size(); i++) {
			if (cookies.get(i).getName().equalsIgnoreCase(cookie)) return true;
		}
		return false;
	}

	/****************************************************************
	 * Metodo per spegnimento di collegamento                       *
	 ****************************************************************/
	public	void spegni()
	//****************************************************************
	{
		// Shuts down the connection manager of the static client, which every instance shares, so
		// it belongs after the last request.
		httpclient.getConnectionManager().shutdown();
	}
	
	/****************************************************************
	 * Metodo per generazione di post                               *
	 ****************************************************************/
	public void generapost(String url, List<NameValuePair> nvps) throws IOException
	//****************************************************************
	{
		// Sends the pairs as a URL-encoded UTF-8 form body, e.g. ("a","b c") becomes a=b+c.
		httppost = new HttpPost(url);
		httppost.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));
		eseguimetodopost();
	}
	
	/****************************************************************
	 * Metodo per generazione di get                                *
	 ****************************************************************/
	public void generaget(String url) throws IOException
	//****************************************************************
	{
		// The response ends up in s or entity, through eseguimetodoget and elaboraentity.
		httpget = new HttpGet(url);
		eseguimetodoget();
	}
	
	/****************************************************************
	 * Metodo per generazione di get                                *
	 ****************************************************************/
	public void generaget(String url, List <NameValuePair> nvps) throws IOException
	//****************************************************************
	{
		// Encodes the pairs the same way as a form body and appends them after "?", e.g.
		// (x,1),(y,2) gives url?x=1&y=2; the url must not already contain a query string.
		httpget = new HttpGet(url+"?"+EntityUtils.toString(new UrlEncodedFormEntity(nvps, "UTF-8")));
		eseguimetodoget();
	}

	/****************************************************************
	 * Metodo di esecuzione di post                                 *
	 ****************************************************************/
	private void eseguimetodopost() throws IOException
	//****************************************************************
	{
		// Runs with localContext, so the target host and final request are recorded for
		// elaboraentity and autentica.
		response = httpclient.execute(httppost, localContext);
		elaboraentity();
		
		// Only a 302 is followed here, by a GET to the first Location header. That GET replaces
		// response, s, entity and the context attributes, so callers see the final page.
		if (response.getStatusLine().getStatusCode() == HttpStatus.SC_MOVED_TEMPORARILY) {
			Header[] locations = response.getHeaders("Location");
			// Releases the remaining body so the connection can be reused for the follow-up
			// request; after HTML parsing entity is already null.
			if (entity != null) entity.consumeContent();
			if (locations.length > 0) {
				generaget(locations[0].getValue());
			}
		}	
	}
	
	/****************************************************************
	 * Metodo di esecuzione di get                                  *
	 ****************************************************************/
	private void eseguimetodoget() throws IOException
	//****************************************************************
	{
		// Unlike the POST path, no extra 302 handling is done here; the client's own redirect
		// handling applies.
		response = httpclient.execute(httpget, localContext);
		elaboraentity();
	}
	 
	/****************************************************************
	 * Metodo per elaborazione di url partendo da post o get        *
	 ****************************************************************/
	public void elaboraentity() throws IOException
	//****************************************************************
	{
		// The client stores these attributes in the context during execute; they describe the last
		// request actually sent.
		targethost = (HttpHost) localContext.getAttribute("http.target_host");
		req = (HttpUriRequest) localContext.getAttribute("http.request");

		// Resets the outputs so no values from an earlier request survive when this response lacks
		// a header or body.
		s = null;
		ct = null;
		cdfn = null;
		
		cd = response.getHeaders("Content-Disposition");
		if (cd.length > 0) {
			// Reads the filename parameter of the first element of the first Content-Disposition
			// header, e.g. attachment; filename="x/y.pdf" gives cdfn "y.pdf".
			NameValuePair filename = cd[0].getElements()[0].getParameterByName("filename");
			if (filename != null) cdfn = nomebase(filename.getValue());
		}
		entity = response.getEntity();

		if (entity != null) {
 			// A missing Content-Type header becomes "", which matches neither prefix below and
 			// leaves the body in entity.
 			ct = entity.getContentType() == null ? "" : entity.getContentType().getValue();
			// HTML and JavaScript bodies are parsed into s, and the parser reads the content
			// stream. After this exactly one of s and entity is non-null when there is a body, and
			// both are null when there is none.
			if (ct.startsWith("text/html") || ct.startsWith("application/x-javascript")) {
				s = new Source(entity.getContent());
				entity = null;
			}
		}
	}
	
	/****************************************************************
	 * Metodo per estrarre il solo nome file da un percorso         *
	 ****************************************************************/
	private static String nomebase(String nome)
	//****************************************************************
	{
		if (nome == null) return null;
		// Cuts after the last slash or backslash, e.g. "a/b\c.pdf" gives "c.pdf"; with neither,
		// pos is -1 and the whole name is returned.
		int pos = Math.max(nome.lastIndexOf('/'), nome.lastIndexOf('\\'));
		return nome.substring(pos + 1);
	}

	/****************************************************************
	 * Metodo per il recupero di una form                           *
	 ****************************************************************/
	public TreeMap recuperaform(String idform)
	//****************************************************************
	{
		// Needs s from a prior HTML response. It returns null when no element has that id, and
		// otherwise a map of its id, name, action and method attributes, where a missing attribute
		// maps to null.
		TreeMap mdiv = new TreeMap();
		Element ediv = s.getElementById(idform);
		if (ediv == null) return null;
		mdiv.put("id",ediv.getAttributeValue("id"));
		mdiv.put("name",ediv.getAttributeValue("name"));
		mdiv.put("action",ediv.getAttributeValue("action"));
		mdiv.put("method",ediv.getAttributeValue("method"));
		return mdiv;
	}

	/****************************************************************
	 * Metodo per la scrittura su file                              *
	 ****************************************************************/
	public void scrivifile(String nomefile)
	//****************************************************************
	{
		// Any existing file is deleted first, so the output is rewritten rather than appended.
		File delfile = new File(nomefile);
		delfile.delete();
		
		int count 		=0;
		byte[]	bytes	= new byte[8192];
		
		FileOutputStream fout = null;
		BufferedInputStream br = null;
		
		try {
			fout = new FileOutputStream(nomefile);
			// A non-HTML body is copied as is; otherwise the parsed page's text is written as
			// ISO-8859-1 bytes.
			if (entity != null) br = new BufferedInputStream(entity.getContent());
			else br = new BufferedInputStream(new ByteArrayInputStream(s.toString().getBytes("ISO-8859-1")));
			// Copies in 8192-byte chunks until read returns -1.
			count = br.read(bytes);
			while (count != -1 && count <= bytes.length) {
				fout.write(bytes, 0, count);
				count = br.read(bytes);
			}
			if (count != -1) fout.write(bytes, 0, count);
 			br.close();
			fout.flush();
			fout.close();
		}
		
		catch (Throwable t) {
			// Any failure while writing is logged and then ends the whole process with exit code
			// -1 instead of returning to the caller.
			err = new Gerrori(t, classe);
			err.scrivierrore(rc.esito);
			System.exit(-1);
		}
	}

	/****************************************************************
	 * PARTE DI LOGIN AREA RISERVATA AGENZIA ENTRATE                *
	 ****************************************************************/
	
	/****************************************************************
	 * Metodo di autenticazione                                     *
	 ****************************************************************/
	public void autentica()
	//****************************************************************
	{
		// Posts the credentials as a container-style j_username/j_password form; the 302 that
		// follows is handled by eseguimetodopost.
		List	<NameValuePair>	nvps	= new ArrayList <NameValuePair>();

		nvps.add(new BasicNameValuePair("j_username", rc.utente));
		nvps.add(new BasicNameValuePair("j_password", rc.password));

		fatal = false;

		vi.videolog("Accesso aree riservate Agenzia Entrate");

		try {
			generapost(autpage,nvps);
			// A successful login is recognised only by a cookie named LtpaToken2 in the store
			// after the post; the response page itself is not inspected.
			if (!trovacookie("LtpaToken2")) throw new TsException(TsException.eErrori.AUTHFAIL);
		}
		catch (TsException ts)  {
			err = new Gerrori(ts,classe);
			err.scrivierrore(rc.esito);
			fatal = true;
			return;
		}
		catch (IOException io)  {
			err = new Gerrori(io,classe);
			err.scrivierrore(rc.esito);
			fatal = true;
			return;
		}
		// The context holds the host and the request URI of the last request that was actually
		// executed, after any redirect. Together they give the page where login ended; through a
		// proxy the request URI is already absolute. If that page is the delegator list and no
		// delegator was given, the user itself becomes the delegator.
		location = req.getURI().isAbsolute() ? req.getURI().toString() : targethost.toURI() + req.getURI();
		if (location.startsWith(listdele) && rc.delegante.equals("")) rc.delegante = rc.utente;
		// sceglidelegante clears fatal itself, so after autentica returns, fatal reflects the
		// delegator step.
		sceglidelegante();
	}

	/****************************************************************
	 * Metodo di scelta delegante                                   *
	 ****************************************************************/
	public void sceglidelegante()
	//****************************************************************
	{
		// With an empty rc.delegante nothing is sent and fatal simply stays false.
		List	<NameValuePair>	nvps	= new ArrayList <NameValuePair>();

		fatal = false;

		if (!rc.delegante.equals("")) {
			vi.videolog("Scelta utenza di lavoro "+rc.delegante);
			nvps.add(new BasicNameValuePair("sceltaDelegante", rc.delegante));
			try {
				generapost(seldele,nvps);
			}
			catch (IOException io)  {
				err = new Gerrori(io,classe);
				err.scrivierrore(rc.esito);
				fatal = true;
				return;
			}
			try {
				if (s!=null) {
					// These registrations are global to the Jericho library, so they also apply to
					// every page queried later; PHP short tags are deregistered after PHP
					// registration.
					MicrosoftTagTypes.register();
					PHPTagTypes.register();
					PHPTagTypes.PHP_SHORT.deregister();
					MasonTagTypes.register();
					// The choice counts as accepted only if some strong element's extracted text
					// equals rc.delegante exactly; a page that is not HTML counts as an error
					// page.
					List <Element> documento = s.getAllElements("strong"); 
					int ok=0;
					for (Element elemento : documento ) {
						if (elemento.getTextExtractor().toString().equals(rc.delegante)) {
							ok=1;
							break;
						}
					} 
					if (ok == 0) throw new TsException(TsException.eErrori.DELE_NOT_VALID);
				}
				else throw new TsException(TsException.eErrori.DELE_ERROR_PAGE);
			}
			catch (TsException ts)  {
				err = new Gerrori(ts,classe);
				err.scrivierrore(rc.esito);
				fatal = true;
			}
		}
	}

	/****************************************************************
	 * Metodo per verifica pin catasto                              *
	 ****************************************************************/
	public void verificapincodecatasto()
	//****************************************************************
	{
		// Sends rc.pincode; the service reports a wrong PIN on an HTML page rather than with a
		// status code.
		vi.videolog("Verifica PinCode");

		List	<NameValuePair>	nvps	= new ArrayList <NameValuePair>();
		nvps.add(new BasicNameValuePair("pincode", rc.pincode));

		fatal = false;

		String tipoerrore = "";

		try {
			generapost(verificapincata,nvps);
			// Requires an HTML response in s. The text of the first errore_txt element becomes the
			// failure reason.
			List <Element> diverrore = s.getAllElementsByClass("errore_txt"); 
			if (!diverrore.isEmpty()) {
				tipoerrore = diverrore.get(0).getTextExtractor().toString();
				throw new TsException(TsException.eErrori.AUTHFAIL_PIN);
			}
		}
		catch (TsException ts)  {
			// When the error element has no text, a fixed fallback reason is used so the logged
			// exception always carries a message.
			if (tipoerrore.trim().length() == 0) tipoerrore = "Sconosciuto in verificapincode";
			ts.smotivo = tipoerrore;
			err = new Gerrori(ts,classe);
			err.scrivierrore(rc.esito);
			fatal = true;
		}
		catch (IOException io)  {
			err = new Gerrori(io,classe);
			err.scrivierrore(rc.esito);
			fatal = true;
		}
	}
	
	/****************************************************************
	 * Metodo per logout catasto                                    *
	 ****************************************************************/
	public void logoutcatasto()
	//****************************************************************
	{
		// A single GET to the session-closing URL; logoutcf and logoutat reuse it.
		fatal = false;

		try {
			generaget(logoutcata);
		}
		catch (IOException io)  {
			err = new Gerrori(io,classe);
			err.scrivierrore(rc.esito);
			fatal = true;
		}
	}
	
	/****************************************************************
	 * Metodo per azzeramento pagina di ricerca catasto             *
	 ****************************************************************/
	public void resetricercacatasto()
	//****************************************************************
	{
		// Reloading the new-search page is what recuperaidsogg and ricercaprovincia rely on to
		// start from an empty form.
		fatal = false;
		
		try {
			generaget(nuovaricercacata);
		}
		catch (IOException io)  {
			err = new Gerrori(io,classe);
			err.scrivierrore(rc.esito);
			fatal = true;
		}
	}
	
	/****************************************************************
	 * Metodo di recupero CSS utilizzati per le visure              *
	 ****************************************************************/
	public	void recuperacsscata()
	//****************************************************************
	{
		// Each sheet is appended to the static cache, so a second call without clearing scsscata
		// would add the sheets again.
		fatal = false;
		for (String css : csscata) {
			try {
				generaget(css);
				// Stylesheets are not HTML, so elaboraentity leaves them in entity; a missing body
				// is treated as failure. The first failure stops the loop and leaves only the
				// sheets fetched before it.
				if (entity != null) {
					scsscata	= scsscata 
								+ "<style type=\"text/css\">" 
								+ EntityUtils.toString(entity, "ISO-8859-1").replace("\r", "")
								+ "</style>";
				}
				else throw new TsException(TsException.eErrori.CSS_CATA_FAIL);
			}
			catch (TsException ts) {
				err = new Gerrori(ts,classe);
				err.scrivierrore(rc.esito);
				fatal = true;
				break;
			}
			catch (IOException io) {
				err = new Gerrori(io,classe);
				err.scrivierrore(rc.esito);
				fatal = true;
				break;
			}
		}
		// Removes this exact charset declaration text, as written, from the combined styles after
		// the loop, including styles cached by earlier calls.
		scsscata = scsscata.replace("@CHARSET \"ISO-8859-1\";","");
	}

	/****************************************************************
	 * Metodo di recupero id soggetti                               *
	 ****************************************************************/
	public List recuperaidsogg(String codfis, String tiposoggetto, String tipocatasto)
	//****************************************************************
	{
		// Returns one row per result line: tipocatasto, the subject's cells, two blanks for
		// tiposoggetto "G", the province cells, then the result cells padded to at least ten. A
		// failure in step 3 or 4 returns an empty list and drops rows already gathered.
		List	<NameValuePair>	nvps;
		List	ritorno =	new ArrayList();
		
		//**************************************************************
		// STEP 0 - Reset ricerca catasto per svuotamento form
		//**************************************************************
		resetricercacatasto();
		// Each step checks fatal immediately, because the search form on the server is stateful
		// and later steps assume the earlier ones succeeded.
		if (fatal) return ritorno;

		//**************************************************************
		// STEP 1 - Selezione pagina ricerca
		//**************************************************************
		nvps	= new ArrayList <NameValuePair>();
		nvps.add(new BasicNameValuePair("provincia", "IT, NAZIONALE"));
		nvps.add(new BasicNameValuePair("tipoPersona", tiposoggetto));
		nvps.add(new BasicNameValuePair("Conferma", "Conferma"));
		fatal = false;
		try {
			generapost(provinciacata,nvps);
			// Step 1 accepts either an HTML page or another body; only a response with no body at
			// all counts as a failure, and a non-HTML body is released.
			if (s == null && entity == null) throw new TsException(TsException.eErrori.RETRY_STEP1_IDSOGG);
			if (entity != null) entity.consumeContent();
		}
		catch (TsException ts)  {
			err = new Gerrori(ts,localclasse);
			err.scrivierrore(rc.esito);
			fatal = true;
		}
		catch (IOException io)  {
			err = new Gerrori(io,classe);
			err.scrivierrore(rc.esito);
			fatal = true;
		}
		if (fatal) return ritorno;

		//**************************************************************
		// STEP 2 - Ricerca soggetti con codice fiscale
		//**************************************************************
		nvps	= new ArrayList <NameValuePair>();
		nvps.add(new BasicNameValuePair("codFisc", codfis));
		nvps.add(new BasicNameValuePair("comune", "$,$,$"));
		nvps.add(new BasicNameValuePair("tipoCatasto", tipocatasto));
		fatal = false;
		try {
			generapost(soggetticata,nvps);
			if (entity != null) entity.consumeContent();
			// Steps 2 to 4 must return HTML because their results are read from tables in s.
			if (s == null) throw new TsException(TsException.eErrori.RETRY_STEP2_IDSOGG);
		}
		catch (TsException ts)  {
			err = new Gerrori(ts,localclasse);
			err.scrivierrore(rc.esito);
			fatal = true;
		}
		catch (IOException io)  {
			err = new Gerrori(io,classe);
			err.scrivierrore(rc.esito);
			fatal = true;
		}
		if (fatal) return ritorno;
		
		// recupera tabella con lista degli id soggetto che soddisfano la ricerca
		List <Element> tabelle = s.getAllElements("table");
		// Without any table there are no matching subjects and the empty list is returned.
		if (tabelle.isEmpty()) return ritorno;
		List	appoggio	=	new ArrayList();
		// Only the first table whose summary equals the homonyms text is read; the break after the
		// row loop skips any later one.
		for (Element e : tabelle) {
			String tipo = e.getAttributeValue("summary");
			if (tipo == null) continue;
			else if (!tipo.equals("Questa tabella elenca i risultati per omonimi.")) continue;
			// recupera le righe della tabella
			List <Element> righe = e.getAllElements("tr"); 
			// A matching table with no rows ends the search with no subjects.
			if (righe.isEmpty()) break;
			for ( Element riga : righe ) {
				// recupera le colonne della riga
				List <Element> colonne = riga.getAllElements("td");
				if (colonne.isEmpty()) continue;
				List soggetto = new ArrayList();
				for ( Element colonna : colonne ) {
					// String.valueOf turns a missing headers attribute into the text "null", so
					// startsWith never sees a null; cells under header1 contribute the value of
					// their first input, and other cells contribute their text.
					if (String.valueOf(colonna.getAttributeValue("headers")).startsWith("header1")) {
						Element input = colonna.getAllElements("input").get(0);
						soggetto.add(input.getAttributeValue("value").toString());
						vi.videolog("Recupero id soggetto "+input.getAttributeValue("value").toString());
					}
					else  soggetto.add(colonna.getTextExtractor().toString());
				}
				appoggio.add(soggetto);
			}
			break;
		}

		// No rows in the homonyms table means no subject matched, so nothing further is requested.
		if (appoggio.isEmpty()) return ritorno;
		
		for (int k = 0; k < appoggio.size(); k++ ) {

			List	lsoggetti = (List)appoggio.get(k);
			// The first collected cell is used as the subject id; it is the input value when the
			// header1 column comes first in the row.
			String soggettoid	= lsoggetti.get(0).toString();

			vi.videolog("Recupero comuni per soggetto : "+soggettoid);

			//**************************************************************
			// STEP 3 - Recupero comuni per id soggetto
			//**************************************************************
			nvps	= new ArrayList <NameValuePair>();
			// Each subject is searched separately; the server answers with the provinces where
			// that subject has data.
			nvps.add(new BasicNameValuePair("idSoggSelez", soggettoid));
			fatal = false;
			try {
				generapost(elecomcata,nvps);
				if (entity != null) entity.consumeContent();
				if (s == null) throw new TsException(TsException.eErrori.RETRY_STEP3_IDSOGG);
			}
			catch (TsException ts)  {
				err = new Gerrori(ts,localclasse);
				err.scrivierrore(rc.esito);
				fatal = true;
			}
			catch (IOException io)  {
				err = new Gerrori(io,classe);
				err.scrivierrore(rc.esito);
				fatal = true;
			}
			// A failure here returns a fresh empty list, so rows collected for earlier subjects
			// are discarded.
			if (fatal) return new ArrayList();
			
			// recupera tabella con lista comuni
			tabelle = s.getAllElements("table");
			// A subject whose page has no table is skipped, and the loop moves on to the next
			// subject.
			if (tabelle.isEmpty()) continue;
			List	appoggio1	=	new ArrayList();
			for (Element e : tabelle) {
				String tipo = e.getAttributeValue("summary");
				if (tipo == null) continue;
				else if (!tipo.equals("Questa tabella elenca i risultati per provincie.")) continue;
				// recupera le righe della tabella
				List <Element> righe = e.getAllElements("tr"); 
				if (righe.isEmpty()) break;
				for ( Element riga : righe ) {
					// recupera le colonne della riga
					List <Element> colonne = riga.getAllElements("td");
					if (colonne.isEmpty()) continue;
					List comuni = new ArrayList();
					for ( Element colonna : colonne ) {
						// As with subjects, the header1 cell gives its input value, which becomes
						// the province code used in step 4.
						if (String.valueOf(colonna.getAttributeValue("headers")).startsWith("header1")) comuni.add(colonna.getAllElements("input").get(0).getAttributeValue("value").toString());
						else  comuni.add(colonna.getTextExtractor().toString());
					}
					appoggio1.add(comuni);
				}
				break;
			}

			if (appoggio1.isEmpty()) continue;

			// ciclo di recupero dati per comune di ubicazione
			for (int j = 0; j < appoggio1.size(); j++) {

				List	lcomune	= (List)appoggio1.get(j);
				// The first cell of each province row is sent as codProvincia in step 4.
				String comune		= lcomune.get(0).toString();

				vi.videolog("Recupero dati catastali per comune : "+comune);

				//**************************************************************
				// STEP 4 - Recupero dati soggetto per id soggetto e comune di ubicazione
				//**************************************************************
				nvps	= new ArrayList <NameValuePair>();
				nvps.add(new BasicNameValuePair("idSoggSelez", soggettoid));
				nvps.add(new BasicNameValuePair("codProvincia", comune));
				// The submit pair mirrors the form button.
				nvps.add(new BasicNameValuePair("submit", "Ricerca"));
				fatal = false;
				try {
					generapost(sodaprocata,nvps);
					if (entity != null) entity.consumeContent();
					if (s == null) throw new TsException(TsException.eErrori.RETRY_STEP4_IDSOGG);
				}
				catch (TsException ts)  {
					err = new Gerrori(ts,localclasse);
					err.scrivierrore(rc.esito);
					fatal = true;
				}
				catch (IOException io)  {
					err = new Gerrori(io,classe);
					err.scrivierrore(rc.esito);
					fatal = true;
				}
				// Same rule as step 3: any failure returns an empty list and drops everything
				// gathered so far.
				if (fatal) return new ArrayList();
				
				// recupera tabella del risultato della ricerca
				tabelle = s.getAllElements("table");
				if (tabelle.isEmpty()) {
					// nessuna tabella: riga segnaposto per il comune
					List	finale = new ArrayList();
					finale.add(tipocatasto);
					finale.addAll(lsoggetti);
					// For tiposoggetto "G" two empty cells are inserted here as well, so
					// placeholder rows keep the same column positions as real result rows.
					if (tiposoggetto.equals("G")) {
						finale.add("");
						finale.add("");
					}
					finale.addAll(lcomune);
					int	ncol = 1;
					// ncol starts at 1 to count this message, and the loop adds nine blanks,
					// giving the same ten trailing cells as a padded result row.
					finale.add("NESSUNA RISPOSTA DAL SERVER");
					for (;ncol < 10;ncol++) finale.add("");
					ritorno.add(finale);
					continue;
				}
				
				for (Element e : tabelle) {
					String tipo = e.getAttributeValue("summary");
					if (tipo == null)  continue;
					else if (!tipo.startsWith("Questa tabella elenca i risultati per")) continue;
					// recupera le righe della tabella
					List <Element> righe = e.getAllElements("tr"); 
					if (righe.isEmpty()) break;
					for ( Element riga : righe ) {
						// recupera le colonne della riga
						List <Element> colonne = riga.getAllElements("td");
						if (colonne.isEmpty()) continue;
						// Each result row repeats the subject and province cells so every output
						// row is self-contained.
						List	finale = new ArrayList();
						finale.add(tipocatasto);
						finale.addAll(lsoggetti);
						if (tiposoggetto.equals("G")) {
							finale.add("");
							finale.add("");
						}
						finale.addAll(lcomune);
						int	ncol = 0;
						for ( Element colonna : colonne ) {
							finale.add(colonna.getTextExtractor().toString());
							ncol++;
						}
						// Short rows are padded to ten result cells, e.g. a row with 7 cells gets
						// 3 empty strings; longer rows are kept whole, not truncated.
						if (ncol < 10) {
							for (;ncol < 10;ncol++) finale.add("");
						}
						ritorno.add(finale);
					}
					// With rc.html set, the page part for this subject and province is also saved
					// as a standalone ISO-8859-1 HTML file.
					if (rc.html) {
						// recuperacsscata issues its own requests and replaces s, so the results
						// page is saved here and restored below before its fieldset is read.
						Source s1 = s;
						// Name pattern: tipocatasto_id_codfis_comune.html, with commas in the
						// province code turned into underscores and spaces removed, e.g. "A,B C"
						// becomes "A_BC".
						String nomefile = rc.dirtemp+FS+tipocatasto+"_"+soggettoid+"_"+codfis.trim()+"_"+comune.replace(",","_").replaceAll(" ","")+".html"; 
						vi.videolog("Recupero HTML : "+nomefile);
						StringBuilder sb = new StringBuilder();
						sb.append("<html lang=\"it\"><head><meta content=\"text/html; charset=ISO-8859-1\" http-equiv=\"Content-Type\">");
						if (scsscata.equals("")) {
							recuperacsscata();
							// When the styles cannot be fetched the file is still written, just
							// without styles.
							if (fatal) scsscata = "";
						}
						sb.append(scsscata);
						sb.append("</head><body><div class=\"centrale\" style=\"margin-left:0em;\">");
						s = s1;
						List <Element> fs = s.getAllElements("fieldset");
						if (!fs.isEmpty()) {
							// The first fieldset of the page comes before the results table in the
							// saved file.
							sb.append(fs.get(0).toString());
						}
						sb.append(e.toString());
						sb.append("</div></body></html>");
						// fatal is cleared so that a stylesheet failure alone does not abort the
						// search; only a write failure below does.
						fatal = false;
						try (OutputStream	ffout = new FileOutputStream(nomefile);
							OutputStreamWriter	fout = new OutputStreamWriter(ffout,"ISO-8859-1")) {
							fout.write(sb.toString());
							fout.flush();
						}
						catch (Throwable t) {
							// Any error while writing the file is reported as the step-5 exception
							// and makes the method return an empty list.
							err = new Gerrori(new TsException(TsException.eErrori.RETRY_STEP5_IDSOGG),localclasse);
							err.scrivierrore(rc.esito);
							fatal = true;
						}
						if (fatal) return new ArrayList();
						
					}
					// Only the first results table per province is used.
					break;
				} 
			}
		}
		return ritorno;
	}

	/****************************************************************
	 * Metodo per recupero lista delle provincie                    *
	 ****************************************************************/
	public	void ricercaprovincia()
	//****************************************************************
	{
		// Fills recpro with province option values from the new-search page. Any exception,
		// including one from a value shorter than two characters, sets fatal.
		fatal = false;
		try {
			generaget(nuovaricercacata);
			recpro = new ArrayList();
			MicrosoftTagTypes.register();
			PHPTagTypes.register();
			PHPTagTypes.PHP_SHORT.deregister();
			MasonTagTypes.register();
			List <Element> documento = s.getAllElements("select"); 
			for (Element elemento : documento ) {
				if ( elemento.getAttributeValue("name").equals("provincia") ) {
					List <Element> listprov = elemento.getChildElements();
					for (Element prov : listprov) {
						// Values beginning with "--" or "IT" are skipped, so only the real
						// province entries remain.
						if (!prov.getAttributeValue("value").substring(0,2).equals("--") && (!prov.getAttributeValue("value").substring(0,2).equals("IT") )) recpro.add(prov.getAttributeValue("value"));
					}
				}
			}
		}
		catch (Throwable t) {
			err = new Gerrori(t,classe);
			err.scrivierrore(rc.esito);
			fatal = true;
		}
	}
	
	/****************************************************************
	 * Metodo per recupero lista comuni                             *
	 ****************************************************************/
	public	void recuperalistcomu(String sigpro, FileOutputStream fo)
	//****************************************************************
	{
		// Writes one semicolon-separated line per municipality of the given province to fo; the
		// province is chosen with person type "F".
		List	<NameValuePair>	nvps	= new ArrayList <NameValuePair>();

		nvps.add(new BasicNameValuePair("provincia", sigpro));
		nvps.add(new BasicNameValuePair("tipoPersona", "F"));
		nvps.add(new BasicNameValuePair("Conferma", "Conferma"));

		fatal = false;
		String q = null;

		try {
			generapost(provinciacata,nvps);
			MicrosoftTagTypes.register();
			PHPTagTypes.register();
			PHPTagTypes.PHP_SHORT.deregister();
			MasonTagTypes.register();
			List <Element> documento = s.getAllElements("select"); 

			for (Element elemento : documento ) {
				if ( elemento.getAttributeValue("name").equals("comune") ) {
					List <Element> listprov = elemento.getChildElements();
					for (Element comu : listprov) {
						// Options whose value begins with "--" are skipped.
						if (!comu.getAttributeValue("value").substring(0,2).equals("--")) {
							String cod_comu="";
							String des_comu="";
							String cod_prov="";
							String des_prov="";
							String riga = "";
							q = comu.getAttributeValue("value");
							// Fixed positions: chars 0-3 give the code and everything from char 8
							// the name, e.g. "K001xxxxBAR " gives "K001" and "BAR". From sigpro,
							// chars 0-1 give the province code and the rest from char 3 the name.
							cod_comu = q.substring(0,4);
							des_comu = q.substring(8).trim();
							cod_prov = sigpro.substring(0,2);
							des_prov = sigpro.substring(3).trim();
							riga = cod_comu+";"+des_comu+";"+cod_prov+";"+des_prov;
							try {
								// Uses the platform default charset. A write failure is logged but
								// does not set fatal, and the loop continues with the next option.
								fo.write((riga+"\r\n").getBytes());
								fo.flush();
							} 
							catch (Throwable t) {
								err = new Gerrori(t,classe);
								err.scrivierrore(rc.esito);
							}
						}
					}
				}
			}
		}
		
		catch (Throwable t)  {
			err = new Gerrori(t,classe);
			err.scrivierrore(rc.esito);
			fatal = true;
		}
	}
	
	/****************************************************************
	 * Metodo per logout catasto                                    *
	 ****************************************************************/
	public void logoutcf()
	//****************************************************************
	{
		// Same logout as the cadastral service.
		logoutcatasto();
	}
	
	/****************************************************************
	 * PARTE DI LOGIN CASSETTO FISCALE                              *
	 ****************************************************************/
	
	/****************************************************************
	 * Metodo per controllo tipo utenza sul cassetto fiscale        *
	 ****************************************************************/
	public void controllautenzacassetto()
	//****************************************************************
	{
		// Decides the account kind by counting which of the elements with id pin and cfCliente the
		// drawer entry page contains.
		fatal = false;
		try {
			generaget(basecassetto);
			vi.videolog("Determinazione tipo di utenza.");
			tipocassetto = 0;
			if (s != null) {
				// One element found sets 1, both set 2, and none is an error; a non-HTML response
				// is also an error.
				if (s.getElementById("pin") != null)			tipocassetto++;
				if (s.getElementById("cfCliente") != null)		tipocassetto++;
				switch (tipocassetto) {
					case 0	:	throw new TsException(TsException.eErrori.ERR_CASSETTO_UTENZA);
					case 1	:	vi.videolog("Utenza Fisconline.");break;
					case 2	:	vi.videolog("Utenza Entratel.");break;
				}
			}
			else throw new TsException(TsException.eErrori.ERR_CASSETTO_UTENZA);
		}
		catch (TsException ts)  {
			err = new Gerrori(ts,classe);
			err.scrivierrore(rc.esito);
			fatal = true;
		}
		catch (IOException io)  {
			err = new Gerrori(io,classe);
			err.scrivierrore(rc.esito);
			fatal = true;
		}
	}

	/****************************************************************
	 * Metodo per il login al cassetto fiscale                      *
	 ****************************************************************/
	public void eseguilogincassetto(Map record)
	//****************************************************************
	{
		// Needs tipocassetto from controllautenzacassetto. With value 2 the client tax code is
		// sent along with the PIN.
		fatal = false;
		vi.videolog("Eseguo login cassetto fiscale.");
		
		List	<NameValuePair>	nvps	= new ArrayList <NameValuePair>();

		// record must contain PINCODE, and CF when tipocassetto is 2; a missing key throws, which
		// the Throwable handler reports as fatal.
		nvps.add(new BasicNameValuePair("PINCODE", record.get("PINCODE").toString()));

		if ( tipocassetto == 2 )
		nvps.add(new BasicNameValuePair("CF", record.get("CF").toString()));
		
		String tipoerrore = "";

		try {
			generapost(logincassetto,nvps);
			// A non-empty errore_diagn element means the login was refused; its text becomes the
			// reason.
			List <Element> div = s.getAllElementsByClass("errore_diagn");
			if (!div.isEmpty()) {
				tipoerrore = div.get(0).getTextExtractor().toString();
				vi.videolog(tipoerrore);
				throw new TsException(TsException.eErrori.AUTHFAIL_PIN);
			}
		}
		catch (TsException ts)  {
			// The reason is prefixed so the log shows which check failed; a blank reason is
			// replaced first.
			if (tipoerrore.trim().length() == 0) tipoerrore = "Sconosciuto in verificapincode";
			ts.smotivo = "Verifica Pincode : "+tipoerrore;
			err = new Gerrori(ts,classe);
			err.scrivierrore(rc.esito);
			fatal = true;
			return;
		}

		catch (Throwable t) {
			err = new Gerrori(t,classe);
			err.scrivierrore(rc.esito);
			fatal = true;
			return;
		}
		vi.videolog("Accesso consentito.");
	}
	
	/****************************************************************
	 * Metodo per controllo esistenza record                        *
	 ****************************************************************/
	public	boolean controllaanni(String anno, int flag)
	//****************************************************************
	{
		// Returns true only if some link inside a livello3 element has text equal to anno after
		// trimming; on any error it sets fatal and returns false.
		vi.videolog("Controllo presenza dati cassetto fiscale anno : "+anno);
		try {
			// flag 0 opens the F23 list and 1 the F24 list.
			generaget(ricercaanno[flag]);
			List <Element>	lis = s.getAllElementsByClass("livello3");
			if (lis.isEmpty()) {
				vi.videolog("Div \"livello3\" non trovato. Scarto record.");
				return false;
			}
			else {
				for (Element li : lis) {
					List <Element>	as = li.getAllElements("a");
					if (as.isEmpty()) continue;
					else {
						for (Element a : as) {
							String aanno = a.getTextExtractor().toString().trim();
							if (aanno != null && aanno.equals(anno)) {
								vi.videolog("Record presente.");
								return true;
							}
						}
					}
				}
				vi.videolog("Record non presente. Scartato.");
				return false;
			}
		}
		catch (Throwable t)  {
			err = new Gerrori(t,classe);
			err.scrivierrore(rc.esito);
			vi.videolog("Errore Fatale. Esco.");
			fatal = true;
			return false;
		}
	}

	/****************************************************************
	 * Metodo per il logoff al cassetto fiscale                     *
	 ****************************************************************/
	public void eseguilogoffcassetto()
	//****************************************************************
	{
		vi.videolog("Eseguo logoff cassetto fiscale.");
		fatal = false;
		try {
			generaget(logoffcassetto);
		}
		catch (IOException io)  {
			// A network error here is only printed; fatal stays false so the caller can finish.
			io.printStackTrace();
		}
	}
	
	/****************************************************************
	 * Metodo per la scrittura del file di output                   *
	 ****************************************************************/
	public void scriviuscitacassetto(List <String> lista)
	//****************************************************************
	{
		// Replaces rc.acbl with one CRLF-terminated line per string, in list order.
		fatal	= false;
		vi.videolog("Scrittuta file output "+rc.acbl);
		File delfile = new File(rc.acbl);
		delfile.delete();

		try (FileOutputStream fout = new FileOutputStream(rc.acbl)) {
			for (String stringa : lista) {
				// getBytes uses the platform default charset.
				fout.write((stringa+"\r\n").getBytes());
			}
			fout.flush();
		}
		catch (IOException io) {
			err = new Gerrori(io,classe);
			err.scrivierrore(rc.esito);
			vi.videolog("Errore Apertura file uscita. Esco !!!");
			fatal = true;
		}
	}

	/****************************************************************
	 * Metodo per il recupero dati ufficiali cassetto fiscale       *
	 ****************************************************************/
	public List <Map> recuperatabella(String anno, int flag, int ultimo, int cosa)
	//****************************************************************
	{
		// Returns one map per payment row of the chosen year. Rows up to ultimo are skipped, and
		// for F24 rows cosa filters by protocol format.
		vi.videolog("Recupero tabella per anno : "+anno);
		
		List ritorno = new ArrayList(); 
		
		try {
			// annosubmit[flag] ends with "Anno=", so the year completes the query.
			generaget(annosubmit[flag]+anno);
		}
		catch (IOException io)  {
			err = new Gerrori(io,classe);
			err.scrivierrore(rc.esito);
			fatal = true;
			return ritorno;
		}
		catch (Throwable t) {
			// Errors other than IOException, such as from parsing, drop this year without setting
			// fatal.
			t.printStackTrace();
			vi.videolog("Errore istanziamento parser jericho. Scarto record.");
			return ritorno;
		}
		
		// The data table is the first "dati" element inside the first "dati_contenuto" element;
		// any missing level drops the year.
		List <Element> dati_contenuto = s.getAllElementsByClass("dati_contenuto");
		
		if (dati_contenuto.isEmpty()) {
			vi.videolog("Div \"dati_contenuto\" non trovato. Scarto record.");
			return ritorno;
		}
		
		List <Element> tabelle = dati_contenuto.get(0).getAllElementsByClass("dati");
		
		if (tabelle.isEmpty()) {
			vi.videolog("Div \"dati\" non trovato. Scarto record.");
			return ritorno;
		}
		
		List <Element> trs = tabelle.get(0).getAllElements("tr");
		if (trs.isEmpty()) {
			vi.videolog("Righe tabella non trovate. Scarto record.");
			return ritorno;
		}
		// flag 0 parses F23 rows and flag 1 F24 rows; any other flag returns an empty list.
		switch (flag) {
			case 0	:	vi.videolog("Elaborazione F23...");
						// Each F23 row is read by its cells' headers attributes and kept only when
						// all four fields (detail link, payment date, reason, balance) were found.
						for (Element tr : trs) {
							List <Element> tds = tr.getAllElements("td");
							if (tds.isEmpty()) continue;
							Map	elementi = new TreeMap();
							int aggiungi = 0;
							for (Element td : tds) {
								String headers = td.getAttributeValue("headers");
								if (headers == null) continue;
								if (headers.equalsIgnoreCase("dettaglio")) {
									Element a_rif = td.getFirstElement("a");
									if (a_rif == null) continue;
									String rif = a_rif.getAttributeValue("href").trim();
									int indice;
									try {
										// The index is the number after "&indice=" in the detail
										// link, e.g. "...&indice=12" gives 12; ultimo -1 disables
										// the filter, otherwise indexes up to ultimo are skipped.
										indice = Integer.parseInt(rif.split("&indice=")[1]);
										// break leaves the cell loop, so the row has fewer than
										// four fields and is not added.
										if (ultimo != -1 && indice <= ultimo) break;
									}
									catch (Throwable t) {t.printStackTrace();break;}
									// Whitespace inside the link is removed before it is made
									// absolute with urlbase.
									elementi.put("URL",urlbase+rif.replaceAll("\\s+", ""));
									elementi.put("INDICE",indice);
									aggiungi ++;
								}
								else if (headers.equalsIgnoreCase("dataversamento")) {
									String data = td.getTextExtractor().toString().trim();
									String[] adata = data.split("/");
									if (adata.length != 3) break;
									// A day/month/year text becomes yyyymmdd with zero padding, so
									// a one-digit day or month gains a leading zero.
									data =  String.format("%04d%02d%02d",Integer.parseInt(adata[2]),Integer.parseInt(adata[1]),Integer.parseInt(adata[0]));
									elementi.put("DATA",data);
									aggiungi++;
								}
								else if (headers.equalsIgnoreCase("causale")) {
									elementi.put("CAUSALE",td.getTextExtractor().toString().trim());
									aggiungi++;
								}
								else if (headers.equalsIgnoreCase("saldo")) {
									// The balance cell must hold exactly an amount and a currency
									// separated by one space, e.g. "12,50 EUR" gives SALDO "12,50"
									// and VALUTA "EUR".
									String[] ssaldo = td.getTextExtractor().toString().trim().split(" ");
									if (ssaldo.length != 2) break;
									elementi.put("SALDO",ssaldo[0]);
									elementi.put("VALUTA",ssaldo[1]);
									aggiungi++;
								}
							}
							// The counter reaches 4 only when each of the four headers was found
							// and parsed once.
							if (aggiungi == 4) ritorno.add(elementi);
						}
						break;
			// F24 rows are read by cell position: 0 index and link, 1 number of delegations, 2
			// date, 3 balance, 4 protocol, 5 receipt link.
			case 1	:	vi.videolog("Elaborazione F24...");
						List <Element> piudeleghe = new ArrayList();
						for (Element tr : trs) {
							List <Element> tds = tr.getAllElements("td");
							// Rows with fewer than six cells, such as header rows, are skipped.
							if (tds.isEmpty() || tds.size()<6) continue;
							else {
								Map	elementi = new TreeMap();
								String protocollo = tds.get(4).getTextExtractor().toString().trim();
								// cosa 0 keeps all rows; cosa 1 drops protocols containing "-" and
								// cosa 2 drops those containing "/".
								if (cosa > 0 && ((protocollo.contains("-") && cosa == 1) || (protocollo.contains("/") && cosa == 2))) continue;
								int numerodeleghe = 0;
								try {numerodeleghe = Integer.parseInt(tds.get(1).getTextExtractor().toString().trim());}
								catch (Throwable t) {t.printStackTrace();continue;}
								Element a_rifq = tds.get(5).getFirstElement("a");
								String rif = tds.get(0).getFirstElement("a").getAttributeValue("href");
								if (rif == null) continue;
								elementi.put("URL",urlbase+rif.trim());
								int indice = 0;
								try {
									// The page index is 1-based and is stored 0-based, e.g. text
									// "5" gives 4; with ultimo 4 that row is skipped, with ultimo
									// 3 it is kept.
									indice = Integer.parseInt(tds.get(0).getTextExtractor().toString().trim());
									indice--;
								}
								catch (Throwable t) {t.printStackTrace();continue;}
								if (ultimo >= indice) continue;
								// Rows covering several delegations are set aside and expanded
								// from their detail pages by recuperapiudeleghe.
								if (numerodeleghe > 1) piudeleghe.add(tr);
								else {
								 try {
										elementi.put("INDICE",indice);
										elementi.put("PROTOCOLLO",protocollo);
										elementi.put("NUMERODELEGHE",numerodeleghe);
										// A single-delegation row uses its delegation count (1) as
										// its progressive number.
										elementi.put("PROGDELEGA",numerodeleghe);
										String data = tds.get(2).getTextExtractor().toString().trim();
										String[] adata = data.split("/");
										if (adata.length != 3) continue;
										data =  String.format("%04d%02d%02d",Integer.parseInt(adata[2]),Integer.parseInt(adata[1]),Integer.parseInt(adata[0]));
										elementi.put("DATA",data);
										String[] ssaldo = tds.get(3).getTextExtractor().toString().trim().split(" ");
										if (ssaldo.length != 2) continue;
										elementi.put("SALDO",ssaldo[0]);
										elementi.put("VALUTA",ssaldo[1]);									
									}
									catch (Throwable t) {t.printStackTrace();continue;}
									// URLQ is "" when the receipt cell has no link, so callers can
									// test for an empty string.
									if (a_rifq != null) elementi.put("URLQ",urlbase+a_rifq.getAttributeValue("href").trim().replaceAll("\\s+", ""));
									else elementi.put("URLQ","");
									ritorno.add(elementi);
								}	
							}
						}
						// Multi-delegation maps are appended after all single ones, not in page
						// order; if fetching them set fatal, the process exits.
						ritorno.addAll(recuperapiudeleghe(piudeleghe));
						if (fatal) System.exit(-1);
						break;
		}
		return ritorno;
	}

	/****************************************************************
	 * Metodo per recupero di dati di F24 con più deleghe           *
	 ****************************************************************/
	private List <Map> recuperapiudeleghe(List <Element> piudeleghe)
	//****************************************************************
	{
		// Opens the detail page of each row set aside above and returns one map per delegation
		// listed there, each carrying the parent row's index, protocol and delegation count.
		fatal = false;
		ArrayList <Map>	ritorno = new ArrayList();
		for (Element tr : piudeleghe) {
			List <Element> tds = tr.getAllElements("td");
			if (tds.isEmpty() || tds.size()<6) continue;
			else {
				String protocollo = tds.get(4).getTextExtractor().toString().trim();
				int numerodeleghe = 0;
				int indice = 0;
				try {
					numerodeleghe = Integer.parseInt(tds.get(1).getTextExtractor().toString().trim());
				}
				catch (Throwable t) {
					t.printStackTrace();
					continue;
				}
				try {
					indice = Integer.parseInt(tds.get(0).getTextExtractor().toString().trim());
					indice--;
				}
				catch (Throwable t) {
					t.printStackTrace();
					continue;
				}
				// The detail link comes from the first cell of the parent row.
				String rif = tds.get(0).getFirstElement("a").getAttributeValue("href");
				if (rif == null) continue;
				try {
					// This request replaces s, which is why the parent rows were collected as
					// elements beforehand.
					generaget(urlbase+rif.trim().replaceAll("\\s+", ""));
				}
				catch (IOException io)  {
					err = new Gerrori(io,classe);
					err.scrivierrore(rc.esito);
					fatal = true;
					return ritorno;
				}
				catch (Throwable t) {
					// Errors other than IOException stop the expansion and return what was
					// gathered, without setting fatal.
					t.printStackTrace();
					vi.videolog("Errore istanziamento parser jericho. Scarto record.");
					return ritorno;
				}
				List <Element> dati_contenuto = s.getAllElementsByClass("dati_contenuto");
				// A detail page without the expected structure ends the whole expansion, so
				// remaining rows are not processed.
				if (dati_contenuto.isEmpty()) return ritorno;
				List <Element> tabelle = dati_contenuto.get(0).getAllElementsByClass("dati");
				if (tabelle.isEmpty()) return ritorno;
				List <Element> trs = tabelle.get(0).getAllElements("tr");
				if (trs.isEmpty()) return ritorno;
				for (Element tr1 : trs) {
					List <Element> tds1 = tr1.getAllElements("td");
					// Detail rows need at least five cells: 0 progressive number and link, 1 date,
					// 2 balance, 4 receipt link.
					if (tds1.isEmpty() || tds1.size()<5) continue;
					else {
						Map	elementi = new TreeMap();
						elementi.put("INDICE",indice);
						elementi.put("PROTOCOLLO",protocollo);
						elementi.put("NUMERODELEGHE",numerodeleghe);
						String rif1 = tds1.get(0).getFirstElement("a").getAttributeValue("href");
						if (rif1 == null) continue;
						elementi.put("URL",urlbase+rif1.trim().replaceAll("\\s+", ""));
						int progdelega = 0;
						try {
							// PROGDELEGA here is the delegation's own number on the detail page,
							// not the count.
							progdelega = Integer.parseInt(tds1.get(0).getTextExtractor().toString().trim());
						}
						catch (Throwable t) {
							t.printStackTrace();
							continue;
						}
						elementi.put("PROGDELEGA",progdelega);
						try { 
							String data = tds1.get(1).getTextExtractor().toString().trim();
							String[] adata = data.split("/");
							if (adata.length != 3) continue;
							data =  String.format("%04d%02d%02d",Integer.parseInt(adata[2]),Integer.parseInt(adata[1]),Integer.parseInt(adata[0]));
							elementi.put("DATA",data);
							String[] ssaldo = tds1.get(2).getTextExtractor().toString().trim().split(" ");
							if (ssaldo.length != 2) continue;
							elementi.put("SALDO",ssaldo[0]);
							elementi.put("VALUTA",ssaldo[1]);
						}
						catch (Throwable t) {
							t.printStackTrace();
							continue;
						}
						Element a_rifq = tds1.get(4).getFirstElement("a");
						if (a_rifq != null) elementi.put("URLQ",urlbase+a_rifq.getAttributeValue("href").trim().replaceAll("\\s+", ""));
						else elementi.put("URLQ","");
						ritorno.add(elementi);
					}
				}
			}
		}
		return ritorno;
	}

	/****************************************************************
	 * Metodo per recupero quietanza                                *
	 ****************************************************************/
	public boolean recuperaq(String url,String nomefile)
	//****************************************************************
	{
		// Succeeds only when the response is a non-HTML body, which is written to nomefile plus
		// ".pdf".
		vi.videolog("Recupero Quietanza.");
		try {
			generaget(url.replaceAll("\\s+", ""));
		}
		catch (IOException io)  {
			err = new Gerrori(io,classe);
			err.scrivierrore(rc.esito);
			fatal = true;
			return false;
		}
		try {
			// An HTML reply, such as an error page, leaves entity null and is treated as a
			// failure.
			if (entity == null) 
			{
				vi.videolog("Errore Recupero Quietanza.");
				return false;
			}
			// scrivifile handles its own write errors by ending the process.
			scrivifile(nomefile+".pdf");
			vi.videolog("Processo file : "+nomefile+".pdf");
			return true;
		}
		catch (Throwable t) {
			t.printStackTrace();
			vi.videolog("Errore Scrittura Quietanza.");
			return false;
		}
	}
	
	/****************************************************************
	 * Metodo per recupero di pagina html e pdf della delega        *
	 ****************************************************************/
	public String recuperapagina(String url,String anno,String cf,String indice,String tipo)
	//****************************************************************
	{
		// Saves a cleaned copy of the delegation page as HTML and its PDF beside it. It returns
		// the shared base path without extension, or "" when any step fails.
		vi.videolog("Recupero pagina html e file pdf associato.");

		String ritorno = "";

		try {
			generaget(url.replaceAll("\\s+", ""));
		}
		catch (IOException io)  {
			err = new Gerrori(io,classe);
			err.scrivierrore(rc.esito);
			fatal = true;
			return ritorno;
		}
		
		// A non-HTML reply is released so the connection can be reused.
		if (s == null) {
			EntityUtils.consumeQuietly(entity);
			vi.videolog("Errore recupero pagina.");
			return ritorno;
		}
		
		// The centrato element is taken before the stylesheet requests below replace s; the
		// element keeps its own reference to this page.
		List <Element> div = s.getAllElementsByClass("centrato");
		if (div.isEmpty()) {
			vi.videolog("Errore div \"centrato\" non trovato. Scarto record.");
			return ritorno;
		}
		// With no cf given, it is read from the first strong element inside the first "primo"
		// element; without one a fixed all-zero code is used so the file name is still formed.
		if (cf.trim().equals("")) {
			Element utente = s.getAllElementsByClass("primo").get(0);
			Element codfisc = utente.getFirstElement("strong");
			if (codfisc == null) cf = "0000000000000000";
			else cf = codfisc.getTextExtractor().toString().trim();
		}
		
		Cfglobal	= cf;

		vi.videolog("Elaborazione record : "+tipo+"_"+cf+"_"+anno+"_"+indice);

		StringBuilder sb = new StringBuilder();
		sb.append("<html lang=\"it\"><head><meta content=\"text/html; charset=ISO-8859-1\" http-equiv=\"Content-Type\">");
		// The styles are fetched only while the per-instance cache is empty.
		if (scsscassetto.equals(""))
		recuperacsscassetto();
		sb.append(scsscassetto);
		sb.append("</head><body>");

		Element dcentrato = div.get(0);
		if (dcentrato == null) {
			vi.videolog("Errore elaborazione pagina. Scarto record.");
			return ritorno;
		}

		// The PDF is the first link inside the page whose href contains "stampa=P"; without it the
		// record is dropped before anything is written.
		List <Element> alink = dcentrato.getAllElements("a");
		String pdf = null; 
		for (Element link : alink) {
			if (link.getAttributeValue("href") != null && link.getAttributeValue("href").contains("stampa=P")) {
				String slink = link.getAttributeValue("href").trim();
				pdf = urlbase+slink.replaceAll("\\s+", "");
				break;
			}
		}
		if (pdf == null) {
			vi.videolog("Errore recupero link delega. Scarto record.");
			return ritorno;
		}
		// Carriage returns, images, link tags and the " stampa" text are removed so the saved page
		// has no dead links or images.
		String uscita = dcentrato.toString().replace("\r","");
		uscita = uscita.replaceAll("<img[^>]+>","");
		uscita = uscita.replaceAll("<a href[^>]+>", "");
		uscita = uscita.replaceAll("</a>", "");
		uscita = uscita.replaceAll(" stampa","&nbsp;");
		sb.append(uscita);
		sb.append("</div></body></html>");
		
		vi.videolog("Scrivo file : "+rc.dirtemp+FS+tipo+"_"+cf+"_"+anno+"_"+indice+".html");
		vi.videolog("Processo file : "+rc.dirtemp+FS+tipo+"_"+cf+"_"+anno+"_"+indice+".html");
		// Files are named tipo_cf_anno_indice with .html and .pdf, both under rc.dirtemp.
		try (OutputStream	ffout = new FileOutputStream(rc.dirtemp+FS+tipo+"_"+cf+"_"+anno+"_"+indice+".html");
			OutputStreamWriter	fout = new OutputStreamWriter(ffout,"ISO-8859-1")) {
			fout.write(sb.toString());
			fout.flush();
		}
		catch (Throwable t) {
			t.printStackTrace();
			vi.videolog("Errore scrittuta pagina html. Scarto record.");
			return ritorno;
		}
		vi.videolog("Eseguo richiesta download delega.");
		try {
			// The PDF request replaces s and entity; scrivifile writes whichever one results.
			generaget(pdf);
		}
		catch (IOException io)  {
			err = new Gerrori(io,classe);
			err.scrivierrore(rc.esito);
			fatal = true;
			return ritorno;
		}
		try {
			scrivifile(rc.dirtemp+FS+tipo+"_"+cf+"_"+anno+"_"+indice+".pdf");
			vi.videolog("Processo file : "+rc.dirtemp+FS+tipo+"_"+cf+"_"+anno+"_"+indice+".pdf");
		}
		catch (Throwable t) {
			t.printStackTrace();
			vi.videolog("Errore scrittura file pdf. Scarto record.");
			return ritorno;
		}
		
		vi.videolog("Fine Recupero pagina html e file pdf associato.");
		// The caller adds ".html" or ".pdf" to this base path.
		ritorno = rc.dirtemp+FS+tipo+"_"+cf+"_"+anno+"_"+indice;
		return ritorno;
	} 
	
	/****************************************************************
	 * Metodo per recupero CSS del cassetto fiscale                 *
	 ****************************************************************/
	private void recuperacsscassetto()
	//****************************************************************
	{
		// Reads response.getEntity() directly; one sheet's failure is printed and skipped, so the
		// cache may hold only some sheets.
		vi.videolog("Recupero fogli di stile.");
		for (String css : csscassetto) {
			try {
				generaget(css);
				scsscassetto = scsscassetto 
							+ "<style type=\"text/css\">" 
							+ EntityUtils.toString(response.getEntity(), "ISO-8859-1").replace("\r", "")
							+ "</style>";
			}
			catch (Throwable t) {
				t.printStackTrace();
				vi.videolog("Errore recupero foglio di stile");
			}
		}
	}

	/****************************************************************
	 * PARTE DI LOGIN CONSERVAZIONE SOSTITUTIVA                     *
	 ****************************************************************/

	/****************************************************************
	 * Metodo per recupero avvisi documenti regolari e irregolari   *
	 ****************************************************************/
	public List <Map> recavv(int tipo, int modo, int anno)
	//****************************************************************
	{
		// Lists the notices of one year. Depending on modo it downloads their files to rc.dirtemp,
		// with the name taken from the Content-Disposition header.
		fatal = false;
		List <Map> ritorno = new ArrayList();
		try {
			// tipo 0 opens the regular notices and tipo 1 the irregular ones.
			switch (tipo) {
				case 0: generaget(avvreg);vi.settalabel("Avv. Reg.");break;
				case 1: generaget(avvirr);vi.settalabel("Avv. Irreg.");break;
			}
		}
		catch (IOException io)  {
			err = new Gerrori(io,classe);
			err.scrivierrore(rc.esito);
			fatal = true;
			return ritorno;
		}

		// Rows come from the first element of class "ricevute"; without it the result is empty.
		Element tabella = s.getFirstElementByClass("ricevute");
		if (tabella == null) return ritorno;
		else {
			List <Element> righe = tabella.getAllElements("tr");
			if (righe.isEmpty()) return ritorno;
			else {
				float incremento = 100f;
				// Progress is reported per row as a share of 100, e.g. 4 rows give 25 per row.
				if (righe.size() != 0) incremento = 100f / righe.size();
				int	attuale = 0;
				Attribute a = null;
				for (Element riga : righe) {
					attuale++;
					vi.avanza(attuale,incremento);
					List <Element> colonne = riga.getAllElements("td");
					if (colonne.isEmpty()) continue;
					int iAnnook = 0;
					String sAnnook = "";
					for (Element colonna : colonne) {
						a = colonna.getAttributes().get("headers");
						if (a != null && a.hasValue() && a.getValue().trim().equals("nomefile")) { 
							sAnnook = colonna.getTextExtractor().toString().trim();
							try {
								// Characters 3-4 of the file name are read as a two-digit year. A
								// parse failure gives 0, which matches only anno 2000.
								iAnnook = Integer.parseInt(sAnnook.substring(3,5));
							}
							catch (Throwable t) {
								t.printStackTrace();
								iAnnook = 0;
							}
							break;
						}
					}
					// Only rows whose name encodes the requested year are turned into maps keyed
					// by each cell's headers value.
					if (iAnnook+2000 == anno) {
						TreeMap	r	=	new TreeMap();
						for (Element colonna : colonne) {
							a = colonna.getAttributes().get("headers");
							if (a == null || !a.hasValue()) continue;
							String valore = a.getValue().trim();
							if (!valore.equals("elenco")) r.put(valore,colonna.getTextExtractor().toString().trim());
							else {
								// The "elenco" cell's first link is the download; its first image
								// tells whether the file was already downloaded.
								Element href = colonna.getAllElements("a").get(0);
								r.put(valore,urlbase+href.getAttributeValue("href"));
								Element img = href.getAllElements("img").get(0);
								int scaricata = 0;
								if (img.getAttributeValue("src").contains("downlded.gif")) scaricata = 1;
								// modo 0 keeps every row, modo 1 keeps only rows already
								// downloaded and modo 2 only those not yet downloaded. A dropped
								// row's map is emptied and not added.
								if (modo != 0 && ((modo == 1 && scaricata == 0) || (modo == 2 && scaricata == 1))) {
									r = new TreeMap();
									break;
								}
								else {
									try  {
										// Downloads the file and writes it under the name from
										// Content-Disposition; a network error returns an empty
										// list and discards earlier rows.
										generaget(r.get("elenco").toString());
										vi.videolog("Elaboro file : "+rc.dirtemp+FS+cdfn);
										scrivifile(rc.dirtemp+FS+cdfn);
									}
									catch (IOException io)  {
										err = new Gerrori(io,classe);
										err.scrivierrore(rc.esito);
										fatal = true;
										return new ArrayList();
									}	
									// nomedown records the local path of the downloaded file.
									r.put("nomedown",rc.dirtemp+FS+cdfn);
								}
							}
						}
						if (!r.isEmpty()) ritorno.add(r);
					}
				}
			}
		}
		return ritorno;
	}
	
	/****************************************************************
	 * Metodo per logout conservazione sostitutiva                  *
	 ****************************************************************/
	public void logoutat()
	//****************************************************************
	{
		// Same logout as the cadastral service.
		logoutcatasto();
	}

	/****************************************************************
	 * Metodo per scrittura file uscita conservazione sostitutiva   *
	 ****************************************************************/
	public void scriviuscitaat(List <String> lista)
	//****************************************************************
	{
		// Writes to rc.acbl exactly as for the tax drawer.
		scriviuscitacassetto(lista);
	}
	/****************************************************************
	 * Metodo stampare controllo conservazione sostitutiva          *
	 ****************************************************************/
	public void scriviuscitacontrollo(Map univoco)
	//****************************************************************
	{
		// Writes each map value's text on its own CRLF line to rc.acbl, in the map's iteration
		// order.
		fatal	= false;
		vi.videolog("Scrittuta file output "+rc.acbl);
		File delfile = new File(rc.acbl);
		delfile.delete();

		Collection collezione = univoco.values();
		Iterator it = collezione.iterator();
		try (FileOutputStream fout = new FileOutputStream(rc.acbl)) {
			while(it.hasNext() ) {
				fout.write((it.next().toString()+"\r\n").getBytes());
			}
			fout.flush();
		}
		catch (IOException io) {
			err = new Gerrori(io,classe);
			err.scrivierrore(rc.esito);
			vi.videolog("Errore Apertura file uscita. Esco !!!");
			fatal = true;
		}
	}
		
	/****************************************************************
	 * Metodo per il sottoprogramma di Controllo impr.              *
	 ****************************************************************/
	public ArrayList recuperavettori() 
	//****************************************************************
	{
		// Sends no request; it parses the receipts table already in s, so a request loading that
		// page must come first.
		MicrosoftTagTypes.register();
		PHPTagTypes.register();
		PHPTagTypes.PHP_SHORT.deregister();
		MasonTagTypes.register();
		
		ArrayList filetracciato = new ArrayList();

		String chiavefile = "";
		String chiaveurl = "";
		String protocollo = "";
		int scaricata	= 0;
		String uscita = "";

		// Every td with a headers attribute contributes a fixed-width field to the current record.
		// The order of the fields follows the order of the cells on the page.
		List <Element> documento = s.getAllElements("td"); 

		for (Element elemento : documento ){
			Map	tracciato = new TreeMap();
			// A fresh Formatter is made per cell because a Formatter's toString returns everything
			// formatted into it so far.
			Formatter f = new Formatter();

			String attributo = elemento.getAttributeValue("headers");
			if (attributo == null) continue;

			if (attributo.equals("protocollo")) {
				protocollo = elemento.getTextExtractor().toString().trim();
				// The protocol is right-aligned in 17 characters and also kept separately for the
				// record map.
				uscita = uscita  + f.format("%17s", elemento.getTextExtractor()).toString();
			}
			else if (attributo.equals("tipodoc")) uscita = uscita  + f.format("%5s", elemento.getTextExtractor()).toString();
			else if (attributo.equals("ricevuta")) {
				List <Element> dhref = elemento.getAllElements("a");
				List <Element> dimgs = elemento.getAllElements("img");
				// Without a link the URL field is 128 blanks and the stored url is "".
				if (dhref.size() == 0) {
					uscita = uscita  +f.format("%-128s", "");
					chiaveurl = "";
				}
				for (Element href : dhref) {
					if (href.getAttributeValue("href") == null || href.getAttributeValue("href").equals(" ") )
					{
						uscita = uscita  + f.format("%-128s", "");
						chiaveurl = "";
					}
					else {
						uscita = uscita  + f.format("%-128s",urlbase+ href.getAttributeValue("href"));
						chiaveurl = href.getAttributeValue("href");
					}
				}
				// The status digit is 3 without an image, 0, 1 or 2 for the ready, downloaded and
				// not-ready icons, and 9 for an image without src.
				if (dimgs.size() == 0 ) {
					uscita = uscita  + "3";
					scaricata = 3;
				}
				for (Element img : dimgs) {
					if ("/img/ready.gif".equals(img.getAttributeValue("src")))			{
						uscita = uscita +"0";
						scaricata = 0;
					}
					if ("/img/downlded.gif".equals(img.getAttributeValue("src")))		{
						uscita = uscita + "1";
						scaricata = 1;
					}
					if ("/img/notready.gif".equals(img.getAttributeValue("src")))		{
						uscita = uscita + "2";
						scaricata = 2;
					}
					if (img.getAttributeValue("src") == null || img.getAttributeValue("src").equals(" "))	{
						uscita = uscita + "9";
						scaricata = 9;
					}
				}
			}
			else if (attributo.equals("stato")) uscita = uscita  + f.format("%-20s", elemento.getTextExtractor().toString());
			else if (attributo.equals("nomefile"))
			{
				// The file name is padded to 36 characters. The datainvio cell below is taken as
				// dd/mm/yyyy and reordered to yyyymmdd by fixed positions.
				uscita = uscita  + f.format("%-36s", elemento.getTextExtractor().toString());
				chiavefile = elemento.getTextExtractor().toString();
			}
			else if (attributo.equals("datainvio")) uscita = uscita  + f.format("%4s%2s%2s",
					elemento.getTextExtractor().toString().substring(6, 10),
					elemento.getTextExtractor().toString().substring(3, 5),
					elemento.getTextExtractor().toString().substring(0, 2)
					);
			else if (attributo.equals("inviante")) uscita = uscita  + f.format("%-36s", elemento.getTextExtractor().toString());
			else if (attributo.equals("incaricato")) uscita = uscita  + f.format("%-36s", elemento.getTextExtractor().toString());
			else if (attributo.equals("motivoscarto")) uscita = uscita  + f.format("%2s", elemento.getTextExtractor().toString());
			else if (attributo.equals("documenti totale")) uscita = uscita  + f.format("%3s", elemento.getTextExtractor().toString());
			else if (attributo.equals("documenti acquisiti")) uscita = uscita  + f.format("%3s", elemento.getTextExtractor().toString());
			else if (attributo.equals("documenti scartati")) {
				// The "documenti scartati" cell closes a record: the map is stored and every
				// per-record value is reset for the next row.
				uscita = uscita  + f.format("%3s", elemento.getTextExtractor().toString());
				if (uscita.length() > 0) {
					tracciato.put("scaricata", scaricata);
					tracciato.put("url", chiaveurl);
					tracciato.put("nomefile", chiavefile);
					tracciato.put("record", uscita);
					tracciato.put("protocollo", protocollo );
					filetracciato.add(tracciato);
					chiavefile		= "";
					chiaveurl		= "";
					protocollo		= "";
					scaricata		= 0;
					uscita			= "";
				}
			}
		}
		return filetracciato;
	}
	
	/****************************************************************
	 * Metodo per lo scarico dei deleganti                          *
	 ****************************************************************/
	public void ScaricaDeleganti()
	//****************************************************************
	{
		// Writes "value|text" lines for each delegator option to rc.acbl, excluding the user's own
		// entry and blank values.
		fatal = false;
		try {
			 generaget(listdele);
		}
		catch (IOException io)  {
		err = new Gerrori(io,classe);
		err.scrivierrore(rc.esito);
		fatal = true;
		return;
		}
		ArrayList records = new ArrayList();
		MicrosoftTagTypes.register();
		PHPTagTypes.register();
		PHPTagTypes.PHP_SHORT.deregister();
		MasonTagTypes.register();
		List <Element> documento = s.getAllElements("option"); 
		for (Element elemento : documento ) {
			String valore	= elemento.getAttributeValue("value");
			if (!valore.equals(rc.utente) && !valore.trim().equals("")) records.add(valore+"|"+elemento.getTextExtractor().toString());
		} 
		// With no other delegators a NO_DELE_FOUND error is logged and fatal is set, and no file
		// is written.
		if (records.size() == 0 )
		{
			err = new Gerrori(new TsException(TsException.eErrori.NO_DELE_FOUND), classe);
			err.scrivierrore(rc.esito);
			fatal = true;
		}
		else scriviuscitaat(records);
	}
	
	/****************************************************************
	 * Metodo per recuperare informazioni sullo stato dell'utente   *
	 ****************************************************************/
	public String recuperainformazioni() 
	//****************************************************************
	{
		// Builds one fixed-layout status line from the messages page: user, security-environment
		// expiry, password expiry date and three notice counts.
		fatal = false;

		try {
			generaget(messaggi);
		}
		catch (IOException io)  {
			err = new Gerrori(io,classe);
			err.scrivierrore(rc.esito);
			fatal = true;
			return "";
		}

		MicrosoftTagTypes.register();
		PHPTagTypes.register();
		PHPTagTypes.PHP_SHORT.deregister();
		MasonTagTypes.register();
		int     giorni		= 0;
		// Defaults used when the page lacks the corresponding text: eight zeros for dates and 0
		// for counts.
		String  ambsca		= "00000000";
		int     regolari	= 0;
		int     irregolari	= 0;
		int     ricevute	= 0;
		String tmpscad = "";
		List <Element> documento = s.getAllElements("strong"); 
		for (Element elemento : documento ) {
			tmpscad = elemento.getTextExtractor().toString(); 
			if (tmpscad.startsWith("Scadenza password fra")) {
				// Keeps only the digits of the text, e.g. a text whose only number is 30 gives 30.
				// Several numbers are joined, so 1 and 2 give 12. A parse failure leaves the
				// default.
				tmpscad = tmpscad.replaceAll("[^0-9]","").trim();
				try {giorni = Integer.parseInt(tmpscad);}
				catch (Exception e) {}
			}
			// The security-environment date is kept as the digits of the text.
			if (tmpscad.startsWith("Ambiente di sicurezza disponibile con scadenza il "))	ambsca = tmpscad.replaceAll("[^0-9]","").trim();
		}
		documento = s.getAllElements("a");
		for (Element elemento : documento ) {
			String riferimento = elemento.getAttributeValue("href");
			if (riferimento == null) continue;
			tmpscad = elemento.getTextExtractor().toString(); 
			// Counts are read from the text of links whose href starts with these paths, using the
			// same digits-only rule.
			if (riferimento.startsWith("/Servizi/AvvisiReg/ListaAvvisiReg.do?tipoDoc=ARI")) {
				tmpscad = tmpscad.replaceAll("[^0-9]","").trim();
				try {regolari = Integer.parseInt(tmpscad);}
				catch (Exception e) {}
			}
			if (riferimento.startsWith("/Servizi/Preavvisi/ListaPreavvisi.do?tipoDoc=PTI")) {
				tmpscad = tmpscad.replaceAll("[^0-9]","").trim();
				try {irregolari = Integer.parseInt(tmpscad);}
				catch (Exception e) {}
			}
			if (riferimento.startsWith("/Ricevute/Dispatcher?type=I&func=RNL"))	{
				tmpscad = tmpscad.replaceAll("[^0-9]","").trim();
				try {ricevute = Integer.parseInt(tmpscad);}
				catch (Exception e) {}
			}
		}
		String pwdscad = "00000000";
		String utentefinale = "";
		// The password expiry date is today plus the remaining days, formatted as ddMMyyyy; 0 days
		// keeps eight zeros.
		if (giorni > 0) {
			Calendar d1 = Calendar.getInstance();
			d1.add(Calendar.DATE,giorni);
			pwdscad	= String.format("%02d%02d%04d", d1.get(Calendar.DATE),d1.get(Calendar.MONTH)+1,d1.get(Calendar.YEAR));
		}
		if (!rc.delegante.equals("")) utentefinale = rc.delegante;
		else utentefinale = rc.utente;
		// The user is left-aligned in 8 characters but not truncated, so a 16-character user
		// lengthens the line by 8. Counts are zero-padded to 4, e.g. 5 gives "0005".
		return String.format("%-8s%-8s%-8s%04d%04d%04d",utentefinale,ambsca,pwdscad,regolari,irregolari,ricevute);
	}
	
	/****************************************************************
	 * Metodo per cambio password utente                            *
	 ****************************************************************/
	public void changepassword()
	//****************************************************************
	{
		// Posts the old password and the new one twice, with first set to 0, to the password form.
		vi.videolog("Cambio password in corso...");
		List	<NameValuePair>	nvps	= new ArrayList <NameValuePair>();
		nvps.add(new BasicNameValuePair("first", "0"));
		nvps.add(new BasicNameValuePair("oldpw", rc.password));
		nvps.add(new BasicNameValuePair("newpw", rc.newpwd));
		nvps.add(new BasicNameValuePair("newpwf", rc.newpwd));
		
		fatal = false;

		try {
			generapost(chgpwd,nvps);
		}
		catch (IOException io)  {
			err = new Gerrori(io,classe);
			err.scrivierrore(rc.esito);
			fatal = true;
			return;
		}

		MicrosoftTagTypes.register();
		PHPTagTypes.register();
		PHPTagTypes.PHP_SHORT.deregister();
		MasonTagTypes.register();
		
		String		sstrong			= "";
		boolean	ok				= false;
		
		List <Element> strongs = s.getAllElements("strong");
		for (Element strong : strongs) {
			sstrong = strong.getTextExtractor().toString().trim();
			// Success is recognised only by a strong element whose text equals the confirmation
			// message, ignoring case.
			if (sstrong.equalsIgnoreCase("Cambio password effettuato con successo.")) {
				ok = true;
				vi.videolog("Cambio password eseguito !");
				break;
			}
		}
		if (!ok) {
			vi.videolog("Errore cambio password !");
			String errore = "Errore generico";
			String appo = "";

			// The reason is the last non-empty list item inside any errore_txt element; without
			// one it stays "Errore generico".
			List <Element> eleerr = s.getAllElementsByClass("errore_txt");
			if (!eleerr.isEmpty()) {
				for (Element elemento : eleerr) {
					List <Element> lis = elemento.getContent().getAllElements("li");	
						for (Element li  : lis ) {
							appo = li.getTextExtractor().toString().trim();
							if (appo.length()  > 0) errore = appo;
						}
					}
				}
			// The failure is reported as CHGPWD_ERROR with the server's reason attached, and fatal
			// is set.
			TsException te = new TsException(TsException.eErrori.CHGPWD_ERROR);
			te.smotivo = errore;
			err = new Gerrori(te,classe);
			err.scrivierrore(rc.esito);
			fatal = true;
		}
	}
}
