/*
 * Class with no fields; its constructor accepts a size and stores nothing.
 */
package app.print.jolimark;

public class IntHolder {

	public IntHolder(int size) {
	}

}
