package at.brirono.android.r2mail2.ui;

/**
 * A label shown to the user together with the value it stands for, e.g. a spinner entry
 * "SSL/TLS" for the stored value "tls".
 *
 * @param <T> type of the value
 */
public class LabelValue<T> {

	private final String label;
	private final T value;

	public LabelValue(String label, T value) {
		this.label = label;
		this.value = value;
	}

	public String getLabel() {
		return label;
	}

	public T getValue() {
		return value;
	}

	/**
	 * The label: ArrayAdapter (and so LabelValueAdapter) shows an item through toString().
	 */
	@Override
	public String toString() {
		// A null label shows as an empty entry rather than the text "null".
		return label == null ? "" : label;
	}
}
