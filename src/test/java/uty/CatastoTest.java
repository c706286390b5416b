/*
 * Tests the cadastre searches of Connettore: the PIN check, the province list, the comune list
 * written to a stream, and property search by tax code for natural and legal persons. conpin logs
 * in with the right PIN and html=true, so searches also save their result pages as HTML in the
 * test's folder.
 */
package uty;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** Jobs 6-9: cadastre PIN check, province and comune lists, property search. */
public class CatastoTest extends ProvaPortale {

	private Connettore conpin()
	{
		accedi(ROSSI, "pincode=1234567890", "html=true").verificapincodecatasto();
		assertFalse(co.fatal);
		return co;
	}

	@Test
	public void pinSbagliato() throws Exception
	{
		accedi(ROSSI, "pincode=1111111111").verificapincodecatasto();
		assertTrue(co.fatal);
		// The reason field is the portal's error message.
		assertEquals("uty.CatastoTest;AUTHFAIL_PIN;Verifica PinCode fallita;Il PIN inserito non corrisponde a quello dell'utente.\r\n", leggi("esito.txt"));
	}

	@Test
	public void elencoProvince()
	{
		conpin().ricercaprovincia();
		assertFalse(co.fatal);
		// recpro holds each province as its code and name, without the page's placeholder or
		// national options.
		assertEquals(Arrays.asList("RM ROMA", "MI MILANO"), co.recpro);
	}

	@Test
	public void elencoComuni() throws Exception
	{
		try (FileOutputStream fo = new FileOutputStream(file("comuni.txt"))) {
			// Each comune becomes a line of code;name;province;province name.
			conpin().recuperalistcomu("RM ROMA", fo);
		}
		assertFalse(co.fatal);
		assertEquals("H501;ROMA;RM;ROMA\r\nG811;POMEZIA;RM;ROMA\r\n", leggi("comuni.txt"));
	}

	@Test
	public void immobiliPerCodiceFiscale() throws Exception
	{
		// Each property gives one list of 21 cells: 8 for the subject, 3 for the comune and 10 for
		// the property itself.
		List<List<String>> righe = conpin().recuperaidsogg(ROSSI, "F", "T");
		assertFalse(co.fatal);
		assertEquals(3, righe.size());
		assertEquals(Arrays.asList("T", "1001", "ROSSI", "MARIO", "01/01/1970", "ROMA (RM)", ROSSI, "H501,ROMA", "ROMA", "RM", "1",
				"12", "345", "", "SEMINATIVO", "2", "01.20.00", "45,12", "30,99", "", ""), righe.get(0));
		assertEquals("78", righe.get(2).get(12));
		// Each comune's page is saved as type_id_code_comunecode_comunename.html, with the style
		// text included in the page.
		String html = leggi("T_1001_" + ROSSI + "_G811_POMEZIA.html");
		assertTrue(html.contains("<style type=\"text/css\">"));
		assertTrue(html.contains("<fieldset>"));
		assertTrue(html.contains("PASCOLO"));
		assertTrue(new File(file("T_1001_" + ROSSI + "_H501_ROMA.html")).exists());
	}

	@Test
	public void personaGiuridicaESoggettoAssente()
	{
		List<List<String>> righe = conpin().recuperaidsogg("01234567890", "G", "F");
		assertEquals(1, righe.size());
		assertEquals(Arrays.asList("F", "2001", "EDILIZIA ROMANA SRL", "ROMA (RM)", "01234567890", "", "", "H501,ROMA"), righe.get(0).subList(0, 8));
		// A legal person's row keeps the same 8 + 3 + 10 layout, with two of its subject cells
		// empty.
		assertEquals(8 + 3 + 10, righe.get(0).size());
		// A tax code with no subject gives an empty list and leaves fatal unset.
		assertTrue(co.recuperaidsogg("ZZZZZZ00Z00Z000Z", "F", "T").isEmpty());
		assertFalse(co.fatal);
	}
}
