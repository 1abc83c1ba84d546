/*
 * Boolean view that negates its underlying option in both directions, so setting true stores false
 * and reading flips it back.
 */
package org.zeroturnaround.jrebel.client.common.options;

public class InvertedBooleanOption extends ComputedOption<Boolean, Boolean> {

  public InvertedBooleanOption(IOption<Boolean> underlying) {
    super(underlying);
  }

  @Override
  public Boolean apply(Boolean value) {
    return !value;
  }

  @Override
  public Boolean unapply(Boolean value) {
    return !value;
  }

}
