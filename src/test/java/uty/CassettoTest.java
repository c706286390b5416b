/*
 * Tests the tax-drawer flow of Connettore. controllautenzacassetto and then eseguilogincassetto
 * open the drawer; after that come the year checks, the F23 and F24 tables, the payment pages with
 * their PDFs and receipts, the output and the logoff. The helper runs both steps in that order
 * with a record holding PINCODE and CF and returns the connector, so each test starts from an open
 * drawer.
 */
package uty;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/** Jobs 10-13: tax-drawer user type and login, years and F23/F24 tables, delegation pages, output and logoff. */
public class CassettoTest extends ProvaPortale {

	private Connettore cassetto(String utente, String pin, String cf)
	{
		accedi(utente).controllautenzacassetto();
		Map<String, String> record = new HashMap<>();
		record.put("PINCODE", pin);
		record.put("CF", cf);
		co.eseguilogincassetto(record);
		return co;
	}

	@Test
	public void fisconline()
	{
		assertFalse(cassetto(ROSSI, "7654321", "").fatal);
		// The test expects tipocassetto 1 for a user without clients, and 2 for a user entering
		// for a client, as the next test shows.
		assertEquals(1, co.tipocassetto);
		// In these tests a second argument of 0 means F23 and 1 means F24, matching the Tipo in
		// the table URLs.
		assertTrue(co.controllaanni("2011", 1));
	}

	@Test
	public void entratelPerUnCliente() throws Exception
	{
		assertFalse(cassetto(NERI, "9988776", "BNNWGW11R85M956C").fatal);
		assertEquals(2, co.tipocassetto);
		assertTrue(co.controllaanni("2012", 1));
		// A wrong PIN on a second login sets fatal. The reason starts with a "Verifica Pincode : "
		// prefix before the page's message, and only that start is compared.
		co.eseguilogincassetto(Map.of("PINCODE", "0000000", "CF", "BNNWGW11R85M956C"));
		assertTrue(co.fatal);
		assertTrue(leggi("esito.txt").startsWith("uty.CassettoTest;AUTHFAIL_PIN;Verifica PinCode fallita;Verifica Pincode : Il PIN inserito non "));
	}

	@Test
	public void anniETabellaF23()
	{
		cassetto(ROSSI, "7654321", "");
		assertTrue(co.controllaanni("2011", 0));
		assertFalse(co.controllaanni("2010", 0));
		// Passing -1 as the third argument gives every row. Passing 1 instead narrows them, here
		// to the single row dated 20111003.
		List<Map> righe = co.recuperatabella("2011", 0, -1, 0);
		assertEquals(2, righe.size());
		// The expected keys are in alphabetical order. The URL is absolute on urlbase, with the
		// page's &amp; turned into &.
		assertEquals("{CAUSALE=REGISTRAZIONE ATTO, DATA=20110412, INDICE=1, SALDO=150,00, URL=" + co.urlbase
				+ "/ConsultazioneCassetto/CassettoFiscaleServlet?Ric=Delega&Tipo=F23&Anno=2011&indice=1, VALUTA=EUR}", righe.get(0).toString());
		righe = co.recuperatabella("2011", 0, 1, 0);
		assertEquals(1, righe.size());
		assertEquals("20111003", righe.get(0).get("DATA"));
	}

	@Test
	public void tabellaF24ConPiuDeleghe()
	{
		cassetto(ROSSI, "7654321", "");
		List<Map> righe = co.recuperatabella("2011", 1, -1, 0);
		// A payment with two delegations gives one row per delegation. PROGDELEGA numbers them,
		// NUMERODELEGHE gives their count, and prog goes into the URL.
		assertEquals(4, righe.size());
		assertEquals("{DATA=20111216, INDICE=2, NUMERODELEGHE=2, PROGDELEGA=2, PROTOCOLLO=11121698765432101, SALDO=800,00, URL=" + co.urlbase
				+ "/ConsultazioneCassetto/CassettoFiscaleServlet?Ric=Delega&Tipo=F24&Anno=2011&indice=3&prog=2, URLQ=, VALUTA=EUR}", righe.get(3).toString());
		assertEquals(1, righe.get(2).get("PROGDELEGA"));
		assertEquals("T0123/2011", co.recuperatabella("2011", 1, -1, 1).get(0).get("PROTOCOLLO"));
		assertEquals(3, co.recuperatabella("2011", 1, -1, 2).size());
		assertEquals(2, co.recuperatabella("2011", 1, 1, 0).size());
	}

	@Test
	public void paginaPdfEQuietanza() throws Exception
	{
		cassetto(ROSSI, "7654321", "");
		Map riga = co.recuperatabella("2011", 1, -1, 0).get(0);
		// The page is saved under F24_<code>_2011_1 in the test's folder as both .html and .pdf,
		// and Cfglobal takes the taxpayer shown on it.
		String base = co.recuperapagina(riga.get("URL").toString(), "2011", "", "1", "F24");
		assertEquals(file("F24_" + ROSSI + "_2011_1"), base);
		assertEquals(ROSSI, co.Cfglobal);
		assertTrue(leggi(base + ".html").contains("<strong>" + ROSSI + "</strong>"));
		assertTrue(leggi(base + ".pdf").startsWith("%PDF-"));
		// A row with a URLQ yields its receipt PDF. A receipt URL built from the second row finds
		// none, so the call gives false and writes no file.
		assertTrue(co.recuperaq(riga.get("URLQ").toString(), file("q1")));
		assertTrue(leggi("q1.pdf").contains("(Quietanza F24)"));
		assertFalse(co.recuperaq(co.recuperatabella("2011", 1, -1, 0).get(1).get("URL").toString().replace("Ric=Delega", "Ric=Quietanza"), file("q2")));
		assertFalse(new File(file("q2.pdf")).exists());
	}

	@Test
	public void uscitaELogoff() throws Exception
	{
		cassetto(ROSSI, "7654321", "").scriviuscitacassetto(Arrays.asList("riga 1", "riga 2"));
		assertEquals("riga 1\r\nriga 2\r\n", leggi("acbl.txt"));
		// After logoff the year check that passed before now gives false.
		co.eseguilogoffcassetto();
		assertFalse(co.controllaanni("2011", 0));
	}
}
