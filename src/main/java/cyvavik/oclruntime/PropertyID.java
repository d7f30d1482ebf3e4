package cyvavik.oclruntime;

import java.io.Serializable;

/**
 * Identifies a property by the canonical name of the class that declares the field and the
 * field's name; equal by value, so it can key a PropertyContainer that is stored and read back.
 */
public class PropertyID implements Serializable {
	private final String className;
	private final String fieldName;

	public PropertyID(String className, String fieldName) {
		this.className = className;
		this.fieldName = fieldName;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof PropertyID))
			return false;
		PropertyID other = (PropertyID) o;
		return className.equals(other.className) && fieldName.equals(other.fieldName);
	}

	@Override
	public int hashCode() {
		return 31 * className.hashCode() + fieldName.hashCode();
	}

	@Override
	public String toString() {
		return className + "." + fieldName;
	}
}
