/*
 * Gives each entity a float weight, by which the replaceable-layer queue orders them.
 */
package org.lasque.tusdk.eva.structure;
// An entity that the replaceable-layer queue orders by its weight (its start frame).

/**
 * 实体排序
 */
public interface TuSdkEvaEntityCompari {
    float getWeight();
}
