package uty;

import static org.junit.Assert.assertFalse;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

import portale.PortaleSimulato;

/** Starts the stand-in portal of stubs/ on a free port for each test, and points urlbase at it. */
public abstract class ProvaPortale {

	static final String	ROSSI	= "RSSMRA70A01H501S";	// Fisconline, with two delegators
	static final String	NERI	= "NREPLA80D04A662Z";	// Entratel, no delegators

	@Rule
	public TemporaryFolder	cartella	= new TemporaryFolder();
	protected PortaleSimulato	portale;
	protected int				porta;
	protected RigaComando		rc;
	protected Connettore		co;

	@Before
	public void avviaportale() throws IOException
	{
		// A fresh portal per test, so password changes and downloads made in one test never reach
		// the next.
		portale = new PortaleSimulato(Paths.get("stubs/portale.txt"));
		// Port 0 lets the system choose a free port, which avvia returns.
		porta = portale.avvia(0);
		System.setProperty("urlbase", "http://127.0.0.1:" + porta);
	}

	@After
	public void fermaportale()
	{
		portale.ferma();
	}

	/** A Connettore whose command line has esito, acbl and dirtemp in the test's folder, then the given arguments. */
	protected Connettore connetti(String... argomenti)
	{
		// RigaComando assigns arguments in order, so the given arguments override these defaults.
		List<String> args = new ArrayList<>(Arrays.asList("esito=" + file("esito.txt"), "acbl=" + file("acbl.txt"), "dirtemp=" + cartella.getRoot()));
		args.addAll(Arrays.asList(argomenti));
		rc = new RigaComando(args.toArray(new String[0]));
		co = new Connettore(getClass(), rc, new Video());
		return co;
	}

	/** Logs in with the user's password from the data file. */
	protected Connettore accedi(String utente, String... argomenti)
	{
		// These are the passwords of the data file; a test that changes one must log in again
		// through connetti.
		List<String> args = new ArrayList<>(Arrays.asList("utente=" + utente, "password=" + (utente.equals(ROSSI) ? "Rossi.2026" : "Neri.2026")));
		args.addAll(Arrays.asList(argomenti));
		connetti(args.toArray(new String[0])).autentica();
		assertFalse(co.fatal);
		return co;
	}

	protected String file(String nome)
	{
		return cartella.getRoot() + File.separator + nome;
	}

	protected String leggi(String nome) throws IOException
	{
		// A name holding a separator is taken as a path; every file is read as ISO-8859-1.
		return new String(Files.readAllBytes(Paths.get(nome.contains(File.separator) ? nome : file(nome))), StandardCharsets.ISO_8859_1);
	}
}
