/*
 * Contract for models that merge with another model and fold into an extension value.
 */
package com.brivetor.gradle.osgi.constraints.assemble

/**
 *  Represents a model that can be assembled
 */
interface AssemblableConstraints<C extends AssemblableConstraints,E> {

    void assemble(C constraints)

    E accumulate(E be)

    void setAssembleStrategy(AssembleStrategy<C,E> strategy)
}
