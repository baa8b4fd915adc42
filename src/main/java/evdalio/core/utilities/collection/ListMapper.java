package evdalio.core.utilities.collection;

import java.util.ArrayList;

/**
 * The row list of a query whose meta sets arrayMapAdapter.
 */
public class ListMapper extends ArrayList<Object> {
	private static final long serialVersionUID = 1L;
}
