package uty;

/****************************************************************
 * Stampe a video                                               *
 ****************************************************************/
public class Video {

	private String label = "";

	public void videolog(String riga)
	{
		System.out.println(riga);
	}

	public void settalabel(String label)
	{
		this.label = label;
	}

	// Prints the label with the percentage reached after the given number of steps.
	public void avanza(int attuale, float incremento)
	{
		// incremento is the percentage per step: 7 steps at 12.5 give 87.5, printed as "88%".
		System.out.println(label+" "+String.format("%.0f%%", attuale * incremento));
	}
}
