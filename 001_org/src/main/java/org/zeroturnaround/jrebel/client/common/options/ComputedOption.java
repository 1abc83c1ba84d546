/*
 * Presents an option of one type as a view over an option of another type, and stores nothing
 * itself. Reads pass the underlying value through apply, and writes pass through unapply. Whether
 * it is at its default comes from the underlying option. The constructor subscribes to the
 * underlying option, so each change there is passed on to this view's own listeners, with the view
 * as the source.
 */
package org.zeroturnaround.jrebel.client.common.options;

public abstract class ComputedOption<A, B> implements IOption<A>, IValueChangedListener<B> {

  private IOption<B> underlying;
  private ListenerList listeners = new ListenerList();

  public ComputedOption(IOption<B> underlying) {
    this.underlying = underlying;
    underlying.addValueChangedListener(this);
  }

  public abstract A apply(B value);

  public abstract B unapply(A value);

  public A getDefaultValue() {
    return apply(underlying.getDefaultValue());
  }

  public A getValue() {
    return apply(underlying.getValue());
  }

  public A getValueOrDefault() {
    A value = getValue();
    return value != null ? value : getDefaultValue();
  }

  public void setValue(A value) {
    underlying.setValue(unapply(value));
  }

  public boolean isDefault() {
    return underlying.isDefault();
  }

  @SuppressWarnings("unchecked")
  public void addValueChangedListener(IValueChangedListener<A> listener) {
    listeners.add(listener);
  }

  @SuppressWarnings("unchecked")
  public void removeValueChangedListener(IValueChangedListener<A> listener) {
    listeners.remove(listener);
  }

  public void valueChanged(IOption<B> option) {
    for (Object listener : listeners.getListeners()) {
      ((IValueChangedListener) listener).valueChanged(this);
    }
  }
}
