/*
 * Fills the public fields from name=value arguments by reflection. The text before the first '='
 * names the field and the rest is its value, parsed when the field is boolean or int. Unknown
 * names print a warning and are skipped, and fields not given keep their defaults.
 */
package uty;

import java.lang.reflect.Field;

/****************************************************************
 * Parametri della riga di comando, nella forma nome=valore,    *
 * con i nomi dei campi                                         *
 ****************************************************************/
public class RigaComando {

	public boolean	debug		= false;
	public boolean	html		= false;
	public String	utente		= "";
	public String	password	= "";
	public String	delegante	= "";
	public String	pincode		= "";
	public String	newpwd		= "";
	public String	esito		= "";
	public String	acbl		= "";
	public String	dirtemp		= "";
	public String	proxyh		= "";
	public int		proxyp		= 0;

	public RigaComando(String[] args)
	{
		for (String arg : args) {
			int pos = arg.indexOf('=');
			try {
				// With no '=' pos is -1, so the name is the empty string; no field matches and the
				// argument is reported as unknown.
				Field campo = getClass().getField(arg.substring(0, Math.max(pos, 0)));
				String valore = arg.substring(pos + 1);
				// parseBoolean gives true only for "true" in any letter case, so any other text
				// sets the flag false.
				if (campo.getType() == boolean.class)	campo.setBoolean(this, Boolean.parseBoolean(valore));
				else if (campo.getType() == int.class)	campo.setInt(this, Integer.parseInt(valore));
				else									campo.set(this, valore);
			}
			catch (ReflectiveOperationException e) {
				System.err.println("Parametro sconosciuto : "+arg);
			}
		}
	}
}
