/*
 * Pluggable rules for merging two constraint models and applying one to an extension.
 */
package com.brivetor.gradle.osgi.constraints.assemble

/**
 * Defines how to assemble constraints and play them into an extension
 */
interface AssembleStrategy<C extends AssemblableConstraints,E> {

    C assemble(C c1, C c2)

    E accumulate(E be,C c)
}
