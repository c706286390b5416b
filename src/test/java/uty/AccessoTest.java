/*
 * Tests login, delegator choice, the status record, the delegator list, password change, logout,
 * form reading and proxy use of Connettore against the portal that ProvaPortale starts for each
 * test. esito.txt and acbl.txt live in each test's own temporary folder, so every test begins with
 * neither file present.
 */
package uty;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.TreeMap;

import org.junit.Test;

/** Jobs 1-5, 16 and 17: login, delegators, status record, password change, logout, helpers, proxy. */
public class AccessoTest extends ProvaPortale {

	@Test
	public void accessoSullElencoDelegantiSceglieLUtente()
	{
		accedi(ROSSI);
		// A user with delegators lands on the delegator list, and with no delegante argument the
		// test expects the user's own code to be chosen.
		assertTrue(co.location.startsWith(co.listdele));
		assertEquals(ROSSI, rc.delegante);
	}

	@Test
	public void accessoConDelegante()
	{
		accedi(ROSSI, "delegante=VRDLCU75C03L219Y");
		assertEquals("VRDLCU75C03L219Y", rc.delegante);
		// Once a delegator is chosen, the status record starts with that delegator's code rather
		// than the user's.
		assertTrue(co.recuperainformazioni().startsWith("VRDLCU75C03L219Y31122027"));
	}

	@Test
	public void erroriDiAccesso() throws Exception
	{
		// A wrong password, and then a delegator the user does not have, each set fatal. Both
		// errors are appended to the same esito.txt in call order, each with an empty reason.
		connetti("utente=" + ROSSI, "password=sbagliata").autentica();
		assertTrue(co.fatal);
		connetti("utente=" + ROSSI, "password=Rossi.2026", "delegante=" + NERI).autentica();
		assertTrue(co.fatal);
		assertEquals("uty.AccessoTest;AUTHFAIL;Autenticazione fallita;\r\n"
				+ "uty.AccessoTest;DELE_NOT_VALID;Delegante non valido;\r\n", leggi("esito.txt"));
	}

	@Test
	public void elencoDeleganti() throws Exception
	{
		accedi(ROSSI).ScaricaDeleganti();
		assertFalse(co.fatal);
		assertEquals("BNCGNN60B02F205X|BIANCHI GIOVANNI\r\nVRDLCU75C03L219Y|VERDI LUCIA\r\n", leggi("acbl.txt"));
		// the list cannot be read: the page of the call before must not be listed again
		portale.ferma();
		// The file is deleted first, so its absence afterwards shows the failed call wrote
		// nothing.
		new File(file("acbl.txt")).delete();
		co.ScaricaDeleganti();
		assertTrue(co.fatal);
		assertFalse(new File(file("acbl.txt")).exists());
	}

	@Test
	public void utenteSenzaDeleganti() throws Exception
	{
		accedi(NERI);
		// A user without delegators gets no working subject, so asking for the list fails with
		// NO_DELE_FOUND.
		assertEquals("", rc.delegante);
		co.ScaricaDeleganti();
		assertTrue(co.fatal);
		assertTrue(leggi("esito.txt").startsWith("uty.AccessoTest;NO_DELE_FOUND;"));
	}

	@Test
	public void recordDiStato()
	{
		// The record is the subject code followed by fixed-width digit fields for this user.
		assertEquals(ROSSI + "31122027" + "31122099" + "000300010003", accedi(ROSSI).recuperainformazioni());
	}

	@Test
	public void cambioPassword() throws Exception
	{
		accedi(ROSSI, "newpwd=Nuova.2027").changepassword();
		assertFalse(co.fatal);
		// A fresh login with the new password shows that the portal kept the change.
		connetti("utente=" + ROSSI, "password=Nuova.2027").autentica();
		assertFalse(co.fatal);
		// A five-character password is refused, and the portal's message becomes the reason field
		// in esito.txt.
		rc.newpwd = "corta";
		co.changepassword();
		assertTrue(co.fatal);
		assertEquals("uty.AccessoTest;CHGPWD_ERROR;Cambio password non riuscito;La nuova password deve avere almeno 8 caratteri.\r\n", leggi("esito.txt"));
	}

	@Test
	public void uscitaChiudeLaSessione()
	{
		accedi(ROSSI).logoutat();
		assertFalse(co.fatal);
		// After logout the same call gives the user code followed by zeros in place of every
		// field.
		assertEquals(ROSSI + "00000000" + "00000000" + "000000000000", co.recuperainformazioni());
		co.spegni();
	}

	@Test
	public void paginaFormEFile() throws Exception
	{
		accedi(ROSSI).generaget(co.listdele);
		// recuperaform reads a form by its id from the last page fetched, here the delegator list;
		// an unknown id gives null.
		TreeMap form = co.recuperaform("deleganti");
		assertEquals("AssociazioneProfilo1.do", form.get("action"));
		assertEquals("post", form.get("method"));
		assertNull(co.recuperaform("manca"));
		co.scrivifile(file("pagina.html"));
		assertTrue(leggi("pagina.html").contains("<option value=\"VRDLCU75C03L219Y\">VERDI LUCIA</option>"));
	}

	@Test
	public void accessoTramiteProxy()
	{
		// The proxy host and port are the portal's own address and port, and login is still
		// expected to select the user.
		accedi(ROSSI, "proxyh=127.0.0.1", "proxyp=" + porta);
		assertEquals(ROSSI, rc.delegante);
	}
}
