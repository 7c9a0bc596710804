// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.bos.dataentity;

/** A holder for a value passed by reference (an out-parameter). */
public class RefObject<T> {

    private T value;

    public RefObject() {
    }

    public RefObject(T value) {
        this.value = value;
    }

    public void setValue(T value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
