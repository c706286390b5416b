/*
 * Command-line entry point that builds the arguments, screen and Connettore, then logs in. Only
 * when login leaves fatal unset does it pass the status record to scriviuscitaat and log out.
 * spegni is called in both cases.
 */
package uty;

import java.util.Collections;

/****************************************************************
 * Esempio: accesso, record di stato su acbl, uscita            *
 ****************************************************************/
public class Esempio {

	public static void main(String[] args)
	{
		RigaComando rc = new RigaComando(args);
		Video vi = new Video();
		Connettore co = new Connettore(Esempio.class, rc, vi);
		co.autentica();
		if (!co.fatal) {
			co.scriviuscitaat(Collections.singletonList(co.recuperainformazioni()));
			co.logoutat();
		}
		co.spegni();
	}
}
