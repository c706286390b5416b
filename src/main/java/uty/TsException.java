/*
 * Application exception that carries one eErrori code. Its message is that code's description, and
 * smotivo is a separate reason that callers may set. Gerrori writes the code name, the description
 * and smotivo as the last three fields of a result line.
 */
package uty;

/****************************************************************
 * Eccezione applicativa con codice di errore                   *
 ****************************************************************/
public class TsException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Each constant's name is the code written to the result file and its descrizione is the text
	 * beside it, so renaming one changes the result lines the tests compare.
	 */
	public enum eErrori {
		AUTHFAIL			("Autenticazione fallita"),
		AUTHFAIL_PIN		("Verifica PinCode fallita"),
		DELE_NOT_VALID		("Delegante non valido"),
		DELE_ERROR_PAGE		("Pagina di scelta delegante non ricevuta"),
		NO_DELE_FOUND		("Nessun delegante trovato"),
		CHGPWD_ERROR		("Cambio password non riuscito"),
		CSS_CATA_FAIL		("Fogli di stile catasto non ricevuti"),
		ERR_CASSETTO_UTENZA	("Tipo di utenza cassetto fiscale non riconosciuto"),
		RETRY_STEP1_IDSOGG	("Nessuna risposta alla selezione della ricerca"),
		RETRY_STEP2_IDSOGG	("Nessuna risposta alla ricerca per codice fiscale"),
		RETRY_STEP3_IDSOGG	("Nessuna risposta alla ricerca dei comuni"),
		RETRY_STEP4_IDSOGG	("Nessuna risposta alla ricerca degli immobili"),
		RETRY_STEP5_IDSOGG	("Scrittura della copia HTML non riuscita");

		public final String descrizione;

		eErrori(String descrizione) {
			this.descrizione = descrizione;
		}
	}

	public final eErrori	errore;
	/**
	 * The constructor leaves smotivo null until a caller assigns it, and Gerrori writes null as an
	 * empty field.
	 */
	public String			smotivo;

	public TsException(eErrori errore)
	{
		super(errore.descrizione);
		this.errore = errore;
	}
}
