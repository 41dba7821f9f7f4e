package unnamed;

import java.io.Serializable;

/*
 * A data class to store a page details.
 */
public class PageRange implements Serializable {
	
	private static final long serialVersionUID = 1L;
	
	public int startIndex;
	public int endIndex;
	public String title;
	
}
