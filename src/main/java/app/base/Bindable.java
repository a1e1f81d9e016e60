/*
 * Interface with two no-argument callbacks, prepare and recycle, for implementers to define.
 */
package app.base;

public interface Bindable {
    void prepare();

    void recycle();
}
