/*
 * Appends one semicolon-separated line per error to the result file the caller names, holding the
 * failing class, an error code, a description and a reason. A TsException supplies its enum name,
 * that constant's description and its smotivo. Any other Throwable gives its class name, an empty
 * description and its message.
 */
package uty;

import java.io.FileWriter;
import java.io.IOException;

/****************************************************************
 * Scrittura degli errori sul file di esito                     *
 ****************************************************************/
public class Gerrori {

	private Throwable	errore;
	private Class		classe;

	public Gerrori(Throwable errore, Class classe)
	{
		this.errore = errore;
		this.classe = classe;
	}

	/****************************************************************
	 * Aggiunge una riga al file di esito:                          *
	 * classe;codice;descrizione;motivo                             *
	 ****************************************************************/
	public void scrivierrore(String esito)
	//****************************************************************
	{
		String codice		= errore.getClass().getName();
		String descrizione	= "";
		String motivo		= errore.getMessage();
		if (errore instanceof TsException) {
			TsException ts = (TsException) errore;
			codice		= ts.errore.name();
			descrizione	= ts.errore.descrizione;
			motivo		= ts.smotivo;
		}
		// A null reason becomes empty. For example, AUTHFAIL raised in uty.AccessoTest with no
		// smotivo gives uty.AccessoTest;AUTHFAIL;Autenticazione fallita; which is what the tests
		// compare.
		String riga = classe.getName()+";"+codice+";"+descrizione+";"+(motivo == null ? "" : motivo);
		// The file is opened in append mode, so each error adds a CR LF line and keeps the earlier
		// ones.
		try (FileWriter fout = new FileWriter(esito, true)) {
			fout.write(riga+"\r\n");
		}
		catch (IOException io) {
			// If the file cannot be opened or written, the same line goes to standard error, so
			// the error is still reported.
			System.err.println(riga);
		}
	}
}
