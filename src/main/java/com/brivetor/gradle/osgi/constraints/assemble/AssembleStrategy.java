/*
 * Merges two constraint objects into one, and applies constraints to a value.
 */
package com.brivetor.gradle.osgi.constraints.assemble;

public interface AssembleStrategy<C extends AssemblableConstraints, E> {

    C assemble(C base, C override);

    E accumulate(E base, C constraints);
}
