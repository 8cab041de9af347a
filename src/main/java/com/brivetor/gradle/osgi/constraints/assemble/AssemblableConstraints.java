/*
 * Constraints that merge with a peer and fold into a value through a settable strategy.
 */
package com.brivetor.gradle.osgi.constraints.assemble;

public interface AssemblableConstraints<C extends AssemblableConstraints, E> {

    void assemble(C assembleWith);

    E accumulate(E accumulatedConfiguration);

    void setAssembleStrategy(AssembleStrategy<C, E> assembleStrategy);
}
