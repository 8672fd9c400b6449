package at.brirono.android.r2mail2.ui;

import android.content.Context;
import android.widget.ArrayAdapter;

/**
 * <p>
 * An ArrayAdapter sub-class that displays 2 fields: A short/Label and a long/Value.
 * </p>
 *
 *
 * @param <T> generic for LabelValue
 */
public class LabelValueAdapter<T> extends ArrayAdapter<LabelValue<T>> {

	public LabelValueAdapter(Context context, int resource) {
		super(context, resource);
	}

	/**
	 * Finds the position of the LabelValueObject that contains a particular value within the Adapter
	 *
	 * @param value Value to look for in the Adapter
	 * @return The position of the element with the given value, or -1 if not found
	 */
	public int getPositionByValue(T value){
		// Values are compared with equals on the stored value. A null stored value throws; a null
		// argument simply does not match.
		for(int i = 0;i < getCount();i++){
			LabelValue<T> item = getItem(i);

			if(item != null && item.getValue().equals(value)){
				return i;
			}
		}

		return -1;
	}

	/**
	 * Finds the value of the LabelValueObject at a particular position within the Adapter
	 *
	 * @param position Position of the LabelValueObject to return the value of
	 * @return The value of the LabelValueObject at the given position, or null if not found
	 */
	public T getValue(int position){
		LabelValue<T> item = getItem(position);

		// Returns null for an empty slot, rather than throwing, so callers can pass any existing
		// position.
		if(item == null){
			return null;
		}

		return item.getValue();
	}

	/**
	 * Finds the label of the LabelValueObject at a particular position within the Adapter
	 *
	 * @param position Position of the LabelValueObject to return the label of
	 * @return The label of the LabelValueObject at the given position, or null if not found
	 */
	public String getLabel(int position){
		LabelValue<T> item = getItem(position);

		if(item == null){
			return null;
		}

		return item.getLabel();
	}
}
