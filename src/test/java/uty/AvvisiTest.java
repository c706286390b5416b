/*
 * Tests notice downloads with recavv, its filter on notices already downloaded, the receipt
 * records from recuperavettori, and the writers scriviuscitaat and scriviuscitacontrollo. Each
 * download goes into the test's folder.
 */
package uty;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/** Jobs 14 and 15: notices with downloads, receipts page records, output files. */
public class AvvisiTest extends ProvaPortale {

	@Test
	public void avvisiRegolariDellAnno() throws Exception
	{
		// With first argument 0 the call gives regular notices and with 1 irregular ones, as the
		// next lines show. Each map holds the file name and the path it was saved to.
		List<Map> avvisi = accedi(ROSSI).recavv(0, 0, 2012);
		assertFalse(co.fatal);
		assertEquals(2, avvisi.size());
		assertEquals("ARI12A0000001.txt", avvisi.get(0).get("nomefile"));
		assertEquals(file("ARI12A0000001.txt"), avvisi.get(0).get("nomedown"));
		assertEquals("Avviso regolare 1 del 15/03/2012", leggi("ARI12A0000001.txt"));
		assertEquals("Avviso irregolare 3 del 20/04/2012", leggi(co.recavv(1, 0, 2012).get(0).get("nomedown").toString()));
		// Each list element becomes one CR LF line of acbl.txt.
		co.scriviuscitaat(Arrays.asList("ARI12A0000001.txt", "ARI12A0000002.txt"));
		assertEquals("ARI12A0000001.txt\r\nARI12A0000002.txt\r\n", leggi("acbl.txt"));
	}

	@Test
	public void filtroSuiGiaScaricati()
	{
		accedi(ROSSI);
		// Traced from these assertions, filter 1 keeps notices already marked downloaded and
		// filter 2 keeps those not yet downloaded. Fetching through filter 2 marks 0001, so the
		// second filter-2 call is empty and filter 1 then finds both notices.
		assertEquals("ARI12A0000002.txt", co.recavv(0, 1, 2012).get(0).get("nomefile"));
		assertEquals(1, co.recavv(0, 1, 2012).size());
		assertEquals("ARI12A0000001.txt", co.recavv(0, 2, 2012).get(0).get("nomefile"));
		assertTrue(co.recavv(0, 2, 2012).isEmpty());
		assertEquals(2, co.recavv(0, 1, 2012).size());
	}

	@Test
	public void recordDelleRicevute() throws Exception
	{
		accedi(ROSSI).generaget(co.ricpage);
		// The receipts page gives three rows. Each map holds a fixed-width record, the link, the
		// protocol and a scaricata state of 0, 1 or 2.
		List<Map> ricevute = co.recuperavettori();
		assertEquals(3, ricevute.size());
		String link = co.urlbase + "/Ricevute/Servizio/scarica.do?protocollo=12031512345678901";
		// The record's widths are: protocol 17 and type 5, right-aligned; link 128, left-aligned;
		// one flag; state 20 and file name 36, left-aligned; the date; sender and agent 36 each;
		// then counts of 2 and 3 places, right-aligned.
		assertEquals(String.format("%17s%5s%-128s%s%-20s%-36s%s%-36s%-36s%2s%3s%3s%3s", "12031512345678901", "DICH", link, "0", "Acquisita", "DICH12A000001.rel",
				"20120315", ROSSI, ROSSI, "00", "1", "1", "0"), ricevute.get(0).get("record"));
		assertEquals(Arrays.asList(0, 1, 2), Arrays.asList(ricevute.get(0).get("scaricata"), ricevute.get(1).get("scaricata"), ricevute.get(2).get("scaricata")));
		// The third receipt has no download link, so its url is empty while its protocol is still
		// read.
		assertEquals("", ricevute.get(2).get("url"));
		assertEquals("12050311122233301", ricevute.get(2).get("protocollo"));
		// This writes file name, protocol, record, scaricata and the relative link, one per CR LF
		// line.
		co.scriviuscitacontrollo(ricevute.get(1));
		assertEquals("F2412A000044.rel\r\n12041698765432101\r\n" + ricevute.get(1).get("record") + "\r\n1\r\n/Ricevute/Servizio/scarica.do?protocollo=12041698765432101\r\n",
				leggi("acbl.txt"));
	}
}
