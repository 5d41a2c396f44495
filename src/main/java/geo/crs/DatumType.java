/*
 * Holds a datum's name, value and key; only name and value have getters.
 */
package geo.crs;

public class DatumType {
	protected String name;
	protected int value;
	protected int key;

	public DatumType(String name, int value, int key) {
		this.name = name;
		this.value = value;
		this.key = key;
	}

	public String getName() {
		return name;
	}

	public int getValue() {
		return value;
	}

}
