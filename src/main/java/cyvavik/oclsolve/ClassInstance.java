/*
 * Pair of a type index and an instance number, never changed after construction; equality needs
 * both to match, so equal numbers of different types differ.
 */
package cyvavik.oclsolve;

import java.io.Serializable;

/**
 * Represents an individual class instance (without type information).
 * 
 */
public class ClassInstance implements Serializable {
    private int type;
    private int id;
    
    ClassInstance(int type, int id) {
        this.type = type;
        this.id = id;
    }
    
    int getId() {
        return id;
    }
    
    int getType() {
        return type;
    }
    
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ClassInstance)) {
            return false;
        }
        
        ClassInstance other = (ClassInstance) o;
        return type == other.type && id == other.id;
    }
    
    @Override
    public int hashCode() {
        // Sum of the fields: equal pairs hash alike, while (1,2) and (2,1) also share 3.
        return type + id;
    }
    
    @Override
    public String toString() {
        return "(" + type + "," + id + ")";
    }
}
